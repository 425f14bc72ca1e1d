/*
 * Holds the gallery header row and reports taps on its camera area with isFirst true and taps on
 * its gallery area with false, each with the row's position.
 */
package com.obterix.imesenger.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.obterix.imesenger.R;

class RecycleViewHeader extends RecyclerView.ViewHolder implements View.OnClickListener {

    private RecycleViewAdapter.ClickItem clickItem;

    RecycleViewHeader(View itemView, RecycleViewAdapter.ClickItem clickItem) {
        super(itemView);
        this.clickItem = clickItem;
        RelativeLayout rlCamera = itemView.findViewById(R.id.rl_header_camera);
        rlCamera.setOnClickListener(this);
        RelativeLayout rlGallery = itemView.findViewById(R.id.rl_header_gallery);
        rlGallery.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // The gallery layout is the only other view given this listener, so it takes the default
        // branch.
        switch (view.getId()) {
            case R.id.rl_header_camera:
                clickItem.clickImage(getPosition(), true);
                break;
            default:
                clickItem.clickImage(getPosition(), false);
        }
    }
}
