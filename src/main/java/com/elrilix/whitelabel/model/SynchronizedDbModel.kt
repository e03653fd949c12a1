package com.elrilix.whitelabel.model

/**
 * A root of the sync graph (report, lesson, answer...). synchronised tells whether the whole tree
 * reached the server; a temporary root is still being created and is not posted yet.
 */
interface SynchronizedDbModel : DirtyStateDbModel {
    var synchronised: Boolean
    /**
     * Kept apart from synchronised, so a temporary root can be stored but skipped when posting.
     */
    var temporary: Boolean
}
