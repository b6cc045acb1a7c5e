/*
 * Two values separate a pending create-new action from a pending open-file action.
 */
package cn.ixvotra.app.ui.module

internal enum class PendingWorkspaceAction {
    CreateNew,
    OpenFile
}
