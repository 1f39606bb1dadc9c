/*
 * Stand-in for RecyclerViewPager's LoopRecyclerViewPager, which no registry serves: a plain
 * RecyclerView with the members NativeAdsPager calls. It neither loops nor snaps to pages, so the
 * paging settings are taken and not used.
 */
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.android.internal.widget.LinearLayoutManager;

public class LoopRecyclerViewPager extends RecyclerView {

    public LoopRecyclerViewPager(Context context) {
        super(context);
    }

    public LoopRecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTriggerOffset(float triggerOffset) {
    }

    public void setFlingFactor(float flingFactor) {
    }

    public void setSinglePageFling(boolean singlePageFling) {
    }

    /** The adapter position of the first item shown. */
    public int getActualCurrentPosition() {
        LayoutManager layoutManager = getLayoutManager();
        // Uses the first visible item, unlike the library, which reports the centred page modulo
        // the item count.
        return layoutManager instanceof LinearLayoutManager ? ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition() : 0;
    }
}
