package com.elvitro.jtpu.consdata

import android.content.Context
import android.view.View
import com.google.gson.Gson
import com.elvitro.jtpu.YinFen
import com.elvitro.jtpu.YinFen.*
import com.elvitro.jtpu.view.lin.out.StandGuitarHeadStockView
import com.elvitro.jtpu.view.lin.out.UkuleleHeadStockView
import com.elvitro.jtpu.view.lin.out.ViolinHeadStockView

/**
 * The instrument groups of the tuner, each with its flag character, its name and its tunings. A
 * tuning's name is "group：tuning" with a full-width colon, and its chords list the strings from the
 * lowest (the first peg) up. musicalId is unique over all groups; 7 is the tuning whose notes the
 * lists show by pitch.
 */
enum class MusicalGroupDataInTun(
    val groupChar: String,
    val groupName: String,
    val tunMusicalInfoDataArray: Array<TunMusicalInfoData>?
) {
    STAND_GUITAR(
        "吉", "吉他", arrayOf(
            TunMusicalInfoData(1, "吉他：标准", arrayOf(E2, A2, D3, G3, B3, E4), StandGuitarHeadStockView::class.java),
            TunMusicalInfoData(2, "吉他：降D", arrayOf(D2, A2, D3, G3, B3, E4), StandGuitarHeadStockView::class.java),
            TunMusicalInfoData(3, "吉他：开放G", arrayOf(D2, G2, D3, G3, B3, D4), StandGuitarHeadStockView::class.java)
        )
    ),
    UKULELE(
        "尤", "尤克里里", arrayOf(
            TunMusicalInfoData(4, "尤克里里：标准", arrayOf(G4, C4, E4, A4), UkuleleHeadStockView::class.java),
            TunMusicalInfoData(5, "尤克里里：低音G", arrayOf(G3, C4, E4, A4), UkuleleHeadStockView::class.java)
        )
    ),
    VIOLIN(
        "提", "小提琴", arrayOf(
            TunMusicalInfoData(7, "小提琴：标准", arrayOf(G3, D4, A4, E5), ViolinHeadStockView::class.java)
        )
    );

    /**
     * One tuning. clazz is the head stock view class; Gson skips it (it cannot write a Class), and
     * fromJson finds it again from musicalId.
     */
    data class TunMusicalInfoData(
        var musicalId: Int,
        var name: String,
        var chords: Array<YinFen>,
        @Transient var clazz: Class<*>?,
        var isSelected: Boolean = false
    ) {
        fun toJson(): String = Gson().toJson(this)

        companion object {
            fun fromJson(json: String): TunMusicalInfoData {
                val data = Gson().fromJson(json, TunMusicalInfoData::class.java)
                data.clazz = values().flatMap { it.tunMusicalInfoDataArray!!.asList() }
                    .first { it.musicalId == data.musicalId }.clazz
                return data
            }
        }
    }

    companion object {
        /**
         * Creates the tuning's head stock view and hands it the tuning's notes.
         */
        fun instanceView(context: Context, data: TunMusicalInfoData): View {
            return data.clazz!!.getConstructor(Context::class.java, Array<YinFen>::class.java)
                .newInstance(context, data.chords) as View
        }
    }
}
