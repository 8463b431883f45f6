/*
 * Opens a consume record's chapter by passing its type, then its capterId, to onOpenChapter.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.ConsumeRecordItem

class ConsumeRecordOpenAction(
    private val onOpenChapter: (Int, Int) -> Unit,
    private val record: ConsumeRecordItem,
) : () -> Unit {
    override fun invoke() {
        onOpenChapter(record.type, record.capterId)
    }
}
