/*
 * Screen where the user signs or sketches on a pad and enters a name, with prefix autocompletion
 * over known names. Pressing done saves the pad bitmap as a JPEG and passes its absolute path and
 * the name to the target controller, which is cast to DrawCompleteListener. Typed text flows into
 * viewModel.name, and the pad callbacks keep viewModel.signed in step, so finish refuses to save
 * until a stroke completes. While entering, the Activity is locked to landscape; when exiting, the
 * orientation returns to unspecified. A title of exactly "Signature" selects onSignatureComplete,
 * and every other title selects onSketchComplete.
 */
package com.elrilix.whitelabel.controller.draw

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.MediaPickingController
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.hideKeyboardWithAppWindowToken
import com.elrilix.whitelabel.extensions.showErrorDialog
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.draw.DrawViewModel
import com.elrilix.whitelabel.widget.AutoCompleteField
import com.elrilix.whitelabel.widget.SignaturePadWithKeyboardCheck
import com.github.gcacace.signaturepad.views.SignaturePad
import com.jakewharton.rxbinding.widget.textChanges
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

open class DrawController<VM> : MediaPickingController<DrawViewModel> where VM : DrawViewModel {


    override val layoutResId: Int = R.layout.controller_signature
    override val menuResId: Int = R.menu.cancel_done

    interface DrawCompleteListener{
        fun onSignatureComplete(filename: String, name: String)
        fun onSketchComplete(filename: String, name: String)
    }

    constructor(bundle: Bundle) : super(bundle)

    /**
     * finish later casts the stored target to DrawCompleteListener to deliver the result.
     */
    constructor(viewModel: DrawViewModel, targetController: Controller? = null) : super(viewModel) {
        this.targetController = targetController
    }


    override fun onBindView(view: View) {
        super.onBindView(view)
        // The field is seeded before subscribing, so the current text that textChanges emits on
        // subscription echoes the stored name instead of overwriting it with an empty string.
        view.findViewById<AutoCompleteField>(R.id.etName).setText(viewModel.name.value)
        view.findViewById<AutoCompleteField>(R.id.etName).textChanges().bindToLifecycle(this).map { it.toString() }.bindTo(viewModel.name)

        // The adapter gets a list copy of namesSet, so later changes to the set are not suggested.
        val ac1Adapter = AutocompleteAdapter(view.context, R.layout.row_dropdown_list, viewModel.namesSet!!.toList())
        view.findViewById<AutoCompleteField>(R.id.etName).setAdapter(ac1Adapter)
        // Picking a suggestion hides the keyboard, using the dropdown parent if present and
        // otherwise the field itself.
        view.findViewById<AutoCompleteField>(R.id.etName).setOnItemClickListener { parent, _, _, _ ->
            parent?.let {
                it.hideKeyboardWithAppWindowToken()
            }
                    ?: view.findViewById<AutoCompleteField>(R.id.etName)?.let {
                        it.hideKeyboardWithAppWindowToken()
                    }
        }

        // Starting a stroke or clearing resets signed to false until the pad reports onSigned,
        // which is the flag finish checks.
        view.findViewById<SignaturePadWithKeyboardCheck>(R.id.signaturePad).setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onStartSigning() {
                viewModel.signed = false
            }

            override fun onClear() {
                viewModel.signed = false
            }

            override fun onSigned() {
                viewModel.signed = true
            }

        })
    }

    override fun onChangeStarted(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
        // If getCurrentOrientation reports reverse landscape, that orientation is kept. Any other
        // value, such as portrait, locks to plain landscape.
        activity!!.requestedOrientation = if (changeType.isEnter) {
            if (getCurrentOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        // The orientation is requested before the superclass handles the change.
        super.onChangeStarted(changeHandler, changeType)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.cancel -> {
                // Cancel pops without saving or notifying the target.
                router.popController(this)
                true
            }
            R.id.done -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Adapter suggesting known names for the name field, filtered by prefix.
     */
    inner class AutocompleteAdapter(context: Context, private val viewResourceId: Int, private val items: List<String>) : ArrayAdapter<String>(context, viewResourceId, items) {
        /**
         * itemsAll is the full name list, and suggestions is what the dropdown shows. getCount and
         * getItem read only suggestions, so the count stays 0 until a filter result is published.
         */
        private val itemsAll: ArrayList<String> = ArrayList<String>()
        private val suggestions: ArrayList<String> = ArrayList<String>()
        private var nameFilter: AutocompleteFilter = AutocompleteFilter()

        init {
            this.itemsAll.addAll(this.items)
        }

        override fun getView(position: Int, converterView: View?, parent: ViewGroup): View {
            val view: View = converterView ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(viewResourceId, null)

            // Positions past the current suggestions show an empty string rather than throwing.
            val item = if (position < this.suggestions.size) this.suggestions[position] else ""

            view.findViewById<TextView>(R.id.value_tv).text = item

            // Rows alternate backgrounds: positions 0, 2, 4 use the primary selector, and 1, 3, 5
            // use the secondary one.
            view.background = if (position % 2 == 0)
                ContextCompat.getDrawable(context, R.drawable.ic_selector_primary_dropdown)
            else
                ContextCompat.getDrawable(context, R.drawable.ic_selector_secondary_dropdown)

            return view
        }


        override fun getCount() = this.suggestions.size

        override fun getItem(position: Int): String {
            return this.suggestions[position]
        }

        override fun getFilter(): Filter {
            return this.nameFilter
        }

        inner class AutocompleteFilter : Filter() {
            private val lock = Any()

            override fun performFiltering(prefix: CharSequence?): FilterResults {
                val results = FilterResults()

                // An empty or null prefix offers every known name.
                if (prefix == null || prefix.isEmpty()) {
                    synchronized(lock) {
                        results.values = itemsAll
                        results.count = itemsAll.size
                    }
                } else {
                    // Matching is a case-insensitive prefix test, so "jo" matches "John" and
                    // "joanna" but not "Bjorn".
                    val searchStr = prefix.toString().toLowerCase()
                    val suggestions = ArrayList<String>()
                    for (i in itemsAll) {
                        if (i.toLowerCase().startsWith(searchStr)) {
                            suggestions.add(i)
                        }
                    }
                    results.values = suggestions
                    results.count = suggestions.size
                }
                return results
            }

            override fun publishResults(prefix: CharSequence?, results: FilterResults?) {
                // With zero matches, only notifyDataSetInvalidated runs, and suggestions keeps its
                // previous contents.
                if (results != null && results.count != 0) {
                    if (results.values != null) {
                        // The results are copied into suggestions and sorted ignoring case, so
                        // "anna" comes before "Bob".
                        suggestions.clear()
                        val values = results.values
                        suggestions.addAll(values as ArrayList<String>)
                        suggestions.sortWith(Comparator { s1, s2 -> s1.compareTo(s2, true) })
                    }
                    else
                        suggestions.clear()
                        // This runs for every nonzero count, whether or not values was null.
                        notifyDataSetChanged()

                } else
                    notifyDataSetInvalidated()
            }
        }
    }

    /**
     * Saves the drawing as a JPEG and reports it to the target controller.
     */
    private fun finish() {
        // The keyboard is hidden before validation, so it closes even when the error dialog
        // appears.
        view?.let {
            it.hideKeyboardWithAppWindowToken()
        }
        val vmType = viewModel.title
        if (viewModel.signed) {
            // Called before writing the file, so it runs even if saving later fails.
            viewModel.onFinish()
            // When createFileUri returns null, nothing is saved and the controller stays on
            // screen. The path written to comes from cameraFileFilename.
            createFileUri()?.let {
                val file = File(cameraFileFilename)

                try {
                    val out: OutputStream = FileOutputStream(file)
                    // The bitmap is written at JPEG quality 70. A false result from compress is
                    // turned into an IOException so it reaches the same error handling.
                    if (!view!!.findViewById<SignaturePadWithKeyboardCheck>(R.id.signaturePad)
                            .signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out))
                        throw IOException("Could not save the drawing")
                    out.flush()
                    out.close()
                } catch (e: IOException) {
                    // Errors show a dialog and leave the let block, skipping both the callback and
                    // the pop, so the user stays on this screen.
                    showErrorDialog(e.toString())
                    return@let
                } catch (e: RuntimeException) {
                    showErrorDialog(e.toString())
                    return@let
                }
                // The comparison is exact and case-sensitive, so "signature" goes to
                // onSketchComplete.
                if (vmType == "Signature")
                    (targetController as DrawCompleteListener).onSignatureComplete(file.absolutePath, viewModel.name.value)
                else
                    (targetController as DrawCompleteListener).onSketchComplete(file.absolutePath, viewModel.name.value)

                // Popped only after a successful save and callback.
                router.popController(this)
            }

        } else {
            // The drawing is unsigned, so a prompt matching the title is shown instead of saving.
            showErrorDialog(getErrorMessageForModelType(vmType))
        }


    }

    /**
     * "Signature" and "Sketch" get specific prompts. Null or any other title gets the generic one.
     */
    private fun getErrorMessageForModelType(type: String?): String {
        when {
            type == "Signature" -> return "Please sign your name before continuing."
            type == "Sketch" -> return "Please add sketch before continuing."
            else -> return "Please sign before continuing"
        }
    }

}
