/*
 * Pairs a numeric genre id with its display name.
 */
package one.yymh.app.data

data class GenreItem(
    val id: Int,
    val name: String
)
