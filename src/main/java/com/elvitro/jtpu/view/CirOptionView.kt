/*
 * Draws a round dial of concentric discs with a pointer icon that turns through a 315-degree arc,
 * and lets the user set a 0–100 progress by touch. Layout sets the size, centre and scaled pointer
 * bitmap that both drawing and touch handling read, so touches are ignored until the first layout.
 * filterTouch turns a touch into an angle around the centre and maps it to a progress. It then
 * passes the value to refreshProgressAndCallListener, which stores it, derives the pointer
 * rotation, schedules a redraw and notifies progressListener. Calling refreshProgress directly
 * moves the dial without notifying the listener.
 */
package com.elvitro.jtpu.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

import com.elvitro.jtpu.R

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.sqrt

class CirOptionView : View{
    constructor(context: Context): super(context){
        init()
    }
    constructor(context: Context, attributeSet: AttributeSet):super(context, attributeSet){
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int):super(context, attributeSet, defStyleAttr){
        init()
    }

    /**
     * 进度变化监听
     */
    var progressListener: ((view: CirOptionView, progress: Float) -> Unit)? = null

    /**
     * 进度
     */
    var progress = 0f
    /**
     * 刷新进度
     */
    fun refreshProgress(progress: Float){
        // The value is stored first and then clamped, so anything below 0 becomes 0 and anything
        // above 100 becomes 100.
        this.progress = progress
        if(progress < 0){
            this.progress = 0f
        }
        if(progress > 100){
            this.progress = 100f
        }
        // Maps 0–100 onto a rotation from -157.5 to +157.5 degrees, where 50 points straight up.
        // For example, 25 gives 78.75 - 157.5 = -78.75.
        this.degrees = this.progress * (45f * 7) / 100 - 45f * 7 / 2

        // postInvalidate can be called off the UI thread; the redraw still runs on the UI thread.
        postInvalidate()
    }

    /**
     * 外层圆圈的颜色
     */
    var cirColor = Color.parseColor("#282828")
        set(value) {
            // Any colour change repaints the band that lies under the pointer.
            field = value
            postInvalidate()
        }

    /**
     * 画笔
     */
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * View的宽度
     */
    var selfWidth = 0
    /**
     * 圆中心点坐标
     */
    var cirSelfCenterPoint: Point = Point()
    /**
     * 指针图标高度
     */
    var imgHeight = 0
    /**
     * 指针图标
     */
    var optionBitmap: Bitmap? = null

    /**
     * 总旋转角度
     */
    private var degrees = 45f * 7 / 2 * -1

    /**
     * 手指活动上次坐标
     */
    var oldX = 0f
    var oldY = 0f

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Size, centre and pointer bitmap are recomputed only when the bounds change; passes with
        // the same bounds keep the existing bitmap.
        if(!changed){
            return
        }
        selfWidth = right - left
        cirSelfCenterPoint.x = selfWidth/2
        // The centre y equals the centre x, so the circle is placed from the width alone and sits
        // at the top of a view that is taller than it is wide.
        cirSelfCenterPoint.y = cirSelfCenterPoint.x

        //图片随着dpi变化
        imgHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            26f,
            context.resources.displayMetrics
        ).toInt()

        // The pointer is scaled to imgHeight tall with its aspect ratio kept. For example, a
        // 52×104 source with imgHeight 78 becomes 39×78. The decoded original is released only
        // when a new bitmap was made.
        optionBitmap = BitmapFactory.decodeResource(
            context.resources,
            R.drawable.view_meter_icon
        ).let { originImg ->
            Bitmap.createScaledBitmap(originImg, (imgHeight.toFloat()/originImg.height.toFloat() * originImg.width).toInt(), imgHeight, true).also {scaledImg ->
                // createScaledBitmap returns the source itself when the size already fits
                if (scaledImg !== originImg) originImg.recycle()
            }
        }
    }

    override fun onDraw(canvas: Canvas?) {
        // Nothing is drawn without a canvas.
        canvas ?: return

        //背景色
        canvas.drawColor(Color.BLACK)
        //先画灰色实心圆
        paint.color = Color.parseColor("#858585")
        // The discs are painted largest first, so each smaller one covers the middle of the one
        // before. The result is a 2dp grey rim, then a cirColor band down to radius selfWidth/2 -
        // imgHeight, then a 2.67dp grey ring, then the black centre.
        canvas.drawCircle(
            cirSelfCenterPoint.x.toFloat(),
            cirSelfCenterPoint.y.toFloat(),
            selfWidth / 2f,
            paint
        )
        //在画一个实心小圆
        paint.color = cirColor
        val strokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            2f,
            context.resources.displayMetrics
        )
        canvas.drawCircle(
            cirSelfCenterPoint.x.toFloat(),
            cirSelfCenterPoint.y.toFloat(),
            selfWidth / 2f - strokeWidth,
            paint
        )
        //再画一个更小的灰色实心圆
        paint.color = Color.parseColor("#858585")
        canvas.drawCircle(
            cirSelfCenterPoint.x.toFloat(),
            cirSelfCenterPoint.y.toFloat(),
            selfWidth / 2f - imgHeight,
            paint
        )
        //再画一个更小的黑色实心圆
        paint.color = Color.BLACK
        val strokeMediumWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            2.67f,
            context.resources.displayMetrics
        )
        canvas.drawCircle(
            cirSelfCenterPoint.x.toFloat(),
            cirSelfCenterPoint.y.toFloat(),
            selfWidth / 2f - imgHeight - strokeMediumWidth,
            paint
        )
        //增加一条横线，用于定方向
        paint.color = Color.parseColor("#858585")
        paint.strokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1.2f,
            context.resources.displayMetrics
        )
        // Spans the diameter of the inner black disc at centre height. The end x works out to
        // selfWidth - imgHeight - strokeMediumWidth.
        canvas.drawLine(imgHeight+strokeMediumWidth, cirSelfCenterPoint.y.toFloat(), cirSelfCenterPoint.x + selfWidth / 2f - imgHeight - strokeMediumWidth, cirSelfCenterPoint.y.toFloat(), paint)


        // The pointer is drawn upright at the top centre starting at y=0, so it fills the cirColor
        // band. Rotating the canvas about the centre by degrees swings it round the dial. save and
        // restore keep that rotation away from later draws.
        optionBitmap?.let { optionBitmap ->
            //画指针
            canvas.save()
            canvas.rotate(degrees, cirSelfCenterPoint.x.toFloat(), cirSelfCenterPoint.y.toFloat())
            //指针放到圆的中上方一点的元上
            canvas.drawBitmap(
                optionBitmap,
                selfWidth / 2f - optionBitmap.width / 2f,
                0f,
                null
            )
            canvas.restore()
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Before the first layout the centre is still 0, so events fall back to the default View
        // handling.
        if(cirSelfCenterPoint.x <=0 || cirSelfCenterPoint.y <= 0){
            return super.onTouchEvent(event)
        }

        event?.let {
            val curX = event.x
            val curY = event.y
            val xdistance = abs(curX - cirSelfCenterPoint.x)
            val ydistance = abs(curY - cirSelfCenterPoint.y)
            // This is the distance from the touch point to the centre, compared with the ring
            // radii in the move branch.
            val touchPointDistance = sqrt((xdistance * xdistance + ydistance * ydistance).toDouble())

            when (it.action) {
                //按下时记录坐标并刷新进度
                MotionEvent.ACTION_DOWN -> {
                    // A press counts anywhere in the view, not only on the ring.
                    oldX = event.x
                    oldY = event.y

                    filterTouch(curX, curY, xdistance, ydistance, touchPointDistance)
                }

                MotionEvent.ACTION_MOVE -> {
                    // A move counts only inside the ring between the black centre disc (radius
                    // selfWidth/2 - imgHeight - 2.67dp) and the outer edge. Elsewhere the event is
                    // still consumed, but progress does not change.
                    if(
                        touchPointDistance < (selfWidth / 2f - imgHeight) - TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            2.67f,
                            context.resources.displayMetrics
                        ) || touchPointDistance > selfWidth / 2f
                    ){
                        return@let
                    }

                    filterTouch(curX, curY, xdistance, ydistance, touchPointDistance)

                    oldX = curX
                    oldY = curY
                }
            }
        }

        // Returning true for every event after layout keeps this view receiving the rest of the
        // gesture.
        return true
    }

    /**
     * 手指触摸点过滤
     */
    private fun filterTouch(currentX: Float, currentY: Float, xdistance: Float, ydistance: Float, touchPointDistance: Double){
        //当前点在上下左右四条轴上时进行特殊处理
        if(currentX == cirSelfCenterPoint.x.toFloat()){
            // On the vertical axis, straight up is the middle of the arc at 50. Straight down
            // falls in the 45-degree gap at the bottom and maps to 0.
            if(currentY < cirSelfCenterPoint.y){
                refreshProgressAndCallListener(50f)
            } else {
                refreshProgressAndCallListener(0f)
            }
            return
        }

        // On the horizontal axis the pointer is 90 degrees either side of the top. To the right
        // this gives (157.5 + 90)/315*100 ≈ 78.57; to the left, 67.5/315*100 ≈ 21.43.
        if(currentY == cirSelfCenterPoint.y.toFloat()){
            if(currentX > cirSelfCenterPoint.x){
                refreshProgressAndCallListener(78.57143f)
            } else{
                refreshProgressAndCallListener(21.428572f)
            }
            return
        }

        // degree is the touch angle above or below the horizontal line through the centre, 0 to
        // 90, because both distances are absolute. The branches below choose the quadrant from the
        // signs. Each formula measures clockwise from the arc's start, which is 22.5 degrees left
        // of straight down.
        val sinValue = asin(ydistance.toDouble() / touchPointDistance)
        val degree = Math.toDegrees(sinValue)
        //在X轴右侧
        if(currentX > cirSelfCenterPoint.x){
            //在X轴上
            if(currentY < cirSelfCenterPoint.y){
                // Upper right: the start-to-top distance of 157.5 plus (90 - degree) gives 247.5
                // at the axis (≈78.57) and 157.5 straight up (50).
                refreshProgressAndCallListener(((180 + (90 - degree) - 45f/2f) / (45f * 7)).toFloat() * 100)
            }
            //在X轴下
            else {
                //已达到最大进度
                if(degree > 3*45f/2f){
                    // More than 67.5 degrees below the axis is within 22.5 degrees of straight
                    // down, which is the gap past the end of the arc, so progress stays at 100.
                    refreshProgressAndCallListener(100f)
                    return
                }
                // Lower right: 270 + degree - 22.5 runs from 247.5 at the axis to 315 at 67.5
                // degrees, which is about 78.57 to 100.
                refreshProgressAndCallListener(((270 + degree - 45f/2f) / (45f * 7)).toFloat() * 100)
            }
        }
        //在X轴左侧
        else {
            //在X轴下
            if(currentY > cirSelfCenterPoint.y){
                //已到达最小进度
                if(degree > 3*45f/2f){
                    // Mirror of the lower-right case: the gap beside straight down on the left
                    // holds progress at 0.
                    refreshProgressAndCallListener(0f)
                    return
                }
                // Lower left: 90 - degree - 22.5 runs from 67.5 at the axis down to 0 at 67.5
                // degrees, which is about 21.43 down to 0.
                refreshProgressAndCallListener(((90 - degree - 45f/2f) / (45f * 7)).toFloat() * 100)
            }
            //在X轴上
            else{
                // Upper left: 90 + degree - 22.5 runs from 67.5 at the axis to 157.5 straight up,
                // which is about 21.43 to 50.
                refreshProgressAndCallListener(((90 + degree - 45f/2f) / (45f * 7)).toFloat() * 100)
            }
        }

    }

    /**
     * 刷新进度并且回调监听者
     */
    private fun refreshProgressAndCallListener(progress: Float){
        refreshProgress(progress)
        // The listener is called after the view has stored the value and scheduled its redraw, so
        // it can read progress from the view.
        progressListener?.invoke(this, progress)
    }

    private fun init(){

    }
}
