package com.example.tableorder.ui.home

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.TextView

/** A small dialog at the top of the screen showing one message. */
class TopDialog(context: Context, message: String) : Dialog(context) {
    init {
        setContentView(TextView(context).apply {
            id = android.R.id.message
            text = message
            setPadding(32, 32, 32, 32)
        })
        window?.setGravity(Gravity.TOP)
    }
}
