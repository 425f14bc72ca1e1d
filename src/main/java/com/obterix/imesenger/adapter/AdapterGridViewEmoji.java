/*
 * Shows one image per grid item, loaded with Glide from the item's string; each cell's view is
 * inflated once and reused through a holder kept in its tag.
 */
package com.obterix.imesenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.obterix.imesenger.R;

import java.util.ArrayList;

/**
 * Grid of the stickers of one page; each item is a sticker's file path.
 */
public class AdapterGridViewEmoji extends ArrayAdapter<String> {
    private Context context;

    public AdapterGridViewEmoji(Context context, int resource, ArrayList<String> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled view already carries its holder in its tag, so inflation and findViewById run
        // only for a new cell.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gv_theme_emoji, parent, false);
            viewHolder.imEmoji = convertView.findViewById(R.id.im_item_theme_emoji);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Loading on every bind, reused views included, replaces the image the cell showed for its
        // earlier position.
        Glide.with(context).load(getItem(position)).into(viewHolder.imEmoji);
        return convertView;
    }

    private class ViewHolder {
        ImageView imEmoji;
    }
}
