// Stands in for CarouselView (com.gtomato.android.ui), which no registry serves here: a
// RecyclerView whose CarouselLayoutManager stacks the items on the centre, places them through a
// ViewTransformer, snaps to the nearest item when a scroll ends and reports the centred item.
package com.gtomato.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.gtomato.android.ui.manager.CarouselLayoutManager;

public class CarouselView extends RecyclerView {
    public enum DrawOrder {
        /** The first item is drawn at the back, each later one over it. */
        FirstBack,
        /** The first item is drawn at the front. */
        FirstFront
    }

    public interface ViewTransformer {
        void onAttach(CarouselLayoutManager layoutManager);

        /** position: the item's distance from the centre in items, negative before it. */
        void transform(View view, float position);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(CarouselView carouselView, int position, int adapterPosition, RecyclerView.Adapter adapter);

        void onItemDeselected(CarouselView carouselView, int position, int adapterPosition, RecyclerView.Adapter adapter);
    }

    private final CarouselLayoutManager carouselLayoutManager = new CarouselLayoutManager();
    private OnItemSelectedListener onItemSelectedListener;
    private int selected = NO_POSITION;

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(carouselLayoutManager);
    }

    public void setTransformer(ViewTransformer transformer) {
        carouselLayoutManager.setTransformer(transformer);
    }

    /** The new listener hears of the centred item at the next layout. */
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
        selected = NO_POSITION;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Adapter adapter = getAdapter();
        int position = carouselLayoutManager.getCurrentPosition();
        if (adapter == null || adapter.getItemCount() == 0 || position == selected) return;
        int old = selected;
        selected = position;
        if (onItemSelectedListener == null) return;
        if (old != NO_POSITION && old < adapter.getItemCount()) {
            onItemSelectedListener.onItemDeselected(this, old, old, adapter);
        }
        onItemSelectedListener.onItemSelected(this, position, position, adapter);
    }
}
