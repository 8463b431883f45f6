package one.yymh.app.ui.screens

// Default content type: every item maps to null.
internal fun ChapterItemsDefaultKey(item: Any?): Any? = null
