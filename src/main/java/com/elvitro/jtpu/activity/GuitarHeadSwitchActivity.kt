/*
 * Lets the user pick a standard or an electric guitar head and stores the choice as a boolean
 * under TunSettingActivity.ELECTIC_HEAD_ENABLE in the app's sh preferences. onCreate first sizes
 * the top spacer, then reads the stored flag to show one of two checkmarks, then wires the
 * buttons. Each head button writes its value and closes the screen at once, so the choice is saved
 * without a separate confirm step.
 */
package com.elvitro.jtpu.activity

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.commonlib.statusbar.StatusBarUtil
import com.elvitro.jtpu.App
import com.elvitro.jtpu.R

class GuitarHeadSwitchActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_switch_guitar_head)
        initView()
        initData()
        initListeners()
    }

    private fun initListeners() {
        // Back only leaves the screen and writes nothing, so the stored head stays as it was.
        findViewById<FrameLayout>(R.id.backBtn).setOnClickListener { onBackPressed() }
        findViewById<LinearLayout>(R.id.standardHeadBtn).setOnClickListener {
            (application as App).sh.edit()
                .putBoolean(TunSettingActivity.ELECTIC_HEAD_ENABLE, false)
                .apply()
            finish()
        }
        findViewById<LinearLayout>(R.id.electicHeadBtn).setOnClickListener {
            (application as App).sh.edit()
                .putBoolean(TunSettingActivity.ELECTIC_HEAD_ENABLE, true).apply()
            finish()
        }
    }

    private fun initData() {
        // A missing key reads as false, so before any choice is made the standard head shows as
        // selected; exactly one of the two flag views is visible either way.
        if ((application as App).sh.getBoolean(TunSettingActivity.ELECTIC_HEAD_ENABLE, false)) {
            val electicFlagView = findViewById<ImageView>(R.id.elemicFlagView)
            electicFlagView.visibility = View.VISIBLE
            val standardFlagView = findViewById<ImageView>(R.id.standardFlagView)
            standardFlagView.visibility = View.GONE
        } else {
            val electicFlagView = findViewById<ImageView>(R.id.elemicFlagView)
            electicFlagView.visibility = View.GONE
            val standardFlagView = findViewById<ImageView>(R.id.standardFlagView)
            standardFlagView.visibility = View.VISIBLE
        }
    }

    private fun initView() {
        // Pad the top spacer by the status bar height
        val emptyView = findViewById<View>(R.id.emptyView)
        val layoutParams = emptyView.layoutParams
        // Sets the spacer's height to the status bar height, so the content begins below the
        // status bar.
        layoutParams.height = StatusBarUtil.getStatusBarHeight(this)
        emptyView.layoutParams = layoutParams
    }
}
