/*
 * Settings screen that shows the current cache size and wires each row to an action: the customer
 * service dialog, clearing the cache, an update check, the agreement pages in an in-app browser,
 * and the about screen. Both initData and initListeners call requireView(). That call throws
 * before the view exists, so both run from onViewCreated.
 */
package com.elvitro.jtpu.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.elvitro.common.activity.ArticleBrowserActivity
import com.elvitro.common.view.CustomerServiceDialog
import com.elvitro.common.view.PrivacyDialog
import com.elvitro.jtpu.R
import com.elvitro.jtpu.activity.AboutActivity
import com.elvitro.jtpu.util.DataCleanManagerUtils2
import com.tencent.bugly.beta.Beta

class SettingsFragment : BaseFragment() {

    /**
     * Created on the first tap and reused afterwards, so repeated taps show the same dialog
     * instance.
     */
    private var customerServiceDialog: CustomerServiceDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without a container, so the XML layout params on the layout root are not
        // applied.
        return LayoutInflater.from(activity).inflate(R.layout.fragment_settings, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
        initListeners()
    }


    private fun initListeners() {

        requireView().findViewById<LinearLayout>(R.id.yhfkBtn).setOnClickListener {
            if(customerServiceDialog == null) {
                customerServiceDialog = this@SettingsFragment.activity?.let { CustomerServiceDialog(it) }
            }
            // Shows the dialog only when it is not already visible, so a tap on an open dialog
            // does nothing.
            if(!customerServiceDialog!!.isShowing) {
                customerServiceDialog!!.show()
            }
        }

        requireView().findViewById<LinearLayout>(R.id.clearCacheBtn).setOnClickListener {
            // After clearing, the label is recomputed with getTotalCacheSize instead of being set
            // to zero, so it shows whatever size remains.
            DataCleanManagerUtils2.clearAllCache(it.context)
            requireView().findViewById<TextView>(R.id.cacheSizeTxt).text = DataCleanManagerUtils2.getTotalCacheSize(activity)
        }

        requireView().findViewById<LinearLayout>(R.id.checkUpdateBtn).setOnClickListener {
            Beta.checkUpgrade();
        }

        //隐私协议
        requireView().findViewById<LinearLayout>(R.id.ll_yinsi_xieyi).setOnClickListener {
            // Opens the agreement page chosen by the PrivacyDialog constant, with a fixed title
            // string.
            ArticleBrowserActivity.openBrowserActicity(
                activity,
                PrivacyDialog.PRIVACY_AGREEMENT,
                "服务协议"
            )
        }

        //用户协议
        requireView().findViewById<LinearLayout>(R.id.ll_user_xieyi).setOnClickListener {
            ArticleBrowserActivity.openBrowserActicity(
                activity,
                PrivacyDialog.USER_AGREEMENT,
                "用户协议"
            )
        }

        //关于我们
        requireView().findViewById<LinearLayout>(R.id.ll_about).setOnClickListener {
            startActivity(Intent(activity, AboutActivity::class.java))
        }
    }

    /**
     * Sets the cache label once, when the view is created. Afterwards, only the clear-cache button
     * refreshes it.
     */
    private fun initData() {
        requireView().findViewById<TextView>(R.id.cacheSizeTxt).text =
            DataCleanManagerUtils2.getTotalCacheSize(activity)
    }


}
