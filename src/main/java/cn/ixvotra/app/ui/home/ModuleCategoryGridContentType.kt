/*
 * Turns a per-item content-type function into an index-based one; an out-of-range index throws.
 */
package cn.ixvotra.app.ui.home

class ModuleCategoryGridContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
