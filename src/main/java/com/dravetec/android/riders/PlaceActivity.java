/*
 * Shows a map centred on the user's stored current point and lets the user pan it under a fixed
 * pin, optionally jumping first to the top address suggestion for the intent's "text" extra. On
 * OK, the point under the camera centre is turned into an Address through GeoApi.getAddress inside
 * a RetryDialogHandler. That Address goes back to the caller as the "suggestion" extra with
 * RESULT_OK. The close button finishes without setting a result. The "me" button animates to the
 * device location, or hands over to GpsHelper when no fix is known. The map field is set once in
 * onCreate and read by every later callback.
 */
package com.dravetec.android.riders;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.dravetec.android.riders.api.GeoApi;
import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.model.Address;
import com.dravetec.android.riders.dialogs.AvatarSelectDialogBuilder;
import com.dravetec.android.riders.dialogs.RetryDialogHandler;
import com.dravetec.android.riders.helper.GpsHelper;
import com.dravetec.android.riders.storage.UserStorage;

import java.util.List;

public class PlaceActivity extends Activity {

    /**
     * Set in onCreate and read later by the suggestion callback, the OK handler and the "me"
     * button.
     */
    private GoogleMap map;
    private LatLng selectedLoc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.place_layout);

        final MapFragment mapFrag = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        map = mapFrag.getMap();
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        // Turning on the my-location layer is what lets getMyLocation return a fix for meBtn. The
        // built-in button is hidden, so meBtn is the only way to recenter.
        map.setMyLocationEnabled(true);

        // currentPoint is dereferenced without a check, so storage must already hold a current
        // point when this activity starts.
        Address currentPoint = UserStorage.getInstance(this).getCurrentPoint();

        CameraPosition camPos = new CameraPosition.Builder().target(new LatLng(currentPoint.lat, currentPoint.lng)).zoom(15).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));

        // The extra is dereferenced directly, so callers must always pass "text". Only queries
        // longer than five characters start a lookup: "Lenin" (5) does not, "Lenina" (6) does.
        String text = getIntent().getStringExtra("text");
        if (text.length() > 5) {
            GeoApi.getAddressSuggestions(currentPoint.lat, currentPoint.lng, text, this, new RequestResult<List<Address>>() {
                @Override
                public void received(final List<Address> addressSuggestions) {
                    // The map must be touched on the main thread, so the camera move is posted
                    // through runOnUiThread instead of being done in the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With no suggestions, the camera stays on the stored current point.
                            if (addressSuggestions == null || addressSuggestions.size() == 0) {
                                return;
                            }

                            // Only the first suggestion is used, at the same zoom 15 as the
                            // initial view.
                            Address address = addressSuggestions.get(0);

                            CameraPosition camPos = new CameraPosition.Builder().target(new LatLng(address.getLat(), address.getLng())).zoom(15).build();
                            map.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
                        }
                    });
                }

                // A failed lookup is ignored and the camera stays on the current point.
                @Override
                public void fail(Integer errCode, String errMsg) {

                }
            });
        }

        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler itself is passed to GeoApi.getAddress as the callback, so the result
                // arrives in its receiveInUiThread below.
                RetryDialogHandler<Address> handler = new RetryDialogHandler<Address>(PlaceActivity.this, "Определяем адрес") {

                    @Override
                    public void run() {
                        super.run();
                        // The target is read when run executes, so the address is for whatever
                        // point sits under the centre pin at that moment, not for the start point.
                        LatLng target = map.getCameraPosition().target;

                        // Only latitude and longitude are filled; the provider name is just a
                        // label for this hand-made Location.
                        Location loc = new Location("addr");
                        loc.setLatitude(target.latitude);
                        loc.setLongitude(target.longitude);

                        GeoApi.getAddress(loc, PlaceActivity.this, this);
                    }

                    @Override
                    public void receiveInUiThread(Address addr) {
                        super.receiveInUiThread(addr);

                        // On a null address the activity stays open with a toast, so the user can
                        // move the map and press OK again.
                        if (addr == null) {
                            Toast.makeText(PlaceActivity.this, "Невозможно определить адрес", Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent();
                        // The caller reads the chosen Address back under the key "suggestion".
                        intent.putExtra("suggestion", addr);
                        setResult(RESULT_OK, intent);

                        finish();
                    }
                };

                handler.run();
            }
        });


        findViewById(R.id.meBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getMyLocation is null until the location layer has a fix, and that case falls
                // through to the GPS settings prompt.
                Location myLocation = map.getMyLocation();
                if (myLocation != null) {
                    LatLng loc = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.zoom(15);
                    builder.target(loc);
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                } else {
                    GpsHelper.showGpsSettingsIfNeed(PlaceActivity.this);
                }
            }
        });

        // The centre pin image is derived from the user's avatar resource through the dialog
        // builder's mapping.
        UserStorage storage = UserStorage.getInstance(this);

        ((ImageView) findViewById(R.id.pinImage)).setImageResource(AvatarSelectDialogBuilder.getPinDrawableIdByAvatarDrawableId(storage.getAvatarRescourceId()));

    }

}
