// Stand-in for RefreshRecyclerView's RecyclerViewManager (space.sye.z.library): sets adapter, layout manager and mode
// on a RefreshRecyclerView.
package space.sye.z.library.manager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import space.sye.z.library.RefreshRecyclerView;

public class RecyclerViewManager {
    private final RecyclerView.Adapter adapter;
    private final RecyclerView.LayoutManager layoutManager;
    private RecyclerMode mode = RecyclerMode.NONE;

    private RecyclerViewManager(RecyclerView.Adapter adapter, RecyclerView.LayoutManager layoutManager) {
        this.adapter = adapter;
        this.layoutManager = layoutManager;
    }

    public static RecyclerViewManager with(RecyclerView.Adapter adapter, RecyclerView.LayoutManager layoutManager) {
        return new RecyclerViewManager(adapter, layoutManager);
    }

    public RecyclerViewManager setMode(RecyclerMode mode) {
        this.mode = mode;
        return this;
    }

    public RefreshRecyclerView into(RefreshRecyclerView view, Context context) {
        view.getRecyclerView().setLayoutManager(layoutManager);
        view.getRecyclerView().setAdapter(adapter);
        // Pulling to refresh is offered only in a mode other than NONE.
        view.setEnabled(mode != RecyclerMode.NONE);
        return view;
    }
}
