/*
 * Runs an instrument tuner screen. On view creation it builds a head-stock view for the selected
 * instrument, restores the saved selection from shared preferences and, when the microphone
 * permission is held, starts a TarsosDSP dispatcher on its own thread. The dispatcher's pitch
 * handler posts each positive frequency to a main-looper Handler. In auto mode that Handler picks
 * the pitch seen most often, asks the head stock for the matching string, and passes every
 * accepted sample to the progress view, whose listener drives the low/high indicators and the
 * monitor. configMusicalView needs the fragment's view to exist, and refreshTunSetting needs
 * headStockView already set by it.
 */
package com.elvitro.jtpu.fragment

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import be.tarsos.dsp.AudioDispatcher
import be.tarsos.dsp.AudioEvent
import be.tarsos.dsp.io.android.AudioDispatcherFactory
import be.tarsos.dsp.pitch.PitchDetectionHandler
import be.tarsos.dsp.pitch.PitchDetectionResult
import be.tarsos.dsp.pitch.PitchProcessor
import com.commonlib.util.CommonUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvitro.jtpu.App
import com.elvitro.jtpu.R
import com.elvitro.jtpu.activity.TunMusicalTypeChooseActivity
import com.elvitro.jtpu.activity.TunSettingActivity
import com.elvitro.jtpu.consdata.MusicalGroupDataInTun
import com.elvitro.jtpu.view.TunProgressMonitorView
import com.elvitro.jtpu.view.TunProgressView
import com.elvitro.jtpu.view.lin.BaseHeadStockView
import com.elvitro.jtpu.view.lin.out.ElecticGuitarHeadStockView
import com.elvitro.jtpu.view.lin.out.StandGuitarHeadStockView

class TunFragment : BaseFragment() {

    /**
     * Holds the first entry of the standard guitar group until initData or the chooser's result
     * replaces it; refreshTunSetting compares musicalId against that same entry.
     */
    var currentTunMusicalInfoData: MusicalGroupDataInTun.TunMusicalInfoData =
            MusicalGroupDataInTun.STAND_GUITAR.tunMusicalInfoDataArray!![0]

    companion object {
        /**
         * While true, the handler drops every incoming pitch; being in the companion object, it is
         * shared by all instances of the fragment.
         */
        var pause = false
        /**
         * Request codes passed to startActivityForResult and matched again in onActivityResult.
         */
        val TO_CHOOSE_MUSICAL = 10087
        val TUN_SETTING_CODE = 10088
    }

    /**
     * Replaced on every configMusicalView call, which assigns it before the old view is lost; it
     * is null only before initViews runs.
     */
    var headStockView: BaseHeadStockView? = null


    /**
     * Resolved on first access, so the fragment must then be attached to an activity whose
     * application is App.
     */
    val sh: SharedPreferences by lazy {
        (activity?.application as App).sh
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with a null parent, so the root view's layout parameters are not resolved
        // against any container.
        return LayoutInflater.from(activity).inflate(R.layout.framgnet_tun, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews must come first: it sets headStockView, which initData's refreshTunSetting
        // dereferences with !!.
        initViews()
        initListeners()
        initData()

        // A dispatcher already built is already listening: a recreated view starts no second one.
        if (!dispatcherLazy.isInitialized() && CommonUtil.hasPermissions(
                activity!!,
                Manifest.permission.RECORD_AUDIO
            ) == null
        ) {
            // Capture starts here when hasPermissions returns null. Otherwise MainActivity starts
            // it when the user grants the request.
            Thread(dispatcher, "Audio Dispatcher").start()
        }
    }

    private fun initData() {
        // The stored value is a JSON array of strings, each string itself a serialized
        // TunMusicalInfoData.
        val recentTunSettingJson = (requireActivity().application as App).sh.getString(
            TunMusicalTypeChooseActivity.RECENT_MUSICAL_DATA, null
        )
        if (recentTunSettingJson != null) {
            val list = Gson().fromJson<List<String>>(
                recentTunSettingJson,
                object : TypeToken<List<String>>() {}.type
            )

            // Each entry flagged as selected is applied in turn, so if several are flagged the
            // last one stays on screen. If none is flagged, refreshTunSetting is not called, and
            // the head stock keeps the mode it was created with.
            list.forEach {
                val tunMusicalInfoData = MusicalGroupDataInTun.TunMusicalInfoData.fromJson(it)
                if (tunMusicalInfoData.isSelected == true) {
                    configMusicalView(tunMusicalInfoData)
                    refreshTunSetting()
                }
            }
        } else {
            refreshTunSetting()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without the microphone permission no dispatcher was built, and none is built here.
        if (dispatcherLazy.isInitialized()) {
            dispatcher.stop()
        }
    }

    /**
     * Bound to the main looper so frequencies sent from the dispatcher thread reach the views on
     * the UI thread.
     */
    internal val handler: Handler by lazy {
        object : Handler(Looper.getMainLooper()) {

            /**
             * Every auto-mode sample is added here, and only this handler can reach the list, so
             * the vote below runs over all samples since the handler was created. Each vote
             * re-filters them with pointDataValid.
             */
            val autoSelectDataList = ArrayList<TunProgressView.TunRecordPoint>()

            override fun handleMessage(msg: Message) {
                // Pitches still queued when the view is destroyed are dropped.
                if (headStockView != null && view?.findViewById<ImageView>(R.id.autoSwitchBtn) != null) {
                    // Samples are discarded, not queued, while the head stock reports playing or
                    // pause is set.
                    if (headStockView!!.isPlaying || pause) {
                        return
                    }

                    // The boxed Float put into obj by handlePitch in dispatcherLazy.
                    val hz = msg.obj as Float
                    val recordPoint = TunProgressView.TunRecordPoint(hz, System.currentTimeMillis())

                    val autoSwitchBtn = requireView().findViewById<ImageView>(R.id.autoSwitchBtn)
                    val isAuto = autoSwitchBtn.isSelected()
                    if (isAuto) {
                        notAutoTipDialog.dismiss()
                        // count how often each valid recorded pitch occurred before this sample
                        val calculateMap = HashMap<Float, Int>()
                        autoSelectDataList.forEach {
                            if (requireView().findViewById<TunProgressView>(R.id.tunProgressView)
                                    .pointDataValid(it)
                            ) {
                                if (!calculateMap.containsKey(it.recordAudioHz)) {
                                    calculateMap[it.recordAudioHz] = 1
                                } else {
                                    calculateMap[it.recordAudioHz] =
                                        calculateMap[it.recordAudioHz]!! + 1
                                }
                            }
                        }
                        // The new sample is added after counting, so it joins the vote only from
                        // the next message on.
                        autoSelectDataList.add(recordPoint)

                        // The current pitch starts as the winner with weight 1, and a recorded
                        // pitch replaces it only with a strictly larger count. Example: counts
                        // {110.0: 3, 82.4: 2} give 110.0; if every count is 1, the current hz is
                        // kept. Equal counts above 1 go to whichever pitch the HashMap yields
                        // first.
                        var sortHz = hz
                        var currentSort = 1
                        calculateMap.forEach { (key, value) ->
                            if (currentSort < value) {
                                currentSort = value
                                sortHz = key
                            }
                        }

                        if (headStockView != null) {
                            // If autoSelectChord returns null, the target frequency and label keep
                            // their previous values.
                            val autoSelectChord = headStockView?.autoSelectChord(sortHz)
                            autoSelectChord?.let {
                                requireView().findViewById<TunProgressView>(R.id.tunProgressView)
                                    ?.targetTunHz = autoSelectChord.yinFen.hz
                                val ss = SpannableString(autoSelectChord.yinFen.name)
                                val currentTunTextView =
                                    requireView().findViewById<TextView>(R.id.currentTun)
                                val size =
                                    (currentTunTextView.getTextSize() / 2f).toInt()
                                // Draws the character at index 1 at half the label's text size;
                                // the note name needs at least two characters for this span.
                                ss.setSpan(AbsoluteSizeSpan(size), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                requireView().findViewById<TextView>(R.id.currentTun)
                                    .setText(ss)
                            }
                        }

                    }
                    // Reached in both modes, after any auto-mode target update, so the graph
                    // always gets the sample.
                    requireView().findViewById<TunProgressView>(R.id.tunProgressView)
                        ?.appendTunPoint(recordPoint)

                }

            }
        }
    }

    private val dispatcherLazy = lazy {
        // 22050 Hz sample rate, 1024-sample buffer and no overlap; the PitchProcessor below is
        // given the same rate and buffer size.
        val dispatcher: AudioDispatcher = AudioDispatcherFactory.fromDefaultMicrophone(22050, 1024, 0)
        val pdh: PitchDetectionHandler = object : PitchDetectionHandler {
            override fun handlePitch(pitchDetectionResult: PitchDetectionResult, audioEvent: AudioEvent) {
                val pitchInHz: Float = pitchDetectionResult.pitch
                // Non-positive results mean no pitch was found in the buffer, so no message is
                // posted for silence or noise.
                if (pitchInHz <= 0) {
                    return
                }
                // Runs on the dispatcher thread; it only queues the message, and all view work
                // happens later in handleMessage.
                val message: Message = handler.obtainMessage()
                message.obj = pitchInHz
                message.sendToTarget()
            }
        }
        dispatcher.addAudioProcessor(PitchProcessor(PitchProcessor.PitchEstimationAlgorithm.FFT_YIN, 22050f, 1024, pdh))
        dispatcher
    }
    /**
     * Delegates to dispatcherLazy so that onViewCreated and onDestroy can check isInitialized
     * without building the dispatcher.
     */
    val dispatcher by dispatcherLazy

    private fun initListeners() {

        // Only compress and indicate are used. Each call first hides both indicators and shows the
        // note label, and the branch below then adjusts them.
        requireView().findViewById<TunProgressView>(R.id.tunProgressView)
            .tunRateProgressListener = { progress, compress, indicate ->
                requireView().findViewById<TextView>(R.id.lowIndicate)
                    .visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.hightIndicate)
                    .visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.currentTun)
                    .visibility = View.VISIBLE

                requireView().findViewById<TunProgressMonitorView>(R.id.tunProgressMonitorView)
                    .progress = compress

                when (indicate) {
                    TunProgressView.INDICATE.OK -> {
                        val scaleAnimation =
                            ScaleAnimation(1f, 1.5f, 1f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                        // With repeatCount 1 and the default restart mode, the 400 ms grow plays
                        // twice.
                        scaleAnimation.duration = 400
                        scaleAnimation.repeatCount = 1
                        requireView().findViewById<TextView>(R.id.currentTun)
                            .startAnimation(scaleAnimation)
                        // Any OK reading animates the label, but only a fully centred one
                        // (compress 100) marks the string as tuned.
                        if (compress == 100) {
                            headStockView?.tunOk()
                        }
                    }
                    TunProgressView.INDICATE.NONE -> {
                        requireView().findViewById<TextView>(R.id.currentTun)
                            .visibility = View.INVISIBLE
                        requireView().findViewById<TextView>(R.id.lowIndicate)
                            .visibility = View.INVISIBLE
                        requireView().findViewById<TextView>(R.id.hightIndicate)
                            .visibility = View.INVISIBLE

                        // In auto mode, losing the signal clears the chosen string, target and
                        // monitor so the next vote starts fresh; in manual mode the selection
                        // stays.
                        if (requireView().findViewById<ImageView>(R.id.autoSwitchBtn) != null && requireView().findViewById<ImageView>(
                                R.id.autoSwitchBtn
                            )
                                .isSelected()
                        ) {
                            headStockView?.currentSelectedChordData = null
                            requireView().findViewById<TunProgressView>(R.id.tunProgressView)
                                .targetTunHz = 0f
                            requireView().findViewById<TunProgressMonitorView>(R.id.tunProgressMonitorView)
                                .progress = 0
                        }

                    }
                    TunProgressView.INDICATE.LOW -> {
                        requireView().findViewById<TextView>(R.id.lowIndicate)
                            .visibility = View.VISIBLE


                    }
                    TunProgressView.INDICATE.HIGHT -> {
                        requireView().findViewById<TextView>(R.id.hightIndicate)
                            .visibility = View.VISIBLE
                    }
                }


            }

        requireView().findViewById<TextView>(R.id.selectMusical).setOnClickListener {
            // The choice returns through onActivityResult as JSON under RETURN_DATA.
            val intent = Intent(activity, TunMusicalTypeChooseActivity::class.java)
            startActivityForResult(intent, TO_CHOOSE_MUSICAL)
        }
        requireView().findViewById<FrameLayout>(R.id.tunSettingBtn).setOnClickListener {

            val intent = Intent(activity, TunSettingActivity::class.java)
            // The settings screen gets the current instrument as JSON; on return, preferences are
            // simply read again.
            intent.putExtra(
                TunSettingActivity.OPTION_DATA, currentTunMusicalInfoData.toJson()
            )
            startActivityForResult(intent, TUN_SETTING_CODE)

        }
        requireView().findViewById<ImageView>(R.id.autoSwitchBtn)
            .setOnClickListener { v ->
                v.isSelected = !v.isSelected()
                requireView().findViewById<TextView>(R.id.autoFlagTxt).isSelected =
                    v.isSelected()
                clearConfig()
                if (!v.isSelected()) {
                    headStockView?.let {
                        // Manual mode preselects the first string. tunChordDataArray must be
                        // non-null and non-empty.
                        it.autoSelectChord(it.tunChordDataArray!![0].yinFen.hz)
                    }

                    // Entering manual mode shows the tip dialog; entering auto mode only clears
                    // the selection and waits for the vote.
                    notAutoTipDialog.findViewById<TextView>(R.id.contentText).text =
                        "您现在处于手动模式。\n请确认您在拨动正确的琴弦"
                    notAutoTipDialog.show()
                } else {
                    headStockView?.currentSelectedChordData = null
                    requireView().findViewById<TunProgressView>(R.id.tunProgressView)
                        .targetTunHz = 0f
                    requireView().findViewById<TunProgressMonitorView>(R.id.tunProgressMonitorView)
                        .progress = 0

                }
            }
    }

    /**
     * Clears the label, indicators, target frequency and head-stock state; monitor progress is
     * left to the caller.
     */
    private fun clearConfig() {
        requireView().findViewById<TextView>(R.id.currentTun).visibility =
            View.INVISIBLE
        requireView().findViewById<TextView>(R.id.lowIndicate).visibility =
            View.INVISIBLE
        requireView().findViewById<TextView>(R.id.hightIndicate).visibility =
            View.INVISIBLE

        requireView().findViewById<TextView>(R.id.currentTun).text = ""
        requireView().findViewById<TunProgressView>(R.id.tunProgressView)
            ?.targetTunHz = 0f
        headStockView?.reset()
    }

    private fun initViews() {
        configMusicalView(currentTunMusicalInfoData)
    }

    val notAutoTipDialog by lazy {
        // Built on first use, which may be the dismiss call in the handler on the first auto-mode
        // sample.
        val dialog = object : Dialog(activity!!) {}
        dialog.setContentView(R.layout.dialog_tun_not_auto_tip)
        dialog.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setDimAmount(0.0f)
        }
        dialog.setCanceledOnTouchOutside(true)
        val contentLayout = dialog.findViewById<View>(R.id.contentLayout)
        val contentLp = contentLayout.layoutParams
        // The content is 70% of the screen width, for example 756 px on a 1080 px display.
        contentLp.width =
            (contentLayout.context.resources.displayMetrics.widthPixels * 0.7f).toInt()
        contentLayout.layoutParams = contentLp
        dialog
    }

    private fun configMusicalView(tunMusicalInfoData: MusicalGroupDataInTun.TunMusicalInfoData) {
        // The previous head stock and the listeners set on it are removed before the new one is
        // built.
        requireView().findViewById<FrameLayout>(R.id.bottomContent).removeAllViews()
        currentTunMusicalInfoData = tunMusicalInfoData
        val bottomContent = requireView().findViewById<FrameLayout>(R.id.bottomContent)
        // The cast fails if instanceView returns a view that is not a BaseHeadStockView.
        headStockView = MusicalGroupDataInTun.instanceView(
            requireActivity(), currentTunMusicalInfoData
        ) as BaseHeadStockView
        // The graph starts empty for the new instrument; the handler's vote list is not cleared.
        requireView().findViewById<TunProgressView>(R.id.tunProgressView)?.tunPoints?.clear()
        headStockView?.let {
            // Touching a string on the head stock targets it, shows its name and switches the
            // screen to manual mode.
            it.chordDataSelectListener = { data ->
                requireView().findViewById<TunProgressView>(R.id.tunProgressView)
                    ?.targetTunHz = data.yinFen.hz
                val ss = SpannableString(data.yinFen.name)
                val currentTunTextView = requireView().findViewById<TextView>(R.id.currentTun)
                val size = (currentTunTextView.getTextSize() / 2f).toInt()
                ss.setSpan(AbsoluteSizeSpan(size), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                requireView().findViewById<TextView>(R.id.currentTun).setText(ss)
                requireView().findViewById<ImageView>(R.id.autoSwitchBtn).isSelected = false
                requireView().findViewById<TextView>(R.id.autoFlagTxt).isSelected = false
                notAutoTipDialog.dismiss()
            }
        }
        // Fired by the head stock when every string is tuned; it reuses the same dialog with
        // different text.
        headStockView?.allTunOkListener = {
            notAutoTipDialog.findViewById<TextView>(R.id.contentText).text = "乐器调音完成"
            notAutoTipDialog.show()
        }

        bottomContent.addView(
            headStockView,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )

        // Shows the part of the name after the full-width colon, so names must contain one.
        requireView().findViewById<TextView>(R.id.selectMusical).text =
            currentTunMusicalInfoData.name.split("：")[1]

        requireView().findViewById<TextView>(R.id.lowIndicate).visibility =
            View.INVISIBLE
        requireView().findViewById<TextView>(R.id.hightIndicate).visibility =
            View.INVISIBLE
        requireView().findViewById<TextView>(R.id.currentTun).visibility =
            View.INVISIBLE
        requireView().findViewById<TunProgressMonitorView>(R.id.tunProgressMonitorView)
            .progress = 0
        requireView().findViewById<TunProgressView>(R.id.tunProgressView)
            .targetTunHz = 0f
        // Every newly configured instrument starts in auto mode.
        requireView().findViewById<ImageView>(R.id.autoSwitchBtn).isSelected = true
        requireView().findViewById<TextView>(R.id.autoFlagTxt).isSelected = true


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The settings result is applied whatever the result code, since the values are read from
        // preferences.
        if (requestCode == TUN_SETTING_CODE) {
            refreshTunSetting()
            return
        }

        // A chooser result is applied only on RESULT_OK.
        if (Activity.RESULT_OK != resultCode || requestCode != TO_CHOOSE_MUSICAL) {
            return
        }

        data?.let {
            val jsonData = it.getStringExtra(TunMusicalTypeChooseActivity.RETURN_DATA)
            // RETURN_DATA must be present; the !! fails if the chooser returned no JSON.
            configMusicalView(MusicalGroupDataInTun.TunMusicalInfoData.fromJson(jsonData!!))
            refreshTunSetting()
        }
    }

    private fun refreshTunSetting() {
        // Only the standard guitar entry switches its clazz between the electric and standard
        // head-stock views. The shared data object is changed and then rebuilt through
        // configMusicalView.
        if (currentTunMusicalInfoData.musicalId == MusicalGroupDataInTun.STAND_GUITAR.tunMusicalInfoDataArray!![0].musicalId) {
            val isTunElecticHead =
                (requireActivity().application as App).sh.getBoolean(
                    TunSettingActivity.ELECTIC_HEAD_ENABLE, false
                )
            if (isTunElecticHead) {
                currentTunMusicalInfoData.clazz = ElecticGuitarHeadStockView::class.java
            } else {
                currentTunMusicalInfoData.clazz = StandGuitarHeadStockView::class.java
            }
            configMusicalView(currentTunMusicalInfoData)
        }
        val isTunLeftMode =
            (requireActivity().application as App).sh.getBoolean(
                TunSettingActivity.LEFT_MODE_ENABLE, false
            )
        // Set after any rebuild so the current head stock gets the mode; headStockView must
        // already be non-null here.
        headStockView!!.currentMode = if (isTunLeftMode) BaseHeadStockView.MODE.MODE_LEFT else BaseHeadStockView.MODE.MODE_RIGHT
    }
}
