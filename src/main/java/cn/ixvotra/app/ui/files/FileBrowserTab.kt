package cn.ixvotra.app.ui.files

/**
 * Private, so only code in this same file can name it.
 */
private enum class FileBrowserTab { Local, Cloud }
