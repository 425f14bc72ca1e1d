/*
 * Shows a list of ItemSound rows, each with a name, a chosen mark and a play/pause button.
 * Pressing play marks only that row as playing, redraws the list and passes the row's id to a
 * MediaPlayMMS instance. The adapter registers itself as that instance's PlayComplete listener, so
 * complete() clears every playing flag and returns all buttons to the play icon. Playing and
 * chosen state is kept on the ItemSound objects in the shared list, not in the row views.
 */
package com.obterix.imesenger.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obterix.imesenger.R;
import com.obterix.imesenger.item.ItemSound;
import com.obterix.imesenger.until.MediaPlayMMS;

import java.util.ArrayList;

public class AdapterSound extends ArrayAdapter<ItemSound> implements MediaPlayMMS.PlayComplete {

    private Context mContext;
    /**
     * This is the same list handed to ArrayAdapter, so flag changes made here are what getView
     * reads on the next redraw.
     */
    private ArrayList<ItemSound> arrSound;
    private MediaPlayMMS mediaPlayMMS;


    public AdapterSound(Context context, int textViewResourceId, ArrayList<ItemSound> arrSound) {
        super(context, textViewResourceId, arrSound);
        mContext = context;
        this.arrSound = arrSound;
        // One player per adapter; passing this makes complete() the callback for when playback
        // finishes.
        this.mediaPlayMMS = new MediaPlayMMS(this);
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_sound, parent, false);
            viewHolder.imChoose = convertView.findViewById(R.id.imChooseSound);
            viewHolder.imPlay = convertView.findViewById(R.id.imPlay);
            viewHolder.tvName = convertView.findViewById(R.id.tvItemSound);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Rows are recycled, so both branches set the icon or visibility; dropping one branch
        // would leave the previous row's state showing.
        if (arrSound.get(position).isChoose()) {
            viewHolder.imChoose.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imChoose.setVisibility(View.GONE);
        }
        viewHolder.tvName.setText(arrSound.get(position).getName());
        if (arrSound.get(position).isPlay()) {
            viewHolder.imPlay.setImageResource(R.drawable.pause);
        } else {
            viewHolder.imPlay.setImageResource(R.drawable.play);
        }
        // A new listener is set on each bind so that it captures this row's position.
        viewHolder.imPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All flags are cleared first so that at most one row shows the pause icon.
                for (ItemSound sound : arrSound) {
                    sound.setPlay(false);
                }
                arrSound.get(position).setPlay(true);
                notifyDataSetChanged();
                mediaPlayMMS.play(mContext,arrSound.get(position).getId());
            }
        });
        return convertView;
    }

    @Override
    public void complete() {
        for (ItemSound sound : arrSound) {
            sound.setPlay(false);
        }
        notifyDataSetChanged();
    }

    private class ViewHolder {
        ImageView imChoose;
        ImageView imPlay;
        TextView tvName;
    }

}
