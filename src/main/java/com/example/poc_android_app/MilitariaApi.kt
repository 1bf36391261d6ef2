/*
 * Declares the Retrofit endpoints the app calls on its backend: billing, image analysis, the award
 * catalog, vault sync, telemetry, collector login, OTP auth, email change and submissions. Each
 * method is a suspend function, so it must be called from a coroutine. Retrofit builds the request
 * from the annotations and converts the reply into the named response type. Paths are relative, so
 * they resolve against the base URL the Retrofit instance is built with.
 */
package com.example.poc_android_app

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface MilitariaApi {

    @POST("api/v1/billing/create-checkout-session")
    suspend fun createCheckoutSession(@Body payload: CheckoutSessionRequest): CheckoutSessionResponse

    /**
     * Both parameters are optional. Retrofit leaves out a query parameter whose value is null, so
     * passing neither sends a bare status request.
     */
    @GET("api/v1/billing/status")
    suspend fun getBillingStatus(
        @Query("email") email: String? = null,
        @Query("collector_id") collectorId: String? = null
    ): BillingStatusResponse

    @POST("api/v1/billing/create-portal-session")
    suspend fun createPortalSession(@Body payload: PortalSessionRequest): PortalSessionResponse

    @Multipart
    @POST("api/v1/analyze")
    suspend fun analyzeImage(@Part file: MultipartBody.Part): ApiResponse
    
    /**
     * skip and limit are always sent, so by default this asks for the first 500 awards. q,
     * category and cursor appear only when non-null.
     */
    @GET("api/v1/awards")
    suspend fun getAwards(
        @Query("q") q: String? = null,
        @Query("category") category: String? = null,
        @Query("cursor") cursor: Int? = null,
        @Query("skip") skip: Int = 0,
        @Query("limit") limit: Int = 500
    ): List<AwardResponse>

    /**
     * Unlike getAwards, this returns a wrapped page object and defaults to 25 items. summary is
     * always sent, as false unless set.
     */
    @GET("api/v1/awards/catalog")
    suspend fun getCatalogPage(
        @Query("q") q: String? = null,
        @Query("category") category: String? = null,
        @Query("cursor") cursor: Int? = null,
        @Query("limit") limit: Int = 25,
        @Query("summary") summary: Boolean = false,
        @Query("lang") lang: String? = null
    ): CatalogPageResponse

    @GET("api/v1/awards/{id}")
    suspend fun getAward(
        @Path("id") id: Int
    ): AwardResponse

    @POST("api/v1/vault/sync")
    suspend fun syncVaultItems(
        @Body payload: VaultSyncPayload
    ): List<VaultItemResponse>

    @PUT("api/v1/vault/items")
    suspend fun upsertVaultItem(
        @Body payload: VaultItemUpsertPayload
    ): VaultItemResponse

    /**
     * collectorId has no default, so every caller must pass it, though null drops it from the
     * query. variantId is sent only when given.
     */
    @DELETE("api/v1/vault/items/{awardId}")
    suspend fun deleteVaultItem(
        @Path("awardId") awardId: Int,
        @Query("collector_id") collectorId: String?,
        @Query("variant_id") variantId: Int? = null
    ): TelemetryResponse

    @POST("api/v1/telemetry/track")
    suspend fun trackTelemetry(
        @Body payload: TelemetryPayload
    ): TelemetryResponse

    @POST("api/v1/collector/login")
    suspend fun loginCollector(
        @Body payload: CollectorLoginPayload
    ): CollectorLoginResponse

    @POST("api/v1/billing/consume-scan")
    suspend fun consumeScan(
        @Body payload: ConsumeScanRequest
    ): ConsumeScanResponse

    @POST("api/v1/auth/request-otp")
    suspend fun requestOtp(@Body payload: OtpRequestPayload): OtpRequestResponse

    @POST("api/v1/auth/verify-otp")
    suspend fun verifyOtp(@Body payload: OtpVerifyPayload): CollectorLoginResponse

    @GET("api/v1/auth/poll-status")
    suspend fun pollAuthStatus(@Query("email") email: String): PollStatusResponse

    @POST("api/v1/auth/request-email-change")
    suspend fun requestEmailChange(@Body payload: EmailChangeRequestPayload): EmailChangeResponse

    @POST("api/v1/auth/confirm-email-change")
    suspend fun confirmEmailChange(@Body payload: EmailChangeConfirmPayload): EmailChangeResponse

    @GET("api/v1/submissions/my")
    suspend fun getMySubmissions(
        @Query("collector_id") collectorId: String,
        @Query("limit") limit: Int = 50,
    ): List<MySubmissionResponse>
}
