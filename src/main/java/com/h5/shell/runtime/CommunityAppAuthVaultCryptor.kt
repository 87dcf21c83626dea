/*
 * Defines the contract for encrypting vault entries. Plaintext bytes and associated data go in and
 * an encoded string comes out, and decrypting that string takes the same associated data.
 * Implementations may report key-store, provider and cipher failures as checked exceptions.
 */
package com.h5.shell.runtime

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** Encrypts and decrypts vault entries bound to associated data. */
interface CommunityAppAuthVaultCryptor {
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun encrypt(plaintext: ByteArray, aad: ByteArray): String

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Takes a string produced by encrypt; the aad bytes must match those given at encryption time.
     */
    fun decrypt(encoded: String, aad: ByteArray): ByteArray
}
