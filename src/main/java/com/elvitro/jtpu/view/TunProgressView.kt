/*
 * Draws a scrolling tuner display on a SurfaceView from a background thread at about 30 frames per
 * second: a moving grid, a center line, a trail of pitch samples, and a pin whose head shows the
 * newest sample's offset from the target. Samples enter through appendTunPoint, newest first, into
 * a list that the drawing thread reads, prunes and positions under the list's own lock. Each
 * frame, drawTunTrack turns the share of on-target samples into a 0–100 score and posts it with a
 * high, low or ok direction to the listener on the main thread. The drawing thread starts in
 * surfaceCreated and is stopped and joined in surfaceDestroyed.
 */
package com.elvitro.jtpu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.elvitro.jtpu.R
import com.elvitro.jtpu.SoundPoolHelper
import kotlin.math.abs

class TunProgressView : SurfaceView, SurfaceHolder.Callback, Runnable {

    /**
     * 屏幕中心红线宽度
     */
    var midRedLineWidth = 0f

    /**
     * 波点上的icon距离波表的高度
     */
    var waveIndicateIconMarginBottom = 0f

    /**
     * 屏幕中心红线颜色
     */
    var midRedLineColor = 0
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Called on the main thread through handler.post with the target, a score clamped to 0..100,
     * and the direction of the newest sample; it gets 0 and NONE once every sample has expired.
     */
    var tunRateProgressListener: ((
        targetTunHz: Float,
        tunScope: Int,
        nailLocFlag: INDICATE
    ) -> Unit)? = null

    /**
     * Newest sample at index 0; every read or change by the drawing thread happens inside
     * synchronized(tunPoints).
     */
    val tunPoints = ArrayList<TunRecordPoint>()
    var selfWidth = 0
    var selfHeight = 0
    /**
     * Written on the main thread and polled by the drawing loop, so volatile makes a cleared flag
     * end the loop on its next check.
     */
    @Volatile
    var loopFlag = false
    private var loopThread: Thread? = null
    /**
     * 1000 / 30f is about 33.3, truncated to 33 ms per frame.
     */
    val loopStepTime: Long = (1000 / 30f).toLong()
    /**
     * While 0, appendTunPoint drops every sample and drawTunTrack draws nothing; it is also the
     * divisor of the relative-deviation test.
     */
    var targetTunHz = 0f
    /**
     * Frame clock set after each sleep, so all samples in one frame are aged against the same
     * instant.
     */
    private var viewMSTime = 0L
    var allProgressX = 0f
    var allProgressY = 0f
    var nailLocFlag = 0

    companion object {
        /**
         * 频率跨度
         */
        val HZ_SCOPE = 32

        /**
         * 波点流动的屏幕跨度
         */
        val Y_TIME_SCOPE = (4 * 1000).toLong()
        /**
         * Ordered from farthest (index 0) to nearest the target (index 4), as picked by
         * getAdapterColor.
         */
        val POINT_COLORS = arrayOf(
            R.color.colorAC2216, R.color.colorD96930,
            R.color.color847A34, R.color.color868731, R.color.color7DB01E
        )
    }

    var drawBgBitmapIndex = 0
    var okPlaying = false

    fun pointDataValid(pointData: TunRecordPoint): Boolean {
        // True while the sample is less than 4 s from the current frame time, the same window
        // drawTunTrack uses for pruning.
        return Y_TIME_SCOPE > abs(pointData.recordTime - viewMSTime)
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(
        context, attributeSet, defStyleAttr
    ) {
        init()
    }

    private fun init() {
        holder.addCallback(this)
        val metrics = context.resources.displayMetrics
        midRedLineColor = context.resources.getColor(R.color.color832503)
        midRedLineWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 1.7F,
            metrics
        )
        waveIndicateIconMarginBottom = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 20F,
            metrics
        )
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        loopFlag = true
        loopThread = Thread(this).apply { start() }
        viewMSTime = System.currentTimeMillis()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        //记录下尺寸
        selfWidth = width
        selfHeight = height
        // The scaling in translateCanvas is worked out again for the new size.
        allProgressX = 0f
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        loopFlag = false
        // The drawing thread must be done with the surface before this returns.
        loopThread?.join()
    }

    override fun run() {
        while (loopFlag) {
            var canvas: Canvas? = null
            try {
                // Locking on the holder keeps lockCanvas, drawing and the post in one block; the
                // finally posts any locked canvas even when drawing throws.
                synchronized(holder) {

                    /**
                     * 互斥锁,保证取出的canvas 先draw然后post
                     */
                    canvas = holder.lockCanvas()
                    if (canvas != null) {
                        drawLogic(canvas!!)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                canvas?.let { holder.unlockCanvasAndPost(it) }
            }
            try {
                Thread.sleep(loopStepTime)
                viewMSTime = System.currentTimeMillis()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun drawLogic(canvas: Canvas) {
        canvas.drawColor(Color.BLACK)
        // 渲染网格
        drawGrid(canvas)
        // 渲染中心画线
        paint.color = midRedLineColor
        paint.strokeWidth = midRedLineWidth
        val x = selfWidth / 2f - paint.strokeWidth / 2f
        canvas.drawLine(x, 0f, x, selfHeight.toFloat(), paint)
        drawTunTrack(canvas)
        // 渲染钉子
        canvas.save()
        // The nail reads the newest point under the list's lock, as appendTunPoint writes it.
        synchronized(tunPoints) {
            if (tunPoints.size > 0) {
                if (abs(tunPoints[0].recordTime - viewMSTime) <= 4 * 100) {
                    translateCanvas(tunPoints[0], canvas, false)
                }
            }
            drawNail(canvas)
        }
        canvas.restore()
    }

    fun appendTunPoint(tunPoint: TunRecordPoint) {
        // Once the list has samples, one more than 50% off the target is dropped, e.g. with target
        // 440 a reading above 660 or below 220.
        if (targetTunHz == 0f) return
        if (tunPoints.size > 0 && abs(tunPoint.recordAudioHz - targetTunHz) / targetTunHz > 0.5) {
            return
        }
        synchronized(tunPoints) {
            // Readings within 2 Hz are snapped to exactly targetTunHz, which makes them count as
            // on-target and give OK in drawTunTrack.
            if (abs(tunPoint.recordAudioHz - targetTunHz) < 2) {
                tunPoint.recordAudioHz = targetTunHz
            }
            tunPoints.add(0, tunPoint)
        }
    }

    private fun drawTunTrack(canvas: Canvas) {
        /**
         * 1.首先找到对准点数据
         */
        if (tunPoints.isEmpty()){
            return
        }
        if (targetTunHz == 0f) return
        val metrics = context.resources.displayMetrics

        var onTargetCount = 0
        synchronized(tunPoints) {
            val iterator = tunPoints.iterator()
            val pointPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            pointPaint.strokeWidth =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4F, metrics)
            while (iterator.hasNext()) {
                val item = iterator.next()
                // Expired samples are removed here, while the lock is held, so the list never
                // grows past about 4 s of samples.
                if (abs(item.recordTime - viewMSTime) > Y_TIME_SCOPE) {
                    iterator.remove()
                    continue
                }
                canvas.save()
                translateCanvas(item, canvas)
                pointPaint.color = getAdapterColor(item)
                // Every sample is drawn at the pin tip (center, one third of the height) and moved
                // away from it by translateCanvas.
                canvas.drawPoint(selfWidth / 2f - midRedLineWidth / 2, selfHeight / 3f, pointPaint)
                canvas.restore()
                if (item.recordAudioHz == targetTunHz) {
                    onTargetCount++
                }
            }
        }
        if (tunPoints.size == 0) {
            handler.post {
                tunRateProgressListener?.let { it(targetTunHz, 0, INDICATE.NONE) }
            }
            return
        }
        // The divisor is at least 20, so a short list cannot reach a high score: 10 on-target
        // samples among 10 give 10/20 = 0.5, and 0.5 / 0.85 gives 58.
        val rate = onTargetCount / (if (tunPoints.size >= 20) tunPoints.size else 20).toFloat()
        var callbackRate = (rate / 0.85f * 100).toInt() // 除以0.85是放大不对准的范围，达到标准音范围的点并不一定是最对准的，可能有抖动，不能只用最对准的点来做为对准进度的依据，百分比进度应该更平稳
        // For example 18 of 20 on target is 0.9 / 0.85 ≈ 1.06, or 105, clamped to 100.
        if (callbackRate > 100) {
            callbackRate = 100
        }
        val indicateValue = synchronized(tunPoints) {
            if (tunPoints[0].recordAudioHz > targetTunHz) INDICATE.HIGHT else if (tunPoints[0].recordAudioHz < targetTunHz) INDICATE.LOW else INDICATE.OK
        }
        handler.post {
            tunRateProgressListener?.let { it(targetTunHz, callbackRate, indicateValue) }
        }
        if (callbackRate == 100) {
            // okPlaying stays true for the length of the sound, so a score that stays at 100 does
            // not restart it every frame.
            if (okPlaying.not()) {
                SoundPoolHelper.playSound(R.raw.tuner_bling)
                okPlaying = true
                handler.postDelayed(
                    { okPlaying = false },
                    SoundPoolHelper.getAudioDuration(context, R.raw.tuner_bling).toLong()
                )
            }
        }
    }

    /**
     * 根据频率远近计算点的颜色
     */
    private fun getAdapterColor(itemData: TunRecordPoint): Int {
        // The difference is truncated to an Int before abs: +2.9 Hz gives 2 (nearest color) and
        // −3.7 Hz gives 3.
        val hzDiff = abs((itemData.recordAudioHz - targetTunHz).toInt())
        return if (hzDiff <= 2) { // 2Hz 点颜色为绿色
            context.resources.getColor(POINT_COLORS[4])
        } else if (hzDiff == 3) {  // 3Hz 点颜色为浅绿色
            context.resources.getColor(POINT_COLORS[3])
        } else if (hzDiff == 4) { // 4Hz 点颜色为黄色
            context.resources.getColor(POINT_COLORS[2])
        } else if (hzDiff == 5) { // 5Hz 点颜色为橘色
            context.resources.getColor(POINT_COLORS[1])
        } else {  // 暂定 超过5Hz 点颜色为 红色
            context.resources.getColor(POINT_COLORS[0])
        }
    }

    /**
     * 对画布进行偏移， 将画布的坐标原点移到指定位置
     */
    private fun translateCanvas(
        itemData: TunRecordPoint,
        canvas: Canvas,
        translateY: Boolean = true
    ) { // 根据 itemData 计算绘制的坐标位置
        val metrics = context.resources.displayMetrics
        // These values are computed on the first call after a size change and kept until the next.
        if (allProgressX == 0f || allProgressY == 0f) {
            /**
             * 最多移动屏幕的 2/3
             */
            val indicLineWidth =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60F, metrics)
            allProgressY = ((selfHeight * (2f / 3f)) - indicLineWidth)
            allProgressX = (selfWidth / 2f)

        }
        // Age as a fraction of 4000 ms; only the upper end is capped, so a 2000 ms old sample
        // moves down 0.5 × 1100 = 550 px.
        val currShowProgress = (viewMSTime - itemData.recordTime).toFloat() / Y_TIME_SCOPE
        var posY = allProgressY * (if (currShowProgress >= 1) 1f else currShowProgress)
        // With allProgressX 540, a sample 8 Hz sharp moves 540 × 8 / 32 = 135 px right.
        var posX = allProgressX * ((itemData.recordAudioHz - targetTunHz) / HZ_SCOPE)
        if (translateY) {
            canvas.translate(posX, posY)
        } else {
            posY = 0F
            val nailPaddingLeftMeter =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20F, metrics)
            // For the pin, the vertical shift is dropped and the horizontal one is clamped to 20
            // dp inside each edge, so a far-off reading keeps the pin on screen.
            if (posX <= nailPaddingLeftMeter - selfWidth / 2f) {
                posX = nailPaddingLeftMeter - selfWidth / 2f
            } else if (posX >= (selfWidth / 2f) - nailPaddingLeftMeter) {
                posX = (selfWidth / 2f) - nailPaddingLeftMeter
            }
            canvas.translate(posX, posY)
        }
    }

    private fun drawNail(canvas: Canvas) {
        val midCircleColor = context.resources.getColor(R.color.color000000)
        // An x coordinate: the center line's left edge, where the pin tip and head are drawn.
        val midWhiteLineWidth = selfWidth / 2f - midRedLineWidth / 2
        val metrics = context.resources.displayMetrics
        val midRedLineHeight =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60F, metrics)
        val midWhiteLineHeight =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16F, metrics)
        canvas.save()
        // A triangle with its tip at one third of the height and a 16 dp wide base 48 dp (0.8 × 60
        // dp) above, clipped and filled white.
        val path = Path()
        path.moveTo(midWhiteLineWidth, selfHeight / 3f)
        path.lineTo(
            midWhiteLineWidth - midWhiteLineHeight / 2f,
            selfHeight / 3f - midRedLineHeight * 0.8f
        )
        path.lineTo(
            midWhiteLineWidth + midWhiteLineHeight / 2f,
            selfHeight / 3f - midRedLineHeight * 0.8f
        )
        path.lineTo(midWhiteLineWidth, selfHeight / 3f)
        canvas.clipPath(path)
        canvas.drawColor(Color.WHITE)
        canvas.restore()
        var nailCircleRadius =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20F, metrics)
        paint.color = Color.WHITE
        // 钉头圆心
        val nailCircleY = selfHeight / 3f - midRedLineHeight + nailCircleRadius
        canvas.drawCircle(
            midWhiteLineWidth,
            nailCircleY,
            nailCircleRadius,
            paint
        )
        val paintSize =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5F, metrics)
        // Only a sample from the last 400 ms colors the head; otherwise it keeps the default fill,
        // as drawLogic also leaves the pin unshifted.
        if (tunPoints.size > 0 && abs(tunPoints[0].recordTime - viewMSTime) <= 4 * 100) {
            // 画圆形进度条
            paint.color = getAdapterColor(tunPoints[0])
            val fontPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            fontPaint.color = Color.BLACK
            // The smaller second circle leaves a 1.5 dp white ring from the first.
            nailCircleRadius -= paintSize
            canvas.drawCircle(
                midWhiteLineWidth,
                nailCircleY,
                nailCircleRadius,
                paint
            )
            val curHz = (tunPoints[0].recordAudioHz - targetTunHz).toInt() // 标准音差
            // Any truncated difference of zero, meaning under 1 Hz either way, shows a white check
            // mark; other values show a sign and whole Hz in black.
            val hzDiffStr =
                if (curHz > 0) "+" + Math.abs(curHz) else if (curHz == 0) {
                    fontPaint.color = Color.WHITE
                    "✓"
                } else "-" + Math.abs(curHz)
            fontPaint.textSize =
                (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14F, metrics))
            // 获取字符串的宽度，以计算居中位置
            val bounds = Rect()
            fontPaint.getTextBounds(hzDiffStr, 0, hzDiffStr.length, bounds)
            canvas.drawText(
                hzDiffStr,
                selfWidth / 2f - bounds.width() / 2f,
                (nailCircleY + bounds.height() / 2f),
                fontPaint
            )
        } else { // 没有最近的测量点时画默认颜色
            paint.color = midCircleColor
            nailCircleRadius -= paintSize
            canvas.drawCircle(
                midWhiteLineWidth,
                nailCircleY,
                nailCircleRadius,
                paint
            )
        }
    }

    enum class INDICATE {
        /**
         * HIGHT means the newest sample is above the target, LOW below, OK equal to it, NONE that
         * no samples are left.
         */
        HIGHT, LOW, OK, NONE
    }

    /**
     * 绘制背景网格，横线随帧滚动
     */
    private fun drawGrid(canvas: Canvas) {
        // Integer division: a 1920 px height gives 96 px cells.
        val oneGridWidth = selfHeight / 20
        // The index cycles through 0..19, and each step moves the lines by 2/20 of a cell, so the
        // wrap from 19 back to 0 (1.9 cells to 0) is also a 0.1-cell step and the scroll stays
        // even.
        drawBgBitmapIndex++
        drawBgBitmapIndex %= 20
        val lineOffset = drawBgBitmapIndex * (oneGridWidth.toFloat() / 20)

        var lineIndex = 0
        paint.color = context.resources.getColor(R.color.color33AFADB0)
        paint.strokeWidth =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.2F, resources.displayMetrics)

        // 横线
        while (lineIndex < 24) {
            // The 24 lines start three cells above the top, so the band still covers the height at
            // the largest offset.
            val baseLineDiff = -3f * oneGridWidth + lineIndex * oneGridWidth + lineOffset * 2f
            canvas.drawLine(0f, baseLineDiff, selfWidth.toFloat(), baseLineDiff, paint)
            lineIndex++
        }

        var gridIndex = 1
        // 竖线
        // width/2/oneGridWidth 需要先计算出来是否有余数。
        var knownIndex = (selfWidth / 2f / oneGridWidth).toInt()
        if (selfWidth / 2f % oneGridWidth > 0) {
            knownIndex += 1
        }
        val centerX = selfWidth / 2f
        while (gridIndex <= knownIndex) {
            val baseLineDiff = centerX - gridIndex * oneGridWidth
            canvas.drawLine(baseLineDiff, 0f, baseLineDiff, selfHeight.toFloat(), paint)
            gridIndex++
        }
        gridIndex = 1
        while (gridIndex <= knownIndex) {
            val baseLineDiff = centerX + gridIndex * oneGridWidth
            canvas.drawLine(baseLineDiff, 0f, baseLineDiff, selfHeight.toFloat(), paint)
            gridIndex++
        }
    }

    /**
     * recordAudioHz is a var because appendTunPoint snaps it to the target in place.
     */
    data class TunRecordPoint(var recordAudioHz: Float, var recordTime: Long)
}
