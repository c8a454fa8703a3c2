/*
 * Draws a guitar chord diagram: a margin of infoWidth on the left and top holds fret numbers and
 * the x/o markers, and a grey board shows four fret rows, six strings of decreasing thickness, an
 * optional capo bar and colored finger dots. onLayout must run before onDraw, because it converts
 * every size from dp to pixels and builds the scaled head bitmap. onDraw recomputes the row
 * centers (everyJeanY) and string positions (everyStringX) on each frame, then indexes them with
 * the 1-based string and fret numbers stored in chordData. Assigning chordData triggers a redraw.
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
import android.util.TypedValue
import com.elvitro.jtpu.ChordData
import com.elvitro.jtpu.FingerData
import com.elvitro.jtpu.FingerPressData
import com.elvitro.jtpu.R

class GuitarChordView : BaseChordView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    )

    /**
     * Set from the layout bounds in onLayout and zero until the first layout with changed bounds,
     * so any drawing before that uses a zero-sized area.
     */
    var selfWidth: Int = 0
    var selfHeight: Int = 0

    /**
     *控件左侧的空间，用于放品位和当前品第一品的序号
     */
    var infoWidth = 0

    /**
     * Top-left corner of the fret board; onLayout sets both coordinates to infoWidth, so the left
     * margin and the top margin are the same size.
     */
    val controlViewStartPoint = Point()

    //控件的内左右边距
    var controlViewPadding = 0f

    /**
     * Stroke widths in pixels, indexed by string number minus one; they run from 4.5dp for the
     * first string down to 2dp for the sixth, and the view always draws exactly six strings.
     */
    val chordLineWidth = Array(6) { 0 }
    /**
     * Radius of the finger dots, set in onLayout to 9dp converted to pixels.
     */
    var pointR = 0f

    /**
     * 当前显示的和弦数据
     */
    var chordData: ChordData =
        ChordData(
            1,
            arrayOf(1, 6),
            0,
            0,
            arrayOf(1),
            arrayOf(6),
            arrayOf(
                FingerPressData(1, 5, FingerData.INDEX_FINGER),
                FingerPressData(2, 4, FingerData.MIDDLE_FINGER),
                FingerPressData(3, 3, FingerData.RING_FINGER),
                FingerPressData(4, 2, FingerData.LITTLE_FINGER)
            ),
            R.raw.metronome_high_sound,
        )
        set(value) {
            // Every assignment queues a redraw through postInvalidate; the default chord is shown
            // until a caller replaces it.
            field = value
            postInvalidate()
        }

    /**
     * Created in onLayout; onDraw dereferences it with !! whenever startJeanOrder is 1, so it must
     * exist before such a chord is drawn.
     */
    var ponticelloHeadBitmap: Bitmap? = null

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The sizes depend only on the bounds and the display density, so they are recomputed and
        // the bitmap rebuilt only when the bounds change.
        if (!changed) return

        val metrics = context.resources.displayMetrics
        selfWidth = right - left
        selfHeight = bottom - top

        // Example: at density 3.0, infoWidth is 90 px and controlViewPadding is 48 px.
        infoWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, metrics).toInt()
        controlViewStartPoint.x = infoWidth
        controlViewStartPoint.y = infoWidth
        controlViewPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, metrics)
        chordLineWidth[0] = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.5f, metrics).toInt()
        chordLineWidth[1] = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, metrics).toInt()
        chordLineWidth[2] = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.5f, metrics).toInt()
        chordLineWidth[3] = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, metrics).toInt()
        chordLineWidth[4] = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, metrics).toInt()
        chordLineWidth[5] = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, metrics).toInt()
        pointR = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9f, metrics)

        // The head image is stretched to the board width and to one sixteenth of that as its
        // height; a 1080 px wide view with infoWidth 90 gives 990 x 61 px (990 / 16 = 61.875,
        // truncated).
        val decodeResource =
            BitmapFactory.decodeResource(context.resources, R.drawable.icon_ponticello)
        ponticelloHeadBitmap = Bitmap.createScaledBitmap(
            decodeResource,
            selfWidth - infoWidth,
            ((selfWidth - infoWidth) / 16f).toInt(),
            true
        )
        decodeResource.recycle()
    }


    /**
     * Both paints are reused across frames, and onDraw sets their color and stroke width before
     * each drawing step because values carry over from the step before.
     */
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val txtPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(canvas: Canvas?) {
        val metrics = context.resources.displayMetrics
        // Center y of each of the four fret rows and x of each of the six strings; both are filled
        // below and indexed by number minus one.
        val everyJeanY = IntArray(4)
        val everyStringX = IntArray(6)
        if (null == canvas) return

        // Black fills the whole view, then the area right of and below infoWidth is clipped and
        // filled grey, which leaves the margin black for labels; restore drops the clip before any
        // later drawing.
        canvas.drawColor(context.resources.getColor(R.color.color000000))
        canvas.save()
        canvas.clipRect(infoWidth, infoWidth, selfWidth, selfHeight)
        canvas.drawColor(context.resources.getColor(R.color.color474747))
        canvas.restore()

        // The head image is drawn only when the diagram starts at the first fret, and it sits at
        // the board's top-left corner.
        if (chordData.startJeanOrder == 1) {
            canvas.drawBitmap(
                ponticelloHeadBitmap!!,
                infoWidth.toFloat(),
                infoWidth.toFloat(),
                null
            )
        }

        /**
         * 相邻品位之间的间隔
         */
        val interval = (selfHeight - controlViewStartPoint.y) / (everyJeanY.size).toFloat()
        /**
         * 绘制品位序号和品丝
         */
        paint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, metrics)
        paint.color = context.resources.getColor(R.color.color7E7B76)
        txtPaint.color = Color.WHITE
        txtPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, metrics)
        val rect = Rect()
        // Label k shows startJeanOrder + k, and its baseline is the center of row k plus the text
        // height, so each number hangs just below its row's center.
        var text = chordData.startJeanOrder.toString()
        txtPaint.getTextBounds(text, 0, text.length, rect)
        // When needRotate is true, the label is turned 90 degrees about a pivot at its own center,
        // so it reads sideways without moving; save/restore keeps the rotation from affecting
        // later drawing.
        if (needRotate) {
            canvas.save()
            canvas.rotate(
                90f,
                (infoWidth - rect.width()) / 2.0f + rect.width() / 2.0f,
                infoWidth + interval / 2.0f + rect.height() - rect.height() / 2.0f
            )
            canvas.drawText(
                chordData.startJeanOrder.toString(),
                (infoWidth - rect.width()) / 2.0f,
                infoWidth + interval / 2.0f + rect.height(),
                txtPaint
            )
            canvas.restore()
        } else {
            canvas.drawText(
                chordData.startJeanOrder.toString(),
                (infoWidth - rect.width()) / 2.0f,
                infoWidth + interval / 2.0f + rect.height(),
                txtPaint
            )
        }
        // The first row's center is half a row below the board top, and the other rows follow at
        // whole-interval steps. For example, interval 127.5 and infoWidth 90 give 153, 281, 408
        // and 536 after truncation.
        everyJeanY[0] = (interval / 2.0f + infoWidth).toInt()
        (1..3).forEach {
            everyJeanY[it] = (interval * it + interval / 2.0f + infoWidth).toInt()
            text = (chordData.startJeanOrder + it).toString()
            txtPaint.getTextBounds(text, 0, text.length, rect)
            if (needRotate) {
                canvas.save()
                canvas.rotate(
                    90f,
                    (infoWidth - rect.width()) / 2.0f + rect.width() / 2.0f,
                    rect.height() + (infoWidth + interval * it + interval / 2.0f) - rect.height() / 2.0f
                )
                canvas.drawText(
                    text,
                    (infoWidth - rect.width()) / 2.0f,
                    infoWidth + interval * it + interval / 2.0f + rect.height(),
                    txtPaint
                )
                canvas.restore()
            } else {
                canvas.drawText(
                    text,
                    (infoWidth - rect.width()) / 2.0f,
                    infoWidth + interval * it + interval / 2.0f + rect.height(),
                    txtPaint
                )
            }
            // Fret wires are drawn only between rows, at one, two and three intervals, so there is
            // no wire at the board's top or bottom edge.
            canvas.drawLine(
                infoWidth.toFloat(),
                infoWidth + interval * it,
                selfWidth.toFloat(),
                interval * it + infoWidth,
                paint
            )
        }

        /**
         * 画竖线
         */
        val lineCount = chordLineWidth.size
        //第一根弦的起始x轴
        val everyStringValidStartX = infoWidth + controlViewPadding
        //相邻两根弦之间的间隔
        val everyStringInterval =
            (selfWidth - infoWidth - controlViewPadding * 2) / (lineCount - 1).toFloat()
        (1..lineCount).forEach {
            // The strings are spread evenly between the padded edges. With width 1080, infoWidth
            // 90 and padding 48, the interval is (1080 - 90 - 96) / 5 = 178.8, giving x positions
            // 138, 316, 495, 674, 853 and 1032.
            everyStringX[it - 1] = (everyStringValidStartX + (it - 1) * everyStringInterval).toInt()
            /**
             * 被禁用的弦使用单独的颜色
             */
            var lineColor = context.resources.getColor(R.color.colorAFADB0)
            // A string listed in disableChords is drawn in the muted color instead, and the loop
            // stops at the first match.
            chordData?.let { chord ->
                chord.disableChords?.let { disableChords ->
                    run {
                        for (disableChord in disableChords) {
                            if (disableChord == it) {
                                lineColor = context.resources.getColor(R.color.colorB3B3353A)
                                break
                            }
                        }
                    }
                }
            }
            paint.color = lineColor
            paint.strokeWidth = chordLineWidth[it - 1].toFloat()
            // The line is shifted left by half its stroke width, so its right edge sits on
            // everyStringX; the finger dots below use the same shift so they stay centered on the
            // string.
            canvas.drawLine(
                everyStringX[it - 1] - paint.strokeWidth / 2f,
                infoWidth.toFloat(),
                everyStringX[it - 1] - paint.strokeWidth / 2f,
                selfHeight.toFloat(),
                paint
            )
        }

        /**
         * 处理有卡卡波情况
         */
        chordData?.let {
            //如果指定了卡卡波品位，我们就从卡卡波品位经行绘制，否则从起始品位进行绘制
            val startY =
                if (it.capoStartJean > 1) everyJeanY[it.capoStartJean - 1].toFloat() else everyJeanY[0].toFloat()
            // startY is the center of row capoStartJean when that value is above 1, and otherwise
            // the first row; capoStartJean therefore has to stay within the four drawn rows.
            val capoColor = it.capoColor
            val chordNoInCapo = it.chordNoInCapo
            //绘制卡卡波
            chordNoInCapo?.let { c->
                val tmpPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                tmpPaint.color = context.resources.getColor(R.color.colorFFAA33)
                // With showColorInfo off the bar is white; with it on, the paint later takes the
                // chord's capoColor resource.
                if (!FingerData.showColorInfo) {
                    tmpPaint.color = context.resources.getColor(R.color.colorFFFFFF)
                }
                tmpPaint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, metrics)
                tmpPaint.strokeCap = Paint.Cap.ROUND
                // chordNoInCapo holds the 1-based numbers of the first and last strings the bar
                // covers; the round-capped 18dp stroke runs between their x positions at startY.
                val startX = everyStringX[c[0]-1].toFloat()
                val endX = everyStringX[c[1]-1].toFloat()
                if (FingerData.showColorInfo) {
                    tmpPaint.color = context.resources.getColor(capoColor)
                }
                canvas.drawLine(startX, startY, endX, startY, tmpPaint)
            }
        }

        /**
         * 处理弦不发声(x)的情况
         */
        chordData?.let {
            // Each muted string gets an "x" centered on the string's x and vertically centered in
            // the top margin; open strings below get an "o" in the same way.
            it.disableChords?.let { disableArray ->
                for (disableChord in disableArray) {
                    val colorRect = Rect()
                    txtPaint.getTextBounds("x", 0, 1, colorRect)
                    canvas.drawText(
                        "x",
                        everyStringX[disableChord - 1] - colorRect.width() / 2.0f,
                        infoWidth / 2.0f + colorRect.height() / 2.0f, txtPaint
                    )
                }
            }
        }

        /**
         * 处理空弦(o)的情况
         */
        chordData?.let {
            it.nullChords?.let { nullArray ->
                for (nullChord in nullArray) {
                    val colorRect = Rect()
                    txtPaint.getTextBounds("o", 0, 1, colorRect)
                    canvas.drawText(
                        "o",
                        everyStringX[nullChord - 1] - colorRect.width() / 2.0f,
                        infoWidth / 2.0f + colorRect.height() / 2.0f, txtPaint
                    )
                }
            }
        }

        /**
         * 绘制手指按压点
         */
        chordData?.let {
            // Each press is drawn as a dot in the finger's color resource, shifted like its string
            // line, on the center of row jeanOrder; chordNo must be 1 to 6 and jeanOrder 1 to 4,
            // because they index the six-string and four-row arrays.
            it.pressDataArray?.let { pressDataArray ->
                for (pressData in pressDataArray) {
                    paint.color = context.resources.getColor(pressData.fingerData.color)
                    canvas.drawCircle(
                        everyStringX[pressData.chordNo - 1].toFloat() - chordLineWidth[pressData.chordNo - 1] / 2.0f,
                        everyJeanY[pressData.jeanOrder - 1].toFloat(),
                        pointR,
                        paint
                    )
                }
            }
        }
    }
}
