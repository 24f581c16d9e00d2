/*
 * The dialog is built and shown from the constructor. The positive button starts CardActivity over
 * the given activity. Cancel has an empty listener, since an AlertDialog button closes the dialog
 * on its own.
 */
package com.dravetec.android.riders.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dravetec.android.riders.CardActivity;

/**
 * Shown when a card payment is asked for with no card stored; offers to add one.
 */
public class NoCardDialogBuilder {

    public NoCardDialogBuilder(final Activity activity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setMessage("Нет сохранённой банковской карты. Добавить карту?");

        alert.setPositiveButton("Добавить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The card screen is started from the calling activity, which stays beneath it on
                // the back stack.
                activity.startActivity(new Intent(activity, CardActivity.class));
            }
        });

        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }
}
