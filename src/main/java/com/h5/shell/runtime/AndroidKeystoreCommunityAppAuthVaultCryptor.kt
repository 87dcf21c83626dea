/*
 * Encrypts and decrypts byte payloads with an AES-GCM key held in the Android Keystore under
 * keyAlias, and binds each payload to associated data supplied by the caller. encrypt returns a
 * text envelope of the version, the IV and the ciphertext joined by dots, with the IV and
 * ciphertext in unpadded URL-safe Base64. decrypt checks that shape, decodes it and lets GCM
 * verify the tag. Both get the key from secretKey, which creates it the first time it is needed.
 */
package com.h5.shell.runtime

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class AndroidKeystoreCommunityAppAuthVaultCryptor(
    private val keyAlias: String,
) : CommunityAppAuthVaultCryptor {

    override fun encrypt(plaintext: ByteArray, aad: ByteArray): String {
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        // No IV is passed in, because the key requires randomized encryption, so the provider
        // picks the IV and the envelope reads it from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        cipher.updateAAD(aad)
        val ciphertext = cipher.doFinal(plaintext)
        return listOf(
            ENVELOPE_VERSION,
            Base64.getUrlEncoder().withoutPadding().encodeToString(cipher.iv),
            Base64.getUrlEncoder().withoutPadding().encodeToString(ciphertext),
        ).joinToString(".")
    }

    override fun decrypt(encoded: String, aad: ByteArray): ByteArray {
        val parts = encoded.split('.')
        require(parts.size == 3 && parts[0] == ENVELOPE_VERSION)
        val iv = Base64.getUrlDecoder().decode(parts[1])
        val ciphertext = Base64.getUrlDecoder().decode(parts[2])
        // A malformed envelope, a wrong IV length or input shorter than the tag throws
        // IllegalArgumentException before any key lookup.
        require(iv.size == GCM_IV_BYTES && ciphertext.size >= GCM_TAG_BYTES)
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        cipher.updateAAD(aad)
        // A different AAD or any altered byte fails the tag check here and throws.
        return cipher.doFinal(ciphertext)
    }

    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE,
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }
}
