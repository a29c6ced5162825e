/*
 * A RefreshLayout whose scrolling content is a new RecyclerView, which getRefreshView returns.
 */
package com.bravano.vvportal.customview.pullrefreshlayout;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class PullRefreshRecyclerView extends RefreshLayout {

    public PullRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs, new RecyclerView(context));
    }
}
