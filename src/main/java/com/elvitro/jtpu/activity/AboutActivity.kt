/*
 * Fills the about screen: a top spacer as tall as the status bar, a back button, and the app's
 * label and version name read from the package manager.
 */
package com.elvitro.jtpu.activity

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.commonlib.statusbar.StatusBarUtil
import com.elvitro.jtpu.R

/**
 * Shows the app's name and version as the package declares them.
 */
class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        // Pad the top spacer by the status bar height
        val emptyView = findViewById<View>(R.id.emptyView)
        val layoutParams = emptyView.layoutParams
        // getStatusBarHeight gives 0 when the system has no such dimension, which collapses the
        // spacer.
        layoutParams.height = StatusBarUtil.getStatusBarHeight(this)
        emptyView.layoutParams = layoutParams

        findViewById<FrameLayout>(R.id.backBtn).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.appNameTxt).text = packageManager.getApplicationLabel(applicationInfo)
        // Flags 0 asks for no extra package data, since only versionName is read.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.versionTxt).text = "版本 $versionName"
    }
}
