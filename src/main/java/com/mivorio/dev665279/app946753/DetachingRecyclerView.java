/*
 * Detaches the adapter whenever this RecyclerView leaves its window, so a detached list no longer
 * holds on to its adapter or item views.
 */
package com.mivorio.dev665279.app946753;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true removes and recycles the current item views; nothing here restores the
        // adapter on reattach, so callers must set one again.
        swapAdapter(null, true);
    }
}
