/*
 * Adapts an index-and-item key function into an index-only function over a fixed list.
 */
package one.yymh.app.ui.screens

private class ComicReaderItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
