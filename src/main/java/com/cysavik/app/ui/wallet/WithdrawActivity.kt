package com.cysavik.app.ui.wallet

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.cysavik.app.R
import com.cysavik.app.Trust777App
import com.cysavik.app.data.api.RetrofitClient
import com.cysavik.app.data.api.serverMessage
import com.cysavik.app.data.model.BankModel
import com.cysavik.app.data.model.WithdrawMeta
import com.cysavik.app.databinding.ActivityWithdrawBinding
import com.cysavik.app.ui.account.BankDetailsActivity
import com.cysavik.app.util.AppEvents
import com.cysavik.app.util.WalletBalance
import kotlinx.coroutines.launch

class WithdrawActivity : AppCompatActivity() {
    private lateinit var b: ActivityWithdrawBinding
    private val api get() = RetrofitClient.api(Trust777App.instance.prefs)
    private var meta: WithdrawMeta? = null
    private var bank: BankModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityWithdrawBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnBack.setOnClickListener { finish() }
        WalletBalance.observe(this, b.tvBalance)
        b.tvBank.setOnClickListener {
            if (bank == null) startActivity(Intent(this, BankDetailsActivity::class.java))
        }
        b.btnWithdraw.setOnClickListener { submit() }
    }

    override fun onResume() {
        super.onResume()
        // Also re-reads the banks after a visit to the bank details screen.
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            try {
                val res = api.withdrawMeta()
                if (res.code() == 401) return@launch
                val body = res.body()
                val m = body?.data
                if (!res.isSuccessful || body?.success != true || m == null) {
                    showError(res.serverMessage() ?: "Could not load withdraw details", toast = false)
                    return@launch
                }
                meta = m
                WalletBalance.publish(m.formattedBalance)
                b.tvLimits.text = "Min ₹${plainAmount(m.minWithdraw)} · Max ₹${plainAmount(m.maxWithdraw)}"
                val notes = listOfNotNull(m.processingTime, m.timing, m.availability, m.note, m.important)
                    .filter { it.isNotBlank() }
                b.tvNotes.text = notes.joinToString("\n")
                b.tvNotes.isVisible = notes.isNotEmpty()
                amountChips(b.quickAmounts, m.quickAmounts.orEmpty(), b.etAmount)
                bank = m.banks?.firstOrNull()
                b.tvBank.text = bank?.let { bk ->
                    "Pay to: " + listOfNotNull(bk.holderName, bk.bankName, bk.accountNumber?.takeIf { it.isNotBlank() }?.let { "A/c ••${it.takeLast(4)}" }, bk.upi)
                        .filter { it.isNotBlank() }.joinToString(" · ")
                } ?: "Add bank details first"
            } catch (e: Exception) {
                Toast.makeText(this@WithdrawActivity, R.string.network_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun submit() {
        b.tvError.isVisible = false
        if (meta == null) return load()
        // The server rules on the amount (limits, balance) and its message is shown.
        val amount = b.etAmount.text.toString().trim().toDoubleOrNull() ?: return showError("Enter an amount", toast = false)
        val bk = bank ?: return showError("Add bank details first", toast = false)
        lifecycleScope.launch {
            b.btnWithdraw.isEnabled = false
            try {
                val res = api.withdrawRequest(amount, bk.id)
                if (res.code() == 401) return@launch
                val body = res.body()
                if (res.isSuccessful && body?.success == true) {
                    WalletBalance.publish(body.data?.formattedBalance)
                    AppEvents.notifyWalletChanged()
                    Toast.makeText(this@WithdrawActivity, body.message ?: "Withdrawal requested", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    showError(res.serverMessage() ?: "Withdrawal failed", toast = true)
                }
            } catch (e: Exception) {
                Toast.makeText(this@WithdrawActivity, R.string.network_error, Toast.LENGTH_SHORT).show()
            } finally {
                b.btnWithdraw.isEnabled = true
            }
        }
    }

    private fun showError(msg: String, toast: Boolean) {
        b.tvError.text = msg
        b.tvError.isVisible = true
        if (toast) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}

/** 1000.0 → "1000", 2.5 → "2.5". */
internal fun plainAmount(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

/** Fills [row] with small "₹amount" chips that put their amount into [target]. */
internal fun amountChips(row: LinearLayout, amounts: List<Int>, target: EditText) {
    row.removeAllViews()
    val dp = row.resources.displayMetrics.density
    for (a in amounts) row.addView(TextView(row.context).apply {
        text = "₹$a"
        setTextColor(Color.WHITE)
        setBackgroundResource(R.drawable.bg_chip_purple)
        setPadding((12 * dp).toInt(), (6 * dp).toInt(), (12 * dp).toInt(), (6 * dp).toInt())
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { marginEnd = (8 * dp).toInt() }
        setOnClickListener { target.setText(a.toString()); target.setSelection(target.length()) }
    })
}
