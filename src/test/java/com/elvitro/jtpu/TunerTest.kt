/*
 * Robolectric tests of the tuner screen, mostly with a fake microphone that ShadowAudioRecord
 * feeds with sine buffers. The tuner's dispatcher reads these on its own thread, and the results
 * reach the head stock view, the progress view and the tuner's handler. Latches inside the feed
 * hold the reading thread at a chosen buffer, so the test can check state in between. Polling
 * dispatcher.isStopped waits until the feed returns -1. Progress frames are driven by hand through
 * reflection. The last tests call head stock and progress view logic directly.
 */
package com.elvitro.jtpu

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.elvitro.jtpu.YinFen.A2
import com.elvitro.jtpu.YinFen.D3
import com.elvitro.jtpu.YinFen.E2
import com.elvitro.jtpu.activity.MainActivity
import com.elvitro.jtpu.util.BitmapUtil
import com.elvitro.jtpu.view.TunProgressMonitorView
import com.elvitro.jtpu.view.TunProgressView
import com.elvitro.jtpu.view.TunProgressView.TunRecordPoint
import com.elvitro.jtpu.view.lin.out.StandGuitarHeadStockView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class TunerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val sounds get() = shadowOf(SoundPoolHelper.soundPool)

    @Before
    fun setUp() {
        // Sound lengths are read through MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        // Clears the plays recorded on the shadow, so wasResourcePlayed sees only this test's
        // sounds.
        sounds.clearPlayed()
    }

    /** Microphone input: a sine at the frequency given for each 1024-sample buffer; null ends it. */
    private fun feed(hzOfBuffer: (Int) -> Double?) {
        // buffer counts reads, so hzOfBuffer gets the buffer index. phase carries over between
        // reads, so consecutive buffers join without a jump.
        var buffer = 0
        var phase = 0.0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                // A null frequency returns -1, which ends the dispatcher's stream.
                val hz = hzOfBuffer(buffer++) ?: return -1
                // size is in bytes. Each 16-bit sample takes two bytes, low byte first, so size /
                // 2 samples are written. At 110 Hz the phase step is 2π·110/22050, about 0.0313
                // radians, giving one cycle every 200.5 samples. An amplitude of 12000 stays
                // inside the signed 16-bit range.
                for (i in 0 until size / 2) {
                    val s = (12000 * sin(phase)).toInt()
                    phase += 2 * PI * hz / 22050
                    data[off + 2 * i] = s.toByte()
                    data[off + 2 * i + 1] = (s shr 8).toByte()
                }
                return size / 2 * 2
            }
        })
    }

    /** One pass of the progress view's surface thread: the frame time, then the drawing. */
    private fun TunProgressView.frame() {
        // Sets the private frame time to now, then calls the private drawLogic on a scratch
        // 200×200 canvas. Together these stand in for one loop of the surface thread.
        javaClass.getDeclaredField("viewMSTime").apply { isAccessible = true }.setLong(this, System.currentTimeMillis())
        javaClass.getDeclaredMethod("drawLogic", Canvas::class.java).apply { isAccessible = true }
            .invoke(this, Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)))
        idle()
    }

    @Test
    fun microphone_autoPicksA_steadyPitchReachesOk_sharpShowsHigh() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The reader thread blocks inside buffer 40 right after it releases onPitchDone. The test
        // therefore checks the state left by forty 110 Hz buffers while no sharper reading can
        // arrive. goSharp then lets buffers 40 to 59 deliver 117 Hz before null ends the stream.
        val onPitchDone = CountDownLatch(1)
        val goSharp = CountDownLatch(1)
        feed {
            when {
                it < 40 -> 110.0
                it == 40 -> { onPitchDone.countDown(); goSharp.await(20, TimeUnit.SECONDS); 117.0 }
                it < 60 -> 117.0
                else -> null
            }
        }
        val main = startTuner()
        val tuner = main.tuner
        val view = tuner.requireView()
        val head = tuner.headStockView!!
        val progressView = view.findViewById<TunProgressView>(R.id.tunProgressView)
        val text = { id: Int -> view.findViewById<TextView>(id) }

        assertTrue(onPitchDone.await(20, TimeUnit.SECONDS))
        idle()
        val aString = head.tunChordDataArray!!.single { it.yinFen == A2 }
        assertSame(aString, head.currentSelectedChordData)
        assertEquals("A2", text(R.id.currentTun).text.toString())
        // Auto mode matched the 110 Hz input to the A2 string, and the progress view's target
        // became that string's frequency.
        assertEquals(110f, progressView.targetTunHz)

        progressView.frame()
        assertEquals(100, view.findViewById<TunProgressMonitorView>(R.id.tunProgressMonitorView).progress)
        assertEquals(View.VISIBLE, text(R.id.currentTun).visibility)
        assertTrue(aString.tunOk)
        assertFalse(head.tunChordDataArray!!.any { it !== aString && it.tunOk })
        // The bling play is checked only after the shadow reports the resource loaded.
        sounds.notifyResourceLoaded(R.raw.tuner_bling, true)
        assertTrue(sounds.wasResourcePlayed(R.raw.tuner_bling))
        assertEquals(View.INVISIBLE, text(R.id.hightIndicate).visibility)

        goSharp.countDown()
        val end = System.currentTimeMillis() + 20000
        // Polls for up to 20 seconds until the feed's null stops the dispatcher, so every 117 Hz
        // buffer has been read.
        while (!tuner.dispatcher.isStopped && System.currentTimeMillis() < end) Thread.sleep(20)
        idle()
        progressView.frame()
        // 117 Hz is 7 Hz above A2, inside the 32 Hz window autoSelectChord allows, so the A string
        // stays selected and the high indicator shows.
        assertSame(aString, head.currentSelectedChordData)
        assertEquals(View.VISIBLE, text(R.id.hightIndicate).visibility)
        assertEquals(View.INVISIBLE, text(R.id.lowIndicate).visibility)
    }

    @Test
    fun microphoneAskedAtStart_grantStartsListening_refusalStaysSilent() {
        var read = false
        // read records whether any buffer was requested at all. 146.83 Hz is the input the granted
        // case must detect as D3.
        feed { read = true; if (it < 40) 146.83 else null }
        // The answer arrives as on a device: activity paused, result handed to it, resumed.
        val answer = { result: Int ->
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            idle()
            val request = shadowOf(controller.get()).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
            controller.pause()
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*request.requestedPermissions)
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
            controller.resume().get()
        }

        val refused = answer(PackageManager.PERMISSION_DENIED)
        Thread.sleep(300)
        idle()
        // After a refusal the microphone is never read, even after a wait, and the activity stays
        // open.
        assertFalse(read || refused.isFinishing)

        // Each answer builds a new MainActivity. The granted one must start listening on resume
        // and run until the feed ends.
        val tuner = answer(PackageManager.PERMISSION_GRANTED).tuner
        val end = System.currentTimeMillis() + 20000
        while (!tuner.dispatcher.isStopped && System.currentTimeMillis() < end) Thread.sleep(20)
        idle()
        val dString = tuner.headStockView!!.tunChordDataArray!!.single { it.yinFen == D3 }
        assertSame(dString, tuner.headStockView!!.currentSelectedChordData)
        assertEquals("D3", tuner.requireView().findViewById<TextView>(R.id.currentTun).text.toString())
        tuner.requireView().findViewById<TunProgressView>(R.id.tunProgressView).frame()
        assertEquals(100, tuner.requireView().findViewById<TunProgressMonitorView>(R.id.tunProgressMonitorView).progress)
        assertTrue(dString.tunOk)
    }

    @Test
    fun recreatedTunerView_listensOnce_pitchQueuedAfterCloseIsDropped() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val readers = mutableSetOf<Thread>()
        val blocked = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Each reading thread is recorded. After five 110 Hz buffers the reader blocks on release,
        // which keeps the first dispatcher alive while the fragment's view is torn down and
        // rebuilt.
        feed {
            synchronized(readers) { readers.add(Thread.currentThread()) }
            if (it < 5) 110.0 else { blocked.countDown(); release.await(20, TimeUnit.SECONDS); null }
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val tuner = controller.get().tuner
        assertTrue(blocked.await(20, TimeUnit.SECONDS))
        val fragments = controller.get().supportFragmentManager
        fragments.beginTransaction().detach(tuner).commitNow()
        fragments.beginTransaction().attach(tuner).commitNow()
        idle()
        Thread.sleep(300)
        release.countDown()
        val end = System.currentTimeMillis() + 20000
        while (!tuner.dispatcher.isStopped && System.currentTimeMillis() < end) Thread.sleep(20)
        // Only one thread ever read, so the recreated view did not start a second microphone
        // reader.
        assertEquals(1, synchronized(readers) { readers.size })

        controller.pause().stop().destroy()
        // A pitch message (what 0, 110 Hz) still reaches the tuner's handler after the activity is
        // destroyed, and idle must handle it without failing.
        tuner.handler.obtainMessage(0, 110f).sendToTarget()
        idle()
    }

    @Test
    fun tapPeg_selectsString_playsItsSound_autoOff_switchShowsManualTip() {
        // Collects every MediaPlayer created and clears the cached durations, so the tap must
        // measure the sound's length again.
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
        SoundPoolHelper.soundDurationMap.clear()
        val tuner = startTuner().tuner
        val view = tuner.requireView()
        val head = tuner.headStockView!!
        val autoSwitch = view.findViewById<View>(R.id.autoSwitchBtn)
        assertTrue(autoSwitch.isSelected)

        val peg = head.tunChordDataArray!![1]
        // Down then up at the second peg's own coordinates counts as a tap on that string.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            head.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, peg.x, peg.y, 0))
        }
        idle()
        assertSame(peg, head.currentSelectedChordData)
        assertTrue(peg.isCheck)
        assertEquals(peg.yinFen.name, view.findViewById<TextView>(R.id.currentTun).text.toString())
        assertEquals(peg.yinFen.hz, view.findViewById<TunProgressView>(R.id.tunProgressView).targetTunHz)
        assertFalse(autoSwitch.isSelected)
        assertFalse(view.findViewById<View>(R.id.autoFlagTxt).isSelected)
        assertTrue(head.isPlaying)
        sounds.notifyResourceLoaded(peg.yinFen.soundId, true)
        assertTrue(sounds.wasResourcePlayed(peg.yinFen.soundId))
        // The player that measured the sound's length is released.
        assertEquals(listOf(ShadowMediaPlayer.State.END), players.map { it.state })

        // Auto on, then off again: manual mode starts on the first string and says so.
        autoSwitch.performClick()
        assertFalse(head.tunChordDataArray!!.any { it.isCheck })
        autoSwitch.performClick()
        idle()
        assertSame(head.tunChordDataArray!![0], head.currentSelectedChordData)
        val tip = ShadowDialog.getLatestDialog()
        assertTrue(tip.isShowing)
        assertTrue(tip.findViewById<TextView>(R.id.contentText).text.contains("手动模式"))
    }

    @Test
    fun autoSelectChord_nearest_within32Hz_untunedFirst_allTunedListenerOnce() {
        // Two A2 entries check ties between equal pitches: the first untuned one wins.
        val head = StandGuitarHeadStockView(app, arrayOf(E2, A2, A2)).apply { initTunChordDataArray() }
        val (e, a1, a2) = head.tunChordDataArray!!
        var allTuned = 0
        head.allTunOkListener = { allTuned++ }

        // 112 is 2 from A2, and 95 is nearer E2 than A2. 141 is 31 from A2 and is still taken,
        // while 143 is 33 away and matches nothing.
        assertSame(a1, head.autoSelectChord(112f))
        assertSame(e, head.autoSelectChord(95f))
        assertSame(a1, head.autoSelectChord(141f))
        assertNull(head.autoSelectChord(143f))

        a1.tunOk = true
        assertSame(a2, head.autoSelectChord(110f))
        assertTrue(a2.isCheck && !e.isCheck)
        // tunOk marks the current selection. The listener fires once, when the last string turns
        // OK, and not again on repeated calls.
        head.tunOk()
        assertTrue(a2.tunOk)
        assertEquals(0, allTuned)
        assertSame(e, head.autoSelectChord(80f))
        head.tunOk()
        assertEquals(1, allTuned)
        head.tunOk()
        assertEquals(1, allTuned)
        // Once every string is tuned the first of the pitch is taken again.
        assertSame(a1, head.autoSelectChord(110f))

        // A reset drops the selection, so a later OK tunes nothing.
        head.reset()
        assertNull(head.currentSelectedChordData)
        head.tunOk()
        assertFalse(head.tunChordDataArray!!.any { it.tunOk || it.isCheck })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickAndScaleBitmap_wholeImageIsScaled() {
        val id = R.drawable.final_header_stock_violin
        val whole = BitmapFactory.decodeResource(app.resources, id)
        // Picks the whole image, from (0, 0) to its full size, and asks for half its width and
        // height.
        val scaled = BitmapUtil.pickAndScaleBitmap(app, id, 0, 0, whole.width, whole.height, whole.width / 2, whole.height / 2)
        assertEquals(whole.width / 2, scaled.width)
        assertFalse(scaled.isRecycled)
    }

    @Test
    fun appendTunPoint_needsTarget_dropsFarReadings_snapsNearOnes() {
        val view = TunProgressView(app)
        val add = { hz: Float -> view.appendTunPoint(TunRecordPoint(hz, 0)) }
        add(110f)
        // With no target frequency set, readings are ignored.
        assertTrue(view.tunPoints.isEmpty())

        view.targetTunHz = 110f
        add(170f) // the first reading is always kept
        add(170f) // 60 / 110 is over 50%
        add(111.5f)
        add(112f)
        add(56f)
        // The newest reading comes first. 111.5 is stored as the target 110, while 112 stays as
        // read. 56 is kept because 54 / 110 is just under 50%.
        assertEquals(listOf(56f, 112f, 110f, 170f), view.tunPoints.map { it.recordAudioHz })
    }
}
