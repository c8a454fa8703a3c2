package com.elvitro.jtpu.consdata

/**
 * The instruments listed by MoreMusicalActivity: the letter shown in the row's badge and the
 * instrument's name.
 */
enum class MusicalEnumInGuide(private val headerChar: String, private val musicalName: String) {
    GUITAR("G", "吉他"),
    UKULELE("U", "尤克里里"),
    BASS("B", "贝斯"),
    VIOLIN("V", "小提琴"),
    CELLO("C", "大提琴"),
    MANDOLIN("M", "曼陀林"),
    BANJO("B", "班卓琴"),
    PIPA("P", "琵琶");

    fun getHeaderChar(): String = headerChar

    fun getMusicalName(): String = musicalName
}
