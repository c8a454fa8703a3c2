package com.commonlib.adapter

import android.widget.BaseAdapter

/**
 * A BaseAdapter over a mutable data list; subclasses give getView.
 */
abstract class BaseAppListAdapter : BaseAdapter() {
    val data: MutableList<Any?> = ArrayList()

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): Any? {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
