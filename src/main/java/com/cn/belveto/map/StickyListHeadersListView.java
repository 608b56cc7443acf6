/*
 * Adds pull-to-refresh, load-more and day headers to a ListView. setAdapter wraps a
 * StickyListHeadersAdapter in HeaderAdapter, whose Row views stack an optional header over each
 * item. dispatchTouchEvent tracks drags through mLastY and mPullHeight, and setPullHeight turns
 * that height into the header label's size and text. The mRefreshing and mLoading flags block
 * further callbacks until the owner calls stopRefresh or stopLoadMore. Without those calls no
 * second refresh or load can start.
 */
package com.cn.belveto.map;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.belveto.R;

/**
 * A ListView for a StickyListHeadersAdapter. Each row whose header id differs from the row before
 * it shows the adapter's header view above the row, so one header heads each run of equal ids.
 * Dragging down at the top of the list past 60dp and releasing calls
 * IXListViewListener.onRefresh; tapping the "Load more" footer calls onLoadMore. stopRefresh and
 * stopLoadMore end the indicators.
 */
public class StickyListHeadersListView extends ListView {

    /**
     * Called from the touch handler and the footer's click handler. A call leaves its indicator
     * running until the matching stop method.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    // The header grows by the drag distance divided by this, so a pull feels heavy.
    private static final float DRAG_RATE = 1.8f;
    /**
     * The header label's height is the pull height. The footer label has a fixed height of
     * mThreshold.
     */
    private final TextView mHeaderText, mFooterText;
    /**
     * The pull height in px at which a release starts a refresh. It is also the height held while
     * refreshing.
     */
    private final int mThreshold;
    /**
     * Current header height in px. setPullHeight keeps it at 0 or more.
     */
    private int mPullHeight;
    /**
     * NaN means no gesture is in progress, so a MOVE with no preceding DOWN counts as zero
     * distance.
     */
    private float mLastY = Float.NaN;
    private boolean mPullRefresh = true, mPullLoad = true, mRefreshing, mLoading;
    /**
     * While null, the header shows only the hint line, with no last-update line.
     */
    private String mRefreshTime;
    private IXListViewListener mListener;

    public StickyListHeadersListView(Context context) {
        this(context, null);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 60dp in pixels: at density 2.0 this gives 120.
        mThreshold = (int) (60 * getResources().getDisplayMetrics().density);

        LinearLayout header = new LinearLayout(context);
        mHeaderText = newLabel(context);
        // Zero height hides the pull header until a drag grows it.
        header.addView(mHeaderText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // Added as a non-selectable list header, so it sits above the first row and shows only
        // while the list is at its top.
        addHeaderView(header, null, false);

        LinearLayout footer = new LinearLayout(context);
        mFooterText = newLabel(context);
        mFooterText.setText(R.string.rides_load_more);
        mFooterText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps give one onLoadMore until stopLoadMore clears mLoading. The label
                // changes even when no listener is set.
                if (mPullLoad && !mLoading) {
                    mLoading = true;
                    mFooterText.setText(R.string.rides_loading);
                    if (mListener != null) {
                        mListener.onLoadMore();
                    }
                }
            }
        });
        footer.addView(mFooterText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mThreshold));
        addFooterView(footer, null, false);
    }

    private static TextView newLabel(Context context) {
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        return label;
    }

    /** A StickyListHeadersAdapter gets its headers; any other adapter, or null, is set as it is. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // The list then works with the wrapper. The caller's adapter is still the one to notify,
        // through the observer forwarding in HeaderAdapter.
        super.setAdapter(adapter instanceof StickyListHeadersAdapter
                ? new HeaderAdapter((StickyListHeadersAdapter) adapter) : adapter);
    }

    public void setMyScrollListener(OnScrollListener listener) {
        setOnScrollListener(listener);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefresh = enable;
        // Disabling also ends a refresh in progress and collapses the header, without telling the
        // listener.
        if (!enable) {
            stopRefresh();
        }
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoad = enable;
        // Hiding the label removes the only tappable part of the footer, so onLoadMore cannot
        // fire.
        mFooterText.setVisibility(enable ? VISIBLE : GONE);
    }

    public void stopRefresh() {
        mRefreshing = false;
        // Collapses the header to zero height. With no refresh running, this only hides a partial
        // pull.
        setPullHeight(0);
    }

    public void stopLoadMore() {
        mLoading = false;
        mFooterText.setText(R.string.rides_load_more);
    }

    public void setRefreshTime(String time) {
        mRefreshTime = time;
        // Re-applies the current height only to rebuild the header text with the new time.
        setPullHeight(mPullHeight);
    }

    /** Watches every touch, before the rows get it, for a pull down at the top of the list. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen Y, so the list's own scrolling does not distort the distance. dy is
                // positive when dragging down.
                float dy = Float.isNaN(mLastY) ? 0 : ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // A pull starts only at the first row with a downward move. Once the header is
                // open, upward moves shrink it: dy 36 adds 20 px, and dy -36 removes 20.
                if (mPullRefresh && !mRefreshing && getFirstVisiblePosition() == 0 && (mPullHeight > 0 || dy > 0)) {
                    setPullHeight(mPullHeight + (int) (dy / DRAG_RATE));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = Float.NaN;
                // Only a release, not a cancel, at or past the threshold starts a refresh. A
                // shorter or cancelled pull collapses, and a running refresh keeps its height.
                if (!mRefreshing && mPullHeight >= mThreshold && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    mRefreshing = true;
                    // mRefreshing is set first so the header shows the refreshing hint at exactly
                    // the threshold height.
                    setPullHeight(mThreshold);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                } else if (!mRefreshing) {
                    setPullHeight(0);
                }
                break;
            default:
                break;
        }
        // The event always continues to the list, so a pull may also scroll or press rows.
        return super.dispatchTouchEvent(ev);
    }

    private void setPullHeight(int height) {
        mPullHeight = Math.max(0, height);
        // With a threshold of 120 px, a height of 119 shows the pull hint and 120 shows the
        // release hint. A refresh in progress overrides both.
        int hint = mRefreshing ? R.string.rides_refreshing
                : mPullHeight >= mThreshold ? R.string.rides_release_to_refresh : R.string.rides_pull_to_refresh;
        String text = getContext().getString(hint);
        if (mRefreshTime != null) {
            text += "\n" + getContext().getString(R.string.rides_last_update, mRefreshTime);
        }
        mHeaderText.setText(text);
        mHeaderText.getLayoutParams().height = mPullHeight;
        // Changing the layout params alone does not resize the view; requestLayout applies the new
        // height.
        mHeaderText.requestLayout();
    }

    /** Shows each row as a vertical box of [its day's header, if first of its day] + the row. */
    private static class HeaderAdapter extends BaseAdapter {
        private final StickyListHeadersAdapter mAdapter;

        HeaderAdapter(StickyListHeadersAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public int getCount() {
            // One wrapped row per adapter item; headers live inside rows, so positions map one to
            // one.
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        // The list observes the wrapped adapter, so its notifyDataSetChanged reaches the list.
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a Row is reused. Any other convertView is ignored and a new Row is built.
            Row row = convertView instanceof Row ? (Row) convertView : new Row(parent.getContext());
            // With ids "A", "A", "B", rows 0 and 2 get headers. TextUtils.equals counts two nulls
            // as equal.
            boolean first = position == 0
                    || !TextUtils.equals(mAdapter.getHeaderId(position), mAdapter.getHeaderId(position - 1));
            row.item = mAdapter.getView(position, row.item, row);
            if (first) {
                // A row that is not first keeps its old header view in the field for reuse, but
                // does not display it.
                row.header = mAdapter.getHeaderView(position, row.header, row);
            }
            // Clears the recycled row so a header it showed before does not linger.
            row.removeAllViews();
            if (first) {
                row.addView(row.header);
            }
            row.addView(row.item);
            return row;
        }
    }

    private static class Row extends LinearLayout {
        /**
         * The last views returned by the wrapped adapter, kept across recycling and passed back as
         * convertViews. Both are null in a new Row.
         */
        View header, item;

        Row(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }
    }
}
