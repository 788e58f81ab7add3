/*
 * Extends a RecyclerView so that, when scrolling stops, it snaps to whole cells, taking a cell as
 * one seventh of the screen width. It also grows a public item count so that at least seven items
 * stay past the last visible one. Every listener added through addOnScrollListener is wrapped, so
 * this alignment runs before the caller's listener sees the idle state. clickPosition uses the
 * tracked middle position to scroll a tapped item into view.
 */
package com.lanratra.ibraceletplus.rswaves.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanratra.ibraceletplus.rswaves.util.ViewUtil;

public class RecycleAlignView extends RecyclerView {
    public int middle=0;
    public int size=0;
    public boolean bScrolled=true;
    public RecycleAlignView(Context context) {
        super(context);
    }

    public RecycleAlignView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecycleAlignView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public void addOnScrollListener(RecyclerView.OnScrollListener listener) {
        super.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == SCROLL_STATE_IDLE) {
                    bScrolled=false;
                    // Requires a LinearLayoutManager; any other layout manager makes this cast
                    // throw.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                    int lastPosition = layoutManager.findLastVisibleItemPosition();
                    // Example: size 30 and last visible 25 give nRemain 4, so size grows to 33.
                    int nRemain=size-(lastPosition+1);
                    if(nRemain<7) {
                        size+=(7-nRemain);
                    }

                    View lastView = layoutManager.findViewByPosition(lastPosition);
                    int nLeft=lastView.getLeft()*-1;

                    // Example: a 1080px-wide screen gives 154px cells, so the snap threshold below
                    // is 77px.
                    int nCellWidth = ViewUtil.getScreen(getContext()).widthPixels / 7;

                    int nEnd = layoutManager.findLastVisibleItemPosition();
                    int nStart = layoutManager.findFirstVisibleItemPosition();

                    // 对齐到最近的整格
                    if(nLeft<nCellWidth/2){
                        smoothScrollToPosition(nEnd);
                        middle=(nEnd-nStart)/2+nStart+1;

                    } else {
                        smoothScrollToPosition(nEnd-7);
                        middle=(nEnd-nStart)/2+nStart;
                    }

                    // Sets bScrolled when the offset is zero or within 7px of a full cell.
                    if(nLeft==0 || (nCellWidth-nLeft)<7)
                        bScrolled=true;
                }
                // The caller's listener runs after the alignment, so it already sees the updated
                // size, middle and bScrolled.
                listener.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                listener.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    public void clickPosition(int nClickPosition) {
        // Scrolls three items past the tapped one in the tap's direction, to bring its neighbours
        // on screen. Tapping the current middle does not scroll.
        if(nClickPosition>middle) {
            smoothScrollToPosition(nClickPosition+3);
        } else if(nClickPosition<middle) {
            smoothScrollToPosition(nClickPosition-3);
        }
        middle=nClickPosition;
    }
}
