/*
 * Units field row whose unit choices are Fahrenheit, Celsius and Kelvin, each paired with a short
 * symbol string for UnitsViewHolder.
 */
package com.elrilix.whitelabel.controller.form

import android.view.View
import com.elrilix.whitelabel.controller.FormController

class TemperatureViewHolder(view: View, override var mainController: FormController)
    : UnitsViewHolder(
        view,
        mainController,
        mapOf(Pair("Fahrenheit", "\u00BAF"), Pair("Celsius", "\u00BAC"), Pair("Kelvin", "K"))
)
