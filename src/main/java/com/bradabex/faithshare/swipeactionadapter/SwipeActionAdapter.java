/*
 * Puts each row of a wrapped BaseAdapter inside a SwipeRow that also holds the configured
 * background layouts, and handles the list's touch events itself. setListView must be called for
 * gestures to work, because it installs the touch listener and reads the touch slop. The pressed
 * row, its position and the press point are kept from ACTION_DOWN through the moves to ACTION_UP
 * or ACTION_CANCEL. Moves shift the row's content and show the matching background, and the
 * release picks a direction, asks the listener whether to dismiss, animates, then calls onSwipe.
 * Data notifications and item queries go straight to the wrapped adapter.
 */
package com.bradabex.faithshare.swipeactionadapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a list adapter so its rows can be swiped sideways. A swipe that the listener accepts
 * slides the row over the background layout added for that direction, and on release a swipe
 * past a quarter of the row width is reported as normal, past half of it as far. Taps and
 * vertical scrolls are left to the list.
 */
public class SwipeActionAdapter extends BaseAdapter {

    /**
     * hasActions is asked on the first horizontal move with a normal direction and again on
     * release with the final one; false at the start leaves the gesture to the list.
     */
    public interface SwipeActionListener {
        boolean hasActions(int position, SwipeDirection direction);

        boolean shouldDismiss(int position, SwipeDirection direction);

        /**
         * Called once per completed swipe, with one-element arrays holding the position recorded
         * at the press and the chosen direction.
         */
        void onSwipe(int[] positionList, SwipeDirection[] directionList);
    }

    /**
     * Fractions of the list's width: on a 1080 px list a release 300 px to the left passes 270 and
     * counts as normal left, and one of 600 px passes 540 and counts as far left.
     */
    protected static final float NORMAL_SWIPE_FRACTION = 0.25f;
    protected static final float FAR_SWIPE_FRACTION = 0.5f;

    protected BaseAdapter adapter;
    protected SwipeActionListener swipeActionListener;
    protected boolean dimBackgrounds;
    protected ListView listView;
    /**
     * Layout id per direction; each SwipeRow inflates each entry at most once.
     */
    protected Map<SwipeDirection, Integer> backgrounds = new HashMap<SwipeDirection, Integer>();

    protected int touchSlop;
    /**
     * Gesture state: null means no row is tracked, and it is cleared on release or when the move
     * turns out to be a scroll.
     */
    protected SwipeRow downRow;
    protected int downPosition;
    protected float downX;
    protected float downY;
    /**
     * Becomes true once a horizontal move passes the slop and the listener accepts its direction.
     */
    protected boolean swiping;

    public SwipeActionAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public SwipeActionAdapter setSwipeActionListener(SwipeActionListener listener) {
        swipeActionListener = listener;
        return this;
    }

    /**
     * Shows the background at half opacity until the swipe is far enough to count.
     */
    public SwipeActionAdapter setDimBackgrounds(boolean dimBackgrounds) {
        this.dimBackgrounds = dimBackgrounds;
        return this;
    }

    public SwipeActionAdapter setListView(ListView listView) {
        this.listView = listView;
        // Distance in pixels a finger may move before it counts as a drag on this display.
        touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so the list itself never sees swiping moves
                // or their release.
                return onListTouch(event);
            }
        });
        return this;
    }

    /**
     * The layout shown behind a row while it is swiped that way (normal directions).
     */
    public SwipeActionAdapter addBackground(SwipeDirection direction, int layoutResId) {
        backgrounds.put(direction, layoutResId);
        return this;
    }

    // The list observes the wrapped adapter, so its own notifications reach the list
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public void notifyDataSetChanged() {
        // Goes to the wrapped adapter because that is where the list's observers are registered.
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    /**
     * The wrapped adapter gets back the row it returned last time for this wrapper.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every view this adapter hands out is a SwipeRow, so a recycled view can be cast.
        SwipeRow row = (SwipeRow) convertView;
        if (row == null) {
            row = new SwipeRow(parent.getContext());
        }

        // addBackground skips directions the row already has, so a recycled row does not inflate
        // them again.
        for (Map.Entry<SwipeDirection, Integer> entry : backgrounds.entrySet()) {
            row.addBackground(entry.getKey(), entry.getValue());
        }
        row.setContentView(adapter.getView(position, row.contentView, row));
        // Clears any shift or visible background left over from the row's previous position.
        row.reset();

        return row;
    }

    protected boolean onListTouch(MotionEvent event) {
        // With another adapter on the list or no listener set, touches are left entirely to the
        // list.
        if (listView.getAdapter() != this || swipeActionListener == null) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downRow = null;
                swiping = false;
                Rect rect = new Rect();
                // Scans every visible child; the last one whose hit rect holds the press wins, and
                // a press on a child that is not a SwipeRow leaves downRow null.
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    child.getHitRect(rect);
                    if (child instanceof SwipeRow && rect.contains((int) event.getX(), (int) event.getY())) {
                        downRow = (SwipeRow) child;
                        downPosition = listView.getPositionForView(child);
                        downX = event.getX();
                        downY = event.getY();
                    }
                }
                // False lets the list still see the press, so it can scroll or click if no swipe
                // follows.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (downRow == null) {
                    return false;
                }

                float deltaX = event.getX() - downX;
                // Only normal directions are shown while dragging; far ones are decided on
                // release.
                SwipeDirection direction = deltaX < 0 ? SwipeDirection.DIRECTION_NORMAL_LEFT : SwipeDirection.DIRECTION_NORMAL_RIGHT;

                if (!swiping) {
                    // a vertical move is a scroll of the list
                    if (Math.abs(event.getY() - downY) > touchSlop) {
                        downRow = null;
                        return false;
                    }
                    // A horizontal move still within the slop keeps waiting without deciding.
                    if (Math.abs(deltaX) <= touchSlop) {
                        return false;
                    }
                    if (!swipeActionListener.hasActions(downPosition, direction)) {
                        downRow = null;
                        return false;
                    }

                    swiping = true;
                    // Keeps parent views from taking over the rest of the gesture.
                    listView.requestDisallowInterceptTouchEvent(true);

                    // the list must forget the press, or it would click the row
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                // Dims while the drag is under a quarter of the list width, such as under 270 px
                // on a 1080 px list.
                boolean dim = dimBackgrounds && Math.abs(deltaX) < listView.getWidth() * NORMAL_SWIPE_FRACTION;
                downRow.showBackground(direction, dim);
                // Only the content moves; the background stays in place beneath it.
                downRow.contentView.setTranslationX(deltaX);
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A release without a swipe stays with the list as an ordinary tap or scroll end.
                if (!swiping) {
                    downRow = null;
                    return false;
                }

                // Held in a final local so the animation's end action resets this row even if a
                // new press replaces downRow first.
                final SwipeRow row = downRow;
                downRow = null;
                swiping = false;

                float deltaX = event.getX() - downX;
                int width = listView.getWidth();
                SwipeDirection direction = null;
                // A cancel never gets a direction, so the row just slides back; on a 1080 px list
                // an up at -200 px also gets none.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (Math.abs(deltaX) > width * FAR_SWIPE_FRACTION) {
                        direction = deltaX < 0 ? SwipeDirection.DIRECTION_FAR_LEFT : SwipeDirection.DIRECTION_FAR_RIGHT;
                    } else if (Math.abs(deltaX) > width * NORMAL_SWIPE_FRACTION) {
                        direction = deltaX < 0 ? SwipeDirection.DIRECTION_NORMAL_LEFT : SwipeDirection.DIRECTION_NORMAL_RIGHT;
                    }
                }
                // The listener is asked again because the start of the gesture only checked the
                // normal direction, and a far swipe may have no action.
                if (direction != null && !swipeActionListener.hasActions(downPosition, direction)) {
                    direction = null;
                }

                // a dismissed row slides out, any other slides back
                boolean dismiss = direction != null && swipeActionListener.shouldDismiss(downPosition, direction);
                // A dismissed row slides its full list width off in the drag's direction.
                float target = dismiss ? (deltaX < 0 ? -width : width) : 0;
                // The reset at the end brings the content back to zero and hides the backgrounds,
                // so even a dismissed row is ready for reuse.
                row.contentView.animate().translationX(target).setDuration(200).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        row.reset();
                    }
                });

                if (direction != null) {
                    // Called straight away, while the animation is still running.
                    swipeActionListener.onSwipe(new int[]{downPosition}, new SwipeDirection[]{direction});
                }
                return true;
            }
        }

        return false;
    }

    /**
     * A list row: the wrapped adapter's row over the background layouts, which stay hidden until
     * the row is swiped.
     */
    protected static class SwipeRow extends FrameLayout {
        /**
         * The wrapped adapter's view for this row, drawn above the backgrounds.
         */
        protected View contentView;
        protected Map<SwipeDirection, View> backgroundViews = new HashMap<SwipeDirection, View>();

        public SwipeRow(Context context) {
            super(context);
        }

        protected void addBackground(SwipeDirection direction, int layoutResId) {
            if (!backgroundViews.containsKey(direction)) {
                View background = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
                background.setVisibility(View.GONE);
                // Index 0 places the background under views already added, since FrameLayout draws
                // later children on top.
                addView(background, 0);
                backgroundViews.put(direction, background);
            }
        }

        protected void setContentView(View view) {
            // When the wrapped adapter returns the same view again, it stays attached as it is.
            if (view == contentView) {
                return;
            }
            if (contentView != null) {
                removeView(contentView);
            }
            contentView = view;
            // A view without layout params gets the full row width and its own height.
            if (view.getLayoutParams() == null) {
                addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            } else {
                addView(view);
            }
        }

        /**
         * Shows the background of that direction, sized to the row, and hides the others.
         */
        protected void showBackground(SwipeDirection direction, boolean dim) {
            for (Map.Entry<SwipeDirection, View> entry : backgroundViews.entrySet()) {
                View background = entry.getValue();
                if (entry.getKey() == direction) {
                    // Copies the content's height so the background covers exactly the row.
                    background.getLayoutParams().height = contentView.getHeight();
                    background.setAlpha(dim ? 0.5f : 1f);
                    background.setVisibility(View.VISIBLE);
                } else {
                    background.setVisibility(View.GONE);
                }
            }
        }

        protected void reset() {
            contentView.animate().cancel();
            contentView.setTranslationX(0);
            // Passing null hides every background, since no key equals null.
            showBackground(null, false);
        }
    }
}
