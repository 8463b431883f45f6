/*
 * Maps a list index to its item's content type; a null type passes through unchanged.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.ConsumeRecordItem

internal class ConsumeRecordContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<ConsumeRecordItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
