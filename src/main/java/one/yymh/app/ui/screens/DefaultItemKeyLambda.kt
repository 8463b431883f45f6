/*
 * A single shared function object that returns null for every input.
 */
package one.yymh.app.ui.screens

/** Default per-item lambda that yields no value for any item. */
object DefaultItemKeyLambda : Function1<Any?, Nothing?> {
    override fun invoke(value: Any?): Nothing? = null
}
