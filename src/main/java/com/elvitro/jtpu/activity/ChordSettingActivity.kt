/*
 * Chord settings screen with two toggles stored in shared preferences and an instrument choice
 * (GUITAR or UKLELE) handed back as an activity result. onCreate sizes the status-bar spacer,
 * wires the listeners, then restores the toggles from preferences and the instrument from the
 * launching intent. Every control ends by calling onBackPressed, which turns the tab group's
 * current index into the RETURN_DATA extra, so the result carries the instrument whichever control
 * closes the screen.
 */
package com.elvitro.jtpu.activity

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.commonlib.statusbar.StatusBarUtil
import com.commonlib.view.TabViewGroup
import com.elvitro.jtpu.App
import com.elvitro.jtpu.R

class ChordSettingActivity : BaseActivity() {

    companion object {
        /**
         * Preference keys for the two toggles; RETURN_DATA is the extra key under which
         * onBackPressed puts the chosen instrument.
         */
        val CHORD_SETTING_YOUSICIAN = "chord_setting_yousician"
        val CHORD_SETTING_COLOR = "chord_setting_color"

        val RETURN_DATA = "return_data"
    }

    /**
     * Read from the App instance on first access, once the activity is attached to its
     * application.
     */
    val sh: SharedPreferences by lazy {
        (application as App).sh
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chord_setting)
        initViews()
        initListeners()
        initData()
    }

    private fun initData() {
        // When nothing has been saved yet, colour display defaults to on and the other toggle
        // defaults to off.
        var showColor = sh.getBoolean(CHORD_SETTING_COLOR, true)
        findViewById<ImageView>(R.id.showColorSwitch).isSelected = showColor

        var yousicianOn = sh.getBoolean(CHORD_SETTING_YOUSICIAN, false)
        findViewById<ImageView>(R.id.yousicianSwitch).isSelected = yousicianOn

        if (intent != null) {
            var option = intent.getStringExtra(ChordActivity.OPTION_DATA)
            if (option != null) {
                // The extra must be the exact name of a MUSICAL_TYPE constant, such as "GUITAR";
                // any other string makes valueOf throw IllegalArgumentException. Without the
                // extra, the tab group keeps its layout default.
                var musicalType = ChordActivity.MUSICAL_TYPE.valueOf(option)
                when (musicalType) {
                    ChordActivity.MUSICAL_TYPE.GUITAR -> {
                        // Index 0 is the guitar tab and 1 the UKLELE tab, the same mapping
                        // onBackPressed reads back.
                        findViewById<TabViewGroup>(R.id.selectGroup).setSelectedStatus(0)
                        findViewById<ImageView>(R.id.groupGuitar).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.groupUklele).visibility = View.INVISIBLE
                    }
                    ChordActivity.MUSICAL_TYPE.UKLELE -> {
                        findViewById<TabViewGroup>(R.id.selectGroup).setSelectedStatus(1)
                        findViewById<ImageView>(R.id.groupGuitar).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.groupUklele).visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun initListeners() {
        findViewById<TabViewGroup>(R.id.selectGroup).setSwitchListener(object : TabViewGroup.SwitchListener {
            override fun switchSelected(tabLayout: TabViewGroup, index: Int) {
                when (index) {
                    0 -> {
                        findViewById<ImageView>(R.id.groupGuitar).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.groupUklele).visibility = View.INVISIBLE
                    }
                    1 -> {
                        findViewById<ImageView>(R.id.groupGuitar).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.groupUklele).visibility = View.VISIBLE
                    }
                }
                // Choosing a tab also closes the screen, so the new choice is returned at once.
                onBackPressed()
            }
        })
        findViewById<LinearLayout>(R.id.yousicianSwitchBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The image's selected state holds the toggle's value: flip it, save it, then
                // leave.
                findViewById<ImageView>(R.id.yousicianSwitch).isSelected = !findViewById<ImageView>(R.id.yousicianSwitch).isSelected
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                sh.edit().putBoolean(CHORD_SETTING_YOUSICIAN, findViewById<ImageView>(R.id.yousicianSwitch).isSelected).apply()
                onBackPressed()
            }
        })
        findViewById<LinearLayout>(R.id.showColorSwitchBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<ImageView>(R.id.showColorSwitch).isSelected = !findViewById<ImageView>(R.id.showColorSwitch).isSelected
                sh.edit().putBoolean(CHORD_SETTING_COLOR, findViewById<ImageView>(R.id.showColorSwitch).isSelected).apply()
                onBackPressed()
            }
        })
        findViewById<FrameLayout>(R.id.backBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
    }

    private fun initViews() {
        val emptyView = findViewById<View>(R.id.emptyView)
        val layoutParams = emptyView.layoutParams
        // Makes the spacer exactly as tall as the status bar so the content starts below it.
        layoutParams.height = StatusBarUtil.getStatusBarHeight(this)
        emptyView.layoutParams = layoutParams
    }

    override fun onBackPressed() {
        val intent = Intent()

        // An index other than 0 or 1 leaves the intent without RETURN_DATA, but the result is
        // still RESULT_OK.
        when (findViewById<TabViewGroup>(R.id.selectGroup).currentSelected) {
            0 -> {
                intent.putExtra(RETURN_DATA, ChordActivity.MUSICAL_TYPE.GUITAR.toString())
            }
            1 -> {
                intent.putExtra(RETURN_DATA, ChordActivity.MUSICAL_TYPE.UKLELE.toString())
            }
        }
        setResult(Activity.RESULT_OK, intent)
        super.onBackPressed()
    }
}
