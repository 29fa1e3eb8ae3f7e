/*
 * Builds the encrypted request bodies for two request schemes, decrypts eapi cipher bytes, and
 * renders QR codes as PNG bytes. eapi salts and MD5-hashes the path and data, joins them with
 * MARKER, and AES-ECB encrypts the result to uppercase hex; decryptEapi undoes only the AES step.
 * weapi AES-CBC encrypts the data twice, first with PRESET_KEY and then with a 16-character base62
 * secret, and RSA-encrypts the reversed secret into a fixed-width hex encSecKey. qrPng encodes
 * content with ZXing and writes the PNG chunks by hand. The only state shared between calls is one
 * SecureRandom.
 */
package com.ralmetix.cloudplayer.source.netease

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.Deflater
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets.UTF_8

object NeteaseCrypto {
    private const val PRESET_KEY = "0CoJUm6Qyw8W8jud"
    private const val IV = "0102030405060708"
    private const val EAPI_KEY = "e89zgcqt8slpwft8"
    private const val MARKER = "-36cd479b6b5-"
    private const val RSA_MODULUS = "00e0b509f6259df8642dbc35662901477df22677ec152b5ff68ace615bb7b725152b3ab17a876aea8a5aa76d2e417629ec4ee341f56135fccf695280104e0312ecbda92557c93870114af6c9d05c4f7f0c3685b7a46bee255932575cce10b424d813cfe4875d3e82047b97ddef52741d546b8e289dc6935b3ece0462db0a22b8e7"
    private const val RSA_EXPONENT = "010001"
    private const val BASE62 = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    private const val QR_SIZE = 512
    /**
     * One generator is shared by every randomSecretKey call.
     */
    private val secureRandom = SecureRandom()

    /**
     * The same path and data always give the same uppercase hex string.
     */
    fun eapi(path: String, data: String): String {
        val digest = md5("nobody${path}use${data}" + "md5forencrypt")
        val payload = "$path$MARKER$data$MARKER$digest"
        return aesEcb(payload.toByteArray(UTF_8), EAPI_KEY)
    }

    /**
     * Takes raw cipher bytes, not the hex text eapi returns. Empty input fails the require, and
     * bad padding makes doFinal throw.
     */
    fun decryptEapi(ciphertext: ByteArray): String {
        require(ciphertext.isNotEmpty()) { "" }
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(EAPI_KEY.toByteArray(UTF_8), "AES"))
        return cipher.doFinal(ciphertext).toString(UTF_8)
    }

    /**
     * A fresh random secret is drawn on each call, so two calls with the same data give different
     * params.
     */
    fun weapi(data: String): WeapiPayload = weapi(data, randomSecretKey())

    /**
     * Passing the key explicitly makes the output repeatable for a given data and key.
     */
    fun weapi(data: String, secretKey: String): WeapiPayload {
        require(secretKey.length == 16 && secretKey.all { it in BASE62 }) {
            "WEAPI secret key must be 16 base62 characters"
        }
        // The Base64 text from the PRESET_KEY pass is encrypted again with the secret key, and
        // both passes use the fixed IV.
        val params = aesCbcBase64(aesCbcBase64(data.toByteArray(UTF_8), PRESET_KEY).toByteArray(UTF_8), secretKey)
        // The reversed key's bytes are read as a non-negative integer, and modPow then applies raw
        // RSA with no padding scheme.
        val nonce = BigInteger(1, secretKey.reversed().toByteArray(UTF_8))
        val modulus = BigInteger(RSA_MODULUS, 16)
        val exponent = BigInteger(RSA_EXPONENT, 16)
        val encrypted = nonce.modPow(exponent, modulus).toByteArray()
        // BigInteger.toByteArray uses two's complement, so a result whose top bit is set gains a
        // leading zero byte, which is stripped here.
        val unsigned = if (encrypted.size > 1 && encrypted[0] == 0.toByte()) {
            encrypted.copyOfRange(1, encrypted.size)
        } else {
            encrypted
        }
        require(unsigned.size <= 128) { "RSA payload is too large" }
        // The bytes are left-padded with zeros to 128, so encSecKey is always 256 lowercase hex
        // characters; for example, a 127-byte result gets one zero byte in front.
        val encSecKey = (ByteArray(128 - unsigned.size) + unsigned)
            .joinToString("") { "%02x".format(it) }
        return WeapiPayload(params, encSecKey)
    }

    /** Encodes [content] as a QR-code PNG without Android graphics APIs. */
    fun qrPng(content: String): ByteArray {
        val matrix = MultiFormatWriter().encode(
            content,
            BarcodeFormat.QR_CODE,
            QR_SIZE,
            QR_SIZE,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 2,
            ),
        )
        // Each row holds one filter byte plus QR_SIZE pixels, so the buffer is 512 × 513 = 262,656
        // bytes.
        val raw = ByteArray(QR_SIZE * (QR_SIZE + 1))
        var index = 0
        // Each row starts with filter byte 0, then one grey byte per pixel: set matrix cells
        // become 0 (black) and the rest become 0xFF (white).
        repeat(QR_SIZE) { y ->
            raw[index++] = 0
            repeat(QR_SIZE) { x ->
                raw[index++] = if (matrix[x, y]) 0 else 0xFF.toByte()
            }
        }
        // Deflater's default output is a zlib stream, which is the format an IDAT chunk holds.
        val deflater = Deflater(Deflater.BEST_SPEED).apply {
            setInput(raw)
            finish()
        }
        val compressed = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        // Drains the output 1024 bytes at a time until the deflater finishes; end then releases
        // its native memory.
        while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer))
        deflater.end()

        val png = ByteArrayOutputStream()
        png.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        // The IHDR body gives width and height 512, bit depth 8 and colour type 0 (grayscale),
        // followed by zero compression, filter and interlace bytes.
        png.pngChunk("IHDR", intBytes(QR_SIZE) + intBytes(QR_SIZE) + byteArrayOf(8, 0, 0, 0, 0))
        png.pngChunk("IDAT", compressed.toByteArray())
        png.pngChunk("IEND", ByteArray(0))
        return png.toByteArray()
    }

    /**
     * Returns uppercase hex; PKCS5 padding makes the cipher output a multiple of 16 bytes.
     */
    private fun aesEcb(value: ByteArray, key: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(UTF_8), "AES"))
        return cipher.doFinal(value).joinToString("") { "%02X".format(it) }
    }

    private fun aesCbcBase64(value: ByteArray, key: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key.toByteArray(UTF_8), "AES"),
            IvParameterSpec(IV.toByteArray(UTF_8)),
        )
        return Base64.getEncoder().encodeToString(cipher.doFinal(value))
    }

    /**
     * Every character comes from BASE62, so the result always passes weapi's key check.
     */
    private fun randomSecretKey(): String = buildString(16) {
        repeat(16) { append(BASE62[secureRandom.nextInt(BASE62.length)]) }
    }

    /**
     * A chunk is written as length, type, body and CRC; the CRC covers the type and body but not
     * the length.
     */
    private fun ByteArrayOutputStream.pngChunk(type: String, body: ByteArray) {
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        write(intBytes(body.size))
        write(typeBytes)
        write(body)
        val crc = CRC32().apply {
            update(typeBytes)
            update(body)
        }.value.toInt()
        write(intBytes(crc))
    }

    /**
     * Writes the value big-endian, so 512 becomes 00 00 02 00.
     */
    private fun intBytes(value: Int): ByteArray = byteArrayOf(
        (value ushr 24).toByte(),
        (value ushr 16).toByte(),
        (value ushr 8).toByte(),
        value.toByte(),
    )

    /**
     * Returns 32 lowercase hex characters, unlike the uppercase hex from aesEcb.
     */
    private fun md5(value: String): String = MessageDigest.getInstance("MD5")
        .digest(value.toByteArray(UTF_8))
        .joinToString("") { "%02x".format(it) }
}
