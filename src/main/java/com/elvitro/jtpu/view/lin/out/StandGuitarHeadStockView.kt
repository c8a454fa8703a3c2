package com.elvitro.jtpu.view.lin.out

import android.content.Context
import com.elvitro.jtpu.R
import com.elvitro.jtpu.YinFen

/**
 * Guitar head with three pegs on each side: the three low strings on the left from the top down,
 * the three high strings on the right from the bottom up.
 */
class StandGuitarHeadStockView(context: Context, chords: Array<YinFen>) : PegsHeadStockView(context, chords) {
    override val imgWidth = 300
    override val imgHeight = 1000
    override val pegs = arrayOf(
        true to 1.5f, true to 3f, true to 4.5f,
        false to 4.5f, false to 3f, false to 1.5f
    )

    init {
        headerStockImgResId = R.drawable.final_header_stock_stand_guitar
    }
}
