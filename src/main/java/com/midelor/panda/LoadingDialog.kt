package com.midelor.panda

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View

/**
 * Shows a non-cancelable loading dialog; call startLoading before isDismiss, since the lateinit
 * dialog is unset until then and access would throw.
 */
class LoadingDialog(val mActivity:Activity) {
    private lateinit var isdialog:AlertDialog
    fun startLoading(){
        /*设置引入的布局*/
        val infalter:LayoutInflater = mActivity.getLayoutInflater()
        val dialogView:View = infalter.inflate(R.layout.loading_item,null)
        /*设置对话框*/
        val bulider:AlertDialog.Builder = AlertDialog.Builder(mActivity)
        bulider.setView(dialogView)
        // Back press and outside taps cannot close it, so only isDismiss removes the dialog.
        bulider.setCancelable(false)
        isdialog = bulider.create()
        isdialog.show()
    }

    fun isDismiss() {
        isdialog.dismiss()
    }
}
