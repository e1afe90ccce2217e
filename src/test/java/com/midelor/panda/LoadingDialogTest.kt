/*
 * Checks that the dialog LoadingDialog shows on startLoading stays open after a back press and
 * closes on dismiss, using Robolectric's record of the latest dialog.
 */
package com.midelor.panda

import android.app.Activity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoadingDialogTest {
    @Test
    fun backPressLeavesTheDialogAndDismissClosesIt() {
        val loading = LoadingDialog(Robolectric.buildActivity(Activity::class.java).setup().get())
        loading.startLoading()
        // getLatestDialog returns the last dialog shown, so it must be read after startLoading.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        loading.dismiss()
        assertFalse(dialog.isShowing)
    }
}
