/*
 * Robolectric tests that drive MainActivity against contacts, SMS and MMS seeded through
 * DeviceProvider. They check the home list, search, opening a conversation, deleting and back
 * navigation, then smaller rules such as prefix search and date labels. Each test starts from the
 * five messages in four threads that setUp writes. Helpers wait for background AsyncTask work by
 * polling while idling the main looper, then read rows through the ListView, where position 0 is
 * the search header, so every row index is shifted by one. Stored state is checked through
 * RealmController and through row counts from content provider queries.
 */
package com.obterix.imesenger;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obterix.imesenger.item.ItemMessage;
import com.obterix.imesenger.item.ItemThreadMessage;
import com.obterix.imesenger.store.realm.RealmController;
import com.obterix.imesenger.store.share.ShareController;
import com.obterix.imesenger.theme.ThemeMaster;
import com.obterix.imesenger.until.OtherUntil;
import com.obterix.imesenger.until.UntilTextInput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Callable;

import device.DeviceProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home jobs (start, first sync, the conversation list, search, open, delete, back) through
 * MainActivity on the device stand-in, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    /**
     * The 1000L literal makes the product a long, so multiples stay exact: 40 * DAY is
     * 3,456,000,000 ms, which would overflow an int.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Opaque ARGB colour that fills the test PNG; the list test later expects it at the centre of
     * Alice's photo view.
     */
    private static final int ORANGE = 0xFFE07020;
    private Application app;
    private long now;

    /**
     * Four conversations, newest first: Bob (unread), Alice (has a photo), Carol (an MMS with only
     * an image) and a number that no contact has.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Start.prepareHost();
        // Captured once so message times are fixed offsets: Bob at now and Alice at now - 1 put
        // Bob first, then Alice, Carol one day back and the unknown number 40 days back.
        now = System.currentTimeMillis();
        // The PNG is written to a real file so the photo URI given to Alice's contact can be
        // opened and drawn.
        File photo = new File(app.getFilesDir(), "alice.png");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(png());
        out.close();
        DeviceProvider.addContact(app, "Alice Martin", "+15550101", Uri.fromFile(photo).toString());
        DeviceProvider.addContact(app, "Bob Stone", "+15550102", null);
        DeviceProvider.addContact(app, "Carol White", "+15550103", null);
        // Alice gets two messages, so the store should hold 2 + 1 + 1 + 1 = 5 messages in 4
        // threads after the first sync.
        DeviceProvider.addSms(app, "+15550101", "Lunch?", now - 2, 1, 1);
        DeviceProvider.addSms(app, "+15550101", "Yes, 12:30", now - 1, 2, 1);
        DeviceProvider.addSms(app, "+15550102", "Call me", now, 1, 0);
        // An MMS with no text and only an image part; the list shows a placeholder snippet and the
        // attachment icon for it, and it is the only message stored with typeMMS 1.
        DeviceProvider.addMms(app, "+15550103", null, now - DAY, 1, 1, "image/png", png());
        // Dated 40 days back so its row falls past Today and Yesterday and shows a dd/MM/yyyy
        // date.
        DeviceProvider.addSms(app, "+15550199", "Your code is 4821", now - 40 * DAY, 1, 1);
    }

    /**
     * Builds an 8x8 bitmap of ORANGE and encodes it as PNG; the same bytes serve as Alice's photo
     * and as Carol's MMS part.
     */
    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(ORANGE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    /* ***** HELPERS ***** */

    /** Idles the main looper while background work (sync, read, delete) runs, until done. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 200 rounds of 50 ms, about ten seconds. Each round sleeps so worker threads can
        // progress, then idles the main looper so results they posted back run.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition is still false when the rounds run out.
        assertTrue(done.call());
    }

    /** Waits until every AsyncTask queued so far has run: they run one after another. */
    private static void waitForQueuedTasks() throws Exception {
        // A one-element array, because the lambda below may only capture an effectively final
        // variable but must still see the flag change.
        final boolean[] ran = new boolean[1];
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                ran[0] = true;
                return null;
            }
        }.execute();
        // Once this marker task has run, every task queued before it on the same executor has
        // finished.
        waitFor(() -> ran[0]);
    }

    private static ListView list(Activity a) {
        // Returns null while the home page is not inflated, which the permission and lock tests
        // assert.
        return (ListView) a.findViewById(R.id.lvFragmentHome);
    }

    private static MainActivity startWithList(int rows) throws Exception {
        // setup() takes the activity through create, start and resume, and makes it visible.
        return waitForList(Robolectric.buildActivity(MainActivity.class).setup().get(), rows);
    }

    /** Waits for the sync or delete under way, then until the list holds and shows that many rows. */
    private static MainActivity waitForList(final MainActivity a, final int rows) throws Exception {
        // Lets the sync or delete started by the activity finish before the rows are counted.
        waitForQueuedTasks();
        // Both counts include the header: four conversations give 5. Checking getChildCount as
        // well makes sure the rows are laid out before tests read their views.
        waitFor(() -> list(a).getCount() == rows + 1 && list(a).getChildCount() == rows + 1);
        return a;
    }

    /** The row view of adapter position i; the search box is the list's header. */
    private static View row(Activity a, int i) {
        // getChildAt counts only laid-out children, so the first visible position is subtracted.
        // With the list at the top, row 2 is child 3.
        return list(a).getChildAt(i + 1 - list(a).getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int shown(View view, int id) {
        return view.findViewById(id).getVisibility();
    }

    /** A tap on a row as ListView reports it: list position, header counted. */
    private static void tap(Activity a, int i) {
        // Passes the header-counted position (i + 1) with id i, the same values ListView itself
        // reports for a real tap.
        list(a).performItemClick(row(a, i), i + 1, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(Activity a) {
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void search(Activity a, String text) {
        ((EditText) a.findViewById(R.id.edtFragmentHomeSearch)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ArrayList<String> names(Activity a) {
        ArrayList<String> names = new ArrayList<>();
        // childCount - 1 leaves out the header. This reads only rows that are laid out, which
        // holds for four short rows.
        for (int i = 0; i < list(a).getChildCount() - 1; i++) {
            names.add(text(row(a, i), R.id.tvHomeName));
        }
        return names;
    }

    /** The Delete button of the confirmation dialog (or Cancel). */
    private static void confirm(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Asserting the dialog is showing means the click goes to a live confirmation and not to
        // one that was already dismissed.
        assertTrue(dialog.isShowing());
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(String uri, String selection) {
        // Selection strings such as "read=0" narrow the provider rows; a null selection counts
        // them all.
        Cursor cursor = app.getContentResolver().query(Uri.parse(uri), null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static long threadOf(String number) {
        RealmController store = new RealmController();
        // Gives -1 when the store has no thread for the number, as the restart test expects.
        return store.getThreadIdWithNumber(number);
    }

    /** The isDel marks of the stored threads, in the order of the first sync: newest first. */
    private static ArrayList<Boolean> marks() {
        ArrayList<Boolean> marks = new ArrayList<>();
        for (ItemThreadMessage thread : new RealmController().getAllThreadMessageNotSync()) {
            // Reads the isDel mark through the Realm accessor, so the list follows the stored
            // order.
            marks.add(thread.realmGet$isDel());
        }
        return marks;
    }

    private static boolean shows(Activity a, int page) {
        // Pages are layouts inside one activity, shown or hidden by visibility.
        return a.findViewById(page).getVisibility() == View.VISIBLE;
    }

    /* ***** JOBS ***** */

    @Test
    public void startAsksForMissingPermissionsThenShowsTheList() throws Exception {
        // Denied before the activity is built, so onCreate finds the permission missing.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.READ_SMS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // No list yet: the home page is not bound while a permission is missing.
        assertNull(list(a));

        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        // Grant result 0 is PackageManager.PERMISSION_GRANTED; this delivers the answer the system
        // would return.
        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_SMS}, new int[]{0});
        waitForList(a, 4);
        // the theme is loaded before the pages are bound
        assertEquals(Color.parseColor(ThemeMaster.themeMessage.homeScreen.titleHome.color_tv_edit_cancel),
                ((TextView) a.findViewById(R.id.tvTabEdit)).getCurrentTextColor());
    }

    @Test
    public void withTheLockOnTheListShowsOnlyAfterTheRightPassword() throws Exception {
        // Password and lock flag are stored before start, so MainActivity opens the lock screen
        // first.
        ShareController.init(app).putPassword("1234");
        ShareController.init(app).putEnablePass(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent lock = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ActivityLockApp.class.getName(), lock.getComponent().getClassName());
        assertNull(list(a));

        ActivityLockApp lockApp = Robolectric.buildActivity(ActivityLockApp.class, lock).setup().get();
        ((EditText) lockApp.findViewById(R.id.edt_lock_password)).setText("4321");
        lockApp.findViewById(R.id.btn_lock_ok).performClick();
        assertEquals(View.VISIBLE, lockApp.findViewById(R.id.tv_lock_error).getVisibility());
        assertFalse(lockApp.isFinishing());
        ((EditText) lockApp.findViewById(R.id.edt_lock_password)).setText("1234");
        lockApp.findViewById(R.id.btn_lock_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(lockApp).getResultCode());

        // The lock result is handed back to MainActivity, which only then binds and syncs the
        // list.
        shadowOf(a).receiveResult(lock, Activity.RESULT_OK, null);
        waitForList(a, 4);
    }

    @Test
    public void firstStartCopiesThePhoneOnceAndARestartShowsTheStore() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        waitForList(first.get(), 4);
        RealmController store = new RealmController();
        assertEquals(4, store.getAllThreadMessageNotSync().size());
        // Five messages in the store: two from Alice and one each from Bob, Carol and the unknown
        // number.
        assertEquals(5, store.getRealm().where(ItemMessage.class).findAll().size());
        assertEquals(1, store.getRealm().where(ItemMessage.class).equalTo("typeMMS", 1).findAll().size());
        // Destroying the first instance makes the next start a real restart that reads the store.
        first.pause().stop().destroy();

        // Not copied again: a message the phone got since is not in the list after a restart.
        DeviceProvider.addSms(app, "+15550177", "Hello", now, 1, 0);
        // Still four rows, so the restart listed the store and did not copy the phone again.
        MainActivity again = startWithList(4);
        assertEquals("[Bob Stone, Alice Martin, Carol White, +15550199]", names(again).toString());
        // -1 shows the new number never got a thread.
        assertEquals(-1, threadOf("+15550177"));
    }

    @Test
    public void listShowsNameSnippetDateDotAttachmentAndPhoto() throws Exception {
        MainActivity a = startWithList(4);
        assertEquals("[Bob Stone, Alice Martin, Carol White, +15550199]", names(a).toString());
        View bob = row(a, 0), alice = row(a, 1), carol = row(a, 2), unknown = row(a, 3);
        assertEquals("Call me", text(bob, R.id.tvHomeContent));
        assertEquals("Yes, 12:30", text(alice, R.id.tvHomeContent));
        assertEquals("<This is message MMS>", text(carol, R.id.tvHomeContent));
        assertEquals("Today", text(bob, R.id.tvHomeDate));
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        // Carol's message is exactly one day old, so it is labelled Yesterday.
        assertEquals("Yesterday", text(carol, R.id.tvHomeDate));
        assertEquals(format.format(now - 40 * DAY), text(unknown, R.id.tvHomeDate));
        assertEquals(View.VISIBLE, shown(bob, R.id.imHomeNewMessage));
        assertEquals(View.INVISIBLE, shown(alice, R.id.imHomeNewMessage));
        assertEquals(View.VISIBLE, shown(carol, R.id.imHomeAttach));
        assertEquals(View.INVISIBLE, shown(bob, R.id.imHomeAttach));
        // Alice's row draws her orange photo; Bob has none, so his centre pixel is some other
        // colour.
        assertEquals(ORANGE, centre(alice.findViewById(R.id.imHomeMessage)));
        assertFalse(ORANGE == centre(bob.findViewById(R.id.imHomeMessage)));
    }

    private static int centre(View view) {
        // The bitmap takes the view's laid-out size; waitForList made sure the rows are laid out,
        // so it is not zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void searchFiltersByNameOrNumberAndClearingShowsAll() throws Exception {
        MainActivity a = startWithList(4);
        // "Ali" matches a name. "+1555019" matches only +15550199, since the contacts' numbers
        // continue +1555010.
        search(a, "Ali");
        assertEquals("[Alice Martin]", names(a).toString());
        search(a, "+1555019");
        assertEquals("[+15550199]", names(a).toString());
        search(a, "");
        assertEquals(4, names(a).size());
    }

    @Test
    public void tapOpensTheConversationMarksItReadAndClearsItsNotification() throws Exception {
        MainActivity a = startWithList(4);
        // Read from the store after the sync, so it is the thread the list shows for Bob.
        final long bob = threadOf("+15550102");
        notify(bob);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());

        tap(a, 0);
        assertTrue(shows(a, R.id.layoutContent));
        assertEquals("Bob Stone", ((TextView) a.findViewById(R.id.tvTabContent)).getText().toString());
        // Opening the conversation cancels its notification.
        assertEquals(0, shadowOf(manager).size());
        // The read flag changes in the store and in the SMS provider in the background, so both
        // are polled.
        waitFor(() -> new RealmController().itemThreadMessage(bob).realmGet$read() == 1
                && count("content://sms/inbox", "read=0") == 0);
        back(a);
        // Back on the home list, Bob's unread dot is hidden.
        assertEquals(View.INVISIBLE, shown(row(a, 0), R.id.imHomeNewMessage));
    }

    /** Posts the notification of a new message in the thread, as ServiceMessenger does. */
    private static Notification notify(long threadId) {
        RealmController store = new RealmController();
        // The first stored message of the thread; the notification is then looked up by the thread
        // id cast to int.
        ItemMessage message = store.getRealm().where(ItemMessage.class).equalTo("threadId", threadId).findFirst();
        OtherUntil.initNotification(RuntimeEnvironment.getApplication(), message, store.itemThreadMessage(threadId));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification((int) threadId);
    }

    @Test
    public void notificationTapOpensItsConversation() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        waitForList(first.get(), 4);
        // Carol's notification is kept, and Bob's is posted after it, so the test shows the tap
        // opens Carol and not the latest conversation.
        Notification notification = notify(threadOf("+15550103"));
        notify(threadOf("+15550102"));
        first.pause().stop().destroy();

        // The intent saved inside the notification's PendingIntent, as a tap would deliver it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertTrue(shows(a, R.id.layoutContent));
        assertEquals("Carol White", ((TextView) a.findViewById(R.id.tvTabContent)).getText().toString());
    }

    @Test
    public void editMarksRowsAndDeleteRemovesTheMarkedConversations() throws Exception {
        MainActivity a = startWithList(4);
        // Edit shows a mark circle on each row, but the Delete button stays hidden until a row is
        // marked.
        click(a, R.id.tvTabEdit);
        assertEquals(View.VISIBLE, shown(row(a, 0), R.id.imHomeDelMessage));
        assertEquals(View.GONE, a.findViewById(R.id.tvHomeDel).getVisibility());
        // In edit mode a tap marks the row and does not open it, so the home page stays shown.
        tap(a, 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvHomeDel).getVisibility());
        assertTrue(shows(a, R.id.layoutHome));
        tap(a, 3);
        // Rows 1 and 3 are Alice and the unknown number, the second and fourth entries in store
        // order.
        assertEquals("[false, true, false, true]", marks().toString());

        click(a, R.id.tvHomeDel);
        confirm(R.id.tv_dialog_delete);
        waitForList(a, 2);
        assertEquals("[Bob Stone, Carol White]", names(a).toString());
        // The phone's provider drops to two threads as well, not only the app's store.
        assertEquals(2, count("content://mms-sms/conversations?simple=true", null));
        // Edit mode ends after the delete.
        assertEquals(View.GONE, shown(row(a, 0), R.id.imHomeDelMessage));
    }

    @Test
    public void allMarksEveryRowAndCancelUnmarksThem() throws Exception {
        MainActivity a = startWithList(4);
        click(a, R.id.tvTabEdit);
        click(a, R.id.tvHomeAll);
        assertEquals("[true, true, true, true]", marks().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvHomeDel).getVisibility());
        click(a, R.id.tvHomeDel);
        // Cancel clears every mark and deletes nothing.
        confirm(R.id.tv_dialog_cancel);
        assertEquals("[false, false, false, false]", marks().toString());

        click(a, R.id.tvTabEdit);
        tap(a, 0);
        // Leaving edit mode also clears the mark made on row 0 and hides the cancel bar.
        click(a, R.id.tvTabEdit);
        assertEquals("[false, false, false, false]", marks().toString());
        assertEquals(View.GONE, a.findViewById(R.id.rlHomeCancel).getVisibility());
        assertEquals(4, count("content://mms-sms/conversations?simple=true", null));
    }

    @Test
    public void leftSwipeShowsDeleteWhichRemovesThatConversationAlone() throws Exception {
        MainActivity a = startWithList(4);
        View carol = row(a, 2);
        ListView lv = list(a);
        // The swipe starts at 80% of the width, midway down Carol's row, and moves 60 then 120 px
        // left over 40 ms.
        float x = lv.getWidth() * 0.8f, y = carol.getTop() + carol.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 60, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x - 120, y, 0));
        ArrayList<View> items = new ArrayList<>();
        // Looks for the Delete item that the swipe revealed inside Carol's row.
        carol.findViewsWithText(items, "Delete", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(items.get(0).isShown());

        items.get(0).performClick();
        confirm(R.id.tv_dialog_delete);
        waitForList(a, 3);
        assertEquals("[Bob Stone, Alice Martin, +15550199]", names(a).toString());
        // Carol's thread held the only MMS, so deleting it leaves the MMS provider empty.
        assertEquals(0, count("content://mms", null));
    }

    @Test
    public void backGoesToThePageBeforeAndAtHomeClosesTheApp() throws Exception {
        MainActivity a = startWithList(4);
        tap(a, 0);
        // Info opens the contact page; back must return to the conversation, then to home.
        click(a, R.id.imTabContentInfo);
        assertTrue(shows(a, R.id.layoutContact));
        back(a);
        assertTrue(shows(a, R.id.layoutContent));
        back(a);
        assertTrue(shows(a, R.id.layoutHome));
        click(a, R.id.imTabSetting);
        click(a, R.id.rlTextSize);
        assertTrue(shows(a, R.id.layoutTextSize));
        back(a);
        assertTrue(shows(a, R.id.layoutSetting));
        // Back from settings returns home before the new message page is opened.
        back(a);
        click(a, R.id.imTabNewSms);
        assertTrue(shows(a, R.id.layoutNewSms));
        back(a);
        assertTrue(shows(a, R.id.layoutHome));
        assertFalse(a.isFinishing());
        // Back at home finishes the activity.
        back(a);
        assertTrue(a.isFinishing());
    }

    /* ***** RULES ***** */

    @Test
    public void deleteRemovesNothingUnlessTheAppIsTheDefaultSmsApp() throws Exception {
        MainActivity a = startWithList(4);
        // Another package is the default SMS app, so this app may not delete.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        click(a, R.id.tvTabEdit);
        click(a, R.id.tvHomeAll);
        click(a, R.id.tvHomeDel);
        confirm(R.id.tv_dialog_delete);
        waitForQueuedTasks();
        // The app asks to become the default SMS app.
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, shadowOf(a).getNextStartedActivity().getAction());
        // Nothing is removed from the provider or from the store.
        assertEquals(4, count("content://mms-sms/conversations?simple=true", null));
        assertEquals(4, new RealmController().getAllThreadMessageNotSync().size());
    }

    @Test
    public void searchMatchesPrefixesOnly() throws Exception {
        MainActivity a = startWithList(4);
        // Matching ignores case: "BOB" finds Bob Stone. A surname, or a number without its leading
        // "+1", finds nothing.
        search(a, "BOB");
        assertEquals("[Bob Stone]", names(a).toString());
        search(a, "Martin");
        assertEquals(0, names(a).size());
        search(a, "5550199");
        assertEquals(0, names(a).size());
    }

    @Test
    @Config(instrumentedPackages = "com.obterix.imesenger.until")
    public void yesterdayIsTheDayBeforeAlsoOnTheFirst() {
        // UntilTextInput reads the host's clock: noon on the 1st of March
        Calendar day = Calendar.getInstance();
        // Noon on 1 March 2026. 2026 is not a leap year, so the day before is 28 February and two
        // days back is the 27th.
        day.set(2026, Calendar.MARCH, 1, 12, 0);
        // The Config above instruments the package, so UntilTextInput's time reads see this clock
        // value.
        SystemClock.setCurrentTimeMillis(day.getTimeInMillis());
        // One hour earlier is still 1 March, so it is Today.
        assertEquals("Today", UntilTextInput.timeAgo(day.getTimeInMillis() - 3600000));
        day.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals("Yesterday", UntilTextInput.timeAgo(day.getTimeInMillis()));
        day.add(Calendar.DAY_OF_MONTH, -1);
        // Older than yesterday, so it falls back to the dd/MM/yyyy form.
        assertEquals("27/02/2026", UntilTextInput.timeAgo(day.getTimeInMillis()));
    }

    @Test
    public void aTapOpensTheRowUnderItNotTheOneAfter() throws Exception {
        MainActivity a = startWithList(4);
        // Row 3 becomes list position 4 once the header is counted; the last row must open the
        // unknown number.
        tap(a, 3);
        assertEquals("+15550199", ((TextView) a.findViewById(R.id.tvTabContent)).getText().toString());
    }
}
