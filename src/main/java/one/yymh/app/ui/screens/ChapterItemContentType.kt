/*
 * Applies the caller's contentType function to items[index]; the result may be null.
 */
package one.yymh.app.ui.screens

internal fun <T> ChapterItemContentType(contentType: (T) -> Any?, items: List<T>, index: Int): Any? =
    contentType(items[index])
