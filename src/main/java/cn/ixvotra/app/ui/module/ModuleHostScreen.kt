@file:JvmName("ModuleHostScreenFile")

package cn.ixvotra.app.ui.module

/**
 * Holds the `$r8$lambda$…` bodies that the `ModuleHostScreenKt$$ExternalSyntheticLambdaNN` adapters
 * call. Bodies of other parts (graphs, point cloud) are extension members in their own files.
 */
internal object ModuleHostScreenKt
