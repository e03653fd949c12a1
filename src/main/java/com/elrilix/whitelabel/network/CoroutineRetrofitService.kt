/*
 * Declares Retrofit suspend functions for single answers, observations and questions, and for
 * paged issue and observation lists. Each returns the decoded body itself instead of an
 * Observable, so a non-2xx response reaches the calling coroutine as a thrown HttpException, not
 * as an error signal.
 */
package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.Issue
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.Question

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Suspending twins of a few RetrofitService routes, for callers running in coroutines.
 */
interface CoroutineRetrofitService {

    @GET("answers/{id}/")
    suspend fun getAnswer(@Path("id") answerId: Long): Answer

    /**
     * Read one page per call; the caller raises page until PagedList.next is null.
     */
    @GET("issues/")
    suspend fun getIssues(@Query("application") appId: Long,
                          @Query("page") page: Int,
                          @Query("page_size") pageSize: Int,
                          @Query("ordering") ordering: String,
                          @Query("updated_since") updatedSince: String?): PagedList<Issue>

    @GET("observations/")
    suspend fun getObservations(@Query("application") appId: Long,
                                @Query("page") page: Int,
                                @Query("page_size") pageSize: Int,
                                @Query("ordering") ordering: String,
                                @Query("updated_since") updatedSince: String?): PagedList<Observation>

    /**
     * The path takes the observation's server id, not the local _id.
     */
    @GET("observations/{id}/")
    suspend fun getObservation(@Path("id") observationId: Long): Observation

    /**
     * The path takes the question's server id.
     */
    @GET("questions/{id}/")
    suspend fun getQuestion(@Path("id") questionId: Long): Question
}
