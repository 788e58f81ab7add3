/*
 * Wraps an AlertDialog that holds only a ProgressBar; show and dismiss act on that one dialog, so
 * it can be shown again after a dismiss.
 */
package com.lanratra.ibraceletplus.rswaves.widget;

import android.content.Context;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

/**
 * A small dialog with a spinning progress, shown while a long task runs.
 */
public class DialogLoading {
    private AlertDialog dialog;

    public DialogLoading(Context context) {
        ProgressBar progressBar = new ProgressBar(context);
        // The padding is 24 dp converted to pixels: 72 px at density 3.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        progressBar.setPadding(padding, padding, padding, padding);
        // The dialog cannot be cancelled, so the back key and taps outside leave it up until
        // dismiss is called.
        dialog = new AlertDialog.Builder(context).setView(progressBar).setCancelable(false).create();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
