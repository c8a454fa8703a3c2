/*
 * Base view that switches keepScreenOn on through init from each of its three constructors. It
 * carries a needRotate flag for subclasses to set, and the flag is not read in this class.
 */
package com.elvitro.jtpu.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * 单张和弦图基类
 */
open class BaseChordView : View {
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

    var needRotate: Boolean = false

    private fun init() {
        //设置长亮
        keepScreenOn = true
    }
}
