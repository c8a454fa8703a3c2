package com.elvitro.common.view

/**
 * Addresses of the service and user agreements. Both are short pages shipped in the app's
 * assets, so they open without a network.
 */
class PrivacyDialog {
    companion object {
        const val PRIVACY_AGREEMENT = "file:///android_asset/privacy_agreement.html"
        const val USER_AGREEMENT = "file:///android_asset/user_agreement.html"
    }
}
