/*
 * Maps an index to key(items[index]). An index out of range throws IndexOutOfBoundsException.
 */
package one.yymh.app.ui.screens

private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(it: Int): Any = key(items[it])
}
