/*
 * Adds a selected or unselected style for the name text on top of SimpleAdapter's usual binding of
 * map values to views. After the base class binds the row, getView reads "bSelect" and "tvName"
 * from the same map. A selected row gets full opacity, 16dip text, a colour chosen by matching the
 * name against string resources ignoring case, and an up-arrow drawable. An unselected row gets
 * half opacity, 14dip grey text, and 0 in place of a drawable resource.
 */
package com.lanratra.ibraceletplus.rswaves.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.util.ViewUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleAdaptarMain extends SimpleAdapter {
    private Context context;
    /**
     * Same list given to the base class, kept so getView can read keys that the from/to mapping
     * does not bind.
     */
    private List<? extends Map<String, ?>> data;

    public SimpleAdaptarMain(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.data = data;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Each entry must be a HashMap for this cast. "bSelect" must be a non-null Boolean or
        // unboxing throws, and "tvName" must be a non-null String before equalsIgnoreCase is
        // called on it.
        HashMap<String, ?> map = (HashMap<String, ?>) data.get(position);
        boolean selected = (boolean) map.get("bSelect");
        String name = (String) map.get("tvName");
        TextView tvName = view.findViewById(R.id.tvName);
        if (selected) {
            tvName.setAlpha(1.0f);
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            // A name that matches none of these strings keeps whatever text colour the view
            // already has.
            if (name.equalsIgnoreCase(parent.getResources().getString(R.string.walk_name))) {
                tvName.setTextColor(parent.getResources().getColor(R.color.blue));
            } else if (name.equalsIgnoreCase(parent.getResources().getString(R.string.sleep_name))) {
                tvName.setTextColor(parent.getResources().getColor(R.color.common_blue));
            } else if (name.equalsIgnoreCase(parent.getResources().getString(R.string.health))) {
                // Health and heart rate share the same red.
                tvName.setTextColor(parent.getResources().getColor(R.color.common_red));
            } else if (name.equalsIgnoreCase(parent.getResources().getString(R.string.heartrate))) {
                tvName.setTextColor(parent.getResources().getColor(R.color.common_red));
            } else if (name.equalsIgnoreCase(parent.getResources().getString(R.string.blood_pressure))) {
                tvName.setTextColor(parent.getResources().getColor(R.color.common_purple));
            } else if (name.equalsIgnoreCase(parent.getResources().getString(R.string.dup_main_sport))) {
                tvName.setTextColor(parent.getResources().getColor(R.color.blue));
            }
            // The unselected branch passes 0 where this call passes the arrow resource. Both calls
            // pass the same last argument.
            ViewUtil.setDrawable(context, tvName, R.mipmap.arrow_white_up, 3);
        } else {
            // Every style property is set again here because convertView may be a recycled row
            // that was styled as selected.
            tvName.setAlpha(0.5f);
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tvName.setTextColor(parent.getResources().getColor(R.color.grey));
            ViewUtil.setDrawable(context, tvName, 0, 3);
        }
        return view;
    }
}
