/*
 * Declares the remote endpoints as suspending Retrofit functions, each decoding its reply into an
 * ApiEnvelope for the caller to unwrap. Paths have no leading slash, so Retrofit resolves them
 * against the configured base URL, with health sitting outside the api/v1 prefix. Nullable query
 * parameters are left out of the URL when null, so a null default means that filter is absent. No
 * method declares an Authorization header, so any authentication has to come from the client's
 * interceptors.
 */
package com.ralnevik.app.data.remote

import com.ralnevik.app.data.remote.dto.ApiEnvelope
import com.ralnevik.app.data.remote.dto.AuthDataDto
import com.ralnevik.app.data.remote.dto.CommentDto
import com.ralnevik.app.data.remote.dto.CommentListDto
import com.ralnevik.app.data.remote.dto.CreateCommentRequestDto
import com.ralnevik.app.data.remote.dto.CreateDrinkRequestDto
import com.ralnevik.app.data.remote.dto.CreateFeedbackRequestDto
import com.ralnevik.app.data.remote.dto.CreatePostRequestDto
import com.ralnevik.app.data.remote.dto.CreateRecordRequestDto
import com.ralnevik.app.data.remote.dto.DailyStatsDto
import com.ralnevik.app.data.remote.dto.DeleteResultDto
import com.ralnevik.app.data.remote.dto.DrinkCatalogItemDto
import com.ralnevik.app.data.remote.dto.DrinkSearchResponseDto
import com.ralnevik.app.data.remote.dto.FeedbackResultDto
import com.ralnevik.app.data.remote.dto.HealthDataDto
import com.ralnevik.app.data.remote.dto.HomeBackgroundDto
import com.ralnevik.app.data.remote.dto.HomeTipDto
import com.ralnevik.app.data.remote.dto.LikeResultDto
import com.ralnevik.app.data.remote.dto.LoginRequestDto
import com.ralnevik.app.data.remote.dto.NotificationSummaryDto
import com.ralnevik.app.data.remote.dto.PostDto
import com.ralnevik.app.data.remote.dto.PostListDto
import com.ralnevik.app.data.remote.dto.PublicProfileDto
import com.ralnevik.app.data.remote.dto.RecordDto
import com.ralnevik.app.data.remote.dto.RecordListDto
import com.ralnevik.app.data.remote.dto.RegisterRequestDto
import com.ralnevik.app.data.remote.dto.SendCodeRequestDto
import com.ralnevik.app.data.remote.dto.ShareRecordsRequestDto
import com.ralnevik.app.data.remote.dto.StatsCategoriesDto
import com.ralnevik.app.data.remote.dto.StatsLocationsDto
import com.ralnevik.app.data.remote.dto.StatsSummaryDto
import com.ralnevik.app.data.remote.dto.StreakDto
import com.ralnevik.app.data.remote.dto.UpdateDrinkRequestDto
import com.ralnevik.app.data.remote.dto.UpdateProfileRequestDto
import com.ralnevik.app.data.remote.dto.UploadResultDto
import com.ralnevik.app.data.remote.dto.UserDto
import com.ralnevik.app.data.remote.dto.UserStatsDto

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 平台 API 客户端（Retrofit）。
 * 全部返回 ApiEnvelope<T>，业务错误经 apiCall/unwrap 转为 ApiException。
 */
interface MojitoApi {

    // 系统
    @GET("health")
    suspend fun health(): ApiEnvelope<HealthDataDto>

    // 账号
    @POST("api/v1/auth/email-code")
    suspend fun sendEmailCode(@Body body: SendCodeRequestDto): ApiEnvelope<Map<String, Boolean>>

    /**
     * Register returns the same AuthDataDto shape as login.
     */
    @POST("api/v1/auth/register")
    suspend fun register(@Body body: RegisterRequestDto): ApiEnvelope<AuthDataDto>

    /**
     * Like register, the credentials travel in the JSON body rather than the query.
     */
    @POST("api/v1/auth/login")
    suspend fun login(@Body body: LoginRequestDto): ApiEnvelope<AuthDataDto>

    /**
     * Takes no id; the users/me path is shared with updateMe and deleteMe, which differ only by
     * HTTP verb.
     */
    @GET("api/v1/users/me")
    suspend fun me(): ApiEnvelope<UserDto>

    /**
     * PATCH sends whatever UpdateProfileRequestDto serializes and returns the updated UserDto.
     */
    @PATCH("api/v1/users/me")
    suspend fun updateMe(@Body body: UpdateProfileRequestDto): ApiEnvelope<UserDto>

    /**
     * Returns DeleteResultDto, the type shared by every DELETE endpoint here except unlikePost.
     */
    @DELETE("api/v1/users/me")
    suspend fun deleteMe(): ApiEnvelope<DeleteResultDto>

    /**
     * Reply data is a String-to-Boolean map, the same shape as sendEmailCode and
     * markNotificationsRead.
     */
    @PATCH("api/v1/users/me/share-records")
    suspend fun setShareRecords(@Body body: ShareRecordsRequestDto): ApiEnvelope<Map<String, Boolean>>

    /**
     * Takes no date range, unlike the records/stats endpoints below.
     */
    @GET("api/v1/users/me/stats")
    suspend fun myStats(): ApiEnvelope<UserStatsDto>

    // 饮品记录
    @POST("api/v1/records")
    suspend fun createRecord(@Body body: CreateRecordRequestDto): ApiEnvelope<RecordDto>

    /**
     * A null cursor and the nullable filters are omitted from the URL.
     */
    @GET("api/v1/records")
    suspend fun listRecords(
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
        @Query("q") q: String? = null,
    ): ApiEnvelope<RecordListDto>

    /**
     * The Long id is written into the path segment, as with every {id} endpoint here.
     */
    @GET("api/v1/records/{id}")
    suspend fun getRecord(@Path("id") id: Long): ApiEnvelope<RecordDto>

    /**
     * Records are updated with PUT and reuse CreateRecordRequestDto, whereas drinks use PATCH with
     * a separate UpdateDrinkRequestDto.
     */
    @PUT("api/v1/records/{id}")
    suspend fun updateRecord(@Path("id") id: Long, @Body body: CreateRecordRequestDto): ApiEnvelope<RecordDto>

    /**
     * Deletion is by id alone; the reply is a DeleteResultDto, not the removed record.
     */
    @DELETE("api/v1/records/{id}")
    suspend fun deleteRecord(@Path("id") id: Long): ApiEnvelope<DeleteResultDto>

    /**
     * date is nullable, so passing null sends the request with no date parameter.
     */
    @GET("api/v1/records/stats/daily")
    suspend fun dailyStats(@Query("date") date: String?): ApiEnvelope<DailyStatsDto>

    /**
     * from and to are non-null, so both are always sent; categories and locations take the same
     * required pair.
     */
    @GET("api/v1/records/stats/summary")
    suspend fun statsSummary(@Query("from") from: String, @Query("to") to: String): ApiEnvelope<StatsSummaryDto>

    /**
     * Same required from/to range as statsSummary, with a different result type.
     */
    @GET("api/v1/records/stats/categories")
    suspend fun statsCategories(@Query("from") from: String, @Query("to") to: String): ApiEnvelope<StatsCategoriesDto>

    /**
     * Same range parameters again; the result is StatsLocationsDto.
     */
    @GET("api/v1/records/stats/locations")
    suspend fun statsLocations(@Query("from") from: String, @Query("to") to: String): ApiEnvelope<StatsLocationsDto>

    /**
     * The only stats endpoint with no parameters at all.
     */
    @GET("api/v1/records/stats/streak")
    suspend fun streak(): ApiEnvelope<StreakDto>

    // 饮品库
    @GET("api/v1/drinks/search")
    suspend fun searchDrinks(
        @Query("q") query: String?,
        @Query("category") category: String?,
        @Query("limit") limit: Int,
    ): ApiEnvelope<DrinkSearchResponseDto>

    /**
     * Reuses DrinkSearchResponseDto from searchDrinks but sends no query, category or limit.
     */
    @GET("api/v1/drinks/mine")
    suspend fun myDrinks(): ApiEnvelope<DrinkSearchResponseDto>

    /**
     * Returns the same DrinkCatalogItemDto that createDrink and updateDrink return.
     */
    @GET("api/v1/drinks/{id}")
    suspend fun getDrink(@Path("id") id: Long): ApiEnvelope<DrinkCatalogItemDto>

    /**
     * The created item comes back in full, so callers can read its assigned id from the reply.
     */
    @POST("api/v1/drinks")
    suspend fun createDrink(@Body body: CreateDrinkRequestDto): ApiEnvelope<DrinkCatalogItemDto>

    /**
     * PATCH with UpdateDrinkRequestDto, in contrast to the PUT used for records.
     */
    @PATCH("api/v1/drinks/{id}")
    suspend fun updateDrink(@Path("id") id: Long, @Body body: UpdateDrinkRequestDto): ApiEnvelope<DrinkCatalogItemDto>

    /**
     * Deletes a catalog item by id and returns DeleteResultDto.
     */
    @DELETE("api/v1/drinks/{id}")
    suspend fun deleteDrink(@Path("id") id: Long): ApiEnvelope<DeleteResultDto>

    // 社区
    @GET("api/v1/posts")
    suspend fun listPosts(
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
        @Query("author_id") authorId: Long? = null,
        @Query("category") category: String? = null,
    ): ApiEnvelope<PostListDto>

    /**
     * Single post by id; listPosts pages the same PostDto type inside PostListDto.
     */
    @GET("api/v1/posts/{id}")
    suspend fun getPost(@Path("id") id: Long): ApiEnvelope<PostDto>

    /**
     * Returns the created PostDto, the same type getPost returns.
     */
    @POST("api/v1/posts")
    suspend fun createPost(@Body body: CreatePostRequestDto): ApiEnvelope<PostDto>

    /**
     * As for records and posts, cursor is nullable here and omitted when null. limit defaults to
     * 20 at the call site.
     */
    @GET("api/v1/posts/{id}/comments")
    suspend fun listComments(
        @Path("id") id: Long,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 20,
    ): ApiEnvelope<CommentListDto>

    /**
     * Posts to the post's comments path and returns the created CommentDto.
     */
    @POST("api/v1/posts/{id}/comments")
    suspend fun addComment(@Path("id") id: Long, @Body body: CreateCommentRequestDto): ApiEnvelope<CommentDto>

    /**
     * Like and unlike share one path and differ only in verb, POST here and DELETE below.
     */
    @POST("api/v1/posts/{id}/likes")
    suspend fun likePost(@Path("id") id: Long): ApiEnvelope<LikeResultDto>

    /**
     * Returns LikeResultDto rather than DeleteResultDto, unlike the other DELETE endpoints.
     */
    @DELETE("api/v1/posts/{id}/likes")
    suspend fun unlikePost(@Path("id") id: Long): ApiEnvelope<LikeResultDto>

    /**
     * Deletes the post itself; comments are removed through their own path below.
     */
    @DELETE("api/v1/posts/{id}")
    suspend fun deletePost(@Path("id") id: Long): ApiEnvelope<DeleteResultDto>

    /**
     * Comments are deleted by comment id under comments/, not under the post's path.
     */
    @DELETE("api/v1/comments/{id}")
    suspend fun deleteComment(@Path("id") id: Long): ApiEnvelope<DeleteResultDto>

    /**
     * Profile by user id; the same id pages that user's records in publicRecords.
     */
    @GET("api/v1/profiles/{id}")
    suspend fun publicProfile(@Path("id") id: Long): ApiEnvelope<PublicProfileDto>

    /**
     * A null cursor is omitted as in listRecords, while limit defaults to 20.
     */
    @GET("api/v1/profiles/{id}/records")
    suspend fun publicRecords(
        @Path("id") id: Long,
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int = 20,
    ): ApiEnvelope<RecordListDto>

    // 其它
    @Multipart
    @POST("api/v1/uploads")
    suspend fun upload(@Part file: MultipartBody.Part): ApiEnvelope<UploadResultDto>

    /**
     * Takes no parameters and returns a NotificationSummaryDto.
     */
    @GET("api/v1/notifications")
    suspend fun notifications(): ApiEnvelope<NotificationSummaryDto>

    /**
     * Sends no body or ids, so the call names no particular notifications.
     */
    @POST("api/v1/notifications/read")
    suspend fun markNotificationsRead(): ApiEnvelope<Map<String, Boolean>>

    /**
     * Takes no parameters, as does homeTip.
     */
    @GET("api/v1/home/background")
    suspend fun homeBackground(): ApiEnvelope<HomeBackgroundDto>

    /**
     * Returns HomeTipDto with no query or path parameters.
     */
    @GET("api/v1/home/tip")
    suspend fun homeTip(): ApiEnvelope<HomeTipDto>

    /**
     * Feedback is sent as a JSON body and answered with FeedbackResultDto.
     */
    @POST("api/v1/feedback")
    suspend fun submitFeedback(@Body body: CreateFeedbackRequestDto): ApiEnvelope<FeedbackResultDto>
}
