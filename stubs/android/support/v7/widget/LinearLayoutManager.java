// Stands in for the Android support library's LinearLayoutManager, which Maven Central does not
// serve. It places the RecyclerView's rows through their real positions and scroll offset.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null)
            recyclerView.scrollToRow(position);
    }

    // The first row whose top and bottom both lie within the list's visible part.
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null)
            return RecyclerView.NO_POSITION;
        int top = recyclerView.getScrollY() + recyclerView.getPaddingTop();
        int bottom = recyclerView.getScrollY() + recyclerView.getHeight() - recyclerView.getPaddingBottom();
        int offset = recyclerView.rows.getTop();
        for (int i = 0, count = recyclerView.rows.getChildCount(); i < count; i++) {
            View row = recyclerView.rows.getChildAt(i);
            if (offset + row.getTop() >= top  &&  offset + row.getBottom() <= bottom)
                return i;
        }
        return RecyclerView.NO_POSITION;
    }
}
