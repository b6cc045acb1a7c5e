/*
 * Maps a lazy-list index to a key by applying key to items[index].
 */
package cn.ixvotra.app.ui.files

/** 按下标取列表项的 key */
internal class FileListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
