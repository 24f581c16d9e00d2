/*
 * Renders order history rows showing the pickup street, the destination street (or a fixed
 * placeholder when there is none) and the order date; the price view is always hidden.
 */
package com.dravetec.android.riders.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravetec.android.riders.R;
import com.dravetec.android.riders.storage.Order;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HistoryAdapter extends ArrayAdapter<Order> {

    /**
     * The pattern gives an abbreviated weekday, day.month.year and 24-hour time, formatted with
     * the default locale.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd.MM.yyyy, HH:mm");

    public HistoryAdapter(Context context, List<Order> data) {
        super(context, 0, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Order order = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null || order == null || order.address == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.history_item, parent, false);
        }

        // Null orders, and orders without a pickup address, get a fresh row left unbound. orderTime is
        // read as epoch milliseconds.
        if (order != null && order.address != null) {
            ((TextView) convertView.findViewById(R.id.address)).setText(order.address.address);

            // Placeholder text is shown when the order has no destination.
            if (order.dstAddress == null)
                ((TextView) convertView.findViewById(R.id.dstAddress)).setText("Не указан");
            else
                ((TextView) convertView.findViewById(R.id.dstAddress)).setText(order.dstAddress.address);

            // Price is hidden on every bound row.
            convertView.findViewById(R.id.price).setVisibility(View.GONE);

            ((TextView) convertView.findViewById(R.id.date)).setText(dateFormat.format(new Date(order.orderTime)));
        }

        return convertView;
    }
}
