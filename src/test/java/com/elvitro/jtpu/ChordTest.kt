/*
 * Robolectric tests of the chord chart and its chord data. The UI tests build the chart from the
 * intent the main screen's chord button starts, drive it by clicks, page moves and the settings
 * screen, and idle the main looper before reading views, adapters or the shadow sound pool.
 * Settings run as a round trip: the chart's started-for-result intent builds them, and their
 * result is handed back. The last test needs no activity; it checks the pitches every generated
 * voicing sounds.
 */
package com.elvitro.jtpu

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.commonlib.adapter.BaseRecyclerViewAdapter
import com.commonlib.view.TabViewGroup
import com.elvitro.jtpu.activity.ChordActivity
import com.elvitro.jtpu.activity.ChordSettingActivity
import com.elvitro.jtpu.activity.MainActivity
import com.elvitro.jtpu.consdata.BaseChordData
import com.elvitro.jtpu.consdata.ChordGroupData
import com.elvitro.jtpu.consdata.GuitarChordData
import com.elvitro.jtpu.consdata.UKleleChordData
import com.elvitro.jtpu.view.BaseChordView
import com.elvitro.jtpu.view.GuitarChordView
import com.elvitro.jtpu.view.UkleleChordView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChordTest {

    /**
     * Runs the tasks queued on the main looper, so work queued by a click, a page change or an
     * activity start has finished before the asserts read the views.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the chord chart from the tool tab's chord button. */
    private fun openChart(): ChordActivity {
        // setup() takes the main activity through create, start and resume; the shadow only
        // records the chord button's intent, so the chart is built from it here.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.findViewById<View>(R.id.chordBtn).performClick()
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(ChordActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun ChordActivity.list(id: Int) = findViewById<RecyclerView>(id)

    /**
     * Names come from the adapter's data, so rows not yet laid out are included too; every entry
     * must be a ChordGroupData.
     */
    private fun ChordActivity.names(id: Int) = (list(id).adapter as BaseRecyclerViewAdapter).data.map { (it as ChordGroupData).groupName }

    /** The name on the list's selected row, read from the row views. */
    private fun ChordActivity.selectedName(id: Int) =
        (0 until list(id).childCount).map { list(id).getChildAt(it) as TextView }.single { it.isSelected }.text.toString()

    private fun ChordActivity.tapRow(id: Int, position: Int) {
        // Only rows that are laid out have a view holder; a missing one fails the test through !!
        // instead of tapping nothing.
        list(id).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    private fun ChordActivity.pager() = findViewById<ViewPager>(R.id.chordPager)

    private fun ChordActivity.pagerData() = (pager().adapter as ChordActivity.ChordAdapter).data

    /** The chord view on the pager's current page. */
    private fun ChordActivity.shownView(): BaseChordView {
        val pager = pager()
        val data = pagerData()[pager.currentItem]
        // ViewPager keeps neighbouring pages as children too, so the shown view is the single
        // child whose chordData is the very object at the current item.
        return (0 until pager.childCount).map { pager.getChildAt(it).findViewById<BaseChordView>(R.id.chordView)!! }
            .single { (if (it is GuitarChordView) it.chordData else (it as UkleleChordView).chordData) === data }
    }

    /** Opens the chord settings from the chart, lets [use] act on them and feeds their result back. */
    private fun ChordActivity.settings(use: (ChordSettingActivity) -> Unit) {
        findViewById<View>(R.id.moreMenuBtn).performClick()
        // The menu button must start the settings for a result with the chart's request code, and
        // the settings screen is built from that same intent.
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(ChordActivity.CHORD_SETTING_REQUEST_CODE, started.requestCode)
        val setting = Robolectric.buildActivity(ChordSettingActivity::class.java, started.intent).setup().get()
        use(setting)
        // Every use must leave the settings finishing; their result code and intent then reach the
        // chart as the system would deliver them.
        assertTrue(setting.isFinishing)
        val result = shadowOf(setting)
        shadowOf(this).receiveResult(started.intent, result.resultCode, result.resultIntent)
        idle()
    }

    @Test
    fun chartShowsTheChosenChordAndPlaysIt() {
        val chart = openChart()
        val guitar = GuitarChordData()
        assertEquals(guitar.sharpArray!!.map { it.groupName }, chart.names(R.id.firstList))
        assertEquals("C", chart.selectedName(R.id.firstList))
        assertEquals(listOf("C", "Cm", "C7"), chart.names(R.id.secondList))
        assertEquals("C", chart.selectedName(R.id.secondList))
        // C major's voicings, lowest on the neck first: the A shape barred at fret 3 is shown.
        assertEquals(3, chart.pagerData().size)
        // For C the barre frets are 3 for the A shape, 8 for E and 10 for D, so page 0 starts at
        // fret 3.
        assertEquals(3, (chart.shownView() as GuitarChordView).chordData.startJeanOrder)
        assertEquals(3, chart.findViewById<TabViewGroup>(R.id.tabPointView).childCount)

        // D, then Dm: the open D shape with strings 1 and 2 muted and 3 open.
        chart.tapRow(R.id.firstList, 2)
        assertEquals("D", chart.selectedName(R.id.firstList))
        assertEquals(listOf("D", "Dm", "D7"), chart.names(R.id.secondList))
        chart.tapRow(R.id.secondList, 1)
        assertEquals("Dm", chart.selectedName(R.id.secondList))
        // For D the barre frets are 0 (D shape), 5 (A) and 10 (E), so page 0 is the open D shape:
        // its two x tokens mute strings 1 and 2, and its unpressed 0 leaves string 3 open.
        val dm = (chart.shownView() as GuitarChordView).chordData
        assertEquals(listOf(1, 2), dm.disableChords!!.toList())
        assertEquals(listOf(3), dm.nullChords!!.toList())
        // The pages must follow the library's Dm order: starting frets 1, 5 and 10.
        assertEquals(guitar.sharpArray!![2].groupArray!![1].chordArray!!.map { it.startJeanOrder }, chart.pagerData().map { it.startJeanOrder })

        // The last page hides the right arrow, shows the left one and selects the last dot.
        chart.pager().currentItem = 2
        idle()
        assertEquals(View.GONE, chart.findViewById<View>(R.id.toRightBtn).visibility)
        assertEquals(View.VISIBLE, chart.findViewById<View>(R.id.toLeftBtn).visibility)
        assertEquals(2, chart.findViewById<TabViewGroup>(R.id.tabPointView).currentSelected)

        val pool = shadowOf(SoundPoolHelper.soundPool)
        // Clears earlier plays so only the play button's tap counts below.
        pool.clearPlayed()
        chart.findViewById<View>(R.id.playSoundBtn).performClick()
        val sound = chart.pagerData()[2].soundId
        // Every voicing on root D shares the D tone, so this checks the root, not the voicing.
        assertEquals(R.raw.chord_d, sound)
        // A tone not yet played has its load marked done through the shadow, which calls the
        // pool's load listener; the next assert accepts a play from either moment.
        if (!pool.wasResourcePlayed(sound)) pool.notifyResourceLoaded(sound, true)
        assertTrue(pool.wasResourcePlayed(sound))
        assertFalse(pool.wasResourcePlayed(R.raw.chord_c))

        // The toggle swaps to flat names, labels itself "#" and starts again at C.
        val toggle = chart.findViewById<FrameLayout>(R.id.chordChangeBtn)
        toggle.performClick()
        idle()
        // With flat names shown, the toggle offers sharps, so its first child reads "#".
        assertEquals("#", (toggle.getChildAt(0) as TextView).text.toString())
        assertEquals(listOf("C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B"), chart.names(R.id.firstList))
        assertEquals("C", chart.selectedName(R.id.firstList))
        toggle.performClick()
        idle()
        assertEquals("C#", chart.names(R.id.firstList)[1])
    }

    @Test
    fun settingsAreSavedReturnedAndApplied() {
        val chart = openChart()
        chart.settings {
            // The first instrument tab is selected on entry; tapping the second must set UKLELE in
            // the result at once, before the screen finishes.
            assertEquals(0, it.findViewById<TabViewGroup>(R.id.selectGroup).currentSelected)
            it.findViewById<TabViewGroup>(R.id.selectGroup).getChildAt(1).performClick()
            assertEquals("UKLELE", shadowOf(it).resultIntent.getStringExtra(ChordSettingActivity.RETURN_DATA))
        }
        // Ukulele C: the open C shape, ring finger on string 4 row 3.
        val c = (chart.shownView() as UkleleChordView).chordData
        // Ukulele C barre frets are 3 (A shape), 0 (C) and 5 (G), so page 0 is the open C shape:
        // tokens 0 0 0 3R leave strings 1 to 3 open and put R, the ring finger, on string 4, row
        // 3.
        assertEquals(listOf(1, 2, 3), c.nullChords!!.toList())
        assertEquals(listOf(FingerPressData(3, 4, FingerData.RING_FINGER)), c.pressDataArray!!.toList())

        assertEquals(R.color.colorFFAA33, FingerData.INDEX_FINGER.color)
        chart.settings { it.findViewById<View>(R.id.showColorSwitchBtn).performClick() }
        // With colours off, every finger reads white from the FingerData enum itself, and the
        // guide hand is hidden.
        FingerData.values().forEach { assertEquals(R.color.colorFFFFFF, it.color) }
        assertEquals(View.INVISIBLE, chart.findViewById<View>(R.id.guideHandView).visibility)

        assertEquals(0f, chart.shownView().rotation, 0f)
        chart.settings { it.findViewById<View>(R.id.yousicianSwitchBtn).performClick() }
        // The second switch turns the chord view a quarter turn anticlockwise and sets needRotate.
        assertEquals(-90f, chart.shownView().rotation, 0f)
        assertTrue(chart.shownView().needRotate)
        // The instrument stays ukulele, and a new chart reads the saved switches.
        assertTrue(chart.shownView() is UkleleChordView)
        val reopened = openChart()
        assertEquals(-90f, reopened.shownView().rotation, 0f)
        assertEquals(View.INVISIBLE, reopened.findViewById<View>(R.id.guideHandView).visibility)
        assertEquals(R.color.colorFFFFFF, FingerData.MIDDLE_FINGER.color)
    }

    /**
     * Each string of [chord] sounds its open pitch plus the highest fret pressed on it by a finger
     * or the barre; muted strings sound nothing. Every string must be muted, open or pressed.
     */
    private fun soundingPitches(chord: ChordData, tuning: IntArray): List<Int> = tuning.indices.mapNotNull { i ->
        val string = i + 1
        // Rows count from startJeanOrder: the E-shape Dm barred at 10 presses row 3 on strings 2
        // and 3, fret 10 + 3 - 1 = 12.
        val frets = chord.pressDataArray!!.filter { it.chordNo == string }.map {
            assertTrue(it.jeanOrder in 1..4)
            chord.startJeanOrder + it.jeanOrder - 1
        } + listOfNotNull(chord.chordNoInCapo?.takeIf { string in it[0]..it[1] }?.let { chord.startJeanOrder + chord.capoStartJean - 1 })
        val open = chord.nullChords.orEmpty().contains(string)
        if (chord.disableChords.orEmpty().contains(string)) {
            assertTrue(frets.isEmpty() && !open)
            null
        } else {
            // open != pressed means each sounding string is exactly one of the two.
            assertTrue("string $string must be open or pressed", open != frets.isNotEmpty())
            // The highest fret on a string sets its pitch, as on a real neck.
            tuning[i] + (frets.maxOrNull() ?: 0)
        }
    }

    /** The root's pitch class (C = 0) and the chord type of a name such as "Ebm". */
    private fun parse(name: String): Pair<Int, String> {
        // For "Ebm", 'b' gives -1 and E gives 4, so the root is 3 and the type "m"; "Bm" has no
        // accidental and keeps its suffix from index 1.
        val accidental = mapOf('#' to 1, 'b' to -1)[name.getOrNull(1)] ?: 0
        val letter = mapOf('C' to 0, 'D' to 2, 'E' to 4, 'F' to 5, 'G' to 7, 'A' to 9, 'B' to 11)[name[0]]!!
        return (letter + accidental + 12) % 12 to name.substring(if (accidental == 0) 1 else 2)
    }

    @Test
    fun everyVoicingSoundsExactlyItsNamedChord() {
        val intervals = mapOf("" to setOf(0, 4, 7), "m" to setOf(0, 3, 7), "7" to setOf(0, 4, 7, 10))
        // Pitches in semitones: guitar E2 A2 D3 G3 B3 E4, ukulele G4 C4 E4 A4.
        val instruments = listOf<Pair<BaseChordData, IntArray>>(
            GuitarChordData() to intArrayOf(40, 45, 50, 55, 59, 64),
            UKleleChordData() to intArrayOf(67, 60, 64, 69)
        )
        for ((library, tuning) in instruments) {
            for (roots in listOf(library.sharpArray!!, library.bArray!!)) {
                // For sharp and flat names alike, the root groups must be the twelve pitch classes
                // from C, in order, with no suffix.
                assertEquals((0..11).map { it to "" }, roots.map { parse(it.groupName) })
                for (root in roots) {
                    // Each root has exactly the major, minor and seventh groups, in that order.
                    assertEquals(listOf("", "m", "7").map { root.groupName + it }, root.groupArray!!.map { it.groupName })
                    for (type in root.groupArray!!) {
                        val (rootClass, kind) = parse(type.groupName)
                        // For D7, 2 plus 0, 4, 7 and 10 gives {2, 6, 9, 0}.
                        val expected = intervals[kind]!!.map { (rootClass + it) % 12 }.toSet()
                        assertTrue(type.chordArray!!.isNotEmpty())
                        for (chord in type.chordArray!!) {
                            val pitches = soundingPitches(chord, tuning)
                            // Set equality means every chord tone sounds and nothing else does,
                            // doublings allowed: the open Dm sounds 50, 57, 62, 65, whose classes
                            // {2, 9, 5} are D, A and F.
                            assertEquals("${type.groupName} at fret ${chord.startJeanOrder}", expected, pitches.map { it % 12 }.toSet())
                            // A guitar voicing has its root in the bass.
                            if (tuning.size == 6) assertEquals("${type.groupName} bass", rootClass, pitches.minOrNull()!! % 12)
                        }
                    }
                }
            }
        }
    }
}
