/*
 * Narrows a StorIO update to the rows whose external id column equals the question's questionId,
 * which is passed as a bound argument.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.model.ClientAppQuestion
import com.pushtorefresh.storio.sqlite.queries.UpdateQuery

object ClientAppQuestionUpdateQuery : (UpdateQuery.CompleteBuilder, ClientAppQuestion) -> UpdateQuery.CompleteBuilder {
    override fun invoke(builder: UpdateQuery.CompleteBuilder, it: ClientAppQuestion) =
            builder.where("${CommonColumns.EXTERNAL_ID} = ?").whereArgs(it.questionId)
}
