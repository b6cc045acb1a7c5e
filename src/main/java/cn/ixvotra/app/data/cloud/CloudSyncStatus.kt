/*
 * The three outcomes of matching a local file by name and size.
 */
package cn.ixvotra.app.data.cloud

enum class CloudSyncStatus {
    LocalOnly,
    Synced,
    NameConflict
}
