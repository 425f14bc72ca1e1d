/*
 * Drives composing and sending through MainActivity: helpers click and type into views by id, idle
 * the main looper while background threads run, and read the results from SmsManager's shadow, the
 * SMS content provider and the Realm store. setUp seeds two contacts and one SMS from Anna, and
 * clears what the shared SmsManager recorded in earlier tests. openAnnaWithData opens Anna's
 * conversation with the media tabs showing and sets whether mobile data is on; sendMms clicks send
 * and waits for a new outbox row in Realm. Send results are fed back by firing the recorded sent
 * PendingIntent with a result code and checking the message type change from 4 to 2 or 5.
 */
package com.obterix.imesenger;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.obterix.imesenger.custom.paint.MyPaint;
import com.obterix.imesenger.item.ItemMessage;
import com.obterix.imesenger.item.ItemThreadMessage;
import com.obterix.imesenger.store.realm.RealmController;
import com.obterix.imesenger.store.share.ShareController;
import com.obterix.imesenger.until.UntilSaI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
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
 * Compose, send SMS and MMS, and watch an MMS, through MainActivity on the device stand-in; the
 * host's SmsManager is the radio.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendMessageTest {
    /**
     * Two numbers that are both saved as contacts, so the app can resolve either from a typed
     * name.
     */
    private static final String ANNA = "0901000001";
    private static final String BOB = "0902000002";
    private Application app;
    private MainActivity activity;
    /**
     * Realm controller used to read threads and messages back from the app's store.
     */
    private RealmController store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Start.prepareHost();
        DeviceProvider.addContact(app, "Anna", ANNA, null);
        DeviceProvider.addContact(app, "Bob", BOB, null);
        DeviceProvider.addSms(app, ANNA, "hello from anna", System.currentTimeMillis() - 60000, 1, 1);
        store = new RealmController();
        // SmsManager.getDefault() lives on from test to test
        radio().clearLastSentTextMessageParams();
        radio().clearLastSentMultipartTextMessageParams();
        radio().clearLastSentMultimediaMessageParams();
    }

    /* ***** JOBS ***** */

    @Test
    public void composeFiltersContactsAndShowsTheThreadOfOneRecipient() throws Exception {
        // Starts with no intent, so the home page shows first and the new-message page is opened
        // by its button.
        start(null);
        click(R.id.imTabNewSms);
        assertEquals(View.VISIBLE, view(R.id.layoutNewSms).getVisibility());
        // a name and text typed before the contacts have loaded
        type(R.id.edtTabNewContact, "Anna");
        type(R.id.edtTabText, "x");
        ListView contacts = view(R.id.listViewContact);
        for (int i = 0; i < 100 && contacts.getAdapter() == null; i++) idle(1);
        type(R.id.edtTabNewContact, "An");
        // "An" matches only Anna among the two contacts, so the suggestion list has one entry.
        assertEquals(1, contacts.getAdapter().getCount());
        shadowOf(contacts).performItemClick(0);
        // A tapped suggestion is written to the field as the name followed by a comma, the
        // separator between recipients.
        assertEquals("Anna,", text(R.id.edtTabNewContact));
        type(R.id.edtTabText, "x");
        idle(2);
        ListView messages = view(R.id.listViewMessage);
        // Typing in the text field after a single known recipient loads that recipient's thread
        // into the message list.
        assertEquals("hello from anna", ((ItemMessage) messages.getAdapter().getItem(0)).body);
        // Bob has no conversation
        type(R.id.edtTabNewContact, BOB + ",");
        type(R.id.edtTabText, "xy");
        assertNull(messages.getAdapter());
        // Cancel with a half-typed recipient
        type(R.id.edtTabNewContact, "Osk");
        // Cancel must leave the page and show home even when the To field holds text that matches
        // no one.
        click(R.id.tvTabNewCancel);
        assertEquals(View.VISIBLE, view(R.id.layoutHome).getVisibility());
    }

    @Test
    public void aStickerFromTheNewPageGoesToATypedNumberOrATappedSuggestion() throws Exception {
        // Mobile data is on so stickers can go out as MMS.
        openAnnaWithData(true);
        activity.onBackPressed();
        click(R.id.imTabNewSms);
        // the To field loses its focus
        type(R.id.edtTabNewContact, BOB);
        view(R.id.edtTabText).requestFocus();
        // The typed number is taken as the recipient when focus leaves the field, and the sticker
        // lands in the thread Android's provider gives Bob.
        long thread = sendSticker().threadId;
        assertEquals(Telephony.Threads.getOrCreateThreadId(app, BOB), thread);
        // the send went home; the new page loads its own suggestions
        ListView contacts = view(R.id.listViewContact);
        // The adapter object before reopening the page, so the loop below can wait for a new one
        // rather than reusing the old suggestions.
        Object before = contacts.getAdapter();
        click(R.id.imTabNewSms);
        for (int i = 0; i < 100 && contacts.getAdapter() == before; i++) idle(1);
        type(R.id.edtTabNewContact, "An");
        shadowOf(contacts).performItemClick(0);
        // A tapped suggestion is the recipient for the second sticker, which lands in Anna's
        // existing thread.
        assertEquals(store.getThreadIdWithNumber(ANNA), sendSticker().threadId);
    }

    @Test
    public void smstoForANumberWithAConversationShowsIt() throws Exception {
        // The second start replaces the activity field with the one opened by the SENDTO intent.
        start(null);
        start(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + ANNA)));
        ListView messages = view(R.id.listViewMessage);
        assertEquals("hello from anna", ((ItemMessage) messages.getAdapter().getItem(0)).body);
    }

    @Test
    public void smstoOpensTheNewPageAndTheSentSmsGoesOutAndHome() throws Exception {
        String number = "0905000005";
        // Anna's number is absent from the provider here, so the page opens for a number without a
        // conversation.
        start(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)));
        assertEquals(View.VISIBLE, view(R.id.layoutNewSms).getVisibility());
        assertEquals(number + ",", text(R.id.edtTabNewContact));
        // the recorder opens over the page
        click(R.id.im_sent);
        // With empty text, send opens the recorder dialog; dismissing it must leave the
        // new-message page in place.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(View.VISIBLE, view(R.id.layoutNewSms).getVisibility());
        type(R.id.edtTabText, "hi there");
        click(R.id.im_sent);
        idle(10);
        ShadowSmsManager.TextSmsParams sent = radio().getLastSentTextMessageParams();
        assertEquals(number, sent.getDestinationAddress());
        assertEquals("hi there", sent.getText());
        // Types follow the SMS provider's codes: 4 is outbox before the radio answers, 2 is sent
        // after RESULT_OK, and the Realm copy must match.
        assertEquals(4, providerType("hi there"));
        assertEquals(4, stored("hi there").type);
        assertEquals(View.VISIBLE, view(R.id.layoutHome).getVisibility());
        ListView home = view(R.id.lvFragmentHome);
        // Adapter position 1 is the top conversation, since position 0 is not a conversation row.
        assertEquals("hi there", ((ItemThreadMessage) home.getAdapter().getItem(1)).realmGet$body());
        // Fires the PendingIntent the app passed to SmsManager, as the radio would after the send.
        sent.getSentIntent().send(app, Activity.RESULT_OK, null);
        idle(2);
        assertEquals(2, providerType("hi there"));
        assertEquals(2, stored("hi there").type);
    }

    @Test
    public void picturesFromGalleryCameraPickerAndStickerGoOutAsMms() throws Exception {
        // A 40 x 30 red PNG added to the device's image store so it appears in the gallery strip
        // and can be picked.
        Uri picture = DeviceProvider.addImage(app, png("picture.png", 40, 30).getPath());
        openAnnaWithData(true);
        click(R.id.im_tab_camera);
        idle(2);
        RecyclerView strip = view(R.id.gv_gallery);
        // Position 1 is the first gallery picture; position 0 holds the camera and gallery
        // buttons.
        strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.im_item_gallery_top).performClick();
        // the picture's own shape (40 x 30), not a blank square
        Bitmap sent = assertImageMms(sendMms());
        // The sent image keeps the 4:3 shape: width 40 gives a height of 30, allowed to differ by
        // 1 pixel after scaling.
        assertEquals(sent.getWidth() * 3 / 4, sent.getHeight(), 1);

        // The camera writes where the intent says; the picker returns a gallery image.
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_header_camera).performClick();
        // The camera request is answered by writing a 30 x 40 PNG to the EXTRA_OUTPUT uri the app
        // asked for, then returning RESULT_OK.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        OutputStream out = app.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        out.write(bytes(png("shot.png", 30, 40)));
        out.close();
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertImageMms(sendMms());
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_header_gallery).performClick();
        // The picker result carries the gallery image's uri as its data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picture));
        assertImageMms(sendMms());

        click(R.id.im_tab_emoji);
        idle(2);
        ViewPager pages = view(R.id.vp_emoji);
        // Page 0 of the sticker pager is a grid; tapping its first item attaches that sticker.
        shadowOf((GridView) pages.getChildAt(0)).performItemClick(0);
        assertImageMms(sendMms());
    }

    /**
     * A drawing sent from the paint tab is replayed in the preview, with send disabled until the
     * replay ends, then goes out as an image MMS with dark pixels.
     */
    @Test
    public void drawingFromThePaintTabReplaysInThePreviewAndGoesOut() throws Exception {
        openAnnaWithData(true);
        click(R.id.im_tab_paint);
        idle(2);
        draw((MyPaint) view(R.id.view_fragment_paint));
        click(R.id.im_paint_sent);
        assertEquals(View.VISIBLE, view(R.id.rl_mms_paint).getVisibility());
        assertFalse(view(R.id.im_sent).isEnabled());
        idle(5);
        assertTrue(view(R.id.im_sent).isEnabled());
        // The preview holds the same three points draw made.
        assertEquals(3, ((MyPaint) view(R.id.view_mms_paint)).arrPointPaint.size());
        assertTrue(hasInk(assertImageMms(sendMms())));
    }

    /**
     * The colour chosen in the paint tab is stored and used by the full-screen canvas, which
     * returns a file path that becomes the image attachment.
     */
    @Test
    public void drawingFromTheFullScreenCanvasUsesTheStoredColourAndGoesOut() throws Exception {
        openAnnaWithData(true);
        click(R.id.im_tab_paint);
        idle(2);
        click(R.id.rb_blue);
        // Choosing blue stores colour index 1 in shared settings.
        assertEquals(1, ShareController.init(app).getChooseColor());
        click(R.id.im_paint_top);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ActivityBigCanvas canvas = Robolectric.buildActivity(ActivityBigCanvas.class, request.intent).setup().get();
        MyPaint paint = canvas.findViewById(R.id.view_big_paint);
        draw(paint);
        assertEquals(Color.parseColor("#01bafd"), paint.arrPointPaint.get(0).color);
        canvas.findViewById(R.id.im_paint_sent).performClick();
        assertTrue(canvas.isFinishing());
        // The canvas finishes with the drawing saved to a file whose path is in the result's
        // "data" extra.
        assertTrue(hasInk(BitmapFactory.decodeFile(shadowOf(canvas).getResultIntent().getStringExtra("data"))));
        // The canvas result is handed back to MainActivity as the answer to its request.
        shadowOf(activity).receiveResult(request.intent, shadowOf(canvas).getResultCode(), shadowOf(canvas).getResultIntent());
        assertEquals(View.VISIBLE, view(R.id.rl_mms_image).getVisibility());
        assertImageMms(sendMms());
    }

    /**
     * The recorder starts on the first centre tap and stops on the second; the bytes in its file
     * go out as an audio MMS and become sent on RESULT_OK.
     */
    @Test
    public void voiceClipFromTheRecorderGoesOutAsMms() throws Exception {
        openAnnaWithData(true);
        // empty text and no attachment: send opens the recorder
        click(R.id.im_sent);
        // Send with nothing to send shows the recorder as a dialog instead of sending.
        Dialog recorder = ShadowDialog.getLatestDialog();
        assertTrue(recorder.isShowing());
        recorder.findViewById(R.id.centerImage).performClick();
        byte[] voice = {1, 2, 3, 4, 5, 6};
        // the microphone's part
        FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/Android/data/recorder/iMessage.mp3");
        // The test writes the clip at the path the recorder reads from, since no microphone
        // records here.
        out.write(voice);
        out.close();
        recorder.findViewById(R.id.centerImage).performClick();
        assertFalse(recorder.isShowing());
        ItemMessage mms = sendMms();
        assertEquals(ItemMessage.IS_MMS_AUDIO, mms.typeMMS);
        assertArrayEquals(voice, mms.dataMMS);
        radio().getLastSentMultimediaMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
        idle(2);
        // After the radio's RESULT_OK the stored MMS has type 2, read by its id and MMS type.
        assertEquals(2, store.getItemContentMessage(mms.id, mms.typeMMS).type);
    }

    /**
     * Tapping an MMS row opens ActivityWatchMMS, which shows the image or plays the audio it is
     * given.
     */
    @Test
    public void tappingAnMmsShowsThePictureOrPlaysTheAudio() throws Exception {
        long now = System.currentTimeMillis();
        DeviceProvider.addMms(app, ANNA, null, now - 2000, 1, 1, "image/png", bytes(png("p.png", 40, 30)));
        // Dated 2 s and 1 s ago, so both come after the seeded SMS and the conversation shows them
        // at children 1 and 2.
        DeviceProvider.addMms(app, ANNA, null, now - 1000, 1, 1, "audio/amr", new byte[]{9, 8, 7});
        openAnnaWithData(false);
        ListView conversation = view(R.id.lvContent);
        for (int i = 0; i < 100 && conversation.getAdapter() == null; i++) idle(1);

        ActivityWatchMMS watch = watch(conversation.getChildAt(1));
        Bitmap shown = ((BitmapDrawable) ((android.widget.ImageView) watch.findViewById(R.id.im_watch_mms)).getDrawable()).getBitmap();
        // The stored PNG was filled red, so any pixel of the shown bitmap must be red.
        assertEquals(Color.RED, shown.getPixel(5, 5));

        // Registers a 1000 ms clip for the cache file the watch screen plays from, so the shadow
        // player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(app.getCacheDir(), "watch_mms").getPath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        watch = watch(conversation.getChildAt(2));
        // The player is read from the activity's field by reflection to check that playback
        // started.
        MediaPlayer player = ReflectionHelpers.getField(watch, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    /* ***** RULES ***** */

    @Test
    public void numbersAndNamesSplitOnCommasAndEachGetsTheText() throws Exception {
        // Waits for the contact suggestions first, so the name "Anna" can be resolved to her
        // number.
        start(null);
        click(R.id.imTabNewSms);
        for (int i = 0; i < 100 && ((ListView) view(R.id.listViewContact)).getAdapter() == null; i++) idle(1);
        // the empty entry between two commas adds no one
        type(R.id.edtTabNewContact, "+8412,,Anna,");
        type(R.id.edtTabText, "to both");
        // several recipients: no thread is shown
        assertNull(((ListView) view(R.id.listViewMessage)).getAdapter());
        click(R.id.im_sent);
        // the second recipient's turn comes 5 s after the first
        for (int i = 0; i < 200 && !ANNA.equals(address("to both")); i++) Thread.sleep(50);
        // Polled up to 200 times 50 ms, because the second recipient is sent about 5 s after the
        // first.
        Cursor sms = app.getContentResolver().query(Uri.parse("content://sms"), new String[]{"address"},
                "body=?", new String[]{"to both"}, "address");
        assertEquals(2, sms.getCount());
        sms.moveToFirst();
        // Sorted by address, "+8412" comes before Anna's number because '+' sorts before '0'.
        assertEquals("+8412", sms.getString(0));
        sms.moveToNext();
        assertEquals(ANNA, sms.getString(0));
        sms.close();
    }

    /**
     * Passes when adding a message to Anna's thread, after the page has moved on to a number
     * without a thread, throws nothing.
     */
    @Test
    public void aThreadShownBeforeIsNoLongerWatched() throws Exception {
        start(null);
        click(R.id.imTabNewSms);
        type(R.id.edtTabNewContact, ANNA + ",");
        type(R.id.edtTabText, "x");
        idle(2);
        // a number without a thread, then a new message in Anna's thread
        type(R.id.edtTabNewContact, "0905000005,");
        type(R.id.edtTabText, "xy");
        ItemMessage later = new ItemMessage();
        later.threadId = store.getThreadIdWithNumber(ANNA);
        later.body = "later";
        // The new message is put in Anna's thread only after the page shows a number with no
        // thread.
        store.putMessage(later);
        idle(2);
    }

    /**
     * The counter stays hidden up to 80 characters and shows the length from 81; 170 characters go
     * out as two parts.
     */
    @Test
    public void theCounterShowsPast80AndLongTextIsSplit() throws Exception {
        // The radio's SMS service, which SmsManager.divideMessage asks for the subscription (1)
        // and whether it sends over IMS (no).
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[]{ISms.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Every int call answers 1, every boolean call false, an IBinder call a
                        // new Binder, and anything else null.
                        Class<?> type = method.getReturnType();
                        return type == int.class ? (Object) 1 : type == boolean.class ? (Object) false
                                : type == IBinder.class ? new Binder() : null;
                    }
                }));
        openAnnaWithData(false);
        TextView counter = view(R.id.tvCountText);
        type(R.id.edtTabText, repeat(80));
        assertEquals(View.GONE, counter.getVisibility());
        type(R.id.edtTabText, repeat(81));
        assertEquals("81", counter.getText().toString());
        // 170 GSM characters exceed one SMS's 160, so divideMessage splits the text in two parts
        // that join back into it.
        String text = repeat(170);
        type(R.id.edtTabText, text);
        click(R.id.im_sent);
        idle(10);
        List<String> parts = radio().getLastSentMultipartTextMessageParams().getParts();
        assertEquals(2, parts.size());
        assertEquals(text, parts.get(0) + parts.get(1));
    }

    /**
     * A failure result applies only to the SMS it belongs to: "oops" becomes failed (5) while
     * "next", sent later, stays outbox (4).
     */
    @Test
    public void anErrorResultMarksTheSmsFailed() throws Exception {
        openAnnaWithData(false);
        type(R.id.edtTabText, "oops");
        click(R.id.im_sent);
        idle(10);
        // Kept before the second send, since the last recorded send is then replaced by "next".
        PendingIntent first = radio().getLastSentTextMessageParams().getSentIntent();
        type(R.id.edtTabText, "next");
        click(R.id.im_sent);
        idle(10);
        first.send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        idle(2);
        assertEquals(5, providerType("oops"));
        assertEquals(5, stored("oops").type);
        assertEquals(4, providerType("next"));
    }

    /**
     * With no recipient, send shows a toast, sends nothing and leaves the typed text in place.
     */
    @Test
    public void withoutARecipientNothingIsSentOrCleared() throws Exception {
        start(null);
        click(R.id.imTabNewSms);
        type(R.id.edtTabText, "hello");
        click(R.id.im_sent);
        idle(10);
        assertEquals("Enter number. Please.", ShadowToast.getTextOfLatestToast());
        assertNull(radio().getLastSentTextMessageParams());
        assertEquals("hello", text(R.id.edtTabText));
    }

    /**
     * With mobile data off, an MMS is not sent and the sticker preview stays so it can be sent
     * later.
     */
    @Test
    public void withoutMobileDataNoMmsIsSent() throws Exception {
        openAnnaWithData(false);
        click(R.id.im_tab_emoji);
        idle(2);
        shadowOf((GridView) ((ViewPager) view(R.id.vp_emoji)).getChildAt(0)).performItemClick(0);
        click(R.id.im_sent);
        idle(10);
        assertEquals("Not connection mobile data", ShadowToast.getTextOfLatestToast());
        assertNull(radio().getLastSentMultimediaMessageParams());
        assertEquals(View.VISIBLE, view(R.id.rl_mms_image).getVisibility());
    }

    /* ***** HELPERS ***** */

    private void start(Intent intent) throws Exception {
        // Waits, at most 100 rounds, for the home list to hold at least its leading item plus
        // Anna's thread.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ListView home = view(R.id.lvFragmentHome);
        for (int i = 0; i < 100 && home.getAdapter().getCount() < 2; i++) idle(1);
    }

    /**
     * Anna's conversation, from the home list, with the media tabs open.
     */
    private void openAnnaWithData(boolean data) throws Exception {
        // The telephony manager answers for the default data subscription, so the data flag set
        // next is what the app reads for that subscription.
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        shadowOf(telephony).setDataEnabled(data);
        start(null);
        // Position 1 is Anna's conversation, the only one seeded.
        shadowOf((ListView) view(R.id.lvFragmentHome)).performItemClick(1);
        idle(2);
        // Opens the media tabs of the input bar.
        click(R.id.imTabTextAdd);
    }

    /**
     * Each round gives background threads 50 ms of real time, then runs main-looper work due in
     * the next 50 ms; idle(10) is about 500 ms of each.
     */
    private void idle(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    /**
     * Focus moves to the field, as a tap does, then the text is typed.
     */
    private void type(int id, String text) {
        // Focus comes first because the app reacts to which field has focus while the text
        // changes.
        EditText edit = view(id);
        edit.requestFocus();
        edit.setText(text);
    }

    private String text(int id) {
        return ((EditText) view(id)).getText().toString();
    }

    private ShadowSmsManager radio() {
        return shadowOf(SmsManager.getDefault());
    }

    /**
     * SMS type code of the provider row with this body, read from the first matching row.
     */
    private int providerType(String body) {
        Cursor cursor = app.getContentResolver().query(Uri.parse("content://sms"), new String[]{"type"}, "body=?",
                new String[]{body}, null);
        cursor.moveToFirst();
        int type = cursor.getInt(0);
        cursor.close();
        return type;
    }

    /**
     * Returns null when no row has the body yet, which lets callers poll for a send still on its
     * way.
     */
    private String address(String body) {
        Cursor cursor = app.getContentResolver().query(Uri.parse("content://sms"), new String[]{"address"}, "body=?",
                new String[]{body}, null);
        String address = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return address;
    }

    /**
     * The first Realm message with this body, or null if none is stored.
     */
    private ItemMessage stored(String body) {
        return store.getRealm().where(ItemMessage.class).equalTo("body", body).findFirst();
    }

    /**
     * Sends what the input bar holds and returns the MMS that reaches the store.
     */
    private ItemMessage sendMms() throws Exception {
        radio().clearLastSentMultimediaMessageParams();
        // Type 4 marks an outbox message, so this counts pending sends before the click.
        int before = store.getRealm().where(ItemMessage.class).equalTo("type", 4).findAll().size();
        click(R.id.im_sent);
        List<ItemMessage> outbox = store.getRealm().where(ItemMessage.class).equalTo("type", 4).findAll();
        // Polls up to 100 rounds until the outbox result grows past the count taken before the
        // click; the last element is returned as the new MMS.
        for (int i = 0; i < 100 && outbox.size() == before; i++) idle(1);
        assertNotNull(radio().getLastSentMultimediaMessageParams());
        return outbox.get(outbox.size() - 1);
    }

    /**
     * Adds the first sticker to the input bar and sends it.
     */
    private ItemMessage sendSticker() throws Exception {
        click(R.id.imTabTextAdd);
        click(R.id.im_tab_emoji);
        idle(2);
        shadowOf((GridView) ((ViewPager) view(R.id.vp_emoji)).getChildAt(0)).performItemClick(0);
        return sendMms();
    }

    /**
     * Fails unless the MMS is an image, then decodes its bytes for size or pixel checks.
     */
    private Bitmap assertImageMms(ItemMessage mms) {
        assertEquals(ItemMessage.IS_MMS_IMG, mms.typeMMS);
        return UntilSaI.byteToBitmap(mms.dataMMS);
    }

    private void draw(MyPaint paint) {
        // One down at (5,5) and moves to (40,40) and (60,20), all with the same event time and no
        // up, which leave three points on the canvas.
        long t = SystemClock.uptimeMillis();
        float[][] points = {{5, 5}, {40, 40}, {60, 20}};
        for (int i = 0; i < points.length; i++) {
            MotionEvent event = MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    points[i][0], points[i][1], 0);
            paint.dispatchTouchEvent(event);
        }
    }

    /**
     * A dark pixel on the white paper.
     */
    private boolean hasInk(Bitmap bitmap) {
        // A pixel counts as ink when any channel is below 128, so white (255,255,255) does not but
        // black or pure red (255,0,0) does.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int c = bitmap.getPixel(x, y);
                if (Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c))) < 128) return true;
            }
        }
        return false;
    }

    private ActivityWatchMMS watch(View row) {
        // Clicking the row's MMS view starts an activity; that intent is used to build the watch
        // screen.
        row.findViewById(R.id.im_item_message_mms).performClick();
        return Robolectric.buildActivity(ActivityWatchMMS.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private File png(String name, int width, int height) throws Exception {
        // Filled with solid red so a shown or sent picture can be told apart from a blank or white
        // one.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private byte[] bytes(File file) throws Exception {
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    private String repeat(int n) {
        // A string of n NULs with each replaced by 'a'; repeat(3) gives "aaa".
        return new String(new char[n]).replace('\0', 'a');
    }
}
