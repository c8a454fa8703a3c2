/*
 * Draws a four-string chord diagram from chordData. onLayout turns dp sizes into pixels and builds
 * a scaled head bitmap whenever the view's bounds change, and onDraw paints the board with those
 * cached values. A left column and a top band, each infoWidth wide, hold the fret numbers and the
 * x/o string markers; the area to their lower right holds four fret rows and four vertical
 * strings. onDraw first fills the row centers (jeanY) and the string positions (stringX), then
 * places the capo bar, markers and finger circles by indexing those arrays with chordData's
 * 1-based numbers.
 */
package com.elvitro.jtpu.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import com.elvitro.jtpu.ChordData
import com.elvitro.jtpu.FingerData
import com.elvitro.jtpu.FingerPressData
import com.elvitro.jtpu.R

class UkleleChordView : BaseChordView {
    /**
     * Radius in pixels of each finger-press circle, 9dp, set in onLayout.
     */
    var pointR = 0F
    var selfWidth = 0
    var selfHeight = 0
    /**
     * Width in pixels of the fret-number column and height of the top marker band (30dp); the
     * board starts at this offset on both axes.
     */
    var infoWidth = 0
    /**
     * Horizontal inset in pixels of the outer strings from the board's left and right edges.
     */
    var controlViewPadding = 0F
    val controlViewStartPoint: Point = Point()
    /**
     * Per-string stroke widths in pixels, strings 1 to 4; the array size sets the string count in
     * onDraw and must not exceed the four slots of stringX.
     */
    val chordLineWidth: Array<Int> = arrayOf(0, 0, 0, 0)
    var chordData: ChordData = ChordData(
        1,
        arrayOf(1, 4),
        0,
        0,
        arrayOf(1),
        arrayOf(2, 3),
        arrayOf(
            FingerPressData(1, 4, FingerData.INDEX_FINGER),
            FingerPressData(2, 3, FingerData.MIDDLE_FINGER),
            FingerPressData(3, 2, FingerData.RING_FINGER),
            FingerPressData(4, 1, FingerData.LITTLE_FINGER)
        ),
        R.raw.metronome_high_sound
    )
        set(value) {
            // Any assignment, even the same object, schedules a redraw; postInvalidate also works
            // off the UI thread.
            field = value
            postInvalidate()
        }
    val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val txtPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var ponticelloHeadBitmap: Bitmap? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    constructor(
        context: Context,
        attributeSet: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attributeSet, defStyleAttr)

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Bounds unchanged means the cached sizes and bitmap are still valid, so the resource is
        // not decoded again on every layout pass.
        if (!changed) {
            return
        }
        val dm = this.context.resources.displayMetrics
        selfWidth = right - left
        selfHeight = bottom - top

        // All sizes scale with screen density; at density 3, 30dp gives infoWidth 90 and 20dp
        // gives padding 60.
        infoWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            30F,
            dm
        ).toInt()
        controlViewStartPoint.x = infoWidth
        controlViewStartPoint.y = infoWidth
        controlViewPadding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            20F,
            dm
        )
        // toInt truncates, so 2.5dp at density 1.5 becomes 3 pixels rather than 3.75.
        chordLineWidth[0] = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            2F,
            dm
        ).toInt()
        chordLineWidth[1] = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            5F,
            dm
        ).toInt()
        chordLineWidth[2] = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            4F,
            dm
        ).toInt()
        chordLineWidth[3] = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            2.5F,
            dm
        ).toInt()
        pointR = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            9F,
            dm
        )
        // Only the scaled copy is kept, and it is as wide as the board with a height of one
        // sixteenth of that; with selfWidth 400 and infoWidth 90 it is 310 by 19 pixels.
        val oldBitmap =
            BitmapFactory.decodeResource(context.resources, R.drawable.icon_ponticello)
        ponticelloHeadBitmap = Bitmap.createScaledBitmap(
            oldBitmap,
            selfWidth - infoWidth,
            ((selfWidth - infoWidth) / 16F).toInt(),
            true
        )
        oldBitmap.recycle()
    }

    override fun onDraw(canvas: Canvas?) {
        val dm: DisplayMetrics = context.resources.displayMetrics
        val jeanY = IntArray(4)
        val stringX = IntArray(4)

        if (canvas != null) {
            // The black fill covers the whole view, so the number column and marker band stay
            // black once the grey board is drawn over the rest.
            canvas.drawColor(context.resources.getColor(R.color.color000000))

            val rect = Rect(
                infoWidth,
                infoWidth,
                selfWidth,
                selfHeight
            )
            val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            bgPaint.color = context.resources.getColor(R.color.color474747)
            canvas.drawRect(rect, bgPaint)

            // The head graphic appears only when the diagram starts at fret 1; it uses the bitmap
            // built in onLayout.
            if (chordData.startJeanOrder == 1) {
                canvas.drawBitmap(
                    ponticelloHeadBitmap!!,
                    infoWidth.toFloat(),
                    infoWidth.toFloat(),
                    null
                )
            }

            // The board height is split into four equal fret rows; with selfHeight 490 and
            // infoWidth 90 each row is 100 pixels tall.
            val jeanMargin = (selfHeight - controlViewStartPoint.y) / 4f
            paint.strokeWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                1.5F,
                dm
            )
            paint.color = context.resources.getColor(R.color.color7E7B76)

            txtPaint.color = Color.WHITE
            txtPaint.textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16F,
                dm
            )
            val textBound1 = Rect()
            txtPaint.getTextBounds(
                chordData.startJeanOrder.toString(),
                0,
                chordData.startJeanOrder.toString().length,
                textBound1
            )
            // The pivot is infoWidth / 2 horizontally and the text's vertical middle, so the
            // number turns 90 degrees in place. save and restore keep the rotation from affecting
            // later drawing.
            if (needRotate) {
                canvas.save()
                canvas.rotate(
                    90F,
                    (infoWidth - textBound1.width()).toFloat() / 2f + textBound1.width()
                        .toFloat() / 2f,
                    infoWidth.toFloat() + jeanMargin / 2f + textBound1.height()
                        .toFloat() - textBound1.height() / 2f
                )
                // The baseline sits one text height below the row center, so the glyphs span from
                // the center downward.
                canvas.drawText(
                    chordData.startJeanOrder.toString(),
                    ((infoWidth - textBound1.width()).toFloat() / 2f),
                    infoWidth + jeanMargin / 2f + textBound1.height(),
                    txtPaint
                )
                canvas.restore()
            } else {
                canvas.drawText(
                    chordData.startJeanOrder.toString(),
                    ((infoWidth - textBound1.width()).toFloat() / 2f),
                    infoWidth + jeanMargin / 2f + textBound1.height(),
                    txtPaint
                )
            }
            // jeanY holds the vertical center of each row; in the example above these are 140,
            // 240, 340 and 440.
            jeanY[0] = (infoWidth + jeanMargin / 2f).toInt()

            // Each pass labels row i with startJeanOrder + i and draws the line above that row, at
            // 190, 290 and 390 in the example. The top edge of row 0 gets no line.
            for (i in 1..3) {
                jeanY[i] =
                    (infoWidth + jeanMargin * i + jeanMargin / 2f).toInt()

                //品格数字
                val itemJeanText = (chordData.startJeanOrder + i).toString()
                txtPaint.getTextBounds(itemJeanText, 0, itemJeanText.length, textBound1)
                if (needRotate) {
                    canvas.save()
                    canvas.rotate(
                        90F,
                        (infoWidth - textBound1.width()).toFloat() / 2f + textBound1.width()
                            .toFloat() / 2f,
                        (infoWidth + jeanMargin * i
                                + jeanMargin / 2f + textBound1.height().toFloat() - textBound1.height() / 2f)
                    )
                    canvas.drawText(
                        itemJeanText,
                        ((infoWidth - textBound1.width()).toFloat() / 2f),
                        infoWidth + jeanMargin * i
                                + jeanMargin / 2f + textBound1.height(),
                        txtPaint
                    )
                    canvas.restore()
                } else {
                    canvas.drawText(
                        itemJeanText,
                        ((infoWidth - textBound1.width()).toFloat() / 2f),
                        infoWidth + jeanMargin * i
                                + jeanMargin / 2f + textBound1.height(),
                        txtPaint
                    )
                }

                //品格横线
                canvas.drawLine(
                    infoWidth.toFloat(),
                    infoWidth + jeanMargin * i,
                    selfWidth.toFloat(),
                    infoWidth + jeanMargin * i,
                    paint
                )
            }
            val chordCount = chordLineWidth.size
            val startX: Float = infoWidth + controlViewPadding
            // Strings are spread evenly over the padded width; with 400, 90 and 60 the spacing is
            // 190 / 3 ≈ 63.3, giving stringX 150, 213, 276 and 340.
            val chordSpace: Float =
                (selfWidth.toFloat() - infoWidth - controlViewPadding * 2f) / (chordCount - 1)

            //弦纵线
            for (i in 1..chordCount) {
                stringX[i - 1] = (startX + (i - 1) * chordSpace).toInt()
                //禁音数字
                var chordColor = context.resources.getColor(R.color.colorAFADB0)
                // A string whose 1-based number appears in disableChords is drawn in the muted
                // color instead of the default grey; the first match ends the search.
                chordData?.let { chord ->
                    chord.disableChords?.let { disableChords ->
                        for (index in 0..disableChords.size - 1) {
                            if (disableChords[index] == i) {
                                chordColor =
                                    context.resources.getColor(R.color.colorB3B3353A)
                                break
                            }
                        }
                    }
                }
                paint.color = chordColor
                //画之前要设置一下画笔
                paint.strokeWidth = chordLineWidth[i - 1].toFloat()
                // The line is shifted left by half its stroke width, and the finger circles use
                // the same shift so they stay centered on it.
                canvas.drawLine(
                    stringX[i - 1].toFloat() - paint.strokeWidth / 2f,
                    infoWidth.toFloat(),
                    stringX[i - 1].toFloat() - paint.strokeWidth / 2f,
                    selfHeight.toFloat(),
                    paint
                )
            }

            //上品格
            chordData?.let { chord ->
                chord.chordNoInCapo?.let { chordNoInCapo ->
                    val chordPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                    // When FingerData.showColorInfo is false the bar is white instead of orange.
                    var chordColor = context.resources.getColor(R.color.colorFFAA33)
                    if (!FingerData.showColorInfo) {
                        chordColor = context.resources.getColor(R.color.colorFFFFFF)
                    }
                    chordPaint.color = chordColor
                    chordPaint.strokeWidth = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        18F,
                        dm
                    )
                    chordPaint.strokeCap = Paint.Cap.ROUND
                    // The capo bar runs across the first fret row, from string chordNoInCapo[0] to
                    // string chordNoInCapo[1]. The round cap extends it by 9dp beyond each end.
                    canvas.drawLine(
                        stringX[chordNoInCapo[0] - 1].toFloat(),
                        jeanY[0].toFloat(),
                        stringX[chordNoInCapo[1] - 1].toFloat(),
                        jeanY[0].toFloat(),
                        chordPaint
                    )
                }
            }

            //禁音数字x
            chordData?.let { chord ->
                chord.disableChords?.let { disableChords ->
                    for (disableChord: Int in disableChords) {
                        // Each x is centered horizontally over its string and vertically within
                        // the top band.
                        val textBound = Rect()
                        txtPaint.getTextBounds("x", 0, 1, textBound)
                        canvas.drawText(
                            "x",
                            stringX[disableChord - 1] - textBound.width() / 2f,
                            infoWidth / 2f + textBound.height() / 2f,
                            txtPaint
                        )
                    }
                }
            }

            //空弦o
            chordData?.let { chord ->
                chord.nullChords?.let { nullChords ->
                    for (nullChord: Int in nullChords) {
                        // An o marks an open string in the same top band as the x markers, so one
                        // string listed in both groups gets both glyphs drawn on top of each
                        // other.
                        val textBound = Rect()
                        txtPaint.getTextBounds("o", 0, 1, textBound)
                        canvas.drawText(
                            "o",
                            stringX[nullChord - 1] - textBound.width() / 2f,
                            infoWidth / 2f + textBound.height() / 2f,
                            txtPaint
                        )
                    }
                }
            }

            //按压点
            chordData?.let { chord ->
                chord.pressDataArray?.let { pressDataArray ->
                    //按压点绘制
                    for (pressData in pressDataArray) {
                        // chordNo selects the string and jeanOrder the row (1 to 4, counted from
                        // startJeanOrder); a value outside 1 to 4 indexes past stringX or jeanY
                        // and throws. Each finger's color comes from its FingerData.
                        pressData?.let {
                            paint.color =
                                context.resources.getColor(it.fingerData.color)
                            canvas.drawCircle(
                                stringX[it.chordNo - 1] - chordLineWidth[it.chordNo - 1] / 2f,
                                jeanY[it.jeanOrder - 1].toFloat(),
                                pointR,
                                paint
                            )
                        }
                    }
                }
            }
        }
    }
}
