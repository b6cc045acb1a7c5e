/*
 * Merges recognized text and builds the Chinese messages for success, empty and failed results,
 * with success wrapping the text in a fenced code block.
 */
package cn.ixvotra.app.data.ocr

object OcrTextFormatter {
    fun mergeRecognizedText(texts: List<String>): String {
        // All lines are trimmed, blanks are dropped, and repeats keep only their first occurrence.
        return texts
            .asSequence()
            .flatMap { it.lines().asSequence() }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString("\n")
    }

    fun successMessage(text: String): String {
        return "识别结果：\n\n```\n$text\n```"
    }

    fun emptyMessage(): String {
        return "未能从图片中识别到有效文字，请尝试更换更清晰的图片。"
    }

    fun failureMessage(message: String?): String {
        // A null or blank message falls back to the unknown-error text.
        return "图片识别失败：${message?.takeIf { it.isNotBlank() } ?: "未知错误"}"
    }
}
