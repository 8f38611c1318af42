/*
 * Exercises the wallet tab, DepositActivity, WithdrawActivity and HistoryActivity under
 * Robolectric against StubApiServer. Money moves either through API calls made with call or
 * directly on the server with completeDeposit. Screens pick up the change on a refresh click, or
 * on pause and resume, which the tests drive through the ActivityController. The expected figures
 * follow the server's rules: a first deposit earns a 10% bonus, withdrawals need a saved bank and
 * must fit the limits and the balance, and histories list newest first.
 */
package com.cysavik.app

import android.view.View
import android.widget.ImageView
import com.cysavik.app.TestSupport.click
import com.cysavik.app.TestSupport.texts
import com.cysavik.app.TestSupport.waitUntil
import com.cysavik.app.UserActions.call
import com.cysavik.app.UserActions.tap
import com.cysavik.app.UserActions.text
import com.cysavik.app.UserActions.toast
import com.cysavik.app.UserActions.type
import com.cysavik.app.ui.account.BankDetailsActivity
import com.cysavik.app.ui.wallet.DepositActivity
import com.cysavik.app.ui.wallet.HistoryActivity
import com.cysavik.app.ui.wallet.WithdrawActivity
import com.cysavik.app.util.AppEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubApiServer

/** Wallet tab, deposit, withdraw and the histories against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class WalletTest {
    private lateinit var server: StubApiServer

    @Before fun setUp() { server = UserActions.start() }
    @After fun tearDown() = UserActions.stop(server)

    /**
     * Creates an order through the API and marks it paid on the server, returning the order ID.
     */
    private fun deposit(amount: Double) = call { createDeposit(amount) }.body()!!.data!!.orderId!!.also { server.completeDeposit(it) }
    /**
     * Saves bank details with blank branch and UPI through the API and returns the saved record,
     * whose id withdrawals need.
     */
    private fun saveBank() = call { saveBankDetails("Test User", "123456789012", "SBIN0001234", "SBI", "", "") }.body()!!.data!!

    @Test fun walletTabRefreshesBalanceAndOpensTiles() {
        val main = UserActions.main(R.id.tabWallet)
        assertEquals("₹1,000.00", text(main, R.id.tvWalletBalance))
        deposit(500.0)
        // The tab sees the server credit only after this refresh: 1,000 + 500 + 50 first-deposit
        // bonus = 1,550.
        click(main, R.id.btnWalletRefresh)
        waitUntil { toast() == "Balance updated" }
        assertEquals("₹1,550.00", text(main, R.id.tvWalletBalance))
        // Each tile must start its screen. History tiles pass a type extra, so the label is the
        // class's short name plus that extra, trimmed when there is none.
        for ((tile, screen) in listOf(R.id.tileDeposit to "DepositActivity", R.id.tileWithdraw to "WithdrawActivity",
            R.id.tileTx to "HistoryActivity tx", R.id.tileDepHist to "HistoryActivity deposit", R.id.tileWdHist to "HistoryActivity withdraw")) {
            click(main, tile)
            val i = shadowOf(main).nextStartedActivity
            assertEquals(screen, "${i.component!!.shortClassName.substringAfterLast('.')} ${i.getStringExtra("type").orEmpty()}".trim())
        }
    }

    @Test fun depositShowsUpiDetailsAndCreditsOnReturn() {
        // The controller is kept so the test can pause and resume the screen later.
        val ctl = Robolectric.buildActivity(DepositActivity::class.java).setup()
        val a = ctl.get()
        waitUntil { "First deposit bonus: 10%" in text(a, R.id.tvBonusInfo) }
        type(a, R.id.etAmount to "50")
        click(a, R.id.btnCreate)
        // 50 is below the ₹100 minimum, so no order is created.
        waitUntil { toast() == "Minimum deposit is ₹100.00" }
        // The quick-amount chip fills in 500.
        tap(a, R.id.quickAmounts, "₹500")
        click(a, R.id.btnCreate)
        waitUntil { a.findViewById<View>(R.id.cardPayment).isShown }
        val order = text(a, R.id.tvOrderId).removePrefix("Order ID: ")
        assertEquals("UPI: trust777@upi (Trust 777)", text(a, R.id.tvUpi))
        val qr = a.findViewById<ImageView>(R.id.ivQr)
        waitUntil { qr.drawable != null }
        // The QR image is fetched from the server's /qr/<order>.png path.
        assertTrue("/qr/$order.png" in server.requests)
        click(a, R.id.btnPayUpi)
        val upi = shadowOf(a).nextStartedActivity.data!!
        // The UPI link carries the amount with two decimals as am and the order ID as tn.
        assertEquals(listOf("upi", "500.00", order), listOf(upi.scheme, upi.getQueryParameter("am"), upi.getQueryParameter("tn")))
        // Paying on the server returns true only while the order is still pending.
        assertTrue(server.completeDeposit(order))
        // Resuming makes the screen reload its balance: 1,000 + 500 + bonus 50 = 1,550.
        ctl.pause().resume()
        waitUntil { text(a, R.id.tvBalance) == "₹1,550.00" }
    }

    @Test fun withdrawNeedsBankAndShowsServerRefusals() {
        val ctl = Robolectric.buildActivity(WithdrawActivity::class.java).setup()
        val a = ctl.get()
        // With no bank saved, the bank line asks for one, and tapping it opens
        // BankDetailsActivity.
        waitUntil { text(a, R.id.tvBank) == "Add bank details first" }
        assertEquals("Min ₹1000 · Max ₹100000", text(a, R.id.tvLimits))
        assertTrue(text(a, R.id.tvNotes).startsWith("Within 1 hour\n10:00 AM - 6:00 PM"))
        click(a, R.id.tvBank)
        assertEquals(BankDetailsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        saveBank()
        // Pause and resume reload the bank saved through the API, shown with only the account's
        // last four digits.
        ctl.pause().resume()
        waitUntil { text(a, R.id.tvBank) == "Pay to: Test User · SBI · A/c ••9012" }
        // 500 is under the 1,000 minimum. 1,500 passes the minimum and the 100,000 maximum but
        // exceeds the 1,000 balance; the server checks minimum, maximum, balance, then bank, in
        // that order.
        for ((amount, msg) in listOf("500" to "Minimum withdrawal is ₹1,000.00", "1500" to "Insufficient balance")) {
            type(a, R.id.etAmount to amount)
            click(a, R.id.btnWithdraw)
            waitUntil { text(a, R.id.tvError) == msg }
        }
        var events = 0
        // Unconfined runs the collector on the emitting thread without dispatch, so each
        // walletChanged event is counted as soon as it is sent.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { AppEvents.walletChanged.collect { events++ } }
        // 1,000 equals both the minimum and the whole balance, and both are allowed. That leaves
        // ₹0.00 and exactly one wallet event.
        tap(a, R.id.quickAmounts, "₹1000")
        click(a, R.id.btnWithdraw)
        waitUntil { a.isFinishing }
        // Stops collecting before the assertions, so nothing emitted later is counted.
        watch.cancel()
        assertEquals(listOf("Withdrawal request submitted", "₹0.00", "1"), listOf(toast(), text(a, R.id.tvBalance), "$events"))
    }

    @Test fun historiesShowEntriesOfTheirType() {
        // Deposits 500, which earns a 50 bonus for a balance of 1,550, then withdraws 1,000 to the
        // saved bank.
        val order = deposit(500.0)
        call { withdrawRequest(1000.0, saveBank().id) }
        // Each history lists newest first. tx signs its amounts, + for credits and - for the
        // withdrawal, and shows the withdrawal, then the bonus, then the deposit credited before
        // it.
        for ((type, rows) in listOf(
            "deposit" to listOf("Deposit History", "Deposit $order · 500.00", "Success · 2024-05-03 09:00:00"),
            "withdraw" to listOf("Withdrawal History", "Withdrawal to SBI ••9012 · 1,000.00", "Pending · 2024-05-03 09:00:00"),
            "tx" to listOf("Transaction History", "Withdrawal to SBI ••9012 · -1,000.00", "Pending · 2024-05-03 09:00:00",
                "First deposit bonus · +50.00", "Success · 2024-05-03 09:00:00", "Deposit $order · +500.00", "Success · 2024-05-03 09:00:00"),
        )) {
            val a = UserActions.open(HistoryActivity::class.java, "type" to type)
            // Waits for the first entry, then keeps only the title and lines containing " · ", so
            // other text on the screen drops out.
            waitUntil { rows[1] in texts(a) }
            assertEquals(rows, texts(a).filter { it == rows[0] || " · " in it })
        }
    }
}
