/*
 * Binds DrawController to a SignatureViewModel, adding only a view-model constructor with an
 * optional target controller and a Bundle constructor for restore.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle
import com.bluelinelabs.conductor.Controller
import com.elrilix.whitelabel.controller.draw.DrawController
import com.elrilix.whitelabel.viewmodel.SignatureViewModel

class SignatureController : DrawController<SignatureViewModel> {

    constructor(viewModel: SignatureViewModel, target: Controller? = null) : super(viewModel) {
        targetController = target
    }

    constructor(bundle: Bundle) : super(bundle)

}
