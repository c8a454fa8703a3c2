package com.elvitro.jtpu.view.lin.out

import android.content.Context
import com.elvitro.jtpu.R
import com.elvitro.jtpu.YinFen

/**
 * Electric guitar head with six pegs in line on the left, the lowest string nearest the nut.
 */
class ElecticGuitarHeadStockView(context: Context, chords: Array<YinFen>) : PegsHeadStockView(context, chords) {
    override val imgWidth = 240
    override val imgHeight = 1000
    override val pegs = arrayOf(
        true to 6f, true to 5f, true to 4f, true to 3f, true to 2f, true to 1f
    )

    init {
        headerStockImgResId = R.drawable.final_header_stock_electic_guitar
    }
}
