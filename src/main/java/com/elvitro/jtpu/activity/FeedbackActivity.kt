/*
 * Feedback form that requires both fields to be filled, then shows a modal progress dialog. After
 * a random pause on the main looper it hides the dialog, shows a thank-you toast and closes.
 */
package com.elvitro.jtpu.activity

import android.app.ProgressDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.commonlib.statusbar.StatusBarUtil
import com.elvitro.jtpu.R

class FeedbackActivity : BaseActivity() {

    /**
     * Created lazily by showLoading and reused on later submissions.
     */
    var dialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed_back)

        initViews()
        initListeners()

    }

    private fun initListeners() {
        findViewById<TextView>(R.id.submitBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Content is checked first, so when both fields are empty only the content prompt
                // appears; whitespace-only text counts as filled.
                if (TextUtils.isEmpty(findViewById<EditText>(R.id.feedbackContent).text.toString())) {
                    Toast.makeText(this@FeedbackActivity, "请输入您的建议", Toast.LENGTH_SHORT).show()
                    return
                }

                if (TextUtils.isEmpty(findViewById<EditText>(R.id.phoneTxt).text.toString())) {
                    Toast.makeText(this@FeedbackActivity, "请输入您的联系方式", Toast.LENGTH_SHORT).show()
                    return
                }

                showLoading()

                // The delay is 500 plus a whole number from 0 to 999, giving 500 to 1499 ms; for
                // example, Math.random() = 0.42 gives 500 + 420 = 920 ms.
                Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                    override fun run() {
                        hideLoading()
                        Toast.makeText(this@FeedbackActivity, "感谢您的反馈", Toast.LENGTH_SHORT).show()
                        onBackPressed()
                    }
                }, (500 + (Math.random() * 1000).toInt()).toLong())
            }
        })

        findViewById<FrameLayout>(R.id.backBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
    }

    fun showLoading() {
        if (null == dialog) {
            dialog = ProgressDialog(this)
            // A touch outside the dialog does not dismiss it, so the user waits for the delayed
            // callback.
            dialog?.setCanceledOnTouchOutside(false)
        }
        dialog?.show()
    }

    fun hideLoading() {
        // Nothing to dismiss if showLoading never ran.
        if (dialog == null) {
            return
        }

        dialog?.dismiss()
    }

    private fun initViews() {
        val emptyView = findViewById<View>(R.id.emptyView)
        val layoutParams = emptyView.layoutParams
        layoutParams.height = StatusBarUtil.getStatusBarHeight(this)
        emptyView.layoutParams = layoutParams
    }
}
