package ru.brivatec;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh layout of the messenger screens, on top of the androidx SwipeRefreshLayout.
 * Screens may raise the pull distance by writing mDistanceToTriggerSync (in px) through
 * reflection; it is applied when the next touch starts.
 */
public class mySwipeRefreshLayout extends SwipeRefreshLayout {

    /** Listener type of this layout; it is a SwipeRefreshLayout listener too. */
    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }

    private float mDistanceToTriggerSync = -1;

    public mySwipeRefreshLayout(Context context) {
        super(context);
    }

    public mySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Colours of the progress spinner, given as colour resource ids. */
    public void setColorScheme(int... colorResIds) {
        setColorSchemeResources(colorResIds);
    }

    /**
     * Whether the content is dragged down with the pull. The androidx layout keeps the content in
     * place and draws the spinner over it, which is the behaviour of false.
     */
    public void setMoveDownMode(boolean moveDown) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mDistanceToTriggerSync > 0) {
            setDistanceToTriggerSync((int) mDistanceToTriggerSync);
        }
        return super.onInterceptTouchEvent(ev);
    }
}
