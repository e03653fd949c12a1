package com.elrilix.whitelabel.synchelper.util

import com.elrilix.whitelabel.synchelper.model.SynchronizationType

/**
 * The types that stand at the top of a sync tree and get a status of their own on the server.
 */
object Roots {

    /**
     * The facade queues only these types. An answer counts as a root even though its item points
     * at an observation.
     */
    val roots: Set<SynchronizationType> = setOf(
            SynchronizationType.REPORT,
            SynchronizationType.TOOLBOX_TALK,
            SynchronizationType.OBSERVATION,
            SynchronizationType.ANSWER,
            SynchronizationType.LESSON)
}
