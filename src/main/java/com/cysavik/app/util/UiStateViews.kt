package com.cysavik.app.util

import android.view.View
import com.cysavik.app.databinding.ViewStateErrorBinding
import retrofit2.Response
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Fills the shared view_state_error layout for the error and empty states of a screen. */
object UiStateViews {
    enum class Which { SKELETON, EMPTY, ERROR, CONTENT }

    fun bindError(root: View, title: String? = null, body: String? = null, onRetry: () -> Unit) {
        val b = ViewStateErrorBinding.bind(root)
        b.tvStateIcon.text = "⚠"
        b.tvStateTitle.text = title ?: "Something went wrong"
        b.tvStateBody.text = body ?: "Please try again."
        b.btnStateAction.text = "Retry"
        b.btnStateAction.visibility = View.VISIBLE
        b.btnStateAction.setOnClickListener { onRetry() }
    }

    fun bindEmpty(
        root: View,
        title: String,
        subtitle: String,
        ctaText: String? = null,
        onCta: (() -> Unit)? = null,
        emoji: String = "…",
    ) {
        val b = ViewStateErrorBinding.bind(root)
        b.tvStateIcon.text = emoji
        b.tvStateTitle.text = title
        b.tvStateBody.text = subtitle
        if (ctaText != null && onCta != null) {
            b.btnStateAction.text = ctaText
            b.btnStateAction.visibility = View.VISIBLE
            b.btnStateAction.setOnClickListener { onCta() }
        } else {
            b.btnStateAction.visibility = View.GONE
        }
    }

    fun bindHttpError(
        root: View,
        response: Response<*>? = null,
        throwable: Throwable? = null,
        customMessage: String? = null,
        onRetry: () -> Unit,
    ) {
        val offline = throwable is UnknownHostException || throwable is ConnectException ||
            throwable is SocketTimeoutException
        val code = response?.code() ?: 0
        val message = when {
            !customMessage.isNullOrBlank() -> customMessage
            throwable is UnknownHostException || throwable is ConnectException ->
                "No internet connection. Check your network and try again."
            throwable is SocketTimeoutException -> "Server took too long to respond. Please try again."
            throwable != null -> "Network error. Please try again."
            code == 401 -> "Session expired. Please log in again."
            code == 403 -> "Access denied."
            code == 404 -> "Not found."
            code == 429 -> "Too many requests. Please wait a moment."
            code >= 500 -> "Server error ($code). Please try again later."
            else -> "Request failed ($code)."
        }
        bindError(root, if (offline) "No connection" else "Couldn't load", message, onRetry)
    }
}
