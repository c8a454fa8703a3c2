package com.elvitro.jtpu.consdata

import com.elvitro.jtpu.ChordData
import com.elvitro.jtpu.FingerData
import com.elvitro.jtpu.FingerPressData
import com.elvitro.jtpu.R

/** The twelve roots from C, named with sharps. */
val SHARP_ROOTS = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")

/** The same roots named with flats. */
val FLAT_ROOTS = arrayOf("C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B")

/** One placeholder tone per root from C, played for every chord on that root. */
private val ROOT_SOUNDS = intArrayOf(
    R.raw.chord_c, R.raw.chord_cs, R.raw.chord_d, R.raw.chord_ds, R.raw.chord_e, R.raw.chord_f,
    R.raw.chord_fs, R.raw.chord_g, R.raw.chord_gs, R.raw.chord_a, R.raw.chord_as, R.raw.chord_b
)

/**
 * A chord shape that moves along the neck. [shape] has one token per string from chordNo 1: "x"
 * for a muted string, else the fret above the barre, followed on a pressed string by the finger
 * holding it in the open shape (I index, M middle, R ring). [openRoot] is the root's pitch class
 * (C = 0) when the shape is played open.
 */
class ChordForm(private val openRoot: Int, private val shape: String) {

    /** The fret the index finger bars to play the shape on [root]; 0 plays it open. */
    fun barreFret(root: Int) = (root - openRoot + 12) % 12

    /**
     * The shape moved to [root]. Played open, its 0 frets are open strings; higher up the index
     * finger bars them on the first row and every other finger moves up one.
     */
    fun voicing(root: Int, soundId: Int): ChordData {
        val barre = barreFret(root)
        val shift = if (barre == 0) 0 else 1
        val tokens = shape.split(" ")
        val played = tokens.indices.filter { tokens[it] != "x" }
        val pressed = played.filter { tokens[it][0] != '0' }
        return ChordData(
            startJeanOrder = if (barre == 0) 1 else barre,
            chordNoInCapo = if (barre == 0) null else arrayOf(played.first() + 1, played.last() + 1),
            disableChords = tokens.indices.filter { tokens[it] == "x" }.map { it + 1 }.toTypedArray(),
            nullChords = if (barre == 0) (played - pressed).map { it + 1 }.toTypedArray() else null,
            pressDataArray = pressed.map {
                FingerPressData(tokens[it][0] - '0' + shift, it + 1, FingerData.values()["IMR".indexOf(tokens[it][1]) + shift])
            }.toTypedArray(),
            soundId = soundId
        )
    }
}

/**
 * One group per root, named from [rootNames], holding a group per chord type in [formsByType]
 * (name suffix to its forms) with one voicing per form, lowest on the neck first.
 */
fun chordGroups(rootNames: Array<String>, formsByType: Map<String, List<ChordForm>>): Array<ChordGroupData> =
    Array(12) { root ->
        ChordGroupData(rootNames[root], formsByType.map { (suffix, forms) ->
            ChordGroupData(
                rootNames[root] + suffix,
                chordArray = forms.sortedBy { it.barreFret(root) }.map { it.voicing(root, ROOT_SOUNDS[root]) }.toTypedArray()
            )
        }.toTypedArray())
    }
