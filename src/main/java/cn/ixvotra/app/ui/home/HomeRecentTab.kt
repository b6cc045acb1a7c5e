/*
 * Defines three fixed tab choices, each pairing a constant with its label text.
 */
package cn.ixvotra.app.ui.home

enum class HomeRecentTab(
    val label: String,
) {
    Frequent("\u5e38\u7528\u6a21\u5757"),
    RecentModules("\u6700\u8fd1\u6a21\u5757"),
    RecentFiles("\u6700\u8fd1\u6587\u4ef6"),
}
