package cn.ixvotra.app.ui.home

// Default per-item function that yields no value for any item.
object ModuleCategoryGridNullContentType : (Any?) -> Any? {
    /**
     * The argument is ignored, so even a non-null item yields null.
     */
    override fun invoke(item: Any?): Any? = null
}
