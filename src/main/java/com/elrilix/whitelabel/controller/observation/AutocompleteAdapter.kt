/*
 * An autocomplete adapter that shows a sorted subset of a fixed list of strings. The filter finds
 * case-insensitive prefix matches in itemsAll. publishResults copies them into suggestions and
 * notifies the view. getCount, getItem and getView read only suggestions, not the base adapter's
 * list, so the dropdown stays empty until a filter pass publishes results. Rows alternate between
 * two background selectors.
 */
package com.elrilix.whitelabel.controller.observation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.elrilix.whitelabel.R
import java.util.Locale

class AutocompleteAdapter
constructor(
        context: Context,
        private val viewResourceId: Int,
        private var itemsAll: ArrayList<String>
) : ArrayAdapter<String>(context, viewResourceId, itemsAll) {
    // The list actually shown; it is replaced on each publish with non-empty results.
    private val suggestions: ArrayList<String>
    private var nameFilter: AutocompleteFilter

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View = convertView ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(viewResourceId, null)
        // A position past the end of suggestions shows an empty string.
        val suggestion: String = if (position < this.suggestions.size) {
            this.suggestions[position]
        } else {
            ""
        }
        val value = view.findViewById(R.id.value_tv) as TextView?
        view.background = if (position % 2 == 0) {
            // Even positions get the primary selector and odd positions the secondary one.
            ContextCompat.getDrawable(context, R.drawable.ic_selector_primary_dropdown)
        } else {
            ContextCompat.getDrawable(context, R.drawable.ic_selector_secondary_dropdown)
        }
        view?.let { it -> value!!.text = suggestion }
        return view
    }

    override fun getCount(): Int {
        return suggestions.size
    }

    override fun getItem(position: Int): String {
        return this.suggestions[position]
    }

    override fun getFilter(): Filter {
        return nameFilter
    }

    init {
        suggestions = ArrayList()
        nameFilter = AutocompleteFilter()
    }

    inner class AutocompleteFilter : Filter() {
        private val lock = Any()
        override fun performFiltering(prefix: CharSequence?): FilterResults {
            val results = FilterResults()
            // A null or empty prefix returns the whole list.
            if (prefix == null || prefix.isEmpty()) {

                synchronized(lock) {
                    results.values = itemsAll
                    results.count = itemsAll.size
                }
            } else {
                val searchStrLowerCase = prefix.toString().lowercase(Locale.getDefault())
                val matchValues = ArrayList<String>()

                for (dbItem in itemsAll) {
                    // Both sides are lowercased in the default locale, so "ap" matches "Apple".
                    if (dbItem.lowercase(Locale.getDefault()).startsWith(searchStrLowerCase)) {
                        matchValues.add(dbItem)
                    }
                }
                results.values = matchValues
                results.count = matchValues.size
            }
            return results
        }

        override fun publishResults(
                constraint: CharSequence?,
                results: FilterResults?
        ) {

            // A null result or zero matches leaves suggestions as they were and only invalidates
            // the view.
            if (results != null && results.count != 0)
                if (results.values != null) {
                    suggestions.clear()
                    suggestions.addAll(results.values as ArrayList<String>)
                    // Matches are sorted case-insensitively, e.g. "apple" comes before "Banana".
                    suggestions.sortWith(Comparator { obj: String, str: String -> obj.compareTo(str, ignoreCase = true) })
                } else {
                    suggestions.clear()
                }

            else {
                notifyDataSetInvalidated()
                return
            }
            notifyDataSetChanged()
        }
    }
}
