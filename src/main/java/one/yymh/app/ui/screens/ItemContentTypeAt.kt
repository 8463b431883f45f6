/*
 * Maps an index to contentType(items[index]), whose result may be null. An index out of range
 * throws.
 */
package one.yymh.app.ui.screens

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
