/*
 * Looks up the views of one SKU row once and reports clicks on its button to the given listener,
 * which maps the position back to the row's data.
 */
package com.nornerex.alminav.billingv4.skulist.row;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornerex.alminav.R;

/**
 * Views of one SKU row (layout sku_details_row); a click on its button is reported with the row's
 * position.
 */
public final class RowViewHolder extends RecyclerView.ViewHolder {
    public final TextView title;
    public final TextView price;
    public final TextView description;
    public final Button button;
    public final ImageView skuIcon;

    public interface OnButtonClickListener {
        void onButtonClicked(int position);
    }

    public RowViewHolder(final View itemView, final OnButtonClickListener clickListener) {
        super(itemView);
        title = itemView.findViewById(R.id.sku_title);
        price = itemView.findViewById(R.id.sku_price);
        description = itemView.findViewById(R.id.sku_description);
        skuIcon = itemView.findViewById(R.id.sku_icon);
        button = itemView.findViewById(R.id.sku_button);
        // One listener per holder; the position is read at click time, so a recycled holder
        // reports its current row, or -1 (NO_POSITION) while it has none.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onButtonClicked(getAdapterPosition());
            }
        });
    }
}
