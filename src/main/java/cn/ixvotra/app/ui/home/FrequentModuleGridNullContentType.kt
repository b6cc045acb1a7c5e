/*
 * Content-type function that returns null for every item and ignores its argument.
 */
package cn.ixvotra.app.ui.home

internal object FrequentModuleGridNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
