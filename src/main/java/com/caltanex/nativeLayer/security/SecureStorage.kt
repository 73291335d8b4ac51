/*
 * Keeps string values encrypted with AES-GCM under Android Keystore keys and stores the ciphertext
 * in private SharedPreferences. setValue generates a key for the alias, encrypts the UTF-8 text
 * and saves ciphertext and IV as one string. getValue splits that string and decrypts it with the
 * alias's keystore key. The same string serves as both the keystore alias and the preference key.
 * Write failures surface as KeyStoreException and read failures as InvalidKeyException.
 */
package com.caltanex.nativeLayer.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import io.sentry.Sentry

import java.io.IOException
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureStorage @Throws(
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class
) constructor() {

    companion object {
        private const val KEYSTORE_NAME = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
    }

    private var keyStore: KeyStore = KeyStore.getInstance(KEYSTORE_NAME)

    /**
     * The Android Keystore is loaded without a stream or password, and construction throws if it
     * is unavailable.
     */
    init {
        keyStore.load(null)
    }

    @Throws(KeyStoreException::class)
    fun setValue(key: String, value: String, context: Context) {
        try {
            val enc = encryptText(key, value)
            val storedValue = enc.data
            val storedIV = enc.iv
            // If either value is null, the call returns without storing anything and without an
            // error.
            if (storedValue == null || storedIV == null) {
                return
            }
            SettingsRepository.setProperty(key, storedValue, storedIV, context)
        } catch (ksEx: KeyStoreException) {
            Sentry.captureException(ksEx)
            throw ksEx
        } catch (ex: Exception) {
            throw KeyStoreException("Cannot store key/value", ex)
        }
    }

    @Throws(InvalidKeyException::class)
    fun getValue(key: String, context: Context): String {
        try {
            val secretData = SettingsRepository.getProperty(key, context)
            return decryptData(key, secretData.data, secretData.iv)
        } catch (ksEx: InvalidKeyException) {
            Sentry.captureException(ksEx)
            throw ksEx
        } catch (ex: Exception) {
            throw InvalidKeyException("Invalid key", ex)
        }
    }

    /**
     * Deletes only the preference entry; the keystore key under the alias stays.
     */
    fun removeKey(key: String, context: Context) {
        SettingsRepository.removeProperty(key, context)
    }

    //region private functions
    private class EncryptedInfo(var data: ByteArray?, var iv: ByteArray?)

    @Throws(Exception::class)
    private fun encryptText(alias: String, textToEncrypt: String): EncryptedInfo {
        /**
         * No IV is supplied, so the cipher picks one, which is read back from cipher.iv for
         * storage.
         */
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getEncryptedSecretKey(alias))
        val iv = cipher.iv
        val bytes = textToEncrypt.toByteArray(Charset.forName("UTF-8"))
        return EncryptedInfo(cipher.doFinal(bytes), iv)
    }

    @Throws(Exception::class)
    private fun getEncryptedSecretKey(alias: String): SecretKey {
        // Builds a new AES key under the alias on every call, replacing the alias's keystore
        // entry.
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_NAME)
        val purposes = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        keyGenerator.init(
                KeyGenParameterSpec.Builder(alias, purposes)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build()
        )
        return keyGenerator.generateKey()
    }

    @Throws(Exception::class)
    private fun decryptData(alias: String, encryptedData: ByteArray?, encryptionIv: ByteArray?): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val spec = GCMParameterSpec(128, encryptionIv)
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(alias), spec)
        val bytes = cipher.doFinal(encryptedData)
        return bytes.toString(Charsets.UTF_8)
    }

    @Throws(Exception::class)
    private fun getSecretKey(alias: String): SecretKey {
        // getEntry returns null for an unknown alias, and the cast then throws.
        val secretKeyEntry = keyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry
        return secretKeyEntry.secretKey
    }

    private object SettingsRepository {
        fun getProperty(key: String, context: Context): EncryptedInfo {
            val sharedPref = context.getSharedPreferences("com.caltanex.mobile", Context.MODE_PRIVATE)
            val storedValue = sharedPref.getString(key, null) ?: throw InvalidKeyException("No value for key")
            // Base64 with NO_WRAP never emits a newline, so a valid value splits at the single
            // separator into ciphertext and IV.
            val parts = storedValue.split("\n")
            // A value without the separator is reported, deleted and treated as absent.
            if (parts.size < 2) {
                Sentry.captureMessage("A storedValue was read but it was not separated into 2 parts. It was removed.")
                removeProperty(key, context)
                throw InvalidKeyException("No value for key")
            }
            val data = parts[0]
            val iv = parts[1]
            return EncryptedInfo(
                    Base64.decode(data, Base64.NO_WRAP or Base64.URL_SAFE),
                    Base64.decode(iv, Base64.NO_WRAP or Base64.URL_SAFE)
            )
        }

        fun setProperty(key: String, encryptedValue: ByteArray, iv: ByteArray, context: Context) {
            val sharedPref = context.getSharedPreferences("com.caltanex.mobile", Context.MODE_PRIVATE)
            val base64IV = Base64.encodeToString(iv, Base64.NO_WRAP or Base64.URL_SAFE)
            val base64EncryptedValue = Base64.encodeToString(encryptedValue, Base64.NO_WRAP or Base64.URL_SAFE)
            // A 19-byte ciphertext becomes 28 Base64 characters and a 12-byte IV becomes 16,
            // joined by a newline.
            val valueToStore = "$base64EncryptedValue\n$base64IV"
            with(sharedPref.edit()) {
                putString(key, valueToStore)
                apply()
            }
        }

        fun removeProperty(key: String, context: Context) {
            val sharedPref = context.getSharedPreferences("com.caltanex.mobile", Context.MODE_PRIVATE)
            with(sharedPref.edit()) {
                remove(key)
                apply()
            }
        }
    }
    //endregion
}
