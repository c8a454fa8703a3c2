/*
 * A dialog without a title bar with two buttons: one closes it and opens the feedback screen from
 * the owning activity, the other only closes it.
 */
package com.elvitro.common.view

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window

import com.elvitro.jtpu.R
import com.elvitro.jtpu.activity.FeedbackActivity

/**
 * Customer service: offers the feedback screen and a button to close the dialog.
 */
class CustomerServiceDialog(private val activity: Activity) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView; once content is set, the
        // request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_customer_service)

        findViewById<View>(R.id.feedbackBtn).setOnClickListener {
            dismiss()
            activity.startActivity(Intent(activity, FeedbackActivity::class.java))
        }
        findViewById<View>(R.id.closeBtn).setOnClickListener { dismiss() }
    }
}
