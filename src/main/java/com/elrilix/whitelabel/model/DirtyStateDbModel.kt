package com.elrilix.whitelabel.model

/**
 * A stored model the app edits and posts. dirtyAt holds the time of the last local change that the
 * server has not received yet, and is null when the row is clean.
 */
interface DirtyStateDbModel : ExternalDbModel {
    /**
     * A non-null value means the row still has changes to post.
     */
    var dirtyAt: Long?
}
