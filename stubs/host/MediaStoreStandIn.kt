/*
 * Host stand-in, for the tests and the launcher only (main code never references it): the phone's
 * media provider, which Robolectric lacks. install() registers a ContentProvider under MediaStore's
 * authority "media" that answers audio queries (content://media/<volume>/audio/media[/id]) from the
 * real audio files in one folder and its subfolders: it reads each WAV file's format, data length
 * and LIST/INFO tags (INAM title, IART artist, IPRD album) into an in-memory SQLite table with
 * MediaStore's column names, so the caller's projection, selection and sort order are applied as
 * the platform's provider applies them, and openFile() hands out the file behind a row's URI.
 * wav()/writeWav()/writeSampleAudio() make short tagged PCM WAV files for the tests, the launcher
 * and the NetEase stand-in.
 */
package stubs.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.android.controller.ContentProviderController

object MediaStoreStandIn {
    /** Registers the stand-in provider for [folder] in the current Robolectric environment. */
    fun install(context: Context, folder: File) {
        folder.mkdirs()
        ContentProviderController.of(MediaStoreStandInProvider(folder))
            .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY; packageName = context.packageName })
    }

    /** Writes a few tagged songs (two albums, two artists, two folders) into [folder]. */
    fun writeSampleAudio(folder: File): List<File> = listOf(
        writeWav(File(folder, "Seaside/morning_light.wav"), "Morning Light", "Lin Yao", "Seaside", 1.0),
        writeWav(File(folder, "Seaside/harbor_wind.wav"), "Harbor Wind", "Lin Yao", "Seaside", 1.5),
        writeWav(File(folder, "Live/city_rain.wav"), "City Rain", "Chen Mo", "Night Walk", 2.0),
    )

    /** Writes [wav]'s file of [seconds] to [file], with its folders. */
    fun writeWav(file: File, title: String?, artist: String?, album: String?, seconds: Double): File {
        file.parentFile?.mkdirs()
        file.writeBytes(wav(seconds, title = title, artist = artist, album = album))
        return file
    }

    /**
     * A 16-bit mono PCM WAV with a sine tone of [frequency] Hz for [seconds], tagged in a
     * LIST/INFO chunk (UTF-8 text); a null tag is left out, as in an untagged file.
     */
    fun wav(
        seconds: Double,
        frequency: Double = 440.0,
        rate: Int = 44_100,
        title: String? = null,
        artist: String? = null,
        album: String? = null,
    ): ByteArray {
        val samples = (seconds * rate).toInt()
        val info = ByteArrayOutputStream()
        listOf("INAM" to title, "IART" to artist, "IPRD" to album).forEach { (id, value) ->
            if (value != null) info.writeChunk(id, value.toByteArray(Charsets.UTF_8) + 0.toByte())
        }
        val body = ByteArrayOutputStream()
        body.write("WAVE".toByteArray())
        body.writeChunk(
            "fmt ",
            ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16).array(),
        )
        if (info.size() > 0) body.writeChunk("LIST", "INFO".toByteArray() + info.toByteArray())
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until samples) pcm.putShort((sin(2 * PI * frequency * i / rate) * 8_000).toInt().toShort())
        body.writeChunk("data", pcm.array())
        val out = ByteArrayOutputStream()
        out.writeChunk("RIFF", body.toByteArray())
        return out.toByteArray()
    }

    /** A RIFF chunk: id, little-endian size, data, and a pad byte after odd-sized data. */
    private fun ByteArrayOutputStream.writeChunk(id: String, data: ByteArray) {
        write(id.toByteArray(Charsets.US_ASCII))
        write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.size).array())
        write(data)
        if (data.size % 2 == 1) write(0)
    }
}

/** The provider behind [MediaStoreStandIn]: read-only, like the media store is to an app. */
class MediaStoreStandInProvider(private val folder: File) : ContentProvider() {
    private lateinit var database: SQLiteDatabase
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(MediaStore.AUTHORITY, "*/audio/media", AUDIO)
        addURI(MediaStore.AUTHORITY, "*/audio/media/#", AUDIO_ID)
    }

    override fun onCreate(): Boolean {
        database = SQLiteDatabase.create(null)
        database.execSQL(
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT NOT NULL UNIQUE, " +
                "_display_name TEXT, title TEXT, artist TEXT, album TEXT, duration INTEGER, _size INTEGER, " +
                "modified_ms INTEGER, mime_type TEXT, is_music INTEGER NOT NULL DEFAULT 1)",
        )
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val builder = SQLiteQueryBuilder().apply { tables = "audio" }
        when (matcher.match(uri)) {
            AUDIO -> Unit
            AUDIO_ID -> builder.appendWhere("_id = ${ContentUris.parseId(uri)}")
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        sync()
        return builder.query(database, projection, selection, selectionArgs, null, null, sortOrder).apply {
            setNotificationUri(context!!.contentResolver, uri)
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (matcher.match(uri) != AUDIO_ID) throw FileNotFoundException("$uri")
        sync()
        val path = database.rawQuery("SELECT _data FROM audio WHERE _id = ?", arrayOf(ContentUris.parseId(uri).toString()))
            .use { if (it.moveToFirst()) it.getString(0) else throw FileNotFoundException("$uri") }
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        AUDIO -> "vnd.android.cursor.dir/audio"
        AUDIO_ID -> "audio/x-wav"
        else -> null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("read-only")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("read-only")

    /**
     * Indexes the folder as the media scanner would: new files get a row (and a new id), changed
     * files are read again under their id, removed files lose their row. Unreadable files are skipped.
     */
    @Synchronized
    private fun sync() {
        val files = folder.walkTopDown().filter { it.isFile && it.extension.equals("wav", ignoreCase = true) }.toList()
        val known = HashMap<String, Long>()
        database.rawQuery("SELECT _data, modified_ms FROM audio", null).use {
            while (it.moveToNext()) known[it.getString(0)] = it.getLong(1)
        }
        database.beginTransaction()
        try {
            val present = files.map { it.absolutePath }.toSet()
            known.keys.filterNot { it in present }.forEach { database.delete("audio", "_data = ?", arrayOf(it)) }
            for (file in files) {
                if (known[file.absolutePath] == file.lastModified()) continue
                val tags = WavInfo.read(file) ?: continue
                val values = ContentValues().apply {
                    put("_data", file.absolutePath)
                    put("_display_name", file.name)
                    // MediaStore's rules: the file name stands in for a missing title, "<unknown>" for artist and album.
                    put("title", tags.title ?: file.nameWithoutExtension)
                    put("artist", tags.artist ?: MediaStore.UNKNOWN_STRING)
                    put("album", tags.album ?: MediaStore.UNKNOWN_STRING)
                    put("duration", tags.durationMs)
                    put("_size", file.length())
                    put("modified_ms", file.lastModified())
                    put("mime_type", "audio/x-wav")
                }
                if (database.update("audio", values, "_data = ?", arrayOf(file.absolutePath)) == 0) {
                    database.insertOrThrow("audio", null, values)
                }
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    private companion object {
        const val AUDIO = 1
        const val AUDIO_ID = 2
    }
}

/** What a WAV file says of itself: the LIST/INFO tags and the length of its data chunk. */
private class WavInfo(val title: String?, val artist: String?, val album: String?, val durationMs: Long) {
    companion object {
        /** Null when the file is not a RIFF/WAVE file with a format and a data chunk. */
        fun read(file: File): WavInfo? {
            val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            if (bytes.remaining() < 12 || bytes.ascii(0) != "RIFF" || bytes.ascii(8) != "WAVE") return null
            val tags = HashMap<String, String>()
            var byteRate = 0
            var dataSize = -1L
            var offset = 12
            while (offset + 8 <= bytes.limit()) {
                val id = bytes.ascii(offset)
                val size = bytes.getInt(offset + 4)
                val start = offset + 8
                if (size < 0 || start + size > bytes.limit()) {
                    // A data chunk may be cut short; what is there still plays.
                    if (id == "data") dataSize = (bytes.limit() - start).toLong()
                    break
                }
                when (id) {
                    "fmt " -> byteRate = bytes.getInt(start + 8)
                    "data" -> dataSize = size.toLong()
                    "LIST" -> if (size >= 4 && bytes.ascii(start) == "INFO") readInfo(bytes, start + 4, start + size, tags)
                }
                offset = start + size + (size and 1)
            }
            if (byteRate <= 0 || dataSize < 0) return null
            return WavInfo(tags["INAM"], tags["IART"], tags["IPRD"], dataSize * 1000 / byteRate)
        }

        private fun readInfo(bytes: ByteBuffer, from: Int, to: Int, into: MutableMap<String, String>) {
            var offset = from
            while (offset + 8 <= to) {
                val size = bytes.getInt(offset + 4)
                if (size < 0 || offset + 8 + size > to) return
                val raw = ByteArray(size).also { bytes.duplicate().apply { position(offset + 8) }.get(it) }
                val text = String(raw, Charsets.UTF_8).trimEnd('\u0000').trim()
                if (text.isNotEmpty()) into[bytes.ascii(offset)] = text
                offset += 8 + size + (size and 1)
            }
        }

        private fun ByteBuffer.ascii(at: Int): String =
            String(ByteArray(4) { get(at + it) }, Charsets.US_ASCII)
    }
}
