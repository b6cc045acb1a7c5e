/*
 * Lists the four ways a module's project input can be entered.
 */
package cn.ixvotra.app.data.project

enum class ModuleInputMode {
    Form,
    Table,
    TextTable,
    File,
}
