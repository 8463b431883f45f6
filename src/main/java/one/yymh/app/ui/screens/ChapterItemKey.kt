/*
 * Applies the caller's key function to items[index]; an out-of-range index throws.
 */
package one.yymh.app.ui.screens

internal fun <T> ChapterItemKey(key: (T) -> Any, items: List<T>, index: Int): Any = key(items[index])
