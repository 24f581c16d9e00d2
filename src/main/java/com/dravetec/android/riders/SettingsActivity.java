/*
 * Profile and saved-places screen. Name and email write through to UserStorage on every edit, and
 * the stored phone is shown formatted. Home, work and extra addresses come from the stored
 * UserAddresses. Tapping a slot opens GeoSearchActivity for a result, with a request code that
 * names the slot. onActivityResult puts the returned "suggestion" Address into that slot and saves
 * the whole UserAddresses back. Extra places show as rows that can be deleted after confirmation.
 * Changing the number clears authorization and service settings and goes to LoginActivity.
 */
package com.dravetec.android.riders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.model.Address;
import com.dravetec.android.riders.dialogs.AvatarSelectDialogBuilder;
import com.dravetec.android.riders.storage.UserAddresses;
import com.dravetec.android.riders.storage.UserStorage;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity {

    /**
     * The request code travels through startActivityForResult and comes back in onActivityResult
     * to tell which slot to fill, so the three values must stay distinct.
     */
    private static final int HOME_ADDRESS_REQUEST = 1;
    private static final int WORK_ADDRESS_REQUEST = 2;
    private static final int OTHER_PLACE_REQUEST = 3;

    /**
     * Kept as a field because onActivityResult and the row delete handlers need storage outside
     * onCreate.
     */
    private UserStorage userStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        userStorage = UserStorage.getInstance(this);

        ((EditText) findViewById(R.id.phone)).setText(formatPhoneDigestToBeautifulFormat(userStorage.getPhone()));

        final UserStorage storage = UserStorage.getInstance(this);

        //name init
        final EditText nameEditText = (EditText) findViewById(R.id.name);
        // Stored values are set only when present, so a missing name leaves the field empty.
        if (storage.getName() != null) {
            nameEditText.setText(storage.getName());
        }
        nameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saved on every keystroke with no validation; clearing the field stores an empty
                // string.
                storage.setName(nameEditText.getText().toString());
            }
        });
        //name init end

        //E-mail init
        final EditText emailEditText = (EditText) findViewById(R.id.email);
        if (storage.getEmail() != null) {
            emailEditText.setText(storage.getEmail());
        }
        emailEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same write-through as the name field.
                storage.setEmail(emailEditText.getText().toString());
            }
        });
        //E-mail init end

        UserAddresses addresses = storage.getAddresses();
        // Storage gets a UserAddresses here because onActivityResult calls getAddresses and
        // dereferences the result without a null check.
        if (addresses == null) {
            addresses = new UserAddresses();
            storage.setAddresses(addresses);
        }

        if (addresses.homeAddress != null) {
            setBlackTextToTextView(R.id.homeAddressText, addresses.homeAddress.address);
        }

        if (addresses.workAddress != null) {
            setBlackTextToTextView(R.id.workAddressText, addresses.workAddress.address);
        }

        // Each saved extra place gets a deletable row, in list order.
        if (addresses.otherAddresses != null) {
            for (Address suggestion : addresses.otherAddresses) {
                addAnotherPlaceView(suggestion);
            }
        }

        findViewById(R.id.homeAddressWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGeoSearchActivity(HOME_ADDRESS_REQUEST);
            }
        });

        findViewById(R.id.workAddressWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGeoSearchActivity(WORK_ADDRESS_REQUEST);
            }
        });

        findViewById(R.id.newPlaceWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGeoSearchActivity(OTHER_PLACE_REQUEST);
            }
        });

        findViewById(R.id.avatarImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AvatarSelectDialogBuilder builder = new AvatarSelectDialogBuilder(SettingsActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ImageView) findViewById(R.id.avatarImageView)).setImageResource(storage.getAvatarRescourceId());
                        storage.setAvatarSelected(true);
                    }
                });
            }
        });
        ((ImageView) findViewById(R.id.avatarImageView)).setImageResource(storage.getAvatarRescourceId());

        findViewById(R.id.changeNumberLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setMessage("Вы уверены?")
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Authorization is cleared and service settings are dropped before
                                // LoginActivity opens. finish keeps Back from returning to
                                // settings for the old number.
                                storage.setAuthorized(false);
                                TaxiServiceAPI.dropAllServiceSettings(SettingsActivity.this);
                                startActivity(new Intent(SettingsActivity.this, LoginActivity.class));
                                finish();
                            }
                        })
                        .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //no action
                            }
                        })
                        .show();
            }
        });

        findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK changes anything, so cancelling the search leaves every slot as it was.
        // The returned intent is dereferenced, so it must be non-null here.
        if (resultCode == RESULT_OK) {
            Address suggestion = (Address) data.getSerializableExtra("suggestion");

            // Home and work simply replace their slot; extra places are appended, so picking the
            // same place twice adds it twice.
            UserAddresses addresses = userStorage.getAddresses();
            switch (requestCode) {
                case HOME_ADDRESS_REQUEST:
                    addresses.homeAddress = suggestion;
                    setBlackTextToTextView(R.id.homeAddressText, suggestion.address);
                    break;

                case WORK_ADDRESS_REQUEST:
                    addresses.workAddress = suggestion;
                    setBlackTextToTextView(R.id.workAddressText, suggestion.address);
                    break;

                case OTHER_PLACE_REQUEST:
                    List<Address> list = addresses.otherAddresses;
                    // The list is created lazily, because a fresh UserAddresses may have none.
                    if (list == null) {
                        list = new ArrayList<Address>();
                        addresses.otherAddresses = list;
                    }
                    list.add(suggestion);
                    addAnotherPlaceView(suggestion);
                    break;
            }

            // The mutated object is written back, so the change persists past this screen.
            userStorage.setAddresses(addresses);
        }
    }

    /**
     * Needs at least 11 characters, otherwise it returns an empty string. The first digit is
     * replaced by "+7" and anything after index 10 is ignored. Example: "79161234567" gives "916",
     * "123", "45" and "67", which format as "+7 (916)123-45-67".
     */
    private String formatPhoneDigestToBeautifulFormat(String phone) {
        if (phone.length() < 11) {
            return "";
        }
        String areaCode = phone.substring(1, 4);
        String firstPart = phone.substring(4, 7);
        String secondPart = phone.substring(7, 9);
        String lastPart = phone.substring(9, 11);
        return "+7 (" + areaCode + ")" + firstPart + "-" + secondPart + "-" + lastPart;
    }

    /**
     * Each row keeps its own Address. Confirming delete removes the view and the first list
     * element equal to that Address, then saves the addresses.
     */
    private void addAnotherPlaceView(final Address suggestion) {
        final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.placesWrapper);
        final View placeRow = getLayoutInflater().inflate(R.layout.place_row, null);
        ((TextView) placeRow.findViewById(R.id.placeName)).setText(suggestion.address);
        placeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setMessage("Удалить адрес?")
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                viewGroup.removeView(placeRow);
                                userStorage.getAddresses().otherAddresses.remove(suggestion);
                                userStorage.setAddresses(userStorage.getAddresses());
                            }
                        })
                        .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //no action
                            }
                        })
                        .show();
            }
        });
        viewGroup.addView(placeRow);
    }

    /**
     * Opens GeoSearchActivity for a result, tagged with requestCode, with its title set and the
     * favourites list turned off.
     */
    private void startGeoSearchActivity(final int requestCode) {
        Intent intent = new Intent(SettingsActivity.this, GeoSearchActivity.class);
        intent.putExtra("goToMap", true);
        intent.putExtra("showFavourite", false);
        intent.putExtra("title", "Введите адрес");
        startActivityForResult(intent, requestCode);
    }

    /**
     * Writes the saved address into a slot's label and switches its text colour to black.
     */
    private void setBlackTextToTextView(int resourceId, String text) {
        TextView tv = (TextView) findViewById(resourceId);
        tv.setText(text);
        tv.setTextColor(Color.BLACK);
    }
}
