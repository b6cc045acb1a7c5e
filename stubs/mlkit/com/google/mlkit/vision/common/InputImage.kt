// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), which is not served here:
// holds the bytes of the image that a uri points at, for the tesseract-backed TextRecognizer stand-in.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.IOException

class InputImage private constructor(val bytes: ByteArray) {
    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val bytes = try {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } catch (error: Exception) {
                throw if (error is IOException) error else IOException(error.message, error)
            }
            return InputImage(bytes ?: throw IOException("无法读取图片：$uri"))
        }
    }
}
