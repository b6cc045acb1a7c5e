/*
 * Holds recognized text together with the label of its source.
 */
package cn.ixvotra.app.data.ocr

data class OcrRecognitionResult(
    val text: String,
    val sourceLabel: String,
)
