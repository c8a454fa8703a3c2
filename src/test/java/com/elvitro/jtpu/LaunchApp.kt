/*
 * Robolectric runs the app from its manifest launcher entry and replays the clicks named in a
 * system property. It keeps one current activity, which each newly started screen replaces, and
 * looks up every clicked view in whichever window shows on top. Between steps the main looper is
 * idled in rounds so that posted work settles before the next lookup or the final capture.
 */
package com.elvitro.jtpu

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The app's start under Robolectric: launches the manifest's launcher activity as Android would,
 * clicks the views named in -Dclicks (id names, comma separated, following any screen or dialog they open),
 * then writes target/screenshots/screen.png and prints the visible texts.
 * Run: mvn -B test -Dtest=LaunchApp [-Dclicks=rb_setting,ll_about]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        // The cast fails at once unless the manifest's application class is App.
        val app = RuntimeEnvironment.getApplication() as App
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // The host has no microphone: its input ends at once.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) = -1
        })
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class comes from the intent's component, so whatever activity the manifest marks as
        // launcher is built; setup() takes it through create, start and resume.
        var activity: Activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        idle()
        // Blank entries are dropped, so an empty property or a trailing comma yields no clicks;
        // "rb_setting,ll_about" gives two.
        System.getProperty("clicks", "").split(',').filter { it.isNotBlank() }.forEach { name ->
            val id = app.resources.getIdentifier(name.trim(), "id", app.packageName)
            val view = screen(activity).findViewById<View>(id) ?: error("no view $name on ${activity.localClassName}")
            view.performClick()
            idle()
            // Only a started activity changes the current one; the previous activity is left as it
            // is and is no longer searched.
            shadowOf(activity).nextStartedActivity?.let {
                activity = Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get()
                idle()
            }
        }
        val root = screen(activity)
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screenshots/screen.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${activity.javaClass.name}, screenshot: ${out.absolutePath}")
        printTexts(root)
    }

    /** The showing dialog's window, else the activity's. */
    private fun screen(activity: Activity): View =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView

    private fun idle() {
        // About 250 ms in all; the sleeps give work on other threads time to post back to the main
        // looper before the next round.
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    }

    private fun printTexts(view: View) {
        // A view that is not shown, or lies wholly outside the visible area, is skipped with its
        // whole subtree; the rest is printed depth first in child order.
        if (!view.isShown || !view.getGlobalVisibleRect(android.graphics.Rect())) return
        if (view is TextView && view.text.isNotBlank()) println("  text: ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
