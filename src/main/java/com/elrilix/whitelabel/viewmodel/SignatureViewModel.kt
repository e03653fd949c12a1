/*
 * Drawing view model for signatures, using its own preferences key for saved names, which it also
 * exposes as internalSetName.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.viewmodel.draw.DrawViewModel

class SignatureViewModel(bundle: JvmBundle) : DrawViewModel(bundle) {

    companion object {
        const val KEY_NAMES_SET: String = "SignatureViewModel.signatureNamesSet"
        fun create(): SignatureViewModel = SignatureViewModel(JvmBundle())
    }

    override val title: String = "Signature"

    override val internalSetName: String = KEY_NAMES_SET

    init {
        // Injection must happen first, because sharedPrefs is read next to load saved names,
        // defaulting to empty.
        DaggerService.appComponent.inject(this)
        namesSet = sharedPrefs.getStringSet(KEY_NAMES_SET, emptySet())
    }
}
