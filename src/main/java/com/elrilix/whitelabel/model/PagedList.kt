package com.elrilix.whitelabel.model

/**
 * One page of a list endpoint. next is the URL of the following page and is null on the last
 * page, which ends the paging.
 */
data class PagedList<T>(
    val count: Int,
    val next: String?,
    val previous: String?,
    val results: List<T>
)
