/*
 * Groups four ranked WorkItem lists, each empty by default; lastPage defaults to true.
 */
package one.yymh.app.data

data class RankTabsData(
    val mostClicks: List<WorkItem> = emptyList(),
    val mostConsumes: List<WorkItem> = emptyList(),
    val mostFavorites: List<WorkItem> = emptyList(),
    val mostSearch: List<WorkItem> = emptyList(),
    val lastPage: Boolean = true,
)
