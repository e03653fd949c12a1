/*
 * A vertical list of read-only rows, one per GeneralAssigned entry, under an optional title row.
 * setTitle must come before the first setFields, because the title row is inflated only once.
 * setFields keeps the inflated rows and adds or removes rows until their count matches the list.
 * It then fills each row with date-prefixed text and a clear button that reports the row's index.
 */
package com.elrilix.whitelabel.widget

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.extensions.getColor
import com.elrilix.whitelabel.model.GeneralAssigned
import java.text.SimpleDateFormat
import java.util.Locale

class AssigneeTextContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * A string resource id, read only when the title row is first inflated.
     */
    private var title: Int? = null
    private var titleText: TextView? = null
    private var fields: List<GeneralAssigned> = listOf()
    private var textRows: List<View> = listOf()
    /**
     * The fixed US-locale pattern keeps the date prefix the same on every device.
     */
    private val formatter = SimpleDateFormat("MM.dd.yyyy, HH:mm", Locale.US)


    init {
        orientation = VERTICAL
    }

    fun setTitle(title: Int) {
        this.title = title
    }

    fun setFields(fields: List<GeneralAssigned>, clearListener: (Int) -> Unit) {
        this.fields = fields
        // Later setTitle calls do not change a title row that already exists.
        if (title != null && titleText == null) {
            titleText = LayoutInflater.from(context).inflate(R.layout.row_title_text, this, false) as TextView
            titleText!!.setText(title!!)
            addView(titleText)
        }
        // An empty list hides the title and the first view found with the divider id.
        if (fields.isEmpty()){
            titleText?.visibility = GONE
            findViewById<View>(R.id.divider)?.visibility = GONE
        }
        else{
            titleText?.visibility = VISIBLE
            findViewById<View>(R.id.divider)?.visibility = VISIBLE
        }
        // With 2 rows and 5 fields, three new rows are inflated and appended after the existing
        // ones.
        while (textRows.count() < fields.count()) {
            val row = LayoutInflater.from(context).inflate(R.layout.row_multi_text, this, false)
            textRows += row
            addView(row)
        }
        // With 5 rows and 2 fields, the last 3 rows are taken before dropLast replaces textRows,
        // and then they are removed from the layout.
        if (textRows.count() > fields.count()) {
            val exess = textRows.takeLast(textRows.count() - fields.count())
            textRows = textRows.dropLast(textRows.count() - fields.count())
            exess.forEach { removeView(it) }
        }
        fields.forEachIndexed { index, multiTextData ->
            val row = textRows[index]
            val authorData = prepareAuthorData(multiTextData)
            row.findViewById<EditText>(R.id.editText).setText(multiTextData.text)
            row.findViewById<TextView>(R.id.tvRepresent).setText(authorData)
            // The editor is disabled and hidden, so only tvRepresent shows the text, after the
            // date prefix.
            row.findViewById<EditText>(R.id.editText).isEnabled = false
            row.findViewById<EditText>(R.id.editText).visibility = View.GONE
            row.findViewById<View>(R.id.divider).visibility = VISIBLE
            row.findViewById<TextView>(R.id.tvRepresent).visibility = VISIBLE
            // The captured index refers to the position in the list passed to this call.
            row.findViewById<ImageButton>(R.id.btnClear).setOnClickListener { clearListener(index) }

        }
    }

    /**
     * Builds "MM.dd.yyyy, HH:mm, " plus the text, and makes only the 19-character prefix italic
     * and colored. The inclusive-exclusive flags extend the style to text inserted at the start
     * but not at the end.
     */
    private fun prepareAuthorData(data: GeneralAssigned): SpannableString {
        val authorData = "${formatter.format(data.updatedAt)}, "
        val spanned = SpannableString(authorData + data.text)
        val span = ForegroundColorSpan(getColor(R.color.nobel))
        spanned.setSpan(StyleSpan(Typeface.ITALIC), 0, authorData.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        spanned.setSpan(span, 0, authorData.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return spanned
    }
}
