package com.elvitro.jtpu.consdata

/**
 * Ukulele chords, strings from chordNo 1 (G) to 4 (A): every root's major, minor and seventh in
 * the open A, C and G shapes moved up the neck.
 */
class UKleleChordData : BaseChordData() {
    init {
        val forms = mapOf(
            "" to listOf(ChordForm(9, "2M 1I 0 0"), ChordForm(0, "0 0 0 3R"), ChordForm(7, "0 2I 3R 2M")),
            "m" to listOf(ChordForm(9, "2M 0 0 0"), ChordForm(0, "0 3I 3M 3R"), ChordForm(7, "0 2M 3R 1I")),
            "7" to listOf(ChordForm(9, "0 1I 0 0"), ChordForm(0, "0 0 0 1I"), ChordForm(7, "0 2M 1I 2R"))
        )
        sharpArray = chordGroups(SHARP_ROOTS, forms)
        bArray = chordGroups(FLAT_ROOTS, forms)
    }
}
