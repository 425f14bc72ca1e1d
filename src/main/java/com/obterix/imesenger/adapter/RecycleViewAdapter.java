/*
 * Shows the gallery list built by AsyncTackReadGallery. A null entry becomes a header row (view
 * type 0) with camera and gallery buttons, and every other entry becomes a column of one or two
 * images (view type 1). Images are loaded with Glide from their file paths. Clicks from either
 * kind of holder reach ClickItem with the adapter position and a flag.
 */
package com.obterix.imesenger.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.obterix.imesenger.R;
import com.obterix.imesenger.item.ItemGridViewGallery;

import java.io.File;
import java.util.ArrayList;

public class RecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private ArrayList<ItemGridViewGallery> arrRowRecycleView;
    private Context mContext;
    private ClickItem clickItem;

    public interface ClickItem {
        /**
         * isFirst is true for the camera header area or a top image, and false for the gallery
         * header area or a bottom image.
         */
        void clickImage(int position, boolean isFirst);
    }

    public RecycleViewAdapter(Context context, ArrayList<ItemGridViewGallery> arrRowRecycleView, ClickItem clickItem) {
        this.arrRowRecycleView = arrRowRecycleView;
        this.mContext = context;
        this.clickItem = clickItem;
    }


    @Override
    public int getItemViewType(int position) {
        // A null entry means the header row, view type 0.
        return arrRowRecycleView.get(position) == null ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rowRecycleView;
        if (viewType == 1) {
            rowRecycleView = inflater.inflate(R.layout.item_girdview_gallery, parent, false);
            viewHolder = new RecycleViewHolder(rowRecycleView, clickItem, mContext);
        } else {
            rowRecycleView = inflater.inflate(R.layout.header_girdview, parent, false);
            viewHolder = new RecycleViewHeader(rowRecycleView, clickItem);
        }
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header rows need no binding, because their listeners are set in the holder's
        // constructor.
        if (holder instanceof RecycleViewHolder) {
            final RecycleViewHolder viewHolder = (RecycleViewHolder) holder;
            // uriTop is read as a file path, so it must be non-null for every non-header entry.
            Glide.with(mContext).load(Uri.fromFile(new File(arrRowRecycleView.get(position).uriTop))).placeholder(-1).into(viewHolder.getImTop());
            if (arrRowRecycleView.get(position).uriBottom != null) {
                // Recycled holders may have a hidden bottom image, so visibility is reset in both
                // branches.
                viewHolder.getImBottom().setVisibility(View.VISIBLE);
                Glide.with(mContext).load(Uri.fromFile(new File(arrRowRecycleView.get(position).uriBottom))).placeholder(-1).into(viewHolder.getImBottom());
            } else
                viewHolder.getImBottom().setVisibility(View.GONE);
        }
    }


    @Override
    public int getItemCount() {
        return arrRowRecycleView.size();
    }


}
