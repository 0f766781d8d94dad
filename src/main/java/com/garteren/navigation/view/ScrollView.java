package com.garteren.navigation.view;

import android.content.Context;
import android.util.AttributeSet;

public class ScrollView extends android.widget.ScrollView {
    private ScrollListener scrollListener = null;

    public interface ScrollListener {
        public void onScrolled(ScrollView scrollView, int left, int top, int oldLeft, int oldTop);
    }

    public ScrollView(Context context) {
        super(context);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * The listener is called after the superclass has updated its scroll state.
     */
    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);

        if (scrollListener != null) {
            scrollListener.onScrolled(this, left, top, oldLeft, oldTop);
        }
    }
}
