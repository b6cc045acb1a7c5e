package cn.ixvotra.app.ui.module

/**
 * Always reports a null content type, so every item shares one type.
 */
internal class IndexedItemTypeMapper(
    private val items: List<Any?>
) : (Int) -> Any? {
    // No content type; the item is still looked up so a bad index fails here.
    override fun invoke(index: Int) = null.also { items[index] }
}
