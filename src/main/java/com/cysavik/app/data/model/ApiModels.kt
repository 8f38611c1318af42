/*
 * Gson models for the data part of each ApiResponse, mapped from the server's snake_case keys
 * through SerializedName. Every constructor parameter has a default, so Kotlin emits a no-argument
 * constructor, and a key missing from the JSON keeps its default, such as 0, false, an empty
 * string or null. Money usually comes twice: a Double for arithmetic and a formatted string shown
 * as it is. Lists are nullable, and callers such as BidsFragment turn an absent list into an empty
 * one.
 */
package com.cysavik.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * id reads 0 when absent. formattedBalance is the display string that LoginActivity stores at
 * login, and it falls back to "0.00" when the string is missing.
 */
data class UserModel(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("mobile") val mobile: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("formatted_balance") val formattedBalance: String? = null,
)

/**
 * A login counts only when token is non-blank; if user is null, LoginActivity uses the typed
 * mobile as both name and mobile.
 */
data class AuthData(
    @SerializedName("token") val token: String? = null,
    @SerializedName("user") val user: UserModel? = null,
)

data class BannerModel(
    @SerializedName("image_url") val imageUrl: String? = null,
)

/**
 * isPlayable defaults to false, so a market sent without that key reads as closed to play;
 * defaultBetOn stays null when absent.
 */
data class MarketModel(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("initials") val initials: String = "",
    @SerializedName("status_text") val statusText: String = "",
    @SerializedName("open_time") val openTime: String = "",
    @SerializedName("close_time") val closeTime: String = "",
    @SerializedName("result_display") val resultDisplay: String = "",
    @SerializedName("is_playable") val isPlayable: Boolean = false,
    @SerializedName("default_bet_on") val defaultBetOn: String? = null,
)

/**
 * balance is the number and formattedBalance the text to display; both come in the same answer.
 */
data class WalletBalanceData(
    @SerializedName("balance") val balance: Double = 0.0,
    @SerializedName("formatted_balance") val formattedBalance: String? = null,
)

/**
 * The update block nested in AppConfigData. It carries both the latest and the minimum version
 * code, with a forceUpdate flag beside them.
 */
data class UpdateInfo(
    @SerializedName("latest_version_code") val latestVersionCode: Int = 0,
    @SerializedName("min_version_code") val minVersionCode: Int = 0,
    @SerializedName("latest_version_name") val latestVersionName: String = "",
    @SerializedName("force_update") val forceUpdate: Boolean = false,
    @SerializedName("message") val message: String = "",
    @SerializedName("download_url") val downloadUrl: String = "",
)

/**
 * maintenance reads false and update reads null when the server omits them.
 */
data class AppConfigData(
    @SerializedName("maintenance") val maintenance: Boolean = false,
    @SerializedName("update") val update: UpdateInfo? = null,
)

/**
 * The answer of checkAppUpdate; unlike UpdateInfo, the server has already decided updateAvailable
 * for the version code sent.
 */
data class AppUpdatePayload(
    @SerializedName("update_available") val updateAvailable: Boolean = false,
    @SerializedName("latest_version_code") val latestVersionCode: Int = 0,
    @SerializedName("latest_version_name") val latestVersionName: String? = null,
    @SerializedName("force_update") val forceUpdate: Boolean = false,
    @SerializedName("title") val title: String? = null,
    @SerializedName("notes") val notes: String? = null,
    @SerializedName("apk_url") val apkUrl: String? = null,
)

/** A starline slot, gali market, chart game or plain info row. */
data class SpecialGame(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("is_open") val isOpen: Boolean = false,
    @SerializedName("display_time") val displayTime: String? = null,
    @SerializedName("time") val time: String? = null,
    @SerializedName("time_label") val timeLabel: String? = null,
    @SerializedName("status_label") val statusLabel: String? = null,
    @SerializedName("result_display") val resultDisplay: String? = null,
    @SerializedName("has_result") val hasResult: Boolean = false,
)

/**
 * The type argument comes from ApiService's declared return type, which Retrofit hands to Gson, so
 * this one wrapper yields either SpecialGame or ChartGameItem lists.
 */
data class GamesData<T>(
    @SerializedName("games") val games: List<T>? = null,
)

/**
 * rate is kept as the server's text, not parsed into a number.
 */
data class RateItem(
    @SerializedName("name") val name: String = "",
    @SerializedName("rate") val rate: String = "",
)

data class RatesData(
    @SerializedName("rates") val rates: List<RateItem>? = null,
)

/**
 * id and type are the two values that chartDetail takes as query parameters.
 */
data class ChartGameItem(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("type") val type: String = "",
    @SerializedName("initial") val initial: String? = null,
    @SerializedName("subtitle") val subtitle: String? = null,
)

/**
 * One chart line: a date and up to three cells, c1 to c3, each null when the server leaves it out.
 */
data class ChartRow(
    @SerializedName("date") val date: String? = null,
    @SerializedName("c1") val c1: String? = null,
    @SerializedName("c2") val c2: String? = null,
    @SerializedName("c3") val c3: String? = null,
)

/**
 * Column labels and rows arrive as separate lists, and count is its own field.
 */
data class ChartDetailData(
    @SerializedName("game_name") val gameName: String? = null,
    @SerializedName("count") val count: Int = 0,
    @SerializedName("columns") val columns: List<String>? = null,
    @SerializedName("rows") val rows: List<ChartRow>? = null,
)

/**
 * Each string is one notice line.
 */
data class NoticeBoardData(
    @SerializedName("lines") val lines: List<String>? = null,
)

/**
 * videoUrl is nullable, so an item may have no playable link.
 */
data class VideoItem(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("category") val category: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("video_url") val videoUrl: String? = null,
)

data class VideosData(
    @SerializedName("videos") val videos: List<VideoItem>? = null,
)

/**
 * Each channel is nullable on its own, so any of them may be missing.
 */
data class ContactInfo(
    @SerializedName("whatsapp") val whatsapp: String? = null,
    @SerializedName("call") val call: String? = null,
    @SerializedName("email") val email: String? = null,
)

/**
 * The distance to nextLevel comes both as the number toGo and as the display string formattedToGo;
 * progressPct is a Double.
 */
data class LoyaltyInfo(
    @SerializedName("level") val level: String? = null,
    @SerializedName("next_level") val nextLevel: String? = null,
    @SerializedName("to_go") val toGo: Double = 0.0,
    @SerializedName("formatted_to_go") val formattedToGo: String? = null,
    @SerializedName("progress_pct") val progressPct: Double = 0.0,
)

/**
 * The nested user, the formatted balance and the won and spend totals, each total paired with its
 * display string.
 */
data class ProfileData(
    @SerializedName("user") val user: UserModel? = null,
    @SerializedName("formatted_balance") val formattedBalance: String? = null,
    @SerializedName("total_won") val totalWon: Double = 0.0,
    @SerializedName("total_spend") val totalSpend: Double = 0.0,
    @SerializedName("formatted_total_won") val formattedTotalWon: String? = null,
    @SerializedName("formatted_total_spend") val formattedTotalSpend: String? = null,
    @SerializedName("loyalty") val loyalty: LoyaltyInfo? = null,
)

/**
 * Every detail field is nullable; BankDetailsActivity shows a null one as an empty field.
 */
data class BankModel(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("holder_name") val holderName: String? = null,
    @SerializedName("account_number") val accountNumber: String? = null,
    @SerializedName("ifsc") val ifsc: String? = null,
    @SerializedName("bank_name") val bankName: String? = null,
    @SerializedName("branch") val branch: String? = null,
    @SerializedName("upi") val upi: String? = null,
)

/**
 * title and message default to empty strings, so an item never has null text.
 */
data class NotificationItem(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("message") val message: String = "",
    @SerializedName("created_at") val createdAt: String? = null,
)

/**
 * A null list stands for an answer that sent no notifications key.
 */
data class NotificationsData(
    @SerializedName("notifications") val notifications: List<NotificationItem>? = null,
)

/** One deposit, withdrawal or wallet transaction. */
data class HistoryItem(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("formatted_amount") val formattedAmount: String = "",
    @SerializedName("status") val status: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)

/**
 * One list for all three history types that history() takes.
 */
data class HistoryData(
    @SerializedName("items") val items: List<HistoryItem>? = null,
)

/** A bet type of one market kind, e.g. "single" takes 1 digit. */
data class BetType(
    @SerializedName("code") val code: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("digits") val digits: Int = 1,
    @SerializedName("min_points") val minPoints: Int = 10,
    @SerializedName("rate") val rate: String? = null,
)

/**
 * isOpen reads false when absent. sessions and types stay null when the server leaves them out.
 */
data class BetTypesData(
    @SerializedName("game_name") val gameName: String? = null,
    @SerializedName("is_open") val isOpen: Boolean = false,
    @SerializedName("sessions") val sessions: List<String>? = null,
    @SerializedName("types") val types: List<BetType>? = null,
    @SerializedName("formatted_balance") val formattedBalance: String? = null,
)

/**
 * Returns the new bid's id and the balance after the points were taken.
 */
data class BetResult(
    @SerializedName("bid_id") val bidId: Int = 0,
    @SerializedName("formatted_balance") val formattedBalance: String? = null,
)

/**
 * BidsFragment hides a session that is blank or "-"; digits stays a String, like the field
 * placeBet sends.
 */
data class BidItem(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("game_name") val gameName: String = "",
    @SerializedName("bet_type") val betType: String = "",
    @SerializedName("session") val session: String? = null,
    @SerializedName("digits") val digits: String = "",
    @SerializedName("points") val points: Int = 0,
    @SerializedName("status") val status: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)

/**
 * Read by BidsFragment with orEmpty, so a missing list shows the empty view.
 */
data class BidsData(
    @SerializedName("bids") val bids: List<BidItem>? = null,
)

/**
 * fromUser defaults to true, so a message sent without that key counts as the user's own.
 */
data class SupportMessage(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("from_user") val fromUser: Boolean = true,
    @SerializedName("text") val text: String = "",
    @SerializedName("created_at") val createdAt: String? = null,
)

/**
 * Both support calls return this same message list.
 */
data class SupportData(
    @SerializedName("messages") val messages: List<SupportMessage>? = null,
)
