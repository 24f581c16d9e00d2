/*
 * Shows the dialog from the constructor itself, so building one is enough; rows are bare
 * ImageViews. AVATARS and PINS are parallel arrays that must keep the same length and order, since
 * the static helpers rely on matching indexes.
 */
package com.dravetec.android.riders.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.dravetec.android.riders.R;
import com.dravetec.android.riders.storage.UserStorage;

import java.util.Random;

/**
 * Shows the avatars to choose from. A pick stores the avatar's drawable id and then calls the
 * listener. Each avatar has a map pin at the same index.
 */
public class AvatarSelectDialogBuilder {

    /**
     * Integer rather than int, because ArrayAdapter holds objects.
     */
    private static final Integer[] AVATARS = {R.drawable.avatar_1, R.drawable.avatar_2, R.drawable.avatar_3, R.drawable.avatar_4};
    private static final int[] PINS = {R.drawable.pin_avatar_1, R.drawable.pin_avatar_2, R.drawable.pin_avatar_3, R.drawable.pin_avatar_4};

    public AvatarSelectDialogBuilder(final Context context, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Выберите аватар");

        alert.setAdapter(new ArrayAdapter<Integer>(context, 0, AVATARS) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView imageView = new ImageView(context);
                imageView.setImageResource(getItem(position));
                return imageView;
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position, and so also the index into AVATARS.
                UserStorage.getInstance(context).setAvatarRescourceId(AVATARS[which]);
                listener.onClick(dialog, which);
            }
        });

        alert.show();
    }

    /**
     * The pin of an unknown avatar id is the first one.
     */
    public static int getPinDrawableIdByAvatarDrawableId(int avatarDrawableId) {
        for (int i = 0; i < AVATARS.length; i++) {
            // AVATARS[i] is unboxed for comparison with an int, so ids are compared by value.
            if (AVATARS[i] == avatarDrawableId)
                return PINS[i];
        }
        return PINS[0];
    }

    public static int getRandomAvatarDrawableId() {
        // A new Random is made on each call, and each of the four avatars is equally likely.
        return AVATARS[new Random().nextInt(AVATARS.length)];
    }
}
