/*
 * Pairs each playback quality level with a wire string and a display label, from standard up to
 * Hi-Res.
 */
package com.ralmetix.cloudplayer.core.domain

enum class QualityOption(
    val wireValue: String,
    val label: String,
) {
    STANDARD("standard", "标准"),
    HIGHER("higher", "较高"),
    EXHIGH("exhigh", "极高"),
    LOSSLESS("lossless", "无损"),
    HIRES("hires", "Hi-Res"),
}
