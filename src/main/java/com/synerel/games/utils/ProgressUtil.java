/*
 * Wraps ProgressDialog: show returns the dialog, which the caller keeps and later passes to
 * dismiss, and dismiss ignores a null dialog or one no longer showing.
 */
package com.synerel.games.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressUtil {
    public static ProgressDialog show(Context context, String title, String message) {
        return ProgressDialog.show(context, title, message);
    }

    public static void dismiss(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
