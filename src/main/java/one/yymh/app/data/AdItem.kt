/*
 * Holds one ad entry, with a default value for every field.
 */
package one.yymh.app.data

data class AdItem(val id: Int = 0, val image: String = "", val link: String = "", val title: String = "")
