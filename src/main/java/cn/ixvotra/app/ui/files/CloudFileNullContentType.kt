package cn.ixvotra.app.ui.files

/** items 默认的 contentType：始终为 null */
internal object CloudFileNullContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
