package com.commonlib.view

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * The main screen's page container; pages are switched by the tab bar.
 */
class TabViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs)
