package one.yymh.app.data

/*
 * One prize the user has won, with the time it was drawn.
 */
data class LuckyExchangeData(val prize: String, val showtime: String)
