/*
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.ShelfItem

class ShelfItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<ShelfItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
