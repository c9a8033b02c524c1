package com.nornerex.alminav.billingv4.skulist;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nornerex.alminav.billingv4.skulist.row.RowDataProvider;
import com.nornerex.alminav.billingv4.skulist.row.SkuRowData;

/**
 * Spaces the rows of the purchase list as cards: headerGap (dp) above the first row of each group
 * (a row whose type differs from the one before) and below the last row, rowGap (dp) between rows
 * of a group.
 */
public class CardsWithHeadersDecoration extends RecyclerView.ItemDecoration {
    private final RowDataProvider mRowDataProvider;
    private final int mHeaderGap;
    private final int mRowGap;

    public CardsWithHeadersDecoration(RowDataProvider rowDataProvider, int headerGap, int rowGap) {
        mRowDataProvider = rowDataProvider;
        mHeaderGap = headerGap;
        mRowGap = rowGap;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        final float density = view.getResources().getDisplayMetrics().density;
        final int position = parent.getChildAdapterPosition(view);
        final SkuRowData data = mRowDataProvider.getData(position);
        final SkuRowData previous = mRowDataProvider.getData(position - 1);
        if (data == null) {
            return;
        }
        if (previous == null || previous.getRowType() != data.getRowType()) {
            outRect.top = Math.round(mHeaderGap * density);
        }
        outRect.bottom = Math.round((position == state.getItemCount() - 1 ? mHeaderGap : mRowGap) * density);
    }
}
