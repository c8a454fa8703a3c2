/*
 * Builds a dropdown popup that lists every MeterEnum value and puts a check mark on the selected
 * one. It returns the popup unshown, so the caller decides where to display it. The popup's root
 * view is the ListView itself. An anonymous adapter draws each row from a constant's description
 * and its isCheck flag. An item-click listener moves the check, dismisses the popup and reports
 * the choice. The checked state is written onto the enum constants themselves, so any popup built
 * from them reads the same flags.
 */
package com.elvitro.jtpu.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView

import com.commonlib.adapter.BaseAppListAdapter
import com.elvitro.jtpu.R
import com.elvitro.jtpu.activity.MeterActivity
import com.elvitro.jtpu.consdata.MeterEnum

class PopuHelper {
    companion object {
        /**
         * listener is optional. When it is null, a click still moves the check mark and dismisses
         * the popup.
         */
        fun createMeterMoreMenu(
            view: View,
            listener: ((MeterEnum) -> Unit)? = null
        ): PopupWindow {

            val resources = view.context.resources
            val displayMetrics = resources.displayMetrics
            // Width is fixed at 140dp. Height is the screen height minus 124dp; for example,
            // 2400px at density 3 gives 2400 − 372 = 2028px.
            val width =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140f, displayMetrics)
                    .toInt()
            val height = (displayMetrics.heightPixels -
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        124f,
                        displayMetrics
                    )).toInt()

            val contentView =
                LayoutInflater.from(view.context).inflate(R.layout.popu_meter_more_menu, null)
            val popu = object : PopupWindow(contentView, width, height) {
                override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
                    super.showAtLocation(parent, gravity, x, y)
                }
            }
            // Being focusable and outside-touchable lets the back key or a touch outside dismiss
            // the popup, and the transparent drawable keeps the layout's own look.
            popu.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            popu.isOutsideTouchable = true
            popu.isFocusable = true
            popu.animationStyle = R.style.PopupWindowAnimStyle
            // The cast requires the root of popu_meter_more_menu to be a ListView; any other root
            // throws ClassCastException here.
            val listView = contentView as ListView
            listView.adapter = object : BaseAppListAdapter() {
                // Row height in pixels, computed on the first getView call and reused for every
                // later row.
                var itemViewHeight = 0
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    var convertView = convertView
                    // Recycled rows are reused as they are. New rows are inflated without a
                    // parent, so their XML layout params are dropped.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(parent!!.context)
                            .inflate(R.layout.list_item_meter_more_menu, null)
                    }
                    val meterEnum = getItem(position) as MeterEnum
                    convertView!!.findViewById<TextView>(R.id.descTxt).text =
                        meterEnum.getDescTxt()
                    convertView.findViewById<ImageView>(R.id.checkFlagView).visibility =
                        if (meterEnum.isCheck) View.VISIBLE else View.GONE
                    if (itemViewHeight == 0) {
                        itemViewHeight = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            60f,
                            view.context.resources.displayMetrics
                        ).toInt()
                    }
                    // Because the inflated row has no params from its XML, they are set here
                    // explicitly: full width and 60dp tall.
                    convertView.layoutParams = AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        itemViewHeight
                    )
                    return convertView
                }
            }
            val adapter = listView.adapter as BaseAppListAdapter
            // Adds all constants in declaration order, then refreshes the list so the rows appear.
            adapter.data.addAll(MeterEnum.values())
            adapter.notifyDataSetChanged()
            listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                // The initial selection is read once, when the listener is created. If it is null,
                // the first click has no previous item to uncheck.
                var selectItem: MeterEnum? = MeterActivity.findSelectMeterData()
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    popu.dismiss()
                    val adapter = parent!!.adapter as BaseAppListAdapter
                    val item = parent.getItemAtPosition(position) as MeterEnum
                    // The previously tracked item loses its mark before the new one gains it.
                    // Clicking the already-checked item clears it and then sets it again.
                    selectItem?.isCheck = false
                    item.isCheck = true
                    selectItem = item
                    adapter.notifyDataSetChanged()
                    // The callback runs after the flags are updated, so the listener sees
                    // item.isCheck already true.
                    listener?.invoke(item)
                }
            }
            return popu
        }

    }
}
