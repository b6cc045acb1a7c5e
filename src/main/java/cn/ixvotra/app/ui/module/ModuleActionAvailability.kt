/*
 * Enabled flags for module actions; save, calculate and create-new must be given explicitly.
 */
package cn.ixvotra.app.ui.module

data class ModuleActionAvailability(
    val homeEnabled: Boolean = true,
    val saveEnabled: Boolean,
    val calculateEnabled: Boolean,
    val createNewEnabled: Boolean,
    val openEnabled: Boolean = true
)
