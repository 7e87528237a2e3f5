package com.caldedex.kupujapuja;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Custom {@link RecyclerView} widget that detaches its adapter when it is detached from the window.
 *
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing true removes and recycles the current item views as the adapter is dropped, so none
     * of them are kept after the view leaves the window.
     */
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detach the adapter
        swapAdapter(null, true);
    }
}
