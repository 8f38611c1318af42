package com.cysavik.app.data.model

import com.google.gson.annotations.SerializedName

/** Dashboard data: notice, banners, markets, contact number, game toggles and user balance. */
data class DashboardData(
    @SerializedName("notice") val notice: String? = null,
    @SerializedName("whatsapp_number") val whatsappNumber: String? = null,
    @SerializedName("banners") val banners: List<BannerModel>? = null,
    @SerializedName("markets") val markets: List<MarketModel>? = null,
    @SerializedName("starline_enabled") val starlineEnabled: Boolean = true,
    @SerializedName("gali_enabled") val galiEnabled: Boolean = true,
    @SerializedName("user_name") val userName: String? = null,
    @SerializedName("balance") val balance: Double? = null,
    @SerializedName("formatted_balance") val formattedBalance: String? = null,
)
