/*
 * Maps an index to contentType(items[index]); an index outside the list throws
 * IndexOutOfBoundsException.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.ShelfItem

class ShelfItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<ShelfItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
