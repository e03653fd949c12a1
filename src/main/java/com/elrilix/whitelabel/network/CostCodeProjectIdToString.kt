/*
 * Turns a project id into its decimal text, so 42 becomes "42".
 */
package com.elrilix.whitelabel.network

internal object CostCodeProjectIdToString : (Long) -> CharSequence {

    override fun invoke(projectId: Long): CharSequence = projectId.toString()
}
