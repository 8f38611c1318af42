package com.cysavik.app.util

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import androidx.appcompat.app.AlertDialog

object ThemedDialogs {
    fun confirm(
        context: Context,
        title: String,
        message: String,
        positiveLabel: String,
        negativeLabel: String,
        destructive: Boolean = false,
        iconRes: Int? = null,
        onPositive: () -> Unit,
        onNegative: (() -> Unit)? = null,
    ): AlertDialog {
        val builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(positiveLabel) { _, _ -> onPositive() }
            .setNegativeButton(negativeLabel) { _, _ -> onNegative?.invoke() }
        iconRes?.let { builder.setIcon(it) }
        val dialog = builder.show()
        if (destructive) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(Color.parseColor("#DC2626"))
        }
        return dialog
    }
}
