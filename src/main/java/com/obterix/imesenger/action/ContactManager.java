/*
 * Fills in a contact detail screen inside MainActivity for one message thread and handles its
 * buttons. The constructor reads the thread's number, name and photo from the activity's realm
 * controller, then styles and fills the views from ThemeMaster values. One click listener serves
 * four views: place a call, open or create the phone contact, toggle SMS blocking for the number,
 * and go back. Block state lives in flagBlock and in arrBlock, a working copy of the list saved
 * through ShareController, and each toggle writes the whole list back.
 */
package com.obterix.imesenger.action;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.joooonho.SelectableRoundedImageView;
import com.obterix.imesenger.MainActivity;
import com.obterix.imesenger.R;
import com.obterix.imesenger.item.ItemThreadMessage;
import com.obterix.imesenger.store.share.ShareController;
import com.obterix.imesenger.theme.ThemeMaster;

import java.util.ArrayList;

class ContactManager implements View.OnClickListener{
    private MainActivity activity;
    private ImageView imBlock;
    /**
     * True when the thread's number matches an entry of arrBlock; it decides which switch image is
     * shown and which way the next toggle goes.
     */
    private boolean flagBlock;
    private ShareController shareController;
    /**
     * Working copy of the saved blocked-number list; it is changed in place and then stored whole.
     */
    private ArrayList<String> arrBlock;
    private String uriPhoto;
    private String number;
    private String name;

    /**
     * The context is cast to MainActivity, so any other Activity throws ClassCastException. Name
     * and photo uri are later tested with isEmpty(), so the thread record must give non-null
     * strings.
     */
    ContactManager(Context context, long threadId){
        activity = (MainActivity)context;
        ItemThreadMessage itemThreadMessage = activity.realmController.itemThreadMessage(threadId);
        number = itemThreadMessage.realmGet$number();
        name = itemThreadMessage.realmGet$name();
        uriPhoto = itemThreadMessage.realmGet$uriPhoto();

        // Created before initView because initView reads the saved block list from it.
        shareController = ShareController.init(activity);

        initView();
    }

    private void initView(){
        View viewLine = activity.findViewById(R.id.view_line_contact);
        viewLine.setBackgroundColor(Color.parseColor(ThemeMaster.themeMessage.detailScreen.titleDetailScreen.color_line));

        ImageView imCall = activity.findViewById(R.id.imFragmentContentCall);
        imCall.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.userScreen.img_call));
        imCall.setOnClickListener(this);

        ImageView imInfor = activity.findViewById(R.id.imFragmentContentInfo);
        imInfor.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.userScreen.img_infor));
        imInfor.setOnClickListener(this);

        TextView tvBack = activity.findViewById(R.id.tvTabContactName);
        tvBack.setTextColor(Color.parseColor(ThemeMaster.themeMessage.userScreen.color_tv_back));
        tvBack.setTypeface(ThemeMaster.typeNomal);
        // A thread without a saved name shows its number in the back label instead.
        if(name.isEmpty()) {
            tvBack.setText(number);
        }else tvBack.setText(name);

        ImageView imBack = activity.findViewById(R.id.im_tab_contact_back);
        imBack.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.titleDetailScreen.img_back));


        SelectableRoundedImageView imTitle = activity. findViewById(R.id.imFragmentContact);
        // An empty photo uri shows the theme's placeholder image; otherwise Glide loads the photo
        // asynchronously.
        if(uriPhoto.isEmpty()){
            imTitle.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.userScreen.img_no_contact));
        }else {
            Glide.with(activity).load(Uri.parse(uriPhoto)).into(imTitle);
        }


        TextView tvName = activity.findViewById(R.id.tvFragmentContactName);
        tvName.setTypeface(ThemeMaster.typeBold);
        tvName.setTextColor(Color.parseColor(ThemeMaster.themeMessage.userScreen.color_tv_name));
        tvName.setText(name);

        TextView tvNumber = activity.findViewById(R.id.tvFragmentContactNumber);
        tvNumber.setTypeface(ThemeMaster.typeNomal);
        tvNumber.setTextColor(Color.parseColor(ThemeMaster.themeMessage.userScreen.color_tv_number));
        tvNumber.setText(number);

        TextView tvTabContactName = activity.findViewById(R.id.tv_tab_contact_title);
        tvTabContactName.setTextColor(Color.parseColor(ThemeMaster.themeMessage.userScreen.color_tv_title));
        tvTabContactName.setTypeface(ThemeMaster.typeBold);

        LinearLayout llBack = activity.findViewById(R.id.llTabContactBack);
        llBack.setOnClickListener(this);

        // block sms
        arrBlock = new ArrayList<>();
        // The stored list may be absent; arrBlock then stays empty and the number counts as not
        // blocked.
        if(shareController.getArrSmsBlock() != null){
            arrBlock.addAll(shareController.getArrSmsBlock());
        }
        TextView tvSilent = activity.findViewById(R.id.tv_silent);
        tvSilent.setTextColor(Color.parseColor(ThemeMaster.themeMessage.userScreen.color_silent));
        imBlock = activity.findViewById(R.id.im_silent);

        imBlock.setOnClickListener(this);

        for(String item : arrBlock){
            // PhoneNumberUtils.compare is used instead of equals, so a number stored with
            // different formatting can still match the thread's number.
            if(PhoneNumberUtils.compare(item, number)) {
                flagBlock = true;
                break;
            }
        }

        // Runs after the scan so the switch image reflects the flag that was just found.
        setImageBlockSms();

        RelativeLayout rlInfo = activity.findViewById(R.id.rl_bg_info);
        rlInfo.setBackgroundColor(Color.parseColor(ThemeMaster.themeMessage.userScreen.color_bg_detail));

        RelativeLayout rlSilent = activity.findViewById(R.id.rl_bg_silent);
        rlSilent.setBackgroundColor(Color.parseColor(ThemeMaster.themeMessage.userScreen.color_bg_detail));
    }

    private void setImageBlockSms(){
        if(flagBlock) {
            imBlock.setImageResource(R.drawable.switch_on);
        }else imBlock.setImageResource(R.drawable.switch_off);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imFragmentContentCall:
                try {
                    // The call is placed only when there is a number and CALL_PHONE is already
                    // granted; otherwise the tap does nothing, and no permission is requested
                    // here.
                    if (!number.isEmpty() && ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        // Uri.encode escapes characters such as '#' so they stay part of the
                        // dialled number and are not read as URI syntax.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number)));
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    Toast.makeText(activity, "Call fail...", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.imFragmentContentInfo:
                // A non-empty name is taken to mean a saved contact, so it is looked up by number
                // and opened for editing; an unnamed thread opens the create-contact flow instead.
                if (!name.isEmpty()) {
                    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                    Cursor cursor = activity. getContentResolver().query(uri, null, null, null, null);

                    if (cursor != null) {
                        // the contact may no longer exist
                        if (!cursor.moveToFirst()) {
                            cursor.close();
                            break;
                        }
                        // The lookup row's _ID and LOOKUP_KEY are combined into a lookup URI,
                        // which the contacts editor can resolve even if the row id has changed.
                        long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
                        cursor.close();
                        Intent intent = new Intent(Intent.ACTION_EDIT);
                        intent.setDataAndType(ContactsContract.Contacts.getLookupUri(id, lookupKey), ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                        // Asks the contacts editor to close after saving, so the user returns to
                        // this screen.
                        intent.putExtra("finishActivityOnSaveCompleted", true);
                        activity. startActivity(intent);
                    }
                }else {
                    // create new contact
                    Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + number));
                    // Asks the contacts app to go straight to the create form rather than showing
                    // a picker.
                    intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
                    intent.putExtra("finishActivityOnSaveCompleted", true);
                    activity. startActivity(intent);
                }
                break;
            case R.id.im_silent:
                // The flag flips first, then the image, then the list. Turning blocking off
                // removes only the first matching entry; for example, with ["A", number, "B"] it
                // removes index 1 and stops. Turning it on appends the raw number.
                flagBlock = !flagBlock;
                setImageBlockSms();
                if(!flagBlock){
                    for(int i =0; i<arrBlock.size(); ++i){
                        if(PhoneNumberUtils.compare(arrBlock.get(i),number)){
                            arrBlock.remove(i);
                            break;
                        }
                    }
                }else {
                    arrBlock.add(number);
                }
                // The full list is saved on every toggle, so the stored copy always equals
                // arrBlock.
                shareController.putArrSmsBlock(arrBlock);
                break;
            case R.id.llTabContactBack:
                activity. onBackPressed();
                break;
        }
    }
}
