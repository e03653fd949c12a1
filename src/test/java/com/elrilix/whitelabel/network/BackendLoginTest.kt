package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.App
import com.elrilix.whitelabel.BackendRule
import com.elrilix.whitelabel.model.ApiErrorDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.adapter.rxjava.HttpException

/** The token and user calls of login, through the NetworkService the app's graph builds. */
@RunWith(RobolectricTestRunner::class)
class BackendLoginTest {
    @get:Rule val backend = BackendRule()
    private val syncManager = (RuntimeEnvironment.getApplication() as App).syncManager
    /**
     * The service comes from the app's own graph, so these calls use the same setup the app does.
     */
    private val service = syncManager.service

    @Test
    fun seededUserGetsATokenAndItsUser() {
        // Blocks until the single emission; an error is rethrown here.
        val token = service.getToken("cuser", "field-pass-1").toBlocking().single().token
        val user = service.getUser(token).toBlocking().single()
        assertEquals(listOf("cuser", "client_user", 1L), listOf(user.username, user.role, user.client?.id))
    }

    /** LoginViewModel parses a refused login's body as ApiErrorDetail and looks at non_field_errors. */
    @Test
    fun refusedLoginsCarryNonFieldErrors() {
        fun refusal(username: String, password: String): List<String>? {
            val e = assertThrows(HttpException::class.java) { service.getToken(username, password).toBlocking().single() }
            assertEquals(400, e.code())
            // Parsed with the app's Gson, so the field names map as LoginViewModel would see them.
            return syncManager.gson.fromJson(e.response()!!.errorBody()!!.charStream(), ApiErrorDetail::class.java).nonFieldErrors
        }
        assertEquals(listOf("Unable to log in with provided credentials."), refusal("cuser", "wrong-pass"))
        // "former" exists in the seed but is inactive, so even its right password is refused with
        // this message.
        assertEquals(listOf("User inactive or deleted."), refusal("former", "field-pass-5"))
        // Without a stored token the user call is refused as unauthenticated (401), not forbidden (403 logs out).
        assertEquals(401, assertThrows(HttpException::class.java) { service.getUser().toBlocking().single() }.code())
    }
}
