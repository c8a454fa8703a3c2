package com.elvitro.jtpu.view.lin.out

import android.content.Context
import com.elvitro.jtpu.R
import com.elvitro.jtpu.YinFen

/**
 * Ukulele head with two pegs on each side: the first two strings on the left from the top down,
 * the last two on the right from the bottom up.
 */
class UkuleleHeadStockView(context: Context, chords: Array<YinFen>) : PegsHeadStockView(context, chords) {
    override val imgWidth = 320
    override val imgHeight = 800
    override val pegs = arrayOf(true to 2f, true to 4f, false to 4f, false to 2f)

    init {
        headerStockImgResId = R.drawable.final_header_stock_ukulele
    }
}
