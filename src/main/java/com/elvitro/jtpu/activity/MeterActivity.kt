/*
 * A metronome screen. The user picks a tempo from 30 to 240 with a circular control or plus/minus
 * buttons, chooses a meter from a popup menu, and starts or stops a looping click. The tempo is
 * held only as text in countTxt, and the circle's 0–100 progress is kept in step with it by a
 * linear mapping. Whenever the tempo or meter changes, refreshSleepTime turns it into the beat
 * interval in sleepTime. Playback runs in a background task that loops while loopPlayMeter is true
 * and sends each beat index to the main thread, which plays a sound and lights a dot and the
 * circle; clearing loopPlayMeter ends the loop.
 */
package com.elvitro.jtpu.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow

import com.commonlib.thread.CustomAsyncTask
import com.elvitro.jtpu.R
import com.elvitro.jtpu.SoundPoolHelper
import com.elvitro.jtpu.consdata.MeterEnum
import com.elvitro.jtpu.dialog.PopuHelper
import com.elvitro.jtpu.view.MeterPlayView
import kotlinx.android.synthetic.main.activity_meter.*

class MeterActivity : BaseActivity() {

    // Built on the first menu tap and reused for later taps.
    internal var moreMenuPopu: PopupWindow? = null

    // Created on the first start and kept; startMeterPlay executes this same instance on every
    // start.
    var playTask: CustomAsyncTask<MeterActivity?, Int?, Unit>? = null
    // The background loop checks this before each beat, so setting it false ends the loop after
    // its current sleep.
    var loopPlayMeter = false
    // While true, beats keep running and drawing, but playSound returns without a sound.
    var isPause = false
    // Chosen when the activity is constructed, from whichever meter is marked checked.
    var meterData = findSelectMeterData()
    // Milliseconds between beats, derived from the tempo text and the meter.
    var sleepTime: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meter)

        initViews()

        initListeners()

        countTxt.text = "120"
        // On the 30–240 scale, 120 is (120 - 30) / 210 * 100 ≈ 42.857 percent, so the circle
        // starts matched to the text.
        cirOptionView.refreshProgress(42.857143f)

        refreshMeterData()
    }

    override fun onResume() {
        super.onResume()
        isPause = false
    }

    override fun onPause() {
        super.onPause()
        isPause = true
    }

    override fun finish() {
        super.finish()
        // Stops the background beat loop so it does not outlive the screen.
        loopPlayMeter = false
    }

    private fun createTabViewByPointCount(count: Int) {
        // A count of zero or less leaves the existing dots in place.
        if (count <= 0) {
            return
        }

        tabView.removeAllViews()

        val displayMetrics = resources.displayMetrics
        for (index in 0..count-1) {

            // The root of the inflated layout (pointView's parent) is what gets added to tabView,
            // so each dot keeps its wrapper.
            val pointView = LayoutInflater.from(this).inflate(R.layout.view_meter_point, null).findViewById<View>(R.id.pointView)

            // The first dot marks the accented beat and is drawn larger (18.67dp) than the others
            // (12.67dp), which also get a 4.67dp left gap.
            if (index == 0) {
                val viewSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18.67f, displayMetrics).toInt()
                pointView.setBackgroundResource(R.drawable.meter_point_first_bg)
                tabView.addView(pointView.parent as View, LinearLayout.LayoutParams(viewSize, viewSize))
            } else {
                val viewSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.67f, displayMetrics).toInt()
                pointView.setBackgroundResource(R.drawable.meter_point_other_bg)
                val layoutParams = LinearLayout.LayoutParams(viewSize, viewSize)
                layoutParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.67f, displayMetrics).toInt()
                tabView.addView(pointView.parent as View, layoutParams)
            }
        }

    }

    private fun initListeners() {

        countTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                //演奏速度改变了的，就要重新计算了
                refreshSleepTime()

            }

        })

        moreMenuBtn.setOnClickListener {
            if (moreMenuPopu == null) {
                // Picking a meter replaces meterData and rebuilds the dots and the interval.
                moreMenuPopu = PopuHelper.createMeterMoreMenu(it) { data: MeterEnum ->
                    meterData = data

                    refreshMeterData()
                }
            }

            val location = IntArray(2)
            it.getLocationOnScreen(location);

            val displayMetrics = resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels;

            val rightMarginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140f, displayMetrics);
            // The popup's left edge sits 140dp from the screen's right edge, and its top sits 1dp
            // below the button.
            moreMenuPopu!!.showAtLocation(it,
                    Gravity.NO_GRAVITY, (screenWidth - rightMarginPx).toInt(),
                    (location[1] + it.height + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, displayMetrics).toInt()))


            // Opening the menu stops playback before a new meter can be chosen.
            stopMeterPlay()
        }

        meterPlayView.setOnClickListener {
            // The view's selected state also serves as the play/stop state.
            it.isSelected = !it.isSelected
            if (it.isSelected) {
                (it as MeterPlayView).viewColor = resources.getColor(R.color.color_theme)

                startMeterPlay()
            } else {
                (it as MeterPlayView).viewColor = resources.getColor(R.color.colorFFFFFF)

                stopMeterPlay()
            }
        }

        cirOptionView.progressListener = progressListener@{ _, currentProgress ->
            if (currentProgress < 0) {
                countTxt.text = "30"
                return@progressListener
            }

            if (currentProgress > 100) {
                countTxt.text = "240"

                return@progressListener
            }

            // Maps 0–100 linearly onto 30–240. For example, 50 gives 30 + 105 = 135.
            countTxt.text = (30 + 210 * (currentProgress / 100f)).toInt().toString()
        }

        addBtn.setOnClickListener {
            // The displayed text is the only record of the tempo, so it is parsed back here.
            val currentCount = countTxt.text.toString().toInt()
            if (currentCount >= 240) {
                return@setOnClickListener
            }

            val newCount = currentCount + 1

            countTxt.text = newCount.toString()

            // This is the inverse of the circle's mapping. For example, 121 gives (91 / 210) * 100
            // ≈ 43.33.
            cirOptionView.refreshProgress(((newCount - 30) / 210f) * 100f)

        }

        reduceBtn.setOnClickListener {
            val currentCount = countTxt.text.toString().toInt()
            if (currentCount <= 30) {
                return@setOnClickListener
            }

            val newCount = currentCount - 1

            countTxt.text = newCount.toString()

            cirOptionView.refreshProgress(((newCount - 30) / 210f) * 100f)
        }

        backBtn.setOnClickListener {
            onBackPressed()
        }
    }

    internal fun stopMeterPlay() {
        loopPlayMeter = false

        cirOptionView.cirColor = resources.getColor(R.color.color282828)
        // Turns off the dot that was lit when playback stopped.
        tabView.getChildAt(tabView.currentSelected).isSelected = false
        meterPlayView.isSelected = false
        meterPlayView.viewColor = resources.getColor(R.color.colorFFFFFF)
    }

    private fun startMeterPlay() {
        if (playTask == null) {
            playTask = object : CustomAsyncTask<MeterActivity?, Int?, Unit>() {

                var meterActivity: MeterActivity? = null
                val handler: Handler = Handler(Looper.getMainLooper())
                override fun doInBackground(vararg params: MeterActivity?) {

                    meterActivity = params[0]!!

                    // sleepTime is read again on every pass, so tempo changes made during playback
                    // (which also refresh it through the text watcher) apply from the next beat.
                    refreshSleepTime()

                    var count = 0
                    while (meterActivity!!.loopPlayMeter) {
                        publishProgress(count)

                        // The beat index cycles through 0 to playCount - 1. With a playCount of 4
                        // it runs 0, 1, 2, 3, 0.
                        count = (count + 1) % meterActivity!!.meterData.playCount

                        Thread.sleep(meterActivity!!.sleepTime)
                    }
                }

                override fun onProgressUpdate(vararg values: Int?) {

                    // Runs on the main thread for each published beat.
                    playSound(values[0])

                    // The circle shows its beat color, then returns to the dark color after 50 ms.
                    handler.postDelayed({
                        cirOptionView.cirColor = resources.getColor(R.color.color282828)
                    }, 50)

                    // Index 0 is the accented beat and gets the theme color; every other beat gets
                    // white.
                    if (values[0] == null || values[0] != 0) {
                        tabView.setSelectedStatus(values[0]!!)

                        cirOptionView.cirColor = resources.getColor(R.color.colorFFFFFF)
                    } else {
                        tabView.setSelectedStatus(0)

                        cirOptionView.cirColor = resources.getColor(R.color.color_theme)
                    }
                }
            }
        }

        loopPlayMeter = true
        playTask!!.execute(this)
    }

    internal fun playSound(value: Int?) {

        if (isPause) {
            return
        }

        // The same rule as the display: beat 0 gets the high sound, every other beat the low one.
        if (value == null || value != 0) {

            SoundPoolHelper.playSound(R.raw.metronome_low_sound)
        } else {

            SoundPoolHelper.playSound(R.raw.metronome_high_sound)
        }
    }

    internal fun refreshSleepTime() {

        // A meter with count 4 gives one beat every 60 / tempo seconds, and any other count halves
        // that. At tempo 120 that is 500 ms or 250 ms.
        if (meterData.count == 4) {
            sleepTime = (60.0f / countTxt.text.toString().toInt() * 1000).toLong()
        } else {
            sleepTime = (30.0f / countTxt.text.toString().toInt() * 1000).toLong()

        }
    }

    internal fun refreshMeterData() {
        // Rebuilds the dots for the meter's beats per cycle, updates its label and recomputes the
        // interval.
        createTabViewByPointCount(meterData.playCount)

        pointDescTxt.text = meterData.getDescTxt()

        refreshSleepTime()
    }

    private fun initViews() {
        val displayMetrics = resources.displayMetrics

        val cirOptionViewParentlayoutParams = cirOptionViewParent.layoutParams
        // Sizes the circle's container to the screen width minus 110dp. On a 1080px-wide screen at
        // density 3, that is 1080 - 330 = 750px.
        cirOptionViewParentlayoutParams.height = (displayMetrics.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110f, displayMetrics)).toInt()
        cirOptionViewParent.layoutParams = cirOptionViewParentlayoutParams

    }

    companion object {

        fun findSelectMeterData(): MeterEnum{
            // Returns the first meter marked checked, in enum order.
            MeterEnum.values().forEach {
                if (it.isCheck) {
                    return it
                }
            }

            // If no meter is checked, METER_4_1 is marked checked. Enum entries are shared, so
            // every later lookup sees this change.
            val defaultValue = MeterEnum.METER_4_1
            defaultValue.isCheck = true
            return defaultValue
        }
    }
}
