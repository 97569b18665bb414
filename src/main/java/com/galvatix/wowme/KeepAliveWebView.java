package com.galvatix.wowme;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.getcapacitor.CapacitorWebView;

/**
 * While keepAlive is set, the WebView reports itself as visible so the page is
 * not paused. Only the reported visibility changes; the view itself behaves
 * normally.
 */
public class KeepAliveWebView extends CapacitorWebView {

    /**
     * Volatile so that a change made on another thread is seen by the next visibility callback.
     */
    static volatile boolean keepAlive = false;

    public KeepAliveWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // When keepAlive is false, the real visibility passes through unchanged.
        super.onWindowVisibilityChanged(keepAlive ? View.VISIBLE : visibility);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, keepAlive ? View.VISIBLE : visibility);
    }
}
