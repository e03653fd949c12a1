/*
 * Binds DrawController to a SketchViewModel and, after the inherited view binding runs, sets the
 * name field's hint to the sketch title string.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle
import android.view.View
import com.bluelinelabs.conductor.Controller
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.draw.DrawController
import com.elrilix.whitelabel.viewmodel.SketchViewModel
import com.elrilix.whitelabel.widget.AutoCompleteField

class SketchController : DrawController<SketchViewModel> {

    constructor(viewModel: SketchViewModel, target: Controller? = null) : super(viewModel) {
        targetController = target
    }

    constructor(bundle: Bundle) : super(bundle)

    override fun onBindView(view: View) {
        super.onBindView(view)

        // findViewById expects the inherited layout to hold an AutoCompleteField etName; otherwise
        // this call throws.
        view.findViewById<AutoCompleteField>(R.id.etName).setHint(R.string.sketch_title)
    }

}
