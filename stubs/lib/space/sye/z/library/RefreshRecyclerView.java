// Stand-in for RefreshRecyclerView (space.sye.z.library): a support RecyclerView inside a support SwipeRefreshLayout,
// set up by RecyclerViewManager; onRefreshCompleted ends the refresh indicator.
package space.sye.z.library;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class RefreshRecyclerView extends SwipeRefreshLayout {
    private final RecyclerView recyclerView;

    public RefreshRecyclerView(Context context) {
        this(context, null);
    }

    public RefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void onRefreshCompleted() {
        setRefreshing(false);
    }
}
