/*
 * Exercises the conversation page end to end on a host phone filled from the example device file,
 * plus a contact for DANA whose photo is ALICE_PNG. Static helpers, shared with ContactPageTest,
 * start the app, wait for its first sync, tap a home row, and lay the screen out at 480 x 800 so
 * that ListView rows exist. Each test then adds messages, opens the page, and inspects row views,
 * layout params, the Realm store, the providers and the started intents. Virtual time on the main
 * looper is advanced with idle, while real sleeps give background threads time to post.
 */
package com.obterix.imesenger;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obterix.imesenger.item.ItemMessage;
import com.obterix.imesenger.item.ItemThreadMessage;
import com.obterix.imesenger.store.share.ShareController;
import com.obterix.imesenger.theme.ThemeMaster;
import com.obterix.imesenger.until.UntilTextInput;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import device.DeviceProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The conversation page as a user reaches it, by a tap on a row of the home list: the README's
 * start data, plus Dana's thread where a test needs messages of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationPageTest {
    private static final String DANA = "+15550104";
    private static final File ALICE_PNG = new File("src/start/example/alice.png");
    /**
     * A 64 x 48 PNG used both as an MMS image and as the wallpaper; its 4:3 shape sets the
     * expected image height.
     */
    private static final File PHOTO = new File("src/start/example/photo.png");
    private Context context;
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        context = newPhone();
        // Gives every test a contact with a known photo, ALICE_PNG, for the number DANA. Its
        // messages are added by each test before start().
        DeviceProvider.addContact(context, "Dana", DANA, ALICE_PNG.toURI().toString());
    }

    /** A phone holding the start's example data, with the app newly installed. */
    static Context newPhone() throws Exception {
        Start.prepareHost();
        Context context = RuntimeEnvironment.getApplication();
        Start.fill(context, new File("src/start/example/device.txt"));
        return context;
    }

    /** hour:minute on the day that is daysAgo before today. */
    private static long at(int daysAgo, int hour, int minute) {
        // Seconds and milliseconds stay those of now. The day is moved after the time is set, so
        // at(1, 0, 5) is five past midnight yesterday, even across a month boundary.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return c.getTimeInMillis();
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs what falls due. idle(0) runs only tasks
        // already due, which lets results posted from background threads land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the app, waits for its first sync and taps the home row of number. */
    static MainActivity openFromHome(String number) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls in real time, up to 200 x 50 ms = 10 s, while the sync flag is set. It idles
        // between sleeps so that the sync's posted results reach the main thread.
        for (int i = 0; i < 200 && ShareController.init(activity).getFlagSyncMessage(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        tapHomeRow(activity, number);
        return activity;
    }

    /** A tap on the home row of number (position 0 is the search header). */
    static void tapHomeRow(MainActivity activity, String number) {
        ListView home = activity.findViewById(R.id.lvFragmentHome);
        // Starts at 1, past the header, and clicks every row whose thread number matches, with i
        // as both position and id.
        for (int i = 1; i < home.getAdapter().getCount(); i++) {
            if (((ItemThreadMessage) home.getAdapter().getItem(i)).realmGet$number().equals(number)) {
                home.performItemClick(null, i, i);
            }
        }
        // the page queries its messages 400 ms after it opens
        idle(500);
        // Without a layout pass the conversation list has no child rows to inspect.
        layout(activity);
    }

    /** Lays the screen out at 480 x 800 px, which binds the list rows again. */
    static void layout(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // A fixed size, so the margins and touch coordinates used in the tests are in these pixels
        // whatever the host's screen is.
        root.layout(0, 0, 480, 800);
    }

    private void start() throws InterruptedException {
        activity = openFromHome(DANA);
        list = activity.findViewById(R.id.lvContent);
    }

    private void back() {
        activity.findViewById(R.id.llTabContentBack).performClick();
        idle(500);
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** Holds a finger on the first row at x = 200, then lifts it; returns its y. */
    private float longPress() {
        View content = activity.findViewById(R.id.layoutContent);
        // Adds the list's own top to the row's top, placing the touch at the middle of row 0 in
        // the coordinates that layoutContent receives.
        float y = list.getTop() + row(0).getTop() + row(0).getHeight() / 2f;
        content.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, y));
        // One virtual second held down, well past the platform's long-press timeout, before the
        // finger lifts.
        idle(1000);
        content.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, y));
        idle(0);
        return y;
    }

    private View row(int i) {
        // A child index, which equals the adapter position only while the first message is the
        // first visible row.
        return list.getChildAt(i);
    }

    private static RelativeLayout.LayoutParams params(View row, int id) {
        return (RelativeLayout.LayoutParams) row.findViewById(id).getLayoutParams();
    }

    private EditText input() {
        return activity.findViewById(R.id.edtTabText);
    }

    private static boolean shown(View row, int id) {
        View view = row.findViewById(id);
        // A view missing from the row's layout counts as not shown, since the inbox and sent
        // layouts hold different views.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private int countInStore(String body) {
        return activity.realmController.getRealm().where(ItemMessage.class).equalTo("body", body).findAll().size();
    }

    private int countInProvider(String uri, String... body) {
        // With no body, every row of uri is counted; with one body, only the rows whose body
        // equals it.
        Cursor cursor = context.getContentResolver().query(Uri.parse(uri), null, body.length == 0 ? null : "body=?", body, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void conversationShowsTheThreadInDateOrder() throws Exception {
        // added out of order; the start's 64 x 48 photo is an MMS image and the wallpaper
        DeviceProvider.addSms(context, DANA, "going", at(0, 21, 5), 4, 1);
        DeviceProvider.addMms(context, DANA, null, at(1, 21, 5), 1, 1, "audio/amr", new byte[]{1, 2, 3});
        DeviceProvider.addSms(context, DANA, "hello", at(3, 21, 5), 2, 1);
        DeviceProvider.addSms(context, DANA, "lost", at(0, 21, 0), 5, 1);
        DeviceProvider.addMms(context, DANA, null, at(1, 21, 0), 1, 1, "image/png", Files.readAllBytes(PHOTO.toPath()));
        DeviceProvider.addSms(context, DANA, "hi", at(3, 21, 0), 1, 1);
        // Stored before start(), so the setting is in place when the page opens.
        ShareController.init(context).putUriWallpaper(PHOTO.getPath());
        start();

        assertEquals(6, list.getChildCount());
        // Expected order by date. Three days ago: hi at 21:00, hello at 21:05. Yesterday: the
        // image at 21:00, the audio at 21:05. Today: lost at 21:00, going at 21:05. MMS rows show
        // no text, hence null.
        String[] bodies = {"hi", "hello", null, null, "lost", "going"};
        boolean[] inbox = {true, false, true, true, false, false};
        for (int i = 0; i < 6; i++) {
            TextView body = row(i).findViewById(R.id.tv_item_message_sms);
            assertEquals(bodies[i], body.getVisibility() == View.VISIBLE ? body.getText().toString() : null);
            // the inbox layout has no sliding part
            assertEquals(inbox[i], row(i).findViewById(R.id.rl_item_message_change) == null);
            // Each day's first row carries the date header, which lands on the even positions
            // because every day has two messages.
            assertEquals(i % 2 == 0, shown(row(i), R.id.tv_item_message_date));
            assertEquals(i % 2 == 0 ? "21:00" : "21:05", ((TextView) row(i).findViewById(R.id.tv_item_message_time)).getText());
        }
        assertEquals("Today", ((TextView) row(4).findViewById(R.id.tv_item_message_date)).getText());
        // The failed SMS shows the error mark, and the outbox one shows the sending label.
        assertTrue(shown(row(4), R.id.im_send_false));
        assertTrue(shown(row(5), R.id.tv_sending));
        // the image takes the bubble width and keeps its shape; audio shows the theme's sound icon
        int width = (int) context.getResources().getDimension(R.dimen.width_mms);
        ImageView image = row(2).findViewById(R.id.im_item_message_mms);
        assertEquals(width, image.getLayoutParams().width);
        // The 64 x 48 photo is 3:4 in height to width, so a bubble of width w gets height w * 3 /
        // 4.
        assertEquals(width * 3 / 4, image.getLayoutParams().height);
        Bitmap sound = ((BitmapDrawable) ((ImageView) row(3).findViewById(R.id.im_item_message_mms)).getDrawable()).getBitmap();
        assertTrue(sound.sameAs(BitmapFactory.decodeFile(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.contentMesseer.img_sound)));

        assertEquals("Dana", ((TextView) activity.findViewById(R.id.tvTabContent)).getText());
        assertTrue(showsPhoto(activity.findViewById(R.id.imTabContent)));
        Bitmap background = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.im_background)).getDrawable()).getBitmap();
        // The wallpaper file is shown at its own size, 64 x 48.
        assertEquals(64, background.getWidth());
        assertEquals(48, background.getHeight());
    }

    /** Whether the middle of the view, as drawn, shows the photo (loaded off the main thread, in 16 bits). */
    static boolean showsPhoto(View view) throws InterruptedException {
        // Reference colour from the contact photo. A summed channel difference under 16 allows for
        // the reduced colour depth.
        int photo = BitmapFactory.decodeFile(ALICE_PNG.getPath()).getPixel(16, 16);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Up to 40 x 50 ms = 2 s of real time, redrawing each time, since the photo appears only
        // after its background load posts back.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            idle(0);
            view.draw(new Canvas(bitmap));
            int pixel = bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
            if (Math.abs(Color.red(pixel) - Color.red(photo)) + Math.abs(Color.green(pixel) - Color.green(photo))
                    + Math.abs(Color.blue(pixel) - Color.blue(photo)) < 16) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void dragLeftShowsTheTimesUntilTheFingerLifts() throws Exception {
        DeviceProvider.addSms(context, DANA, "hi", at(0, 10, 0), 1, 1);
        DeviceProvider.addSms(context, DANA, "hello", at(0, 10, 5), 2, 1);
        start();
        View strip = activity.findViewById(R.id.viewTouchContent);
        // The time label's resting margin; the inbox row's time slides in from it.
        int hidden = (int) context.getResources().getDimension(R.dimen.margin_text_date);

        strip.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 460, 300));
        strip.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 400, 300));
        layout(activity);
        // A 60 px drag, from 460 to 400, moves the sent row 30 px left and the inbox time 30 px
        // in: rows follow at half the finger's distance.
        assertEquals(-30, params(row(1), R.id.rl_item_message_change).leftMargin);
        assertEquals(30 + hidden, params(row(0), R.id.tv_item_message_time).rightMargin);
        // beyond text_date_move the rows stay where they were
        strip.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300));
        layout(activity);
        assertEquals(-30, params(row(1), R.id.rl_item_message_change).leftMargin);

        strip.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 300));
        layout(activity);
        // Lifting the finger snaps both back: the sliding part to 0, the time to its resting
        // margin.
        assertEquals(0, params(row(1), R.id.rl_item_message_change).leftMargin);
        assertEquals(hidden, params(row(0), R.id.tv_item_message_time).rightMargin);

        // a drag as a page opens, before its messages are read, moves nothing
        back();
        ((ListView) activity.findViewById(R.id.lvFragmentHome)).performItemClick(null, 1, 1);
        strip.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 460, 300));
        strip.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 400, 300));
        strip.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 400, 300));
    }

    @Test
    public void longPressCopiesAndDeletesUntilTheThreadIsGone() throws Exception {
        // Alice's first SMS and Carol's MMS have the same id, each in its own table
        String lunch = "Are we still on for lunch?";
        // The first row of this thread holds the lunch question.
        activity = openFromHome("+15550101");
        list = activity.findViewById(R.id.lvContent);
        View box = activity.findViewById(R.id.llCopyDelContent);
        float y = longPress();
        assertEquals(View.VISIBLE, box.getVisibility());
        // up and to the left of the finger
        RelativeLayout.LayoutParams near = (RelativeLayout.LayoutParams) box.getLayoutParams();
        // The copy box sits width_layout_copy to the left of the touch at x = 200, and
        // height_layout_copy above the touch y.
        assertEquals(200 - (int) context.getResources().getDimension(R.dimen.width_layout_copy), near.leftMargin);
        assertEquals((int) (y - context.getResources().getDimension(R.dimen.height_layout_copy)), near.topMargin);
        activity.findViewById(R.id.tvCopyContent).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(lunch, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.GONE, box.getVisibility());

        longPress();
        activity.findViewById(R.id.tvDelContent).performClick();
        idle(100);
        assertEquals(0, countInProvider("content://sms", lunch));
        assertEquals(0, countInStore(lunch));
        // One row is left, and the MMS that shares the deleted SMS's id is untouched: the delete
        // works on one table only.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, countInStore("Look at this"));

        // Carol's only message: her thread goes and the page returns home
        back();
        tapHomeRow(activity, "+15550103");
        longPress();
        activity.findViewById(R.id.tvDelContent).performClick();
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutHome).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutContent).getVisibility());
        // That was the only MMS in the providers, so the whole table is now empty, and the thread
        // record is gone from the store.
        assertEquals(0, countInProvider("content://mms"));
        assertEquals(0, countInStore("Look at this"));
        assertNull(activity.realmController.itemThreadMessage(Telephony.Threads.getOrCreateThreadId(context, "+15550103")));
        // the search header and three threads
        assertEquals(4, ((ListView) activity.findViewById(R.id.lvFragmentHome)).getAdapter().getCount());
    }

    @Test
    public void textLeftInTheBoxComesBackAsADraft() throws Exception {
        DeviceProvider.addSms(context, DANA, "hi", at(0, 10, 0), 1, 1);
        start();
        input().setText("see you");
        back();
        // Leaving the page clears the box. Reopening refills it, and the draft is not listed as a
        // message row.
        assertEquals("", input().getText().toString());
        tapHomeRow(activity, DANA);
        assertEquals("see you", input().getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        // the app closes on the open conversation
        input().setText("See you at 8");
        // Destroying the activity with text in the box must save it too; start() then builds a new
        // activity that restores it.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        start();
        assertEquals("See you at 8", input().getText().toString());
    }

    /* ***** the rules under the jobs ***** */

    @Test
    public void aDateHeaderMarksOnlyAChangeOfDay() {
        // Fifteen minutes apart across midnight counts as a new day; almost 24 hours apart within
        // one day does not.
        assertTrue(UntilTextInput.longToDate(at(2, 23, 50), at(1, 0, 5)));
        assertFalse(UntilTextInput.longToDate(at(2, 0, 5), at(2, 23, 50)));
    }

    @Test
    public void receivedRowsUseTheInboxLayoutAndAllOthersTheSentOne() throws Exception {
        DeviceProvider.addSms(context, DANA, "in", at(0, 10, 0), 1, 1);
        DeviceProvider.addSms(context, DANA, "lost", at(0, 10, 1), 5, 1);
        DeviceProvider.addSms(context, DANA, "going", at(0, 10, 2), 4, 1);
        DeviceProvider.addSms(context, DANA, "sent", at(0, 10, 3), 2, 1);
        start();
        ListAdapter adapter = list.getAdapter();
        // Two view types: 1 for received rows, and 0 for failed, outbox and sent rows alike.
        assertEquals(2, adapter.getViewTypeCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(i == 0 ? 1 : 0, adapter.getItemViewType(i));
        }
        // a recycled sent row takes the state of its new message
        View view = adapter.getView(1, null, list);
        assertTrue(shown(view, R.id.im_send_false));
        // The same view object is reused, so any indicator the adapter does not reset would carry
        // over from the failed row.
        assertEquals(view, adapter.getView(2, view, list));
        assertFalse(shown(view, R.id.im_send_false));
        assertTrue(shown(view, R.id.tv_sending));
        adapter.getView(3, view, list);
        assertFalse(shown(view, R.id.im_send_false) || shown(view, R.id.tv_sending));
    }

    @Test
    public void aDraftIsSavedFromTextOnlyAndRestoredOnce() throws Exception {
        DeviceProvider.addSms(context, DANA, "hi", at(0, 10, 0), 1, 1);
        start();
        back();
        // Drafts are ItemMessage rows of type 3, the standard SMS draft type; leaving with an
        // empty box stores none.
        assertEquals(0, drafts());
        tapHomeRow(activity, DANA);
        input().setText("later");
        back();
        assertEquals(1, drafts());

        tapHomeRow(activity, DANA);
        assertEquals("later", input().getText().toString());
        // Restoring the draft deletes its row, so the draft comes back only once.
        assertEquals(0, drafts());
        input().setText("");
        back();
        tapHomeRow(activity, DANA);
        // Clearing the restored text and leaving saves no new draft, so the box stays empty next
        // time.
        assertEquals("", input().getText().toString());
    }

    private int drafts() {
        return activity.realmController.getRealm().where(ItemMessage.class).equalTo("type", 3).findAll().size();
    }

    @Test
    public void deleteAsksToBecomeTheDefaultAppAndKeepsTheMessage() throws Exception {
        DeviceProvider.addSms(context, DANA, "hi", at(0, 10, 0), 1, 1);
        start();
        // Another package becomes the default SMS app, and only the default SMS app may write the
        // SMS provider.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        longPress();
        activity.findViewById(R.id.tvDelContent).performClick();
        idle(100);
        assertEquals(View.GONE, activity.findViewById(R.id.llCopyDelContent).getVisibility());
        // The message stays in both the provider and the store. Instead, the app asks the user to
        // make it the default, naming its own package.
        assertEquals(1, countInProvider("content://sms", "hi"));
        assertEquals(1, countInStore("hi"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, intent.getAction());
        assertEquals(context.getPackageName(), intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }
}
