/*
 * Mail stand-in: no mail can be sent from here. Every message the server would send is kept in the
 * outbox instead, so a run can read the codes and account names it carries.
 */
package one.yymh.app.stubs

class Mail {
    class Message(val to: String, val subject: String, val text: String, val code: String?)

    val outbox = mutableListOf<Message>()

    fun send(to: String, subject: String, text: String, code: String? = null) {
        synchronized(outbox) { outbox += Message(to, subject, text, code) }
    }

    /** The last code mailed to this address, if any. */
    fun lastCode(to: String): String? = synchronized(outbox) { outbox.lastOrNull { it.to.equals(to, true) && it.code != null }?.code }
}
