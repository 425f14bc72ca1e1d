/*
 * Runs the message thread screen: header styling, a message list fed from a realm query, a
 * horizontal drag that slides rows, and a copy/delete popup on long press. The constructor fills
 * the header views, schedules the query 400 ms later and cancels the thread's notification. Realm
 * change events build or refresh the adapter, move any saved DRAFT back into the input through
 * ActionManager, and close the screen when the thread has no rows left. Touches record the point
 * where the popup goes, a long press records which message Copy and Delete act on, and onDestroy
 * saves unsent input and detaches the listener.
 */
package com.obterix.imesenger.action;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.joooonho.SelectableRoundedImageView;
import com.obterix.imesenger.MainActivity;
import com.obterix.imesenger.R;
import com.obterix.imesenger.adapter.AdapterMessage;
import com.obterix.imesenger.item.ItemMessage;
import com.obterix.imesenger.theme.ThemeMaster;
import com.obterix.imesenger.until.GetAllMessage;
import com.obterix.imesenger.until.OtherUntil;
import com.obterix.imesenger.until.UntilTextInput;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

class ContentManager implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemLongClickListener{
    private MainActivity activity;
    private ActionManager actionManager;
    private AdapterMessage adapterMessage;
    private RealmChangeListener<RealmResults<ItemMessage>> listener;
    private RealmResults<ItemMessage> arrMessage;
    /**
     * Copy/delete popup; it is hidden after either button runs or when the covering view is
     * touched while it shows.
     */
    private LinearLayout llCopy;
    /**
     * These three hold the body, id and MMS type of the last long-pressed message, used by Copy
     * and Delete.
     */
    private String textCopy;
    private long idDel;
    private int typeMMSDel;

    /**
     * posX is the raw screen x at the start of a drag; xLayoutCopy and yLayoutCopy are the last
     * touch point on the popup's covering view, in that view's own coordinates.
     */
    private int posX, xLayoutCopy, yLayoutCopy;
    private String number, name, uriPhoto;
    private long threadId;
    private ListView lvContent;
    private Handler handler = new Handler();

    /**
     * The context is cast to MainActivity; name and uriPhoto must be non-null because they are
     * tested with isEmpty().
     */
    ContentManager(Activity context, ActionManager actionManager, String number, String uriPhoto, String name, long threadId){
        activity = (MainActivity)context;
        this.actionManager = actionManager;
        this.name = name;
        this.number = number;
        this.uriPhoto = uriPhoto;
        this.threadId = threadId;

        initView();
        initListView();
        // Clears this thread's notification once the thread is opened.
        OtherUntil.cancelNotification(context, threadId);
    }

    private void initView(){
        View viewLine = activity.findViewById(R.id.view_line_content);
        viewLine.setBackgroundColor(Color.parseColor(ThemeMaster.themeMessage.detailScreen.titleDetailScreen.color_line));

        SelectableRoundedImageView imageView = activity.findViewById(R.id.imTabContent);
        if(uriPhoto.isEmpty()){
            imageView.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.titleDetailScreen.img_no_contact));
        }else {
            Glide.with(activity).load(Uri.parse(uriPhoto)).into(imageView);
        }

        TextView tvContact = activity.findViewById(R.id.tvTabContent);
        tvContact.setTextColor(Color.parseColor(ThemeMaster.themeMessage.detailScreen.titleDetailScreen.color_tv_name_user));
        tvContact.setTypeface(ThemeMaster.typeBold);

        if(name.isEmpty()) tvContact.setText(number);
        else tvContact.setText(name);

        ImageView imInfo = activity.findViewById(R.id.imTabContentInfo);
        imInfo.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.titleDetailScreen.img_info));
        imInfo.setOnClickListener(this);

        View vTouch = activity.findViewById(R.id.viewTouchContent);
        vTouch.setOnTouchListener(this);

        View viewGoneLayoutCopy = activity.findViewById(R.id.viewGoneLayoutCopyContent);
        // This view either dismisses the popup or records where the next popup should appear; it
        // returns false, so it does not consume the touch.
        viewGoneLayoutCopy.setOnTouchListener(this);

        llCopy = activity. findViewById(R.id.llCopyDelContent);

        TextView tvCopy = activity. findViewById(R.id.tvCopyContent);
        tvCopy.setOnClickListener(this);

        TextView tvDel = activity. findViewById(R.id.tvDelContent);
        tvDel.setOnClickListener(this);

        tvCopy.setTypeface(ThemeMaster.typeNomal);
        tvDel.setTypeface(ThemeMaster.typeNomal);

        tvCopy.setTextColor(Color.parseColor(ThemeMaster.themeMessage.detailScreen.contentMesseer.color_text_box));
        tvDel.setTextColor(Color.parseColor(ThemeMaster.themeMessage.detailScreen.contentMesseer.color_text_box));

        // The cast needs the button background to be a selector drawable, or it throws
        // ClassCastException. ADD mode adds the theme colour to the drawable's own colours.
        StateListDrawable shapeDrawableCopy = (StateListDrawable) tvCopy.getBackground();
        shapeDrawableCopy.setColorFilter(Color.parseColor(ThemeMaster.themeMessage.detailScreen.contentMesseer.color_box_copy_del), PorterDuff.Mode.ADD);
        tvCopy.setBackground(shapeDrawableCopy);

        StateListDrawable shapeDrawableDel = (StateListDrawable) tvDel.getBackground();
        shapeDrawableDel.setColorFilter(Color.parseColor(ThemeMaster.themeMessage.detailScreen.contentMesseer.color_box_copy_del), PorterDuff.Mode.ADD);
        tvDel.setBackground(shapeDrawableDel);

        View view = activity. findViewById(R.id.viewLineCopyDel);
        view.setBackgroundColor(Color.parseColor(ThemeMaster.themeMessage.detailScreen.contentMesseer.color_line_center));

        ImageView imBack = activity. findViewById(R.id.im_back);
        imBack.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.titleDetailScreen.img_back));

        TextView tvBack = activity. findViewById(R.id.tv_back);
        tvBack.setTypeface(ThemeMaster.typeNomal);
        tvBack.setTextColor(Color.parseColor(ThemeMaster.themeMessage.detailScreen.titleDetailScreen.color_tv_back));

        LinearLayout llBack = activity. findViewById(R.id.llTabContentBack);
        llBack.setOnClickListener(this);
    }

    private void initListView(){
        lvContent = activity. findViewById(R.id.lvContent);
        lvContent.setDividerHeight(0);

        lvContent.setOnItemLongClickListener(this);
        listener = new RealmChangeListener<RealmResults<ItemMessage>>() {
            @Override
            public void onChange(RealmResults<ItemMessage> element) { // action item change

                // DRAFT rows are saved drafts, not messages; iterating backwards keeps indexes
                // valid while they are deleted, and the draft is restored into the input box.
                for(int i=element.size()-1; i>=0; --i) {
                    if(element.get(i).realmGet$type() == ItemMessage.DRAFT){
                        actionManager.setText(element.get(i).realmGet$body());
                        activity.realmController.delContentMessage(element.get(i).realmGet$id(), -1);
                    }
                }

                // The adapter is created only on the first change event, so until then the list is
                // empty and drag touches are ignored. It starts scrolled to the last,
                // newest-indexed row.
                if(adapterMessage == null){
                    adapterMessage = new AdapterMessage(activity, android.R.layout.simple_list_item_1, element);
                    lvContent.setAdapter(adapterMessage);
                    lvContent.setSelection(arrMessage.size()-1);
                }else{
                    adapterMessage.notifyDataSetChanged();
                    // Once the adapter exists, a change that leaves no rows removes the thread
                    // record and leaves the screen, for example after the last message is deleted.
                    if(element.size() <= 0 ) {
                        activity.realmController.removeThreadMessage(threadId);
                        activity. onBackPressed();
                    }else lvContent.setSelection(arrMessage.size()-1);
                }
            }
        };
        // The query is delayed 400 ms; until it runs arrMessage is null, so the listener's scroll
        // and onDestroy's removal depend on it being set. onDestroy cancels a query not yet run.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the handler's thread 400 ms after construction; the listener stays
                // attached until onDestroy removes it.
                arrMessage = activity.realmController.getAllMessageWithThreadId(threadId);
                arrMessage.addChangeListener(listener);

                handler.removeCallbacks(this);
            }
        }, 400);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvDelContent:
                llCopy.setVisibility(View.GONE);

                // Deletion runs only when OtherUntil.checkDefaultApp returns true; the popup is
                // hidden either way.
                if(OtherUntil.checkDefaultApp(activity)){
                    GetAllMessage.delContentMessage(activity, idDel, typeMMSDel);
                }
                break;
            case R.id.tvCopyContent:
                // Copies the body of the last long-pressed message as plain text.
                ClipData clip = ClipData.newPlainText("copied", textCopy);

                ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(clip);
                llCopy.setVisibility(View.GONE);
                break;
            case R.id.llTabContentBack:
                activity. onBackPressed();
                break;
            case R.id.imTabContentInfo:
                // Hands control to ActionManager to switch layout and hides the soft keyboard.
                actionManager.inLayout(1);
                UntilTextInput.hideKey(activity, llCopy);
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (v.getId()){
            case R.id.viewTouchContent:
                // No rows to move until the delayed query has made the adapter.
                if (adapterMessage == null) return true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw coordinates are used so the drag distance does not depend on the
                        // touched view's position.
                        posX = (int) event.getRawX();
                        break;
                    case MotionEvent.ACTION_MOVE:

                        // The offset is half the leftward drag distance; a rightward drag gives a
                        // negative offset and is ignored. For example, down at x=500 and a move to
                        // x=420 gives 40, which is applied only if it is at most the
                        // text_date_move dimension. Larger drags keep the last applied offset
                        // until ACTION_UP resets it to 0.
                        int offset = (int) ((posX - event.getRawX())/2f);
                        float dim = activity. getResources().getDimension(R.dimen.text_date_move);

                        if(offset<= dim && offset>0){
                            adapterMessage.setChangeLayout(offset);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        adapterMessage.setChangeLayout(0);
                        break;
                }
                return true;

            case R.id.viewGoneLayoutCopyContent:
                if(llCopy.getVisibility() == View.VISIBLE) llCopy.setVisibility(View.GONE);
                else {
                    // Stored instead of acting now, so that a following long press can place the
                    // popup at this point.
                    xLayoutCopy = (int)event.getX();
                    yLayoutCopy = (int)event.getY();
                }
                break;
        }

        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast needs llCopy's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llCopy.getLayoutParams();

        // The popup is placed up and to the left of the touch point by its own width and height.
        // With a width of 100 px, a 1080 px screen and a touch at x=1050, xLeft is 950, above the
        // 880 px limit, so it becomes 880; a touch at x=60 gives -40, which is clamped to 0. Only
        // the top edge is clamped vertically.
        int xLeft = (int) (xLayoutCopy - activity. getResources().getDimension(R.dimen.width_layout_copy));
        int yTop = (int) (yLayoutCopy - activity. getResources().getDimension(R.dimen.height_layout_copy));

        if(xLeft <0 ) xLeft = 0;
        else if(xLeft > (activity.getResources().getDisplayMetrics().widthPixels - activity. getResources().getDimension(R.dimen.width_layout_copy)*2f)){
            xLeft = (int) (activity.getResources().getDisplayMetrics().widthPixels - activity. getResources().getDimension(R.dimen.width_layout_copy)*2f);
        }

        if(yTop <0 ) yTop = 0;

        params.setMargins(xLeft, yTop, 0,0);

        llCopy.setLayoutParams(params);

        llCopy.setVisibility(View.VISIBLE);

        ItemMessage messageItem = adapterMessage.getItem(position);
        // If the adapter returns no item, the popup still shows but acts on the previously stored
        // message.
        if(messageItem != null) {
            textCopy = messageItem.realmGet$body();
            idDel = messageItem.realmGet$id();
            typeMMSDel = messageItem.realmGet$typeMMS();
        }

        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    /**
     * Saves unsent input as a DRAFT message with a time-based id, which the change listener
     * restores and deletes next time the thread opens.
     */
    void onDestroy(){
        // save content edit text
        if(!actionManager.getText().isEmpty()){
            ItemMessage contentItem = new ItemMessage();
            contentItem.realmSet$type(ItemMessage.DRAFT);
            contentItem.realmSet$body(actionManager.getText());
            contentItem.realmSet$threadId(threadId);
            contentItem.realmSet$id(System.currentTimeMillis());
            activity.realmController.putMessage(contentItem);
        }

        // A query not yet run is cancelled; then no listener was attached.
        handler.removeCallbacksAndMessages(null);
        // Both checks are needed because the query may have been cancelled before arrMessage was
        // ever set.
        if(listener != null && arrMessage != null) arrMessage.removeChangeListener(listener);

        // Detaches the adapter from the list view when the screen closes.
        lvContent.setAdapter(null);
    }
}
