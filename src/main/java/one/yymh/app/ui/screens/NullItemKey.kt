/*
 * Returns null whatever it is given, so every item gets a null result.
 */
package one.yymh.app.ui.screens

private object NullItemKey : (Nothing?) -> Nothing? {
    override fun invoke(p1: Nothing?): Nothing? = null
}
