/*
 * A named chord group that can nest subgroups and chords and carries a selection flag.
 */
package com.elvitro.jtpu.consdata

import com.elvitro.jtpu.ChordData

data class ChordGroupData(
    var groupName: String,
    var groupArray: Array<ChordGroupData>? = null,
    var chordArray: Array<ChordData>? = null,
    var isSelected: Boolean = false
)
