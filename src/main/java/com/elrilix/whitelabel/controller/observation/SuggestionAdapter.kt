/*
 * Shows a set of suggestion strings as checkable rows and keeps the checked strings in
 * checkedSuggestionsList, so checks survive rebinding and reloading. Tapping a row flips its
 * checkbox, adds or removes the string, refreshes the list and then calls the listener passed to
 * setItemClickListener, which must be set before the first tap. updateData rebuilds the rows from
 * new data plus matching checked entries, sorted ignoring case, with the typed text first when no
 * entry equals it.
 */
package com.elrilix.whitelabel.controller.observation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.extensions.getColor
import com.jakewharton.rxbinding.view.clicks

class SuggestionAdapter(data: Set<String>) : RecyclerView.Adapter<SuggestionViewHolder>() {
    private lateinit var rootView: View
    private var suggestions = data
    var checkedSuggestionsList: MutableSet<String> = mutableSetOf()
    private lateinit var itemClickListener: ((Int, View) -> Unit)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder = SuggestionViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.row_suggestion_entry, parent, false).also { rootView = it })

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        // The position indexes the set's iteration order; updateData fills an insertion-ordered
        // set, so the order follows the sorted list.
        val itemNumber = suggestions.elementAt(position)
        holder.itemView.apply {
            // Even rows get the primary background and odd rows the secondary one, e.g. position 3
            // is secondary.
            if(position % 2 == 0) setBackgroundColor(rootView.getColor(R.color.primaryListBackground))
            else setBackgroundColor(rootView.getColor(R.color.secondaryListBackground))
        }
        holder.suggestionName.text = itemNumber

        // A row whose string is empty is hidden.
        if (holder.suggestionName.text.isEmpty()) {
            holder.rootView.visibility = View.GONE
        } else {
            holder.rootView.visibility = View.VISIBLE
        }

        // Holders are reused, so the check state and text color are always reset from the set.
        holder.checkBox.isChecked = itemNumber in checkedSuggestionsList
        holder.suggestionName.setTextColor(if (itemNumber in checkedSuggestionsList) rootView.getColor(R.color.black) else rootView.getColor(R.color.pink_swan))
        holder.rootView.clicks().subscribe {
            holder.checkBox.isChecked = !holder.checkBox.isChecked
            if (holder.checkBox.isChecked) {
                checkedSuggestionsList.add(itemNumber)
                notifyDataSetChanged()
                holder.suggestionName.setTextColor(rootView.getColor(R.color.black))
            } else {
                checkedSuggestionsList.remove(itemNumber)
                notifyDataSetChanged()
                holder.suggestionName.setTextColor(rootView.getColor(R.color.pink_swan))
            }
            // Runs after the set is updated, so the listener sees the new checked state.
            itemClickListener(position, holder.rootView)
        }
    }

    override fun getItemCount(): Int = suggestions.size

    /**
     * Example: firstItem "ap", data [Banana, apple], checked {Grape, Apricot} gives [ap, apple,
     * Apricot, Banana, Grape].
     */
    fun updateData(firstItem: String?, data: List<String>) {
        val orderedData = mutableSetOf<String>()
        orderedData.addAll(data)
        orderedData.addAll(getCheckedSuggestionListStartWith(firstItem))
        val newData = mutableSetOf<String>()
        if (orderedData.isNotEmpty() && firstItem != null) {
            // The typed text is added only if no entry equals it ignoring case, so it is not shown
            // twice.
            if (orderedData.map { it.toLowerCase() }.contains(firstItem.toLowerCase()).not()) {
                newData.add(firstItem)
            }
        } else {
            if (firstItem != null) {
                newData.add(firstItem)
            }
        }
        newData.addAll(orderedData.sortedBy { it.toLowerCase() })
        suggestions = newData
        notifyDataSetChanged()
    }

    /**
     * Does not notify the adapter; rows show the new set on their next bind.
     */
    fun updateCheckedSuggestionList(partyObservedAnswers: List<String>) {
        checkedSuggestionsList.clear()
        checkedSuggestionsList.addAll(partyObservedAnswers)
    }

    fun setItemClickListener(clickListener: (Int, View) -> Unit) {
        itemClickListener = clickListener
    }

    /**
     * Matches checked entries that contain the text anywhere, ignoring case; null returns them
     * all.
     */
    fun getCheckedSuggestionListStartWith(text: String?): List<String> = if (text != null) {
        checkedSuggestionsList.filter { it.contains(text, true) }
    } else {
        checkedSuggestionsList.toList()
    }
}
