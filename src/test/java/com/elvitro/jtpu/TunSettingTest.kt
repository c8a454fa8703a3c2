/*
 * Robolectric tests for the tuner's settings screen, driven from the tuner fragment on
 * MainActivity. Each test reaches settings by tapping the tuner's settings button, acts there,
 * hands the screen back with returnTo, and then checks the tuner's head stock view. Left-handed
 * mode is checked on the running tuner and again on a fresh startTuner, so it must survive a
 * restart. The reference-frequency test builds the settings activity on its own, with no tuner
 * behind it.
 */
package com.elvitro.jtpu

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.elvitro.jtpu.activity.GuitarHeadSwitchActivity
import com.elvitro.jtpu.activity.MainActivity
import com.elvitro.jtpu.activity.TunSettingActivity
import com.elvitro.jtpu.consdata.MusicalGroupDataInTun
import com.elvitro.jtpu.view.lin.BaseHeadStockView
import com.elvitro.jtpu.view.lin.out.ElecticGuitarHeadStockView
import com.elvitro.jtpu.view.lin.out.StandGuitarHeadStockView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunSettingTest {

    /**
     * The tap that opens settings runs inside open's block. The first element of the returned pair
     * goes back to returnTo along with the settings screen.
     */
    private fun openSettings(main: MainActivity) = open(main, TunSettingActivity::class.java) {
        main.tuner.requireView().findViewById<View>(R.id.tunSettingBtn).performClick()
    }

    /**
     * Left mode is checked by object identity on the drawn image, not only by the mode flag. The
     * assertNotSame catches a view whose mode changed while it kept drawing the right-mode image.
     */
    private fun assertLeftMode(main: MainActivity) {
        val head = main.tuner.headStockView!!
        assertEquals(BaseHeadStockView.MODE.MODE_LEFT, head.currentMode)
        assertSame(head.leftModeHeaderStockImg, head.headerStockImg)
        assertNotSame(head.rightModeHeaderStockImg, head.headerStockImg)
    }

    @Test
    fun leftHandedMode_mirrorsHeadStock_andSurvivesRestart() {
        val main = startTuner()
        val (toSettings, settings) = openSettings(main)
        // The label is the current tuning's name after a fixed prefix, so settings must read the
        // tuner's current tuning.
        assertEquals("调音：" + main.tuner.currentTunMusicalInfoData.name,
            settings.findViewById<TextView>(R.id.currentTunMusicalName).text.toString())
        settings.findViewById<View>(R.id.modeSwitchBtn).performClick()
        // The switch state is carried by the selection of the switch image, not of the row that
        // was tapped.
        assertTrue(settings.findViewById<ImageView>(R.id.modeSwitchActionBtn).isSelected)
        settings.findViewById<View>(R.id.backBtn).performClick()
        // The settings result must reach the tuner before the head stock is checked.
        returnTo(main, toSettings, settings)
        assertLeftMode(main)

        // A second startTuner gives a new MainActivity, so left mode here can only come from saved
        // state, and the settings switch must show it selected too.
        val again = startTuner()
        assertLeftMode(again)
        assertTrue(openSettings(again).second.findViewById<ImageView>(R.id.modeSwitchActionBtn).isSelected)
    }

    /** Settings -> guitar head -> the chosen head row; both screens close back to the tuner. */
    private fun pickHead(main: MainActivity, electric: Boolean) {
        val (toSettings, settings) = openSettings(main)
        val (toHead, head) = open(settings, GuitarHeadSwitchActivity::class.java) {
            settings.findViewById<View>(R.id.guitarSwitchBtn).performClick()
        }
        // The flag marks the head saved so far.
        val electricBefore = main.tuner.headStockView is ElecticGuitarHeadStockView
        assertEquals(electricBefore, head.findViewById<View>(R.id.elemicFlagView).visibility == View.VISIBLE)
        assertEquals(!electricBefore, head.findViewById<View>(R.id.standardFlagView).visibility == View.VISIBLE)
        head.findViewById<View>(if (electric) R.id.electicHeadBtn else R.id.standardHeadBtn).performClick()
        returnTo(settings, toHead, head)
        returnTo(main, toSettings, settings)
    }

    @Test
    fun guitarHead_appliesToStandardGuitarTuningOnly() {
        val main = startTuner()
        val standard = MusicalGroupDataInTun.STAND_GUITAR.tunMusicalInfoDataArray!![0]
        assertEquals(standard.musicalId, main.tuner.currentTunMusicalInfoData.musicalId)
        pickHead(main, electric = true)
        assertEquals(ElecticGuitarHeadStockView::class.java, main.tuner.headStockView!!.javaClass)
        pickHead(main, electric = false)
        assertEquals(StandGuitarHeadStockView::class.java, main.tuner.headStockView!!.javaClass)

        // With the electric head saved, another guitar tuning keeps the standard head stock.
        pickHead(main, electric = true)
        choose(main, MusicalGroupDataInTun.STAND_GUITAR, 1)
        assertEquals(StandGuitarHeadStockView::class.java, main.tuner.headStockView!!.javaClass)
    }

    @Test
    fun referenceFrequency_minusStopsAtZero_plusUnbounded_resetRestoresStart() {
        val settings = Robolectric.buildActivity(TunSettingActivity::class.java).setup().get()
        val content = settings.findViewById<TextView>(R.id.contentTxt)
        val reset = settings.findViewById<View>(R.id.resetBtn)
        // The starting value comes from the text view's tag, which holds the number behind the Hz
        // label.
        val start = content.tag.toString().toInt()
        assertEquals("${start}Hz", content.text.toString())
        assertTrue(reset.visibility != View.VISIBLE)

        // Taking start + 5 steps down overshoots zero by five, so the value must stop at 0Hz. The
        // same number of steps up from 0 ends at start + 5, which shows there is no upper limit.
        repeat(start + 5) { settings.findViewById<View>(R.id.reduceBtn).performClick() }
        assertEquals("0Hz", content.text.toString())
        assertEquals(View.VISIBLE, reset.visibility)
        repeat(start + 5) { settings.findViewById<View>(R.id.addBtn).performClick() }
        assertEquals("${start + 5}Hz", content.text.toString())

        // Reset restores both the label and the tag, and the reset button hides itself again.
        reset.performClick()
        assertEquals("${start}Hz", content.text.toString())
        assertEquals(start, content.tag.toString().toInt())
        assertTrue(reset.visibility != View.VISIBLE)

        // The three view-only switches flip their image state on each tap.
        for ((row, switch) in listOf(R.id.disableZY to R.id.disableZYSwitch,
                R.id.localNotifycation to R.id.localNotifycationSwitch,
                R.id.disableHediao to R.id.disableHediaoSwitch)) {
            settings.findViewById<View>(row).performClick()
            assertTrue(settings.findViewById<View>(switch).isSelected)
        }
    }
}
