/*
 * Two Robolectric tests. One starts the launcher activity and checks that each bottom tab moves
 * the content pager and sets TunFragment's shared pause flag. The other feeds MonitorApplication
 * start and stop callbacks by hand and checks when it reports a return to the front.
 */
package com.elvitro.jtpu

import android.os.Looper
import android.widget.RadioButton
import com.commonlib.view.TabViewPager
import com.elvitro.jtpu.activity.MainActivity
import com.elvitro.jtpu.fragment.TunFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherStartsOnTunerAndTabsSwitchPagesAndPause() {
        val app = RuntimeEnvironment.getApplication() as App
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val pager = activity.findViewById<TabViewPager>(R.id.contentPager)
        // The tuner is page 1 and starts unpaused; rb_tool maps to page 0 and rb_setting to page
        // 2, and the flag is set whenever the pager leaves page 1.
        assertEquals(1, pager.currentItem)
        assertFalse(TunFragment.pause)

        activity.findViewById<RadioButton>(R.id.rb_tool).performClick()
        assertEquals(0, pager.currentItem)
        assertTrue(TunFragment.pause)
        activity.findViewById<RadioButton>(R.id.rb_setting).performClick()
        assertEquals(2, pager.currentItem)
        assertTrue(TunFragment.pause)
        activity.findViewById<RadioButton>(R.id.rb_yin).performClick()
        assertEquals(1, pager.currentItem)
        assertFalse(TunFragment.pause)
    }

    @Test
    fun backgroundToFrontIsReportedOnlyOnReturnAndNotForIgnoredActivities() {
        val fronts = mutableListOf<android.app.Activity?>()
        var ignore = false
        val monitor = object : MonitorApplication() {
            override fun appBackgroundToFront(activity: android.app.Activity?) { fronts += activity }
            override fun onFrontIgnore(activity: android.app.Activity?) = ignore
        }
        // Only built, never created: the monitor's callbacks are called directly below, so no real
        // lifecycle is involved.
        val a = Robolectric.buildActivity(MainActivity::class.java).get()
        val b = Robolectric.buildActivity(MainActivity::class.java).get()
        monitor.onActivityStarted(a)
        monitor.onActivityStarted(b)
        // With b still started, stopping a reports nothing; only after both stop does starting a
        // count as coming back, and once ignore is true a later start of b is not reported.
        monitor.onActivityStopped(a)
        assertEquals(listOf<Any>(), fronts)
        monitor.onActivityStopped(b)
        monitor.onActivityStarted(a)
        assertEquals(listOf(a), fronts)
        monitor.onActivityStopped(a)
        ignore = true
        monitor.onActivityStarted(b)
        assertEquals(listOf(a), fronts)
    }
}
