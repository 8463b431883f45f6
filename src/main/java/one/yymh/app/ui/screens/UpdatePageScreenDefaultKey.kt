/*
 * A key function that ignores its item and always returns null.
 */
package one.yymh.app.ui.screens

internal object UpdatePageScreenDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
