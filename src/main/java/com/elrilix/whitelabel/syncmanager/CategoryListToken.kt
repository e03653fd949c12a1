/*
 * Gson type token for deserializing JSON into a list of categories.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.Category
import com.google.gson.reflect.TypeToken

class CategoryListToken : TypeToken<List<Category>>() {

}
