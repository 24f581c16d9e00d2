/*
 * Request-result handler that works on the UI thread: it dismisses an optional progress dialog,
 * then reacts to a failure according to its type with a toast, the no-card dialog, nothing, or a
 * dialog offering a retry. A retry calls run() again, so run() is the entry point for both the
 * first attempt and every retry. In this class run() only shows the progress dialog, and only when
 * a message was given.
 */
package com.dravetec.android.riders.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.dravetec.android.riders.R;
import com.dravetec.android.riders.api.handlers.RequestResultUiThreadWrapper;

public abstract class RetryDialogHandler<T> extends RequestResultUiThreadWrapper<T> {

    private Activity activity;
    private String progressMessage;
    /**
     * Set later by run() on the UI thread and kept after it is dismissed. It stays null when no
     * progress message was supplied.
     */
    private ProgressDialog progressDialog;


    public RetryDialogHandler(Activity activity, String message) {
        super(activity);
        this.activity = activity;
        progressMessage = message;
    }


    /**
     * Without a message, run() shows no progress dialog, so the result methods have nothing to
     * dismiss.
     */
    public RetryDialogHandler(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void failInUiThread(Integer failType, String message) {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (FAILURE_TYPE_TOAST.equals(failType)) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        } else if (FAILURE_TYPE_NOCARD.equals(failType)) {
            new NoCardDialogBuilder(activity);
        } else if (!FAILURE_TYPE_NORETRY.equals(failType)) {
            // Every failure type other than the three handled above, including unknown ones, gets
            // the retry dialog.
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            final View view = layoutInflater.inflate(R.layout.retry_dialog, null);
            alert.setView(view);

            alert.setNegativeButton("Попробовать снова", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    // This call uses dynamic dispatch, so a subclass that overrides run() has its
                    // own logic repeated here.
                    run();
                }
            });

            alert.setPositiveButton("Отмена", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            alert.show();
        }
    }

    public void run() {
        if (progressMessage != null) {
            // Posted to the UI thread because dialogs must be created there, whatever thread calls
            // run().
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = ProgressDialog.show(activity,
                            progressMessage,
                            "Подождите");
                }
            });
        }
    }

    @Override
    public void receiveInUiThread(T data) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
