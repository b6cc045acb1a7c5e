/*
 * Runs the ML Kit Latin and Chinese text recognizers on the same image and reports one merged
 * result through a callback. Each task adds its text, or the first failure, to shared local state.
 * Each completion then decrements a counter. The last completion closes both clients, merges the
 * text and calls onComplete once.
 */
package cn.ixvotra.app.data.ocr

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

class OcrTextRecognizer(private val context: Context) {
    fun recognizeImage(
        uri: Uri,
        sourceLabel: String = "图片识别",
        onComplete: (Result<OcrRecognitionResult>) -> Unit,
    ) {
        val image = try {
            InputImage.fromFilePath(context, uri)
        } catch (error: IOException) {
            // A file that can't be read is reported at once, and no recognizer is created.
            onComplete(Result.failure(error))
            return
        }

        val recognizers = listOf(
            TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS),
            TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build()),
        )
        // Counts tasks still running. Only the decrement that reaches zero finishes.
        val pending = AtomicInteger(recognizers.size)
        val recognizedSegments = mutableListOf<String>()
        var firstFailure: Throwable? = null

        fun finishIfReady() {
            if (pending.decrementAndGet() != 0) return
            recognizers.forEach { it.close() }
            val recognizedText = OcrTextFormatter.mergeRecognizedText(recognizedSegments)
            if (recognizedText.isNotBlank()) {
                onComplete(Result.success(OcrRecognitionResult(recognizedText, sourceLabel)))
            } else {
                // Text from either recognizer wins over any failure. With no text, the first
                // recorded error is returned, or else a no-text error.
                onComplete(Result.failure(firstFailure ?: IllegalStateException("未能从图片中识别到有效文字")))
            }
        }

        recognizers.forEach { recognizer ->
            recognizer.process(image)
                .addOnSuccessListener { result ->
                    recognizedSegments += result.text
                }
                .addOnFailureListener { error ->
                    if (firstFailure == null) firstFailure = error
                }
                .addOnCompleteListener {
                    finishIfReady()
                }
        }
    }
}
