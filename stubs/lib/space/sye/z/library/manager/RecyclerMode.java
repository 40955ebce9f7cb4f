// Stand-in for RefreshRecyclerView's RecyclerMode (space.sye.z.library): which pull gestures a RefreshRecyclerView offers.
package space.sye.z.library.manager;

public enum RecyclerMode {
    /** No pull-to-refresh. */
    NONE
}
