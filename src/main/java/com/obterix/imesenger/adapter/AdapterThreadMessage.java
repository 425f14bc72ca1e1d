/*
 * Lists message threads from a Realm query, drawing each row with the colors, fonts and images
 * held in ThemeMaster. Display never reads the RealmResults directly: getCount, getItem and
 * getView all use arrFilter. arrFilter is refilled by filterMessage for a prefix search or by
 * changeData for the full list, and each refill is sorted with OtherUntil.arrangementArrayList and
 * followed by notifyDataSetChanged. flagDel switches every row between delete mode, which shows a
 * tick image from each thread's isDel flag, and normal mode, which shows an unread dot. Theme
 * values are applied once per inflated row, while per-thread values are set on every bind.
 */
package com.obterix.imesenger.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.obterix.imesenger.R;
import com.obterix.imesenger.item.ItemThreadMessage;
import com.obterix.imesenger.theme.ThemeMaster;
import com.obterix.imesenger.until.OtherUntil;
import com.obterix.imesenger.until.UntilTextInput;

import io.realm.RealmResults;

import java.util.ArrayList;

public class AdapterThreadMessage extends BaseAdapter {

    private RealmResults<ItemThreadMessage> arrThreadMessage;
    /**
     * Positions from getItem and getView index this list, not arrThreadMessage, so a position is
     * only meaningful for the current filter.
     */
    private ArrayList<ItemThreadMessage> arrFilter;
    private Context context;
    /**
     * Starts false, so rows show the unread dot until setFlagDel(true) is called.
     */
    private boolean flagDel;

    public AdapterThreadMessage(RealmResults<ItemThreadMessage> arrThreadMessage, Context context) {
        this.arrThreadMessage = arrThreadMessage;
        this.context = context;
        // The copy is sorted; filterMessage and changeData sort it again after each refill.
        arrFilter = new ArrayList<>(arrThreadMessage);
        OtherUntil.arrangementArrayList(arrFilter);
    }

    @Override
    public int getCount() {
        return arrFilter.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the filtered list, so the same thread gets a different id
        // after filtering.
        return position;
    }

    @Override
    public ItemThreadMessage getItem(int position) {
        return arrFilter.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final ItemThreadMessage messageItem = getItem(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_thread_message, parent, false);
            viewHolder.imAttach = convertView.findViewById(R.id.imHomeAttach);
            viewHolder.imNew = convertView.findViewById(R.id.imHomeNewMessage);
            viewHolder.imNext = convertView.findViewById(R.id.imNext);
            viewHolder.imDel = convertView.findViewById(R.id.imHomeDelMessage);
            viewHolder.imTitle = convertView.findViewById(R.id.imHomeMessage);
            viewHolder.tvName = convertView.findViewById(R.id.tvHomeName);
            viewHolder.tvContent = convertView.findViewById(R.id.tvHomeContent);
            viewHolder.tvDate = convertView.findViewById(R.id.tvHomeDate);
            viewHolder.viewDivider = convertView.findViewById(R.id.view_divider);
            viewHolder.imBackground = convertView.findViewById(R.id.rl_bg_thread_message);
            // Theme setup runs only for newly inflated rows; recycled rows keep what initView set
            // when they were first built.
            viewHolder.initView();
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // With no photo URI, the theme's img_no_contact image under ThemeMaster.PATH is shown
        // instead.
        if (messageItem.realmGet$uriPhoto().isEmpty()) {
            viewHolder.imTitle.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.homeScreen.itemThreadMessage.img_no_contact));
        } else {
            viewHolder.imTitle.setImageURI(Uri.parse(messageItem.realmGet$uriPhoto()));
        }

        // An empty name falls back to the phone number.
        if (messageItem.realmGet$name().isEmpty()) {
            viewHolder.tvName.setText(messageItem.realmGet$number());
        } else {
            viewHolder.tvName.setText(messageItem.realmGet$name());
        }

        // Any nonzero hasAttach shows the clip; INVISIBLE keeps its space so the layout does not
        // shift.
        if(messageItem.realmGet$hasAttach()==0){
            viewHolder.imAttach.setVisibility(View.INVISIBLE);
        }else{
            viewHolder.imAttach.setVisibility(View.VISIBLE);
        }

        // In delete mode the unread dot is hidden so the tick image takes its place, with ticked
        // or not-ticked chosen per thread from realmGet$isDel.
        if (flagDel) {
            viewHolder.imDel.setVisibility(View.VISIBLE);
            viewHolder.imNew.setVisibility(View.INVISIBLE);
            if (messageItem.realmGet$isDel()) {
                viewHolder.imDel.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.homeScreen.itemThreadMessage.img_ticked));
            } else {
                viewHolder.imDel.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.homeScreen.itemThreadMessage.img_not_tick));
            }
        } else {
            viewHolder.imDel.setVisibility(View.GONE);
            // A read value of 0 marks the thread as unread.
            if (messageItem.realmGet$read() == 0) {
                viewHolder.imNew.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imNew.setVisibility(View.INVISIBLE);
            }
        }
        viewHolder.tvDate.setText(UntilTextInput.timeAgo(messageItem.realmGet$date()));

        // A null body shows no text; an empty body means an MMS.
        if (messageItem.realmGet$body() != null) {
            if (messageItem.realmGet$body().isEmpty()) {
                viewHolder.tvContent.setText("<This is message MMS>");
            } else {
                viewHolder.tvContent.setText(messageItem.realmGet$body());
            }
        } else {
            viewHolder.tvContent.setText("");
        }

        return convertView;
    }

    /**
     * Prefix match: number and name are lowercased, and the caller passes the input lowercased.
     */
    public void filterMessage(String input) {
        arrFilter.clear();
        // An empty input restores every thread.
        if (input.isEmpty()) {
            arrFilter.addAll(arrThreadMessage);
        } else {
            for (int i = 0; i < arrThreadMessage.size(); i++) {
                // regionMatches compares the first input.length() characters and is case
                // sensitive, so input must already be lowercase. For example, "an" matches the
                // name "Anna" (lowered to "anna") but "An" does not, and any input longer than the
                // name or number fails.
                if (arrThreadMessage.get(i).realmGet$number().toLowerCase().regionMatches(0, input, 0, input.length()) ||
                        arrThreadMessage.get(i).realmGet$name().toLowerCase().regionMatches(0, input, 0, input.length())) {
                    arrFilter.add(arrThreadMessage.get(i));
                }
            }
        }
        OtherUntil.arrangementArrayList(arrFilter);
        notifyDataSetChanged();
    }

    /**
     * Drops any filter and rebuilds the list from the current RealmResults.
     */
    public void changeData() {
        arrFilter.clear();
        arrFilter.addAll(arrThreadMessage);
        OtherUntil.arrangementArrayList(arrFilter);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        ImageView imAttach;
        ImageView imNew;
        ImageView imNext;
        ImageView imDel;
        SelectableRoundedImageView imTitle;
        TextView tvName;
        TextView tvContent;
        TextView tvDate;
        View viewDivider;
        ImageView imBackground;


        void initView() {
            // A non-empty background image takes priority; the theme's background color is used
            // only when the image name is empty.
            String bgImage = ThemeMaster.themeMessage.homeScreen.itemThreadMessage.img_bg_message;
            if (bgImage.isEmpty()) {
                String color = ThemeMaster.themeMessage.homeScreen.itemThreadMessage.color_bg_message;
                imBackground.setBackgroundColor(Color.parseColor(color));

            } else {
                imBackground.setImageURI(Uri.parse(ThemeMaster.PATH + bgImage));
            }
            // The unread dot is drawn as a 50 by 50 oval in color_new_messeger, replacing any
            // image in imNew.
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.parseColor(ThemeMaster.themeMessage.homeScreen.itemThreadMessage.color_new_messeger));
            gd.setSize(50, 50);
            gd.setShape(GradientDrawable.OVAL);
            imNew.setImageDrawable(gd);

            imAttach.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.homeScreen.itemThreadMessage.img_icon_attach));
            imNext.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.homeScreen.itemThreadMessage.img_next));

            tvName.setTextColor(Color.parseColor(ThemeMaster.themeMessage.homeScreen.itemThreadMessage.color_name_user));
            tvContent.setTextColor(Color.parseColor(ThemeMaster.themeMessage.homeScreen.itemThreadMessage.color_text_content));
            tvDate.setTextColor(Color.parseColor(ThemeMaster.themeMessage.homeScreen.itemThreadMessage.color_text_date));
            tvDate.setTypeface(ThemeMaster.typeNomal);
            tvName.setTypeface(ThemeMaster.typeBold);
            tvContent.setTypeface(ThemeMaster.typeNomal);
            viewDivider.setBackgroundColor(Color.parseColor(ThemeMaster.themeMessage.homeScreen.itemThreadMessage.color_divider));
        }
    }

    public boolean isFlagDel() {
        return flagDel;
    }

    /**
     * Redraws at once so that every visible row switches between the tick and unread-dot modes.
     */
    public void setFlagDel(boolean flagDel) {
        this.flagDel = flagDel;
        notifyDataSetChanged();
    }




}
