package com.elvitro.jtpu.view.lin.out

import android.content.Context
import com.elvitro.jtpu.R
import com.elvitro.jtpu.YinFen

/**
 * Violin peg box with two pegs on each side: the two low strings on the left, the lower one
 * nearest the nut, and the two high strings on the right, the higher one nearest the nut.
 */
class ViolinHeadStockView(context: Context, chords: Array<YinFen>) : PegsHeadStockView(context, chords) {
    override val imgWidth = 200
    override val imgHeight = 1000
    override val pegs = arrayOf(true to 4f, true to 2.5f, false to 2.5f, false to 4f)

    init {
        headerStockImgResId = R.drawable.final_header_stock_violin
    }
}
