package com.midelor.panda

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View

/**
 * Shows a non-cancelable loading dialog; call startLoading before dismiss, since the lateinit
 * dialog is unset until then and access would throw.
 */
class LoadingDialog(val mActivity:Activity) {
    private lateinit var dialog:AlertDialog
    fun startLoading(){
        /*设置引入的布局*/
        val inflater:LayoutInflater = mActivity.getLayoutInflater()
        val dialogView:View = inflater.inflate(R.layout.loading_item,null)
        /*设置对话框*/
        val builder:AlertDialog.Builder = AlertDialog.Builder(mActivity)
        builder.setView(dialogView)
        // Back press and outside taps cannot close it, so only dismiss removes the dialog.
        builder.setCancelable(false)
        dialog = builder.create()
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
