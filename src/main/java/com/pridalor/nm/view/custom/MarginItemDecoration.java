/*
 * Gives each item half the margin on each side, so two neighbours add up to one full margin, while
 * the first and last items get the full margin on their outer side.
 */
package com.pridalor.nm.view.custom;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing between the cells of a horizontal media row, and the same space at both ends.
 */
public class MarginItemDecoration extends RecyclerView.ItemDecoration {
    private static final float MARGIN_DP = 8f;

    private final int margin;

    public MarginItemDecoration(Context context) {
        // 8 dp converted to pixels once; at a density of 2.0 this is 16 px, so inner half gaps are
        // 8 px.
        margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_DP,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.left = position == 0 ? margin : margin / 2;
        // A single item is both first and last and gets the full margin on both sides.
        outRect.right = position == state.getItemCount() - 1 ? margin : margin / 2;
    }
}
