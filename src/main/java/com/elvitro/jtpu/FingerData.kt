/*
 * Maps four fingers to color resources; setting the shared showColorInfo flag to false makes every
 * finger report colorFFFFFF instead.
 */
package com.elvitro.jtpu

enum class FingerData(color: Int) {
    INDEX_FINGER(R.color.colorFFAA33), // 食指
    MIDDLE_FINGER(R.color.colorD950DC), // 中指
    RING_FINGER(R.color.color22AEE1), // 无名指
    LITTLE_FINGER(R.color.colorFD7B49); // 小指

    var color: Int = color
        get() = if (!showColorInfo) R.color.colorFFFFFF else field

    companion object {
        var showColorInfo = true
    }
}
