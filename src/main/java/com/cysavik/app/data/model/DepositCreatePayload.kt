package com.cysavik.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Result of creating a deposit. Depending on `method`, the UPI fields,
 * the payment URL or the redirect URL carry the payment details.
 */
data class DepositCreatePayload(
    @SerializedName("order_id") val orderId: String? = null,
    @SerializedName("amount") val amount: Double = 0.0,
    @SerializedName("formatted_amount") val formattedAmount: String? = null,
    @SerializedName("method") val method: String? = null,

    @SerializedName("upi") val upi: String? = null,
    @SerializedName("upi_name") val upiName: String? = null,
    @SerializedName("qr") val qr: String? = null,
    @SerializedName("upi_intent") val upiIntent: String? = null,

    @SerializedName("payment_url") val paymentUrl: String? = null,
    @SerializedName("redirect_url") val redirectUrl: String? = null,

    @SerializedName("status") val status: String? = null,
    @SerializedName("message") val message: String? = null,
)
