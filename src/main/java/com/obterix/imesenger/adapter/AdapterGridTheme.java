/*
 * Fills a grid with theme thumbnails, each in a cell sized for three columns. A cell shows either
 * a built-in drawable or a thumbnail loaded by Glide. It adds a check mark when the theme is
 * chosen and a badge unless the theme is already paid for.
 */
package com.obterix.imesenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.obterix.imesenger.R;
import com.obterix.imesenger.item.ItemTheme;

import java.util.List;

public class AdapterGridTheme extends ArrayAdapter<ItemTheme> {
    private Context context;

    public AdapterGridTheme(Context context, int resource, List<ItemTheme> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        ItemTheme itemTheme = getItem(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gv_theme_buy, parent, false);
            viewHolder.rl = convertView.findViewById(R.id.rl_item_theme_buy);
            viewHolder.imTheme = convertView.findViewById(R.id.im_item_theme_buy);
            viewHolder.imChoose = convertView.findViewById(R.id.imChoose);
            viewHolder.imCrazy = convertView.findViewById(R.id.im_item_theme_crazy);
            // three columns, thumbnail ratio 300x533
            final float w = (context.getResources().getDisplayMetrics().widthPixels
                    - 6 * context.getResources().getDimension(R.dimen._5dp)) / 3;
            // With a 1080 px screen and _5dp at 15 px, w = (1080 − 90) ÷ 3 = 330, and the height
            // is 533 × 330 ÷ 300 = 586 after truncation. This runs only on inflation, so a width
            // change needs new views.
            RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams((int) w, (int) (533 * w / 300));
            viewHolder.rl.setLayoutParams(params);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A null item leaves whatever the recycled cell showed before.
        if (itemTheme != null) {
            // A non-zero idImageDefault is a drawable resource id. 0 is never a valid id and means
            // the thumbnail comes from imageThumbTheme instead.
            if (itemTheme.idImageDefault != 0) {
                // A load still pending for the recycled cell would overwrite the drawable.
                Glide.clear(viewHolder.imTheme);
                viewHolder.imTheme.setImageResource(itemTheme.idImageDefault);
            } else {
                Glide.with(context).load(itemTheme.imageThumbTheme).placeholder(-1).into(viewHolder.imTheme);
            }
            if (itemTheme.choose) {
                viewHolder.imChoose.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imChoose.setVisibility(View.GONE);
            }
            // There is no badge when the theme is paid for. Otherwise isBuy picks the pay badge,
            // and anything else picks the free one.
            if (itemTheme.hasPay) {
                viewHolder.imCrazy.setVisibility(View.GONE);
            } else {
                viewHolder.imCrazy.setVisibility(View.VISIBLE);
                if (itemTheme.isBuy) {
                    viewHolder.imCrazy.setImageResource(R.drawable.pay);
                } else {
                    viewHolder.imCrazy.setImageResource(R.drawable.free_theme);
                }
            }
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView imTheme, imChoose, imCrazy;
        RelativeLayout rl;
    }
}
