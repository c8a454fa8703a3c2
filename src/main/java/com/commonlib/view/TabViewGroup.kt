package com.commonlib.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * A LinearLayout whose children are tabs, at most one of them selected. A tapped child selects
 * itself and is reported to the SwitchListener; setSelectedStatus selects without reporting.
 */
class TabViewGroup : LinearLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr)

    interface SwitchListener {
        fun switchSelected(tabLayout: TabViewGroup, index: Int)
    }

    /**
     * Index of the selected child; 0 until something is selected.
     */
    var currentSelected = 0
        private set

    private var switchListener: SwitchListener? = null

    fun setSwitchListener(listener: SwitchListener) {
        switchListener = listener
    }

    /**
     * Selects the child at index and clears every other child (and their descendants).
     */
    fun setSelectedStatus(index: Int) {
        currentSelected = index
        for (i in 0 until childCount) {
            getChildAt(i).isSelected = i == index
        }
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        child.setOnClickListener {
            val index = indexOfChild(it)
            setSelectedStatus(index)
            switchListener?.switchSelected(this, index)
        }
    }
}
