/*
 * Pairs a status with the matched cloud file, which is null for LocalOnly, and maps that status to
 * a Chinese label.
 */
package cn.ixvotra.app.data.cloud

data class CloudSyncState(
    val status: CloudSyncStatus,
    val cloudFile: CloudFile? = null
) {
    val label: String
        get() = when (status) {
            CloudSyncStatus.LocalOnly -> "未同步"
            CloudSyncStatus.Synced -> "已同步"
            CloudSyncStatus.NameConflict -> "云端同名"
        }
}
