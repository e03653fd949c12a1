package com.elrilix.whitelabel.util

/**
 * Why AccountManager.logOut ran: FORCED when the app signs the user out itself (the server
 * rejected the session), MANUAL when the user chose to log out.
 */
enum class LogOutReason {
    FORCED,
    MANUAL
}
