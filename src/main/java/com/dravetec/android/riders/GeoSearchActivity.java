/*
 * Lets the user pick an address. Each edit in the text field fires a suggestion request, and the
 * newest response, with matching airports put first, replaces the list; at start the list may show
 * favourite addresses instead. Picking a list item stores it in currentSuggestion and sets
 * okEnabled, and tryToFinishWithResult returns that address as the result only while okEnabled
 * holds. Speech input and the map screen feed the same flow through onActivityResult: recognized
 * speech becomes the field text, and an OK result from the map screen is passed straight back to
 * the caller.
 */
package com.dravetec.android.riders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravetec.android.riders.adapters.AddressSuggestionsAdapter;
import com.dravetec.android.riders.adapters.FavouriteAddressesAdapter;
import com.dravetec.android.riders.api.GeoApi;
import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.model.Address;
import com.dravetec.android.riders.storage.Order;
import com.dravetec.android.riders.storage.UserStorage;

import java.util.ArrayList;
import java.util.List;

public class GeoSearchActivity extends Activity {
    private ListView listView;
    private EditText editText;

    /**
     * Same list object as the latest accepted response, after matching airport entries are
     * inserted at its front.
     */
    private List<Address> suggestions;
    /**
     * Stamp of the newest suggestion request; each response callback keeps the stamp it was
     * created with and is dropped once a newer request has replaced it.
     */
    private long lastSuggestionRequestTime;
    private Address currentSuggestion;
    /**
     * Set true only by picking a list item; the text watcher resets it on every edit, and
     * tryToFinishWithResult refuses to finish while it is false.
     */
    private boolean okEnabled = false;
	/**
	 * True while the list shows favourite addresses; long-press deletion works only then, and it
	 * turns false once suggestions replace the list or when favourites are not shown at start.
	 */
	private boolean favouriteAdapter = true;
    /**
     * Request code that tells speech results apart from the map screen, which is started with code
     * 1.
     */
    private static final int REQUEST_SPEECH = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.geo_search);

        listView = (ListView) findViewById(R.id.placesListView);

        // goToMap defaults to false, which hides the map button; showFavourite defaults to true.
        boolean goToMap = this.getIntent().getBooleanExtra("goToMap", false);
        boolean showFavourite = this.getIntent().getBooleanExtra("showFavourite", true);
        String title = this.getIntent().getStringExtra("title");

        if (!goToMap) {
            findViewById(R.id.showOnMap).setVisibility(View.GONE);
        }

        // The map screen gets the current field text; onActivityResult forwards its OK result to
        // this activity's caller.
        findViewById(R.id.showOnMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent placeIntent = new Intent(GeoSearchActivity.this, PlaceActivity.class);
                placeIntent.putExtra("text", editText.getText().toString());
                startActivityForResult(placeIntent, 1);
            }
        });

        final UserStorage storage = UserStorage.getInstance(GeoSearchActivity.this);

        ((TextView) findViewById(R.id.title)).setText(title);

        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final ImageView okBtn = ((ImageView) findViewById(R.id.okBtn));
        okBtn.setImageResource(R.drawable.ok_disabled);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryToFinishWithResult();
            }
        });

        editText = ((EditText) findViewById(R.id.addressEditText));
        editText.setImeActionLabel("Выбрать", KeyEvent.KEYCODE_ENTER);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Reacts to the IME done action or a key-down event, and consumes the action by
                // returning true in every case.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) || (event != null && event.getAction() == KeyEvent.KEYCODE_ENTER)) {
                    String address = editText.getText().toString();
                    // Accepts text that looks complete: a digit as the last or next-to-last
                    // character, or a mention of a metro or a station. For example "Lenina 12" and
                    // "Lenina 12a" pass, while "Lenina" gets the toast asking for a house number;
                    // passing still needs okEnabled.
                    if ((address.length() != 0 && Character.isDigit(address.charAt(address.length() - 1))) ||
                            (address.length() > 1 && Character.isDigit(address.charAt(address.length() - 2))) ||
                            address.toLowerCase().contains("метро ") ||
                            address.toLowerCase().contains("вокзал")) {
                        tryToFinishWithResult();
                    } else {
                        Toast.makeText(GeoSearchActivity.this, "Введите номер дома", Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
        });
        // The OK button stays hidden, so the keyboard action and list picks are the ways to
        // finish.
        okBtn.setVisibility(View.GONE);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit, including setText from a list pick or speech, invalidates the picked
                // address and requests suggestions around the stored current point.
                okEnabled = false;
                okBtn.setImageResource(R.drawable.ok_disabled);
                Address currentPoint = storage.getCurrentPoint();
                getSuggestionsAsync(currentPoint.getLat(), currentPoint.getLng(), s.toString());
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Address suggestion = ((ArrayAdapter<Address>) listView.getAdapter()).getItem(position);
                currentSuggestion = suggestion;
                String address = suggestion.address;
                okEnabled = true;
                // Airports skip the house-number check; an address that passes finishes at once,
                // while one that fails gets ", " appended so the house number can be typed next.
                if (suggestion.airport || (address.length() != 0 && Character.isDigit(address.charAt(address.length() - 1))) ||
                        Character.isDigit(address.charAt(address.length() - 2)) ||
                        address.toLowerCase().contains("метро ") ||
                        address.toLowerCase().contains("вокзал")) {
                    tryToFinishWithResult();
                } else {
                    address += ", ";
                }
                // setText fires the text watcher, which clears okEnabled again and requests
                // suggestions for the new text, for example the street followed by ", ".
                editText.setText(address);
                editText.setSelection(editText.getText().length());
                okBtn.setImageResource(R.drawable.ok);
            }
        });

	    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    @Override
		    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			    if (!favouriteAdapter) {
				    return false;
			    }
			    new AlertDialog.Builder(GeoSearchActivity.this).setMessage("Удалить поездки с данным адресом из истории?")
					    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
							    // Orders are removed from the live history list while a copy is
							    // iterated, so the loop is not disturbed; an order matches when
							    // its pickup or destination equals the pressed address.
							    List<Order> history = storage.getHistory();
							    Address address = ((ArrayAdapter<Address>) listView.getAdapter()).getItem(position);
							    for(Order order :new ArrayList<Order>(storage.getHistory())) {
								    if(order !=null && order.address != null && (address.equals(order.address) || address.equals(order.dstAddress))) {
									    history.remove(order);
								    }
							    }
							    storage.setHistory(history);
							    // After the history is saved, a new favourites adapter replaces
							    // the list.
							    listView.setAdapter(new FavouriteAddressesAdapter(GeoSearchActivity.this));
						    }
					    })
					    .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						    }
					    }).show();
			    return true;
		    }
	    });

        findViewById(R.id.speechBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU");
				try {
					startActivityForResult(intent, REQUEST_SPEECH);
				} catch (Exception e) {
					Toast.makeText(GeoSearchActivity.this, "Error initializing speech to text engine.", Toast.LENGTH_LONG).show();
				}
            }
        });
        // The speech button is hidden when no installed activity handles speech recognition; the
        // catch in its click handler covers a start that still fails.
        PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0) {
			findViewById(R.id.speechBtn).setVisibility(View.GONE);
		}

	    if(showFavourite) {
		    listView.setAdapter(new FavouriteAddressesAdapter(this));
	    }
	    else{
		    favouriteAdapter = false;
	    }
    }

    /**
     * The callback may arrive off the UI thread, so list updates are posted with runOnUiThread; a
     * failure is ignored and leaves the list as it was.
     */
    private void getSuggestionsAsync(double lat, double lon, final String what) {
        lastSuggestionRequestTime = System.currentTimeMillis();
        GeoApi.getAddressSuggestions(lat, lon, what, this, new RequestResult<List<Address>>() {
            // Captured when the callback is created, right after the field is set for this
            // request.
            private long suggestionTime = lastSuggestionRequestTime;

            @Override
            public void received(final List<Address> addressSuggestions) {
                // Ignore responses to outdated requests
                if(suggestionTime == lastSuggestionRequestTime) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            suggestions = addressSuggestions;
                            List<Address> airports = GeoApi.getAirports(GeoSearchActivity.this);
                            for(Address airport: airports) {
                                // Case-insensitive substring match, so an empty query matches
                                // every airport. Each match goes to index 0: with airports A then
                                // B both matching, the list starts B, A, then the server results.
                                if(airport.address.toLowerCase().contains(what.toLowerCase())) {
                                    suggestions.add(0, airport);
                                }
                            }
                            // suggestions and addressSuggestions are one list, so this copy
                            // already holds the inserted airports.
                            listView.setAdapter(new AddressSuggestionsAdapter(GeoSearchActivity.this, new ArrayList<Address>(addressSuggestions)));
	                        favouriteAdapter = false;
                        }
                    });
                }
            }

            @Override
            public void fail(Integer errno, String error) {

            }
        });
    }

    private void tryToFinishWithResult() {
        if (okEnabled) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("suggestion", currentSuggestion);
            // When the activity is embedded in a parent, the result has to be set on the parent.
            if(getParent() == null) {
                setResult(Activity.RESULT_OK, resultIntent);
            }
            else {
                getParent().setResult(Activity.RESULT_OK, resultIntent);
            }
            finish();
        } else {
            Toast toast = Toast.makeText(GeoSearchActivity.this, "Выберите адрес из списка", Toast.LENGTH_LONG);
            // Shown at the top center, 10 pixels below the edge.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
            toast.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The first recognized phrase becomes the field text, which starts a suggestion request
	    // through the watcher. Any other request returning OK, such as the map screen, is passed
	    // on as this activity's result.
	    if (requestCode == REQUEST_SPEECH && resultCode == RESULT_OK) {
		    ArrayList<String> thingsYouSaid = data
				    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		    editText.setText(thingsYouSaid.get(0));
	    } else if (resultCode == RESULT_OK){
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}
