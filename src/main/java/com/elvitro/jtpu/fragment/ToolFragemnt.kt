/*
 * Tools screen with two buttons: one opens the meter activity and the other opens the chord
 * activity. The listeners are attached in onViewCreated because requireView() needs the created
 * view.
 */
package com.elvitro.jtpu.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.elvitro.jtpu.R
import com.elvitro.jtpu.activity.ChordActivity
import com.elvitro.jtpu.activity.MeterActivity

class ToolFragemnt : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without a parent, so the XML layout params on the layout root are ignored.
        return LayoutInflater.from(activity).inflate(R.layout.fragment_tool, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListeners()
    }


    /**
     * Each tap starts a new activity from a plain Intent that carries no extras.
     */
    private fun initListeners() {
        requireView().findViewById<RelativeLayout>(R.id.meterBtn).setOnClickListener {
            startActivity(Intent(activity, MeterActivity::class.java))
        }

        requireView().findViewById<RelativeLayout>(R.id.chordBtn).setOnClickListener {
            startActivity(Intent(activity, ChordActivity::class.java))
        }
    }


}
