/*
 * Gives a TextView an Action1 that sets its text to each value received.
 */
package com.elrilix.whitelabel.extensions

import android.widget.TextView
import rx.functions.Action1

fun TextView.optText(): Action1<CharSequence> = Action1 { text = it }
