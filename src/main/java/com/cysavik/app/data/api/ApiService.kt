/*
 * Declares the HTTP endpoints that RetrofitClient turns into an ApiService. Every call is a
 * suspend function that returns the raw Response wrapped in the ApiResponse envelope, so a caller
 * can check the HTTP code, the success flag and the message each on its own. GETs pass their
 * inputs as query parameters. POSTs marked FormUrlEncoded send them as form fields. No method
 * takes the bearer token, because the client's interceptor adds it to every request.
 */
package com.cysavik.app.data.api

import com.cysavik.app.data.model.ApiResponse
import com.cysavik.app.data.model.AppConfigData
import com.cysavik.app.data.model.AppUpdatePayload
import com.cysavik.app.data.model.AuthData
import com.cysavik.app.data.model.BankModel
import com.cysavik.app.data.model.BetResult
import com.cysavik.app.data.model.BetTypesData
import com.cysavik.app.data.model.BidsData
import com.cysavik.app.data.model.ChartDetailData
import com.cysavik.app.data.model.ChartGameItem
import com.cysavik.app.data.model.ContactInfo
import com.cysavik.app.data.model.DashboardData
import com.cysavik.app.data.model.DepositBonusInfo
import com.cysavik.app.data.model.DepositCreatePayload
import com.cysavik.app.data.model.GamesData
import com.cysavik.app.data.model.HistoryData
import com.cysavik.app.data.model.NoticeBoardData
import com.cysavik.app.data.model.NotificationsData
import com.cysavik.app.data.model.ProfileData
import com.cysavik.app.data.model.RatesData
import com.cysavik.app.data.model.SpecialGame
import com.cysavik.app.data.model.SupportData
import com.cysavik.app.data.model.UserModel
import com.cysavik.app.data.model.VideosData
import com.cysavik.app.data.model.WalletBalanceData
import com.cysavik.app.data.model.WithdrawMeta
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The app's HTTP API. Reads are GETs; changes are form POSTs. */
interface ApiService {

    // ---------- App ----------
    @GET("api/app_config.php")
    suspend fun appConfig(): Response<ApiResponse<AppConfigData>>

    /**
     * Sends the installed build's version code as a query parameter; the AppUpdatePayload it
     * returns says whether a newer build exists and whether that update is forced.
     */
    @GET("api/app_update.php")
    suspend fun checkAppUpdate(@Query("version_code") versionCode: Int): Response<ApiResponse<AppUpdatePayload>>

    /**
     * The payload is typed Any, so Gson reads any data to generic maps and lists; only the success
     * flag and the message are typed.
     */
    @FormUrlEncoded
    @POST("api/fcm_token.php")
    suspend fun registerFcmToken(
        @Field("token") token: String,
        @Field("platform") platform: String,
    ): Response<ApiResponse<Any>>

    // ---------- Account ----------
    @FormUrlEncoded
    @POST("api/send_otp.php")
    suspend fun sendOtp(@Field("mobile") mobile: String, @Field("purpose") purpose: String): Response<ApiResponse<Any>>

    /**
     * Every field is a non-null String, so callers must pass some text for email and referral code
     * even when the user gave none.
     */
    @FormUrlEncoded
    @POST("api/register.php")
    suspend fun register(
        @Field("name") name: String,
        @Field("mobile") mobile: String,
        @Field("mpin") mpin: String,
        @Field("email") email: String,
        @Field("referral_code") referralCode: String,
        @Field("otp") otp: String,
    ): Response<ApiResponse<AuthData>>

    /**
     * The returned AuthData carries the token that LoginActivity saves; from then on the
     * interceptor sends that token with every call.
     */
    @FormUrlEncoded
    @POST("api/login.php")
    suspend fun login(@Field("mobile") mobile: String, @Field("mpin") mpin: String): Response<ApiResponse<AuthData>>

    /**
     * A POST without FormUrlEncoded and without fields, so the request has no form body; the token
     * header alone says whose session ends.
     */
    @POST("api/logout.php")
    suspend fun logout(): Response<ApiResponse<Any>>

    @GET("api/profile.php")
    suspend fun profileMe(): Response<ApiResponse<ProfileData>>

    /**
     * Returns the updated UserModel, not the full ProfileData that profileMe returns.
     */
    @FormUrlEncoded
    @POST("api/profile_update.php")
    suspend fun updateProfile(@Field("name") name: String, @Field("email") email: String): Response<ApiResponse<UserModel>>

    /**
     * Both MPINs go as form fields, so the server checks the current one before it takes the new
     * one.
     */
    @FormUrlEncoded
    @POST("api/change_mpin.php")
    suspend fun changeMpin(
        @Field("current_mpin") currentMpin: String,
        @Field("new_mpin") newMpin: String,
    ): Response<ApiResponse<Any>>

    @GET("api/bank_details.php")
    suspend fun bankDetails(): Response<ApiResponse<BankModel>>

    /**
     * All six values go as strings; BankDetailsActivity sends each one trimmed, empty ones
     * included. The answer is the saved BankModel.
     */
    @FormUrlEncoded
    @POST("api/bank_details_save.php")
    suspend fun saveBankDetails(
        @Field("holder_name") holderName: String,
        @Field("account_number") accountNumber: String,
        @Field("ifsc") ifsc: String,
        @Field("bank_name") bankName: String,
        @Field("branch") branch: String,
        @Field("upi") upi: String,
    ): Response<ApiResponse<BankModel>>

    @GET("api/notifications.php")
    suspend fun notifications(): Response<ApiResponse<NotificationsData>>

    // ---------- Home and content ----------
    @GET("api/dashboard.php")
    suspend fun dashboard(): Response<ApiResponse<DashboardData>>

    /**
     * Starline, gali and chart games share GamesData<SpecialGame>, one model for all three lists.
     */
    @GET("api/starline_games.php")
    suspend fun starlineGames(): Response<ApiResponse<GamesData<SpecialGame>>>

    @GET("api/gali_games.php")
    suspend fun galiGames(): Response<ApiResponse<GamesData<SpecialGame>>>

    @GET("api/charts_games.php")
    suspend fun chartsGames(): Response<ApiResponse<GamesData<SpecialGame>>>

    /**
     * The type query picks the chart family; each ChartGameItem it returns carries the id and type
     * that chartDetail takes.
     */
    @GET("api/charts_list.php")
    suspend fun chartsList(@Query("type") type: String): Response<ApiResponse<GamesData<ChartGameItem>>>

    /**
     * Needs both the chart type and the game id; chartsList returns both for each item.
     */
    @GET("api/chart_detail.php")
    suspend fun chartDetail(@Query("type") type: String, @Query("game_id") gameId: Int): Response<ApiResponse<ChartDetailData>>

    @GET("api/rates.php")
    suspend fun ratesList(): Response<ApiResponse<RatesData>>

    @GET("api/notice_board.php")
    suspend fun noticeBoard(): Response<ApiResponse<NoticeBoardData>>

    @GET("api/videos.php")
    suspend fun videosList(): Response<ApiResponse<VideosData>>

    @GET("api/contact.php")
    suspend fun contactInfo(): Response<ApiResponse<ContactInfo>>

    // ---------- Wallet ----------
    @GET("api/wallet_balance.php")
    suspend fun walletBalance(): Response<ApiResponse<WalletBalanceData>>

    /**
     * Read-only bonus data; createDeposit is the call that makes a deposit.
     */
    @GET("api/deposit_info.php")
    suspend fun depositInfo(): Response<ApiResponse<DepositBonusInfo>>

    /**
     * Retrofit writes the Double with toString, so an amount of 500 goes as the text 500.0.
     */
    @FormUrlEncoded
    @POST("api/deposit_create.php")
    suspend fun createDeposit(@Field("amount") amount: Double): Response<ApiResponse<DepositCreatePayload>>

    @GET("api/withdraw_meta.php")
    suspend fun withdrawMeta(): Response<ApiResponse<WithdrawMeta>>

    /**
     * The amount is written the same way as in createDeposit; the answer is a WalletBalanceData.
     */
    @FormUrlEncoded
    @POST("api/withdraw_request.php")
    suspend fun withdrawRequest(
        @Field("amount") amount: Double,
        @Field("bank_id") bankId: Int,
    ): Response<ApiResponse<WalletBalanceData>>

    /** type: "deposit", "withdraw" or "tx". */
    @GET("api/history.php")
    suspend fun history(@Query("type") type: String): Response<ApiResponse<HistoryData>>

    // ---------- Betting ----------
    /** kind: "main", "starline" or "gali". */
    @GET("api/bet_types.php")
    suspend fun betTypes(@Query("kind") kind: String, @Query("game_id") gameId: Int): Response<ApiResponse<BetTypesData>>

    /**
     * kind takes the same values as betTypes. digits is a String, so a pick such as 05 keeps its
     * leading zero, which an Int would drop.
     */
    @FormUrlEncoded
    @POST("api/place_bet.php")
    suspend fun placeBet(
        @Field("kind") kind: String,
        @Field("game_id") gameId: Int,
        @Field("bet_type") betType: String,
        @Field("session") session: String,
        @Field("digits") digits: String,
        @Field("points") points: Int,
    ): Response<ApiResponse<BetResult>>

    /**
     * BidsFragment calls this on every reload and rebuilds its list from the answer.
     */
    @GET("api/bids.php")
    suspend fun bids(): Response<ApiResponse<BidsData>>

    // ---------- Support ----------
    @GET("api/support_messages.php")
    suspend fun supportMessages(): Response<ApiResponse<SupportData>>

    /**
     * The answer is a SupportData message list, the same model that supportMessages returns.
     */
    @FormUrlEncoded
    @POST("api/support_send.php")
    suspend fun sendSupportMessage(@Field("text") text: String): Response<ApiResponse<SupportData>>
}
