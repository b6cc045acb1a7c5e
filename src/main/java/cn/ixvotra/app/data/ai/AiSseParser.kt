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
    private fun String.unescapeJson(): String = Regex("\\\\(.)").replace(this) { match ->
        when (match.groupValues[1]) {
            "\"" -> "\""
            "\\" -> "\\"
            "n" -> "\n"
            "r" -> "\r"
            "t" -> "\t"
            else -> match.value
        }
    }
}
