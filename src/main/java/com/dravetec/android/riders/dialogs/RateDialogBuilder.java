/*
 * Builds and shows a dialog that collects a star rating and a text review, then submits both, with
 * the stored phone number, through DraveTecAPI.sendReview. All the work happens in the
 * constructor, so creating the object is what displays the dialog, and the instance keeps no
 * state.
 */
package com.dravetec.android.riders.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.dravetec.android.riders.R;
import com.dravetec.android.riders.api.DraveTecAPI;
import com.dravetec.android.riders.api.handlers.RequestResultStub;
import com.dravetec.android.riders.storage.UserStorage;

public class RateDialogBuilder {


    public RateDialogBuilder(final Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View view = layoutInflater.inflate(R.layout.rate_dialog, null);
        alert.setView(view);

        alert.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The fields are read only when OK is tapped, so the values sent are what the user
                // entered at that moment. The rating is truncated to an int, so 3.5 stars is sent
                // as 3.
                DraveTecAPI.sendReview(UserStorage.getInstance(context).getPhone(),
                        ((EditText) view.findViewById(R.id.text)).getText().toString(),
                        (int) (((RatingBar) view.findViewById(R.id.ratingBar)).getRating()),
                        new RequestResultStub<>());
            }
        });

        // Cancel sends nothing; the dialog only closes.
        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();

    }
}
