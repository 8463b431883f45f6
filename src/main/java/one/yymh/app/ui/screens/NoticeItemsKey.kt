/*
 * Adapts a per-item key function to lookup by list index.
 */
package one.yymh.app.ui.screens

private class NoticeItemsKey(private val key: (item: Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
