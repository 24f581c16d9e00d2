/*
 * Shows one order passed as the "order" extra: its addresses, date and time, driver and payment
 * details, plus a map with both trip ends. onCreate fills the text views and hides the map area
 * when there is no destination. onMapReady, called later by the map fragment, adds pickup and
 * destination markers and fits the camera to both once the map has loaded.
 */
package com.dravetec.android.riders;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dravetec.android.riders.helper.SecurityHelper;
import com.dravetec.android.riders.storage.Order;

import java.text.SimpleDateFormat;

public class OrderDetailsActivity extends FragmentActivity implements OnMapReadyCallback {
    private Order order;
    /**
     * Shared by every instance; both format epoch milliseconds and are used only from onCreate on
     * the UI thread.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private GoogleMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_details);
        findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The order must be present in the intent; every read below assumes it, and its pickup
        // address, are non-null.
        order = (Order) this.getIntent().getSerializableExtra("order");

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        setTextToTextView(R.id.address, order.address.address);
        if(order.dstAddress == null) {
            findViewById(R.id.mapWrapper).setVisibility(View.GONE);
            setTextToTextView(R.id.dstAddress, "Не указан");
        }
        else {
            setTextToTextView(R.id.dstAddress, order.dstAddress.address);
        }

        // due wins when non-zero; otherwise orderTime supplies the date and time shown.
        long date = (order.due != 0) ? order.due : order.orderTime;
        setTextToTextView(R.id.date, dateFormat.format(date));
        setTextToTextView(R.id.time, timeFormat.format(date));

        if(order.driverInfo == null) {
            findViewById(R.id.driverInfoWrapper).setVisibility(View.GONE);
        }
        else{
            setTextToTextView(R.id.driverName, order.driverInfo.name);
            // Spaces, dashes and parentheses are stripped, so "8 (000) 000-00-00" shows as
            // "80000000000"; a missing phone shows as empty.
            setTextToTextView(R.id.driverPhone, order.driverInfo.phone == null ? "" : order.driverInfo.phone.replace(" ", "").replace("-", "").replace("(", "").replace(")", ""));
        }

        if(order.cardpayment && order.cardNumber != null) {
            // Shows the last four characters of the card number and its logo; the cash layout is
            // used when card payment is off or the number is missing.
            setTextToTextView(R.id.last4digits, order.cardNumber.substring(order.cardNumber.length() - 4));
            ((ImageView) findViewById(R.id.cardIcon)).setImageResource(SecurityHelper.getCardLogoRescource(order.cardNumber));
        }
        else {
            findViewById(R.id.cashPayment).setVisibility(View.VISIBLE);
            findViewById(R.id.cardPayment).setVisibility(View.GONE);
        }
    }

    private void setTextToTextView(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // No destination means the map area was hidden in onCreate, so no markers are placed.
        if(order.dstAddress == null) {
            return;
        }
        map = googleMap;

        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        final Marker addressMarker = map.addMarker(new MarkerOptions()
                .position(new LatLng(order.address.getLat(), order.address.getLng())));
        final Marker dstAddressMarker = map.addMarker(new MarkerOptions()
                .position(new LatLng(order.dstAddress.getLat(), order.dstAddress.getLng())));
        builder.include(addressMarker.getPosition()).include(dstAddressMarker.getPosition());
        final LatLngBounds bounds = builder.build();

        map.getUiSettings().setZoomControlsEnabled(false);
        // newLatLngBounds with padding needs the map's laid-out size, so the camera moves only
        // after the map has loaded.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // 80 pixels keeps both markers clear of the map edges.
                int padding = 80; // offset from edges of the map in pixels
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                map.moveCamera(cu);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.setMyLocationEnabled(false);
            }
        });

    }
}
