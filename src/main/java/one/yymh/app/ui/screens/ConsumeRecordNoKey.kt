/*
 * Key function that returns null for every item it is given.
 */
package one.yymh.app.ui.screens

object ConsumeRecordNoKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
