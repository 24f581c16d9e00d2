/*
 * Shows each service type only as its logo, looking the drawable up in
 * OrderActivity.serviceDrawables by the type number.
 */
package com.dravetec.android.riders.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.dravetec.android.riders.OrderActivity;
import com.dravetec.android.riders.R;

import java.util.List;

public class TariffsAdapter extends ArrayAdapter<Integer> {

    public TariffsAdapter(Context context, List<Integer> data) {
        super(context, 0, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Integer apiType = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.tariff_item, parent, false);
        }

        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        // The Integer item is unboxed here, so a null item throws.
        image.setImageResource(OrderActivity.serviceDrawables.get(apiType.intValue()));

        return convertView;
    }
}
