/*
 * Sends one message to a list of numbers on background threads, as SMS through SmsManager or as
 * MMS through the send_message library. The public sentMessage waits the given delay, then starts
 * one private sentMessage per number with a pause between them. Each send announces its start with
 * a broadcast whose action is the package name plus one of the constants. An SMS send also writes
 * an outbox copy to the provider and reports its result through an SMS_SENT PendingIntent. An MMS
 * send loads APN settings into the shared settings field when no MMSC is set.
 */
package com.obterix.imesenger.until;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.klinker.android.send_message.ApnUtils;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Transaction;
import com.obterix.imesenger.item.ItemMessage;
import com.obterix.imesenger.mms.Settings;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class MessageController {
    /**
     * Shared by all sending threads. It is replaced on every MMS send and again by the APN
     * callback.
     */
    private static Settings settings;
    /**
     * Waits delay ms, then starts a send per number with a pause of 5000 ms for type 0 or 3 and
     * 20000 ms otherwise. For example, delay 1000, three numbers and type 0 start sends at about 1
     * s, 6 s and 11 s. Each send runs on its own thread, so the pause does not wait for it to
     * finish. An interrupt ends the loop and skips the remaining numbers.
     */
    public static void sentMessage(final Activity mContext, final ItemMessage itemMessage, final ArrayList<String> arrNumber, final long delay) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                    for (int i = 0; i < arrNumber.size(); i++) {
                        sentMessage(mContext, itemMessage, arrNumber.get(i));
                        if (itemMessage.realmGet$type() == 0 || itemMessage.realmGet$type() == 3) {
                            Thread.sleep(5000);
                        } else {
                            Thread.sleep(20000);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }


    /**
     * Each constant is appended to the package name to form a broadcast action, e.g. the package
     * name followed by ".SMS_SENT".
     */
    public final static String SMS_START_SENT = ".SMS_START_SENT";
    public final static String SMS_SENT = ".SMS_SENT";
    public final static String MMS_START_SENT = ".MMS_START_SENT";
    public final static String MMS_SENT = ".MMS_SENT";
    public final static String MMS_RECEIVER = ".MMS_RECEIVER";

    private static void sentMessage(final Activity mContext, final ItemMessage itemMessage, final String number) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intentBroadcast = new Intent();
                // This timestamp ties the send together: it goes into the start broadcast, the
                // provider row and the sent intent.
                final long date = System.currentTimeMillis();
                if (itemMessage.realmGet$typeMMS() == ItemMessage.IS_SMS) {
                    intentBroadcast.setAction(mContext.getPackageName() + SMS_START_SENT);
                    intentBroadcast.putExtra("data", date);
                    ContentValues values = new ContentValues();
                    values.put("address", number);
                    values.put("body", itemMessage.realmGet$body());
                    values.put("date", "" + date);
                    values.put("read", 1);
                    // OUTBOX is the provider's outbox type. The copy is written before sending,
                    // with read=1.
                    values.put("type", ItemMessage.OUTBOX);
                    mContext.getContentResolver().insert(Uri.parse("content://sms/"), values);

                    SmsManager smsMgr = SmsManager.getDefault();
                    Intent intentSent = new Intent(mContext.getPackageName() + SMS_SENT);
                    intentSent.putExtra("data", date);
                    // One PendingIntent per send, keyed by its date, keeps each "data" extra.
                    PendingIntent sentPI = PendingIntent.getBroadcast(mContext, (int) date,
                            intentSent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // A body under 160 characters goes as one message, and 159 characters is sent
                    // whole. From 160 characters on, it is divided, and sendList holds only
                    // sentPI, so only the first part carries a sent intent.
                    if (itemMessage.realmGet$body().length() < 160) {
                        smsMgr.sendTextMessage(number, null, itemMessage.realmGet$body(), sentPI, null);
                    } else {
                        ArrayList<String> messageList = smsMgr.divideMessage(itemMessage.realmGet$body());
                        ArrayList<PendingIntent> sendList = new ArrayList<>();
                        sendList.add(sentPI);
                        smsMgr.sendMultipartTextMessage(number, null, messageList, sendList, null);
                    }

                } else {
                    settings = Settings.get(mContext);

                    // With no MMSC set, default APNs are loaded asynchronously, and this send
                    // waits for the settings they give. The loading may show a toast or a
                    // chooser, so it runs on the main thread.
                    if (TextUtils.isEmpty(settings.getMmsc())) {
                        final CountDownLatch apnLoaded = new CountDownLatch(1);
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ApnUtils.initDefaultApns(mContext, new ApnUtils.OnApnFinishedListener() {
                                    @Override
                                    public void onFinished() {
                                        settings = Settings.get(mContext, true);
                                        apnLoaded.countDown();
                                    }
                                });
                            }
                        });
                        try {
                            // Blocks this worker thread, never the main thread, until onFinished
                            // counts down. On interrupt it goes on with settings as they stand.
                            apnLoaded.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    com.klinker.android.send_message.Settings sendSettings = new com.klinker.android.send_message.Settings();
                    sendSettings.setMmsc(settings.getMmsc());
                    sendSettings.setProxy(settings.getMmsProxy());
                    sendSettings.setPort(settings.getMmsPort());
                    sendSettings.setUseSystemSending(true);

                    Transaction transaction = new Transaction(mContext, sendSettings);

                    Message message = new Message(itemMessage.realmGet$body(), number);
                    // IS_MMS_IMG carries image bytes, and any other MMS type is sent as audio
                    // bytes.
                    if (itemMessage.realmGet$typeMMS() == ItemMessage.IS_MMS_IMG) {
                        message.addImage(UntilSaI.byteToBitmap(itemMessage.realmGet$dataMMS()));
                    } else {
                        message.addAudio(itemMessage.realmGet$dataMMS());
                    }

                    // The sent result comes back as the app's MMS_SENT, with the MMS's content_uri.
                    transaction.setExplicitBroadcastForSentMms(new Intent(mContext.getPackageName() + MMS_SENT));
                    transaction.sendNewMessage(message, 0L);
                    // The start action is set after the send call, and this MMS broadcast carries
                    // no data extra. The broadcast below fires for both branches.
                    intentBroadcast.setAction(mContext.getPackageName() + MMS_START_SENT);
                }
                mContext.sendBroadcast(intentBroadcast);
            }
        }).start();

    }
}
