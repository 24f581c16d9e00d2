/*
 * Has no layout of its own. It reads the stored authorization flag once, starts MapActivity or
 * OfertaActivity, and finishes at once, so pressing back on the next screen does not come back
 * here.
 */
package com.dravetec.android.riders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravetec.android.riders.storage.UserStorage;

/**
 * The app's start: an authorized rider goes to the map, anyone else to the user agreement.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserStorage.getInstance(this).isAuthorized()) {
            startActivity(new Intent(this, MapActivity.class));
        } else {
            startActivity(new Intent(this, OfertaActivity.class));
        }
        finish();
    }
}
