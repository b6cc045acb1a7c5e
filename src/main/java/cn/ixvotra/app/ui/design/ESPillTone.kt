/*
 * Lists five named tones for pills, from Blue to Neutral.
 */
package cn.ixvotra.app.ui.design

enum class ESPillTone {
    Blue,
    Green,
    Red,
    Orange,
    Neutral,
}
