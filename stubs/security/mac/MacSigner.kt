/*
 * Stand-in for the URL signer of the lounge API gateway, whose key the project does not have:
 * appends the time and an HMAC-SHA256 of URL and time, made with the key in the setting
 * "lounge.mac.key". Without a key it refuses (the caller then sends the URL unsigned).
 */
package security.mac

import java.net.URLEncoder
import java.security.InvalidKeyException
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object MacSigner {

    fun encryptUrl(url: String): String {
        val key = System.getProperty("lounge.mac.key") ?: throw InvalidKeyException("No MAC key set")
        val time = System.currentTimeMillis().toString()
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        val digest = Base64.getEncoder().encodeToString(mac.doFinal((url + time).toByteArray()))
        val separator = if (url.contains("?")) "&" else "?"
        return url + separator + "ts=" + time + "&sig=" + URLEncoder.encode(digest, "UTF-8")
    }
}
