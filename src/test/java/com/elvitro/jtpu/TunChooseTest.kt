/*
 * Picking a tuning runs as a chain of for-result screens: the tuner's instrument label starts a
 * type chooser, a group row there starts a tuning chooser, and a tuning row finishes it.
 * Robolectric records these starts without running them. The helpers therefore build each started
 * screen from its intent and hand every finished screen's result back to its parent by hand,
 * innermost first. The tests check what the tuner shows after a pick and after a new start, how
 * the recent list orders and trims entries, and the result of the instrument list.
 */
package com.elvitro.jtpu

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import com.commonlib.adapter.BaseAppListAdapter
import com.elvitro.jtpu.activity.MainActivity
import com.elvitro.jtpu.activity.MoreMusicalActivity
import com.elvitro.jtpu.activity.TunMusicalChooseActivity
import com.elvitro.jtpu.activity.TunMusicalTypeChooseActivity
import com.elvitro.jtpu.consdata.MusicalEnumInGuide
import com.elvitro.jtpu.consdata.MusicalGroupDataInTun
import com.elvitro.jtpu.consdata.MusicalGroupDataInTun.TunMusicalInfoData
import com.elvitro.jtpu.fragment.TunFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Shared with TunSettingTest: driving the tuner's screens as a user does.

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

internal fun startTuner(): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

/**
 * first throws if no TunFragment is among the fragment manager's fragments.
 */
internal val MainActivity.tuner: TunFragment
    get() = supportFragmentManager.fragments.first { it is TunFragment } as TunFragment

/** Runs [action] on [from] and builds the screen it started for a result. */
internal fun <T : Activity> open(from: Activity, cls: Class<T>, action: () -> Unit): Pair<Intent, T> {
    action()
    val started = shadowOf(from).nextStartedActivityForResult
    assertEquals(cls.name, started.intent.component!!.className)
    // The intent is returned too, since returnTo needs it to match the result to the parent's
    // request.
    return started.intent to Robolectric.buildActivity(cls, started.intent).setup().get()
}

/** Hands the finished [child]'s result back to [parent], which started it with [intent]. */
internal fun returnTo(parent: Activity, intent: Intent, child: Activity) {
    assertTrue(child.isFinishing)
    // receiveResult finds the request made with this intent and calls the parent's
    // onActivityResult with the child's code and data.
    shadowOf(parent).receiveResult(intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    idle()
}

/**
 * The row view is null and the id equals the position.
 */
internal fun ListView.clickRow(position: Int) = performItemClick(null, position, position.toLong())

internal fun openChooser(main: MainActivity) = open(main, TunMusicalTypeChooseActivity::class.java) {
    main.tuner.requireView().findViewById<TextView>(R.id.selectMusical).performClick()
}

/** Tuner -> group row -> tuning row, both results fed back. */
internal fun choose(main: MainActivity, group: MusicalGroupDataInTun, index: Int) {
    val (toTypes, types) = openChooser(main)
    val (toTunings, tunings) = open(types, TunMusicalChooseActivity::class.java) {
        // Group rows follow the enum's order, so the ordinal is the row.
        types.findViewById<ListView>(R.id.allTypeList).clickRow(group.ordinal)
    }
    tunings.findViewById<ListView>(R.id.musicalList).clickRow(index)
    // Order matters: types is only expected to finish after the tuning's result reaches it, and
    // returnTo asserts finishing before delivering.
    returnTo(types, toTunings, tunings)
    returnTo(main, toTypes, types)
}

/** Every (group, index) tuning, the one with musicalId 7 first. */
internal fun allTunings() = MusicalGroupDataInTun.values()
    .flatMap { g -> g.tunMusicalInfoDataArray.orEmpty().indices.map { g to it } }
    .sortedBy { (g, i) -> g.tunMusicalInfoDataArray!![i].musicalId != 7 }

/**
 * The !! cannot fail for pairs from allTunings, which only yields indices of non-null arrays.
 */
internal fun info(t: Pair<MusicalGroupDataInTun, Int>) = t.first.tunMusicalInfoDataArray!![t.second]

@RunWith(RobolectricTestRunner::class)
class TunChooseTest {

    private fun assertTunerShows(main: MainActivity, want: TunMusicalInfoData) {
        val tuner = main.tuner
        assertEquals(want.musicalId, tuner.currentTunMusicalInfoData.musicalId)
        // The label shows the part of the name after the first full-width colon; a name without
        // one fails here.
        assertEquals(want.name.split("：")[1],
            tuner.requireView().findViewById<TextView>(R.id.selectMusical).text.toString())
        assertEquals(want.clazz, tuner.headStockView!!.javaClass)
    }

    @Test
    fun chooseGroupThenTuning_tunerShowsIt_andNextStartRestoresIt() {
        val pick = allTunings().first { it.first != MusicalGroupDataInTun.STAND_GUITAR }
        val main = startTuner()
        choose(main, pick.first, pick.second)
        assertTunerShows(main, info(pick))
        // A fresh MainActivity in the same process shows the same pick, so the choice outlives the
        // activity.
        assertTunerShows(startTuner(), info(pick))
    }

    private fun recent(main: MainActivity): List<TunMusicalInfoData> {
        val types = openChooser(main).second
        val list = types.findViewById<ListView>(R.id.recentChooseList)
        return (list.adapter as BaseAppListAdapter).data.map { it as TunMusicalInfoData }
    }

    private fun ids(list: List<TunMusicalInfoData>) = list.map { it.musicalId }

    @Test
    fun recentList_repeatMovesToFront_fourthDropsOldest_tapReturnsEntry() {
        val main = startTuner()
        val (a, b, c, d) = allTunings().take(4)
        val id = { t: Pair<MusicalGroupDataInTun, Int> -> info(t).musicalId }
        choose(main, a.first, a.second)
        choose(main, b.first, b.second)
        choose(main, a.first, a.second)
        // Repeating a moves it to the front with no duplicate: a, b, a gives [a, b].
        assertEquals(listOf(id(a), id(b)), ids(recent(main)))

        choose(main, c.first, c.second)
        choose(main, d.first, d.second)
        val shown = recent(main)
        // Trace: [a, b] plus c gives [c, a, b], plus d gives [d, c, a, b], cut to three, so b, the
        // oldest, drops.
        assertEquals(listOf(id(d), id(c), id(a)), ids(shown))
        // Only the front entry, the current tuning, is marked selected.
        assertEquals(listOf(true, false, false), shown.map { it.isSelected })

        // Tapping the last recent row returns it to the tuner and moves it to the front.
        val (toTypes, types) = openChooser(main)
        types.findViewById<ListView>(R.id.recentChooseList).clickRow(2)
        returnTo(main, toTypes, types)
        assertTunerShows(main, info(a))
        // Row 2 was a, so the order becomes [a, d, c].
        assertEquals(listOf(id(a), id(d), id(c)), ids(recent(main)))
    }

    @Test
    fun moreMusical_tapRow_returnsThatInstrumentsName() {
        val screen = Robolectric.buildActivity(MoreMusicalActivity::class.java, Intent()).setup().get()
        val list = screen.findViewById<ListView>(R.id.musicalListView)
        assertEquals(MusicalEnumInGuide.values().size, list.adapter.count)
        list.clickRow(1)
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The result carries the tapped constant's enum name under RETURN_DATA_KEY.
        assertEquals(MusicalEnumInGuide.values()[1].name,
            shadowOf(screen).resultIntent.getStringExtra(MoreMusicalActivity.RETURN_DATA_KEY))
    }
}
