package cn.ixvotra.app.ui.files

/**
 * Internal, so the screen and its helper files can name it.
 */
internal enum class FileBrowserTab { Local, Cloud }
