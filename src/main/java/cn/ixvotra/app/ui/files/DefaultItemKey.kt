package cn.ixvotra.app.ui.files

/**
 * Returns null as the key for every item, whatever the item is.
 */
internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
