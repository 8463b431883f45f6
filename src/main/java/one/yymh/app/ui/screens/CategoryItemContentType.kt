/*
 * Applies contentType to the item at the given index and returns that item's content type.
 */
package one.yymh.app.ui.screens

private class CategoryItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
