// Stands in for the Android support library's RecyclerView, which Maven Central does not serve.
// A vertical scrolling list: one row per adapter item, created and bound by the adapter, stacked
// in a LinearLayout inside a ScrollView.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;
    final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private int pendingScrollPosition = NO_POSITION;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    // The list's size comes from its parent, never from its rows, so there is nothing to change.
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layout.recyclerView = this;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null)
            this.adapter.recyclerView = null;
        this.adapter = adapter;
        holders.clear();
        rows.removeAllViews();
        if (adapter != null)
            adapter.recyclerView = this;
        bindRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    // Keeps one row per item: missing rows are created, extra rows removed, and every row rebound.
    @SuppressWarnings("unchecked")
    void bindRows() {
        int count = adapter != null ? adapter.getItemCount() : 0;
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            rows.removeViewAt(rows.getChildCount() - 1);
        }
        for (int i = 0; i < count; i++) {
            if (i == holders.size()) {
                // viewType is always 0. The library passes getItemViewType, which this Adapter
                // lacks.
                ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
                holders.add(holder);
                // Each item keeps its own row; none are recycled, unlike the library.
                rows.addView(holder.itemView);
            }
            ViewHolder holder = holders.get(i);
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
    }

    // Scrolls the row to the top, or as near as the list allows; before layout, once laid out.
    void scrollToRow(int position) {
        if (isLaidOut()  &&  !isLayoutRequested())
            scrollToLaidOutRow(position);
        else
            pendingScrollPosition = position;
    }

    private void scrollToLaidOutRow(int position) {
        if (position >= 0  &&  position < rows.getChildCount())
            scrollTo(0, rows.getTop() + rows.getChildAt(position).getTop());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollPosition != NO_POSITION) {
            scrollToLaidOutRow(pendingScrollPosition);
            pendingScrollPosition = NO_POSITION;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            // This rebinds at once, where the library rebinds on its next layout pass.
            if (recyclerView != null)
                recyclerView.bindRows();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
