package com.elvitro.jtpu

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.commonlib.view.TabViewGroup
import com.elvitro.jtpu.activity.MainActivity
import com.elvitro.jtpu.activity.MeterActivity
import com.elvitro.jtpu.consdata.MeterEnum
import com.elvitro.jtpu.view.CirOptionView
import com.elvitro.jtpu.view.MeterPlayView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeterTest {
    private val high = R.raw.metronome_high_sound
    private val low = R.raw.metronome_low_sound
    private var meter: MeterActivity? = null

    /** The meter choice lives on the enum constants, which outlive a test. */
    @Before
    fun clearMeterChoice() {
        MeterEnum.values().forEach { it.isCheck = false }
    }

    /** finish() clears loopPlayMeter, so no beat loop outlives its test. */
    @After
    fun finishMeter() {
        meter?.finish()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until done() holds; fails after ms milliseconds instead of hanging. */
    private fun waitUntil(ms: Long = 4000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            idle()
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(5)
        }
    }

    /** The tool tab (page 0) of the launcher, then its metronome button, as a user does. */
    private fun openMeter(): MeterActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Leaves aside the microphone request that the tuner page makes at start.
        shadowOf(main).clearNextStartedActivities()
        (main.findViewById<RadioGroup>(R.id.navTab).getChildAt(0) as RadioButton).performClick()
        idle()
        main.findViewById<View>(R.id.meterBtn).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(MeterActivity::class.java.name, intent.component!!.className)
        meter = Robolectric.buildActivity(MeterActivity::class.java, intent).setup().get()
        idle()
        return meter!!
    }

    /** Opens the menu and taps the meter's row (rows follow the enum's order). */
    private fun chooseMeter(activity: MeterActivity, meterEnum: MeterEnum): ListView {
        activity.findViewById<View>(R.id.moreMenuBtn).performClick()
        idle()
        val popu = activity.moreMenuPopu!!
        assertTrue(popu.isShowing)
        val list = popu.contentView as ListView
        list.performItemClick(null, meterEnum.ordinal, meterEnum.ordinal.toLong())
        idle()
        assertFalse(popu.isShowing)
        return list
    }

    private fun selectedDots(activity: MeterActivity): List<Int> {
        val dots = activity.findViewById<TabViewGroup>(R.id.tabView)
        return (0 until dots.childCount).filter { dots.getChildAt(it).isSelected }
    }

    @Test
    fun playFromToolTabAccentsFirstBeatDotsFollowAndStopClears() {
        val activity = openMeter()
        chooseMeter(activity, MeterEnum.METER_8_6)
        // Robolectric never completes a SoundPool load: register both sounds as loaded, as they
        // are on a device after their first play.
        listOf(high, low).forEach {
            SoundPoolHelper.soundMap[it] = SoundPoolHelper.soundPool.load(activity, it, 1)
        }
        val pool = shadowOf(SoundPoolHelper.soundPool)
        pool.clearPlayed()
        fun highs() = pool.getResourcePlaybacks(high).size
        fun lows() = pool.getResourcePlaybacks(low).size
        val theme = activity.resources.getColor(R.color.color_theme)
        val white = activity.resources.getColor(R.color.colorFFFFFF)
        val dial = activity.findViewById<CirOptionView>(R.id.cirOptionView)
        val play = activity.findViewById<MeterPlayView>(R.id.meterPlayView)

        play.performClick()
        assertEquals(theme, play.viewColor)
        waitUntil { highs() + lows() >= 1 }
        assertEquals(1, highs())
        assertEquals(0, lows())
        assertEquals(listOf(0), selectedDots(activity))
        assertEquals(theme, dial.cirColor)

        waitUntil { lows() >= 2 }
        assertEquals(1, highs())
        assertEquals(listOf(lows()), selectedDots(activity))
        assertEquals(white, dial.cirColor)

        // Six beats a bar: the seventh is the accent again.
        waitUntil { highs() == 2 }
        assertEquals(5, lows())
        assertEquals(listOf(0), selectedDots(activity))

        play.performClick()
        idle()
        assertFalse(activity.loopPlayMeter)
        assertEquals(white, play.viewColor)
        val heard = highs() + lows()
        val end = System.currentTimeMillis() + 600
        while (System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
        assertEquals(heard, highs() + lows())
        assertEquals(listOf<Int>(), selectedDots(activity))

        // The loop has ended; the same task runs again from the accent.
        play.performClick()
        waitUntil { highs() == 3 }
        assertEquals(listOf(0), selectedDots(activity))
    }

    @Test
    fun meterMenuSetsDotsTextAndHalvesIntervalForEighths() {
        val activity = openMeter()
        val dots = activity.findViewById<TabViewGroup>(R.id.tabView)
        val desc = activity.findViewById<TextView>(R.id.pointDescTxt)
        assertEquals(1, dots.childCount)
        assertEquals("1/4", desc.text.toString())

        chooseMeter(activity, MeterEnum.METER_4_4)
        assertEquals(4, dots.childCount)
        assertEquals("4/4", desc.text.toString())
        assertEquals(500L, activity.sleepTime)

        chooseMeter(activity, MeterEnum.METER_8_6)
        assertEquals(6, dots.childCount)
        assertEquals("6/8", desc.text.toString())
        assertEquals(250L, activity.sleepTime)
        assertFalse(MeterEnum.METER_4_4.isCheck)

        // Picking the current meter again keeps it checked.
        val list = chooseMeter(activity, MeterEnum.METER_8_6)
        assertEquals(MeterEnum.METER_8_6, MeterActivity.findSelectMeterData())
        val row = list.adapter.getView(MeterEnum.METER_8_6.ordinal, null, list)
        assertEquals(View.VISIBLE, row.findViewById<ImageView>(R.id.checkFlagView).visibility)
        assertEquals(MeterEnum.METER_8_6, activity.meterData)
    }

    @Test
    fun tempoButtonsStopAtBoundsAndDialQuadrantsMapToTempo() {
        val activity = openMeter()
        val dial = activity.findViewById<CirOptionView>(R.id.cirOptionView)
        val count = activity.findViewById<TextView>(R.id.countTxt)
        val c = dial.cirSelfCenterPoint
        assertTrue(c.x > 60)
        fun touch(dx: Float, dy: Float): String {
            dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c.x + dx, c.y + dy, 0))
            return count.text.toString()
        }
        // The dial runs clockwise from 22.5 to 337.5 degrees, measured from straight down, over
        // 30..240: tempo = 15 + angle * 2 / 3. (60, 30) lies atan(1/2) = 26.57 degrees off the
        // horizontal.
        assertEquals("177", touch(60f, -30f))
        assertEquals("92", touch(-60f, -30f))
        assertEquals("212", touch(60f, 30f))
        assertEquals("57", touch(-60f, 30f))
        // The 45-degree gap at the bottom: its right half is the top end, its left half the bottom.
        assertEquals("240", touch(5f, 60f))
        assertEquals(250L, activity.sleepTime)

        val add = activity.findViewById<View>(R.id.addBtn)
        val reduce = activity.findViewById<View>(R.id.reduceBtn)
        add.performClick()
        assertEquals("240", count.text.toString())
        assertEquals("30", touch(-5f, 60f))
        reduce.performClick()
        assertEquals("30", count.text.toString())
        assertEquals(2000L, activity.sleepTime)
        add.performClick()
        assertEquals("31", count.text.toString())
        assertEquals(100f / 210, dial.progress, 1e-4f)
    }
}
