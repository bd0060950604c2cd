// Stand-in for the Android-PullToRefresh library (no registry serves it): a layout holding the
// refreshable view and a label over its bottom edge, so showing the label never changes the view's
// size. Pulling up past the end of the content shows the pull label, then the release label;
// releasing there starts a refresh and calls the refresh listener.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Only upward pulls at the end of the content are caught here. The library has a mode (pull from
 * the start, the end or both), set in XML or by setMode, and its default is pulling down from the
 * start. That mode is never read in this stub.
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    public interface ILoadingLayout {
        void setLastUpdatedLabel(CharSequence label);
    }

    private final T mRefreshableView;
    private final TextView mLabel;
    private CharSequence mPullLabel = "Pull to refresh...";
    private CharSequence mReleaseLabel = "Release to refresh...";
    private CharSequence mLastUpdatedLabel;
    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mRefreshing;
    private boolean mPulling;
    private float mDownY;
    private final int mTouchSlop;
    private final int mReleaseDistance;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mReleaseDistance = (int) (64 * context.getResources().getDisplayMetrics().density);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mLabel = new TextView(context);
        mLabel.setGravity(Gravity.CENTER);
        mLabel.setBackgroundColor(0xFF424242); // solid, so the label reads over the rows it covers
        mLabel.setTextColor(0xFFFFFFFF);
        int pad = mReleaseDistance / 4;
        mLabel.setPadding(pad, pad, pad, pad);
        mLabel.setVisibility(GONE);
        addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows the end of its content. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final boolean isRefreshing() {
        return mRefreshing;
    }

    public final void onRefreshComplete() {
        mRefreshing = false;
        mLabel.setVisibility(GONE);
    }

    public void setPullLabel(CharSequence label) {
        mPullLabel = label;
    }

    public void setReleaseLabel(CharSequence label) {
        mReleaseLabel = label;
    }

    /**
     * The proxy takes only the last-updated text. The library's ILoadingLayout also sets the pull,
     * release and refreshing labels, the drawable and the typeface.
     */
    public final ILoadingLayout getLoadingLayoutProxy() {
        return new ILoadingLayout() {
            @Override
            public void setLastUpdatedLabel(CharSequence label) {
                mLastUpdatedLabel = label;
            }
        };
    }

    private void showLabel(CharSequence text) {
        mLabel.setText(mLastUpdatedLabel == null ? text : text + "\n" + mLastUpdatedLabel);
        mLabel.setVisibility(VISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mRefreshing)
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDownY - ev.getY() > mTouchSlop && isReadyForPull()) {
                    mPulling = true;
                    mDownY = ev.getY();
                }
                break;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mPulling)
            return false;
        float distance = mDownY - ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                showLabel(distance >= mReleaseDistance ? mReleaseLabel : mPullLabel);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPulling = false;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && distance >= mReleaseDistance) {
                    mRefreshing = true;
                    // This refreshing text is fixed here. In the library it is the loading
                    // layout's refreshing label, which can be changed.
                    showLabel("Loading...");
                    if (mOnRefreshListener != null)
                        mOnRefreshListener.onRefresh(this);
                } else {
                    mLabel.setVisibility(GONE);
                }
                return true;
        }
        return true;
    }
}
