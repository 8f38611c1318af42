// A stand-in of the app's API server (in-memory state, content from stub-content.json), for tests and the start.
package stubs.server

import com.google.gson.GsonBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves the endpoints of ApiService on 127.0.0.1 (free port). Every answer is computed from the
 * in-memory state under one lock. The public members are for tests and the app's start.
 */
class StubApiServer {
    data class Sms(val mobile: String, val text: String)

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private val c = Content.load()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val lock = Any()
    private val rnd = SecureRandom()
    private var server: HttpServer? = null

    @Volatile var clock: () -> LocalDateTime = { LocalDateTime.now() }
    @Volatile var maintenance = c.app.maintenance
    @Volatile var forceUpdate = c.app.force
    /** Runs on a request's own thread before it is answered, so a caller can hold one answer back. */
    @Volatile var beforeReply: (path: String, params: Map<String, String>) -> Unit = { _, _ -> }
    val port: Int get() = server!!.address.port
    val baseUrl: String get() = "http://live-host.example:$port/"

    private val outbox = mutableListOf<Sms>()
    private val otps = mutableMapOf<String, String>()
    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, User>()
    private val txs = mutableListOf<Entry>()
    private val deposits = mutableListOf<Entry>()
    private val withdrawals = mutableListOf<Entry>()
    private val bids = mutableListOf<Bid>()
    private val chat = mutableListOf<Msg>()
    private val notes = mutableListOf<Note>()
    private val results = mutableMapOf<String, String>()
    private val charts = c.charts.mapValues { it.value.toMutableList() }.toMutableMap()
    private val fcm = mutableMapOf<String, String>()
    private val board = c.noticeBoard.toMutableList()
    private val seen = mutableListOf<String>()
    private var nextId = 100

    // ---------- Caller side ----------
    val smsOutbox: List<Sms> get() = synchronized(lock) { outbox.toList() }
    /** Owner (user's mobile or "anonymous") → last FCM token uploaded. */
    val fcmTokens: Map<String, String> get() = synchronized(lock) { fcm.toMap() }
    /** Request paths seen, e.g. "/api/login.php". */
    val requests: List<String> get() = synchronized(lock) { seen.toList() }

    fun start(): StubApiServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-api").apply { isDaemon = true } }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.let { it.stop(0); (it.executor as ExecutorService).shutdownNow() }
        server = null
    }

    /** Creates a user (no signup bonus) and returns a valid token for it. */
    fun addUser(mobile: String, mpin: String, name: String = "Test User", balance: Double = 0.0): String = synchronized(lock) {
        require(byMobile(mobile) == null) { "$mobile is already registered" }
        newToken(newUser(mobile, mpin, name, balance))
    }

    /**
     * The result of a game today, e.g. main "123-68-459" (or "123-6" for open only), starline
     * "123-6", gali "45". Shown in lists and charts; settles the pending bids it decides.
     */
    fun declareResult(kind: String, gameId: Int, result: String): Unit = synchronized(lock) {
        val key = "$kind:$gameId"
        results[key] = result
        val r = result.split('-')
        val date = clock().toLocalDate().format(DAY)
        val row = if (kind == "main") listOf(
            date, "${r[0]}-${r.getOrNull(1)?.take(1) ?: "*"}", r.getOrNull(1)?.padEnd(2, '*') ?: "**",
            r.getOrNull(2)?.let { "$it-${r[1].drop(1)}" } ?: "***-*",
        ) else listOf(date, result, game(kind, gameId.toString())?.let { show(it.close) }.orEmpty())
        charts.getOrPut(key) { mutableListOf() }.apply { removeAll { it.firstOrNull() == date }; add(0, row) }
        for (b in bids.filter { it.key == key && it.status == "Pending" }) {
            val win = winner(kind, b.code, b.session, r) ?: continue
            if (win != b.digits) { b.status = "Lost"; continue }
            b.status = "Won"
            b.won = b.points * (c.betTypes[kind].orEmpty().find { it.code == b.code }?.pays ?: 0.0)
            val u = users.first { it.id == b.userId }
            credit(u, b.won, "Winning: ${b.gameName} ${b.typeName} ${b.digits}")
            notify(u, "You won!", "₹${money(b.won)} credited for ${b.gameName} ${b.typeName} ${b.digits}.")
        }
    }

    /** The payment gateway's stand-in: marks a pending deposit paid and credits it with its bonus. */
    fun completeDeposit(orderId: String): Boolean = synchronized(lock) {
        val d = deposits.find { it.orderId == orderId && it.status == "Pending" } ?: return false
        val u = users.first { it.id == d.userId }
        val first = deposits.none { it.userId == u.id && it.status == "Success" }
        d.status = "Success"
        credit(u, d.amount, "Deposit ${d.orderId}")
        val bonus = d.amount * (if (first) c.deposit.firstPercent else c.deposit.everyPercent) / 100
        credit(u, bonus, if (first) "First deposit bonus" else "Deposit bonus")
        notify(u, "Deposit successful", "₹${money(d.amount)} added to your wallet" +
            if (bonus > 0) " with a ₹${money(bonus)} bonus." else ".")
        true
    }

    /** The admin posts a new line on the notice board. */
    fun addNoticeLine(text: String): Unit = synchronized(lock) { board += text }

    fun replyAsSupport(mobile: String, text: String): Unit = synchronized(lock) {
        val u = requireNotNull(byMobile(mobile)) { "No user $mobile" }
        chat += Msg(++nextId, false, text, stamp(), u.id)
    }

    // ---------- HTTP ----------
    private fun handle(ex: HttpExchange) {
        val r = try {
            val path = ex.requestURI.rawPath
            val p = form(ex.requestURI.rawQuery) + form(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
            beforeReply(path, p)
            synchronized(lock) { seen += path; route(path, p, bearer) }
        } catch (e: Exception) {
            fail("Server error: ${e.message}", 500)
        }
        ex.responseHeaders.set("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, r.body.size.toLong())
        ex.responseBody.use { it.write(r.body) }
    }

    private fun form(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val kv = it.split('=', limit = 2).map { x -> URLDecoder.decode(x, "UTF-8") }
        kv[0] to kv.getOrElse(1) { "" }
    }

    private fun ok(data: Any?, message: String = "OK") =
        Reply(200, gson.toJson(mapOf("success" to true, "message" to message, "data" to data)).toByteArray())

    private fun fail(message: String, code: Int = 200) =
        Reply(code, gson.toJson(mapOf("success" to false, "message" to message)).toByteArray())

    private fun page(code: Int, text: String) =
        Reply(code, "<html><body><h3>$text</h3></body></html>".toByteArray(), "text/html; charset=utf-8")

    private fun route(path: String, p: Map<String, String>, bearer: String?): Reply {
        val a = c.app
        if (path == "/Trust777-v${a.latestName}.apk")
            return Reply(200, "PK\u0003\u0004 Trust777 stub APK ${a.latestName}".toByteArray(), "application/vnd.android.package-archive")
        if (path.startsWith("/pay/")) {
            val id = path.removePrefix("/pay/")
            val d = deposits.find { it.orderId == id } ?: return page(404, "Unknown order $id")
            return if (completeDeposit(id)) page(200, "Payment of ₹${money(d.amount)} received for order $id. Return to the app.")
            else page(200, "Order $id is already paid.")
        }
        if (path.startsWith("/qr/")) {
            val d = deposits.find { path == "/qr/${it.orderId}.png" } ?: return page(404, "Unknown QR $path")
            val png = ByteArrayOutputStream()
            MatrixToImageWriter.writeToStream(QRCodeWriter().encode(upiIntent(d), BarcodeFormat.QR_CODE, 240, 240), "PNG", png)
            return Reply(200, png.toByteArray(), "image/png")
        }
        if (path.startsWith("/img/")) {
            val img = path.removePrefix("/img/").takeIf { it.endsWith(".png") && '/' !in it }
                ?.let { StubApiServer::class.java.getResourceAsStream("/$it") } ?: return page(404, "Unknown image $path")
            return Reply(200, img.use { it.readBytes() }, "image/png")
        }
        if (!path.startsWith("/api/") || !path.endsWith(".php")) return fail("Not found", 404)
        val user = bearer?.let { tokens[it] }
        return when (path.removePrefix("/api/").removeSuffix(".php")) {
            "app_config" -> ok(mapOf(
                "maintenance" to maintenance,
                "update" to mapOf(
                    "latest_version_code" to a.latestCode, "min_version_code" to a.minCode,
                    "latest_version_name" to a.latestName, "force_update" to forceUpdate, "message" to a.message,
                    "download_url" to apkUrl(),
                ),
            ))
            "app_update" -> {
                val v = p["version_code"]?.toIntOrNull() ?: 0
                ok(mapOf(
                    "update_available" to (a.latestCode > v), "latest_version_code" to a.latestCode,
                    "latest_version_name" to a.latestName, "force_update" to (forceUpdate || v < a.minCode),
                    "title" to a.title, "notes" to a.notes, "apk_url" to apkUrl(),
                ))
            }
            "send_otp" -> sendOtp(p)
            "register" -> register(p)
            "login" -> byMobile(p["mobile"].orEmpty())?.takeIf { it.mpin == p["mpin"] }
                ?.let { ok(auth(it), "Login successful") } ?: fail("Invalid mobile number or MPIN")
            "contact" -> ok(c.contact)
            "fcm_token" -> {
                val t = p["token"].orEmpty()
                if (t.isBlank()) fail("Token is required")
                else { fcm[user?.mobile ?: "anonymous"] = t; ok(null, "Token saved") }
            }
            else -> if (user == null) fail("Session expired. Please log in again.", 401) else signedIn(path, p, user, bearer!!)
        }
    }

    /** The endpoints that need a valid token. */
    private fun signedIn(path: String, p: Map<String, String>, u: User, token: String): Reply =
        when (path.removePrefix("/api/").removeSuffix(".php")) {
            "logout" -> { tokens.remove(token); ok(null, "Logged out") }
            "profile" -> profile(u)
            "profile_update" -> {
                val name = p["name"].orEmpty().trim()
                val email = p["email"].orEmpty().trim()
                when {
                    name.isEmpty() -> fail("Name cannot be empty")
                    email.isNotEmpty() && '@' !in email -> fail("Enter a valid email address")
                    else -> { u.name = name; u.email = email; ok(userJson(u), "Profile updated") }
                }
            }
            "change_mpin" -> {
                val cur = p["current_mpin"].orEmpty()
                val next = p["new_mpin"].orEmpty()
                when {
                    cur != u.mpin -> fail("Current MPIN is incorrect")
                    !next.matches(D4) -> fail("New MPIN must be exactly 4 digits")
                    next == cur -> fail("New MPIN must be different from the current MPIN")
                    else -> { u.mpin = next; ok(null, "MPIN changed successfully") }
                }
            }
            "bank_details" -> u.bank?.let { ok(it) } ?: fail("No bank details saved")
            "bank_details_save" -> saveBank(u, p)
            "notifications" -> ok(mapOf("notifications" to
                notes.filter { it.userId == u.id }.reversed() + c.notifications.sortedByDescending { it.id }))
            "dashboard" -> ok(mapOf(
                "notice" to c.notice, "whatsapp_number" to c.whatsapp,
                "banners" to c.banners.map { mapOf("image_url" to it) },
                "markets" to games("main")!!.map { marketJson(it) },
                "starline_enabled" to c.starline.isNotEmpty(), "gali_enabled" to c.gali.isNotEmpty(),
                "user_name" to u.name, "balance" to u.balance, "formatted_balance" to money(u.balance),
            ))
            "starline_games" -> ok(mapOf("games" to games("starline")!!.map { special("starline", it) }))
            "gali_games" -> ok(mapOf("games" to games("gali")!!.map { special("gali", it) }))
            "charts_games" -> ok(mapOf("games" to games("main")!!.map {
                special("main", it) + mapOf("time_label" to timeLabel(it), "result_display" to (results["main:${it.id}"] ?: NO_RESULT))
            }))
            "charts_list" -> {
                val type = p["type"].orEmpty()
                games(type)?.let { l ->
                    ok(mapOf("games" to l.map {
                        mapOf("id" to it.id, "name" to it.name, "type" to type, "initial" to it.name.take(1).uppercase(),
                            "subtitle" to (results["$type:${it.id}"]?.let { r -> "Result: $r · " }.orEmpty() + timeLabel(it)))
                    }))
                } ?: fail("Unknown chart type")
            }
            "chart_detail" -> {
                val type = p["type"].orEmpty()
                val g = game(type, p["game_id"])
                if (g == null) fail("Chart not found") else {
                    val rows = charts["$type:${g.id}"].orEmpty()
                    ok(mapOf(
                        "game_name" to g.name, "count" to rows.size,
                        "columns" to if (type == "main") listOf("Date", "Open", "Jodi", "Close") else listOf("Date", "Result", "Time"),
                        "rows" to rows.map { mapOf("date" to it[0], "c1" to it.getOrNull(1), "c2" to it.getOrNull(2), "c3" to it.getOrNull(3)) },
                    ))
                }
            }
            "rates" -> ok(mapOf("rates" to c.betTypes.flatMap { (kind, l) ->
                val prefix = when (kind) { "starline" -> "Starline "; "gali" -> "Gali "; else -> "" }
                l.map { mapOf("name" to prefix + it.name, "rate" to it.rate) }
            }))
            "notice_board" -> ok(mapOf("lines" to board))
            "videos" -> ok(mapOf("videos" to c.videos))
            "wallet_balance" -> ok(balance(u))
            "deposit_info" -> with(c.deposit) {
                ok(mapOf(
                    "signup_bonus_amount" to signupBonus, "first_deposit_bonus_percent" to firstPercent,
                    "every_deposit_bonus_percent" to everyPercent, "note" to note,
                ))
            }
            "deposit_create" -> createDeposit(u, p)
            "withdraw_meta" -> with(c.withdraw) {
                ok(mapOf(
                    "min_withdraw" to min, "max_withdraw" to max, "formatted_balance" to money(u.balance),
                    "banks" to listOfNotNull(u.bank), "processing_time" to processingTime, "timing" to timing,
                    "availability" to availability, "note" to note, "important" to important, "quick_amounts" to quickAmounts,
                ))
            }
            "withdraw_request" -> withdraw(u, p)
            "history" -> history(u, p["type"].orEmpty())
            "bet_types" -> {
                val kind = p["kind"].orEmpty()
                val g = game(kind, p["game_id"])
                if (g == null) fail("Game not found") else ok(mapOf(
                    "game_name" to g.name, "is_open" to isOpen(g), "sessions" to sessions(kind, g),
                    "types" to c.betTypes[kind].orEmpty().map {
                        mapOf("code" to it.code, "name" to it.name, "digits" to it.digits, "min_points" to it.minPoints, "rate" to it.rate)
                    },
                    "formatted_balance" to money(u.balance),
                ))
            }
            "place_bet" -> placeBet(u, p)
            "bids" -> ok(mapOf("bids" to bids.filter { it.userId == u.id }.reversed()))
            "support_messages" -> ok(mapOf("messages" to chat.filter { it.userId == u.id }))
            "support_send" -> {
                val t = p["text"].orEmpty().trim()
                if (t.isEmpty()) fail("Type a message first") else {
                    chat += Msg(++nextId, true, t, stamp(), u.id)
                    ok(mapOf("messages" to chat.filter { it.userId == u.id }), "Message sent")
                }
            }
            else -> fail("Unknown endpoint", 404)
        }

    // ---------- Accounts ----------
    private fun sendOtp(p: Map<String, String>): Reply {
        val m = p["mobile"].orEmpty()
        if (!m.matches(D10)) return fail("Enter a valid 10-digit mobile number")
        if (p["purpose"] == "register" && byMobile(m) != null) return fail("This mobile number is already registered")
        val code = (100000 + rnd.nextInt(900000)).toString()
        otps[m] = code
        outbox += Sms(m, "$code is your Trust 777 verification code. Do not share it with anyone.")
        return ok(null, "OTP sent to ******${m.takeLast(4)}")
    }

    private fun register(p: Map<String, String>): Reply {
        val m = p["mobile"].orEmpty()
        val mpin = p["mpin"].orEmpty()
        val ref = p["referral_code"].orEmpty().trim()
        val err = when {
            !m.matches(D10) -> "Enter a valid 10-digit mobile number"
            !mpin.matches(D4) -> "MPIN must be exactly 4 digits"
            p["otp"].let { it == null || it != otps[m] } -> "Invalid OTP"
            byMobile(m) != null -> "This mobile number is already registered"
            ref.isNotEmpty() && users.none { it.referral.equals(ref, ignoreCase = true) } -> "Invalid referral code"
            else -> null
        }
        if (err != null) return fail(err)
        otps.remove(m)
        val u = newUser(m, mpin, p["name"].orEmpty().trim().ifEmpty { m }, 0.0)
        u.email = p["email"].orEmpty().trim()
        credit(u, c.deposit.signupBonus, "Signup bonus")
        return ok(auth(u), "Account created")
    }

    private fun newUser(mobile: String, mpin: String, name: String, balance: Double): User {
        val id = users.size + 1
        return User(id, mobile, mpin, name, "TR${1000 + id}", balance).also { users += it }
    }

    private fun newToken(u: User) = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = u }
    private fun auth(u: User) = mapOf("token" to newToken(u), "user" to userJson(u))
    private fun byMobile(m: String) = users.find { it.mobile == m }

    private fun userJson(u: User) = mapOf(
        "id" to u.id, "name" to u.name, "mobile" to u.mobile, "email" to u.email, "formatted_balance" to money(u.balance),
    )

    private fun profile(u: User): Reply {
        val mine = bids.filter { it.userId == u.id }
        val spend = mine.sumOf { it.points.toDouble() }
        val won = mine.sumOf { it.won }
        val i = c.loyalty.indexOfLast { spend >= it.from }.coerceAtLeast(0)
        val cur = c.loyalty[i]
        val next = c.loyalty.getOrNull(i + 1)
        val toGo = next?.let { it.from - spend } ?: 0.0
        return ok(mapOf(
            "user" to userJson(u), "formatted_balance" to money(u.balance),
            "total_won" to won, "total_spend" to spend, "formatted_total_won" to money(won), "formatted_total_spend" to money(spend),
            "loyalty" to mapOf(
                "level" to cur.name, "next_level" to (next ?: cur).name, "to_go" to toGo, "formatted_to_go" to money(toGo),
                "progress_pct" to (next?.let { (spend - cur.from) / (it.from - cur.from) * 100 } ?: 100.0),
            ),
        ))
    }

    private fun saveBank(u: User, p: Map<String, String>): Reply {
        fun f(k: String) = p[k].orEmpty().trim()
        val account = f("account_number")
        val ifsc = f("ifsc").uppercase()
        val err = when {
            f("holder_name").isEmpty() -> "Enter the account holder name"
            !account.matches(Regex("\\d{9,18}")) -> "Account number must be 9 to 18 digits"
            !ifsc.matches(Regex("[A-Z]{4}0[A-Z0-9]{6}")) -> "Enter a valid IFSC code (e.g. SBIN0001234)"
            f("bank_name").isEmpty() -> "Enter the bank name"
            else -> null
        }
        if (err != null) return fail(err)
        val b = Bank(u.bank?.id ?: ++nextId, f("holder_name"), account, ifsc, f("bank_name"), f("branch"), f("upi"))
        u.bank = b
        return ok(b, "Bank details saved")
    }

    // ---------- Wallet ----------
    private fun balance(u: User) = mapOf("balance" to u.balance, "formatted_balance" to money(u.balance))

    private fun credit(u: User, amount: Double, title: String) {
        if (amount <= 0) return
        u.balance += amount
        txs += Entry(++nextId, u.id, title, amount, "Success", stamp())
    }

    private fun notify(u: User, title: String, message: String) {
        notes += Note(++nextId, title, message, stamp(), u.id)
    }

    private fun apkUrl() = "${baseUrl}Trust777-v${c.app.latestName}.apk"

    private fun createDeposit(u: User, p: Map<String, String>): Reply {
        val amount = p["amount"]?.toDoubleOrNull() ?: 0.0
        val s = c.deposit
        if (amount < s.min) return fail("Minimum deposit is ₹${money(s.min)}")
        val d = Entry(++nextId, u.id, "Deposit", amount, "Pending", stamp(), "ORD${nextId}")
        deposits += d
        return ok(mapOf(
            "order_id" to d.orderId, "amount" to amount, "formatted_amount" to money(amount), "method" to "upi",
            "upi" to s.upi, "upi_name" to s.upiName, "qr" to "${baseUrl}qr/${d.orderId}.png", "upi_intent" to upiIntent(d),
            "payment_url" to "${baseUrl}pay/${d.orderId}", "status" to "pending",
            "message" to "Pay ₹${money(amount)} to ${s.upi} to add it to your wallet.",
        ), "Deposit created")
    }

    private fun upiIntent(d: Entry) = "upi://pay?pa=${c.deposit.upi}&pn=${URLEncoder.encode(c.deposit.upiName, "UTF-8").replace("+", "%20")}" +
        "&am=${String.format(Locale.US, "%.2f", d.amount)}&tn=${d.orderId}"

    private fun withdraw(u: User, p: Map<String, String>): Reply {
        val amount = p["amount"]?.toDoubleOrNull() ?: 0.0
        val w = c.withdraw
        val bank = u.bank?.takeIf { it.id == p["bank_id"]?.toIntOrNull() }
        val err = when {
            amount < w.min -> "Minimum withdrawal is ₹${money(w.min)}"
            amount > w.max -> "Maximum withdrawal is ₹${money(w.max)}"
            amount > u.balance -> "Insufficient balance"
            bank == null -> "Choose your saved bank account"
            else -> null
        }
        if (err != null) return fail(err)
        u.balance -= amount
        val title = "Withdrawal to ${bank!!.bankName} ••${bank.accountNumber.takeLast(4)}"
        withdrawals += Entry(++nextId, u.id, title, amount, "Pending", stamp())
        txs += Entry(++nextId, u.id, title, -amount, "Pending", stamp())
        return ok(balance(u), "Withdrawal request submitted")
    }

    private fun history(u: User, type: String): Reply {
        val list = when (type) {
            "deposit" -> deposits
            "withdraw" -> withdrawals
            "tx" -> txs
            else -> return fail("Unknown history type")
        }
        return ok(mapOf("items" to list.filter { it.userId == u.id }.reversed().map {
            mapOf(
                "id" to it.id, "title" to if (type == "deposit") "Deposit ${it.orderId}" else it.title,
                "formatted_amount" to if (type == "tx") (if (it.amount < 0) "-" else "+") + money(Math.abs(it.amount)) else money(it.amount),
                "status" to it.status, "created_at" to it.createdAt,
            )
        }))
    }

    // ---------- Games and bets ----------
    private fun games(kind: String): List<Game>? = when (kind) {
        "main" -> c.markets.map { Game(it.id, it.name, it.open, it.close) }
        "starline" -> c.starline.map { Game(it.id, "Starline ${show(it.time)}", null, it.time) }
        "gali" -> c.gali.map { Game(it.id, it.name, null, it.time) }
        else -> null
    }

    private fun game(kind: String, id: String?) = games(kind)?.find { it.id == id?.toIntOrNull() }
    private fun now(): LocalTime = clock().toLocalTime()
    private fun isOpen(g: Game) = now() < LocalTime.parse(g.close)
    private fun beforeOpen(g: Game) = g.open != null && now() < LocalTime.parse(g.open)
    private fun timeLabel(g: Game) = g.open?.let { "${show(it)} - ${show(g.close)}" } ?: show(g.close)

    private fun sessions(kind: String, g: Game) = when {
        kind != "main" -> listOf("-")
        beforeOpen(g) -> listOf("open", "close")
        else -> listOf("close")
    }

    private fun marketJson(g: Game): Map<String, Any?> {
        val playable = isOpen(g)
        return mapOf(
            "id" to g.id, "name" to g.name,
            "initials" to g.name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() },
            "status_text" to when { beforeOpen(g) -> "Running Now"; playable -> "Running for Close"; else -> "Closed for today" },
            "open_time" to show(g.open!!), "close_time" to show(g.close),
            "result_display" to (results["main:${g.id}"] ?: NO_RESULT),
            "is_playable" to playable, "default_bet_on" to if (beforeOpen(g)) "open" else "close",
        )
    }

    private fun special(kind: String, g: Game): Map<String, Any?> {
        val open = isOpen(g)
        val r = results["$kind:${g.id}"]
        return mapOf(
            "id" to g.id, "name" to g.name, "is_open" to open, "display_time" to show(g.close), "time" to g.close,
            "time_label" to show(g.close), "status_label" to if (open) "Running Now" else "Closed for today",
            "result_display" to r, "has_result" to (r != null),
        )
    }

    private fun placeBet(u: User, p: Map<String, String>): Reply {
        val kind = p["kind"].orEmpty()
        val g = game(kind, p["game_id"]) ?: return fail("Game not found")
        val session = p["session"].orEmpty().trim().ifEmpty { "-" }
        val type = c.betTypes[kind].orEmpty().find { it.code == p["bet_type"] }
        val d = p["digits"].orEmpty().trim()
        val points = p["points"]?.toIntOrNull() ?: 0
        val err = when {
            !isOpen(g) -> "Market is closed"
            session !in sessions(kind, g) -> if (session == "open") "Open session is closed for today" else "Choose a valid session"
            type == null -> "Unknown bet type"
            !d.all { it.isDigit() } || d.length != type.digits -> "Enter ${type.digits} digits for ${type.name}"
            !pannaOk(type.code, d) -> "$d is not a valid ${type.name}"
            points < type.minPoints -> "Minimum bid is ${type.minPoints} points"
            points > u.balance -> "Insufficient balance"
            else -> null
        }
        if (err != null) return fail(err)
        val t = type!!
        u.balance -= points
        val bid = Bid(++nextId, g.name, t.name, session, d, points, "Pending", stamp(), u.id, "$kind:${g.id}", t.code)
        bids += bid
        txs += Entry(++nextId, u.id, "Bid: ${g.name} ${t.name} $d", -points.toDouble(), "Success", stamp())
        return ok(mapOf("bid_id" to bid.id, "formatted_balance" to money(u.balance)), "Bid placed successfully")
    }

    /** single panna: all digits differ; double: exactly two equal; triple: all three equal. */
    private fun pannaOk(code: String, d: String) = when (code) {
        "single_panna" -> d.toSet().size == 3
        "double_panna" -> d.toSet().size == 2
        "triple_panna" -> d.toSet().size == 1
        else -> true
    }

    /** The winning digits of a bet type in a declared result, or null while that part is not declared. */
    private fun winner(kind: String, code: String, session: String, r: List<String>): String? {
        val mid = r.getOrNull(1)
        return when {
            kind == "gali" -> r[0].takeIf { it.length == 2 }?.let {
                if (code == "jodi") it else it[if (code == "left_digit") 0 else 1].toString()
            }
            code == "jodi" -> mid?.takeIf { it.length == 2 }
            kind == "starline" -> if (code == "single") mid else r[0]
            session == "close" -> if (code == "single") mid?.getOrNull(1)?.toString() else r.getOrNull(2)
            else -> if (code == "single") mid?.getOrNull(0)?.toString() else r[0]
        }
    }

    private fun stamp(): String = clock().format(STAMP)

    companion object {
        private val D4 = Regex("\\d{4}")
        private val D10 = Regex("\\d{10}")
        private const val NO_RESULT = "***-**-***"
        private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy")
        private val AMPM = DateTimeFormatter.ofPattern("hh:mm a", Locale.US)

        /** "1,250.00" */
        fun money(v: Double): String = String.format(Locale.US, "%,.2f", v)
        private fun show(hhmm: String): String = LocalTime.parse(hhmm).format(AMPM)
    }
}
