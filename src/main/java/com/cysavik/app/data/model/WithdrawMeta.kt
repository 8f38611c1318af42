/*
 * Holds withdrawal settings read by Gson from the JSON keys named in the annotations: the amount
 * limits, the display texts, the bank list and the preset amounts.
 */
package com.cysavik.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Constructor defaults set the limits to 1000.0 and 100000.0 and leave every other field null.
 */
data class WithdrawMeta(
    @SerializedName("min_withdraw") val minWithdraw: Double = 1000.0,
    @SerializedName("max_withdraw") val maxWithdraw: Double = 100000.0,
    @SerializedName("formatted_balance") val formattedBalance: String? = null,
    @SerializedName("banks") val banks: List<BankModel>? = null,
    @SerializedName("processing_time") val processingTime: String? = null,
    @SerializedName("timing") val timing: String? = null,
    @SerializedName("availability") val availability: String? = null,
    @SerializedName("note") val note: String? = null,
    @SerializedName("important") val important: String? = null,
    @SerializedName("quick_amounts") val quickAmounts: List<Int>? = null
)
