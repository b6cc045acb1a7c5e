// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition and
// text-recognition-chinese), which does not run here and whose Chinese model is not served.
// It hands the image on to Debian's tesseract (tesseract-ocr with tesseract-ocr-eng and
// tesseract-ocr-chi-sim): the Latin client reads with "eng", the Chinese one with "chi_sim".
// Only the members the app calls are here; Task is the real play-services-tasks one.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.IOException

/** Options of a recognizer: the tesseract language it reads with. */
interface TextRecognizerOptionsInterface {
    val tesseractLanguage: String
}

/** Recognized text of one image, its lines joined by newlines. */
class Text(val text: String)

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TextRecognizer(options.tesseractLanguage)
}

class TextRecognizer internal constructor(private val language: String) : AutoCloseable {
    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        Thread {
            try {
                source.setResult(Text(runTesseract(image.bytes)))
            } catch (error: Exception) {
                source.setException(error)
            }
        }.start()
        return source.task
    }

    private fun runTesseract(bytes: ByteArray): String {
        val input = File.createTempFile("ocr", ".img")
        try {
            input.writeBytes(bytes)
            val process = ProcessBuilder("tesseract", input.path, "stdout", "-l", language)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val output = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw IOException("tesseract 无法读取该图片")
            return output
        } finally {
            input.delete()
        }
    }

    override fun close() = Unit
}
