/*
 * Static helpers for an SMS app's screens and notifications. They cover becoming the default SMS
 * app, checking runtime permissions, turning string lists into JSON and back with Gson, sorting
 * threads by date, and theming the wallpaper and system bars from ThemeMaster and ShareController
 * settings. initNotification posts one notification per thread, keyed by the thread id cast to
 * int, and cancelNotification removes it with the same cast, so the two must stay in step. The
 * class keeps no state of its own: theme and wallpaper values are read afresh at each call.
 */
package com.obterix.imesenger.until;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obterix.imesenger.MainActivity;
import com.obterix.imesenger.R;
import com.obterix.imesenger.constant.Constant;
import com.obterix.imesenger.item.ItemMessage;
import com.obterix.imesenger.item.ItemThreadMessage;
import com.obterix.imesenger.store.share.ShareController;
import com.obterix.imesenger.theme.ThemeMaster;
import com.obterix.imesenger.theme.json.ThemeMessage;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OtherUntil {
    /**
     * Returns true when this package is already the default SMS app. Otherwise it opens the system
     * prompt to change the default and returns false at once, before the user answers, so callers
     * must check again later.
     */
    public static boolean checkDefaultApp(Context mContext){
        String myPackageName = mContext.getPackageName();
        if (!myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(mContext))) {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
            mContext.startActivity(intent);
            return false;
        }
        return true;
    }
    public static String arrToString(ArrayList<String> arr){
        return new Gson().toJson(arr);
    }
    public static ArrayList<String> stringToArr(String str){
        // The anonymous TypeToken subclass keeps the ArrayList<String> element type, which a plain
        // class literal would lose to erasure, so this reverses arrToString.
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        return new Gson().fromJson(str,type);
    }
    public static void arrangementArrayList(ArrayList<ItemThreadMessage> arrMessage) {
        Collections.sort(arrMessage, new Comparator<ItemThreadMessage>() {
            @Override
            public int compare(ItemThreadMessage lhs, ItemThreadMessage rhs) {
                // Dates are compared as decimal strings with rhs first, so the list ends up newest
                // first while the dates have the same digit count; e.g. 1700000000500 sorts before
                // 1700000000100.
                return (rhs.realmGet$date() + "").compareTo(lhs.realmGet$date() + "");
            }
        });
    }
    public static void setBackgroundMessage(Context mContext,ImageView imageView){
        String uri = ShareController.init(mContext).getUriWallpaper();
        // A saved wallpaper uri wins; only when it is empty does the theme's bg_all, prefixed with
        // ThemeMaster.PATH, take its place.
        if (uri.isEmpty()&&!ThemeMaster.themeMessage.bg_all.isEmpty()) uri = ThemeMaster.PATH + ThemeMaster.themeMessage.bg_all;
        // When both are empty the image view is left as it was; otherwise the bitmap is blurred by
        // the stored blur level and faded by the stored alpha.
        if (!uri.isEmpty()||!ThemeMaster.themeMessage.bg_all.isEmpty()){
            Bitmap bitmap = UntilSaI.getBitmapFromPath(uri);
            imageView.setImageBitmap(UntilSaI.blurImage(mContext, bitmap, ShareController.init(mContext).getBlur()));
            imageView.setAlpha(ShareController.init(mContext).getAlpha());
        }
    }

    public static void cancelNotification(Context mContext, long threadId) {
        NotificationManager mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the thread id truncated to int, the same cast initNotification uses, so the
        // matching notification is the one removed.
        mNotificationManager.cancel((int) threadId);
    }
    public static boolean checkPermission(Context mContext){
        int sms = mContext.checkCallingOrSelfPermission(Manifest.permission.READ_SMS);
        int contact = mContext.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS);
        int phone = mContext.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
        int store = mContext.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int recorder = mContext.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO);
        int callPhone = mContext.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE);
        // True only when all six permissions are granted; a single denial makes the whole check
        // fail.
        return sms == PackageManager.PERMISSION_GRANTED && contact == PackageManager.PERMISSION_GRANTED && phone == PackageManager.PERMISSION_GRANTED && store == PackageManager.PERMISSION_GRANTED && recorder == PackageManager.PERMISSION_GRANTED && callPhone == PackageManager.PERMISSION_GRANTED;
    }
    public static void setColorNotibar(Activity activity, ThemeMessage themeMessage) {// làm trong suốt status và nav bar và phủ màu theme lên đó
        Window window = activity.getWindow();
        // From API 21 the window paints the bar colours itself; older versions fall back to a
        // translucent status bar tinted by SystemBarTintManager.
        if (Build.VERSION.SDK_INT >= 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//không có cái thì chăng màu
            // Color.parseColor throws IllegalArgumentException if color_noti is not a valid colour
            // string, so the theme value must be well formed.
            window.setStatusBarColor(Color.parseColor(themeMessage.color_noti));
            window.setNavigationBarColor(Color.parseColor(themeMessage.color_noti));
        } else {
            RelativeLayout rlMain = activity.findViewById(R.id.rl_main);

            int result = 0;
            // The status bar height comes from the system dimen resource; if the resource is not
            // found, the padding stays 0.
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }
            // Padding rl_main by that height keeps its content below the translucent status bar
            // that is set next.
            rlMain.setPadding(0, result, 0, 0);
            //können wir noch die KitKat SystemBarTint-Bibliothek für die Statusleiste einsetzen
            Window win = activity.getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            winParams.flags |= bits;
            win.setAttributes(winParams);
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
            tintManager.setTintColor(Color.parseColor(themeMessage.color_noti));
        }
    }
    public static boolean isMobileDataEnable(Context context){
        ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean mobileDataEnabled = false; // Assume disabled
        try {
            // The method is looked up by reflection on the runtime class of the manager; any
            // failure, including a missing method, lands in the empty catch and leaves the result
            // false.
            Class<?> cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean)method.invoke(cm);
        } catch (Exception e) {
        }
        return mobileDataEnabled;
    }
    public static void initNotification(Context mContext,ItemMessage itemMessage,ItemThreadMessage itemThreadMessage){
        Bitmap bitmap;
        // The large icon is the contact photo when its uri is set and loads; a null or empty uri,
        // or an IOException while loading, gives the default contact drawable.
        if (itemThreadMessage.realmGet$uriPhoto() != null) {
            if (!itemThreadMessage.realmGet$uriPhoto().isEmpty()) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(itemThreadMessage.realmGet$uriPhoto()));
                } catch (IOException e) {
                    bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_contact_dark);
                }
            } else {
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_contact_dark);
            }
        } else {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_contact_dark);
        }
        String title;
        // The title falls back to the phone number when the name is null or empty.
        if (itemThreadMessage.realmGet$name() != null) {
            if (itemThreadMessage.realmGet$name().isEmpty()) {
                title = itemThreadMessage.realmGet$number();
            } else title = itemThreadMessage.realmGet$name();
        } else title = itemThreadMessage.realmGet$number();
        String content;
        // Only IS_SMS and IS_FIRE_BASE show the message body; any other value shows a fixed mms
        // text instead.
        if (itemMessage.realmGet$typeMMS() != ItemMessage.IS_SMS && itemMessage.realmGet$typeMMS() != ItemMessage.IS_FIRE_BASE) {
            content = "this is mms messenger";
        } else {
            content = itemMessage.realmGet$body();
        }
        // setAutoCancel removes the notification when it is tapped; the inbox style repeats the
        // title and shows the content as its single line.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.message)
                        .setContentTitle(title)
                        .setLargeIcon(bitmap)
                        .setContentText(content);
        NotificationCompat.InboxStyle inboxStyle =
                new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(title);
        inboxStyle.addLine(content);
        mBuilder.setStyle(inboxStyle);
        Intent resultIntent = new Intent(mContext, MainActivity.class);
        resultIntent.putExtra(Constant.THREAD_ID, itemMessage.realmGet$threadId());
        // NEW_TASK lets the activity start from a non-activity context such as a receiver; with
        // CLEAR_TASK, a tap opens MainActivity in a fresh task.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // One PendingIntent per thread, so each notification keeps its own thread_id extra.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        mContext,
                        (int) itemMessage.realmGet$threadId(),
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // the thread id lets the notification be cancelled later on
        mNotificationManager.notify((int) itemThreadMessage.realmGet$threadId(), mBuilder.build());
    }
    public static void turnOnScreen(Context context) {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // No reference is kept, so the timeout releases the wake lock.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        // FULL_WAKE_LOCK together with ACQUIRE_CAUSES_WAKEUP turns the screen on and keeps it on
        // for up to 5000 ms.
        wakeLock.acquire(5000);
    }
}
