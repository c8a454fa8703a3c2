/*
 * Shows a green band that grows outward from the horizontal center as progress rises: the band is
 * progress percent of the width and the full height. Setting progress clamps the value and
 * redraws, and onDraw uses the size stored by onLayout.
 */
package com.elvitro.jtpu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import com.elvitro.jtpu.R

class TunProgressMonitorView : View{
    constructor( context: Context) : super(context)
    constructor( context: Context, attributeSet: AttributeSet) : super(context,attributeSet)
    constructor( context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context,attributeSet,defStyleAttr)

    var selfWidth:Int = 0
    var selfHeight:Int = 0
    var progress:Int = 0
        set(value) {
            // Values outside 0..100 are clamped, so 150 becomes 100 and -5 becomes 0.
            field = if(value<0){
                0
            }else if(value>100){
                100
            }else{
                value
            }
            postInvalidate()
        }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if(!changed) return
        selfWidth = right - left
        selfHeight = bottom - top

    }

    override fun onDraw(canvas: Canvas?) {
        if(null == canvas) return
        // The canvas is cleared to transparent first, so at progress 0 the view shows nothing.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        if(progress>0){
            // Example: a width of 400 with progress 25 gives a 100 px band from x 150 to x 250.
            val v = selfWidth * (progress / 100.0f)
            val valueStart = (selfWidth-v) / 2.0f
            canvas.save()
            val path = Path()
            path.moveTo(valueStart, 0f)
            path.lineTo(valueStart, selfHeight.toFloat())
            path.lineTo(valueStart+v, selfHeight.toFloat())
            path.lineTo(valueStart+v, 0f)
            path.lineTo(valueStart, 0f)
            canvas.clipPath(path)
            canvas.drawColor(context.resources.getColor(R.color.color7DB01E))
            canvas.restore()
        }
    }

}
