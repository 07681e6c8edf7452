/*
 * Turns a sideways drag on a list row into showing that row's item_buttons view and reporting it
 * through DismissCallbacks. The ListView takes this object as its touch listener and the listener
 * from makeScrollListener as its scroll listener. The scroll listener sets paused, which onTouch
 * reads on each press. A press records the row and the start point, a move past the touch slop
 * that is more sideways than vertical starts the swipe, and the release shows the buttons and
 * calls onDismiss.
 */
package mm.android.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import mm.android.R;

/**
 * Lets a row of a list be swiped sideways to reveal its buttons (the row's item_buttons view).
 * Taps still reach the list; swiping pauses while the list scrolls.
 */
public class ListSwipeListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListSwipeListener listener, int position, View buttonsView);
    }

    private final ListView listView;
    private final DismissCallbacks callbacks;
    /**
     * Touch slop in pixels for this display; a drag must go further than this sideways before it
     * counts as a swipe.
     */
    private final int slop;

    private boolean paused;
    private View downView;
    private int downPosition;
    private float downX;
    private float downY;
    private boolean swiping;

    public ListSwipeListener(ListView listView, DismissCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
        this.slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    /** Hides the buttons of a recycled row. */
    public static void resetListItemView(View row) {
        View buttons = row.findViewById(R.id.item_buttons);
        if (buttons != null) {
            buttons.setVisibility(View.GONE);
        }
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paused only while the finger is scrolling the list; a fling or idle state clears
                // it, so swipes can start again after a fling.
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Finding the row uses list-relative coordinates, which match the children's hit
                // rects, while the start point below uses raw screen coordinates for the later
                // deltas.
                downView = paused ? null : findRow((int) event.getX(), (int) event.getY());
                if (downView != null) {
                    downPosition = listView.getPositionForView(downView);
                    // Rows the callbacks refuse are dropped here, so later moves on them fall
                    // through to the list.
                    if (!callbacks.canDismiss(downPosition)) {
                        downView = null;
                    }
                }
                downX = event.getRawX();
                downY = event.getRawY();
                swiping = false;
                return false;

            case MotionEvent.ACTION_MOVE:
                if (downView == null) {
                    return false;
                }
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Example with slop 16: a move of dx 30, dy 10 starts a swipe; a move of dx 30, dy
                // 40 does not, and the list keeps scrolling.
                if (!swiping && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    // The list forgets the press, so the swipe is no tap.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                // Once swiping, returning true consumes each move, so the list does not scroll
                // under the row.
                return swiping;

            case MotionEvent.ACTION_UP:
                if (swiping) {
                    View buttons = downView.findViewById(R.id.item_buttons);
                    buttons.setVisibility(View.VISIBLE);
                    callbacks.onDismiss(this, downPosition, buttons);
                }
                boolean consumed = swiping;
                downView = null;
                swiping = false;
                return consumed;

            case MotionEvent.ACTION_CANCEL:
                downView = null;
                swiping = false;
                return false;
        }
        return false;
    }

    private View findRow(int x, int y) {
        Rect rect = new Rect();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }
}
