package com.elvitro.jtpu

/**
 * 音分: the string notes the tuner uses, named by pitch and octave ("E2"; the tuner draws the second
 * character small). [hz] is the frequency with A4 at 440 Hz and [soundId] the raw tone a peg plays.
 * Gson writes a note as its name, so a saved tuning reads back the same notes.
 */
enum class YinFen(val hz: Float, val soundId: Int) {
    D2(73.42f, R.raw.tun_d2),
    E2(82.41f, R.raw.tun_e2),
    G2(98.00f, R.raw.tun_g2),
    A2(110.00f, R.raw.tun_a2),
    D3(146.83f, R.raw.tun_d3),
    G3(196.00f, R.raw.tun_g3),
    B3(246.94f, R.raw.tun_b3),
    C4(261.63f, R.raw.tun_c4),
    D4(293.66f, R.raw.tun_d4),
    E4(329.63f, R.raw.tun_e4),
    G4(392.00f, R.raw.tun_g4),
    A4(440.00f, R.raw.tun_a4),
    E5(659.26f, R.raw.tun_e5);

    /**
     * 音高: the pitch text the tuning lists show, e.g. "A4".
     */
    val yingao: String
        get() = name
}
