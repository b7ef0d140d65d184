/*
 * Builds, without showing, the confirmation dialog for closing an app's split; Cancel has a null
 * listener, so tapping it only dismisses the dialog.
 */
package com.melsavio.permission.controller;

import android.app.AlertDialog;
import android.content.Context;

public class CloseSplitActivity {

    /**
     * Warns that closing the split removes the app's second copy. Only Cancel is set: the caller
     * adds the button that closes it.
     */
    static AlertDialog createWarningDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.close_split_title)
                .setMessage(R.string.close_split_warning)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
