/*
 * Binds run records through SimpleAdapter and shows the llMonth section only for rows whose
 * "tvDistanceTotal" value is not an empty string.
 */
package com.lanratra.ibraceletplus.rswaves.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.lanratra.ibraceletplus.rswaves.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleAdapterRun extends SimpleAdapter {
    private List<? extends Map<String, ?>> data;

    public SimpleAdapterRun(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        HashMap<String, ?> map = (HashMap<String, ?>) data.get(position);
        // The key must be present and non-null because toString is called on it. Both branches set
        // visibility, so a recycled row never keeps the previous row's state.
        String strDistanceTotal = map.get("tvDistanceTotal").toString();
        if (!strDistanceTotal.equals("")) {
            view.findViewById(R.id.llMonth).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.llMonth).setVisibility(View.GONE);
        }
        return view;
    }
}
