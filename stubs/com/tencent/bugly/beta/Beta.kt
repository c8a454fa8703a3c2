// Stand-in for Tencent Bugly's upgrade module (com.tencent.bugly.beta.Beta), which asks Bugly's
// update server for a newer version. This build has no update server, so checkUpgrade only tells
// the user that.
package com.tencent.bugly.beta

import android.widget.Toast

import com.elvitro.jtpu.App

object Beta {

    /**
     * Shows a Toast saying that no update check is possible in this build.
     */
    @JvmStatic
    fun checkUpgrade() {
        App.app?.let { Toast.makeText(it, "此版本没有更新服务器，无法检查更新", Toast.LENGTH_SHORT).show() }
    }
}
