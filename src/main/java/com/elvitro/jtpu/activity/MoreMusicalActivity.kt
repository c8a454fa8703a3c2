/*
 * Presents every MusicalEnumInGuide constant in a single list and hands the tapped one back to the
 * calling activity as its result. onCreate must run initViews first, because initDatas and the
 * click listener both rely on the adapter that initViews installs on the same ListView. The chosen
 * constant travels back as its toString text under RETURN_DATA_KEY, with RESULT_OK, and the
 * activity then finishes.
 */
package com.elvitro.jtpu.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import com.commonlib.adapter.BaseAppListAdapter
import com.elvitro.jtpu.R
import com.elvitro.jtpu.consdata.MusicalEnumInGuide

class MoreMusicalActivity : BaseActivity() {

    companion object {
        /**
         * Extra key under which the caller reads the chosen constant's string.
         */
        const val RETURN_DATA_KEY = "return_data_key"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_musical)
        initViews()
        initDatas()
        initListeners()
    }

    private fun initListeners() {
        findViewById<ListView>(R.id.musicalListView).onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The cast holds because initDatas fills the adapter only with MusicalEnumInGuide
                // values.
                val chosenItem = parent.getItemAtPosition(position) as MusicalEnumInGuide
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra(RETURN_DATA_KEY, chosenItem.toString())
                })
                finish()
            }
        }
    }

    private fun initDatas() {
        val listView = findViewById<ListView>(R.id.musicalListView)
        // The cast succeeds only after initViews has assigned the anonymous BaseAppListAdapter
        // subclass.
        val listAdapter = listView.adapter as BaseAppListAdapter
        listAdapter.data.apply {
            addAll(MusicalEnumInGuide.values())
        }
        listAdapter.notifyDataSetChanged()
    }

    private fun initViews() {
        val listView = findViewById<ListView>(R.id.musicalListView)
        listView.adapter = object : BaseAppListAdapter() {
            // Row height in pixels, computed on the first getView and reused for every later row;
            // 50dp at density 3 becomes 150px.
            var itemHeight = 0
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = convertView ?: LayoutInflater.from(this@MoreMusicalActivity).inflate(R.layout.list_item_musical_type, null)
                val itemData = getItem(position) as MusicalEnumInGuide
                val musicalHeaderTxt = view.findViewById<TextView>(R.id.musicalHeaderTxt)
                musicalHeaderTxt.text = itemData.getHeaderChar()
                val musicalName = view.findViewById<TextView>(R.id.musicalName)
                musicalName.text = itemData.getMusicalName()
                if (itemHeight == 0) {
                    itemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, view.resources.displayMetrics).toInt()
                }
                // Rows are inflated with a null parent, so explicit AbsListView params are set
                // here to give each row a full-width, fixed-height layout.
                view.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight)
                return view
            }
        }
    }
}
