/*
 * Lets the user pick a musical entry, either from a short list of recent picks or by opening a
 * group, and returns the chosen entry's JSON to the caller as a result. onCreate installs both
 * list adapters first, then the click listeners, then the data, and the later steps rely on that
 * order. The recent list is stored as a JSON array of per-entry JSON strings under
 * RECENT_MUSICAL_DATA in the application's sh. recentListSelectItem updates that array on every
 * pick. Picking a group starts TunMusicalChooseActivity for a result, and onActivityResult passes
 * its choice back up the same way a recent pick does.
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
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.commonlib.adapter.BaseAppListAdapter
import com.commonlib.view.MyListView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvitro.jtpu.App
import com.elvitro.jtpu.R
import com.elvitro.jtpu.consdata.MusicalGroupDataInTun
import com.elvitro.jtpu.consdata.MusicalGroupDataInTun.TunMusicalInfoData

class TunMusicalTypeChooseActivity : BaseActivity() {

    companion object {
        /**
         * Key under which the recent list is stored in the application's sh.
         */
        const val RECENT_MUSICAL_DATA = "recent_musical_data"
        /**
         * Extra key used both for the result this screen returns and for the result it reads back
         * from TunMusicalChooseActivity.
         */
        val RETURN_DATA = "return_data"
        /**
         * Request code that onActivityResult checks before it handles a returned choice.
         */
        val CHOOSE_MUSICAL_CODE = 10086
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tun_musical_type_choose)
        // initViews must run first: initListeners and initDatas cast each list's adapter to
        // BaseAppListAdapter, and the adapter would not be set yet.
        initViews()
        initListeners()
        initDatas()
    }

    private fun initDatas() {
        val recentChooseList: MyListView = findViewById(R.id.recentChooseList)
        val recentAdapter = recentChooseList.adapter as BaseAppListAdapter
        // A null string means nothing has been saved yet, so the recent adapter is left empty.
        val recentMusicStr = (application as App).sh.getString(RECENT_MUSICAL_DATA, null)
        if (recentMusicStr != null) {
            val listType = object : TypeToken<List<String>>() {}.type
            val listData: List<String> = Gson().fromJson(recentMusicStr, listType)
            // The stored value is a list of strings, and each one is parsed again with
            // TunMusicalInfoData.fromJson, because recentListSelectItem saves entries in that
            // nested form.
            recentAdapter.data.clear()
            listData.forEach {
                recentAdapter.data.add(TunMusicalInfoData.fromJson(it))
            }
            recentAdapter.notifyDataSetChanged()
        }
        // The parent container, not just the list, is hidden when there are no recent entries.
        findViewById<MyListView>(R.id.recentChooseList).parent.let {
            (it as ViewGroup).visibility = if (recentAdapter.data.isEmpty()) View.GONE else View.VISIBLE
        }

        val allTypeList: MyListView = findViewById(R.id.allTypeList)
        val allTypeAdapter = allTypeList.adapter as BaseAppListAdapter
        val tunMusical = MusicalGroupDataInTun.values()
        allTypeAdapter.data.addAll(tunMusical.asList())
        allTypeAdapter.notifyDataSetChanged()
    }

    private fun initListeners() {
        findViewById<MyListView>(R.id.recentChooseList).apply {
            // A recent pick moves that entry to the front of the saved list, returns its JSON with
            // RESULT_OK and closes this screen.
            onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                val recentChooseList: MyListView = this@TunMusicalTypeChooseActivity.findViewById(R.id.recentChooseList)
                val recentAdapter = recentChooseList.adapter as BaseAppListAdapter
                val musicData = recentAdapter.data[position] as TunMusicalInfoData
                recentListSelectItem(musicData)
                val intent = Intent()
                intent.putExtra(RETURN_DATA, musicData.toJson())
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        findViewById<MyListView>(R.id.allTypeList).apply {
            // A group pick passes groupInfo.toString() as OPTION_DATA and waits for the result in
            // onActivityResult.
            this.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                val allTypeList: MyListView = this@TunMusicalTypeChooseActivity.findViewById(R.id.allTypeList)
                val adapter = allTypeList.adapter as BaseAppListAdapter
                val groupInfo = adapter.getItem(position) as MusicalGroupDataInTun
                val intent = Intent(this@TunMusicalTypeChooseActivity, TunMusicalChooseActivity::class.java)
                intent.putExtra(TunMusicalChooseActivity.OPTION_DATA, groupInfo.toString())
                this@TunMusicalTypeChooseActivity.startActivityForResult(intent, CHOOSE_MUSICAL_CODE)
            }
        }

        findViewById<FrameLayout>(R.id.backBtn).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Removes any entry with the same musicalId, clears every selection flag, keeps at most three
     * entries, puts the new item selected at index 0, then saves the whole list. Example: [A,B,C]
     * and picking B gives [A,C] after removal, then [B,A,C]; picking D drops C and gives [D,A,B].
     */
    private fun recentListSelectItem(itemData: TunMusicalInfoData) {
        val recentChooseList: MyListView = findViewById(R.id.recentChooseList)
        val recentAdapter = recentChooseList.adapter as BaseAppListAdapter
        // With an empty list there is nothing to dedupe or trim, so the item is added selected.
        if (recentAdapter.data.isEmpty()) {
            itemData.isSelected = true
            recentAdapter.data.add(itemData)
        } else {
            val iterator = recentAdapter.data.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next() as TunMusicalInfoData
                if (entry.musicalId == itemData.musicalId) {
                    iterator.remove()
                }
                entry.isSelected = false
            }
            // Keeps the list at three entries. With three, the oldest (last) entry is dropped before
            // the new item goes in at index 0.
            if (recentAdapter.data.size == 3) {
                recentAdapter.data.removeAt(recentAdapter.data.size - 1)
            }
            itemData.isSelected = true
            recentAdapter.data.add(0, itemData)
        }
        // Each entry is turned into its own JSON string, and then the string list is encoded as a
        // JSON array, the form initDatas expects.
        val recentMusicData = mutableListOf<String>()
        recentAdapter.data.forEach {
            recentMusicData.add((it as TunMusicalInfoData).toJson())
        }
        val listDataJson = Gson().toJson(recentMusicData)
        (application as App).sh.edit().putString(RECENT_MUSICAL_DATA, listDataJson).apply()
        recentAdapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == CHOOSE_MUSICAL_CODE) {
            // Uses !! on both the intent and the extra, so a RESULT_OK with no RETURN_DATA throws
            // a NullPointerException.
            val musicJson = data!!.getStringExtra(RETURN_DATA)
            recentListSelectItem(TunMusicalInfoData.fromJson(musicJson!!))
            val intent = Intent()
            intent.putExtra(RETURN_DATA, musicJson)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Installs two anonymous adapters. Both reuse convertView and rebuild its contents for each
     * position.
     */
    private fun initViews() {
        findViewById<MyListView>(R.id.recentChooseList).apply {
            adapter = object : BaseAppListAdapter() {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val cView = if (convertView == null) {
                        val inflater = LayoutInflater.from(parent!!.context)
                        inflater.inflate(R.layout.list_item_musical_recent, null)
                    } else convertView

                    // The display metrics convert the dp and sp sizes below to pixels, which
                    // setPadding and AbsoluteSizeSpan expect.
                    val rMetrics = parent!!.context.resources.displayMetrics
                    val data = getItem(position) as TunMusicalInfoData
                    cView.findViewById<TextView>(R.id.musicalNameTxt).let { txtView ->
                        txtView.text = data.name
                    }
                    cView.findViewById<ImageView>(R.id.selectedFlag).let { flagView ->
                        flagView.visibility = if (data.isSelected) View.VISIBLE else View.GONE
                    }
                    val yinfuGroup = cView.findViewById<LinearLayout>(R.id.yinfuGroup)
                    // A recycled row still holds the chord views of its previous item, so they are
                    // cleared before new ones are added.
                    yinfuGroup.removeAllViews()

                    val textVerticalPadding = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 3f,
                        rMetrics
                    ).toInt()
                    if (data.musicalId == 7) {// chords shown without separators
                        val textPadding = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 5f,
                            rMetrics
                        ).toInt()
                        // Converted to pixels because the one-argument AbsoluteSizeSpan takes
                        // pixels. With a scaled density of 2, 7sp becomes 14 px.
                        val sp = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_SP, 7f,
                            rMetrics
                        ).toInt()
                        data.chords.forEach {
                            val textView = TextView(parent.context)
                            textView.setTextColor(Color.WHITE)
                            textView.setBackgroundColor(
                                yinfuGroup.resources.getColor(R.color.color3B3D3C)
                            )
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14f)
                            val ss = SpannableString(it.yingao)
                            // Shrinks only the second character of yingao to the smaller size. A
                            // yingao shorter than two characters makes setSpan throw.
                            ss.setSpan(AbsoluteSizeSpan(sp),1,2,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            textView.text = ss
                            textView.setPadding(textPadding,textVerticalPadding,textPadding,textVerticalPadding)
                            yinfuGroup.addView(textView)
                        }
                    } else {
                        // Separators go only between chords. For three chords, indices 0 to 2 get
                        // separators after 0 and 1, giving five child views. With no chords, the
                        // range 0..-1 is empty and nothing is added.
                        val validIndex = data.chords.size - 1
                        val expPadding = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 8f,
                            rMetrics
                        ).toInt()
                        // toInt truncates, so 1.2dp gives 1 px at density 1 and 1.8 rounds down to
                        // 1 px at density 1.5.
                        val expWidth = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 1.2f,
                            rMetrics
                        ).toInt()
                        val sp = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_SP, 7f,
                            rMetrics
                        ).toInt()
                        for (i in 0 .. validIndex) {
                            val textView = TextView(parent.context)
                            textView.setTextColor(Color.WHITE)
                            textView.setBackgroundColor(
                                yinfuGroup.resources.getColor(R.color.color3B3D3C)
                            )
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14f)
                            val ss = SpannableString(data.chords[i].yingao)
                            ss.setSpan(AbsoluteSizeSpan(sp),1,2,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            textView.text = ss
                            textView.setPadding(expPadding,textVerticalPadding,expPadding,textVerticalPadding)
                            yinfuGroup.addView(textView)
                            if (i != validIndex) {
                                val expView = View(parent.context)
                                expView.setBackgroundColor(Color.BLACK)
                                // A separator stretches to the row's height and uses the truncated
                                // width.
                                yinfuGroup.addView(expView,LinearLayout.LayoutParams(expWidth,LinearLayout.LayoutParams.MATCH_PARENT))
                            }
                        }
                    }
                    return cView
                }
            }
        }
        findViewById<MyListView>(R.id.allTypeList).apply {
            adapter = object : BaseAppListAdapter() {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val cView = if (convertView == null) {
                        val inflater = LayoutInflater.from(parent!!.context)
                        inflater.inflate(R.layout.list_item_all_type, null)
                    } else convertView

                    // Each row shows the group's groupChar as a marker and groupName as its title.
                    val data = getItem(position) as MusicalGroupDataInTun
                    cView.findViewById<TextView>(R.id.flagTxt).let { txtView ->
                        txtView.text = data.groupChar
                    }
                    cView.findViewById<TextView>(R.id.typeNameTxt).let { txtView ->
                        txtView.text = data.groupName
                    }
                    // Rows are set to 70dp high, for example 210 px at density 3. This replaces
                    // the layout params, since inflating with a null root ignores the item
                    // layout's own root layout attributes.
                    cView.layoutParams = AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 70f,
                            parent!!.context.resources.displayMetrics
                        ).toInt()
                    )
                    return cView
                }
            }
        }
    }
}
