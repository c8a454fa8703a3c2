/*
 * Runs the tuning settings screen, and each method looks views up, so setContentView must run
 * before initViews, initListeners and initData. The shown frequency lives in the contentTxt view's
 * tag as an integer, and the reduce, add and reset handlers change the tag and then redraw the
 * text from it with "Hz". Only the left-hand mode switch is stored in the App's sh preferences.
 * The other switches only flip their selected state in the view. Opening the guitar head screen
 * for a result closes this screen when it returns.
 */
package com.elvitro.jtpu.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.elvitro.jtpu.App
import com.elvitro.jtpu.R
import com.elvitro.jtpu.consdata.MusicalGroupDataInTun

class TunSettingActivity : BaseActivity() {

    companion object {
        /**
         * Request code passed to startActivityForResult and matched again in onActivityResult.
         */
        val SWITCH_GUITAR_HEAD_CODE = 10086
        /**
         * Intent extra key whose value is JSON, parsed with TunMusicalInfoData.fromJson.
         */
        val OPTION_DATA: String = "option_data"

        /**
         * Preference key read in initData and written by the modeSwitchBtn handler.
         */
        val LEFT_MODE_ENABLE: String = "left_mode_enable" //左利手模式
        val ELECTIC_HEAD_ENABLE: String = "electic_head_enable" //电吉他模式
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tun_setting)

        initViews()
        initListeners()
        initData()
    }

    private fun initData() {
        // When nothing is stored, the switch starts unselected because the default is false.
        findViewById<ImageView>(R.id.modeSwitchActionBtn).isSelected =
            (application as App).sh.getBoolean(LEFT_MODE_ENABLE, false)

        // The title changes only when the extra is present. Otherwise the layout text stays.
        intent.getStringExtra(OPTION_DATA)?.let {
            MusicalGroupDataInTun.TunMusicalInfoData.fromJson(it).let {
                findViewById<TextView>(R.id.currentTunMusicalName).text =
                    "调音：${it.name}"
            }
        }
    }

    private fun initViews() {
    }

    private fun initListeners() {
        findViewById<FrameLayout>(R.id.reduceBtn).setOnClickListener {
            // The tag must already hold integer text from the layout or an earlier tap, or toInt
            // throws. The value is clamped at zero: a tag of 0 becomes -1 here and is stored as 0.
            var count = findViewById<TextView>(R.id.contentTxt).tag.toString().toInt() - 1
            findViewById<TextView>(R.id.contentTxt).tag = if (count <= 0) 0 else count
            findViewById<TextView>(R.id.contentTxt).text =
                (findViewById<TextView>(R.id.contentTxt).tag.toString().toInt()).toString() + "Hz"
            // Reset appears after any tap, even one that lands back on the reset value.
            findViewById<CardView>(R.id.resetBtn).visibility = View.VISIBLE
        }

        findViewById<FrameLayout>(R.id.addBtn).setOnClickListener {
            // There is no upper bound, so a tag of 441 becomes 442 and shows "442Hz".
            var count = findViewById<TextView>(R.id.contentTxt).tag.toString().toInt() + 1
            findViewById<TextView>(R.id.contentTxt).tag = count
            findViewById<TextView>(R.id.contentTxt).text =
                (findViewById<TextView>(R.id.contentTxt).tag.toString().toInt()).toString() + "Hz"
            findViewById<CardView>(R.id.resetBtn).visibility = View.VISIBLE
        }

        findViewById<CardView>(R.id.resetBtn).setOnClickListener {
            // The tag is written before the text is rebuilt, because the text is read back from
            // the tag. Then the button hides itself through it.
            findViewById<TextView>(R.id.contentTxt).tag = 441
            findViewById<TextView>(R.id.contentTxt).text =
                (findViewById<TextView>(R.id.contentTxt).tag.toString().toInt()).toString() + "Hz"

            it.visibility = View.INVISIBLE
        }

        // Like the next two switches, this one is never saved, so its state is lost when the
        // activity is recreated.
        findViewById<LinearLayout>(R.id.disableZY).setOnClickListener {
            findViewById<ImageView>(R.id.disableZYSwitch).isSelected =
                !findViewById<ImageView>(R.id.disableZYSwitch).isSelected
        }
        findViewById<LinearLayout>(R.id.localNotifycation).setOnClickListener {
            findViewById<ImageView>(R.id.localNotifycationSwitch).isSelected =
                !findViewById<ImageView>(R.id.localNotifycationSwitch).isSelected
        }
        findViewById<LinearLayout>(R.id.disableHediao).setOnClickListener {
            findViewById<ImageView>(R.id.disableHediaoSwitch).isSelected =
                !findViewById<ImageView>(R.id.disableHediaoSwitch).isSelected
        }
        findViewById<LinearLayout>(R.id.guitarSwitchBtn).setOnClickListener {
            startActivityForResult(
                Intent(
                    it.context,
                    GuitarHeadSwitchActivity::class.java
                ),
                SWITCH_GUITAR_HEAD_CODE
            )
        }
        findViewById<LinearLayout>(R.id.modeSwitchBtn).setOnClickListener {
            // The new state is flipped first and then that state is saved. apply writes in the
            // background.
            findViewById<ImageView>(R.id.modeSwitchActionBtn).isSelected =
                !findViewById<ImageView>(R.id.modeSwitchActionBtn).isSelected

            (application as App).sh.edit()
                .putBoolean(LEFT_MODE_ENABLE, findViewById<ImageView>(R.id.modeSwitchActionBtn).isSelected)
                .apply()
        }

        findViewById<FrameLayout>(R.id.backBtn).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any result code closes this screen for this request, including a cancel.
        if (requestCode == SWITCH_GUITAR_HEAD_CODE) {
            finish()
        }
    }
}
