/*
 * Key selector that returns null for every item, whatever is passed.
 */
package one.yymh.app.ui.screens

// ================================ 通知屏 ========================================

private object NoticeItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
