/*
 * Groups home content: two optional single ads, a banner list and five work lists.
 */
package one.yymh.app.data

/**
 * Every field has a default, so any subset of fields can be supplied.
 */
data class HomePayload(
    val ad1: AdItem? = null,
    val ad2: AdItem? = null,
    val banners: List<AdItem> = emptyList(),
    val jphc: List<WorkItem> = emptyList(),
    val mzsx: List<WorkItem> = emptyList(),
    val rmtj: List<WorkItem> = emptyList(),
    val cnxh: List<WorkItem> = emptyList(),
    val rankSales: List<WorkItem> = emptyList()
)
