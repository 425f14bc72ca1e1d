/*
 * Holds one gallery column of two square image views and reports a tap with the row's position and
 * whether the top image was tapped.
 */
package com.obterix.imesenger.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obterix.imesenger.R;

class RecycleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private RecycleViewAdapter.ClickItem clickItem;
    private ImageView imTop;
    private ImageView imBottom;

    RecycleViewHolder(View itemView, RecycleViewAdapter.ClickItem clickItem, Context context) {
        super(itemView);
        // Each side is half of height_big_media, so two stacked squares together fill that height.
        int sizeImage = (int) (context.getResources().getDimension(R.dimen.height_big_media) / 2);
        // One params object is shared by both images so they always get the same size.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizeImage, sizeImage);
        imTop = itemView.findViewById(R.id.im_item_gallery_top);
        imTop.setOnClickListener(this);

        imBottom = itemView.findViewById(R.id.im_item_gallery_bottom);
        imBottom.setOnClickListener(this);

        imTop.setLayoutParams(params);
        imBottom.setLayoutParams(params);

        this.clickItem = clickItem;
    }

    ImageView getImTop() {
        return imTop;
    }

    ImageView getImBottom() {
        return imBottom;
    }

    @Override
    public void onClick(View view) {
        // Clicks on the top image pass true and clicks on the bottom image pass false; clicks on
        // any other id are ignored.
        switch (view.getId()) {
            case R.id.im_item_gallery_top:
                clickItem.clickImage(getPosition(), true);
                break;
            case R.id.im_item_gallery_bottom:
                clickItem.clickImage(getPosition(), false);
                break;

        }
    }
}
