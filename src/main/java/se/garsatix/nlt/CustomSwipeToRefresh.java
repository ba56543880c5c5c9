package se.garsatix.nlt;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull to refresh that takes a pull only while enableSwipe is set (the page is at its top).
 */
public class CustomSwipeToRefresh extends SwipeRefreshLayout {

    public boolean enableSwipe = true;

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        return !enableSwipe || super.canChildScrollUp();
    }
}
