/*
 * Immutable value pairing a date string and day number with two flags.
 */
package one.yymh.app.data

data class SignDayItem(
    val date: String,
    val day: Int,
    val signed: Boolean,
    val today: Boolean,
)
