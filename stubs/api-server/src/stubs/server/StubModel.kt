// A stand-in of the app's API server: its fixed content (read from stub-content.json) and its state records.
package stubs.server

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class Market(val id: Int = 0, val name: String = "", val open: String = "", val close: String = "")
class Slot(val id: Int = 0, val time: String = "")
class GaliMarket(val id: Int = 0, val name: String = "", val time: String = "")

class TypeDef(
    val code: String = "", val name: String = "", val digits: Int = 1,
    val minPoints: Int = 10, val rate: String = "",
    /** Winnings per point played. */
    val pays: Double = 0.0,
)

class Video(
    val id: Int = 0, val title: String = "", val category: String = "", val description: String = "",
    @SerializedName("video_url") val videoUrl: String = "",
)

/** A notification: the data file's ones have userId 0, a user's own carry theirs. */
class Note(
    val id: Int = 0, val title: String = "", val message: String = "",
    @SerializedName("created_at") val createdAt: String = "",
    @Transient val userId: Int = 0,
)

class AppInfo(
    val maintenance: Boolean = false,
    val latestCode: Int = 0,
    val latestName: String = "",
    val minCode: Int = 0,
    val force: Boolean = false, val title: String = "", val message: String = "", val notes: String = "",
)

class DepositSettings(
    val min: Double = 0.0,
    val signupBonus: Double = 0.0,
    val firstPercent: Double = 0.0,
    val everyPercent: Double = 0.0,
    val note: String = "", val upi: String = "",
    val upiName: String = "",
)

class WithdrawSettings(
    val min: Double = 0.0, val max: Double = 0.0,
    val processingTime: String = "",
    val timing: String = "", val availability: String = "", val note: String = "", val important: String = "",
    val quickAmounts: List<Int> = emptyList(),
)

class Level(val name: String = "", val from: Double = 0.0)

class Content(
    val notice: String = "",
    val noticeBoard: List<String> = emptyList(),
    val whatsapp: String = "",
    val contact: Map<String, String> = emptyMap(),
    val banners: List<String> = emptyList(),
    val videos: List<Video> = emptyList(),
    val markets: List<Market> = emptyList(),
    val starline: List<Slot> = emptyList(),
    val gali: List<GaliMarket> = emptyList(),
    val betTypes: Map<String, List<TypeDef>> = emptyMap(),
    /** "kind:gameId" → rows, newest first: [date, c1, c2(, c3)]. */
    val charts: Map<String, List<List<String>>> = emptyMap(),
    val app: AppInfo = AppInfo(),
    val deposit: DepositSettings = DepositSettings(),
    val withdraw: WithdrawSettings = WithdrawSettings(),
    val loyalty: List<Level> = emptyList(),
    val notifications: List<Note> = emptyList(),
) {
    companion object {
        fun load(): Content = Content::class.java.getResourceAsStream("/stub-content.json")!!
            .reader(Charsets.UTF_8).use { Gson().fromJson(it, Content::class.java) }
    }
}

class User(val id: Int, val mobile: String, var mpin: String, var name: String, val referral: String, var balance: Double) {
    var email = ""
    var bank: Bank? = null
}

class Bank(
    val id: Int,
    @SerializedName("holder_name") val holderName: String,
    @SerializedName("account_number") val accountNumber: String,
    val ifsc: String,
    @SerializedName("bank_name") val bankName: String,
    val branch: String,
    val upi: String,
)

/** A wallet transaction, deposit (with orderId) or withdrawal; amount is signed for transactions. */
class Entry(
    val id: Int, val userId: Int, val title: String, val amount: Double, var status: String,
    val createdAt: String, val orderId: String = "",
)

class Bid(
    val id: Int,
    @SerializedName("game_name") val gameName: String,
    @SerializedName("bet_type") val typeName: String,
    val session: String, val digits: String, val points: Int, var status: String,
    @SerializedName("created_at") val createdAt: String,
    @Transient val userId: Int,
    /** "kind:gameId" */
    @Transient val key: String,
    @Transient val code: String,
) {
    @Transient var won = 0.0
}

class Msg(
    val id: Int,
    @SerializedName("from_user") val fromUser: Boolean,
    val text: String,
    @SerializedName("created_at") val createdAt: String,
    @Transient val userId: Int,
)

/** A market, starline slot or gali market; open is set for main markets only. */
class Game(val id: Int, val name: String, val open: String?, val close: String)
