/*
 * Shows guitar or ukulele chord diagrams through three levels of selection. The first horizontal
 * list holds chord groups from GuitarChordData or UKleleChordData. Which array it loads depends on
 * the text of the chordChangeBtn tab. Picking a first-list group fills the second list with that
 * group's groupArray. Picking a second-list group fills the ViewPager with its chordArray, one
 * diagram per page, with dots and animated arrows showing the position. State lives in
 * currentMusical, currentFirstListSelected, currentSecondListSelected, yousicianOn and
 * showGuideHand, and each rebuild must run first list, then second list, then pager. The settings
 * screen is opened for a result, and any changed setting triggers that full rebuild.
 */
package com.elvitro.jtpu.activity

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.commonlib.adapter.BaseRecyclerViewAdapter
import com.commonlib.view.TabViewGroup
import com.elvitro.jtpu.App
import com.elvitro.jtpu.ChordData
import com.elvitro.jtpu.FingerData
import com.elvitro.jtpu.R
import com.elvitro.jtpu.SoundPoolHelper
import com.elvitro.jtpu.consdata.BaseChordData
import com.elvitro.jtpu.consdata.ChordGroupData
import com.elvitro.jtpu.consdata.GuitarChordData
import com.elvitro.jtpu.consdata.UKleleChordData
import com.elvitro.jtpu.util.RecyclerviewUtil
import com.elvitro.jtpu.view.GuitarChordView
import com.elvitro.jtpu.view.UkleleChordView

class ChordActivity : BaseActivity() {

    companion object {
        /**
         * Extra key that carries currentMusical's constant name to ChordSettingActivity when the
         * settings screen is opened.
         */
        val OPTION_DATA = "option_data"
        /**
         * Request code given to startActivityForResult for the settings screen; onActivityResult
         * only acts when this code comes back.
         */
        val CHORD_SETTING_REQUEST_CODE = 10086
    }

    /**
     * Open so that initChordPagerData can subclass it with the page-building code. data drives the
     * page count and the sound button, while the pages themselves read from
     * currentSecondListSelected's chordArray, which fills data in the same order.
     */
    open class ChordAdapter : PagerAdapter() {

        val data = ArrayList<ChordData>()

        override fun getCount(): Int {
            return data.size
        }

        /**
         * instantiateItem returns the page view itself as its key, so a plain equality check
         * matches a page to its view.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

    }

    /**
     * Constant names travel as strings: toString when opening settings, and valueOf on the result.
     * Renaming a constant changes the text both sides exchange.
     */
    enum class MUSICAL_TYPE {
        GUITAR, UKLELE
    }

    /**
     * 当前选择的左侧分组
     */
    var currentFirstListSelected: ChordGroupData? = null

    /**
     * 当前选择的右侧点击组
     */
    var currentSecondListSelected: ChordGroupData? = null

    /**
     * Lazy, so the App cast and preference lookup happen at first use in onCreate, after the
     * application object is attached.
     */
    val sh: SharedPreferences by lazy {
        (application as App).sh
    }

    /** 幽思音乐点击 */
    var yousicianOn = false

    /**
     * Picks both the data source in initFirstListData and the page layout and view class in
     * instantiateItem.
     */
    var currentMusical = MUSICAL_TYPE.GUITAR

    /**
     * Mirrors the color setting. Besides FingerData.showColorInfo, it decides whether
     * guideHandView is visible.
     */
    var showGuideHand = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_chord)

        // The color flag is pushed into FingerData before any chord page is built, and read before
        // initViews shows or hides the guide hand by it. It defaults to true when never saved.
        showGuideHand = sh.getBoolean(ChordSettingActivity.CHORD_SETTING_COLOR, true)
        FingerData.showColorInfo = showGuideHand

        // initViews must run before the data steps because it creates the list adapters that the
        // init*Data steps cast and fill. The data steps then go left list, right list, pager, since
        // each depends on the one before.
        initViews()

        // Read before initChordPagerData so the first pages already get the rotation. Defaults to
        // false when never saved.
        yousicianOn = sh.getBoolean(ChordSettingActivity.CHORD_SETTING_YOUSICIAN, false)

        initFirstListData()
        initSecondListData()
        initChordPagerData()
        initListeners()

    }

    /**
     * Rebuilds one dot per pager page. A count of zero or less returns before removeAllViews, so
     * any dots from an earlier group stay in place.
     */
    private fun createTabViewByPointCount(count: Int) {
        if (count <= 0) {
            return
        }

        val tabViewGroup = this.findViewById<TabViewGroup>(R.id.tabPointView)
        tabViewGroup.removeAllViews()

        val displayMetrics = this.resources.displayMetrics

        for (i in 0 until count) {
            // Inflated with no parent. The view added below is pointView's parent, so the layout's
            // root must directly wrap pointView.
            val pointView = LayoutInflater.from(this).inflate(R.layout.view_meter_point, null).findViewById<View>(R.id.pointView)
            // Same value on every pass. At density 2.0, 12.67dp gives 25.34 and truncates to 25
            // px; the 4.67dp margin gives 9.34, so 9 px.
            val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.67F, displayMetrics).toInt()

            pointView.setBackgroundResource(R.drawable.meter_point_other_bg)

            val layoutParams = LinearLayout.LayoutParams(width, width)
            layoutParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.67F, displayMetrics).toInt()

            this.findViewById<TabViewGroup>(R.id.tabPointView).addView(pointView.parent as View, layoutParams)
        }
    }

    /**
     * 设置和弦数据
     */
    private fun initChordPagerData() {
        val chordPager = this.findViewById<ViewPager>(R.id.chordPager)
        // A fresh adapter is set on every call. Setting an adapter puts the ViewPager back on page
        // 0 without onPageSelected, which is why the dots select 0, the left arrow is hidden and
        // the right arrow is shown below.
        chordPager.adapter = object : ChordAdapter() {
            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View?)
            }

            // Inflates the layout for the current instrument. If the selected group has no
            // chordArray, the page is still added but its chord view gets no data. The two
            // branches cover both enum constants, so v is never null at the return.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                var v: View? = null

                if (currentMusical == MUSICAL_TYPE.GUITAR) {
                    v = LayoutInflater.from(container.context).inflate(R.layout.pager_guitar_chord, null)
                    if (currentSecondListSelected?.chordArray != null) {
                        val chordView = v.findViewById<GuitarChordView>(R.id.chordView)

                        // position indexes chordArray directly; this stays in range because data,
                        // which sets getCount, was copied from that same array.
                        chordView.chordData = currentSecondListSelected!!.chordArray!![position]

                        if (yousicianOn) {
                            // Posted so the rotation is applied after the view is queued on its
                            // message loop; -90 degrees turns the diagram a quarter turn
                            // counterclockwise.
                            chordView.post {
                                chordView.needRotate = yousicianOn
                                chordView.rotation = -90F
                                chordView.postInvalidate()
                            }
                        }
                    }
                } else if (currentMusical == MUSICAL_TYPE.UKLELE) {
                    v = LayoutInflater.from(container.context).inflate(R.layout.pager_uklele_chord, null)
                    if (currentSecondListSelected?.chordArray != null) {
                        val chordView = v.findViewById<UkleleChordView>(R.id.chordView)

                        chordView.chordData = currentSecondListSelected!!.chordArray!![position]

                        if (yousicianOn) {
                            chordView.post {
                                chordView.needRotate = yousicianOn
                                chordView.rotation = -90F
                                chordView.postInvalidate()
                            }
                        }
                    }
                }

                if (v != null) {
                    container.addView(v)
                }

                return v!!

            }
        }

        // With no chordArray the new adapter stays empty, and the dots and arrows keep their
        // previous state.
        if (currentSecondListSelected?.chordArray != null) {
            var chordPagerAdapter = chordPager.adapter as ChordAdapter
            chordPagerAdapter.data.clear()
            // Data is filled after the adapter is attached, so notifyDataSetChanged is what moves
            // the page count from 0 to the group's size.
            chordPagerAdapter.data.addAll(currentSecondListSelected!!.chordArray!!.asList())
            chordPagerAdapter.notifyDataSetChanged()

            createTabViewByPointCount(chordPagerAdapter.data.size)
            findViewById<TabViewGroup>(R.id.tabPointView).setSelectedStatus(0)

            val toLeftBtn = this.findViewById<ImageView>(R.id.toLeftBtn)
            toLeftBtn.clearAnimation()
            toLeftBtn.visibility = View.GONE
            findViewById<ImageView>(R.id.toRightBtn).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.toRightBtn).startAnimation(createRightAnimation())

        }
    }

    /**
     * 初始化右侧和弦组选择列表数据
     */
    private fun initSecondListData() {
        // Does nothing until a first-list group is selected. It then needs that group's groupArray
        // to be non-null and non-empty, because element 0 is taken below.
        if (currentFirstListSelected != null) {


            // The selection flag lives on the group object itself, so the old one is cleared
            // before the list switches to other groups.
            if (this.currentSecondListSelected != null) {
                this.currentSecondListSelected!!.isSelected = false
            }

            val chordSecondListAdapter = findViewById<RecyclerView>(R.id.secondList).adapter as BaseRecyclerViewAdapter
            chordSecondListAdapter.data.clear()
            chordSecondListAdapter.data.addAll(currentFirstListSelected!!.groupArray!!.asList())

            // A fresh first-list choice always starts at its first group. Callers then run
            // initChordPagerData to show that group's chords.
            currentSecondListSelected = chordSecondListAdapter.data[0] as ChordGroupData

            currentSecondListSelected!!.isSelected = true
            chordSecondListAdapter.notifyDataSetChanged()
            // Scrolls the second list back to its start so the auto-selected first item is on
            // screen.
            RecyclerviewUtil.moveToPosition(findViewById<RecyclerView>(R.id.secondList).layoutManager as LinearLayoutManager, 0)
        }
    }

    /**
     * 初始化左侧和弦选择列表数据
     */
    private fun initFirstListData() {

        // A new data object is built on each call for the current instrument.
        var chordDataTemp: BaseChordData? = null

        val chordFirstListAdapter = findViewById<RecyclerView>(R.id.firstList).adapter as BaseRecyclerViewAdapter
        // The tab's label is the only record of the sharp or flat mode. Toggling it in the
        // chordChangeBtn listener and reading it here must use the same two strings.
        val tabText = (this.findViewById<FrameLayout>(R.id.chordChangeBtn).getChildAt(0) as TextView).text.toString()

        if (currentMusical == MUSICAL_TYPE.GUITAR) {
            chordDataTemp = GuitarChordData()
        } else if (currentMusical == MUSICAL_TYPE.UKLELE) {
            chordDataTemp = UKleleChordData()
        }

        chordFirstListAdapter.data.clear()

        // A label of "b", ignoring case, loads sharpArray, and an exact "#" loads bArray. Any
        // other label leaves the list empty, and data[0] below then has nothing to return.
        if ("b".equals(tabText, true)) {
            chordFirstListAdapter.data.addAll(chordDataTemp!!.sharpArray!!.asList())
        } else if ("#" == tabText) {
            chordFirstListAdapter.data.addAll(chordDataTemp!!.bArray!!.asList())
        }

        // The first group becomes selected. initSecondListData depends on this field being set.
        currentFirstListSelected = chordFirstListAdapter.data[0] as ChordGroupData

        currentFirstListSelected!!.isSelected = true
        chordFirstListAdapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            CHORD_SETTING_REQUEST_CODE -> {
                // resultCode is not consulted. A null intent or a missing extra keeps the current
                // instrument.
                val musicTypeName = data?.getStringExtra(ChordSettingActivity.RETURN_DATA)
                var newMusicType: MUSICAL_TYPE = currentMusical
                if (musicTypeName != null) {
                    // valueOf needs an exact constant name such as "UKLELE"; any other text throws
                    // IllegalArgumentException.
                    newMusicType = MUSICAL_TYPE.valueOf(musicTypeName)
                }
                var dataChange = false
                // Both flags come from SharedPreferences rather than the returned intent, with the
                // same defaults as onCreate.
                val showGuideHandTemp = sh.getBoolean(ChordSettingActivity.CHORD_SETTING_COLOR, true)

                val yousicianOnTemp = sh.getBoolean(ChordSettingActivity.CHORD_SETTING_YOUSICIAN, false)

                if (newMusicType != currentMusical) {
                    currentMusical = newMusicType
                    dataChange = true
                }

                if (showGuideHandTemp != showGuideHand) {
                    showGuideHand = showGuideHandTemp
                    FingerData.showColorInfo = showGuideHand
                    dataChange = true
                }

                if(yousicianOnTemp != yousicianOn) {
                    yousicianOn = yousicianOnTemp
                    dataChange = true
                }

                // Any single change rebuilds all three levels, so the selection returns to the
                // first group and page 0. For example, switching from GUITAR to UKLELE with the
                // tab on "b" loads UKleleChordData's sharpArray and selects its first group, then
                // that group's first chord group, then page 0.
                if (dataChange) {
                    initFirstListData()
                    initSecondListData()
                    initChordPagerData()

                    findViewById<ImageView>(R.id.guideHandView).visibility = if (showGuideHand) View.VISIBLE else View.INVISIBLE
                }

            }
        }
    }

    private fun initListeners() {
        //播放音频监听
        findViewById<ImageView>(R.id.playSoundBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // The pager's current index is used to look up the adapter's data. Because data
                // holds the same chords as the pages, the sound matches the diagram on screen.
                SoundPoolHelper.playSound((this@ChordActivity.findViewById<ViewPager>(R.id.chordPager).adapter as ChordAdapter).data[this@ChordActivity.findViewById<ViewPager>(R.id.chordPager).currentItem].soundId)
            }

        })

        findViewById<FrameLayout>(R.id.moreMenuBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Sends the current instrument so the settings screen can show it. The choice
                // comes back through onActivityResult under CHORD_SETTING_REQUEST_CODE.
                startActivityForResult(Intent(this@ChordActivity, ChordSettingActivity::class.java).apply {
                    this.putExtra(OPTION_DATA, currentMusical.toString())
                }, CHORD_SETTING_REQUEST_CODE)
            }
        })

        findViewById<FrameLayout>(R.id.chordChangeBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Flips the label between "b" and "#": "b" in any case becomes "#", and any other
                // text becomes "b". The three-level rebuild then reloads from the new label.
                val childAt = (v as ViewGroup).getChildAt(0) as TextView

                if ("b".equals(childAt.text.toString(), true)) {
                    childAt.text = "#"
                } else {
                    childAt.text = "b"
                }

                initFirstListData()
                initSecondListData()
                initChordPagerData()
            }
        })
        findViewById<ViewPager>(R.id.chordPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Moves the highlighted dot and shows or hides each arrow. With 5 pages, page 0 hides
            // left and shows right, page 4 shows left and hides right, and page 2 shows both. With
            // a single page, 0 is both first and last.
            override fun onPageSelected(position: Int) {
                this@ChordActivity.findViewById<TabViewGroup>(R.id.tabPointView).setSelectedStatus(position)

                val chordAdapter = (this@ChordActivity.findViewById<ViewPager>(R.id.chordPager).adapter as ChordAdapter)
                if (position == 0) {
                    this@ChordActivity.findViewById<ImageView>(R.id.toLeftBtn).clearAnimation()
                    this@ChordActivity.findViewById<ImageView>(R.id.toLeftBtn).visibility = View.GONE
                } else {
                    this@ChordActivity.findViewById<ImageView>(R.id.toLeftBtn).visibility = View.VISIBLE
                    // Each time an arrow is shown, a new endless animation replaces the old one.
                    // clearAnimation before hiding stops it from running on a gone view.
                    this@ChordActivity.findViewById<ImageView>(R.id.toLeftBtn).startAnimation(createLeftAnimation())
                }

                if (position == chordAdapter.count - 1) {
                    this@ChordActivity.findViewById<ImageView>(R.id.toRightBtn).clearAnimation()
                    this@ChordActivity.findViewById<ImageView>(R.id.toRightBtn).visibility = View.GONE
                } else {
                    this@ChordActivity.findViewById<ImageView>(R.id.toRightBtn).visibility = View.VISIBLE
                    this@ChordActivity.findViewById<ImageView>(R.id.toRightBtn).startAnimation(createRightAnimation())
                }
            }

        })

        (this.findViewById<RecyclerView>(R.id.secondList).getAdapter() as BaseRecyclerViewAdapter).setOnItemClick(object : BaseRecyclerViewAdapter.OnItemClick {

            // A new group rebuilds the pager on page 0, and initChordPagerData resets the arrows to
            // match: left hidden, right shown.
            override fun itemClick(group: ViewGroup, position: Int) {
                // The flag is moved from the old group to the clicked one before the pager rebuild
                // reads currentSecondListSelected.
                var secondListAdapter = (this@ChordActivity.findViewById<RecyclerView>(R.id.secondList).getAdapter() as BaseRecyclerViewAdapter)

                this@ChordActivity.currentSecondListSelected?.isSelected = false
                this@ChordActivity.currentSecondListSelected = secondListAdapter.data[position] as ChordGroupData
                this@ChordActivity.currentSecondListSelected?.isSelected = true
                this@ChordActivity.initChordPagerData()
                // Runs after the rebuild so the list repaints with the new highlight.
                secondListAdapter.notifyDataSetChanged()
            }
        })

        (this.findViewById<RecyclerView>(R.id.firstList).getAdapter() as BaseRecyclerViewAdapter).setOnItemClick(object : BaseRecyclerViewAdapter.OnItemClick {
            // The second list must be refilled before the pager, because the pager reads the group
            // that initSecondListData selects.
            override fun itemClick(group: ViewGroup, position: Int) {
                var firstListAdapter = (this@ChordActivity.findViewById<RecyclerView>(R.id.firstList).getAdapter() as BaseRecyclerViewAdapter)

                this@ChordActivity.currentFirstListSelected?.isSelected = false
                this@ChordActivity.currentFirstListSelected = firstListAdapter.data[position] as ChordGroupData
                this@ChordActivity.currentFirstListSelected?.isSelected = true
                this@ChordActivity.initSecondListData()
                this@ChordActivity.initChordPagerData()
                firstListAdapter.notifyDataSetChanged()
            }
        })


        this.findViewById<FrameLayout>(R.id.backBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                this@ChordActivity.onBackPressed()
            }
        })
    }

    private fun initViews() {

        // Starts the right arrow bouncing at launch, because the first pager build always lands on
        // page 0.
        this.findViewById<ImageView>(R.id.toRightBtn).startAnimation(createRightAnimation())


        // also returns the RecyclerView itself, so the adapter below is set on the same list that
        // got the horizontal layout manager.
        this.findViewById<RecyclerView>(R.id.firstList).also { recyclerView ->
            val linearLayoutManager = LinearLayoutManager(this)
            linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
            recyclerView.layoutManager = linearLayoutManager;
        }.adapter = object : BaseRecyclerViewAdapter(R.layout.list_item_chord_name) {

            // Zero means not yet computed. Both sizes are worked out once, on the first holder
            // created, and reused for every later item.
            var itemWidth = 0
            var itemHeight = 0

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val baseViewHolder: BaseRecyclerViewAdapter.BaseViewHolder = super.onCreateViewHolder(parent, viewType) as BaseRecyclerViewAdapter.BaseViewHolder

                if (itemWidth == 0) {
                    val displayMetrics = parent.context.resources.displayMetrics
                    // Width is a fixed share of the screen. A 1080 px wide screen gives 1080 / 3.5
                    // = 308.57, truncated to 308 px, so about three and a half items fit.
                    itemWidth = (displayMetrics.widthPixels / 3.5F).toInt()
                    // 60dp at density 3.0 is 180 px.
                    itemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60F, displayMetrics).toInt()
                }

                // The inflated item's existing layout params object is changed and set back. This
                // assumes the item layout provides params.
                val layoutParams = baseViewHolder.itemContentView.layoutParams

                layoutParams.width = itemWidth
                layoutParams.height = itemHeight

                baseViewHolder.itemContentView.layoutParams = layoutParams

                return baseViewHolder
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)

                val baseViewHolder = holder as BaseRecyclerViewAdapter.BaseViewHolder
                // A holder with no adapter position has nothing to index into data, so binding
                // stops.
                if (baseViewHolder.adapterPosition == RecyclerView.NO_POSITION) {
                    return
                }
                val data: ChordGroupData = data[baseViewHolder.adapterPosition] as ChordGroupData
                val itemView = baseViewHolder.itemContentView as TextView;
                itemView.setText(data.groupName)
                // The selected state lets the item's background or text selector mark the chosen
                // group.
                itemView.setSelected(data.isSelected)


            }
        }

        this.findViewById<RecyclerView>(R.id.secondList).also { recyclerView ->
            val linearLayoutManager = LinearLayoutManager(this)
            linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
            recyclerView.layoutManager = linearLayoutManager;
        }.adapter = object : BaseRecyclerViewAdapter(R.layout.list_item_chord_name) {

            var itemWidth = 0
            var itemHeight = 0

            // Same sizing as the first list's adapter. The only difference is that the text is
            // also set to 20sp.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val baseViewHolder: BaseRecyclerViewAdapter.BaseViewHolder = super.onCreateViewHolder(parent, viewType) as BaseRecyclerViewAdapter.BaseViewHolder

                if (itemWidth == 0) {
                    val displayMetrics = parent.context.resources.displayMetrics
                    itemWidth = (displayMetrics.widthPixels / 3.5F).toInt()
                    itemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60F, displayMetrics).toInt()
                }

                val layoutParams = baseViewHolder.itemContentView.layoutParams

                layoutParams.width = itemWidth
                layoutParams.height = itemHeight

                baseViewHolder.itemContentView.layoutParams = layoutParams;
                (baseViewHolder.itemContentView as TextView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20F)

                return baseViewHolder
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)

                val baseViewHolder = holder as BaseRecyclerViewAdapter.BaseViewHolder
                // Same guard as the first list: a holder with no adapter position is not bound.
                if (baseViewHolder.adapterPosition == RecyclerView.NO_POSITION) {
                    return
                }

                val data: ChordGroupData = data[baseViewHolder.adapterPosition] as ChordGroupData
                val itemView = baseViewHolder.itemContentView as TextView;
                itemView.setText(data.groupName)
                itemView.setSelected(data.isSelected)
            }
        }

        // INVISIBLE rather than GONE, so the layout around it keeps the space whether or not the
        // hand shows.
        findViewById<ImageView>(R.id.guideHandView).visibility = if (showGuideHand) View.VISIBLE else View.INVISIBLE

    }

    /**
     * Swings the view 15dp to the left and back, repeating forever in reverse mode; at density 2.0
     * that is 30 px. The overshoot interpolator carries it a little past the end point each way,
     * and each call returns a new animation object.
     */
    private fun createRightAnimation(): Animation {
        val displayMetrics = this.resources.displayMetrics
        val toX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15F, displayMetrics)
        val animation = TranslateAnimation(0F, -toX, 0F, 0F)

        animation.interpolator = OvershootInterpolator()
        animation.duration = 400
        animation.repeatCount = Animation.INFINITE
        animation.repeatMode = Animation.REVERSE

        return animation
    }

    /**
     * Mirror of createRightAnimation: the same 15dp, 400 ms endless swing, but toward the right,
     * for the left arrow.
     */
    private fun createLeftAnimation(): Animation {
        val displayMetrics = this.resources.displayMetrics
        val toX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15F, displayMetrics)
        val animation = TranslateAnimation(0F, toX, 0F, 0F)

        animation.interpolator = OvershootInterpolator()
        animation.duration = 400
        animation.repeatCount = Animation.INFINITE
        animation.repeatMode = Animation.REVERSE

        return animation
    }

}
