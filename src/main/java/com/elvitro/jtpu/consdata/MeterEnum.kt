/*
 * Lists fixed meters as playCount over count, and getDescTxt renders METER_8_6 as "6/8". isCheck
 * is a var on an enum constant, so any change to it is seen everywhere that constant is used.
 */
package com.elvitro.jtpu.consdata

enum class MeterEnum(var playCount: Int, var count: Int, var isCheck: Boolean) {
    METER_4_1(1, 4, false),
    METER_4_2(2, 4, false),
    METER_4_3(3, 4, false),
    METER_4_4(4, 4, false),
    METER_4_5(5, 4, false),
    METER_4_7(7, 4, false),
    METER_8_5(5, 8, false),
    METER_8_6(6, 8, false),
    METER_8_7(7, 8, false),
    METER_8_9(9, 8, false),
    METER_8_12(12, 8, false);

    fun getDescTxt() : String {
        return "" + playCount + "/" + count
    }

}
