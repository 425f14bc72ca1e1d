/*
 * Drives the receive path end to end under Robolectric. Helpers build an SMS-DELIVER PDU, or store
 * an MMS and broadcast it, then idle the main looper so the app's receivers run. The tests then
 * read back the content provider, the Realm store, the home list rows, posted notifications,
 * window-manager views, the vibrator and the recorded media players. setUp seeds one contact and
 * two older SMS, so each test starts with two conversations and 5550199 on top. For the
 * notification or popup, runService replays the receiver's start intent into one ServiceMessenger
 * kept in a field, after the deliveries it depends on.
 */
package com.obterix.imesenger;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obterix.imesenger.constant.Constant;
import com.obterix.imesenger.item.ItemMessage;
import com.obterix.imesenger.service.ServiceMessenger;
import com.obterix.imesenger.store.realm.RealmController;
import com.obterix.imesenger.store.share.ShareController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import device.DeviceProvider;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Receiving: the host delivers an SMS (SMS_DELIVER with its PDU) or an MMS (stored in the
 * provider, then the app's MMS_RECEIVER broadcast) to the receivers the manifest names; the
 * service they start shows the notification and the popup.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveMessageTest {
    private static final long MINUTE = 60000L;
    private Application app;
    private ShareController share;
    /**
     * Filled by the create listener in setUp with the shadow of every MediaPlayer the app builds,
     * so tests count alert sounds and check their source and state.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Built on the first runService call and reused afterwards, so each later delivery reaches the
     * same service instance through another startCommand.
     */
    private ServiceController<ServiceMessenger> service;

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
        app = RuntimeEnvironment.getApplication();
        share = ShareController.init(app);
        // The listener is registered before any delivery so no player created during a test is
        // missed.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        // Only 5550100 gets a name, so its rows read "Anna" while 5550199 and 5550177 show the
        // bare number.
        DeviceProvider.addContact(app, "Anna", "5550100", null);
        DeviceProvider.addSms(app, "5550100", "old news", System.currentTimeMillis() - 10 * MINUTE, 1, 1);
        // Dated one minute ago against ten minutes for Anna's SMS, so this thread is newest and
        // sits at row 0 before any delivery.
        DeviceProvider.addSms(app, "5550199", "later", System.currentTimeMillis() - MINUTE, 1, 1);
    }

    /* ***** THE HOST ***** */

    /**
     * An SMS-DELIVER PDU as the radio hands it over: no SMSC, national number, GSM 7-bit text
     * (plain ASCII letters are the same in the GSM alphabet).
     */
    private static byte[] pdu(String from, String text) {
        // Layout follows the SMS-DELIVER order: header, originating address length in digits,
        // address type, swapped-nibble address, two single-byte fields, a fixed seven-octet
        // timestamp, the text length in septets, then the packed text.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        out.write(from.length());
        out.write(0x81);
        semiOctets(out, from);
        out.write(0x00);
        out.write(0x00);
        semiOctets(out, "24010112000000");
        out.write(text.length());
        // acc holds bits not yet written and bits counts them; each character adds 7 bits and
        // every full byte is flushed low byte first. For "Hi", 'H' (0x48) leaves 7 bits, then 'i'
        // (0x69) shifted by 7 gives acc 0x34C8, so 0xC8 is written and 0x34 with 6 bits stays.
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {
            acc |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8) {
                out.write(acc & 0xff);
                acc >>= 8;
            }
        }
        // Flushes the leftover bits of the last character as a final, partly filled byte; in the
        // "Hi" example this writes 0x34.
        if (bits > 0) out.write(acc);
        return out.toByteArray();
    }

    /**
     * Writes decimal digits two per byte with the second digit in the high nibble. An odd count is
     * padded with F: "5550100" becomes "5550100F" and is written as 0x55, 0x05, 0x01, 0xF0.
     */
    private static void semiOctets(ByteArrayOutputStream out, String digits) {
        if (digits.length() % 2 == 1) digits += "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
    }

    private void deliverSms(String from, String text) {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        // The extras mirror what the platform puts in a delivered SMS intent: an array of PDUs
        // plus the format that tells how to parse them.
        intent.putExtra("pdus", new Object[]{pdu(from, text)});
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        // Broadcasts are dispatched on the main looper, so idling it is what runs the receiver
        // before the caller checks any result.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Date of the last MMS stored by deliverMms, in milliseconds; zero before the first one.
     */
    private long mmsDate;

    private void deliverMms(String from, String text, String mime, byte[] data) throws Exception {
        // the MMS provider keeps seconds: each delivery comes a second after the one before
        mmsDate = Math.max(mmsDate + 1000, System.currentTimeMillis());
        // The MMS is written to the provider before the broadcast, since the broadcast itself
        // carries no message.
        DeviceProvider.addMms(app, from, text, mmsDate, 1, 0, mime, data);
        app.sendBroadcast(new Intent(app.getPackageName() + ".MMS_RECEIVER"));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Runs the service as the system would for the intent the receiver started it with.
     */
    private void runService() {
        // MainActivity's own start, which carries no message, is skipped
        Intent intent;
        // Drains started services in order until one carries an SMS id; starts without that extra
        // are dropped.
        do intent = shadowOf(app).getNextStartedService(); while (!intent.hasExtra(Constant.KEY_SMS_ID));
        if (service == null) {
            service = Robolectric.buildService(ServiceMessenger.class, intent).create();
        }
        // startCommand is the path the system would take for the receiver's intent; the looper
        // idle after it lets the notification and popup be posted.
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
    }

    /* ***** THE SCREEN ***** */

    private ActivityController<MainActivity> home(int threads) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The adapter has one leading position that is not a conversation (row skips it), so the
        // wait is for threads + 1 items, polled at most 100 times 50 ms.
        ListView list = controller.get().findViewById(R.id.lvFragmentHome);
        // the first sync runs on a background thread
        for (int i = 0; i < 100 && list.getCount() < threads + 1; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return controller;
    }

    /** Name, text and unread dot of the list's row (0 is the top conversation). */
    private static String row(ActivityController<MainActivity> controller, int position) {
        ListView list = controller.get().findViewById(R.id.lvFragmentHome);
        // Position is shifted by one to skip the list's leading non-conversation item; the row
        // view is built fresh from the adapter.
        View row = list.getAdapter().getView(position + 1, null, list);
        return ((TextView) row.findViewById(R.id.tvHomeName)).getText() + ": "
                + ((TextView) row.findViewById(R.id.tvHomeContent)).getText()
                + (row.findViewById(R.id.imHomeNewMessage).getVisibility() == View.VISIBLE ? " *" : "");
    }

    private List<View> windows() {
        WindowManager manager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Every view the app has added through the window manager, which is where the popup lives
        // instead of in an activity.
        return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
    }

    private View popup() {
        for (View view : windows()) {
            // The popup is told apart from other windows by its root layout id; null means no
            // popup is showing.
            if (view.findViewById(R.id.rl_popup) != null) return view;
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** Title and text of the notification posted index-th. */
    private String notification(int index) {
        // Notifications come in posting order, so index 0 is the first one posted in the test.
        Bundle extras = notifications().get(index).extras;
        return extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /* ***** JOBS ***** */

    @Test
    public void receiveSms() throws Exception {
        // Two seeded threads are awaited; before the delivery 5550199 is newest and on top.
        ActivityController<MainActivity> controller = home(2);
        assertEquals("5550199: later", row(controller, 0));

        deliverSms("5550100", "Hello there");
        Cursor inbox = app.getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null);
        assertTrue(inbox.moveToFirst());
        assertEquals("5550100", inbox.getString(inbox.getColumnIndex("address")));
        assertEquals("Hello there", inbox.getString(inbox.getColumnIndex("body")));
        long id = inbox.getLong(inbox.getColumnIndex("_id"));
        inbox.close();
        RealmController store = new RealmController();
        assertEquals("Hello there", store.getItemContentMessage(id, ItemMessage.IS_SMS).realmGet$body());
        // The delivered SMS moves Anna's thread to the top with the unread marker, and the contact
        // name replaces the number.
        assertEquals("Anna: Hello there *", row(controller, 0));
        assertEquals("5550199: later", row(controller, 1));
        // a cleared search keeps the newest first
        EditText search = controller.get().findViewById(R.id.edtFragmentHomeSearch);
        // Filtering on "5" and clearing it must give back the newest-first order, not the filter's
        // order.
        search.setText("5");
        search.setText("");
        assertEquals("Anna: Hello there *", row(controller, 0));

        deliverSms("5550177", "New here");
        // A sender with no thread and no contact creates a third conversation at the top, shown by
        // number.
        assertEquals("5550177: New here *", row(controller, 0));
        assertEquals(3, ((ListView) controller.get().findViewById(R.id.lvFragmentHome)).getCount() - 1);
    }

    /**
     * An image MMS shows the attachment icon on its row and keeps the PNG bytes in the store; an
     * audio MMS with no text gets the fixed placeholder as its row text.
     */
    @Test
    public void receiveMms() throws Exception {
        ActivityController<MainActivity> controller = home(2);
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);

        deliverMms("5550100", "Look", "image/png", png.toByteArray());
        assertEquals("Anna: Look *", row(controller, 0));
        ListView list = controller.get().findViewById(R.id.lvFragmentHome);
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.imHomeAttach).getVisibility());
        RealmController store = new RealmController();
        // Id 1 is the first MMS stored in this test, read back as an image item.
        assertNotNull(store.getItemContentMessage(1, ItemMessage.IS_MMS_IMG).realmGet$dataMMS());

        byte[] voice = {1, 2, 3, 4};
        deliverMms("5550177", null, "audio/amr", voice);
        // With null text, the row shows the placeholder string in place of a body.
        assertEquals("5550177: <This is message MMS> *", row(controller, 0));
        assertEquals(3, list.getCount() - 1);
        assertArrayEquals(voice, store.getItemContentMessage(2, ItemMessage.IS_MMS_AUDIO).realmGet$dataMMS());
    }

    /**
     * With no activity running, a delivered SMS plays the chosen sound once, vibrates and takes a
     * wake lock released within 10 s of looper time; the notification then opens Anna's
     * conversation.
     */
    @Test
    public void alert() throws Exception {
        // The activity goes through pause, stop and destroy so the delivery finds the app in the
        // background.
        home(2).pause().stop().destroy();
        share.putIdSound(R.raw.ping_ping);
        deliverSms("5550100", "Wake up");

        assertEquals(1, players.size());
        assertEquals(R.raw.ping_ping, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(vibrating());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                (int) ReflectionHelpers.getField(wakeLock, "mFlags"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(wakeLock.isHeld());

        runService();
        assertEquals("Anna: Wake up", notification(0));

        // the tap
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        // The notification's content intent is taken from its PendingIntent and used to launch
        // MainActivity as a tap would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        shadowOf(getMainLooper()).idle();
        assertEquals("Anna", text(controller.get().findViewById(R.id.tabContent), R.id.tvTabContent));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.layoutContent).getVisibility());
    }

    /**
     * Covers the popup in background: top gravity, contents, close button, the timed dismissal,
     * and a downward pull that opens the fast reply.
     */
    @Test
    // at 213 dpi the card's scroll range is not the whole pixels of height_view_scoll
    @Config(qualifiers = "tvdpi")
    public void popupAtTop() throws Exception {
        // Paused, not destroyed, so the activity is not in the foreground when the service runs.
        home(2).pause();
        deliverSms("5550100", "Are you there");
        runService();
        View popup = popup();
        assertEquals(Gravity.TOP, ((WindowManager.LayoutParams) popup.getLayoutParams()).gravity);
        assertEquals("Anna", text(popup, R.id.tvLayoutName));
        assertEquals("Are you there", text(popup, R.id.tvLayoutContent));
        assertNotNull(((ImageView) popup.findViewById(R.id.im_background)).getDrawable());

        popup.findViewById(R.id.imLayoutClose).performClick();
        assertNull(popup());

        deliverSms("5550100", "Hello?");
        runService();
        // The popup must still be up after 14 s of looper time and gone after 15 s, which pins its
        // auto-dismiss delay between the two.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertNotNull(popup());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(popup());

        // pulling the card down to the end of its scroll
        deliverSms("5550100", "Reply please");
        runService();
        View scroll = popup().findViewById(R.id.scroll);
        long time = SystemClock.uptimeMillis();
        // One down at y 20, moves every 20 px down to 240, then up, all at x 100, so the card is
        // dragged to the end of its scroll.
        scroll.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 240; y += 20) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        scroll.dispatchTouchEvent(MotionEvent.obtain(time, time + 260, MotionEvent.ACTION_UP, 100, 240, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent reply = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityFastReply.class.getName(), reply.getComponent().getClassName());
        // The reply screen receives the thread id Realm holds for Anna's number.
        assertEquals(new RealmController().getThreadIdWithNumber("5550100"), reply.getLongExtra("thread_id", -1));
        assertNull(popup());
        assertTrue(notifications().isEmpty());
    }

    /**
     * Sends a typed reply from ActivityFastReply and checks that the list grows and the SMS goes
     * through SmsManager.
     */
    @Test
    public void fastReply() throws Exception {
        home(2).pause();
        deliverSms("5550100", "Lunch?");
        long threadId = new RealmController().getThreadIdWithNumber("5550100");
        Intent intent = new Intent(app, ActivityFastReply.class).putExtra("thread_id", threadId);
        ActivityFastReply activity = Robolectric.buildActivity(ActivityFastReply.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.lv_fast_reply);
        // Anna's thread holds two messages here: the seeded "old news" and the delivered "Lunch?".
        assertEquals(2, list.getCount());

        ((EditText) activity.findViewById(R.id.edtTabText)).setText("Yes");
        activity.findViewById(R.id.im_sent).performClick();
        // the send runs on a background thread; its start broadcast adds the reply to the list
        for (int i = 0; i < 60 && list.getCount() < 3; i++) {
            // Polled up to 60 times 50 ms; the reply counts only once the send's start broadcast
            // has run on the main looper.
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(3, list.getCount());
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5550100", sent.getDestinationAddress());
        assertEquals("Yes", sent.getText());
    }

    /**
     * Only creating the service is needed, with no start command, for a contact added afterwards
     * to rename 5550199's row.
     */
    @Test
    public void contactsChangeRefreshesNames() throws Exception {
        ActivityController<MainActivity> controller = home(2);
        // started by MainActivity, with no message
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceMessenger.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(ServiceMessenger.class, started).create();
        DeviceProvider.addContact(app, "Bob", "5550199", null);
        shadowOf(getMainLooper()).idle();
        assertEquals("Bob: later", row(controller, 0));
    }

    /* ***** RULES ***** */

    @Test
    public void mmsInTheSecondOfAnotherSmsLandsInItsOwnConversation() throws Exception {
        // 5550199 gets a new SMS "First", then Anna's MMS is stored with exactly that SMS's date.
        ActivityController<MainActivity> controller = home(2);
        deliverSms("5550199", "First");
        // the MMS date keeps whole seconds: it is older than the SMS of the same second
        long date = new RealmController().getRealm().where(ItemMessage.class).equalTo("body", "First").findFirst().realmGet$date();
        DeviceProvider.addMms(app, "5550100", "Pic", date, 1, 0, "audio/amr", new byte[]{1});
        app.sendBroadcast(new Intent(app.getPackageName() + ".MMS_RECEIVER"));
        shadowOf(getMainLooper()).idle();
        // Anna's MMS shows in its own thread at row 1, below 5550199's SMS.
        assertEquals("Anna: Pic *", row(controller, 1));
    }

    /**
     * A sound id of 0 selects the default notification tone; making that source throw on load must
     * not stop the vibration.
     */
    @Test
    public void aDefaultSoundThatCannotPlayStillLetsTheMessageIn() throws Exception {
        share.putIdSound(0);
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new IOException());
        deliverSms("5550100", "Quiet");
        assertTrue(vibrating());
    }

    /**
     * The block list holds "555-0100" while the sender arrives as "5550100", so matching works on
     * formatted numbers: the listed sender gets no sound or vibration and 5550199 gets both.
     */
    @Test
    public void silentListComparesFormattedNumbers() throws Exception {
        share.putArrSmsBlock(new ArrayList<>(Collections.singletonList("555-0100")));
        deliverSms("5550100", "Shh");
        assertTrue(players.isEmpty());
        assertFalse(vibrating());
        deliverSms("5550199", "Loud");
        assertEquals(1, players.size());
        assertTrue(vibrating());
    }

    /**
     * Sound and vibration are switched separately: the first SMS only vibrates, the second only
     * plays.
     */
    @Test
    public void soundOffAndVibrateOff() throws Exception {
        share.putEnableSound(false);
        deliverSms("5550100", "One");
        assertTrue(players.isEmpty());
        assertTrue(vibrating());

        share.putEnableSound(true);
        share.putEnableVibrate(false);
        // The vibrator is reset so the vibration from the first SMS does not count for the second.
        shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).reset();
        deliverSms("5550100", "Two");
        assertEquals(1, players.size());
        assertFalse(vibrating());
    }

    /**
     * With MainActivity resumed, the service posts the notification but adds no popup window.
     */
    @Test
    public void noPopupWhileAppRuns() throws Exception {
        home(2);
        deliverSms("5550100", "Seen it");
        runService();
        assertNull(popup());
        assertEquals(1, notifications().size());
    }

    @Test
    public void notificationTextOfSmsAndMms() throws Exception {
        // after the first sync the store holds SMS 1 and 2; the MMS below is MMS 1
        home(2).pause();
        // The notification shows the contact name and the SMS body as they are.
        deliverSms("5550100", "Plain text");
        runService();
        assertEquals("Anna: Plain text", notification(0));

        deliverMms("5550199", "Listen", "audio/amr", new byte[]{1});
        runService();
        // For an MMS, the notification and the popup show fixed text instead of the MMS's own text
        // "Listen".
        assertEquals("5550199: this is mms messenger", notification(1));
        assertEquals("This is mms Messenger", text(popup(), R.id.tvLayoutContent));
    }
}
