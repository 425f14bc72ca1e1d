package com.obterix.imesenger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.widget.ImageView;

import com.obterix.imesenger.action.ActionManager;
import com.obterix.imesenger.asynctask.AsyncTaskGetMessage;
import com.obterix.imesenger.constant.Constant;
import com.obterix.imesenger.service.ServiceMessenger;
import com.obterix.imesenger.store.realm.RealmController;
import com.obterix.imesenger.store.share.ShareController;
import com.obterix.imesenger.theme.ThemeMaster;
import com.obterix.imesenger.until.OtherUntil;

/**
 * The app's one screen. activity_main holds every page; stateLayout is the page on top: 0 home,
 * 1 new message, 2 conversation, 3 contact, 4 settings and 5 a settings sub-page.
 */
public class MainActivity extends Activity {
    /**
     * Open while the pages are built; the managers use it on the main thread.
     */
    public RealmController realmController;
    /**
     * The lock switch of the settings page, bound by SettingManager.
     */
    public ImageView imLock;
    private ActionManager actionManager;
    private ShareController shareController;
    private ImageView imBackground;
    /**
     * Set by the managers through setStateLayout. Back and onDestroy both act on this value.
     */
    private int stateLayout;
    private boolean isRecreate;
    /**
     * The request codes of onActivityResult must stay distinct. 2 is the lock switch, and
     * Constant.SELECT_BACKGROUND is the wallpaper picker.
     */
    private static final int REQUEST_PERMISSION = 0;
    private static final int REQUEST_LOGIN = 3;
    /**
     * All are asked for in one request, and the result is judged by checkPermission, not by
     * grantResults.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareController = ShareController.init(this);
        // recreate() after a theme change neither asks for the password again nor reopens the
        // page of the starting intent. A restore after the process was killed keeps nothing
        // from before, so it asks.
        isRecreate = getLastNonConfigurationInstance() != null;
        if (OtherUntil.checkPermission(this)) {
            checkLogin();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The messages cannot be read without them, so a refusal closes the app.
        if (OtherUntil.checkPermission(this)) {
            checkLogin();
        } else {
            finish();
        }
    }

    /**
     * With the lock on, nothing is shown until the lock screen returns the right password.
     */
    private void checkLogin() {
        if (shareController.isEnablePass() && !isRecreate) {
            Intent intent = new Intent(this, ActivityLockApp.class);
            intent.putExtra(Constant.KEY_LOGIN, true);
            startActivityForResult(intent, REQUEST_LOGIN);
        } else {
            initView();
        }
    }

    /**
     * The theme is loaded before any manager, since every one of them reads it.
     */
    private void initView() {
        setContentView(R.layout.activity_main);
        ThemeMaster.initTheme(this);
        OtherUntil.setColorNotibar(this, ThemeMaster.themeMessage);
        imBackground = findViewById(R.id.im_background);
        OtherUntil.setBackgroundMessage(this, imBackground);
        // Opened before ActionManager, because inLayout(0) reads threads through
        // activity.realmController.
        realmController = new RealmController();
        actionManager = new ActionManager(this);
        // Its contacts observer keeps the names of the pages up to date.
        startService(new Intent(this, ServiceMessenger.class));
        // The phone's messages are copied into Realm once; the home list follows its live results.
        if (shareController.getFlagSyncMessage()) {
            // The flag is cleared only in the callback, so a copy that never finished runs again
            // on the next start.
            new AsyncTaskGetMessage(this, new AsyncTaskGetMessage.ITFGetThreadMessageCallBack() {
                @Override
                public void callBack() {
                    shareController.putFlagSyncMessage(false);
                }
            }).execute();
        }
        if (!isRecreate) {
            openIntent(getIntent());
        }
    }

    /**
     * A notification carries the thread to open; a "smsto:" intent the number to write to.
     */
    private void openIntent(Intent intent) {
        // -1 means the intent names no thread.
        long threadId = intent.getLongExtra(Constant.THREAD_ID, -1);
        if (threadId != -1) {
            // The same steps as a tap on the home list.
            actionManager.setThreadId(threadId);
            actionManager.inLayout(0);
            actionManager.setBackHasSent(false);
        } else if (Intent.ACTION_SENDTO.equals(intent.getAction()) && intent.getData() != null) {
            // For "smsto:0123", getSchemeSpecificPart() returns "0123".
            actionManager.inLayoutNewSms(intent.getData().getSchemeSpecificPart());
        }
    }

    /**
     * ServiceMessenger shows no popup while the activity is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        shareController.putFlagActivityRun(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        shareController.putFlagActivityRun(false);
    }

    /**
     * Handed to the next instance by recreate() in this process, once the pages were shown.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // actionManager is set only in initView, so a recreate from the permission or lock screen
        // still asks for the password.
        return actionManager != null ? Boolean.TRUE : null;
    }

    public void setStateLayout(int stateLayout) {
        this.stateLayout = stateLayout;
    }

    /**
     * Back closes the page on top; at home it leaves the app.
     */
    @Override
    public void onBackPressed() {
        // 0 is the home page, the only page that back does not close.
        if (stateLayout == 0) {
            super.onBackPressed();
        } else {
            actionManager.onBack(stateLayout);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_LOGIN:
                if (resultCode == RESULT_OK) {
                    initView();
                } else {
                    finish();
                }
                break;
            case Constant.SELECT_BACKGROUND:
                // The picked image is stored as a file path, which setBackgroundMessage reads.
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    // The DATA column holds the image's file path. With no cursor or no row, the
                    // background stays as it was.
                    Cursor cursor = getContentResolver().query(data.getData(), new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            shareController.putUriWallpaper(cursor.getString(0));
                            OtherUntil.setBackgroundMessage(this, imBackground);
                        }
                        cursor.close();
                    }
                }
                break;
            case 2:
                // The settings switch opened the lock screen: a new password turns the lock on,
                // the right password turns it off.
                if (resultCode == RESULT_OK) {
                    // Each OK result flips the stored lock, and the switch icon follows the new
                    // value.
                    shareController.putEnablePass(!shareController.isEnablePass());
                    imLock.setImageResource(shareController.isEnablePass() ? R.drawable.switch_on : R.drawable.switch_off);
                }
                break;
        }
    }

    /**
     * Nothing was built when the app closed from the permission or lock screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // realmController and actionManager are both set in initView, so this one check covers
        // both.
        if (realmController != null) {
            // The managers end their listeners and save the draft while the Realm is still open.
            actionManager.onDestroy(stateLayout);
            realmController.closeRealm();
        }
    }
}
