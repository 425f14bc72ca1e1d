/*
 * Shows an incoming message as a card drawn over other apps and turns a drag on that card into
 * opening the fast reply screen. `onStartCommand` passes a message id to `newMessage`, which loads
 * the message and its thread from Realm, posts a notification, fills the name and content views
 * and calls `addView`. `addView` attaches the inflated popup to the `WindowManager` and schedules
 * removal after 15 seconds. Scroll callbacks rescale the card and redraw a blurred slice of the
 * wallpaper behind it. Scrolling near the top opens `ActivityFastReply` and fades the card out.
 * `viewHasShow` keeps `addView` and `removeView` paired, so the view is attached at most once.
 */
package com.obterix.imesenger.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.obterix.imesenger.ActivityFastReply;
import com.obterix.imesenger.R;
import com.obterix.imesenger.constant.Constant;
import com.obterix.imesenger.custom.MyContentObserver;
import com.obterix.imesenger.custom.ScrollViewExt;
import com.obterix.imesenger.item.ItemMessage;
import com.obterix.imesenger.item.ItemThreadMessage;
import com.obterix.imesenger.store.realm.RealmController;
import com.obterix.imesenger.store.share.ShareController;
import com.obterix.imesenger.until.OtherUntil;
import com.obterix.imesenger.until.UntilSaI;

public class ServiceMessenger extends Service implements View.OnClickListener {
    private WindowManager manager;
    private WindowManager.LayoutParams params;
    private View mView;
    private TextView tvName, tvContent;
    private RelativeLayout rlPopup;
    private SelectableRoundedImageView imageView;
    private ScrollViewExt scrollView;
    /**
     * Last scroll offset, read by `update()` to decide whether to snap back.
     */
    private int y;
    private Handler handler;
    private Bitmap bitmapWallpaper;
    private MyContentObserver contentObserver;
    /**
     * Armed when the card rests at the bottom of its scroll and disarmed once the reply screen
     * opens, so a single pull opens it once.
     */
    private boolean flagStartActivityResent;
    /**
     * Thread of the message shown last; overwritten by each new message.
     */
    private long threadId;
    private boolean viewHasShow;

    @Override
    public void onCreate() {
        super.onCreate();
        contentObserver = new MyContentObserver(this);
        // Registration is undone in `onDestroy`.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
        handler = new Handler();
        mView = ((LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.layout_popup, null);
        mView.setOnClickListener(this);
        manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        params = new WindowManager.LayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        // A system overlay window type lets the card appear over whatever app is in front; the
        // width matches the screen and the height wraps the card at the top.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.flags = 1000;
        params.gravity = Gravity.TOP;
        params.format = PixelFormat.TRANSLUCENT;
        // Initial blur; `addView` recomputes it each time the card is shown.
        bitmapWallpaper = UntilSaI.getWallpaperBlur(this);
        initView();
    }

    private void initView() {
        scrollView = mView.findViewById(R.id.scroll);
        // Posted to the view's queue, so it runs after layout even though `rlPopup` and
        // `imageView` are assigned below.
        scollToBottom();
        scrollView.setScrollViewListener(new ScrollViewExt.ScrollViewListener() {
            @Override
            public void onScrollChanged(int t) {
                y = t;
                // Offset is `height_view_scoll - t + margin_popup`; at the resting position `t ==
                // height_view_scoll` it equals `margin_popup`, the same offset `addView` uses.
                imageView.setImageBitmap(UntilSaI.getBitmapToPopup(ServiceMessenger.this, bitmapWallpaper,
                        (int) (getResources().getDimension(R.dimen.height_view_scoll) - t + getResources().getDimension(R.dimen.margin_popup))));
                // Scale runs from 1 at rest (`t` equal to the scroll height) to 1.07 at `t = 0`;
                // the float dimension makes the division fractional.
                float scale = 1 + 0.07f * (1 - t / getResources().getDimension(R.dimen.height_view_scoll));
                rlPopup.setScaleY(scale);
                rlPopup.setScaleX(scale);
                // Dragging the popup close to the top opens the fast reply screen
                if (t < 100 && flagStartActivityResent) {
                    NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    // The notification id is the thread id cast to int.
                    notificationManager.cancel((int) threadId);
                    Intent notificationIntent = new Intent(ServiceMessenger.this, ActivityFastReply.class);
                    notificationIntent.putExtra(Constant.THREAD_ID, threadId);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(notificationIntent);
                    flagStartActivityResent = false;
                    Animation animation = AnimationUtils.loadAnimation(ServiceMessenger.this, android.R.anim.fade_out);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The view is removed only after the fade finishes, so the animation
                            // stays visible.
                            removeView();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    rlPopup.startAnimation(animation);
                } else if (t >= scrollView.getChildAt(0).getHeight() - scrollView.getHeight()) {
                    // At the bottom of its scroll, where the card rests, a pull is armed.
                    flagStartActivityResent = true;
                }
            }

            @Override
            public void update() {
                // Offsets of 100 or more snap back to the resting bottom position; below 100 the
                // card is already leaving.
                if (y >= 100)
                    scollToBottom();
            }
        });
        rlPopup = mView.findViewById(R.id.rl_popup);
        ImageView imClose = mView.findViewById(R.id.imLayoutClose);
        imClose.setOnClickListener(this);
        tvName = mView.findViewById(R.id.tvLayoutName);
        tvContent = mView.findViewById(R.id.tvLayoutContent);
        imageView = mView.findViewById(R.id.im_background);
        imageView.setAlpha(0.2f);

    }

    private void scollToBottom() {
        // `fullScroll` must run after layout, so it is posted rather than called directly.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it only receives start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // -1 marks a missing id, and nothing is shown; `type_mms` also defaults to -1.
            long idSms = intent.getLongExtra(Constant.KEY_SMS_ID, -1);
            if (idSms != -1)
                newMessage(idSms, intent.getIntExtra("type_mms", -1));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void newMessage(long idSms, int typeMMS) {
        RealmController realmController = new RealmController();
        ItemMessage itemMessage = realmController.getItemContentMessage(idSms, typeMMS);
        // Stored for the scroll handler, which needs it to cancel the notification and open the
        // reply screen.
        threadId = itemMessage.threadId;
        ItemThreadMessage threadMessage = realmController.itemThreadMessage(threadId);
        OtherUntil.initNotification(this, itemMessage, threadMessage);
        // An empty contact name falls back to the phone number.
        if (threadMessage.name.isEmpty()) {
            tvName.setText(threadMessage.number);
        } else
            tvName.setText(threadMessage.name);
        // With a null body the content view keeps whatever text it showed before.
        if (itemMessage.body!=null) {
            if (itemMessage.typeMMS == ItemMessage.IS_SMS || itemMessage.typeMMS == ItemMessage.IS_FIRE_BASE)
                tvContent.setText(itemMessage.body);
            else
                tvContent.setText("This is mms Messenger");
        }
        addView();
        // Realm is closed only after the views have been filled from the loaded records.
        realmController.closeRealm();
    }

    private void addView() {
        ShareController shareController = ShareController.init(this);
        // Nothing is attached while the card is already showing or while the app's activity is
        // running; the notification is still posted in `newMessage`.
        if (!viewHasShow && !shareController.isActivityRun()) {
            bitmapWallpaper = UntilSaI.getWallpaperBlur(this);
            scollToBottom();
            imageView.setImageBitmap(UntilSaI.getBitmapToPopup(this, bitmapWallpaper, (int) getResources().getDimension(R.dimen.margin_popup)));
            manager.addView(mView, params);
            viewHasShow = true;
            // Auto-dismiss after 15000 ms; `removeView` cancels it if the card goes away earlier.
            handler.postDelayed(runnable, 15000);
        }
    }

    private void removeView() {
        // Puts back the same flags as `onCreate`, so the next `addView` starts from the same
        // window settings.
        params.flags = 1000;
        manager.removeView(mView);
        viewHasShow = false;
        handler.removeCallbacks(runnable);
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            removeView();
            // `removeView` has already cleared this callback, so this line repeats that step.
            handler.removeCallbacks(this);
        }
    };

    @Override
    public void onClick(View v) {
        // Only the close button is handled; a tap on the card itself matches no case and does
        // nothing.
        switch (v.getId()) {
            case R.id.imLayoutClose:
                removeView();
                handler.removeCallbacks(runnable);
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in `onCreate`.
        getContentResolver().unregisterContentObserver(contentObserver);
    }
}
