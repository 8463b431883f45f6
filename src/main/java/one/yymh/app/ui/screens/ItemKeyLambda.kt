/*
 * Looks up the item at the index and applies the key function to it. An out-of-range index throws.
 */
package one.yymh.app.ui.screens

/** Maps a list index to the key of the item at that index. */
class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
