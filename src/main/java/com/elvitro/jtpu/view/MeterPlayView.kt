/*
 * Paints a solid right-pointing triangle in viewColor, with its base on the left edge and its tip
 * at the middle of the right edge. onLayout stores the size that onDraw needs, and setting
 * viewColor triggers a redraw.
 */
package com.elvitro.jtpu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.elvitro.jtpu.R

class MeterPlayView : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr)

    var selfWidth: Int = 0
    var selfHeight: Int = 0

    var viewColor: Int = resources.getColor(R.color.colorFFFFFF)
        set(value) {
            field = value
            postInvalidate()
        }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (!changed) return
        selfWidth = right - left
        selfHeight = bottom - top
    }

    override fun onDraw(canvas: Canvas?) {
        if(null == canvas) return
        canvas.save()
        val path = Path()
        // The triangle is used as a clip and the whole canvas is filled, so only the triangle
        // takes the color; restore then drops the clip.
        path.moveTo(0f, 0f)
        path.lineTo(selfWidth.toFloat(), selfHeight / 2.0f)
        path.lineTo(0f, selfHeight.toFloat())
        path.lineTo(0f, 0f)
        canvas.clipPath(path)
        canvas.drawColor(viewColor)
        canvas.restore()
    }

}
