package com.elvitro.jtpu

import androidx.annotation.ColorInt

/**
 * 和弦数据
 */
data class ChordData(
    val startJeanOrder: Int = 1,
    var chordNoInCapo: Array<Int>? = null,
    @ColorInt var capoColor: Int = FingerData.INDEX_FINGER.color,//指板移调颜色
    var capoStartJean: Int = 1,
    var disableChords: Array<Int>? = null,//哪些格位不显示颜色
    var nullChords: Array<Int>? = null,
    var pressDataArray: Array<FingerPressData>? = null,
    var soundId: Int = 0,
)
