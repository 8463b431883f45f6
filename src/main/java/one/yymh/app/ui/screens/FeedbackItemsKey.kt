/*
 * Maps a list index to the key of the item at that index.
 */
package one.yymh.app.ui.screens

private class FeedbackItemsKey(private val key: (item: Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
