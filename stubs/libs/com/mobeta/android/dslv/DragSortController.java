// Stand-in for the DragSortListView library's controller (no registry serves it): set as the list's
// touch listener, it starts a drag when a row's handle view is touched (ON_DOWN) or touched and moved
// (ON_DRAG), and draws the dragged row as a snapshot image.
package com.mobeta.android.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;

public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;

    private final DragSortListView mDslv;
    private int mHandleId;
    private int mDragInitMode;
    private int mDownPos = AdapterView.INVALID_POSITION;
    private int mDownY;

    /**
     * removeMode is ignored here. In the library it picks click or fling removal, which applies
     * once removal is enabled.
     */
    public DragSortController(DragSortListView dslv, int dragHandleId, int dragInitMode, int removeMode) {
        mDslv = dslv;
        mHandleId = dragHandleId;
        mDragInitMode = dragInitMode;
    }

    public void setDragHandleId(int id) {
        mHandleId = id;
    }

    // removing rows by a fling is not offered; the app turns it off
    public void setRemoveEnabled(boolean enabled) {
    }

    public void setDragInitMode(int mode) {
        mDragInitMode = mode;
    }

    /** List position of the row whose drag handle is at (x, y), or INVALID_POSITION. */
    int handlePosition(int x, int y) {
        int pos = mDslv.pointToPosition(x, y);
        if (pos == AdapterView.INVALID_POSITION || pos < mDslv.getHeaderViewsCount()
                || pos >= mDslv.getCount() - mDslv.getFooterViewsCount())
            return AdapterView.INVALID_POSITION;
        View row = mDslv.getChildAt(pos - mDslv.getFirstVisiblePosition());
        View handle = row == null ? null : (mHandleId == 0 ? row : row.findViewById(mHandleId));
        if (handle == null || !handle.isShown())
            return AdapterView.INVALID_POSITION;
        Rect r = new Rect();
        handle.getDrawingRect(r);
        mDslv.offsetDescendantRectToMyCoords(handle, r);
        return r.contains(x, y) ? pos : AdapterView.INVALID_POSITION;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownPos = handlePosition((int) ev.getX(), y);
                mDownY = y;
                if (mDownPos == AdapterView.INVALID_POSITION)
                    return false;
                // Any mode other than ON_DOWN starts the drag on movement here. The library also
                // has ON_LONG_PRESS (2), which waits for a long press instead.
                if (mDragInitMode == ON_DOWN)
                    mDslv.startDrag(mDownPos, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDslv.isDragging()) {
                    mDslv.dragTo(y);
                    return true;
                }
                if (mDownPos != AdapterView.INVALID_POSITION
                        && Math.abs(y - mDownY) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop()
                        && mDslv.startDrag(mDownPos, mDownY))
                    mDslv.dragTo(y);
                return mDownPos != AdapterView.INVALID_POSITION;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = mDownPos != AdapterView.INVALID_POSITION || mDslv.isDragging();
                mDslv.stopDrag(ev.getActionMasked() == MotionEvent.ACTION_UP);
                mDownPos = AdapterView.INVALID_POSITION;
                return handled;
        }
        return false;
    }

    @Override
    public View onCreateFloatView(int position) {
        View row = mDslv.getChildAt(position + mDslv.getHeaderViewsCount() - mDslv.getFirstVisiblePosition());
        if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        ImageView image = new ImageView(mDslv.getContext());
        image.setImageBitmap(bitmap);
        image.setAlpha(0.8f);
        return image;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        ImageView image = (ImageView) floatView;
        if (image.getDrawable() instanceof BitmapDrawable)
            ((BitmapDrawable) image.getDrawable()).getBitmap().recycle();
        image.setImageDrawable(null);
    }
}
