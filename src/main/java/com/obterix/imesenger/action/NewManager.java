/*
 * Drives the new-message screen: a comma-separated recipient field, a contact list below it, and a
 * message list for the chosen thread. Contacts load once in the background into AdapterContact;
 * typing in the recipient field filters that list by the entry being typed. When the field loses
 * focus, or a contact is picked, or the user starts typing the message body, requestNumber turns
 * the entries into phone numbers and hands them to ActionManager. If exactly one number results,
 * its stored Realm thread is bound to lvMessage with a change listener. initDataMessage owns
 * attaching and detaching that listener, and onDestroy releases it.
 */
package com.obterix.imesenger.action;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obterix.imesenger.MainActivity;
import com.obterix.imesenger.R;
import com.obterix.imesenger.adapter.AdapterContact;
import com.obterix.imesenger.adapter.AdapterMessage;
import com.obterix.imesenger.item.ItemContact;
import com.obterix.imesenger.item.ItemMessage;
import com.obterix.imesenger.theme.ThemeMaster;
import com.obterix.imesenger.until.UntilTextInput;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;

class NewManager implements View.OnClickListener, AdapterView.OnItemClickListener {

    private EditText edtContact;
    private ListView lvMessage, lvContact;
    private MainActivity activity;
    private Context context;
    private AdapterContact adapterContact;
    private AdapterMessage adapterMessage;
    private RealmResults<ItemMessage> arrMessage;
    /**
     * True exactly while listener is registered on arrMessage; every detach is guarded by it, so
     * it must be kept in step with each add and remove.
     */
    private boolean flagAddListener;
    private RealmChangeListener<RealmResults<ItemMessage>> listener;
    private ActionManager actionManager;

    NewManager(Context context, ActionManager actionManager) {
        this.context = context;
        this.actionManager = actionManager;
        activity = (MainActivity) context;
        initView();
    }

    // Tạo màn hình soạn tin nhắn với 1 số cụ thể

    NewManager(Context context, ActionManager actionManager, String number) {
        this.context = context;
        this.actionManager = actionManager;
        activity = (MainActivity) context;
        initView();
        edtContact.setText((number + ",").trim());
        actionManager.setArrNumber(number);
        // As typing does: the number's thread, if it has one, is shown.
        initDataMessage(activity.realmController.getAllMessageWithThreadId(number));
        // setText above already fired the recipient watcher, which showed the contact list; these
        // two lines switch back to the thread view.
        lvContact.setVisibility(View.GONE);
        lvMessage.setVisibility(View.VISIBLE);
    }

    private void initView() {
        //init header

        edtContact = activity.findViewById(R.id.edtTabNewContact);
        edtContact.setTypeface(ThemeMaster.typeNomal);
        edtContact.setTextColor(Color.parseColor(ThemeMaster.themeMessage.newMessageScreen.color_text_input));
        edtContact.setText("");
        edtContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (lvMessage.getVisibility() == View.VISIBLE) {
                    lvMessage.setVisibility(View.GONE);
                }
                if (lvContact.getVisibility() == View.GONE) {
                    lvContact.setVisibility(View.VISIBLE);
                }
                // The leading comma makes lastIndexOf at least 0, so the filter always gets the
                // text after the last comma, or the whole text if there is none. For example
                // "Anna,Bo" becomes ",Anna,Bo", the last comma is at index 5, and "Bo" is
                // filtered. An empty field filters with "".
                String text = "," + s.toString();
                if (text.lastIndexOf(",") < text.length()) {
                    // Null until the background contact load finishes, so early keystrokes do no
                    // filtering.
                    if (adapterContact != null) {
                        adapterContact.filterContact(text.substring(text.lastIndexOf(",") + 1));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edtContact.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String s = edtContact.getText().toString();
                    // Appends a trailing comma so the last entry is closed. For "Anna" this gives
                    // "Anna,". An empty field has lastIndexOf -1, which equals length - 1, so it
                    // stays empty.
                    if (s.lastIndexOf(",") != s.length() - 1) {
                        s += ",";
                        edtContact.setText(s);
                    }
                    // Drops one leading comma, such as the one left when the field held only ",".
                    // Each setText here also re-runs the recipient watcher, which shows the
                    // contact list again.
                    if (s.length() >= 1) {
                        if (s.substring(0, 1).equals(",")) {
                            edtContact.setText(s.substring(1));
                        }
                    }
                    requestNumber();
                }
            }
        });

        EditText edtText = activity.findViewById(R.id.edtTabText);
        edtText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (lvContact.getVisibility() == View.VISIBLE) {
                    lvContact.setVisibility(View.GONE);
                }
                // requestNumber runs only when the message list switches from hidden to shown, so
                // it happens once on the first keystroke after the contact list was visible, not
                // on every character.
                if (lvMessage.getVisibility() == View.GONE) {
                    lvMessage.setVisibility(View.VISIBLE);
                    requestNumber();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ImageView imAdd = activity.findViewById(R.id.imTabNewContact);
        imAdd.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.newMessageScreen.img_add_contact));
        imAdd.setOnClickListener(this);

        //Init list contact name and list messages
        lvContact = activity.findViewById(R.id.listViewContact);
        lvContact.setOnItemClickListener(this);
        lvMessage = activity.findViewById(R.id.listViewMessage);
        lvMessage.setDividerHeight(0);
        // Contacts are read off the main thread. Until onPostExecute runs, adapterContact is null,
        // so filtering and requestNumber's name lookup are skipped.
        new AsyncTackLoadReadContact(context) {
            @Override
            protected void onPostExecute(ArrayList<ItemContact> itemContacts) {
                super.onPostExecute(itemContacts);
                adapterContact = new AdapterContact(NewManager.this.context, R.layout.item_contact, itemContacts);
                lvContact.setAdapter(adapterContact);
            }
        }.execute();

        // Scrolls to the newest message whenever the bound thread changes, then redraws. It reads
        // arrMessage, the same results it is registered on.
        listener = new RealmChangeListener<RealmResults<ItemMessage>>() {
            @Override
            public void onChange(RealmResults<ItemMessage> element) {
                if (element != null) {
                    if (element.size() > 0) {
                        lvMessage.setSelection(arrMessage.size() - 1);
                    }
                }
                adapterMessage.notifyDataSetChanged();
            }
        };

        //cai dat title va text
        TextView tvTitle = activity.findViewById(R.id.tv_new_title);
        tvTitle.setTextColor(Color.parseColor(ThemeMaster.themeMessage.newMessageScreen.color_tv_title));
        tvTitle.setTypeface(ThemeMaster.typeBold);
        TextView tvCancel = activity.findViewById(R.id.tvTabNewCancel);
        tvCancel.setTextColor(Color.parseColor(ThemeMaster.themeMessage.newMessageScreen.color_tv_cancel));
        tvCancel.setTypeface(ThemeMaster.typeNomal);
        tvCancel.setOnClickListener(this);
        TextView tvTo = activity.findViewById(R.id.tv_new_to);
        tvTo.setTextColor(Color.parseColor(ThemeMaster.themeMessage.newMessageScreen.color_tv_to));
        tvTo.setTypeface(ThemeMaster.typeNomal);

        //cai dat nen
        activity.findViewById(R.id.rl_tab_bottom).setBackgroundColor(Color.parseColor(ThemeMaster.themeMessage.newMessageScreen.color_bg_header_small));
        activity.findViewById(R.id.rlTabTop).setBackgroundColor(Color.parseColor(ThemeMaster.themeMessage.newMessageScreen.color_bg_header));
        activity.findViewById(R.id.view_line_tab_new).setBackgroundColor(Color.parseColor(ThemeMaster.themeMessage.newMessageScreen.color_line));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvTabNewCancel: {
                activity.onBackPressed();
            }
            break;
            case R.id.imTabNewContact: {
                String edt = edtContact.getText().toString();
                // Closes the current entry with a comma before reopening the contact list, unless
                // the field is empty or already ends with one.
                if (!edt.isEmpty() && !edt.substring(edt.length() - 1).equals(",")) {
                    edtContact.setText((edt + ",").trim());
                }
                lvMessage.setVisibility(View.GONE);
                lvContact.setVisibility(View.VISIBLE);
                UntilTextInput.hideKey(activity, edtContact);
            }
            break;
        }
    }

    /**
     * Parses the recipient field one entry at a time by cutting at the first comma. An entry of
     * digits, optionally after a leading "+", is taken as a number. Any other entry is matched by
     * exact name against the adapter's current filtered list, and every match adds its number. For
     * "+123,Anna,", "+123" is added, then "Anna" is looked up. Because end is 4 and the remainder
     * "Anna," has length 5, the loop stops there.
     */
    private void requestNumber() {
        if (edtContact != null) {
            ArrayList<String> arrNumber = new ArrayList<>();
            String s = edtContact.getText().toString();
            if (!s.isEmpty()) {
                // Caps parsing at 100 entries.
                for (int i = 0; i < 100; i++) {
                    // The text after the last comma, if any, is the last entry.
                    int end = s.contains(",") ? s.indexOf(",") : s.length();
                    String sub = s.substring(0, end);
                    String digit = sub.isEmpty() ? "" : sub.substring(0, 1);
                    if (sub.isEmpty()) {
                        // Two commas in a row: an empty entry adds no one.
                    } else if (digit.equals("+") && TextUtils.isDigitsOnly(sub.substring(1)) || TextUtils.isDigitsOnly(sub)) {
                        arrNumber.add(sub);
                    } else if (adapterContact != null) {
                        ArrayList<ItemContact> arrFilter = adapterContact.getArrFilter();
                        for (ItemContact itemContact : arrFilter) {
                            if (sub.equals(itemContact.getName())) {
                                arrNumber.add(itemContact.getNumber());
                            }
                        }
                    }
                    // Nothing after this entry's comma: this was the final entry.
                    if (end >= s.length() - 1) {
                        break;
                    }
                    s = s.substring(end + 1);
                }
            }
            // Thread lookup only applies to a single recipient. Several recipients, or a number
            // with no stored thread, unbind the message list instead.
            if (arrNumber.size() > 0) {
                actionManager.setArrNumber(arrNumber);
                if (arrNumber.size() == 1) {
                    RealmResults<ItemMessage> itemMessages = activity.realmController.getAllMessageWithThreadId(arrNumber.get(0));
                    if (itemMessages != null) {
                        initDataMessage(itemMessages);
                    } else {
                        initDataMessage(null);
                    }
                } else {
                    initDataMessage(null);
                }
            } else {
                // No usable entry leaves ActionManager with no recipients, and the current thread
                // binding is left as it was.
                actionManager.clearArrNumber();
            }
        }
    }

    /**
     * Rebinds lvMessage to the given results, or unbinds it on null. The old listener is always
     * removed before arrMessage is replaced, because flagAddListener tracks the listener on the
     * old results. With no thread, setBackHasSent(true) is reported; with a thread bound, false is
     * reported.
     */
    private void initDataMessage(RealmResults<ItemMessage> itemMessages) {
        if (itemMessages == null) {
            if (flagAddListener) {
                arrMessage.removeChangeListener(listener);
            }
            if (arrMessage != null) {
                arrMessage = null;
            }
            if (adapterMessage != null) {
                adapterMessage = null;
                lvMessage.setAdapter(null);
            }
            flagAddListener = false;
            actionManager.setBackHasSent(true);
        } else {
            if (flagAddListener) {
                arrMessage.removeChangeListener(listener);
            }
            if (arrMessage != null) {
                arrMessage = null;
            }
            arrMessage = itemMessages;
            arrMessage.addChangeListener(listener);
            setAdapterListMessage();
            flagAddListener = true;
            actionManager.setBackHasSent(false);
        }
    }

    private void setAdapterListMessage() {
        adapterMessage = new AdapterMessage(activity, android.R.layout.simple_list_item_1, arrMessage);
        lvMessage.setAdapter(adapterMessage);
    }

    /**
     * Reads every phone row from the contacts provider. A contact with two numbers therefore
     * yields two ItemContact entries with the same name.
     */
    private class AsyncTackLoadReadContact extends AsyncTask<Void, Void, ArrayList<ItemContact>> {
        private Context context;

        AsyncTackLoadReadContact(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<ItemContact> doInBackground(Void... params) {
            ArrayList<ItemContact> arrContact = new ArrayList<>();
            String[] COL = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}; //tên hiển thị - số điện thoại
            Cursor cursor = context.getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, COL, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Column indexes follow COL: 0 is the display name and 1 is the number.
                    String number = cursor.getString(1);
                    // Removes the characters held in the two string resources from each number
                    // before storing it, so numbers match the digit-only form requestNumber
                    // accepts.
                    number = number.replace(context.getResources().getString(R.string.char_special), "");
                    number = number.replace(context.getResources().getString(R.string.char_space), "");
                    arrContact.add(new ItemContact(cursor.getString(0), number));
                }
                cursor.close();
            }
            return arrContact;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = edtContact.getText().toString();
        // Replaces only the entry after the last comma with the picked name. For example "Anna,Bo"
        // becomes "Anna,Bob,". With no comma past index 0, the whole field is replaced, so "Bo"
        // becomes "Bob,".
        if (name.lastIndexOf(",") > 0) {
            name = name.substring(0, name.lastIndexOf(","));
            name = name + "," + adapterContact.getItem(position).getName() + ",";
            edtContact.setText(name);
            edtContact.setSelection(edtContact.length());
        } else {
            edtContact.setText((adapterContact.getItem(position).getName() + ",").trim());
            edtContact.setSelection(edtContact.length());
        }
        requestNumber();
    }

    /**
     * Detaches the thread listener and clears the message list. The contact load task is not
     * touched.
     */
    public void onDestroy() {
        if (adapterMessage != null) {
            adapterMessage = null;
        }
        lvMessage.setAdapter(null);
        if (flagAddListener) {
            arrMessage.removeChangeListener(listener);
        }
    }
}
