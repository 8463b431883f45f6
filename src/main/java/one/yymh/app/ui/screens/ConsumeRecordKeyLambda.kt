/*
 * Turns an item key function into an index lookup by calling key(items[index]).
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.ConsumeRecordItem

internal class ConsumeRecordKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<ConsumeRecordItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
