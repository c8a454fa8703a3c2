/*
 * Holds two optional arrays of chord groups, sharp and b, and can be subclassed.
 */
package com.elvitro.jtpu.consdata

open class BaseChordData {
    var sharpArray: Array<ChordGroupData>?= null
    var bArray: Array<ChordGroupData>?= null
}
