/*
 * Key function returning null for every shelf item, so no custom key is given.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.ShelfItem

object ShelfItemsDefaultKey : Function1<ShelfItem, Nothing?> {
    override fun invoke(item: ShelfItem): Nothing? = null
}
