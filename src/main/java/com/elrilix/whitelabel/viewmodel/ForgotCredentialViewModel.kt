/*
 * Backs a screen that asks the server to reset either the password or the username, chosen by a
 * Type name stored in the bundle. The init block injects dependencies, restores the type and
 * derives the title, hint, button text and input style from it. resetCommand reads the entered
 * value once and fails with ValueNotEnteredException when it is empty. Otherwise it calls the
 * NetworkService reset that matches the type on a new thread and delivers the result on the
 * Android main thread.
 */
package com.elrilix.whitelabel.viewmodel

import android.view.View
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.util.ViewCommand
import javax.inject.Inject
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ForgotCredentialViewModel(bundle: JvmBundle) : ViewModel(bundle) {

    enum class Type {
        PASSWORD,
        USERNAME
    }

    enum class EditTextStyle {
        EMAIL,
        TEXT
    }

    companion object {
        val KEY_TYPE = "ForgotCredentialViewModel.type"

        /**
         * The type is stored by its enum name, so init can restore it with valueOf.
         */
        fun create(type: Type): ForgotCredentialViewModel {
            val bundle = JvmBundle().put(KEY_TYPE, type.name)
            return ForgotCredentialViewModel(bundle)
        }
    }

    // region injected variables

    @Inject lateinit var service: NetworkService

    //endregion

    // region view model data

    val enteredValue = Variable("")
    val resetCommand: ViewCommand<Unit> = ViewCommand { _: View ->
        enteredValue.asObservable()
                .take(1)
                .flatMap {
                    if (it.isEmpty()) Observable.error(ValueNotEnteredException())
                    else Observable.just(it)
                }
                .flatMap {
                    // For USERNAME the entered text is the email address the hint asks for; for
                    // PASSWORD it is the username.
                    if (type == Type.USERNAME) service.resetUsername(enteredValue.value)
                    else service.resetPassword(enteredValue.value)
                }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }
    //endregion

    //region view model cached functionality

    private lateinit var type: Type
    override val title: String
    val editTextHint: String
    val buttonText: String
    val editTextStyle: EditTextStyle

    //endregion

    //region initialization

    init {
        DaggerService.getAppComponent().inject(this)
        // Throws if the bundle lacks the key or holds a name that is not a Type constant. The
        // derived fields below read type, so this line must run before them.
        type = Type.valueOf(bundle.string(KEY_TYPE)!!)
        title = "Forgot ${if (type == Type.PASSWORD) "Password" else "Username"}"
        editTextHint = "Enter ${if (type == Type.PASSWORD) "username" else "email address"}"
        buttonText = if (type == Type.PASSWORD) "Reset Password" else "Send Username"
        editTextStyle = if (type == Type.PASSWORD) EditTextStyle.TEXT else EditTextStyle.EMAIL
    }

    //endregion
}
