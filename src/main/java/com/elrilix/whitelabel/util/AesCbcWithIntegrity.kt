package com.elrilix.whitelabel.util

import android.util.Base64
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts short strings kept in SharedPreferences: AES-128 in CBC mode with a random IV, then an
 * HMAC-SHA256 over IV and cipher text (encrypt-then-MAC), checked before anything is decrypted.
 * Keys and encrypted values are stored as Base64 text.
 */
object AesCbcWithIntegrity {

    private const val CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val CIPHER = "AES"
    /**
     * 128 bits gives a 16-byte AES key.
     */
    private const val AES_KEY_BITS = 128
    /**
     * One AES block. CBC needs an IV exactly this long.
     */
    private const val IV_BYTES = 16
    private const val HMAC_ALGORITHM = "HmacSHA256"
    /**
     * A 256-bit HMAC key, the same length as the SHA-256 output.
     */
    private const val HMAC_KEY_BYTES = 32
    /**
     * ":" is not in the Base64 alphabet, so splitting on it cannot cut an encoded part.
     */
    private const val SEPARATOR = ":"

    private val random = SecureRandom()

    /**
     * The AES key that hides the text and the separate HMAC key that proves it was not altered.
     */
    class SecretKeys(val confidentialityKey: SecretKey, val integrityKey: SecretKey)

    /**
     * An encrypted value. Its string form is "iv:mac:cipherText" in Base64, and the String
     * constructor parses that form back; anything else throws IllegalArgumentException.
     */
    class CipherTextIvMac(val cipherText: ByteArray, val iv: ByteArray, val mac: ByteArray) {

        // Parts arrive in the order iv, mac, cipherText. A wrong part count throws
        // IllegalArgumentException.
        constructor(ivMacCipherText: String) : this(AesCbcWithIntegrity.parts(ivMacCipherText, 3))

        // Reorders the parsed parts into the primary constructor's order: cipherText, iv, mac.
        private constructor(parts: List<ByteArray>) : this(parts[2], parts[0], parts[1])

        override fun toString(): String = listOf(iv, mac, cipherText).joinToString(SEPARATOR) { AesCbcWithIntegrity.encode(it) }
    }

    /**
     * Fresh keys every call. Values encrypted under one pair cannot be read with another.
     */
    fun generateKey(): SecretKeys {
        val keyGenerator = KeyGenerator.getInstance(CIPHER)
        keyGenerator.init(AES_KEY_BITS, random)
        val integrityKeyBytes = ByteArray(HMAC_KEY_BYTES).also { random.nextBytes(it) }
        return SecretKeys(keyGenerator.generateKey(), SecretKeySpec(integrityKeyBytes, HMAC_ALGORITHM))
    }

    /**
     * "confidentialityKey:integrityKey" in Base64, the form that keys(String) reads.
     */
    fun keyString(keys: SecretKeys): String =
            encode(keys.confidentialityKey.encoded) + SEPARATOR + encode(keys.integrityKey.encoded)

    fun keys(keysStr: String): SecretKeys {
        val parts = parts(keysStr, 2)
        return SecretKeys(SecretKeySpec(parts[0], CIPHER), SecretKeySpec(parts[1], HMAC_ALGORITHM))
    }

    fun encrypt(plaintext: String, secretKeys: SecretKeys): CipherTextIvMac {
        // A new random IV for each call, so the same plaintext encrypts differently every time.
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKeys.confidentialityKey, IvParameterSpec(iv))
        // PKCS5 pads up to the next 16-byte block. For example, 5 bytes become 16 and 16 bytes
        // become 32.
        val cipherText = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return CipherTextIvMac(cipherText, iv, mac(iv, cipherText, secretKeys.integrityKey))
    }

    /**
     * Throws GeneralSecurityException when the MAC does not match, i.e. the value was altered or
     * was encrypted under other keys.
     */
    fun decryptString(civ: CipherTextIvMac, secretKeys: SecretKeys): String {
        val expectedMac = mac(civ.iv, civ.cipherText, secretKeys.integrityKey)
        // isEqual compares without stopping at the first difference. The check runs before
        // decryption, so padding is never examined on altered data.
        if (!MessageDigest.isEqual(expectedMac, civ.mac)) {
            throw GeneralSecurityException("MAC check failed")
        }
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKeys.confidentialityKey, IvParameterSpec(civ.iv))
        return String(cipher.doFinal(civ.cipherText), Charsets.UTF_8)
    }

    private fun mac(iv: ByteArray, cipherText: ByteArray, integrityKey: SecretKey): ByteArray {
        val mac = Mac.getInstance(HMAC_ALGORITHM)
        mac.init(integrityKey)
        // The IV is covered too, so changing it also fails the check.
        mac.update(iv)
        return mac.doFinal(cipherText)
    }

    private fun parts(text: String, count: Int): List<ByteArray> {
        val parts = text.split(SEPARATOR)
        require(parts.size == count) { "Expected $count parts, found ${parts.size}" }
        return parts.map { Base64.decode(it, Base64.NO_WRAP) }
    }

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
