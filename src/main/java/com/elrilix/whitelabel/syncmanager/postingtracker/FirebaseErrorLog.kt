/*
 * Carries an optional error message and a stack trace as a log record.
 */
package com.elrilix.whitelabel.syncmanager.postingtracker

import com.elrilix.whitelabel.util.FirebaseLogger

class FirebaseErrorLog(val message : String?, val stacktrace : String) : FirebaseLogger.LogRecord()
