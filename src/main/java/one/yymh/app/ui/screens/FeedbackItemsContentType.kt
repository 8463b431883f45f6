/*
 * Maps a list index to the content type of the item there, which may be null.
 */
package one.yymh.app.ui.screens

private class FeedbackItemsContentType(private val contentType: (item: Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
