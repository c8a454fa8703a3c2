package com.commonlib.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView.Adapter over a mutable data list whose rows are all inflated from layoutId.
 * Subclasses bind the rows; a tapped row is reported to the OnItemClick set here.
 */
open class BaseRecyclerViewAdapter(private val layoutId: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val data: MutableList<Any?> = ArrayList()

    private var onItemClick: OnItemClick? = null

    interface OnItemClick {
        /**
         * @param group the RecyclerView holding the tapped row
         */
        fun itemClick(group: ViewGroup, position: Int)
    }

    class BaseViewHolder(val itemContentView: View) : RecyclerView.ViewHolder(itemContentView)

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflated against the parent so the row gets the RecyclerView's layout params.
        val holder = BaseViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))
        holder.itemContentView.setOnClickListener {
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                onItemClick?.itemClick(parent, position)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
