/*
 * Empty Fragment subclass that the app's other fragments extend.
 */
package com.elvitro.jtpu.fragment

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {

}
