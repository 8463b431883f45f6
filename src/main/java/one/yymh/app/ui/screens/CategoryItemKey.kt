/*
 * Applies key to the item at the given index and returns the result.
 */
package one.yymh.app.ui.screens

private class CategoryItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
