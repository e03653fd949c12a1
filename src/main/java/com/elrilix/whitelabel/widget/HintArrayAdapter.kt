package com.elrilix.whitelabel.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.elrilix.whitelabel.R
import com.wdullaer.materialdatetimepicker.Utils

/**
 * Hint Array Adapter  implementation which will show a custom hint in Spinner( Drop Down list ).
 *
 * @param context context
 * @param resource ID for a layout file containing a TextView to use When
 * instantiating views.
 * @param textViewResId ID of the TextView to which the data is written.
 * @param list The List of objects to represent in the ListView
 * @param hintResId Hint from string resource, for default resource of Adapter.
 * @param textColor color of the text and hint.
 */
open class HintArrayAdapter<T>(
		context: Context,
		resource: Int,
		val textViewResId: Int,
		list: List<T>,
		val hintResId: Int,
		var textColor: Int? = null
) : ArrayAdapter<T>(context, resource, textViewResId, list) {
	private var dropdownArrow: Drawable? = null

	init {
		this.textColor = textColor
	}

	constructor(
		context: Context,
		resource: Int,
		textViewResId: Int,
		list: Array<T>,
		hintResId: Int
	) : this(context, resource, textViewResId, list.asList(), hintResId, null)

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		val view = super.getView(position, convertView, parent)
		dropdownArrow = ContextCompat.getDrawable(view.context, R.drawable.ic_dropdown_arrow)
		val textView = view.findViewById<View>(textViewResId) as TextView
		textView.isSingleLine = false
		// Position equal to count is one past the data; it is rendered as the empty hint, matching
		// the placeholder returned by getItem.
		if (position == count) {
			textView.text = ""
			textView.hint = (textView.resources.getString(hintResId))
		} else {
			textView.text =
				updateTextOfPosition(hintResId, textView.text.toString(), position)
		}

		textView.compoundDrawablePadding = Utils.dpToPx(16F, textView.resources)
		textView.setCompoundDrawablesWithIntrinsicBounds(null, null, dropdownArrow, null)


			// A supplied colour also forces one line and tightens the arrow padding from 16 dp to
			// 10 dp, overriding the multi-line setting above.
			if (textColor != null) {
				textView.maxLines = 1
				textView.compoundDrawablePadding = Utils.dpToPx(10F, view.resources)
				textView.setHintTextColor(textColor!!)
				textView.setTextColor(textColor!!)
			}


		return view
	}

	override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
		val view: View = super.getDropDownView(position, convertView, parent)
		val textView = view.findViewById<TextView>(android.R.id.text1)
		textView.isSingleLine = false
		// Alternating selectors stripe the dropdown: even positions use the primary background,
		// odd the secondary.
		view.background =
			if (position % 2 == 0) {
				ContextCompat.getDrawable(view.context, R.drawable.ic_selector_primary_dropdown)}
		else {
			ContextCompat.getDrawable(view.context, R.drawable.ic_selector_secondary_dropdown)
		}

		textView.text = updateTextOfPosition(hintResId, textView.text.toString(), position)
		return view
	}

	/**
	 * Out-of-range positions return a placeholder instead of throwing, so callers must check the
	 * item type before using it as T.
	 */
	override fun getItem(position: Int): T {
		if (position == count || position < 0) {
			return HintPlaceholder() as T
		}

		return super.getItem(position)!!

	}

	private fun updateTextOfPosition(hintResource: Int, text: String, position: Int): String {
		// Only the priority hint gets labelled ends: item 1 shows "1 (High)", 10 shows "10 (Low)",
		// others their plain value.
		if (hintResource == R.string.priority) {
			val priorityNumber = getItem(position)

			return when (priorityNumber) {
				1 -> "1 (High)"
				10 -> "10 (Low)"
				else -> "$priorityNumber"
			}
		}
		return text
	}

	class HintPlaceholder
}
