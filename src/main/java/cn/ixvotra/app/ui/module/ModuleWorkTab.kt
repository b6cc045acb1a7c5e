/*
 * Enumerates five work tabs, each carrying a fixed Chinese display label.
 */
package cn.ixvotra.app.ui.module

internal enum class ModuleWorkTab(val label: String) {
    Input("录入"),
    Report("报表"),
    Graph("图形"),
    Graph2D("2D图"),
    Graph3D("3D图")
}
