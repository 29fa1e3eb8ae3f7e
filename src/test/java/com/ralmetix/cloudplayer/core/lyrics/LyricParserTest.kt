/*
 * Feeds LyricParser.parse LRC, YRC and plain text, and checks line timings, word tokens,
 * translation matching and when the parser returns null.
 */
package com.ralmetix.cloudplayer.core.lyrics

import com.ralmetix.cloudplayer.core.domain.LyricToken
import com.ralmetix.cloudplayer.core.domain.MediaKey
import com.ralmetix.cloudplayer.core.domain.SourceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LyricParserTest {
    private val key = MediaKey(SourceId("netease"), "1")

    @Test
    fun lrcLinesAreTimedSortedAndLastUntilTheNextTag() {
        // The [ar:] tag has no time and is not a line. The line with two time tags appears at both
        // times, and lines come out sorted by start.
        val lrc = "[ar:someone]\n[00:03.5]c\n[00:01.20][00:05.000]a\n[00:02.05]b\n[00:04.00]"
        val document = LyricParser.parse(key, lrc, null)!!
        assertFalse(document.hasWordTiming)
        // Fractions are read as written: .20 gives 1200, .05 gives 2050 and .5 gives 3500.
        // Durations are the gaps to the next tag, for example 2050 − 1200 = 850.
        assertEquals(listOf(1_200L, 2_050L, 3_500L, 5_000L), document.lines.map { it.startMs })
        assertEquals(listOf("a", "b", "c", "a"), document.lines.map { it.original })
        // The empty tag at 4 s ends "c"; the last line has no end.
        assertEquals(listOf(850L, 1_450L, 500L, null), document.lines.map { it.durationMs })
    }

    @Test
    fun yrcWordsBecomeTokensAndCreditLinesStay() {
        // The JSON line is an untimed credit whose text parts are joined. [1000,900] gives the
        // next line's start and duration, and each (start,duration,0) group gives one token.
        val yrc = "{\"t\":0,\"c\":[{\"tx\":\"作曲: \"},{\"tx\":\"某人\"}]}\n[1000,900](1000,400,0)Hello (1400,500,0)world"
        val document = LyricParser.parse(key, yrc, null)!!
        assertTrue(document.hasWordTiming)
        assertEquals(listOf("作曲: 某人", "Hello world"), document.lines.map { it.original })
        val line = document.lines[1]
        assertEquals(900L, line.durationMs)
        assertEquals(listOf(LyricToken("Hello ", 1_000, 400), LyricToken("world", 1_400, 500)), line.tokens)
    }

    @Test
    fun translationJoinsTheNearestLineOnly() {
        val yrc = "[0,1000](0,1000,0)one\n[1010,990](1010,990,0)two\n[5000,500](5000,500,0)three"
        // The translation at 1000 ms goes to "two" at 1010, the closer line. The one at 9000
        // matches no line, so "three" keeps a null translation.
        val document = LyricParser.parse(key, yrc, "[00:01.00]二\n[00:09.00]far away")!!
        assertEquals(listOf(null, "二", null), document.lines.map { it.translation })
    }

    @Test
    fun untimedTextAndEmptyInput() {
        // Text without time tags keeps its lines with startMs -1. Empty text, or text with only
        // metadata tags, gives null.
        assertEquals(listOf(-1L, -1L), LyricParser.parse(key, "plain\ntext", null)!!.lines.map { it.startMs })
        assertNull(LyricParser.parse(key, "", null))
        assertNull(LyricParser.parse(key, "[ti:only tags]", null))
    }
}
