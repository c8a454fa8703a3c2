/*
 * Hosts three pages (tools, tuner, settings) in a TabViewPager kept in step with a bottom
 * RadioGroup, and opens on the tuner at index 1. Checking a tab moves the pager, and selecting a
 * page checks the matching radio button, so each listener drives the other. The static
 * TunFragment.pause flag is set true whenever the tuner page is not current or the activity is
 * paused, and recomputed on resume. When microphone permission is granted, the dispatcher of each
 * attached TunFragment starts on a new thread.
 */
package com.elvitro.jtpu.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.commonlib.view.TabViewPager
import com.elvitro.jtpu.R
import com.elvitro.jtpu.fragment.BaseFragment
import com.elvitro.jtpu.fragment.SettingsFragment
import com.elvitro.jtpu.fragment.ToolFragemnt
import com.elvitro.jtpu.fragment.TunFragment

class MainActivity : BaseActivity() {
    /**
     * Starts at 1, the tuner page; onPageSelected updates it, but only onCreate reads it.
     */
    private var navTabSelected = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initViews()
        initListeners()
        findViewById<TabViewPager>(R.id.contentPager).setCurrentItem(navTabSelected, false)
    }

    private fun initListeners() {
        findViewById<RadioGroup>(R.id.navTab).setOnCheckedChangeListener { _, i ->
            var selectPager = if (i == R.id.rb_yin) 1 else 0
            if (i == R.id.rb_setting) {
                selectPager = 2
            }
            findViewById<TabViewPager>(R.id.contentPager).setCurrentItem(selectPager, false)
            // The tuner only runs while its page is shown
            TunFragment.pause = selectPager != 1
        }

        findViewById<TabViewPager>(R.id.contentPager).addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    (findViewById<RadioGroup>(R.id.navTab).getChildAt(position) as RadioButton).isChecked =
                        true
                    navTabSelected = position
                }

                override fun onPageScrollStateChanged(state: Int) {

                }

            }
        )

    }

    override fun onPause() {
        super.onPause()
        TunFragment.pause = true
    }

    override fun onResume() {
        super.onResume()
        // Clears pause only if the tuner page is current, which undoes the unconditional true set
        // in onPause.
        TunFragment.pause = findViewById<TabViewPager>(R.id.contentPager).currentItem != 1
    }

    private fun initViews() {
        findViewById<TabViewPager>(R.id.contentPager).adapter =
            object : FragmentPagerAdapter(
                supportFragmentManager
            ) {
                // All three fragments are built once with the adapter, and getItem hands out these
                // same instances rather than new ones.
                private val contentFragments = arrayOf<BaseFragment>(ToolFragemnt(), TunFragment(), SettingsFragment())
                fun getContentFragments(): Array<BaseFragment> {
                    return contentFragments
                }

                override fun getCount(): Int {
                    return contentFragments.size
                }

                override fun getItem(position: Int): Fragment {
                    // The modulo keeps the index in range, so position 4, for example, maps to
                    // index 1, the tuner.
                    return contentFragments[position % contentFragments.size]
                }
            }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The tuner asks for the microphone through this activity; once granted, it starts listening.
        val index = permissions.indexOf(Manifest.permission.RECORD_AUDIO)
        // The index is -1 when RECORD_AUDIO was not part of this request; grantResults lines up
        // with permissions by index.
        if (index >= 0 && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
            // Only TunFragments currently attached get a thread, and each grant result starts
            // another thread on the same dispatcher.
            supportFragmentManager.fragments.filterIsInstance<TunFragment>().forEach {
                Thread(it.dispatcher, "Audio Dispatcher").start()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }
}
