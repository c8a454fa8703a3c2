/*
 * Shows the tunings of one MusicalGroupDataInTun group and returns the one the user taps. The
 * caller passes the group's constant name under OPTION_DATA. initData resolves that name and fills
 * the list adapter that initViews created, so initViews must come first in onCreate. Each row
 * lists a tuning's name and a strip of chord labels built in code. A tap finishes with RESULT_OK
 * and the tuning serialised by toJson under TunMusicalTypeChooseActivity.RETURN_DATA, while the
 * back button leaves without setting a result.
 */
package com.elvitro.jtpu.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.commonlib.adapter.BaseAppListAdapter
import com.commonlib.view.MyListView
import com.elvitro.jtpu.R
import com.elvitro.jtpu.consdata.MusicalGroupDataInTun

class TunMusicalChooseActivity: BaseActivity() {

    companion object {
        val OPTION_DATA = "option_data"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tun_musical_choose)
        initViews()
        initListeners()
        initData()
    }

    private fun initData() {
        // With no extras or no OPTION_DATA string the list stays empty; a string that names no
        // constant makes valueOf throw IllegalArgumentException.
        intent.extras?.getString(OPTION_DATA)?.let {
            val musicalGroup = MusicalGroupDataInTun.valueOf(it)
            val listView = findViewById<MyListView>(R.id.musicalList)
            val listAdapter = listView.adapter as BaseAppListAdapter
            // Clearing first means a repeated call replaces the rows instead of appending
            // duplicates.
            listAdapter.data.clear()
            // The !! throws if the chosen group has no tunMusicalInfoDataArray.
            listAdapter.data.addAll(musicalGroup.tunMusicalInfoDataArray!!)
            listAdapter.notifyDataSetChanged()
        }
    }

    private fun initListeners() {
        findViewById<MyListView>(R.id.musicalList).onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val musicalTunList = findViewById<MyListView>(R.id.musicalList)
                val listAdapter = musicalTunList.adapter as BaseAppListAdapter
                // The position indexes the adapter's data directly, which initData filled only
                // with TunMusicalInfoData, so the cast holds.
                val data = listAdapter.getItem(position) as MusicalGroupDataInTun.TunMusicalInfoData
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra(TunMusicalTypeChooseActivity.RETURN_DATA, data.toJson())
                })
                finish()
            }
        }

        // onBackPressed finishes without calling setResult, so the caller receives the default
        // canceled result.
        findViewById<FrameLayout>(R.id.backBtn).setOnClickListener {
            onBackPressed()
        }
    }

    private fun initViews() {
        val listView = findViewById<MyListView>(R.id.musicalList)

        listView.adapter = object : BaseAppListAdapter() {
            // Top padding in pixels for every row after the first, computed once and cached on the
            // adapter.
            var itemMargin = 0
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = convertView ?: LayoutInflater.from(parent!!.context).inflate(R.layout.list_item_musical, null)
                val dm = parent!!.context.resources.displayMetrics
                val musicalTunData = getItem(position) as MusicalGroupDataInTun.TunMusicalInfoData
                val musicalNameTxt = view.findViewById<TextView>(R.id.musicalNameTxt)
                musicalNameTxt.text = musicalTunData.name
                val yinfuGroup = view.findViewById<LinearLayout>(R.id.yinfuGroup)
                // A recycled convertView still holds the previous row's chord labels, so they are
                // removed before the strip is rebuilt.
                yinfuGroup.removeAllViews()
                // Vertical padding of each chord label; at density 2, 3dp gives 6px.
                val filterChordTxtMarginTopBottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, dm).toInt()
                if(musicalTunData.musicalId ==7){    // pitch text, with the second character drawn smaller
                    // Size of the smaller second character: 7sp converted to pixels, because
                    // AbsoluteSizeSpan's int constructor takes pixels.
                    val mFilterChordTxtSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 7f, dm).toInt()
                    val filterChordTxtMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, dm).toInt()
                    musicalTunData.chords.forEach {
                        val filterChordTxt = TextView(parent.context)
                        filterChordTxt.setTextColor(Color.WHITE)
                        filterChordTxt.setBackgroundColor(yinfuGroup.resources.getColor(R.color.color3B3D3C))
                        filterChordTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                        val spannableStr = SpannableString(it.yingao)
                        // The span covers only index 1, so yingao needs at least two characters;
                        // with "ab", 'a' stays at 14sp and 'b' drops to 7sp.
                        spannableStr.setSpan(AbsoluteSizeSpan(mFilterChordTxtSize)  , 1, 2 , Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                        filterChordTxt.setText(spannableStr)
                        filterChordTxt.setPadding(filterChordTxtMargin, filterChordTxtMarginTopBottom, filterChordTxtMargin, filterChordTxtMarginTopBottom)
                        yinfuGroup.addView(filterChordTxt)
                    }

                }else{
                    // toInt truncates, so at density 1.5 the divider is 1px.
                    val textPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13f, dm).toInt()
                    val dividerWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.2f, dm).toInt()

                    // Tunings with any other musicalId show chord names with 13dp side padding,
                    // for example 26px at density 2.
                    for(index in musicalTunData.chords.indices) {
                        val filterChordTxt = TextView(parent.context)
                        filterChordTxt.setTextColor(Color.WHITE)
                        filterChordTxt.setBackgroundColor(yinfuGroup.resources.getColor(R.color.color3B3D3C))
                        filterChordTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                        filterChordTxt.text = musicalTunData.chords[index].name
                        filterChordTxt.setPadding(textPadding, filterChordTxtMarginTopBottom, textPadding, filterChordTxtMarginTopBottom)
                        yinfuGroup.addView(filterChordTxt)
                        // black divider between chords
                        if(index != musicalTunData.chords.indices.last) {
                            // The last index is skipped, so n chords get n-1 dividers and a single
                            // chord gets none.
                            val v = View(parent.context)
                            v.setBackgroundColor(Color.BLACK)
                            val lp = LinearLayout.LayoutParams(dividerWidth, ViewGroup.LayoutParams.MATCH_PARENT)
                            yinfuGroup.addView(v, lp)
                        }
                    }
                }
                // Row spacing comes from each row's own top padding; position 0 is reset to zero
                // because a recycled view may still carry the 10dp padding from a later row.
                if(position > 0){
                    if(itemMargin == 0) {
                        itemMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, view.resources.displayMetrics)
                            .toInt()
                    }
                    view.setPadding(0, itemMargin, 0, 0)
                }else{
                    view.setPadding(0, 0, 0, 0)
                }
                return view
            }
        }
    }
}
