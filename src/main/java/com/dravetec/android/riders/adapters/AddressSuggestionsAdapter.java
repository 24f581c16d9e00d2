/*
 * Fills address_suggestion_row from the Address list it was given. A recycled row is reused when
 * the list offers one; otherwise a fresh row is inflated without being attached to the parent.
 */
package com.dravetec.android.riders.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravetec.android.riders.R;
import com.dravetec.android.riders.api.model.Address;

import java.util.List;

/**
 * Search suggestions: the address and its city, with no type icon.
 */
public class AddressSuggestionsAdapter extends ArrayAdapter<Address> {

    public AddressSuggestionsAdapter(Context context, List<Address> data) {
        // The resource id 0 is passed because the overridden getView inflates its own layout; the
        // list becomes the adapter's data.
        super(context, 0, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Address addressSuggestion = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.address_suggestion_row, parent, false);
        }

        // Every field is set on each call because a recycled row keeps whatever it showed before.
        convertView.findViewById(R.id.addressTypeIcon).setVisibility(View.GONE);
        ((TextView) convertView.findViewById(R.id.addressName)).setText(addressSuggestion.address);
        ((TextView) convertView.findViewById(R.id.cityName)).setText(addressSuggestion.city);

        return convertView;
    }
}
