/*
 * Immutable home payload of four work lists, each defaulting to empty so any section may be
 * omitted.
 */
package one.yymh.app.data

data class NovelHomePayload(
    val recommend: List<WorkItem> = emptyList(),
    val newest: List<WorkItem> = emptyList(),
    val hot: List<WorkItem> = emptyList(),
    val finish: List<WorkItem> = emptyList(),
)
