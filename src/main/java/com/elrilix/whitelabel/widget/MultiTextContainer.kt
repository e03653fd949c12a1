/*
 * Shows a titled vertical list of text entries, one reused row view per TextModel, growing or
 * shrinking the rows to match each new list passed to setFields. Each row shows a read-only line
 * with an italic grey date-and-name prefix. When the current user is the entry's author and that
 * row's index equals editingPos, the row shows an edit field instead. The text watchers write
 * typed text back into fields, finding the model by the row's current index in textRows. setTitle
 * must come before the first setFields, and the listener methods only reach rows that setFields
 * has already built.
 */
package com.elrilix.whitelabel.widget

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.core.view.isInvisible
import androidx.core.view.isVisible

import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.extensions.getColor
import com.elrilix.whitelabel.extensions.setVisible
import com.elrilix.whitelabel.model.TextModel

import kotlinx.android.synthetic.main.row_multi_text.view.*

import java.text.SimpleDateFormat
import java.util.Locale

class MultiTextContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var titleRes: Int? = null
    private var titleStr: String? = null
    private var titleText: TextView? = null
    private var textRows: List<View> = listOf()
    private var fields: List<TextModel> = listOf()
    private var textWatcherMap: MutableMap<View, TextWatcher> = mutableMapOf()
    /**
     * Formats as month.day.four-digit-year, then 24-hour time; used for every row prefix.
     */
    private val formatter = SimpleDateFormat("MM.dd.yyyy, HH:mm", Locale.US)
    private var userId: Long = -1L
    /**
     * Index of the row showing its edit field, or -1 for none; editingRow sets it one past the
     * last row.
     */
    private var editingPos = -1

    init {
        orientation = VERTICAL
    }

    fun setTitle(@StringRes resource: Int) {
        titleRes = resource
    }

    fun setTitle(title: String) {
        titleStr = title
    }

    fun setFields(
        fields: List<TextModel>,
        myId: Long = -1,
        ownerId: Long? = -2,
        clearListener: (pos: Int) -> Unit
    ) {
        userId = myId
        this.fields = fields
        // The title view is inflated only once, so a setTitle call after that does not change the
        // text shown.
        if ((titleRes != null || titleStr != null) && titleText == null) {
            titleText =
                LayoutInflater.from(context)
                    .inflate(R.layout.row_title_text, this, false) as TextView
            if (titleRes != null) {
                titleText?.setText(titleRes!!)
            } else titleText?.text = titleStr
            addView(titleText)
        }
        if (fields.isEmpty()) {
            titleText?.isVisible = false
        } else titleText?.isVisible = true

        //Now we will build our views. The row numbers may vary given the local data has changed
        //So lets make sure our current local views are built
        while (textRows.size < fields.size) {
            // Rows are appended after the title, so the title stays the first child.
            val view = LayoutInflater.from(context).inflate(R.layout.row_multi_text, this, false)
            textRows = textRows.plus(view)
            addView(view)
        }

        //We may now have too many views. This happens if we removed rows. remove some views as necessary
        if (textRows.size > fields.size) {
            // With 5 rows and 3 fields, the last 2 views are removed and the first 3 are reused.
            val viewsToRemove = textRows.takeLast(textRows.size - fields.size)
            textRows = textRows.dropLast(textRows.size - fields.size)
            viewsToRemove.forEach { removeView(it) }
        }

        //Now our views which we need are built. Lets fill their content now
        fields.forEachIndexed { iterationPos, data ->
            val view = textRows[iterationPos]

            //Build the styled author/contact prefix for the row
            val details = prepareAuthorData(data)

            view.editText.setText(data.text)
            view.tvRepresent.text = details

            //If as a worker I match the authorId
            //We must be able to edit this view
            if (userId == data.author?.id) {
                view.editText.isEnabled = true
                view.btnClear.setVisible(true)
                if (editingPos == iterationPos) {
                    view.editText.isVisible = true
                    view.tvRepresent.isVisible = false
                    view.divider.isInvisible = true
                } else {
                    view.editText.isVisible = false
                    view.divider.isVisible = true
                    view.tvRepresent.isVisible = true
                }
            } else if (ownerId != null && userId == ownerId) { // as the owner, show the entry read-only
                view.editText.isVisible = false
                view.divider.isVisible = true
                view.tvRepresent.isVisible = true
            } else { //we must now assume that this is external so lets read only that field
                view.editText.isEnabled = false
                view.btnClear.setVisible(false)
                view.editText.isVisible = false
                view.divider.isVisible = true
                view.tvRepresent.isVisible = true
            }

            // The listener is replaced on each bind and captures this call's ownerId and
            // iterationPos.
            view.tvRepresent.setOnClickListener {
                //editing needs a non-negative owner id
                if (ownerId == null || ownerId < 0L) return@setOnClickListener
                if (userId != data.author?.id) return@setOnClickListener
                //remove editing textview if there is one
                //Rows may be deleted, removed editingPos
                if (editingPos >= textRows.size) editingPos = -1
                if (editingPos != -1) {
                    val tempView = textRows[editingPos]
                    tempView.editText.isVisible = false
                    tempView.tvRepresent.isVisible = true
                }
                editingPos = iterationPos
                it.isInvisible = true
                view.divider.isInvisible = true
                view.editText.isFocusableInTouchMode = true
                view.editText.isVisible = true
            }

            // Puts the caret at the end of the text that was just set.
            view.editText.setSelection(view.editText.text.length)

            // Passes only the row index; changing the list is left to the caller.
            view.btnClear.setOnClickListener {
                clearListener(iterationPos)
            }
        }
    }

    /**
     * Returns the text with a prefix of "date, first last, " styled italic and grey over only the
     * prefix's length. The author branch is checked first, then externalContact. With neither, the
     * plain text is returned without spans.
     */
    fun prepareAuthorData(data: TextModel): SpannableString {
        var result = SpannableString(data.text)
        if (data.author != null) {
            // Each %Ns has a minimum width of N characters, not a position, so the arguments print
            // in order. A null name prints as "null".
            val uidData = String.format(
                "%1s, %2s %3s, ",
                formatter.format(data.updatedAt),
                data.author?.firstName,
                data.author?.lastName
            )
            val authorData = SpannableString(uidData + data.text)
            val colorSpan = ForegroundColorSpan(getColor(R.color.nobel))
            authorData.setSpan(StyleSpan(Typeface.ITALIC), 0, uidData.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            authorData.setSpan(colorSpan, 0, uidData.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            result = authorData
        } else if (data.externalContact != null) {
            val contactData =
                StringBuilder().apply {
                    // Builds the same prefix layout as the author branch, but lowercases the
                    // formatted date.
                    append(formatter.format(data.updatedAt).lowercase())
                    append(", ")
                    append(data.externalContact?.firstName)
                    append(' ')
                    append(data.externalContact?.lastName)
                    append(", ")
                }
            val externalData = SpannableString(contactData.toString() + data.text)
            val colorSpan = ForegroundColorSpan(getColor(R.color.nobel))
            externalData.setSpan(
                StyleSpan(Typeface.ITALIC),
                0,
                contactData.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            externalData.setSpan(colorSpan, 0, contactData.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            result = externalData
        }
        return result
    }

    /**
     * Adds one watcher per row; textWatcherMap stops a second watcher from being added to the same
     * row on repeated calls.
     */
    fun addTextChangeListenersToAllRows() {
        textRows.forEach { view ->
            val watcher = object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    // The index is looked up when the text changes, so after rows are removed the
                    // edit goes to whatever model now sits at this row's position.
                    fields[textRows.indexOf(view)].text = p0.toString()
                }

                override fun afterTextChanged(p0: Editable?) {
                }
            }
            if (!textWatcherMap.containsKey(view)) {
                view.editText.addTextChangedListener(watcher)
                textWatcherMap[view] = watcher
            }
        }
    }

    /**
     * The watcher is attached only while the field has focus and is removed when focus is lost.
     * These watchers are not stored in textWatcherMap, so removeTextChangeListeners does not reach
     * them.
     */
    fun addTextChangeListenersToAllRowsByFocus() {
        textRows.forEach { view ->
            val watcher = object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    fields[textRows.indexOf(view)].text = p0.toString()
                }

                override fun afterTextChanged(p0: Editable?) {
                }
            }
            view.editText.setOnFocusChangeListener { _, b ->
                if (b) {
                    view.editText.addTextChangedListener(watcher)
                } else {
                    view.editText.removeTextChangedListener(watcher)
                }
            }
        }
    }

    /**
     * Detaches only the watchers that addTextChangeListenersToAllRows registered.
     */
    fun removeTextChangeListeners() {
        textRows.forEach { view ->
            view.editText.removeTextChangedListener(textWatcherMap[view])
        }
        textWatcherMap.clear()
    }

    /**
     * Rebuilds every prefix from fields so that edited text is shown. This relies on fields being
     * at least as long as textRows, which setFields keeps equal.
     */
    fun removeFocus() {
        editingPos = -1
        textRows.forEachIndexed { iterationPos, view ->
            val details = prepareAuthorData(fields[iterationPos])
            view.tvRepresent.text = details
            view.editText.isFocusable = false
            view.editText.isVisible = false
            view.divider.isVisible = true
            view.tvRepresent.isVisible = true
        }
    }

    /**
     * The next setFields call that adds a row will open that new row for editing.
     */
    fun editingRow() {
        editingPos = textRows.size
    }

    /**
     * Focuses the last row's edit field; does nothing when there are no rows.
     */
    fun focusLast() {
        textRows.lastOrNull()?.let {
            val et = it.editText
            et?.requestFocus()
        }
    }
}
