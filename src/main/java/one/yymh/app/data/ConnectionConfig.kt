/*
 * Decrypts a JSON envelope of base64 nonce and ciphertext into a JSON object using a base64 key,
 * and reports every failure as null.
 */
package one.yymh.app.data

import android.util.Base64
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

object ConnectionConfig {
    /**
     * Key, nonce and ciphertext are URL-safe base64 with no padding or line breaks.
     */
    private const val FLAGS = Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING

    // Decrypts an AES-GCM envelope; without a key the envelope is returned unchanged.
    fun decode(envelope: JSONObject, encodedKey: String): JSONObject? {
        if (encodedKey.isEmpty()) return envelope
        // optInt yields 0 when version is absent, so such envelopes are rejected too.
        if (envelope.optInt("version") != 1) return null

        return try {
            val key = Base64.decode(encodedKey, FLAGS)
            val nonce = Base64.decode(envelope.getString("nonce"), FLAGS)
            val ciphertext = Base64.decode(envelope.getString("ciphertext"), FLAGS)
            // A 32-byte key means AES-256, and the ciphertext must be longer than the 16-byte tag.
            if (key.size != 32 || nonce.size != 12 || ciphertext.size <= 16) return null

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            // doFinal checks the tag, so altered data fails with a GeneralSecurityException.
            JSONObject(String(cipher.doFinal(ciphertext), Charsets.UTF_8))
        } catch (_: GeneralSecurityException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: JSONException) {
            null
        }
    }
}
