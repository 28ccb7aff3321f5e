// Stands in for CarouselView's layout manager (com.gtomato.android.ui), which no registry serves
// here. Every item is laid out on the centre of the view; the transformer then moves each by its
// distance from the centre item (without one, items sit side by side). Scrolling moves the centre
// by one item per item width, and a finished scroll snaps to the nearest item.
package com.gtomato.android.ui.manager;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.gtomato.android.ui.widget.CarouselView;
import java.util.ArrayList;
import java.util.List;

public class CarouselLayoutManager extends RecyclerView.LayoutManager {
    /** Items laid out before and after the centre one. */
    private static final int BEFORE = 6;
    private static final int AFTER = 2;

    private CarouselView.DrawOrder drawOrder = CarouselView.DrawOrder.FirstBack;
    private CarouselView.ViewTransformer transformer;
    private float offset;
    private int pendingPosition = RecyclerView.NO_POSITION;
    private int itemWidth;

    public CarouselView.DrawOrder getDrawOrder() {
        return drawOrder;
    }

    public void setDrawOrder(CarouselView.DrawOrder drawOrder) {
        this.drawOrder = drawOrder;
        requestLayout();
    }

    public void setTransformer(CarouselView.ViewTransformer transformer) {
        this.transformer = transformer;
        if (transformer != null) transformer.onAttach(this);
        requestLayout();
    }

    /** The adapter position of the item nearest the centre. */
    public int getCurrentPosition() {
        return Math.round(offset);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Jumps at the next layout with no animation, unlike the library, which scrolls there
        // smoothly.
        scrollToPosition(position);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (count == 0) {
            offset = 0;
            return;
        }
        if (pendingPosition != RecyclerView.NO_POSITION) {
            offset = pendingPosition;
            pendingPosition = RecyclerView.NO_POSITION;
        }
        offset = Math.max(0, Math.min(count - 1, offset));
        layoutItems(recycler, count);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        if (count == 0 || itemWidth == 0) return 0;
        float next = Math.max(0, Math.min(count - 1, offset + dx / (float) itemWidth));
        int consumed = Math.round((next - offset) * itemWidth);
        offset = next;
        detachAndScrapAttachedViews(recycler);
        layoutItems(recycler, count);
        List<RecyclerView.ViewHolder> unused = new ArrayList<>(recycler.getScrapList());
        for (RecyclerView.ViewHolder holder : unused) removeAndRecycleView(holder.itemView, recycler);
        return consumed;
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state == RecyclerView.SCROLL_STATE_IDLE && offset != Math.round(offset)) {
            offset = Math.round(offset);
            requestLayout();
        }
    }

    private void layoutItems(RecyclerView.Recycler recycler, int count) {
        int first = Math.max(0, (int) Math.floor(offset) - BEFORE);
        int last = Math.min(count - 1, (int) Math.ceil(offset) + AFTER);
        boolean firstBack = drawOrder == CarouselView.DrawOrder.FirstBack;
        for (int n = 0; n <= last - first; n++) {
            int i = firstBack ? first + n : last - n;
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int w = getDecoratedMeasuredWidth(view);
            int h = getDecoratedMeasuredHeight(view);
            if (w > 0) itemWidth = w;
            int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - w) / 2;
            int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - h) / 2;
            layoutDecorated(view, left, top, left + w, top + h);
            float position = i - offset;
            if (transformer != null) {
                transformer.transform(view, position);
            } else {
                view.setTranslationX(position * w);
            }
        }
    }
}
