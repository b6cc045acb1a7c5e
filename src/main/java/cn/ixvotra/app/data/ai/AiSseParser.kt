package cn.ixvotra.app.data.ai

object AiSseParser {
    fun parseLine(line: String): AiSseEvent {
        val trimmed = line.trim()
        // After trimming, the prefix must include the space, so "data:x" is ignored.
        if (!trimmed.startsWith("data: ")) return AiSseEvent.Ignore

        val payload = trimmed.removePrefix("data: ").trim()
        // Checked before any key lookup, so the end marker never reaches the JSON matching.
        if (payload == "[DONE]") return AiSseEvent.Done

        // Error wins when a payload holds both keys; a blank error counts as absent.
        val errorMessage = stringValue(payload, "error")
        if (errorMessage.isNotBlank()) return AiSseEvent.Error(errorMessage)

        val delta = stringValue(payload, "content")
        return if (delta.isNotEmpty()) AiSseEvent.Content(delta) else AiSseEvent.Ignore
    }

    // Finds "key": "value" in the JSON text and captures the still escaped string value.
    private fun stringValue(json: String, key: String): String {
        val pattern = Regex("\"$key\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
        return pattern.find(json)?.groupValues?.get(1)?.unescapeJson().orEmpty()
    }

    // Resolves each escape sequence once, so an escaped backslash is not read as the start of another escape.
    // A \uXXXX escape becomes its UTF-16 unit, so a surrogate pair is rebuilt from its two escapes.
    private fun String.unescapeJson(): String = Regex("\\\\(u[0-9a-fA-F]{4}|.)").replace(this) { match ->
        when (match.groupValues[1]) {
            "\"" -> "\""
            "\\" -> "\\"
            "/" -> "/"
            "n" -> "\n"
            "r" -> "\r"
            "t" -> "\t"
            else -> if (match.groupValues[1].length == 5) match.groupValues[1].drop(1).toInt(16).toChar().toString() else match.value
        }
    }
}
