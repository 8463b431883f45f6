/*
 * A key function that returns null for every argument, including null.
 */
package one.yymh.app.ui.screens

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
