/*
 * Stores objects in SharedPreferences as Gson JSON strings and reads them back into a given class.
 * A missing key reads as null, and putting null removes the key.
 */
package com.elrilix.whitelabel.extensions

import android.content.SharedPreferences
import com.google.gson.GsonBuilder

fun <T> SharedPreferences.json(key: String, cls: Class<T>): T? {
    val temp = getString(key, null)
    return if (temp != null) GsonBuilder().create().fromJson(temp, cls) else null
}

fun SharedPreferences.Editor.putJson(key: String, value: Any?): SharedPreferences.Editor {
    return if (value != null) {
        putString(key, GsonBuilder().create().toJson(value))
    } else {
        remove(key)
    }
}
