/*
 * Checks NeteaseCrypto from the receiving side: each test undoes the wrapping with standard JDK
 * tools or ZXing and compares the result with what went in. eapi output is read back from hex and
 * opened with decryptEapi, weapi output is opened with two AES-CBC decryptions, and the QR PNG is
 * read with ImageIO and decoded.
 */
package com.ralmetix.cloudplayer.source.netease

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** NetEase's request wrappings and the QR image, checked against the protocol from the other side. */
class NeteaseCryptoTest {
    @Test
    fun eapiWrapsPathDataAndDigestAndDecryptsBack() {
        val path = "/api/song/lyric/v1"
        val data = """{"id":1901}"""
        val hex = NeteaseCrypto.eapi(path, data)
        // Uppercase hex only, two characters per byte, which the next line turns back into bytes.
        assertTrue(hex.matches(Regex("[0-9A-F]+")))
        val plain = NeteaseCrypto.decryptEapi(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        // Computes the MD5 again over the same path and data, so the whole plain text can be
        // compared.
        val digest = MessageDigest.getInstance("MD5").digest("nobody${path}use${data}md5forencrypt".toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals("$path-36cd479b6b5-$data-36cd479b6b5-$digest", plain)
    }

    @Test
    fun weapiTakesOnlySixteenBase62KeysAndWrapsTwice() {
        // Keys of 5 and 17 characters, and a 16-character key with a non-base62 character, must
        // all be refused.
        listOf("short", "abcdefghijklmno-", "abcdefghijklmnopq").forEach { key ->
            val refused = runCatching { NeteaseCrypto.weapi("{}", key) }.exceptionOrNull()
            assertTrue(key, refused is IllegalArgumentException)
        }
        val key = "AbCdEfGh12345678"
        val payload = NeteaseCrypto.weapi("""{"type":1}""", key)
        fun unwrap(text: String, secret: String) = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(secret.toByteArray(), "AES"), IvParameterSpec("0102030405060708".toByteArray()))
            doFinal(Base64.getDecoder().decode(text)).toString(Charsets.UTF_8)
        }
        // The layers come off in reverse order: the caller's key opens the outer one and a fixed
        // key the inner one, both with the same fixed IV.
        assertEquals("""{"type":1}""", unwrap(unwrap(payload.params, key), "0CoJUm6Qyw8W8jud"))
        assertEquals(256, payload.encSecKey.length)
        // encSecKey depends on the key, not on the data: the same key with other data gives the
        // same value, while weapi without a key gives a different one.
        assertEquals(payload.encSecKey, NeteaseCrypto.weapi("{}", key).encSecKey)
        assertNotEquals(payload.encSecKey, NeteaseCrypto.weapi("{}").encSecKey)
    }

    @Test
    fun qrPngDecodesToTheUrl() {
        val url = "https://music.163.com/st/platform/scanlogin?codekey=abc"
        val image = ImageIO.read(NeteaseCrypto.qrPng(url).inputStream())
        // 512 pixels wide, the same width the account test checks for the QR login image.
        assertEquals(512, image.width)
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        val source = RGBLuminanceSource(image.width, image.height, pixels)
        assertEquals(url, MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }
}
