/*
 * A vertical list of text rows, one per TextModel, where each row shows the text read-only in a
 * TextView and can swap in an EditText for editing. setFields reuses inflated rows, adding or
 * removing them to match the field count, then sets each row's enabled state and visibility from
 * whether userId matches the entry's author or the owner id, and rebinds the click handlers.
 * editingPos, editMode and editValue hold the editing state: the click handlers set it and
 * removeFocus clears it. Text watchers write typed text back into the TextModel at the row's
 * current index. A title must be set before the first setFields call, because the title view is
 * created only there.
 */
package com.elrilix.whitelabel.widget

import android.content.Context
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.extensions.setVisible
import com.elrilix.whitelabel.model.TextModel

class MultiTextAndExpandContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private var titleText: TextView? = null
    /**
     * Rows stay in field order, so textRows[i] shows fields[i]; growing or shrinking reassigns a
     * new list instead of changing the old one.
     */
    private var textRows: List<View> = mutableListOf()
    /**
     * Records the watcher attached to each row, so addTextChangeListenersToAllRows attaches at
     * most one per row and removeTextChangeListeners can detach it.
     */
    private val textWatcherMap: MutableMap<View, TextWatcher> = mutableMapOf()
    private var fields: List<TextModel> = mutableListOf()
    private var titleRes: Int? = null
    private var titleStr: String? = null
    private var expandClickListener: ExpandClickListener? = null
    private var textChangeListener: TextChangeListener? = null
    private var userId: Long = -1
    /**
     * -1 means no row is being edited; editingRow sets it to textRows.size to mark a row that is
     * not inflated yet.
     */
    private var editingPos = -1
    /**
     * Read only for the row at editingPos when it is bound in edit mode.
     */
    private var hideDropDownArrow = true
    private var editMode: Boolean = false
    private var editValue: String? = null
    /**
     * Matched against a row's displayed text, not its index, so every row with equal text
     * qualifies.
     */
    private val enableToEditItems = mutableSetOf<String>()

    init {
        orientation = VERTICAL
    }

    fun setTitle(resource: Int) {
        titleRes = resource
    }

    fun setTitle(title: String) {
        titleStr = title
    }

    fun setExpandClickListener(expandClickListener: ExpandClickListener) {
        this.expandClickListener = expandClickListener
    }

    fun setTextChangeListener(listener: TextChangeListener?) {
        textChangeListener = listener
    }

    fun setHideDropDownArrow(hide: Boolean) {
        hideDropDownArrow = hide
    }

    /**
     * Rows whose text is in this set can be switched into edit mode by clicking them
     */
    fun addEnableToEditItem(text: String?) {
        if (!text.isNullOrEmpty()) {
            enableToEditItems.add(text)
        }
    }

    fun addEnableToEditItems(items: Set<String>?) {
        if (!items.isNullOrEmpty()) {
            enableToEditItems.addAll(items)
        }
    }

    /**
     * With both defaults, myId is -1 and ownerId is -2, so the owner branch never matches; a null
     * ownerId also skips it.
     */
    fun setFields(
        fields: List<TextModel>,
        myId: Long = -1L,
        ownerId: Long? = -2L,
        clearListener: ((Int) -> Unit)
    ) {
        userId = myId
        this.fields = fields
        // Only the first call that has a title creates and adds the view; later setTitle calls do
        // not change the shown text.
        if ((titleRes != null || titleStr != null) && titleText == null) {
            titleText = LayoutInflater.from(context).inflate(R.layout.row_title_text, this, false) as TextView
            if (titleRes != null) {
                titleText!!.setText(titleRes!!)
            } else {
                titleText!!.text = titleStr!!
            }
            addView(titleText)
        }
        if (fields.isEmpty()) {
            titleText?.visibility = GONE
        } else {
            titleText?.visibility = VISIBLE
        }
        // Example: 2 rows and 3 fields inflate one row; 3 rows and 1 field remove the last two.
        while (textRows.size < fields.size) {
            val view = LayoutInflater.from(context).inflate(R.layout.row_multi_text_and_expand, this, false)
            textRows = textRows + view
            addView(view)
        }
        if (textRows.size > fields.size) {
            val viewToRemove = textRows.takeLast(textRows.size - fields.size)
            textRows = textRows.dropLast(textRows.size - fields.size)
            for (view in viewToRemove) {
                removeView(view)
            }
            // Reached only when rows were removed and none are left.
            if (fields.size < 1) {
                expandClickListener?.hideDropDownList()
            }
        }
        fields.forEachIndexed { index, value ->
            val row = textRows[index]
            val spanner = SpannableString(value.text)
            row.findViewById<EditText>(R.id.editText).setText(value.text)
            row.findViewById<TextView>(R.id.tvRepresent).text = spanner

            // An author match is checked first, so an author who is also the owner gets the
            // editable row with a clear button.
            if (userId == value.author?.id) {
                row.findViewById<EditText>(R.id.editText).isEnabled = true
                row.findViewById<ImageButton>(R.id.btnClear).setVisible(true)
                if (editingPos == index) {
                    row.findViewById<EditText>(R.id.editText).visibility = VISIBLE
                    row.findViewById<TextView>(R.id.tvRepresent).visibility = GONE
                    row.findViewById<View>(R.id.divider).visibility = INVISIBLE
                    row.findViewById<ImageView>(R.id.suggestionsChooseDropdownArrow)?.visibility =  if(hideDropDownArrow) GONE else VISIBLE
                    expandClickListener?.showDropDownList()
                } else {
                    row.findViewById<EditText>(R.id.editText).visibility = GONE
                    row.findViewById<ImageView>(R.id.suggestionsChooseDropdownArrow).visibility = GONE
                    expandClickListener?.hideDropDownList()
                    row.findViewById<View>(R.id.divider).visibility = VISIBLE
                    row.findViewById<TextView>(R.id.tvRepresent).visibility = VISIBLE
                }
            } else if (ownerId != null && userId == ownerId) {
                row.findViewById<EditText>(R.id.editText).visibility = GONE
                row.findViewById<ImageView>(R.id.suggestionsChooseDropdownArrow).visibility = GONE
                expandClickListener?.hideDropDownList()
                row.findViewById<View>(R.id.divider).visibility = VISIBLE
                row.findViewById<TextView>(R.id.tvRepresent).visibility = VISIBLE
            } else {
                row.findViewById<EditText>(R.id.editText).isEnabled = false
                val clearButton: ImageButton = row.findViewById(R.id.btnClear)
                clearButton.setVisible(false)

                row.findViewById<EditText>(R.id.editText).visibility = GONE
                row.findViewById<ImageView>(R.id.suggestionsChooseDropdownArrow).visibility = GONE
                expandClickListener?.hideDropDownList()
                row.findViewById<View>(R.id.divider).visibility = VISIBLE
                row.findViewById<TextView>(R.id.tvRepresent).visibility = VISIBLE
            }

            // Each setFields call replaces this listener, so the captured index and row always
            // match the latest binding.
            row.findViewById<TextView>(R.id.tvRepresent).setOnClickListener {
                if (enableToEditItems.contains(row.findViewById<TextView>(R.id.tvRepresent).text.toString())) {
                    // The editingRow marker or a stale index past the rows counts as nothing being
                    // edited.
                    if (editingPos >= textRows.size) editingPos = -1
                    // The row edited before is reverted to display mode before the clicked row
                    // opens; when the same row is clicked, it is hidden and then shown again.
                    if (editingPos != -1) {
                        editMode = true
                        editValue = row.findViewById<TextView>(R.id.tvRepresent).text.toString()
                        val rowHidden = textRows[editingPos]
                        rowHidden.findViewById<EditText>(R.id.editText).visibility = GONE
                        rowHidden.findViewById<ImageView>(R.id.suggestionsChooseDropdownArrow).visibility = GONE
                        expandClickListener?.hideDropDownList()
                        rowHidden.findViewById<TextView>(R.id.tvRepresent).visibility = VISIBLE
                    }
                    editingPos = index
                    it.visibility = INVISIBLE
                    row.findViewById<View>(R.id.divider).visibility = INVISIBLE
                    row.findViewById<EditText>(R.id.editText).visibility = VISIBLE
                    row.findViewById<EditText>(R.id.editText).isFocusableInTouchMode = true
                    row.findViewById<EditText>(R.id.editText).requestFocus()
                    // After a tap-to-edit, no changes reach the listener until
                    // setTextChangeListener is called again.
                    textChangeListener = null
                }
            }

            row.findViewById<EditText>(R.id.editText).setSelection(row.findViewById<EditText>(R.id.editText).text.length)
            // Records the displayed text from before editing, which getEditValue returns.
            row.findViewById<EditText>(R.id.editText).setOnClickListener {
                editMode = true
                editValue = row.findViewById<TextView>(R.id.tvRepresent).text.toString()
            }

            // Only reports the field index; removing the field and calling setFields again is up
            // to the caller.
            row.findViewById<ImageButton>(R.id.btnClear).setOnClickListener {
                clearListener.invoke(index)
            }
            row.findViewById<ImageView>(R.id.suggestionsChooseDropdownArrow)?.setOnClickListener {
                expandClickListener?.onClick()
            }
        }
    }

    /**
     * The field index is looked up with indexOf at change time, not captured when the watcher is
     * made.
     */
    fun addTextChangeListenersToAllRows() {
        textRows.forEach { row ->
            val textWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    fields[textRows.indexOf(row)].text = s.toString()
                    textChangeListener?.onChange(s.toString())
                }

                override fun afterTextChanged(s: Editable?) {}
            }
            // A watcher is built on every call but attached only to rows without a map entry, so
            // repeated calls do not stack watchers.
            if (!textWatcherMap.containsKey(row)) {
                row.findViewById<EditText>(R.id.editText).addTextChangedListener(textWatcher)
                textWatcherMap[row] = textWatcher
            }
        }
    }

    /**
     * The watcher is attached only while the EditText has focus, so setText calls on unfocused
     * rows do not write back. It replaces any existing focus listener, is not stored in
     * textWatcherMap, and never calls textChangeListener.
     */
    fun addTextChangeListenersToAllRowsByFocus() {
        textRows.forEach { row ->
            val textWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    fields[textRows.indexOf(row)].text = s.toString()
                }

                override fun afterTextChanged(s: Editable?) {}
            }
            row.findViewById<EditText>(R.id.editText).setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) row.findViewById<EditText>(R.id.editText).addTextChangedListener(textWatcher)
                else row.findViewById<EditText>(R.id.editText).removeTextChangedListener(textWatcher)
            }
        }
    }

    fun removeTextChangeListeners() {
        textRows.forEach {
            // The map entries are dropped on removal, so a later addTextChangeListenersToAllRows
            // attaches them again.
            it.findViewById<EditText>(R.id.editText).removeTextChangedListener(textWatcherMap.remove(it))
        }
    }

    /**
     * Clears the editing state and redraws each row's display text from fields, so text that
     * watchers wrote back becomes visible. fields is read by row index.
     */
    fun removeFocus() {
        editingPos = -1
        editMode = false
        editValue = null
        textRows.forEachIndexed { index, row ->
            val spanner = SpannableString(fields[index].text)
            row.findViewById<TextView>(R.id.tvRepresent).text = spanner
            row.findViewById<EditText>(R.id.editText).isFocusable = false
            row.findViewById<EditText>(R.id.editText).visibility = GONE
            row.findViewById<ImageView>(R.id.suggestionsChooseDropdownArrow).visibility = GONE
            expandClickListener?.hideDropDownList()
            row.findViewById<View>(R.id.divider).visibility = VISIBLE
            row.findViewById<TextView>(R.id.tvRepresent).visibility = VISIBLE
        }
    }

    /**
     * Marks the next appended row as the one to edit. Example: with 2 rows, editingPos becomes 2;
     * a later setFields with 3 fields binds the new row at index 2 in edit mode when the user is
     * its author.
     */
    fun editingRow() {
        editingPos = textRows.size
    }

    /**
     * Set by the click handlers and cleared only by removeFocus.
     */
    fun isEditing() = editMode

    fun getEditValue() = editValue

    /**
     * Requests focus even when that EditText is GONE.
     */
    fun focusLast() {
        val textView = textRows.lastOrNull()?.findViewById<EditText>(R.id.editText)
        textView?.requestFocus()
    }

    /**
     * The clamp is kept. Example: the marker 3 with 3 rows becomes 2, so the text goes to the last
     * row and editingPos stays 2.
     */
    fun setTextToView(value: String) {
        if (textRows.isNotEmpty()) {
            if (editingPos >= textRows.size) editingPos = textRows.size - 1
            textRows[editingPos].findViewById<EditText>(R.id.editText)
                .setText(Editable.Factory.getInstance().newEditable(value))
        }
    }

    fun getEditTextValue(): String? {
        // A negative editingPos (-1 when nothing is being edited) or the pending-row marker
        // returns null.
        return if (editingPos in textRows.indices) {
            textRows[editingPos].findViewById<EditText>(R.id.editText).text.toString()
        } else null

    }

    fun setHintToEditText(value: String) {
        if (textRows.isNotEmpty()) {
            // Unlike setTextToView, this does not clamp editingPos; the pending-row marker or
            // -1 matches no row and is skipped.
            textRows.getOrNull(editingPos)?.findViewById<EditText>(R.id.editText)
                ?.setHint(Editable.Factory.getInstance().newEditable(value))
        }
    }

    /**
     * Reads the model, which changes only through watchers or setEnteredText, not straight from
     * the EditText.
     */
    fun getEnteredText() = if (fields.isNotEmpty()) {
        fields.last().text
    } else null

    fun setEnteredText(value: String) {
        if (fields.isNotEmpty()) {
            fields.last().text = value
        }
    }

    /**
     * Checks the EditText contents, not the model text; setFields keeps textRows as long as
     * fields, so the index lookup holds.
     */
    fun getEmptyIndexesOfFields(): List<Int> {
        val emptyIndexes = arrayListOf<Int>()
        fields.forEachIndexed { index, _ ->
            val row = textRows[index]
            if (row.findViewById<EditText>(R.id.editText).text.isEmpty()) {
                emptyIndexes.add(index)
            }
        }
        return emptyIndexes
    }

    /**
     * onClick comes from a row's dropdown arrow; show and hide are called during each row's
     * binding and by the focus and click handlers.
     */
    interface ExpandClickListener {
        fun onClick()

        fun hideDropDownList()

        fun showDropDownList()
    }

    /**
     * Receives the whole current text of the changed EditText, not the delta.
     */
    interface TextChangeListener {
        fun onChange(text: String)
    }
}
