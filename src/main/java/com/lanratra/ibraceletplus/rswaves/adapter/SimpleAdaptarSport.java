/*
 * Binds sport records through SimpleAdapter, then decides per row whether to show the step count
 * and its unit. The row's "mode" value is raised by 101 and compared with sport constants from
 * CommonAttributes. A match hides tvStep and tvUnit, and every other value shows them. Both
 * branches set visibility because recycled rows keep their previous state.
 */
package com.lanratra.ibraceletplus.rswaves.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleAdaptarSport extends SimpleAdapter {
    private Context context;
    private List<? extends Map<String, ?>> data;

    public SimpleAdaptarSport(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.data = data;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        HashMap<String, ?> map = (HashMap<String, ?>) data.get(position);
        // "mode" must be a non-null Integer. For example, a mode of 3 becomes 103 here and 104 in
        // sportmode, which is the value compared below.
        int mode = (int) map.get("mode") + 100;
        int sportmode = mode + 1;
        // sport modes without a step count hide the step fields
        if (sportmode == CommonAttributes.sport_bike
                || sportmode == CommonAttributes.sport_swim
                || sportmode == CommonAttributes.sport_badmiton
                || sportmode == CommonAttributes.sport_tabletennis
                || sportmode == CommonAttributes.sport_basketball
                || sportmode == CommonAttributes.sport_football
                || sportmode == CommonAttributes.sport_baseball
                || sportmode == CommonAttributes.sport_tennis) {
            view.findViewById(R.id.tvStep).setVisibility(View.GONE);
            view.findViewById(R.id.tvUnit).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.tvStep).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvUnit).setVisibility(View.VISIBLE);
        }
        return view;
    }
}
