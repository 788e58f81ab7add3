/*
 * Expandable list adapter that hands the group and child maps straight to
 * SimpleExpandableListAdapter. Its getChildView override returns the base class's view unchanged,
 * so all binding comes from the childFrom and childTo mapping given to the constructor.
 */
package com.lanratra.ibraceletplus.rswaves.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleExpandableListAdapter;

import java.util.List;
import java.util.Map;

public class SimpleExpandableListAdapterEcg extends SimpleExpandableListAdapter {

    /**
     * Holds the runtime class's simple name, so a subclass would report its own name.
     */
    private String TAG = getClass().getSimpleName();
    private Context context;
    /**
     * Same child list handed to the base class, indexed as group position and then child position.
     */
    private List<? extends List<? extends Map<String, ?>>> childData;

    public SimpleExpandableListAdapterEcg(Context context, List<? extends Map<String, ?>> groupData, int groupLayout,
                                  String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData,
                                  int childLayout, String[] childFrom, int[] childTo) {
        super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
        this.context = context;
        this.childData = childData;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The base class reuses convertView or inflates childLayout, then binds the childFrom
        // values to the childTo views.
        convertView = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        return convertView;
    }
}
