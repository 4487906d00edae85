/*
 * Encrypts and decrypts text, byte and link payloads with one shared AES key held as base64 in
 * keyB64. Every call derives the key again, so setting keyB64 switches all of them between
 * pass-through and sealed mode at once. Each format wraps seal/open output in its own marker:
 * "e1:" for text, "e2:" for session-bound replies, "e3:" for timestamped JSON link messages, and a
 * four-byte header for raw bytes. Once a key is set, the decoders refuse unmarked input and return
 * placeholder text or empty arrays instead of throwing.
 */
package com.brarerio.claudereader

// End-to-end sealing of message and file bodies: AES-256-GCM with a
// fresh 12-byte nonce per message (the GCM tag is the authenticity).
object E2E {
    /**
     * Shown in place of the content when a key is set but the input lacks its envelope.
     */
    const val NOT_SEALED = "(A message arrived without encryption, so it can't be from your PC. Not shown.)"

    private const val PREFIX = "e1:"

    private val random = java.security.SecureRandom()

    /**
     * Volatile, so a key set on one thread is seen by the next call on any other thread; empty
     * means no key.
     */
    @Volatile
    var keyB64: String = ""

    /**
     * Accepts URL-safe base64 with or without padding by mapping '-' and '_' to the standard
     * alphabet and padding to a multiple of four, e.g. 43 chars get (4 - 43 % 4) % 4 = 1 '='. A
     * decode failure or a length other than 32 bytes gives null, which turns every mode off.
     */
    private fun key(): javax.crypto.spec.SecretKeySpec? {
        if (keyB64.isEmpty()) return null
        return try {
            val std = keyB64.replace('-', '+').replace('_', '/')
            val padded = std + "=".repeat((4 - std.length % 4) % 4)
            val raw = android.util.Base64.decode(padded, android.util.Base64.DEFAULT)
            if (raw.size == 32) javax.crypto.spec.SecretKeySpec(raw, "AES") else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Computed again on every read, so it follows changes to keyB64 at once.
     */
    val on get() = key() != null

    /**
     * Output is the 12-byte nonce followed by the ciphertext with its 128-bit tag. A fresh random
     * nonce per call keeps one key from reusing a nonce. The same aad must be given to open.
     */
    private fun seal(plain: ByteArray, aad: ByteArray? = null): ByteArray {
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        c.init(
            javax.crypto.Cipher.ENCRYPT_MODE,
            key(),
            javax.crypto.spec.GCMParameterSpec(128, nonce)
        )
        if (aad != null) c.updateAAD(aad)
        return nonce + c.doFinal(plain)
    }

    /**
     * Takes the nonce from the first 12 bytes and decrypts the rest. A wrong key, a changed byte
     * or a different aad makes doFinal throw, and every caller catches that.
     */
    private fun open(sealed: ByteArray, aad: ByteArray? = null): ByteArray {
        val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        c.init(
            javax.crypto.Cipher.DECRYPT_MODE,
            key(),
            javax.crypto.spec.GCMParameterSpec(128, sealed, 0, 12)
        )
        if (aad != null) c.updateAAD(aad)
        return c.doFinal(sealed, 12, sealed.size - 12)
    }

    // A reply line. "e2:" = sealed with an AAD bound to the session; the
    // plaintext starts with a timestamp line, which is dropped here.
    fun decryptReply(session: String, s: String): String {
        // Lines without "e2:" fall back to the "e1:" text rules.
        if (!s.startsWith("e2:")) return decryptText(s)
        if (!on) return "(Encrypted. Pair this phone with the PC again to read it.)"
        val sealed = try {
            android.util.Base64.decode(s.substring(3), android.util.Base64.DEFAULT)
        } catch (e: Exception) {
            return NOT_SEALED
        }
        // Two AAD spellings are accepted: "claude-talk reply" and
        // "claude-talk reply from pc". Try ours first.
        for (suffix in listOf("", " from pc")) {
            val plain = try {
                String(
                    open(sealed, "claude-talk reply$suffix\n$session".toByteArray(Charsets.UTF_8)),
                    Charsets.UTF_8
                )
            } catch (e: Exception) {
                continue
            }
            val cut = plain.indexOf('\n') // drop the timestamp line
            // If there is no newline, or it is the first character, the whole plaintext is
            // returned.
            return if (cut > 0) plain.substring(cut + 1) else plain
        }
        return "(Couldn't decrypt this. The phone and PC may have different keys: pair them again.)"
    }

    /**
     * With no key the text comes back unchanged, so callers send plaintext until a key is set.
     */
    fun encryptText(s: String) =
        if (!on) s else PREFIX + android.util.Base64.encodeToString(
            seal(s.toByteArray(Charsets.UTF_8)), android.util.Base64.NO_WRAP
        )

    /**
     * The MAGIC header lets decryptBytes tell sealed bytes from raw ones.
     */
    fun encryptBytes(b: ByteArray): ByteArray =
        if (!on) b else MAGIC + seal(b)

    // Seal a reply. The plaintext carries a ms timestamp as its first
    // line; the AAD scopes it to this session so it can't move to another.
    fun encryptReply(session: String, s: String): String {
        if (!on) return s
        // decryptReply strips this timestamp line again after opening.
        val body = "${System.currentTimeMillis()}\n$s"
        val aad = "claude-talk reply\n$session".toByteArray(Charsets.UTF_8)
        return "e2:" + android.util.Base64.encodeToString(
            seal(body.toByteArray(Charsets.UTF_8), aad), android.util.Base64.NO_WRAP
        )
    }

    // Link messages ride as "e3:" with a JSON object inside: "at" (ms)
    // limits their age and the AAD binds them to their kind.
    fun sealLink(kind: String, o: org.json.JSONObject): String? {
        if (!on) return null
        // This changes the caller's object, adding or overwriting "at".
        o.put("at", System.currentTimeMillis())
        val aad = "pocketcrew link\n$kind".toByteArray(Charsets.UTF_8)
        return "e3:" + android.util.Base64.encodeToString(
            seal(o.toString().toByteArray(Charsets.UTF_8), aad), android.util.Base64.NO_WRAP
        )
    }

    /**
     * Any failure gives null: no key, a wrong prefix, bad base64, an AAD for a different kind, bad
     * JSON, or an age past maxAgeMs in either direction. For example, a stamp 90 s old fails the
     * 60 s default. A missing "at" reads as 0 and is always too old.
     */
    fun openLink(kind: String, s: String, maxAgeMs: Long = 60_000L): org.json.JSONObject? {
        if (!on || !s.startsWith("e3:")) return null
        return try {
            val sealed = android.util.Base64.decode(s.substring(3), android.util.Base64.DEFAULT)
            val aad = "pocketcrew link\n$kind".toByteArray(Charsets.UTF_8)
            val o = org.json.JSONObject(String(open(sealed, aad), Charsets.UTF_8))
            if (Math.abs(System.currentTimeMillis() - o.optLong("at", 0)) > maxAgeMs) null else o
        } catch (e: Exception) {
            null
        }
    }

    // Plain strings pass through only while no key is set; an "e1:" body
    // is ciphertext; with a key, a non-empty body without the envelope
    // is never shown.
    fun decryptText(s: String): String {
        if (!s.startsWith(PREFIX)) {
            // Empty strings pass through even when a key is set.
            return if (on && s.isNotEmpty()) NOT_SEALED else s
        }
        if (!on) return "(Encrypted. Pair this phone with the PC again to read it.)"
        return try {
            String(
                open(android.util.Base64.decode(s.substring(3), android.util.Base64.DEFAULT)),
                Charsets.UTF_8
            )
        } catch (e: Exception) {
            "(Couldn't decrypt this. The phone and PC may have different keys: pair them again.)"
        }
    }

    fun decryptBytes(b: ByteArray): ByteArray {
        // Checks for the four-byte MAGIC header. Sealed bytes with no key, or bytes that fail
        // authentication, become an empty array instead of an exception.
        if (b.size >= 4 && b[0] == MAGIC[0] && b[1] == MAGIC[1] && b[2] == MAGIC[2] && b[3] == MAGIC[3]) {
            return if (!on) ByteArray(0) else try {
                open(b.copyOfRange(4, b.size))
            } catch (e: Exception) {
                ByteArray(0)
            }
        }
        return if (on) ByteArray(0) else b // unsealed bytes are rejected once a key is set
    }

    private val MAGIC = "CTE1".toByteArray(Charsets.UTF_8)
}
