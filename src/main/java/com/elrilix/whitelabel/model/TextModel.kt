package com.elrilix.whitelabel.model

interface TextModel : DirtyStateDbModel, DeleteableModel, Comparable<TextModel> {
    var text: String
    val createdAt: ISO8601Date?
    val updatedAt: ISO8601Date?
    val author: Author?
    val answerId: Long?
    var externalContact: ExternalContact?

    /**
     * The order is text, then not deleted before deleted, then clean before dirty, then older
     * dirtyAt first. Text compares case-sensitively.
     */
    override operator fun compareTo(other: TextModel): Int {
        val txtComparison = this.text.compareTo(other.text)
        if (txtComparison != 0) { //try to order them alphabetically
            return txtComparison
        }

        val deletedComparison = this.isDeleted.compareTo(other.isDeleted)
        if (deletedComparison != 0) { // if one is deleted, sort it after the not deleted one
            return deletedComparison
        }

        if (this.dirtyAt == null && other.dirtyAt != null) {
            return -1 // only other is dirty
        }

        if (this.dirtyAt != null && other.dirtyAt == null) { // only this is dirty
            return 1
        }

        // Both dirtyAt values are non-null or both null here, so the !! cannot throw.
        return this.dirtyAt?.compareTo(other.dirtyAt!!) ?: 0
    }

}
