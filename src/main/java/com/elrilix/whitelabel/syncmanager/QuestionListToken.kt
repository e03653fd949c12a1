/*
 * Gson type token for deserializing JSON into a list of questions.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.Question
import com.google.gson.reflect.TypeToken

class QuestionListToken : TypeToken<List<Question>>() {

}
