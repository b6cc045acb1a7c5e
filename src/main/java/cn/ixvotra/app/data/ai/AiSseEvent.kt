/*
 * Closed set of outcomes AiSseParser.parseLine returns for one stream line: text, error, end, or
 * nothing.
 */
package cn.ixvotra.app.data.ai

sealed class AiSseEvent {
    data class Content(val text: String) : AiSseEvent()
    data class Error(val message: String) : AiSseEvent()
    data object Done : AiSseEvent()
    data object Ignore : AiSseEvent()
}
