/*
 * Index-only key function that always yields null; the list read throws for an out-of-range index.
 */
package one.yymh.app.ui.screens

private class ComicReaderItemNullKey(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
