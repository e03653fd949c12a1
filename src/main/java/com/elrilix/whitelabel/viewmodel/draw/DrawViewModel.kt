/*
 * Keeps the signer's name for a signature screen and, in onFinish, adds a non-blank name to a
 * string set stored in the injected SharedPreferences under internalSetName. sharedPrefs is
 * lateinit, so it must be injected before onFinish runs with a non-blank name.
 */
package com.elrilix.whitelabel.viewmodel.draw

import android.content.SharedPreferences

import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.viewmodel.ViewModel

import javax.inject.Inject

open class DrawViewModel(
        bundle: JvmBundle) : ViewModel(bundle) {

    val name = Variable("")
    override val title = "Signature"
    var namesSet: Set<String>? = null
    @Inject lateinit var sharedPrefs: SharedPreferences
    var signed = false

    /**
     * This is open, so a subclass can store its names under its own preference key instead of
     * KEY_NAMES_SET.
     */
    open val internalSetName = KEY_NAMES_SET

    companion object {
        fun create(): DrawViewModel {
            return DrawViewModel(JvmBundle())
        }
        val KEY_NAMES_SET = "SignatureViewModel.signatureNamesSet"
    }

    fun onFinish() {
        if (name.value?.isNotBlank() == true) {
            sharedPrefs.edit().apply {
                // When namesSet was never loaded, the stored names are read here so none is lost.
                val storedNames = namesSet ?: sharedPrefs.getStringSet(internalSetName, null).orEmpty()
                putStringSet(internalSetName, storedNames.plus(name.value))
                apply()
            }
        }
    }

}
