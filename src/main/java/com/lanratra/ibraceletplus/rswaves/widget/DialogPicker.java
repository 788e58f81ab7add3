/*
 * Builds two kinds of AlertDialog from the stored context: a message with OK and an optional
 * Cancel, and a single-choice list whose click goes to the OnConfirmListener. Set the listener
 * before the user taps, because the click reads the field at that moment. Neither method keeps the
 * dialog it shows.
 */
package com.lanratra.ibraceletplus.rswaves.widget;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's dialogs: a message with OK (and Cancel), or a list to pick one item from.
 */
public class DialogPicker {
    private Context context;
    private OnConfirmListener onConfirmListener;

    public DialogPicker(Context context) {
        this.context = context;
    }

    public void showDialog(String message, DialogInterface.OnClickListener okListener, boolean withCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener);
        if (withCancel) {
            // A null listener on Cancel only closes the dialog.
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        // Builder.show creates and shows a new dialog on every call, and no handle to it is kept.
        builder.show();
    }

    /**
     * The picked item goes to the OnConfirmListener as pos, in the list's only column (index 0)
     * of length items.
     */
    public void showList(final String[] items) {
        new AlertDialog.Builder(context)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, a click only closes the list.
                        if (onConfirmListener != null) {
                            onConfirmListener.getPicker(which, 0, items.length);
                        }
                    }
                })
                .show();
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    public interface OnConfirmListener {
        /**
         * pos is the tapped row, index is the column (always 0 from showList), and length is the
         * number of items.
         */
        void getPicker(int pos, int index, int length);
    }
}
