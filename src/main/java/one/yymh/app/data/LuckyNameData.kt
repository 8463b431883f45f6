package one.yymh.app.data

/*
 * The name shown on one slot of the lucky wheel.
 */
data class LuckyNameData(val name: String)
