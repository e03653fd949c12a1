package com.elrilix.whitelabel.controller.form

import android.view.View

import com.elrilix.whitelabel.controller.FormController

/**
 * Adds nothing to TextViewHolder; the report title is edited as plain text, and the form fills in
 * its default title when it is left empty.
 */
class ReportTitleViewHolder(view: View, override var mainController: FormController) : TextViewHolder(view, mainController)
