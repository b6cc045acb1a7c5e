/*
 * Pairs a file name with its bytes; equality compares the ByteArray by reference.
 */
package cn.ixvotra.app.ui.files

internal data class PendingIncomingFile(
    val fileName: String,
    val bytes: ByteArray
)
