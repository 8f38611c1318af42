/*
 * Creates a deposit and shows how to pay it. loadInfo fills the bonus text, and create checks the
 * amount and asks the server for a deposit. showPayment then reveals the payment card with UPI
 * details, a QR image and buttons for a UPI app or a payment page. After a deposit is created,
 * each return to the screen refreshes the wallet balance and publishes it through WalletBalance
 * and AppEvents.
 */
package com.cysavik.app.ui.wallet

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.data.api.serverMessage
import com.cysavik.app.data.model.DepositCreatePayload
import com.cysavik.app.databinding.ActivityDepositBinding
import com.cysavik.app.util.AppEvents
import com.cysavik.app.util.WalletBalance
import kotlinx.coroutines.launch

/** Add money: bonus info, an amount, then the payment details of the created deposit. */
class DepositActivity : AppCompatActivity() {
    private lateinit var b: ActivityDepositBinding
    private val api get() = RetrofitClient.api(Trust777App.instance.prefs)
    /**
     * Set after the first successful deposit and never cleared, so every later onResume refreshes
     * the balance.
     */
    private var created = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityDepositBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnBack.setOnClickListener { finish() }
        WalletBalance.observe(this, b.tvBalance)
        amountChips(b.quickAmounts, listOf(100, 500, 1000, 2000), b.etAmount)
        // The payment card stays hidden until a deposit exists.
        b.cardPayment.isVisible = false
        b.btnCreate.setOnClickListener { create() }
        loadInfo()
    }

    override fun onResume() {
        super.onResume()
        // Back from the UPI app or payment page: the deposit may have been credited.
        if (created) refreshBalance()
    }

    private fun loadInfo() {
        lifecycleScope.launch {
            try {
                val res = api.depositInfo()
                if (res.code() == 401) return@launch
                // With no data the bonus text keeps its layout value, and no message is shown.
                val d = res.body()?.data ?: return@launch
                // listOfNotNull only ever drops the note. The three bonus lines always appear, and
                // takeIf turns a blank note into null so it is dropped.
                b.tvBonusInfo.text = listOfNotNull(
                    "Signup bonus: ₹${plainAmount(d.signupBonusAmount)}",
                    "First deposit bonus: ${plainAmount(d.firstDepositBonusPercent)}%",
                    "Every deposit bonus: ${plainAmount(d.everyDepositBonusPercent)}%",
                    d.note?.takeIf { it.isNotBlank() },
                ).joinToString("\n")
            } catch (e: Exception) {
                toast(getString(R.string.network_error))
            }
        }
    }

    private fun create() {
        val amount = b.etAmount.text.toString().trim().toDoubleOrNull()
        // Rejects non-numbers, zero and negatives: "0" or "abc" set the field error and send
        // nothing.
        if (amount == null || amount <= 0) {
            b.etAmount.error = "Enter an amount"
            return
        }
        lifecycleScope.launch {
            // The button is disabled during the request, so one tap creates one deposit.
            b.btnCreate.isEnabled = false
            try {
                val res = api.createDeposit(amount)
                if (res.code() == 401) return@launch
                val body = res.body()
                val d = body?.data
                if (res.isSuccessful && body?.success == true && d != null) {
                    created = true
                    showPayment(d)
                } else {
                    toast(res.serverMessage() ?: "Could not create deposit")
                }
            } catch (e: Exception) {
                toast(getString(R.string.network_error))
            } finally {
                b.btnCreate.isEnabled = true
            }
        }
    }

    private fun showPayment(d: DepositCreatePayload) {
        b.cardPayment.isVisible = true
        // The server's formatted amount is preferred, with the plain amount as fallback, and
        // either goes through formatRupee.
        b.tvPayAmount.text = "Amount: " + WalletBalance.formatRupee(d.formattedAmount ?: plainAmount(d.amount))
        b.tvOrderId.text = "Order ID: ${d.orderId.orEmpty()}"
        // UPI details and the UPI button appear only when the method is exactly "upi".
        val upi = d.method == "upi"
        b.tvUpi.isVisible = upi
        b.tvUpi.text = "UPI: ${d.upi.orEmpty()}" + (d.upiName?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: "")
        val qr = d.qr?.takeIf { it.isNotBlank() }
        b.ivQr.isVisible = qr != null
        if (qr != null) Glide.with(this).load(qr).into(b.ivQr)
        // takeIf folds in both conditions, so a non-UPI method or a blank intent hides the button.
        val intentUri = d.upiIntent?.takeIf { upi && it.isNotBlank() }
        b.btnPayUpi.isVisible = intentUri != null
        b.btnPayUpi.setOnClickListener { open(intentUri ?: "", "No UPI app found") }
        // paymentUrl wins, and redirectUrl is used only when paymentUrl is missing or blank.
        val url = d.paymentUrl?.takeIf { it.isNotBlank() } ?: d.redirectUrl?.takeIf { it.isNotBlank() }
        b.btnOpenPayment.isVisible = url != null
        b.btnOpenPayment.setOnClickListener { open(url ?: "", "No browser found") }
        // Shows the server message, else "Status: " with the status, else nothing.
        b.tvPayStatus.text = d.message ?: d.status?.let { "Status: $it" } ?: ""
    }

    private fun open(uri: String, missing: String) {
        try {
            // ActivityNotFoundException means no installed app handles the URI, and the caller's
            // text says which kind is missing.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (e: ActivityNotFoundException) {
            toast(missing)
        }
    }

    /**
     * Called from onResume, so it can run many times. A failed HTTP response changes and shows
     * nothing, and only network errors show a toast.
     */
    private fun refreshBalance() {
        lifecycleScope.launch {
            try {
                val res = api.walletBalance()
                if (res.code() == 401) return@launch
                if (res.isSuccessful && res.body()?.success == true) {
                    WalletBalance.publish(res.body()?.data?.formattedBalance)
                    AppEvents.notifyWalletChanged()
                }
            } catch (e: Exception) {
                toast(getString(R.string.network_error))
            }
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
