/*
 * Scrolls a LinearLayoutManager so the given position sits at the top edge, then sets
 * stackFromEnd.
 */
package com.elvitro.jtpu.util

import androidx.recyclerview.widget.LinearLayoutManager

class RecyclerviewUtil {
    companion object {

        fun moveToPosition(manager: LinearLayoutManager, position: Int) {
            // 将需要移动的项滚动到屏幕顶部
            manager.scrollToPositionWithOffset(position, 0)
            manager.stackFromEnd = true
        }
    }
}
