// Stand-in for the SlidingLayer library (no registry serves it): a FrameLayout panel stuck to the
// right edge that slides in (openLayer) and out (closeLayer). Closed, it is invisible; opened, it can
// be swiped back out to the right when sliding is enabled. A shadow is drawn along its left edge.
package com.slidinglayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {

    public interface OnInteractListener {
        void onOpen();

        void onClose();

        void onOpened();

        void onClosed();
    }

    private OnInteractListener mListener;
    private Drawable mShadowDrawable;
    private int mShadowWidth;
    private boolean mSlidingEnabled = true;
    private boolean mSlidingFromShadowEnabled = true;
    private boolean mOpened;
    private boolean mDragging;
    private float mDownX, mDownY;

    public SlidingLayer(Context context) {
        this(context, null);
    }

    /**
     * Only FrameLayout attributes are read here, and the panel always sticks to the right edge.
     * The library's own XML attributes, such as shadow and the edge to stick to, are ignored.
     */
    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
        setWillNotDraw(false);
    }

    public void setOnInteractListener(OnInteractListener listener) {
        mListener = listener;
    }

    public void setShadowWidth(int width) {
        mShadowWidth = width;
        invalidate();
    }

    public void setShadowDrawable(Drawable d) {
        mShadowDrawable = d;
        invalidate();
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void setSlidingFromShadowEnabled(boolean enabled) {
        mSlidingFromShadowEnabled = enabled;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void openLayer(boolean smoothAnim) {
        if (mOpened)
            return;
        mOpened = true;
        if (mListener != null)
            mListener.onOpen();
        setVisibility(VISIBLE);
        slideTo(0, smoothAnim);
    }

    public void closeLayer(boolean smoothAnim) {
        if (!mOpened)
            return;
        mOpened = false;
        if (mListener != null)
            mListener.onClose();
        slideTo(getWidth(), smoothAnim);
    }

    private void slideTo(float x, boolean smoothAnim) {
        animate().cancel();
        Runnable end = new Runnable() {
            @Override
            public void run() {
                if (!mOpened)
                    setVisibility(INVISIBLE);
                if (mListener != null) {
                    if (mOpened)
                        mListener.onOpened();
                    else
                        mListener.onClosed();
                }
            }
        };
        if (smoothAnim && getWidth() > 0) {
            if (mOpened && getTranslationX() == 0)
                setTranslationX(getWidth());
            animate().translationX(x).setDuration(250).withEndAction(end);
        } else {
            setTranslationX(x);
            end.run();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSlidingEnabled || !mOpened)
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getRawX();
                mDownY = ev.getRawY();
                mDragging = mSlidingFromShadowEnabled && ev.getX() < mShadowWidth;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getRawX() - mDownX;
                if (dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() && dx > Math.abs(ev.getRawY() - mDownY))
                    mDragging = true;
                break;
        }
        return mDragging;
    }

    // Touches on the open panel stay here; a swipe to the right slides it out.
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getRawX();
            mDownY = ev.getRawY();
        }
        if (!mSlidingEnabled || !mOpened)
            return true;
        float dx = Math.max(0, ev.getRawX() - mDownX);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dx > ViewConfiguration.get(getContext()).getScaledTouchSlop())
                    mDragging = true;
                if (mDragging)
                    setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging && dx > getWidth() / 3f)
                    closeLayer(true);
                else if (mDragging)
                    slideTo(0, true);
                mDragging = false;
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mShadowDrawable != null && mShadowWidth > 0) {
            mShadowDrawable.setBounds(0, 0, mShadowWidth, getHeight());
            mShadowDrawable.draw(canvas);
        }
    }
}
