/*
 * Shows a multiple-choice form field as a header that summarises how many options are picked and a
 * collapsible list of options to check. On bind, an adapter builds one checkable row per option
 * from the view model's options and stored answers. A row tap flips that option's flag and creates
 * or soft-deletes its ReportField2MultiAnswer. It then calls onSelectionChanged, which pushes the
 * checked answers into the view model's currentValue and refreshes the header text and
 * required-field mark. bind must run before onSelectionChanged, because recyclerAdapter is
 * lateinit and set only there.
 */
package com.elrilix.whitelabel.controller.form

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.bindView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.FormController
import com.elrilix.whitelabel.extensions.addToComposite
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getColor
import com.elrilix.whitelabel.extensions.visible
import com.elrilix.whitelabel.model.FormFieldOptionCheckable
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import com.elrilix.whitelabel.util.animateDropDown
import com.elrilix.whitelabel.util.animateDropDownArrow
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel
import com.elrilix.whitelabel.viewmodel.form.SelectionChangeListener
import rx.Observable

class MultipleOptionsViewHolder(view: View, override var mainController: FormController) : FieldBackedViewHolder(view, mainController), SelectionChangeListener {

    val recyclerView: RecyclerView by bindView(R.id.optionsChooserRecycleView)
    val chooserTextView: TextView by bindView(com.elrilix.woodframing.R.id.statusChooserText)
    /**
     * Captured once when the holder is built, so makeTextDefault can undo the italic style added
     * by makeTextItalic; it reads chooserTextView, which is declared above it.
     */
    private val defaultChooserTextViewTypeface: Typeface = chooserTextView.typeface
    val clickableLayout: View by bindView(com.elrilix.woodframing.R.id.statusChooser)
    val dropDownImage: ImageView by bindView(com.elrilix.woodframing.R.id.statusChooserDropdownArrow)

    private lateinit var recyclerAdapter: OptionsMultiAdapter


    override fun bind(viewModel: FieldBackedFormFieldViewModel) {
        super.bind(viewModel)
        // A new adapter is made on every bind, so row check states are always rebuilt from the
        // view model's current answers rather than kept from an earlier binding.
        recyclerAdapter = OptionsMultiAdapter(viewModel, this.mainController, this)
        recyclerView.layoutManager = LinearLayoutManager(mainController.activity as Context)
        recyclerView.adapter = recyclerAdapter
    }

    override fun makeTextItalic() {
        super.makeTextItalic()

        // Passing the current typeface with ITALIC keeps the font family and only adds the italic
        // style.
        chooserTextView.setTypeface(chooserTextView.typeface, Typeface.ITALIC)
    }

    override fun makeTextDefault() {
        super.makeTextDefault()

        chooserTextView.setTypeface(defaultChooserTextViewTypeface)
    }

    override fun onAttach() {
        super.onAttach()
        // The prompt state is set first, so a field with no stored value still shows the empty
        // prompt when the holder is reused.
        setupChooserText(0)
        viewModel?.currentValue?.value?.let { currentAnswer ->
            setupChooserText((currentAnswer as? List<ReportField2MultiAnswer>)!!.size)
        }


        setupClickListener()
    }

    override fun onSelectionChanged() {
        // Runs only when a view model is bound; the adapter's checked answers are emitted once,
        // the field is flagged as changed, and the list is bound to currentValue.
        viewModel?.let { viewModel ->
            Observable.just(recyclerAdapter.selectedOptions)
                    .doOnNext { isChanged = true }
                    .bindTo(viewModel.currentValue)
                    .addToComposite(compositeSubscription)

            // The count comes from currentValue after the emission has been bound into it.
            setupChooserText((viewModel.currentValue.value as? List<ReportField2MultiAnswer>)!!.size)
            // The required-field mark is turned on only when no option is checked.
            markRequiredField(recyclerAdapter.selectedOptions.isEmpty())
        }

    }

    private fun setupChooserText(selectedItemsCount: Int) {
        // With 0 the prompt string is shown in the default icon colour; with 3 the items_selected
        // format is filled with 3 and shown in the accent colour.
        if (selectedItemsCount <= 0) {
            chooserTextView.setText(R.string.choose_option)
            chooserTextView.setTextColor(mainController.getColor(R.color.colorIconDefault))
        } else {
            chooserTextView.text = String.format(mainController.resources!!.getString(R.string.items_selected), selectedItemsCount)
            chooserTextView.setTextColor(mainController.getColor(R.color.colorAccent))
        }
    }

    private fun setupClickListener() {
        clickableLayout.setOnClickListener {
            // The list's visibility at click time drives both animations, so the arrow and the
            // list stay in step.
            val visible = recyclerView.visible

            //set drop down arrow
            recyclerView.animateDropDown(visible)
            dropDownImage.animateDropDownArrow(visible)
        }
    }


    class OptionsMultiAdapter(val viewModel: FieldBackedFormFieldViewModel, var mainController: FormController, val selectionListener: SelectionChangeListener) : RecyclerView.Adapter<AbsOptionViewHolder<*>>(), ItemListener {

        /**
         * Holds one entry per option in the view model's order, so adapter positions index
         * straight into it.
         */
        private val list: MutableList<FormFieldOptionCheckable> = mutableListOf()

        init {
            // Each option is matched to a stored answer by option id against multiAnswerId. For
            // example, an answer for option 5 with isDeleted true gives an unchecked row that
            // still keeps that answer, so checking it again reuses it instead of adding a second
            // one.
            viewModel.options.forEach { option ->
                if (viewModel.currentValue?.value != null) {
                    val selectedValue: ReportField2MultiAnswer? =
                            ((viewModel.currentValue.value as List<ReportField2MultiAnswer>?)?.find {
                                option.id == it.multiAnswerId
                            })

                    list.add(FormFieldOptionCheckable(option,
                            selectedValue,
                            selectedValue != null && !selectedValue.isDeleted))
                } else {
                    list.add(FormFieldOptionCheckable(option))
                }
            }
        }


        /**
         * Only checked rows that already carry an answer are returned; onItemClick attaches an
         * answer whenever it checks a row that has none.
         */
        val selectedOptions: List<ReportField2MultiAnswer>
            get() = list.filter { it.checked == true }
                    .filter { it.multiAnswer != null }
                    .map { it.multiAnswer!! }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbsOptionViewHolder<*> {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.row_spinner_options_simple_item, parent, false)

            // The viewType is ignored; every row uses the same layout and holder type.
            return SingleOptionViewHolder(view, mainController, this)
        }

        override fun onBindViewHolder(holder: AbsOptionViewHolder<*>, position: Int) {
            holder.bindUnsafe(list[position])
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onViewDetachedFromWindow(holder: AbsOptionViewHolder<*>) {
            holder.onDetach()
        }

        override fun onViewAttachedToWindow(holder: AbsOptionViewHolder<*>) {
            holder.onAttach()
        }


        /**
         * checked is the row's state before the tap, so the new state is its negation.
         */
        override fun onItemClick(position: Int, checked: Boolean) {

            val checkable = list[position]

            checkable.checked = !checked

            // An existing answer is kept and marked deleted rather than removed, so unchecking is
            // a soft delete.
            checkable.multiAnswer?.isDeleted = !checkable.checked

            // An answer is created on the first toggle of an option with none. It is keyed by the
            // option id and the report field's _id and id, and appended to currentValue, which is
            // created as an empty mutable list if it is null.
            if (checkable.multiAnswer == null) {
                val newAnswer = ReportField2MultiAnswer(
                        checkable.formFieldOption.id,
                        viewModel.reportField?._id,
                        viewModel.reportField?.id
                )
                newAnswer.isDeleted = !checkable.checked
                checkable.multiAnswer = newAnswer

                if (viewModel.currentValue.value == null)
                    viewModel.currentValue.value = mutableListOf<ReportField2MultiAnswer>()

                (viewModel.currentValue.value as MutableList<ReportField2MultiAnswer>).add(newAnswer)

            }

            // Rebinding the row updates its text colour and check image to the new state.
            notifyItemChanged(position)

            // The listener runs last, so selectedOptions already reflects the flag changed above.
            selectionListener.onSelectionChanged()
        }


    }


//======================================================================================================================
//
//  Inside adapter classes
//
//======================================================================================================================

    abstract class AbsOptionViewHolder<ViewModel : FormFieldOptionCheckable>(val view: View) : RecyclerView.ViewHolder(view) {
        var viewModel: ViewModel? = null

        /**
         * The cast is unchecked; it holds here because the adapter only passes
         * FormFieldOptionCheckable items, and that is the type SingleOptionViewHolder expects.
         */
        fun bindUnsafe(viewModel: FormFieldOptionCheckable) {
            bind(viewModel as ViewModel)
        }

        open fun bind(viewModel: ViewModel) {
            this.viewModel = viewModel
        }

        open fun onAttach() {}

        open fun onDetach() {}
    }

    class SingleOptionViewHolder(view: View, var mainController: FormController, val clickListener: ItemListener) : AbsOptionViewHolder<FormFieldOptionCheckable>(view) {
        private val checkBoxView: TextView by bindView(R.id.checkbox1)
        private val checkBoxImage: ImageView by bindView(R.id.imageViewChecked)

        override fun bind(viewModel: FormFieldOptionCheckable) {
            super.bind(viewModel)
            checkBoxView.text = viewModel.formFieldOption.name
            // A high line limit lets long option names wrap instead of being cut off.
            checkBoxView.maxLines = 100

            if (viewModel.checked) {
                checkBoxView.setTextColor(mainController.getColor(R.color.colorPrimary))
                checkBoxImage.visibility = View.VISIBLE
            } else {
                checkBoxView.setTextColor(mainController.getColor(R.color.colorIconDefault))
                checkBoxImage.visibility = View.INVISIBLE
            }

            //alternate the background of odd and even rows
            val bg: Drawable? = if (viewModel.formFieldOption.order % 2 != 0) {
                // Parity comes from the option's order field, not the adapter position: order 3
                // gets the primary selector and order 4 the secondary, wherever the row appears.
                ContextCompat.getDrawable(mainController.applicationContext!!, R.drawable.ic_selector_primary_dropdown)
            } else {
                ContextCompat.getDrawable(mainController.applicationContext!!, R.drawable.ic_selector_secondary_dropdown)
            }

            view.background = bg

            // The listener is replaced on every bind. At click time it passes the live
            // adapterPosition and reads checked from the item bound to this row.
            itemView.setOnClickListener {
                clickListener.onItemClick(adapterPosition, viewModel.checked)
            }
        }
    }

    /**
     * Implemented by OptionsMultiAdapter so that row holders can report taps without holding the
     * adapter itself.
     */
    interface ItemListener {
        fun onItemClick(position: Int, checked: Boolean)
    }
}
