/*
 * Captures the generic List<FormField> type for Gson, which erasure hides.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.model.FormField
import com.google.gson.reflect.TypeToken

class FormFieldListType : TypeToken<List<FormField>>()
