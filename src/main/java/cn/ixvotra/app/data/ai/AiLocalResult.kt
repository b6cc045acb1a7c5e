package cn.ixvotra.app.data.ai

/**
 * A reply the assistant built on the device, with an optional action for the user to confirm.
 */
data class AiLocalResult(
    val title: String,
    val reply: String,
    val pendingAction: AiPendingAction? = null,
)
