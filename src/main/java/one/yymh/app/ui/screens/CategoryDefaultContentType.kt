/*
 * Content-type function that returns null for every item it is given.
 */
package one.yymh.app.ui.screens

private object CategoryDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
