/*
 * Backs the login screen by checking the entered username, password and disclaimer state, then
 * requesting a token, loading the user, refusing admins and storing the session. loginCommand
 * builds all of this as one Rx chain. It reads each field's current value once and validates it,
 * zips the three results, then runs requestToken, fetchUser and saveSession in turn. The chain
 * runs on a new thread and delivers results on the main thread. A failed check or a failed request
 * ends the chain with an error before saveSession runs. Only the username and password pass
 * through saveState and restoreState.
 */
package com.elrilix.whitelabel.viewmodel

import android.content.Context
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.domain.gcm.SendDeviceGCMTokenUseCase
import com.elrilix.whitelabel.model.ApiErrorDetail
import com.elrilix.whitelabel.model.TokenResponse
import com.elrilix.whitelabel.model.User
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.util.ViewCommand
import com.elrilix.whitelabel.viewmodel.update.CheckUpdatesViewModel
import com.google.gson.Gson
import com.google.gson.JsonParseException
import javax.inject.Inject
import retrofit2.adapter.rxjava.HttpException
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class LoginViewModel(bundle: JvmBundle): CheckUpdatesViewModel(bundle) {

    @Inject
    lateinit var accountManager: AccountManager

    @Inject
    lateinit var context: Context

    @Inject
    lateinit var gson: Gson

    override val title: String
        get() = "Login"

    val username = Variable("")
    val password = Variable("")
    val disclaimerChecked = Variable(false)

    /**
     * disclaimerChecked is not saved, so after a restore it starts again as false and the user
     * must tick it again.
     */
    override fun saveState(): JvmBundle {
        return super.saveState()
                .put(KEY_USERNAME, username.value)
                .put(KEY_PASSWORD, password.value)
    }

    override fun restoreState(bundle: JvmBundle) {
        super.restoreState(bundle)
        // A missing key falls back to an empty string, which validateUsername then rejects.
        username.value = bundle.string(KEY_USERNAME, "")
        password.value = bundle.string(KEY_PASSWORD, "")
    }

    companion object {
        const val KEY_USERNAME = "LoginViewModel.username"
        const val KEY_PASSWORD = "LoginViewModel.password"

        fun create() = LoginViewModel(JvmBundle())
    }

    /**
     * The command's input is ignored. take(1) reads each Variable's current value once, so zip
     * emits at most one LoginFields. If any validator errors, zip errors and no token request is
     * made.
     */
    val loginCommand = ViewCommand<Pair<TokenResponse, User>> { _ ->

        Observable.zip(
                username.asObservable().take(1).flatMap(this::validateUsername),
                password.asObservable().take(1).flatMap(this::validatePassword),
                disclaimerChecked.asObservable().take(1).flatMap(this::validateDisclaimer),
                this::buildLoginFields)
                .flatMap{ requestToken(it) }
                .flatMap{ fetchUser(it) }
                .doOnNext(this::saveSession)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    init {
        // Fills the lateinit fields above. Reading any of them before this runs throws
        // UninitializedPropertyAccessException.
        DaggerService.appComponent.inject(this)
    }

    private fun validateUsername(username: String): Observable<String> {
        return when (username.isEmpty()) {
            true -> Observable.error(UsernameNotEnteredException())
            false -> Observable.just(username)
        }
    }

    private fun validatePassword(password: String): Observable<String> {
        // A password that is not empty but too short is rejected with the same exception as an
        // empty one. For example, "abcd" has length 4 and fails, while "abcde" passes.
        return when (password.length < 5) {
            true -> Observable.error(PasswordNotEnteredException())
            false -> Observable.just(password)
        }
    }

    private fun validateDisclaimer(checked: Boolean): Observable<Boolean> {
        return when (checked) {
            false -> Observable.error(DisclaimerNotCheckedException())
            true -> Observable.just(checked)
        }
    }

    /**
     * The disclaimer can only reach here as true, so it is dropped.
     */
    private fun buildLoginFields(username: String, password: String, disclaimer: Boolean): LoginFields {
        return LoginFields(username, password)
    }

    private fun requestToken(fields: LoginFields): Observable<TokenResponse> {
        // tokenOrRethrow never returns a value, so onErrorReturn only changes which error is
        // passed on, not whether one is.
        return service.getToken(fields.username, fields.password)
                .onErrorReturn(this::tokenOrRethrow)
    }

    private fun tokenOrRethrow(exception: Throwable): TokenResponse {
        if (exception is HttpException) {

            // Reads the HTTP error body as ApiErrorDetail. Malformed JSON yields null, and the
            // original HttpException is then rethrown.
            val details: ApiErrorDetail? = try {
                gson.fromJson(exception.response()!!.errorBody()!!.charStream(),
                        ApiErrorDetail::class.java)
            } catch (e: JsonParseException) {
                null
            }

            // Only the first non-field error is checked, and it must match this exact text.
            if (details != null && details.nonFieldErrors != null && details.nonFieldErrors.isNotEmpty() &&
                    details.nonFieldErrors.first() == "User inactive or deleted.") {
                throw DeletedOrInactiveUserException()
            }

        }

        throw exception
    }

    private fun fetchUser(tokenResponse: TokenResponse): Observable<Pair<TokenResponse, User>> {
        // Pairs the token with the fetched user so that saveSession receives both.
        return service.getUser(tokenResponse.token)
                .doOnNext(this::checkNotAdmin)
                .map{ that -> tokenResponse to that }
    }

    private fun checkNotAdmin(user: User) {
        // Any role other than exactly "admin" passes. An admin ends the stream with
        // AdminUserException before any session is saved.
        if (user.role != "admin") return
        throw AdminUserException()
    }

    private fun saveSession(pair: Pair<TokenResponse, User>) {

        // The token and user are stored first. Sync is then stopped and switched to the new user's
        // id before the time check and the data fetch, so the fetch runs for this user.
        accountManager.token = pair.first.token
        accountManager.user = pair.second

        syncManager.syncHelper.stop()
        syncManager.syncHelper.updateUserId(pair.second.id)
        syncManager.checkTime()

        SendDeviceGCMTokenUseCase(accountManager.notificationManager, service).run()

        syncManager.fetchData()
    }
}
