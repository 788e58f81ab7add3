/*
 * Shows a row of date cells in a RecyclerView, built from a list of maps where each map holds the
 * cell text under "tvDate" and its opacity under "alpha". Each cell is one seventh of the screen
 * wide. Binding stores the row position as the text view's tag, and a tap on the text reads that
 * tag back and passes it to the listener given to setOnItemClickListener. That listener must be
 * set before any cell is tapped. setData swaps the list but does not refresh the view, so the
 * caller has to notify the adapter.
 */
package com.lanratra.ibraceletplus.rswaves.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class DateRecycleAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private OnItemClickListener mItemClickListener;
    /**
     * Each entry needs "tvDate", which can be any object because it is shown through toString. It
     * also needs "alpha", which must be a Float because the value is cast straight to float.
     */
    private ArrayList<HashMap<String, Object>> alDate = new ArrayList<HashMap<String, Object>>(); //데이터

    public DateRecycleAdapter(Context context) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Returns the live list rather than a copy, so callers who change it alter what the adapter
     * shows after the next notify.
     */
    public ArrayList<HashMap<String, Object>> getData() {
        return alDate;
    }

    /**
     * Replaces the list reference without copying it or notifying the RecyclerView.
     */
    public void setData(ArrayList<HashMap<String, Object>> alDate) {
        this.alDate = alDate;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.item_recycleview_date, parent, false);
        ViewGroup.LayoutParams lp = linearLayout.getLayoutParams();
        // Integer division drops the remainder. On a 1080-pixel-wide screen each cell is 154
        // pixels, so seven cells cover 1078 pixels.
        lp.width = ViewUtil.getScreen(context).widthPixels / 7;
        linearLayout.setLayoutParams(lp);
        TextView tv = linearLayout.findViewById(R.id.tvDate);
        // The handler is attached once per created holder, not on every bind. It relies on the tag
        // written in onBindViewHolder to know which position the recycled cell now shows.
        tv.setOnClickListener(new View.OnClickListener() {
            // 리스너 객체 생성
            //리스너 객체의 메소드 재정의
            @Override
            public void onClick(View v) {
                // The tag is the Integer stored during binding, unboxed here to int.
                mItemClickListener.OnItemClick((int) v.getTag());
            }
        });
        return new DateViewHolder(linearLayout);
    }

    /**
     * Fills the cell from the map at this position. Writing the position into the tag keeps the
     * shared click handler in step when views are recycled.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((DateViewHolder) holder).textView.setText(alDate.get(position).get("tvDate").toString());
        ((DateViewHolder) holder).textView.setAlpha((float) alDate.get(position).get("alpha"));
        ((DateViewHolder) holder).textView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return alDate.size();
    }

    /**
     * Holds the tvDate view found once at creation, so binding avoids a findViewById call on each
     * bind.
     */
    private class DateViewHolder extends RecyclerView.ViewHolder {

        private TextView textView;

        private DateViewHolder(View itemView) {
            super(itemView);
            this.textView = itemView.findViewById(R.id.tvDate);
        }
    }

    // 리스너 인터페이스
    public interface OnItemClickListener {
        void OnItemClick(int position);

    }

    // 외부에서 클릭시 이벤트 설정
    public void setOnItemClickListener(DateRecycleAdapter.OnItemClickListener ItemClickListener) {
        this.mItemClickListener = ItemClickListener;
    }

}
