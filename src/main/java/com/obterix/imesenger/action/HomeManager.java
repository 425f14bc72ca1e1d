/*
 * Drives the home screen's thread list. It themes the header, search box and bottom bar from
 * ThemeMaster, binds a live Realm query of all threads to AdapterThreadMessage, and lets the user
 * open, search, swipe-delete or multi-select threads. The constructor must run initView first,
 * because setListener attaches the adapter to the list view that initView finds, and initDialog's
 * callback uses both. Selection is stored in Realm as each thread's isDel flag, written through
 * realmController.changeIsDel. posDelMessage tells the shared confirmation dialog whether to
 * delete one swiped row or every flagged thread, and onDestroy must be called to detach the Realm
 * change listener.
 */
package com.obterix.imesenger.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.obterix.imesenger.MainActivity;
import com.obterix.imesenger.R;
import com.obterix.imesenger.adapter.AdapterThreadMessage;
import com.obterix.imesenger.asynctask.DelMessage;
import com.obterix.imesenger.custom.dialog.DialogDelMessage;
import com.obterix.imesenger.item.ItemThreadMessage;
import com.obterix.imesenger.theme.ThemeMaster;
import com.obterix.imesenger.until.NinePatchBitmapFactory;
import com.obterix.imesenger.until.OtherUntil;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import static com.obterix.imesenger.theme.ThemeMaster.PATH;
import static com.obterix.imesenger.theme.ThemeMaster.themeMessage;
import static com.obterix.imesenger.theme.ThemeMaster.typeBold;
import static com.obterix.imesenger.theme.ThemeMaster.typeNomal;

/**
 * Handles clicks on the header and bottom-bar views and taps on rows of the thread list.
 */
class HomeManager implements View.OnClickListener, AdapterView.OnItemClickListener {
    private MainActivity activity;
    private AdapterThreadMessage adapterThreadMessage;
    private SwipeMenuListView lvMessage;
    private TextView tvEdit, tvDel;
    private RelativeLayout rlDel;
    private ActionManager actionManager;
    private EditText edtSearch;
    /**
     * Live query of all threads. Every isDel scan in this class walks these results, and the
     * listener below refreshes the adapter whenever they change.
     */
    private RealmResults<ItemThreadMessage> realmResults;
    private RealmChangeListener<RealmResults<ItemThreadMessage>> listener;
    /**
     * Marks a multi-select delete in posDelMessage. A swipe stores a row position in its place, so
     * the dialog can tell the two cases apart.
     */
    private final int PICK_MULTI_MESSAGE = -1;
    private DialogDelMessage dialogDelMessage;
    /**
     * Holds either the row picked from a swipe menu or PICK_MULTI_MESSAGE. It is read only when
     * the dialog confirms deletion.
     */
    private int posDelMessage;

    HomeManager(Context context, ActionManager actionManager) {
        activity = (MainActivity) context;
        this.actionManager = actionManager;
        initView();
        setListener();
        initDialog();
    }

    /**
     * Registers the change listener on the same results the adapter is built over, so later Realm
     * updates reach adapterThreadMessage.changeData.
     */
    private void setListener() {
        realmResults = activity.realmController.getAllThreadMessage();
        listener = new RealmChangeListener<RealmResults<ItemThreadMessage>>() {
            @Override
            public void onChange(RealmResults<ItemThreadMessage> element) {
                adapterThreadMessage.changeData();
            }
        };
        realmResults.addChangeListener(listener);
        adapterThreadMessage = new AdapterThreadMessage(realmResults, activity);
        lvMessage.setAdapter(adapterThreadMessage);
        // Position 0 is the search header added in initView, so selecting position 1 scrolls the
        // search field out of view at start.
        lvMessage.setSelection(1);
    }

    private void initView() {
        View viewLine = activity.findViewById(R.id.view_line_home);
        viewLine.setBackgroundColor(Color.parseColor(ThemeMaster.themeMessage.homeScreen.titleHome.color_line));

        ImageView imNewSms = activity.findViewById(R.id.imTabNewSms);
        imNewSms.setImageURI(Uri.parse(PATH + themeMessage.homeScreen.titleHome.img_new_messger));
        imNewSms.setOnClickListener(this);
        ImageView imSetting = activity.findViewById(R.id.imTabSetting);
        imSetting.setImageURI(Uri.parse(PATH + themeMessage.homeScreen.titleHome.img_setting));
        imSetting.setOnClickListener(this);

        lvMessage = activity.findViewById(R.id.lvFragmentHome);
        // The search field lives in this header row. The header shifts every data row down by one,
        // which onItemClick undoes by subtracting 1.
        View viewHeader = LayoutInflater.from(activity).inflate(R.layout.header_view, null);
        lvMessage.addHeaderView(viewHeader);
        lvMessage.setDividerHeight(0);
        lvMessage.setOnItemClickListener(this);

        // Each swipe menu gets a single item, so onMenuItemClick can only see index 0. The item's
        // width, colours and label come from dimension resources and the theme.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(
                        activity.getApplicationContext());
                openItem.setBackground(new ColorDrawable(Color.parseColor(themeMessage.homeScreen.itemThreadMessage.color_bg_del)));
                openItem.setWidth((int) activity.getResources().getDimension(R.dimen.height_tab));
                openItem.setTitle("Delete");
                openItem.setTitleSize(13);
                openItem.setTitleColor(Color.parseColor(themeMessage.homeScreen.itemThreadMessage.color_text_del));
                menu.addMenuItem(openItem);
            }
        };
        lvMessage.setMenuCreator(creator);
        lvMessage.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // The only menu item is Delete, so the row is remembered and deletion
                        // waits for the dialog's answer.
                        posDelMessage = position;
                        dialogDelMessage.show();
                        break;
                }
                return false;
            }
        });

        LinearLayout llSearch = activity.findViewById(R.id.ll_search);
        llSearch.setBackgroundColor(Color.parseColor(themeMessage.homeScreen.searchHome.color_bg_search));
        edtSearch = viewHeader.findViewById(R.id.edtFragmentHomeSearch);
        edtSearch.setTypeface(typeNomal);
        edtSearch.setHintTextColor(Color.parseColor(themeMessage.homeScreen.searchHome.color_text_hint));
        edtSearch.setTextColor(Color.parseColor(themeMessage.homeScreen.searchHome.color_text_input));

        // An empty image name falls back to a rounded rectangle in the theme colour. Otherwise the
        // named file under PATH is decoded and wrapped as a nine-patch drawable. On IOException
        // the stack trace is printed and the field keeps its default background.
        if (themeMessage.homeScreen.searchHome.img_bg_search_box.isEmpty()) {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.parseColor(themeMessage.homeScreen.searchHome.color_bg_search_box));
            gd.setCornerRadius(activity.getResources().getDimension(R.dimen.radius_search));
            gd.setShape(GradientDrawable.RECTANGLE);
            edtSearch.setBackground(gd);
        } else {
            InputStream is;
            try {
                is = new FileInputStream(PATH + themeMessage.homeScreen.searchHome.img_bg_search_box);
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                NinePatchDrawable drawable = NinePatchBitmapFactory.createNinePatchDrawable(activity.getResources(), bitmap);
                is.close();
                edtSearch.setBackground(drawable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-filters the list with the text lowercased in the default
                // locale, so typing "HeLLo" hands "hello" to the adapter.
                String charText = s.toString();
                adapterThreadMessage.filterMessage(charText.toLowerCase(Locale.getDefault()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        edtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Text starts at the left edge while the user types and is centred when the field
                // loses focus.
                if (hasFocus) {
                    edtSearch.setGravity(Gravity.START);
                } else {
                    edtSearch.setGravity(Gravity.CENTER_HORIZONTAL);
                }
            }
        });

        tvEdit = activity.findViewById(R.id.tvTabEdit);
        tvEdit.setTypeface(typeNomal);
        tvEdit.setTextColor(Color.parseColor(themeMessage.homeScreen.titleHome.color_tv_edit_cancel));
        tvEdit.setOnClickListener(this);
        TextView tvTitle = activity.findViewById(R.id.tvTabTitle);
        tvTitle.setTypeface(typeBold);
        tvTitle.setTextColor(Color.parseColor(themeMessage.homeScreen.titleHome.color_tv_title));

        rlDel = activity.findViewById(R.id.rlHomeCancel);
        rlDel.setBackgroundColor(Color.parseColor(themeMessage.homeScreen.bottomBar.color_bottom_bar));
        tvDel = activity.findViewById(R.id.tvHomeDel);
        tvDel.setTypeface(typeNomal);
        tvDel.setTextColor(Color.parseColor(ThemeMaster.themeMessage.homeScreen.bottomBar.color_text));
        tvDel.setOnClickListener(this);
        TextView tvAll = activity.findViewById(R.id.tvHomeAll);
        tvAll.setTypeface(typeNomal);
        tvAll.setTextColor(Color.parseColor(ThemeMaster.themeMessage.homeScreen.bottomBar.color_text));
        tvAll.setOnClickListener(this);
    }

    /**
     * The callback's flag chooses the path. true clears every isDel mark without deleting
     * anything. false collects thread ids and starts DelMessage with them, but only if
     * OtherUntil.checkDefaultApp passes. Both paths first hide the bottom bar through
     * delMessageComplete and end with adapter selection mode switched off.
     */
    private void initDialog() {
        dialogDelMessage = new DialogDelMessage(activity, R.style.Theme_Dialog, activity.getResources().getString(R.string.confirm_delete),
                activity.getResources().getString(R.string.confirm_delete_content), new DialogDelMessage.ClickDialog() {
            @Override
            public void dialogClick(boolean cancel) {
                if (cancel) {
                    delMessageComplete();
                    for (int i = 0; i < realmResults.size(); i++) {
                        if (realmResults.get(i).realmGet$isDel()) {
                            activity.realmController.changeIsDel(realmResults.get(i).realmGet$threadId(), false);
                        }
                    }
                    adapterThreadMessage.setFlagDel(false);
                } else {
                    delMessageComplete();
                    ArrayList<Long> arrThreadId = new ArrayList<>();
                    // posDelMessage is PICK_MULTI_MESSAGE when the bottom-bar Delete button opened
                    // the dialog, meaning delete every thread marked isDel; any other value is the
                    // single swiped row.
                    if (posDelMessage != PICK_MULTI_MESSAGE) {
                        arrThreadId.add(adapterThreadMessage.getItem(posDelMessage).realmGet$threadId());
                    } else {
                        // Walks from the last result to the first, so the ids are added in reverse
                        // query order.
                        for (int i = realmResults.size() - 1; i >= 0; i--) {
                            if (realmResults.get(i).realmGet$isDel()) {
                                arrThreadId.add(realmResults.get(i).realmGet$threadId());
                            }
                        }
                    }
                    // When the check fails, no delete task runs and the dialog is not cancelled
                    // here. The UI still leaves selection mode on the next line.
                    if (OtherUntil.checkDefaultApp(activity)) {
                        DelMessage delMessage = new DelMessage(activity, arrThreadId);
                        delMessage.execute();
                        dialogDelMessage.cancel();
                    }
                    adapterThreadMessage.setFlagDel(false);
                }
            }
        });
    }

    /**
     * Resets the header button label. The bottom bar is faded out only while it is visible, so
     * calling this twice does not replay the animation.
     */
    private void delMessageComplete() {
        tvEdit.setText("Edit");
        if (rlDel.getVisibility() == View.VISIBLE) {
            rlDel.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_fade_out));
            rlDel.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvHomeDel:
                posDelMessage = PICK_MULTI_MESSAGE;
                dialogDelMessage.show();
                break;
            // Marks every thread that is not yet marked, then shows the Delete button.
            case R.id.tvHomeAll:
                for (int i = 0; i < realmResults.size(); i++) {
                    if (!realmResults.get(i).realmGet$isDel()) {
                        activity.realmController.changeIsDel(realmResults.get(i).realmGet$threadId(), true);
                    }
                }
                tvDel.setVisibility(View.VISIBLE);
                break;
            // The header icons pass fixed codes to actionManager.inLayout: 2 for the settings icon
            // and 3 for the new-message icon.
            case R.id.imTabSetting:
                actionManager.inLayout(2);
                break;
            case R.id.imTabNewSms:
                actionManager.inLayout(3);
                break;
            case R.id.tvTabEdit:
                // Edit toggles selection mode. Entering fades in the bottom bar with Delete hidden
                // until a row is marked. Leaving fades the bar out and clears every isDel mark, as
                // the dialog's cancel path does.
                if (!adapterThreadMessage.isFlagDel()) {
                    adapterThreadMessage.setFlagDel(true);
                    tvEdit.setText("Cancel");
                    rlDel.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_fade_in));
                    rlDel.setVisibility(View.VISIBLE);
                    tvDel.setVisibility(View.GONE);
                } else {
                    adapterThreadMessage.setFlagDel(false);
                    tvEdit.setText("Edit");
                    rlDel.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_fade_out));
                    rlDel.setVisibility(View.GONE);
                    for (int i = 0; i < realmResults.size(); i++) {
                        if (realmResults.get(i).realmGet$isDel()) {
                            activity.realmController.changeIsDel(realmResults.get(i).realmGet$threadId(), false);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracts 1 for the search header at list position 0, so a tap on list position 3 reads
        // adapter item 2.
        ItemThreadMessage itemThreadMessage = adapterThreadMessage.getItem(position - 1);
        // While the bottom bar is visible, a tap toggles that thread's mark, and Delete is then
        // shown only if some thread in realmResults is still marked. The early return keeps the
        // thread from opening.
        if (rlDel.getVisibility() == View.VISIBLE) {
            activity.realmController.changeIsDel(itemThreadMessage.realmGet$threadId(), !itemThreadMessage.realmGet$isDel());
            boolean setGone = true;
            for (int i = 0; i < realmResults.size(); i++) {
                if (realmResults.get(i).realmGet$isDel()) {
                    tvDel.setVisibility(View.VISIBLE);
                    setGone = false;
                    break;
                }
            }
            if (setGone)
                tvDel.setVisibility(View.GONE);
            return;
        }
        // Outside selection mode, the thread id is handed to actionManager and code 0 is passed to
        // inLayout. The search text is cleared, which re-runs the filter with an empty string.
        actionManager.setThreadId(itemThreadMessage.realmGet$threadId());
        actionManager.inLayout(0);
        actionManager.setBackHasSent(false);
        edtSearch.setText("");
    }

    /**
     * Detaches the listener registered in setListener. Until this runs, every change to the
     * results keeps calling the adapter.
     */
    void onDestroy() {
        realmResults.removeChangeListener(listener);
    }
}
