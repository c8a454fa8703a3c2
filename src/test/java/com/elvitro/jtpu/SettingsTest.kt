/*
 * Each test opens the settings page of MainActivity the same way, taps rows, and reads what was
 * started or shown from Robolectric shadows. Every started activity is built by hand from its
 * recorded intent, because Robolectric only records it. The feedback test follows the customer
 * service dialog into the form and advances the main looper's clock to time the loading dialog.
 * The cache test seeds files before the page is built, so the size is read from them, and the last
 * test checks the agreement and about screens.
 */
package com.elvitro.jtpu

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView

import com.elvitro.common.activity.ArticleBrowserActivity
import com.elvitro.common.view.CustomerServiceDialog
import com.elvitro.common.view.PrivacyDialog
import com.elvitro.jtpu.activity.AboutActivity
import com.elvitro.jtpu.activity.FeedbackActivity
import com.elvitro.jtpu.activity.MainActivity

import java.io.File
import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    /** Starts the app and taps the settings tab. */
    private fun openSettings(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        mainLooper.idle()
        // Leaves aside the microphone request that the tuner page makes at start.
        shadowOf(main).clearNextStartedActivities()
        // The settings tab is page 2 of the content pager, as MainActivityTest checks.
        main.findViewById<RadioButton>(R.id.rb_setting).performClick()
        mainLooper.idle()
        return main
    }

    @Test
    fun feedbackThroughCustomerServiceDialog() {
        val main = openSettings()
        val serviceRow = main.findViewById<View>(R.id.yhfkBtn)

        // Closing the dialog starts nothing; the next tap shows the same dialog again.
        serviceRow.performClick()
        // The cast fails the test if the latest dialog is of another type.
        val dialog = ShadowDialog.getLatestDialog() as CustomerServiceDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.closeBtn).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(null, shadowOf(main).nextStartedActivity)
        serviceRow.performClick()
        // The same instance comes back, so the row reuses its dialog instead of making a new one.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertTrue(dialog.isShowing)

        dialog.findViewById<View>(R.id.feedbackBtn).performClick()
        assertFalse(dialog.isShowing)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(FeedbackActivity::class.java.name, intent.component!!.className)
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java, intent).setup().get()
        val submit = feedback.findViewById<View>(R.id.submitBtn)

        // Content is checked before contact details: each incomplete submit only toasts, shows no
        // loading dialog and leaves the screen open.
        submit.performClick()
        assertEquals("请输入您的建议", ShadowToast.getTextOfLatestToast())
        feedback.findViewById<EditText>(R.id.feedbackContent).setText("希望增加更多乐器")
        submit.performClick()
        assertEquals("请输入您的联系方式", ShadowToast.getTextOfLatestToast())
        assertEquals(null, feedback.dialog)
        assertFalse(feedback.isFinishing)

        feedback.findViewById<EditText>(R.id.phoneTxt).setText("13800000000")
        submit.performClick()
        assertTrue(feedback.dialog!!.isShowing)
        // The loading dialog stays at least 500 ms and less than 1500 ms.
        mainLooper.idleFor(Duration.ofMillis(499))
        assertTrue(feedback.dialog!!.isShowing)
        assertFalse(feedback.isFinishing)
        // 499 + 1000 = 1499 ms in all, so the dialog must have closed before 1500 ms; then the
        // thanks toast is shown and the screen finishes.
        mainLooper.idleFor(Duration.ofMillis(1000))
        assertFalse(feedback.dialog!!.isShowing)
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast())
        assertTrue(feedback.isFinishing)
    }

    @Test
    fun cacheSizeCountsBothFoldersAndClears() {
        val app = RuntimeEnvironment.getApplication()
        // 1024 KiB here plus 512 KiB in a nested folder of the external cache: 1572864 bytes /
        // 1048576 = 1.5, so "1.5MB" holds only if both folders and their subfolders are counted.
        File(app.cacheDir, "a.bin").writeBytes(ByteArray(1024 * 1024))
        val externalSub = File(app.externalCacheDir, "sub").apply { mkdirs() }
        File(externalSub, "b.bin").writeBytes(ByteArray(512 * 1024))

        val main = openSettings()
        val sizeTxt = main.findViewById<TextView>(R.id.cacheSizeTxt)
        assertEquals("1.5MB", sizeTxt.text.toString())

        main.findViewById<View>(R.id.clearCacheBtn).performClick()
        assertEquals("0K", sizeTxt.text.toString())
        // Both folders must still exist, with every file and the sub folder removed; listFiles()
        // returning null would throw here.
        assertEquals(0, app.cacheDir.listFiles()!!.size)
        assertEquals(0, app.externalCacheDir!!.listFiles()!!.size)
    }

    @Test
    fun agreementsAndAboutOpenTheirScreens() {
        val main = openSettings()
        val agreements = listOf(
            Triple(R.id.ll_yinsi_xieyi, "服务协议", PrivacyDialog.PRIVACY_AGREEMENT),
            Triple(R.id.ll_user_xieyi, "用户协议", PrivacyDialog.USER_AGREEMENT)
        )
        for ((rowId, title, url) in agreements) {
            main.findViewById<View>(rowId).performClick()
            // Built from the intent the row started, so the title and page can come only from that
            // intent.
            val browser = Robolectric.buildActivity(
                ArticleBrowserActivity::class.java, shadowOf(main).nextStartedActivity
            ).setup().get()
            assertEquals(title, browser.findViewById<TextView>(R.id.titleTxt).text.toString())
            assertEquals(url, shadowOf(browser.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
            // The address names a page the app ships, so it opens without a network.
            val page = browser.assets.open(url.removePrefix("file:///android_asset/"))
                .bufferedReader().use { it.readText() }
            assertTrue(page.contains(title))
            browser.findViewById<View>(R.id.backBtn).performClick()
            // The back button finishes the browser; the loop then moves to the next row.
            assertTrue(browser.isFinishing)
        }

        main.findViewById<View>(R.id.ll_about).performClick()
        val about = Robolectric.buildActivity(
            AboutActivity::class.java, shadowOf(main).nextStartedActivity
        ).setup().get()
        // The name shown must match the app_name string resource.
        assertEquals(
            about.getString(R.string.app_name),
            about.findViewById<TextView>(R.id.appNameTxt).text.toString()
        )
        // versionName declared in the manifest
        assertEquals("版本 1.0", about.findViewById<TextView>(R.id.versionTxt).text.toString())
    }
}
