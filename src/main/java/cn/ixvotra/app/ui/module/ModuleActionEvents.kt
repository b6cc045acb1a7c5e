/*
 * Holds nine integer counters, each defaulting to zero, one per named module action.
 */
package cn.ixvotra.app.ui.module

internal data class ModuleActionEvents(
    val save: Int = 0,
    val calculate: Int = 0,
    val createNew: Int = 0,
    val open: Int = 0,
    val check: Int = 0,
    val example: Int = 0,
    val share: Int = 0,
    val exportPdf: Int = 0,
    val exportDxf: Int = 0,
)
