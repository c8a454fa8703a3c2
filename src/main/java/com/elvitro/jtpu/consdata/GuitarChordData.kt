package com.elvitro.jtpu.consdata

/**
 * Guitar chords, strings from chordNo 1 (low E) to 6 (high E): every root's major, minor and
 * seventh in the open E, A and D shapes moved up the neck.
 */
class GuitarChordData : BaseChordData() {
    init {
        val forms = mapOf(
            "" to listOf(ChordForm(4, "0 2M 2R 1I 0 0"), ChordForm(9, "x 0 2I 2M 2R 0"), ChordForm(2, "x x 0 2I 3R 2M")),
            "m" to listOf(ChordForm(4, "0 2M 2R 0 0 0"), ChordForm(9, "x 0 2M 2R 1I 0"), ChordForm(2, "x x 0 2M 3R 1I")),
            "7" to listOf(ChordForm(4, "0 2M 0 1I 0 0"), ChordForm(9, "x 0 2M 0 2R 0"), ChordForm(2, "x x 0 2M 1I 2R"))
        )
        sharpArray = chordGroups(SHARP_ROOTS, forms)
        bArray = chordGroups(FLAT_ROOTS, forms)
    }
}
