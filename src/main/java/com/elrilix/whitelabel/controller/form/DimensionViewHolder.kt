/*
 * A units field for lengths, areas and volumes. It only passes UnitsViewHolder a map from display
 * names to unit suffixes and adds no logic of its own.
 */
package com.elrilix.whitelabel.controller.form

import android.view.View
import com.elrilix.whitelabel.controller.FormController

class DimensionViewHolder(view: View,
                          override var mainController: FormController) : UnitsViewHolder(
        view,
        mainController,
        mapOf(
                "Meter" to "m",
                "Centimeter" to "cm",
                "Millimeter" to "mm",
                "Kilometer" to "km",
                "Feet" to "ft",
                "Inches" to "in",
                "Mile" to "mi",
                "Square Feet" to "ft²",
                "Square Meters" to "m²",
                "Cubic Feet" to "ft³",
                "Cubic Meters" to "m³"
        )
)
