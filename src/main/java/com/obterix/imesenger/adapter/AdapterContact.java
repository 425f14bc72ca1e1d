/*
 * Shows contacts as name-and-number rows in a list and narrows them by a search string. The
 * adapter keeps the caller's list as the displayed data and a copy taken at construction as the
 * full set. filterContact refills the displayed list from that copy and notifies the view. Row
 * colours and fonts come from the current theme in ThemeMaster.
 */
package com.obterix.imesenger.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obterix.imesenger.R;
import com.obterix.imesenger.item.ItemContact;
import com.obterix.imesenger.theme.ThemeMaster;

import java.util.ArrayList;
import java.util.Locale;

public class AdapterContact extends ArrayAdapter<ItemContact> {
    private LayoutInflater layoutInflater;
    /**
     * The caller's own list, also handed to ArrayAdapter. getItem, getCount and filtering all work
     * on it directly, so the rows show whatever it holds at that moment.
     */
    private ArrayList<ItemContact> arrContact;
    /**
     * A copy made once in the constructor and the only list filterContact searches. Contacts added
     * to the caller's list afterwards disappear at the next filter unless they are also added
     * here.
     */
    private ArrayList<ItemContact> arrFilter;

    class ViewHolder{
        TextView tvName;
        TextView tvNumber;
    }

    public AdapterContact(Context context, int resource, ArrayList<ItemContact> objects) {
        super(context, resource, objects);
        layoutInflater = LayoutInflater.from(context);
        arrContact = objects;
        arrFilter = new ArrayList<>(objects);
    }

    @Override
    public ItemContact getItem(int position) {
        return arrContact.get(position);
    }

    @Override
    public int getCount() {
        return arrContact.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so after a filter the same id names a different contact.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemContact itemContact = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.item_contact, parent, false);
            viewHolder.tvName = convertView.findViewById(R.id.tvItemContact);
            viewHolder.tvNumber = convertView.findViewById(R.id.tvItemNumber);
            // Theme colours and fonts are set only when a row is inflated, so recycled rows keep
            // the theme they were created with.
            viewHolder.tvName.setTextColor(Color.parseColor(ThemeMaster.themeMessage.newMessageScreen.color_text_name));
            viewHolder.tvNumber.setTextColor(Color.parseColor(ThemeMaster.themeMessage.newMessageScreen.color_text_number));
            viewHolder.tvName.setTypeface(ThemeMaster.typeBold);
            viewHolder.tvNumber.setTypeface(ThemeMaster.typeNomal);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tvName.setText(itemContact.getName());
        viewHolder.tvNumber.setText(itemContact.getNumber());
        return convertView;
    }

    /**
     * Filtering clears and rebuilds the caller's list in place. Entries and charText are
     * lower-cased with the default locale.
     */
    public void filterContact(String charText) {
        // Both sides are lower-cased, so "ann" matches the name "Anna". A number such as "0123"
        // matches "12".
        charText = charText.toLowerCase(Locale.getDefault());
        arrContact.clear();
        if (charText.isEmpty()) {
            arrContact.addAll(arrFilter);
        } else {
            for (ItemContact itemContact : arrFilter) {
                if (itemContact.getNumber().toLowerCase(Locale.getDefault())
                        .contains(charText) || itemContact.getName().toLowerCase(Locale.getDefault())
                        .contains(charText)) {
                    arrContact.add(itemContact);
                }
            }
        }
        notifyDataSetChanged();
    }

    public ArrayList<ItemContact> getArrFilter() {
        return arrFilter;
    }
}
