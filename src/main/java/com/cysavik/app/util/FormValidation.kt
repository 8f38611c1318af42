package com.cysavik.app.util

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cysavik.app.R

object FormValidation {
    fun mobile(et: EditText, errorView: TextView?): Boolean = digits(et, errorView, 10, R.string.err_mobile_invalid)

    fun mpin(et: EditText, errorView: TextView?): Boolean = digits(et, errorView, 4, R.string.err_mpin_invalid)

    private fun digits(et: EditText, errorView: TextView?, length: Int, errorRes: Int): Boolean {
        val text = et.text?.toString()?.trim().orEmpty()
        val ok = text.length == length && text.all { it in '0'..'9' }
        val message = if (ok) null else et.context.getString(errorRes)
        et.error = message
        errorView?.text = message
        errorView?.visibility = if (ok) View.GONE else View.VISIBLE
        return ok
    }
}
