/*
 * A click handler that passes the bound chapter's id, not its list position, to onSelect.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.ChapterItem

internal class SelectChapterAction(
    private val onSelect: (Int) -> Unit,
    private val chapter: ChapterItem
) : () -> Unit {
    override fun invoke() {
        onSelect(chapter.id)
    }
}
