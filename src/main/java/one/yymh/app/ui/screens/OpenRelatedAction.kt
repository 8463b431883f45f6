/*
 * Wraps a click callback so that it passes the captured work's id, for example 42, to
 * onOpenRelated.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.WorkItem

internal class OpenRelatedAction(
    private val onOpenRelated: (Int) -> Unit,
    private val novel: WorkItem,
) : Function0<Unit> {
    override fun invoke() = onOpenRelated(novel.id)
}
