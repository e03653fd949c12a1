package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.util.JvmBundle

/**
 * Backs the QR scanner screen, which keeps all of its state in the controller.
 */
class QRCameraViewModel(bundle: JvmBundle) : ViewModel(bundle) {
    companion object {
        /**
         * The screen takes no arguments, so the bundle is always empty.
         */
        fun create() = QRCameraViewModel(JvmBundle())
    }

    override val title = "Scan QR Code"

    init {
        DaggerService.appComponent.inject(this)
    }
}
