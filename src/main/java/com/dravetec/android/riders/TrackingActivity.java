/*
 * Runs the ride-tracking screen for the order held in UserStorage. It fills in driver and car
 * details, then places pickup and destination pins once the map is ready. A Timer task drives the
 * rest, asking for the order status and, until riding starts, for the driver's position. Those
 * positions move the car pin and, until the taxi arrives, update route time and distance via
 * GeoApi. The flags taxiArrived, riding and driverLocationReceived make each one-off reaction
 * happen once across ticks. Final statuses and a confirmed cancel clear the stored order and stop
 * location updates.
 */
package com.dravetec.android.riders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dravetec.android.riders.api.GeoApi;
import com.dravetec.android.riders.api.DraveTecAPI;
import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.handlers.RequestResultStub;
import com.dravetec.android.riders.api.handlers.RequestResultUiThreadWrapper;
import com.dravetec.android.riders.api.model.DriverInfo;
import com.dravetec.android.riders.api.model.DriverLocationInfo;
import com.dravetec.android.riders.api.model.PathInfo;
import com.dravetec.android.riders.dialogs.AvatarSelectDialogBuilder;
import com.dravetec.android.riders.dialogs.RetryDialogHandler;
import com.dravetec.android.riders.helper.UiHelper;
import com.dravetec.android.riders.storage.Order;
import com.dravetec.android.riders.storage.UserStorage;
import com.dravetec.android.riders.util.DownloadImagesTask;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the assigned driver and polls the order every 4 s until the stored order is cleared, a
 * final status arrives or the screen is destroyed.
 */
public class TrackingActivity extends Activity implements OnMapReadyCallback {

	/**
	 * Null until onMapReady runs; the marker and camera code reached from the timer reads it.
	 */
	private GoogleMap map;
	/**
	 * A java.util.Timer cannot be rescheduled once cancelled, so polling never restarts in this
	 * instance.
	 */
	private Timer timer = new Timer();
	/**
	 * Service type copied from the stored order; it selects the TaxiServiceAPI used for status,
	 * cancel, call and location requests.
	 */
	private int apiType;
	/**
	 * Pickup coordinates, copied from order.address in onMapReady; they stay 0 until then.
	 */
	private double lat, lon;
	/**
	 * Destination coordinates, meaningful only when haveDst is true.
	 */
	private double dstLat, dstLon;
	private boolean haveDst = false;
	/**
	 * Set on the first STATUS_WAITING; it keeps the arrival dialog from repeating and stops
	 * route-distance requests.
	 */
	private boolean taxiArrived = false;
	/**
	 * Written in the UI-thread status callback and read by the timer thread to decide whether to
	 * ask for the driver's position.
	 */
	private boolean riding = false;
	/**
	 * Turns true after the first driver position with a non-zero latitude, so the camera is fitted
	 * to pickup and car only once.
	 */
	private boolean driverLocationReceived = false;
	/**
	 * The rider's own pin, created in onMapReady and moved by locationListener once riding starts.
	 */
	private Marker meMarker = null;
	/**
	 * Created on the first driver position and hidden when riding starts.
	 */
	private Marker carMarker;
    /**
     * Read from storage in onCreate; onMapReady later takes the pickup and destination from it.
     */
    private Order order;

    /**
     * Shared by both buttons of the cancel confirmation, and only the positive button acts. The
     * service must confirm cancelOrder before the screen closes, the stored order is cleared, the
     * cancel is logged with the user's phone and location updates stop.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case DialogInterface.BUTTON_POSITIVE:
                final TaxiServiceAPI api = TaxiServiceAPI.getInstance(apiType, TrackingActivity.this);
                new RetryDialogHandler<Void>(TrackingActivity.this, "Отмена заказа") {
                    @Override
                    public void run() {
                        super.run();
                        api.cancelOrder(this);
                    }

                    @Override
                    public void receiveInUiThread(Void result) {
                        super.receiveInUiThread(result);
                        finish();
                        // With the stored order cleared, a timer tick that still runs before
                        // onDestroy sees null and cancels the timer.
                        UserStorage.getInstance(TrackingActivity.this).setOrder(null);
						DraveTecAPI.logCancelOrder(UserStorage.getInstance(TrackingActivity.this).getPhone(), new RequestResultStub<>());
                        disableLocationTracking();
                    }
                }.run();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drivertracking);

        final UserStorage storage = UserStorage.getInstance(this);
        // The order must be present here, since its fields are read straight away.
        order = storage.getOrder();
		// A price of 0 leaves the price row hidden; any other value is shown as a fixed fare.
		if (order.price != 0) {
            findViewById(R.id.priceWrapper).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.priceText)).setText("Цена фиксирована - " + order.price + " руб.");
        }

		apiType = order.service;

        final DriverInfo driverInfo = order.driverInfo;
        setText(R.id.driverName, driverInfo.name);
		setText(R.id.carColor, driverInfo.carColor);
		setText(R.id.carModel, driverInfo.carModel);
		setText(R.id.carNumber, driverInfo.carNumber);

		findViewById(R.id.makeCall).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // With a known phone number, the rider's dialer calls the driver directly. Without
                // one, the service is asked to have the driver call back, and either outcome is
                // toasted through runOnUiThread.
                if (driverInfo.phone != null) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + driverInfo.phone));
                    startActivity(intent);
                } else {
					TaxiServiceAPI.getInstance(apiType, TrackingActivity.this).sendCallRequest(new RequestResult<Void>() {
						@Override
						public void received(Void result) {
							TrackingActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(TrackingActivity.this, "Водитель вскоре свяжется с вами", Toast.LENGTH_LONG).show();
								}
							});
						}
						@Override
						public void fail(Integer code, String message) {
							TrackingActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(TrackingActivity.this, "Номер водителя не указан", Toast.LENGTH_LONG).show();
								}
							});
						}
					});
				}
			}
		});

		ImageView driverPhoto = (ImageView) findViewById(R.id.driverPhoto);
		driverPhoto.setTag(driverInfo.photoUrl);

        new DownloadImagesTask().execute(driverPhoto);

		findViewById(R.id.cancelOrder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(TrackingActivity.this);
				builder.setMessage("Вы уверены?").setPositiveButton("Да", dialogClickListener)
						.setNegativeButton("Нет", dialogClickListener).show();
			}
		});

		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		// onMapReady runs later and asynchronously; until then map is null and the pickup
		// coordinates are 0.
		mapFragment.getMapAsync(this);

        final TaxiServiceAPI api = TaxiServiceAPI.getInstance(apiType, TrackingActivity.this);

        final DecimalFormat decimalFormat = new DecimalFormat("0.0");
        // First run after 1000 ms, then every 4000 ms at a fixed rate on the Timer's own thread.
        // For that reason, UI work inside goes through the UI-thread wrapper or runOnUiThread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Cancel and final statuses clear the stored order; the next tick sees null here
                // and stops the timer.
                if (storage.getOrder() == null) {
                    timer.cancel();
                    return;
                }

                api.getOrderStatus(new RequestResultUiThreadWrapper<Integer>(TrackingActivity.this) {
                    @Override
                    public void receiveInUiThread(Integer orderStatus) {
                        switch (orderStatus) {
                            case TaxiServiceAPI.STATUS_WAITING:
						// Arrival is handled once. It shows a dialog and a notification aimed at
						// this activity, then hides the time and distance rows; the flag it sets
						// also stops further route requests.
						if (!taxiArrived){
                            AlertDialog.Builder alert = new AlertDialog.Builder(TrackingActivity.this);
							LayoutInflater inflater = TrackingActivity.this.getLayoutInflater();
							View view = inflater.inflate(R.layout.waiting_dialog, null);
							alert.setView(view);
                            alert.setNeutralButton("Ок", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                            alert.show();
                            UiHelper.showNotification(TrackingActivity.this, "Dravetec", "Вас ожидает такси", TrackingActivity.class);
						findViewById(R.id.minutesWrapper).setVisibility(View.INVISIBLE);
						findViewById(R.id.distanceWrapper).setVisibility(View.INVISIBLE);
						taxiArrived = true;
					}
                                break;
                            case TaxiServiceAPI.STATUS_RIDING:
						// Status 5 repeats on every poll; only the first acts. Setting riding stops
						// driver-location requests from the next tick on.
						if (riding) break;
						riding = true;
						if (carMarker != null){
							carMarker.setVisible(false);
						}
						// With a destination, the camera is fitted to pickup and destination with
						// 80 px padding. Location tracking then starts so the rider's pin follows
						// the ride.
						if (haveDst){
							LatLngBounds.Builder builder = new LatLngBounds.Builder();
							builder.include(new LatLng(lat, lon)).include(new LatLng(dstLat, dstLon));
							LatLngBounds bounds = builder.build();
							int padding = 80; 
							CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
							map.moveCamera(cu);
						}
						enableLocationTracking();	
						break;
                            // STATUS_FINISHED sets the thank-you flag and falls through to the
                            // terminal cases. All three stop polling, clear the order, stop
                            // location updates and close the screen.
                            case TaxiServiceAPI.STATUS_FINISHED:
						UserStorage.getInstance(TrackingActivity.this).setShowThankyouDialog(true);
                            case TaxiServiceAPI.STATUS_IDLE:
                            case TaxiServiceAPI.STATUS_CANCELLED:
                                timer.cancel();
                                UserStorage.getInstance(TrackingActivity.this).setOrder(null);
                                disableLocationTracking();
                                finish();
                                break;
                        }
                    }

                    // Failed status requests are ignored; the next tick asks again.
                    @Override
                    public void failInUiThread(Integer errorCode, String message) {
                    }
                });

                // get driver location only before car arrival
                if (!riding) {
                    api.getDriverLocation(new RequestResult<DriverLocationInfo>() {
                        @Override
						public void received(final DriverLocationInfo driverLocationInfo) {
							
							try {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Any exception in the pin and camera code, for example
										// while map is still null, is only logged, and the next
										// position tries again.
										try{
											if (carMarker==null){
												MarkerOptions opts = new MarkerOptions().position(new LatLng(driverLocationInfo.lat, driverLocationInfo.lon))
														.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_car));
												
												carMarker = map.addMarker(opts);
											}
											carMarker.setPosition(new LatLng(driverLocationInfo.lat, driverLocationInfo.lon));
											
											// A latitude of 0 is treated as no position yet, so
											// the one-time camera fit waits for a real fix.
											if (!driverLocationReceived && driverLocationInfo.lat!=0){
												LatLngBounds.Builder builder = new LatLngBounds.Builder();
												builder.include(new LatLng(lat, lon)).include(new LatLng(driverLocationInfo.lat, driverLocationInfo.lon));
												LatLngBounds bounds = builder.build();
												int padding = 80; 
												CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
												map.moveCamera(cu);
												
												driverLocationReceived = true;
											}
										}catch(Throwable e){
											Log.e("", e.getMessage(), e);
										}
									}
								});
								// request for driver distance from address
								if (!taxiArrived) {
                                    // The route runs between pickup and the driver's position.
                                    // Meters are shown as kilometres with one decimal, so 2360 m
                                    // shows as 2.4.
                                    GeoApi.getPathInfo(lat, lon, driverLocationInfo.lat, driverLocationInfo.lon, TrackingActivity.this, new RequestResultUiThreadWrapper<PathInfo>(TrackingActivity.this) {
                                        @Override
                                        public void receiveInUiThread(PathInfo result) {
                                            findViewById(R.id.minutesWrapper).setVisibility(View.VISIBLE);
                                            findViewById(R.id.distanceWrapper).setVisibility(View.VISIBLE);
                                            setText(R.id.minutes, String.valueOf(result.seconds / 60));
                                            setText(R.id.kilometers, decimalFormat.format(result.meters / 1000.0));
                                        }

                                        @Override
                                        public void failInUiThread(Integer errorCode, String message) {
                                        }
                                    });
								}
							}catch(Throwable e){
								Log.e("", e.getMessage(), e);
							}
						}

						@Override
						public void fail(Integer code, String message) {
						}
					});
                }
            }
        }, 1000, 4000);
	}

	/**
	 * Moves the rider's pin on each fix; it is registered only after riding starts.
	 */
	LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			meMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};
	/**
	 * Network and GPS both feed the same listener with no minimum time or distance, so every fix
	 * from either provider moves the pin.
	 */
	private void enableLocationTracking() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	}
	/**
	 * Called from cancel, from the final statuses and from onDestroy, so it can run more than once
	 * for the same listener.
	 */
	private void disableLocationTracking() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(locationListener);
	}
	@Override
	public void onMapReady(GoogleMap googleMap) {
		try{
			map = googleMap;
			map.getUiSettings().setZoomControlsEnabled(false);
			map.getUiSettings().setMyLocationButtonEnabled(false);
			
			// The pickup is copied here rather than in onCreate, so timer code that runs before
			// the map is ready sees 0 for lat and lon.
			lat = order.address.lat;
			lon = order.address.lng;
			haveDst = order.dstAddress != null;
			
			if (haveDst) {
				dstLat = order.dstAddress.lat;
				dstLon = order.dstAddress.lng;
				MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(dstLat, dstLon))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_finish2));
				map.addMarker(markerOptions);
			}
			
			// The rider's pin icon is the pin drawable matched to the avatar chosen in storage.
			MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(AvatarSelectDialogBuilder.getPinDrawableIdByAvatarDrawableId(UserStorage.getInstance(this).getAvatarRescourceId())));
			meMarker = map.addMarker(markerOptions);
			
			// The camera starts centred on pickup at zoom 14; the driver's first real position
			// refits it once.
			CameraPosition camPos = new CameraPosition.Builder().target(new LatLng(lat, lon)).zoom(14).build();
			CameraUpdate camUpdate = CameraUpdateFactory.newCameraPosition(camPos);
			map.moveCamera(camUpdate);
		}catch(Throwable e){
		}
	}
	/**
	 * Stops polling and location updates but leaves the stored order in place.
	 */
	@Override
	protected void onDestroy() {
		timer.cancel();
		disableLocationTracking();
		super.onDestroy();
	}
	/**
	 * Back goes to the home screen instead of finishing, so the activity is not destroyed and its
	 * timer keeps polling.
	 */
	@Override
	public void onBackPressed() { 
	   Intent homeIntent = new Intent(Intent.ACTION_MAIN);
	   homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	   startActivity(homeIntent);
	}
	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}
}
