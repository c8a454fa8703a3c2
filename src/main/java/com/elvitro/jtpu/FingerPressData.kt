package com.elvitro.jtpu

/**
 * @param jeanOrder 弦序
 */
data class FingerPressData(val jeanOrder: Int, val chordNo: Int, val fingerData: FingerData)
