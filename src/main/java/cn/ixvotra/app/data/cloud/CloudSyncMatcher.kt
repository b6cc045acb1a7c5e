/*
 * Sorts a local file against the cloud listing by an exact, case-sensitive filename match and then
 * by size. The result drives both the status labels and the upload conflict check.
 */
package cn.ixvotra.app.data.cloud

import cn.ixvotra.app.data.files.LocalFileItem

object CloudSyncMatcher {
    fun stateFor(local: LocalFileItem, cloudFiles: List<CloudFile>): CloudSyncState {
        val nameMatches = cloudFiles.filter { it.filename.equals(local.fileName, ignoreCase = false) }
        if (nameMatches.isEmpty()) return CloudSyncState(CloudSyncStatus.LocalOnly)

        // Example: local "a.pdf" of 100 bytes against cloud "a.pdf" copies of 80 and 100 bytes
        // gives Synced with the 100-byte copy. Without a 100-byte copy it gives NameConflict with
        // the first match.
        val sameNameSameSize = nameMatches.firstOrNull { it.fileSize == local.sizeBytes }
        return if (sameNameSameSize != null) {
            CloudSyncState(CloudSyncStatus.Synced, sameNameSameSize)
        } else {
            CloudSyncState(CloudSyncStatus.NameConflict, nameMatches.first())
        }
    }

    fun hasUploadNameConflict(local: LocalFileItem, cloudFiles: List<CloudFile>): Boolean =
        stateFor(local, cloudFiles).status == CloudSyncStatus.NameConflict
}
