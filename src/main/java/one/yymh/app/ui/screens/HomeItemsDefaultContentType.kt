/*
 * Maps any item to null, so every item reports the same content type.
 */
package one.yymh.app.ui.screens

internal object HomeItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
