/*
 * Builds the list of notification sounds and keeps the stored sound choice in step with it. The
 * rows are the bundled raw sounds plus a final "Default" row. The row whose id matches the stored
 * sound id starts checked, and the list is bound to the activity's lvSound view. A tap stores that
 * row's id and moves the single check mark to it. The same arrSound list backs both the adapter
 * and the click handler, so the handler's positions index straight into it.
 */
package com.obterix.imesenger.action;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obterix.imesenger.MainActivity;
import com.obterix.imesenger.R;
import com.obterix.imesenger.constant.Constant;
import com.obterix.imesenger.adapter.AdapterSound;
import com.obterix.imesenger.item.ItemSound;
import com.obterix.imesenger.store.share.ShareController;

import java.util.ArrayList;

class SoundManager implements AdapterView.OnItemClickListener {
    private Context context;
    private ShareController shareController;
    private AdapterSound adapterSound;
    /**
     * Shared with the adapter; clicks and initial selection both mutate these items in place.
     */
    private ArrayList<ItemSound> arrSound;
    private MainActivity activity;

    SoundManager(Context context) {
        this.context = context;
        // The context must be a MainActivity, otherwise this cast throws ClassCastException.
        activity = (MainActivity) context;
        shareController = ShareController.init(activity);
        // Runs from the constructor, so the activity's layout must already contain lvSound or
        // setAdapter fails on a null view.
        initView();
    }

    private void initView() {
        arrSound = new ArrayList<>();
        arrSound.addAll(listRaw());
        // "Default" carries SOUND_DEFAULT, after the raw sounds, so it is always the last
        // row.
        ItemSound sound = new ItemSound("Default", Constant.SOUND_DEFAULT, false, false);
        arrSound.add(sound);
        //set choose
        int idSound = shareController.getIdSound();
        // With -1 the search is skipped, and with an id matching no row nothing is found, so
        // either way no row starts checked; break keeps it to the first match.
        if (idSound != -1) {
            for (ItemSound i : arrSound) {
                if (i.getId() == idSound) {
                    i.setChoose(true);
                    break;
                }
            }
        }

        ListView lvSound = activity.findViewById(R.id.lvSound);
        // The adapter gets the same list object, so the flag changes in onItemClick show up after
        // notifyDataSetChanged.
        adapterSound = new AdapterSound(context, R.layout.item_list_sound, arrSound);
        lvSound.setAdapter(adapterSound);
        lvSound.setOnItemClickListener(this);
        lvSound.setDividerHeight(0);

    }

    /**
     * Returns a fresh list each call; the order here is the display order, and each id is the raw
     * resource id that gets stored and later matched against getIdSound.
     */
    private ArrayList<ItemSound> listRaw() {
        ArrayList<ItemSound> arrSound = new ArrayList<>();
        arrSound.add(new ItemSound("bang bang", R.raw.bang_bang, false, false));
        arrSound.add(new ItemSound("bird", R.raw.bird, false, false));
        arrSound.add(new ItemSound("blut blut", R.raw.blut_blut, false, false));
        arrSound.add(new ItemSound("chic chic chic", R.raw.chic_chic_chic, false, false));
        arrSound.add(new ItemSound("crank", R.raw.crank, false, false));
        arrSound.add(new ItemSound("discreet tone", R.raw.discreet_tone, false, false));
        arrSound.add(new ItemSound("excelet tone", R.raw.excelet_tone, false, false));
        arrSound.add(new ItemSound("fiyya", R.raw.fiyya, false, false));
        arrSound.add(new ItemSound("fly fly", R.raw.fly_fly, false, false));
        arrSound.add(new ItemSound("ice cream", R.raw.ice_cream, false, false));
        arrSound.add(new ItemSound("imessage", R.raw.imessage, false, false));
        arrSound.add(new ItemSound("iphone new", R.raw.iphone_new, false, false));
        arrSound.add(new ItemSound("ken", R.raw.ken, false, false));
        arrSound.add(new ItemSound("message", R.raw.message, false, false));
        arrSound.add(new ItemSound("messenger", R.raw.messenger, false, false));
        arrSound.add(new ItemSound("number one", R.raw.number_one, false, false));
        arrSound.add(new ItemSound("old nokia", R.raw.old_nokia, false, false));
        arrSound.add(new ItemSound("one piece", R.raw.one_piece, false, false));
        arrSound.add(new ItemSound("ping ping", R.raw.ping_ping, false, false));
        arrSound.add(new ItemSound("pop pop", R.raw.pop_pop, false, false));
        arrSound.add(new ItemSound("ring", R.raw.ring, false, false));
        arrSound.add(new ItemSound("samsung tone", R.raw.samsung_tone, false, false));
        arrSound.add(new ItemSound("sound", R.raw.sound, false, false));
        arrSound.add(new ItemSound("spectrum iphone", R.raw.spectrum_iphone, false, false));
        arrSound.add(new ItemSound("text message", R.raw.text_message, false, false));
        arrSound.add(new ItemSound("windows", R.raw.windows, false, false));
        return arrSound;

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id is persisted first, e.g. tapping position 0 stores R.raw.bang_bang; position maps
        // directly to arrSound because the adapter has no extra rows.
        shareController.putIdSound(arrSound.get(position).getId());
        // Clearing every flag before setting one keeps exactly one checked row.
        for (ItemSound i : arrSound) {
            i.setChoose(false);
        }
        arrSound.get(position).setChoose(true);
        adapterSound.notifyDataSetChanged();
    }
}
