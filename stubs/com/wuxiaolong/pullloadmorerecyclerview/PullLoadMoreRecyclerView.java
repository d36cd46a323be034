// Replacement for the pullloadmorerecyclerview library's PullLoadMoreRecyclerView, written for
// this project.
package com.wuxiaolong.pullloadmorerecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A RecyclerView inside a SwipeRefreshLayout, with a footer text below it. Pulling down asks the
 * listener to refresh. Scrolling down to the last item while nothing is loading shows the footer
 * and asks the listener to load more. setPullLoadMoreCompleted ends both. Callers set the layout
 * manager; load more is detected with a LinearLayoutManager.
 */
public class PullLoadMoreRecyclerView extends LinearLayout {
    public interface PullLoadMoreListener {
        void onRefresh();

        void onLoadMore();
    }

    private final SwipeRefreshLayout mSwipeRefreshLayout;
    private final RecyclerView mRecyclerView;
    private final TextView mFooterView;
    private PullLoadMoreListener mListener;
    private boolean isRefresh = false;
    private boolean isLoadMore = false;

    public PullLoadMoreRecyclerView(Context context) {
        this(context, null);
    }

    public PullLoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mSwipeRefreshLayout = new SwipeRefreshLayout(context);
        mRecyclerView = new RecyclerView(context);
        mSwipeRefreshLayout.addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mSwipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        mFooterView = new TextView(context);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        mFooterView.setPadding(padding, padding, padding, padding);
        mFooterView.setGravity(Gravity.CENTER);
        mFooterView.setVisibility(GONE);
        addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            if (isLoadMore) {
                mSwipeRefreshLayout.setRefreshing(false);
                return;
            }
            isRefresh = true;
            if (mListener != null) mListener.onRefresh();
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy <= 0 || isRefresh || isLoadMore || mListener == null) return;
                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (!(manager instanceof LinearLayoutManager) || adapter == null) return;
                int last = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
                if (last >= 0 && last == adapter.getItemCount() - 1) {
                    isLoadMore = true;
                    mFooterView.setVisibility(VISIBLE);
                    mListener.onLoadMore();
                }
            }
        });
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        mRecyclerView.setAdapter(adapter);
    }

    public void setOnPullLoadMoreListener(PullLoadMoreListener listener) {
        mListener = listener;
    }

    public void setFooterViewText(CharSequence text) {
        mFooterView.setText(text);
    }

    /**
     * Ends a refresh and a load more: the spinner stops and the footer hides.
     */
    public void setPullLoadMoreCompleted() {
        isRefresh = false;
        isLoadMore = false;
        mSwipeRefreshLayout.setRefreshing(false);
        mFooterView.setVisibility(GONE);
    }

    public void scrollToTop() {
        mRecyclerView.scrollToPosition(0);
    }

    public boolean isLoadMore() {
        return isLoadMore;
    }
}
