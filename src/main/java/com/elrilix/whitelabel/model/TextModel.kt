package com.elrilix.whitelabel.model

interface TextModel : DirtyStateDbModel, DeleteableModel, Comparable<TextModel> {
    fun getText(): String
    fun setText(t: String)
    fun getCreatedAt(): ISO8601Date
    fun getUpdatedAt(): ISO8601Date?
    fun getAuthor(): Author
    fun getAnswerId(): Long?
    fun getExternalContact(): ExternalContact?
    fun setExternalContact(e: ExternalContact?)

    /**
     * The order is text, then not deleted before deleted, then clean before dirty, then older
     * dirtyAt first. Text compares case-sensitively.
     */
    override operator fun compareTo(other: TextModel): Int {
        val txtComparison = this.getText().compareTo(other.getText())
        if (txtComparison != 0) { //try to order them alphabetically
            return txtComparison
        }

        val deletedComparison = this.isDeleted().compareTo(other.isDeleted())
        if (deletedComparison != 0) { // if one is deleted, sort it after the not deleted one
            return deletedComparison
        }

        if (this.getDirtyAt() == null && other.getDirtyAt() != null) {
            return -1 // only other is dirty
        }

        if (this.getDirtyAt() != null && other.getDirtyAt() == null) { // only this is dirty
            return 1
        }

        // Both dirtyAt values are non-null or both null here, so the !! cannot throw.
        return this.getDirtyAt()?.compareTo(other.getDirtyAt()!!) ?: 0
    }

}
