/*
 * Keeps one session cookie encrypted under an AES-256 GCM key that lives in the Android Keystore
 * under a fixed alias and is created on first use. writeCookie encrypts and replaces the whole
 * file, and readCookie parses that same layout back and decrypts it. Both go through key(), so
 * clear() removes only the file and the key stays for later writes.
 */
package com.ralmetix.cloudplayer.core.storage

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore

/**
 * [CredentialStore] backed by an AES/GCM key in the Android Keystore; one cookie blob at
 * `Context.noBackupFilesDir/session.bin`, written atomically via [AtomicFile].
 * File layout: one byte IV length, the IV, then the ciphertext.
 */
class KeystoreCredentialStore(context: Context) : CredentialStore {

    private val appContext = context.applicationContext
    private val file = File(appContext.noBackupFilesDir, "session.bin")
    private val atomicFile = AtomicFile(file)
    private val alias = "cloudplayer.session"

    /**
     * Returns null only when the file is absent; an empty or malformed file throws
     * IllegalArgumentException, and a failed GCM tag check makes doFinal throw.
     */
    override fun readCookie(): String? {
        if (!file.exists()) return null
        val bytes = atomicFile.readFully()
        require(bytes.isNotEmpty()) { "credential file is empty" }
        // Masking with 0xFF reads the length byte as unsigned.
        val ivLen = bytes[0].toInt() and 0xFF
        // For a 12-byte IV the file must hold at least 14 bytes, so at least one ciphertext byte
        // follows the IV.
        require(ivLen in 12..16 && bytes.size > 1 + ivLen) { "credential file is malformed" }
        val iv = bytes.copyOfRange(1, 1 + ivLen)
        val ciphertext = bytes.copyOfRange(1 + ivLen, bytes.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
        return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    }

    override fun writeCookie(cookie: String) {
        require(cookie.isNotBlank()) { "cookie must not be blank" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher chooses it; it is read back from cipher.iv and stored
        // with the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(cookie.toByteArray(Charsets.UTF_8))
        val output = atomicFile.startWrite()
        try {
            output.write(byteArrayOf(iv.size.toByte()) + iv + ciphertext)
            atomicFile.finishWrite(output)
        } catch (throwable: Throwable) {
            atomicFile.failWrite(output)
            throw throwable
        }
    }

    override fun clear() {
        atomicFile.delete()
    }

    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }
}
