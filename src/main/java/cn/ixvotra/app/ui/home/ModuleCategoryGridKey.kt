/*
 * Maps a grid index to its item's key by looking the item up in the list.
 */
package cn.ixvotra.app.ui.home

class ModuleCategoryGridKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
