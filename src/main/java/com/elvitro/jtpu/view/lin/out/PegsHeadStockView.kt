package com.elvitro.jtpu.view.lin.out

import android.content.Context
import android.util.TypedValue
import com.elvitro.jtpu.YinFen
import com.elvitro.jtpu.view.lin.BaseHeadStockView

/**
 * A head stock whose pegs stand in columns beside the head image, one peg per note of [chords].
 * The image's top [imgWidth] x [imgHeight] px are drawn at the view's height, centred; the image
 * is kept unscaled in drawable-nodpi and runs on below that, so the pick never takes the whole
 * bitmap. [pegs] gives each string's side in right-hand mode (true = left of the head) and its
 * row centre in ninths of the view height; left-hand mode mirrors the image and so moves each peg
 * to the other side.
 */
abstract class PegsHeadStockView(context: Context, val chords: Array<YinFen>) : BaseHeadStockView(context) {

    abstract val imgWidth: Int
    abstract val imgHeight: Int
    abstract val pegs: Array<Pair<Boolean, Float>>

    override fun initHeaderStockImgParams() {
        pickX = 0f
        pickY = 0f
        pickW = imgWidth.toFloat()
        pickH = imgHeight.toFloat()
        // Under half a row, so pegs in neighbouring rows never overlap.
        cirTextR = Math.min(
            cellHeight * 0.45f,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, resources.displayMetrics)
        )
    }

    override fun initTunChordDataArray() {
        // Built once, so the checked and tuned marks survive a change of hand mode.
        if (tunChordDataArray == null) {
            tunChordDataArray = chords.map { TunChordData(it.name, it, soundId = it.soundId) }.toTypedArray()
        }
    }

    override fun initCoordinate() {
        val headWidth = headerStockImg!!.width
        val gap = cirTextR / 2f
        tunChordDataArray?.forEachIndexed { index, data ->
            val onLeft = isUseLeftHighLight(index)
            data.y = cellHeight * pegs[index].second
            data.x = if (onLeft) headerImgLeft - gap - cirTextR else headerImgLeft + headWidth + gap + cirTextR
            // The highlight lies on the head's edge next to the peg, the tip beyond the peg.
            val highLight = if (onLeft) highLightLeftBitmap!! else highLightRightBitmap!!
            data.highLightX = if (onLeft) headerImgLeft else headerImgLeft + headWidth - highLight.width
            data.highLightY = data.y - highLight.height / 2f
            val tip = chordTipPaoBitmap!!
            data.tipIconX = if (onLeft) data.x - cirTextR - gap - tip.width else data.x + cirTextR + gap
            data.tipIconY = data.y - tip.height / 2f
        }
    }

    override fun isUseLeftHighLight(index: Int): Boolean =
        pegs[index].first != (currentMode == MODE.MODE_LEFT)
}
