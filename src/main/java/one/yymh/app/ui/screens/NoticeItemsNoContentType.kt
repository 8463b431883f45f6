/*
 * Content-type selector that ignores its argument and always returns null.
 */
package one.yymh.app.ui.screens

private object NoticeItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
