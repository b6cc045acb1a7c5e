/*
 * Builds the key for an index from that index and its item.
 */
package cn.ixvotra.app.ui.module

internal class IndexedItemKeyMapper(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
