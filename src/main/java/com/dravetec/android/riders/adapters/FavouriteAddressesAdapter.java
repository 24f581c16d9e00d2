/*
 * Builds a list of address suggestions once, at construction. Saved home, work and other addresses
 * come first, then pickup and destination addresses from order history that are complete and not
 * yet listed. getView labels each row by comparing the item with the saved addresses captured
 * here: an icon marks home, work or another saved place, and history-only entries show none.
 * Duplicate checks rely on Address.equals through List.contains.
 */
package com.dravetec.android.riders.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravetec.android.riders.R;
import com.dravetec.android.riders.api.model.Address;
import com.dravetec.android.riders.storage.Order;
import com.dravetec.android.riders.storage.UserAddresses;
import com.dravetec.android.riders.storage.UserStorage;

import java.util.ArrayList;
import java.util.List;

public class FavouriteAddressesAdapter extends ArrayAdapter<Address> {

    private UserStorage userStorage;
    private UserAddresses userAddresses;

    public FavouriteAddressesAdapter(Context ctx) {
        super(ctx, 0, new ArrayList<Address>());

        userStorage = UserStorage.getInstance(ctx);
        userAddresses = userStorage.getAddresses();

        // Stored addresses may be absent; an empty UserAddresses keeps the field reads below and
        // in getView from dereferencing null.
        if (userAddresses == null)
            userAddresses = new UserAddresses();

        List<Address> addresses = new ArrayList<Address>();

        if (userAddresses.homeAddress != null) {
            addresses.add(userAddresses.homeAddress);
        }
        if (userAddresses.workAddress != null) {
            addresses.add(userAddresses.workAddress);
        }
        if (userAddresses.otherAddresses != null)
            addresses.addAll(userAddresses.otherAddresses);

        // An order without a pickup address is skipped entirely, so its destination is not
        // considered either.
        if (userStorage.getHistory() != null) {
            for (Order order : userStorage.getHistory()) {

                if (order != null && order.address != null) {
                    Address addressSuggestion = order.address;

                    // Entries need both street and city. contains compares against everything
                    // collected so far, including saved addresses, so history never repeats them.
                    if (addressSuggestion.address != null && addressSuggestion.city != null
                            && !addresses.contains(addressSuggestion))
                        addresses.add(addressSuggestion);

                    if (order.dstAddress != null) {
                        addressSuggestion = order.dstAddress;

                        if (addressSuggestion.address != null && addressSuggestion.city != null
                                && !addresses.contains(addressSuggestion))
                            addresses.add(addressSuggestion);
                    }
                }
            }
        }

        addAll(addresses);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            // Any failure while binding, such as a null item, falls through to the catch below.
            Address addressSuggestion = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.address_suggestion_row, parent, false);
            }

            ImageView addressTypeIcon = (ImageView) convertView.findViewById(R.id.addressTypeIcon);

            // Reset because a recycled row may have had its icon hidden for a history entry.
            addressTypeIcon.setVisibility(View.VISIBLE);

            // Home wins over work, and work over other saved addresses; an address found only in
            // history gets no icon.
            if (addressSuggestion.equals(userAddresses.homeAddress))
                addressTypeIcon.setImageResource(R.drawable.house);
            else if (addressSuggestion.equals(userAddresses.workAddress))
                addressTypeIcon.setImageResource(R.drawable.work);
            else if (userAddresses.otherAddresses != null && userAddresses.otherAddresses.contains(addressSuggestion))
                addressTypeIcon.setImageResource(R.drawable.map);
            else
                addressTypeIcon.setVisibility(View.GONE);

            TextView addressName = (TextView) convertView.findViewById(R.id.addressName);
            addressName.setText(addressSuggestion.address);
            TextView locality = (TextView) convertView.findViewById(R.id.cityName);
            locality.setText(addressSuggestion.city);
        } catch (Throwable th) {
            // a blank row, that can be reused for another address
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.address_suggestion_row, parent, false);
        }
        return convertView;
    }
}
