// Stand-in for the recyclerview-divider library: an ItemDecoration that leaves a gap of the
// given size between neighbouring items (after every item but the last), along the list's
// orientation; nothing is drawn.
package com.fondesa.recyclerviewdivider;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewDivider extends RecyclerView.ItemDecoration {
    private final int size;

    private RecyclerViewDivider(int size) {
        this.size = size;
    }

    public static Builder with(Context context) {
        return new Builder();
    }

    public void addTo(RecyclerView recyclerView) {
        recyclerView.addItemDecoration(this);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION || position == state.getItemCount() - 1) {
            return;
        }
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof LinearLayoutManager
                && ((LinearLayoutManager) manager).getOrientation() == RecyclerView.HORIZONTAL) {
            outRect.right = size;
        } else {
            outRect.bottom = size;
        }
    }

    public static class Builder {
        private int size;

        public Builder size(int size) {
            this.size = size;
            return this;
        }

        /** Only space is made here, so there is nothing to switch. */
        public Builder asSpace() {
            return this;
        }

        public RecyclerViewDivider build() {
            return new RecyclerViewDivider(size);
        }
    }
}
