// Stand-in for the DragSortListView library (no registry serves it): a ListView whose rows can be
// dragged by a handle (see DragSortController) to a new place; the drop listener gets (from, to).
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface DragListener {
        void drag(int from, int to);
    }

    public interface DragScrollProfile {
        float getSpeed(float w, long t);
    }

    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDestroyFloatView(View floatView);
    }

    private DropListener mDropListener;
    private DragListener mDragListener;
    private DragScrollProfile mScrollProfile;
    private FloatViewManager mFloatViewManager;
    private DragSortController mController;
    private boolean mDragEnabled = true;

    private View mFloatView;
    private int mFrom, mTo, mTouchY, mTouchOffset;
    private long mLastScrollTime;

    private final Runnable mScroller = new Runnable() {
        @Override
        public void run() {
            // With no profile set, dragging near an edge never scrolls here. The library falls
            // back to a built-in profile that scales a maximum speed by w.
            if (mFloatView == null || mScrollProfile == null)
                return;
            long now = SystemClock.uptimeMillis();
            long dt = Math.max(1, now - mLastScrollTime);
            mLastScrollTime = now;
            float edge = getHeight() / 4f;
            int dir = 0;
            float w = 0;
            if (mTouchY < edge) {
                dir = -1;
                w = (edge - mTouchY) / edge;
            } else if (mTouchY > getHeight() - edge) {
                dir = 1;
                w = (mTouchY - (getHeight() - edge)) / edge;
            }
            if (dir == 0)
                return;
            int dy = Math.round(dir * mScrollProfile.getSpeed(Math.min(1f, w), dt) * dt);
            if (dy != 0)
                scrollListBy(dy);
            updateTarget();
            postDelayed(this, 16);
        }
    };

    public DragSortListView(Context context) {
        super(context);
    }

    /**
     * No controller is built from the XML attributes here. By default the library makes its own
     * DragSortController and sets it as float view manager and touch listener. In this stub
     * nothing drags until both are set in code.
     */
    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    public void setDragListener(DragListener l) {
        mDragListener = l;
    }

    public void setDragScrollProfile(DragScrollProfile profile) {
        mScrollProfile = profile;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        mFloatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);
        mController = l instanceof DragSortController ? (DragSortController) l : null;
    }

    // A touch on a drag handle goes to the controller (this view's touch listener), not to the row.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mFloatView != null)
            return true;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mDragEnabled && mController != null
                && mController.handlePosition((int) ev.getX(), (int) ev.getY()) != INVALID_POSITION)
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    boolean isDragging() {
        return mFloatView != null;
    }

    /** Starts dragging the row at list position pos, touched at y. */
    boolean startDrag(int pos, int y) {
        if (!mDragEnabled || mFloatViewManager == null || mFloatView != null)
            return false;
        View row = getChildAt(pos - getFirstVisiblePosition());
        if (row == null)
            return false;
        View v = mFloatViewManager.onCreateFloatView(pos - getHeaderViewsCount());
        if (v == null)
            return false;
        v.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        v.layout(0, 0, row.getWidth(), row.getHeight());
        mFloatView = v;
        mFrom = mTo = pos - getHeaderViewsCount();
        mTouchOffset = y - row.getTop();
        mTouchY = y;
        invalidate();
        return true;
    }

    void dragTo(int y) {
        mTouchY = y;
        updateTarget();
        removeCallbacks(mScroller);
        mLastScrollTime = SystemClock.uptimeMillis();
        post(mScroller);
        invalidate();
    }

    void stopDrag(boolean drop) {
        if (mFloatView == null)
            return;
        removeCallbacks(mScroller);
        if (mFloatViewManager != null)
            mFloatViewManager.onDestroyFloatView(mFloatView);
        mFloatView = null;
        if (drop && mDropListener != null)
            mDropListener.drop(mFrom, mTo);
        invalidate();
    }

    private void updateTarget() {
        int count = getCount() - getHeaderViewsCount() - getFooterViewsCount();
        if (count <= 0)
            return;
        int center = mTouchY - mTouchOffset + mFloatView.getHeight() / 2;
        int pos = pointToPosition(getWidth() / 2, center);
        if (pos == INVALID_POSITION)
            pos = center < 0 || (getChildCount() > 0 && center < getChildAt(0).getTop())
                    ? getFirstVisiblePosition() : getLastVisiblePosition();
        int to = Math.max(0, Math.min(count - 1, pos - getHeaderViewsCount()));
        if (to != mTo) {
            mTo = to;
            if (mDragListener != null)
                mDragListener.drag(mFrom, mTo);
        }
    }

    /**
     * Only the snapshot is drawn over unmoved rows. The library instead hides the picked row and
     * opens a gap at the target row as the drag moves.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFloatView != null) {
            canvas.save();
            canvas.translate(0, mTouchY - mTouchOffset);
            mFloatView.draw(canvas);
            canvas.restore();
        }
    }
}
