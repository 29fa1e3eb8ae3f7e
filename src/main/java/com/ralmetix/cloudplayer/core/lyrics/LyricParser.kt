package com.ralmetix.cloudplayer.core.lyrics

import com.ralmetix.cloudplayer.core.domain.LyricDocument
import com.ralmetix.cloudplayer.core.domain.LyricLine
import com.ralmetix.cloudplayer.core.domain.LyricToken
import com.ralmetix.cloudplayer.core.domain.MediaKey
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Parses NetEase lyrics into a [LyricDocument]:
 * - LRC lines `[mm:ss.xx]text`, several time tags on one line giving one line each;
 * - YRC lines `[startMs,durationMs](wordStartMs,wordDurationMs,0)word…`, whose words become tokens;
 * - credit lines `{"t":ms,"c":[{"tx":"…"}]}` that NetEase puts in both formats;
 * - the translation (LRC): each of its lines joins the line starting nearest to it, within
 *   [TRANSLATION_TOLERANCE_MS].
 * Tags such as `[ar:…]` are skipped. Text without any time tag gives untimed lines (startMs -1).
 * Returns null when nothing is left.
 */
object LyricParser {
    private const val TRANSLATION_TOLERANCE_MS = 1_000L
    private val lrcTime = Regex("""\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?]""")
    private val yrcLine = Regex("""^\[(\d+),(\d+)](.*)$""")
    private val yrcWord = Regex("""\((\d+),(\d+),\d+\)([^(]*)""")
    private val tag = Regex("""^\[[A-Za-z#]+:.*]$""")
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun parse(key: MediaKey, lyricText: String, translation: String?): LyricDocument? {
        val timed = mutableListOf<LyricLine>()
        // LRC ends of lines: a time tag with no text still closes the line before it.
        val lrcStarts = mutableListOf<Long>()
        val untimed = mutableListOf<LyricLine>()
        var wordTimed = false
        lyricText.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { raw ->
            val yrc = yrcLine.find(raw)
            when {
                yrc != null -> {
                    val (start, duration, body) = yrc.destructured
                    val tokens = yrcWord.findAll(body).map { word ->
                        LyricToken(word.groupValues[3], word.groupValues[1].toLong(), word.groupValues[2].toLong())
                    }.filter { it.text.isNotEmpty() }.toList()
                    val text = if (tokens.isEmpty()) body else tokens.joinToString("") { it.text }
                    if (text.isNotBlank()) {
                        wordTimed = wordTimed || tokens.isNotEmpty()
                        timed += LyricLine(start.toLong(), duration.toLong(), text.trim(), tokens = tokens)
                    }
                }
                raw.startsWith("{") -> creditLine(raw)?.let { timed += it }
                lrcTime.find(raw)?.range?.first == 0 -> {
                    val times = generateSequence(lrcTime.matchAt(raw, 0)) { lrcTime.matchAt(raw, it.range.last + 1) }
                        .toList()
                    val text = raw.substring(times.last().range.last + 1).trim()
                    times.forEach { match ->
                        val start = timeMs(match)
                        lrcStarts += start
                        if (text.isNotEmpty()) timed += LyricLine(start, null, text)
                    }
                }
                tag.matches(raw) -> Unit
                else -> untimed += LyricLine(-1L, null, raw)
            }
        }
        val sortedStarts = lrcStarts.distinct().sorted()
        val lines = timed.sortedBy { it.startMs }.map { line ->
            // An LRC line lasts until the next time tag.
            if (line.durationMs != null) return@map line
            val next = sortedStarts.firstOrNull { it > line.startMs }
            line.copy(durationMs = next?.let { it - line.startMs })
        }.ifEmpty { untimed }
        if (lines.isEmpty()) return null
        // Each translated line goes to the line starting nearest to it (the later one on a tie).
        val joined = lines.toMutableList()
        translation?.let { parse(key, it, null) }?.lines.orEmpty().filter { it.startMs >= 0 }.forEach { translated ->
            var best = -1
            joined.forEachIndexed { index, line ->
                val distance = abs(line.startMs - translated.startMs)
                if (line.startMs >= 0 && distance <= TRANSLATION_TOLERANCE_MS &&
                    (best < 0 || distance <= abs(joined[best].startMs - translated.startMs))
                ) {
                    best = index
                }
            }
            if (best >= 0) joined[best] = joined[best].copy(translation = translated.original)
        }
        return LyricDocument(key, joined, if (wordTimed) "yrc" else "lrc", wordTimed)
    }

    private fun timeMs(match: MatchResult): Long {
        val (minutes, seconds, fraction) = match.destructured
        return minutes.toLong() * 60_000 + seconds.toLong() * 1_000 + fraction.padEnd(3, '0').toLong()
    }

    // NetEase credit lines: {"t":startMs,"c":[{"tx":"作词: "},{"tx":"name"}]}.
    private fun creditLine(raw: String): LyricLine? = runCatching {
        val item: JsonObject = json.parseToJsonElement(raw).jsonObject
        val start = item["t"]?.jsonPrimitive?.longOrNull ?: return null
        val text = item["c"]?.jsonArray.orEmpty().joinToString("") {
            it.jsonObject["tx"]?.jsonPrimitive?.content.orEmpty()
        }.trim()
        text.takeIf { it.isNotEmpty() }?.let { LyricLine(start, null, it) }
    }.getOrNull()
}
