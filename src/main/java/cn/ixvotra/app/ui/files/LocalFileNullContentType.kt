package cn.ixvotra.app.ui.files

/**
 * Returns null as the content type of every item, whatever the item is.
 */
internal object LocalFileNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
