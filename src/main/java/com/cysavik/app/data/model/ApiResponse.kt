package com.cysavik.app.data.model

import com.google.gson.annotations.SerializedName

/** Envelope of every API answer: a success flag, an optional message and the payload. */
data class ApiResponse<T>(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: T? = null,
)
