/*
 * Adapts a per-item content-type function to lookup by index; an out-of-range index throws.
 */
package one.yymh.app.ui.screens

private class NoticeItemsContentType(private val contentType: (item: Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
