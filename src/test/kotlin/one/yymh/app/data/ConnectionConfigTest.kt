/*
 * Checks ConnectionConfig.decode against envelopes the test seals itself. Each envelope holds a
 * version, a nonce and AES-GCM ciphertext, all URL-safe Base64 without padding. Decode returns the
 * plaintext JSON for a matching key and version, returns null for a wrong version, another key or
 * an altered ciphertext, and returns its input when no key is given.
 */
package one.yymh.app.data

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionConfigTest {
    private val b64 = Base64.getUrlEncoder().withoutPadding()
    private val key = ByteArray(32) { it.toByte() }

    private fun envelope(plain: String, version: Int = 1, alter: Boolean = false): JSONObject {
        // A fixed 12-byte nonce makes each envelope the same on every run.
        val nonce = ByteArray(12) { (it * 7).toByte() }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit GCM tag is appended to the ciphertext by doFinal, so the test envelopes
        // carry no separate tag field.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        val sealed = cipher.doFinal(plain.toByteArray())
        // Flipping one bit of the first byte makes GCM authentication fail on decrypt.
        if (alter) sealed[0] = (sealed[0].toInt() xor 1).toByte()
        return JSONObject().put("version", version).put("nonce", b64.encodeToString(nonce))
            .put("ciphertext", b64.encodeToString(sealed))
    }

    @Test
    fun decodesAnEnvelopeMadeWithTheKey() {
        val config = ConnectionConfig.decode(envelope("""{"api_origin":"https://api.example/"}"""), b64.encodeToString(key))
        assertEquals("https://api.example/", config?.optString("api_origin"))
    }

    @Test
    fun rejectsWrongVersionShortKeyAndAlteredCiphertext() {
        val plain = """{"revision":1}"""
        assertNull(ConnectionConfig.decode(envelope(plain, version = 2), b64.encodeToString(key)))
        // The key is cut to its first 16 bytes, so decryption runs with a different key.
        assertNull(ConnectionConfig.decode(envelope(plain), b64.encodeToString(key.copyOf(16))))
        assertNull(ConnectionConfig.decode(envelope(plain, alter = true), b64.encodeToString(key)))
    }

    @Test
    fun withoutAKeyTheEnvelopeIsReturned() {
        val plain = JSONObject("""{"api_origin":"https://api.example/"}""")
        // assertSame checks identity, so decode must return the very object it received.
        assertSame(plain, ConnectionConfig.decode(plain, ""))
    }
}
