/*
 * Reuses SingleOptionsViewHolder unchanged, only redeclaring the FormController as an overriding
 * mutable property.
 */
package com.elrilix.whitelabel.controller.form

import android.view.View

import com.elrilix.whitelabel.controller.FormController

class OptionsViewHolder(view: View, override var mainController: FormController) : SingleOptionsViewHolder(view, mainController)
