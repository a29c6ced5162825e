/*
 * Stacks a content view under a hidden ProgressBar and turns a downward drag at the content's top
 * into refresh callbacks. dispatchTouchEvent reports the pull distance, then shows the bar and
 * calls onRefresh on release; refreshOver hides the bar. Set a listener before any touch or
 * refreshOver, because both call it without a null check.
 */
package com.bravano.vvportal.customview.pullrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.*;
import android.widget.*;

public class RefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onPullDown(float y);

        void onRefresh();

        void onRefreshOver();
    }

    private final View refreshView;
    private final ProgressBar indicator;
    private OnRefreshListener listener;
    private float downY;

    public RefreshLayout(Context context, AttributeSet attrs, View refreshView) {
        super(context, attrs);
        this.refreshView = refreshView;
        addView(refreshView);
        indicator = new ProgressBar(context);
        indicator.setVisibility(GONE);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
    }

    public View getRefreshView() {
        return refreshView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The distance is measured from the last ACTION_DOWN; on the down event itself it is
        // computed from the old value and then ignored.
        float pulled = ev.getY() - downY;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (pulled > 0 && !refreshView.canScrollVertically(-1)) {
            listener.onPullDown(pulled);
            // The threshold is 64dp: at density 2, a 130px pull refreshes and a 120px pull does
            // not. A bar that is already visible blocks a second onRefresh until refreshOver.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && pulled > 64 * getResources().getDisplayMetrics().density
                    && indicator.getVisibility() != VISIBLE) {
                indicator.setVisibility(VISIBLE);
                listener.onRefresh();
            }
        }
        // The event always reaches the children, so the content keeps scrolling normally.
        return super.dispatchTouchEvent(ev);
    }

    public void refreshOver() {
        indicator.setVisibility(GONE);
        listener.onRefreshOver();
    }
}
