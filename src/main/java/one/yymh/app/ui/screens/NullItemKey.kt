/*
 * Returns null whatever it is given, so every item gets a null result.
 */
package one.yymh.app.ui.screens

private object NullItemKey : (Nothing?) -> Nothing? {
    override fun invoke(item: Nothing?): Nothing? = null
}
