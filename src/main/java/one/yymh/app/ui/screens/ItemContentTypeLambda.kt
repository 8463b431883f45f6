/*
 * Applies the content-type function to the item at the given index, so callers can pass indexes
 * instead of items.
 */
package one.yymh.app.ui.screens

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
