/*
 * Robolectric tests that drive MainActivity through its settings page. Each test seeds preferences
 * through ShareController, theme folders under external storage, or a JSON file whose path goes in
 * the "firebase.database.file" system property. It then starts the activity with start(), opens a
 * row with open(), and checks views, stored values, dialogs, started intents, created media
 * players and the vibrator. The helpers let the main looper idle with short real sleeps after
 * every action, so work done on other threads can post back before the asserts run. The field
 * controller always holds the latest activity, so tests that restart must destroy the old one
 * first.
 */
package com.obterix.imesenger;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obterix.imesenger.item.ItemSound;
import com.obterix.imesenger.item.ItemTheme;
import com.obterix.imesenger.store.share.ShareController;
import com.obterix.imesenger.until.UntilSaI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import device.DeviceProvider;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings page, opened from the settings icon of the home list: theme, background and blur,
 * text size, sound, reset, app lock and info; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    private Application app;
    private ShareController share;
    /**
     * Replaced by every start(); the theme and reset tests read controller.get() after a change
     * because the activity they hold may have been reloaded.
     */
    private ActivityController<MainActivity> controller;
    private File themes;
    /**
     * Shadows of every MediaPlayer created during a test, in creation order: index 0 is the first
     * preview, index 1 the next player made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Start.prepareHost();
        share = ShareController.init(app);
        // Theme folders written here count as already downloaded, which is how the grid tells a
        // local theme from a remote one.
        themes = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/.theme");
        // The listener is registered before any activity starts, so no player created during the
        // test escapes the list.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
    }

    @After
    public void tearDown() {
        // Cleared so a database file set by remote() in one test is not seen by the next.
        System.clearProperty("firebase.database.file");
    }

    // ---- jobs ----

    @Test
    public void themeGridListsEveryThemeAndATapAppliesALocalOne() throws Exception {
        // One local folder plus three remote entries: free with a link, free without a usable
        // link, and paid.
        writeTheme(new File(themes, "red"), "#FF0000");
        remote("{'name':'red'}", "{'name':'blue','linkFileData':'file:/none'}", "{'name':'gold','isBuy':true}");
        GridView grid = openTheme(start());
        // The remote "red" is the folder already downloaded: listed once.
        assertEquals(Arrays.asList("theme_default", "red", "blue", "gold"), names(grid));
        // Only position 0, the default theme that is current at start, shows the chosen mark.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.imChoose).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.imChoose).getVisibility());
        // A local theme shows no badge, a free remote one shows free_theme, and a paid one shows
        // pay.
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.im_item_theme_crazy).getVisibility());
        assertEquals(R.drawable.free_theme, res(grid.getChildAt(2).findViewById(R.id.im_item_theme_crazy)));
        assertEquals(R.drawable.pay, res(grid.getChildAt(3).findViewById(R.id.im_item_theme_crazy)));

        // A local theme needs no download, so one tap applies it straight away.
        tap(grid, 1);
        assertTheme(controller.get(), "red", Color.RED);
    }

    @Test
    public void aFreeRemoteThemeDownloadsAsksAndApplies() throws Exception {
        // zip() returns a file: URI, so the download reads the archive from the cache folder.
        remote("{'name':'blue','linkFileData':'" + zip("#0000FF") + "'}");
        tap(openTheme(start()), 1);
        Dialog dialog = null;
        // The download runs off the main thread, so the loop idles up to 100 times (about 30 s of
        // sleeps) until a dialog shows.
        for (int i = 0; i < 100 && dialog == null; i++) {
            idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertNotNull(dialog);
        // Clicking this view of the dialog is what lets the downloaded theme be applied.
        dialog.findViewById(R.id.tv_dialog_delete).performClick();
        idle();
        assertTheme(controller.get(), "blue", Color.BLUE);
    }

    @Test
    public void aPickedImageIsTheBackgroundAndItsBlurAndAlphaStay() throws Exception {
        // The image's left half is blue and its right half red, so pixel (0, 20) is blue until a
        // blur mixes in red.
        File image = image(Color.RED);
        MainActivity activity = start();
        open(activity, R.id.rlBackground);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The pick is started for a result with request code 6; the result is then fed back as if
        // the gallery had answered.
        assertEquals(6, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(DeviceProvider.addImage(app, image.getPath())));
        assertEquals(Color.BLUE, background(activity).getPixel(0, 20));

        // The blur row must be clicked before the bars can be found and moved.
        activity.findViewById(R.id.rlBlur).performClick();
        idle();
        release((SeekBar) activity.findViewById(R.id.seekBlur), 24);
        // Step 50 of the alpha bar is stored as 0.5f, which the restart checks on im_background.
        release((SeekBar) activity.findViewById(R.id.seekAlpha), 50);
        // a radius of 25 mixes the red half into the blue edge
        assertTrue(background(activity).getPixel(0, 20) != Color.BLUE);

        // A full destroy and a fresh start show that the wallpaper, blur and alpha are read back
        // from storage, not kept in the old instance.
        controller.pause().stop().destroy();
        activity = start();
        assertEquals(0.5f, activity.findViewById(R.id.im_background).getAlpha(), 0.001f);
        assertTrue(background(activity).getPixel(0, 20) != Color.BLUE);
        open(activity, R.id.rlBlur);
        assertEquals(24, ((SeekBar) activity.findViewById(R.id.seekBlur)).getProgress());
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.seekAlpha)).getProgress());
    }

    @Test
    public void textSizeSetsThePreviewAndTheBubbles() throws Exception {
        // One message from 5550100 gives the home list a conversation row to open.
        DeviceProvider.addSms(app, "5550100", "hello", System.currentTimeMillis(), 1, 1);
        MainActivity activity = start();
        open(activity, R.id.rlTextSize);
        SeekBar bar = activity.findViewById(R.id.seekSize);
        // Step 1 is the start value, size 13 + 2 × 1 = 15; step 3 gives 13 + 2 × 3 = 19 sp.
        assertEquals(1, bar.getProgress());
        release(bar, 3);
        assertEquals(sp(19), ((TextView) activity.findViewById(R.id.tvTextSize)).getTextSize(), 0.01f);

        // Two presses of back leave the text size panel and then the settings page, back to the
        // home list.
        activity.onBackPressed();
        activity.onBackPressed();
        ListView home = activity.findViewById(R.id.lvFragmentHome);
        // Row 1 is tapped below, so the loop waits until the list shows at least two rows.
        for (int i = 0; i < 40 && home.getChildCount() < 2; i++) {
            idle();
        }
        home.performItemClick(home.getChildAt(1), 1, 0);
        // the conversation is read 400 ms after it opens
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView content = activity.findViewById(R.id.lvContent);
        TextView bubble = content.getChildAt(0).findViewById(R.id.tv_item_message_sms);
        assertEquals("hello", bubble.getText().toString());
        assertEquals(sp(19), bubble.getTextSize(), 0.01f);
    }

    @Test
    public void soundListPreviewsAndTheChosenOnePlaysOnANewMessage() throws Exception {
        MainActivity activity = start();
        open(activity, R.id.rlSound);
        ListView list = activity.findViewById(R.id.lvSound);
        // The list holds 27 sounds: bird sits at position 1, and "Default" at position 26 is
        // chosen at start.
        assertEquals(27, list.getCount());
        assertEquals(R.raw.bird, sound(list, 1).getId());
        assertTrue(sound(list, 26).getName().equals("Default") && sound(list, 26).isChoose());

        // Tapping imPlay previews without choosing: the icon turns to pause, and a second of
        // looper time later it is back to play.
        list.getChildAt(1).findViewById(R.id.imPlay).performClick();
        idle();
        assertEquals(R.drawable.pause, res(list.getChildAt(1).findViewById(R.id.imPlay)));
        assertEquals(R.raw.bird, players.get(0).getSourceResId());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.play, res(list.getChildAt(1).findViewById(R.id.imPlay)));

        // The item click is what chooses a sound; the loop then checks that exactly one row is
        // chosen.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // one chosen sound
        for (int i = 0; i < list.getCount(); i++) {
            assertEquals(i == 1, sound(list, i).isChoose());
        }
        // With bird chosen, a new message from 5550100 creates a second player on bird and starts
        // the vibrator.
        UntilSaI.playSoundAndVirate(app, "5550100");
        assertEquals(R.raw.bird, players.get(1).getSourceResId());
        assertTrue(shadowOf(vibrator()).isVibrating());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Back returns to the settings page, where the two switches are turned off before the
        // restart.
        activity.onBackPressed();
        activity.findViewById(R.id.imEnableSound).performClick();
        activity.findViewById(R.id.imEnableVibrate).performClick();
        controller.pause().stop().destroy();
        activity = start();
        assertEquals(R.drawable.switch_off, res(activity.findViewById(R.id.imEnableSound)));
        assertEquals(R.drawable.switch_off, res(activity.findViewById(R.id.imEnableVibrate)));
        UntilSaI.playSoundAndVirate(app, "5550100");
        // Still two players: with sound off, a new message creates no player, and the vibrator
        // stays off.
        assertEquals(2, players.size());
        assertFalse(shadowOf(vibrator()).isVibrating());
    }

    @Test
    public void resetRestoresTheDefaultsAndReloadsButLeavesTheLock() throws Exception {
        writeTheme(new File(themes, "red"), "#FF0000");
        share.putNameTheme("red");
        share.putUriWallpaper(image(Color.BLUE).getPath());
        share.putBlur(20);
        share.putAlpha(0.3f);
        share.putIdSound(R.raw.bird);
        share.putEnableSound(false);
        share.putEnableVibrate(false);
        MainActivity activity = start();
        // The lock is set only after start(), so this start goes to the home list and not to the
        // lock screen.
        share.putPassword("1234");
        share.putEnablePass(true);
        open(activity, R.id.rlDefault);
        // After the reset the reloaded home is checked through controller.get().
        MainActivity reloaded = controller.get();
        assertTheme(reloaded, "theme_default", Color.parseColor("#F7F7F7"));
        assertEquals("", share.getUriWallpaper());
        // Reset values: empty wallpaper, blur 1, alpha 1, sound id 0, and sound and vibrate on;
        // the password switch is left as it was.
        assertEquals(1, share.getBlur());
        assertEquals(1f, share.getAlpha(), 0f);
        assertEquals(0, share.getIdSound());
        assertTrue(share.getEnableSound() && share.getEnableVibrate());
        assertTrue(share.isEnablePass());
        assertEquals(R.drawable.switch_on, res(reloaded.imLock));
    }

    @Test
    public void lockSwitchSetsAPasswordThatTheNextStartAsksFor() throws Exception {
        MainActivity activity = start();
        // Turning the lock on starts ActivityLockApp for a result; its intent is replayed to build
        // that screen.
        open(activity, R.id.imEnableLock);
        Intent register = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Activity.RESULT_OK, shadowOf(enterPassword(register, "1234")).getResultCode());
        // The result is fed back to MainActivity by hand, since the two activities are built
        // separately.
        shadowOf(activity).receiveResult(register, Activity.RESULT_OK, null);
        assertEquals(R.drawable.switch_on, res(activity.imLock));

        controller.pause().stop().destroy();
        activity = start();
        // With the lock on, a new start shows no home layout until the login result comes back.
        assertNull(activity.findViewById(R.id.layoutHome));
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Activity.RESULT_OK, shadowOf(enterPassword(login, "1234")).getResultCode());
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        assertNotNull(activity.findViewById(R.id.layoutHome));
    }

    @Test
    public void infoOpensThePrivacyPageInABrowser() throws Exception {
        MainActivity activity = start();
        open(activity, R.id.rlInfo);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the scheme is checked: the view intent must point to an http or https page.
        assertTrue(intent.getData().getScheme().startsWith("http"));
    }

    // ---- rules ----

    @Test
    public void aPaidThemeAndTheCurrentOneDoNothingOnATap() throws Exception {
        // A paid theme with a working zip shows that it is the price, not a missing file, that
        // stops the download.
        remote("{'name':'gold','isBuy':true,'linkFileData':'" + zip("#FFD700") + "'}");
        MainActivity activity = start();
        GridView grid = openTheme(activity);
        tap(grid, 1);
        tap(grid, 0);
        // Neither tap downloads, asks or reloads: no folder, no dialog, and the same activity
        // still running.
        assertFalse(new File(themes, "gold").exists());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(controller.get() == activity && !activity.isFinishing());
    }

    @Test
    public void textSizeStepsMapToSizesBothWays() throws Exception {
        MainActivity activity = start();
        open(activity, R.id.rlTextSize);
        SeekBar bar = activity.findViewById(R.id.seekSize);
        // Each step s is stored as 13 + 2s: 0 gives 13, 1 gives 15, 2 gives 17 and 3 gives 19.
        for (int step = 0; step < 4; step++) {
            release(bar, step);
            assertEquals(13 + 2 * step, share.getTextSize());
        }
        // downwards: the first reopening finds the bar on its step already
        for (int step = 3; step >= 0; step--) {
            // The size is written straight into storage, then the panel is closed and reopened so
            // the bar must read it back.
            share.putTextSize(13 + 2 * step);
            activity.onBackPressed();
            activity.findViewById(R.id.rlTextSize).performClick();
            assertEquals(step, bar.getProgress());
            release(bar, step);
            assertEquals(13 + 2 * step, share.getTextSize());
        }
    }

    @Test
    public void aWrongOrEmptyPasswordIsRefusedAndTurningOffAsksFirst() throws Exception {
        share.putPassword("1234");
        share.putEnablePass(true);
        // A lock set before the first start makes MainActivity open the login screen at once,
        // flagged by the key_login extra.
        Intent login = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get())
                .getNextStartedActivityForResult().intent;
        assertTrue(login.getBooleanExtra("key_login", false));
        ActivityLockApp lock = enterPassword(login, "9999");
        assertFalse(lock.isFinishing());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.tv_lock_error).getVisibility());
        ((EditText) lock.findViewById(R.id.edt_lock_password)).setText("");
        lock.findViewById(R.id.btn_lock_ok).performClick();
        assertFalse(lock.isFinishing());
        assertNotNull(((EditText) lock.findViewById(R.id.edt_lock_password)).getError());

        // a restore in a new process (no instance kept from before) asks too
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        assertNull(restored.findViewById(R.id.layoutHome));

        // The lock is off while starting, so the home list shows; it is turned on before the
        // switch is tapped, so the tap means turning it off.
        share.putEnablePass(false);
        MainActivity activity = start();
        share.putEnablePass(true);
        open(activity, R.id.imEnableLock);
        Intent off = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Turning off asks for the current password through the same login screen.
        assertTrue(off.getBooleanExtra("key_login", false));
        enterPassword(off, "1234");
        shadowOf(activity).receiveResult(off, Activity.RESULT_OK, null);
        assertFalse(share.isEnablePass());
        assertEquals(R.drawable.switch_off, res(activity.imLock));
    }

    // ---- helpers ----

    private MainActivity start() throws Exception {
        // setup() runs create, start and resume; the extra idle lets loading that posts back
        // finish.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * Six rounds of a 50 ms real sleep and a looper idle, about 300 ms, give other threads time to
     * post their results.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * The settings icon of the home list, then a row of the settings page (0: none).
     */
    private static void open(Activity activity, int row) throws Exception {
        // Every row click goes through the settings icon first, because the rows are on the
        // settings page.
        activity.findViewById(R.id.imTabSetting).performClick();
        if (row != 0) {
            activity.findViewById(row).performClick();
        }
        idle();
    }

    private static GridView openTheme(Activity activity) throws Exception {
        open(activity, R.id.rlTheme);
        return activity.findViewById(R.id.gvTheme);
    }

    private static void tap(GridView grid, int position) throws Exception {
        // The position is passed as the id too.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            // The grid's adapter items are ItemTheme objects, read by their name field.
            names.add(((ItemTheme) grid.getItemAtPosition(i)).name);
        }
        return names;
    }

    /**
     * A finger put down on the bar at a step and lifted there.
     */
    private static void release(SeekBar bar, int step) throws Exception {
        // The x of a step is the left padding plus its share of the track. With a width of 200,
        // paddings of 10 and a max of 3, step 2 gives 10 + 2 × 180 / 3 = 130.
        float x = bar.getPaddingLeft() + step * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / (float) bar.getMax();
        long now = SystemClock.uptimeMillis();
        // Only down and up are sent, at mid-height and the same x, so the bar jumps to that step
        // and the lift ends the touch.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        idle();
    }

    private ActivityLockApp enterPassword(Intent intent, String password) {
        // The lock screen is built from the caller's intent, so its extras choose register or
        // login. It is returned even when finished, so callers can check its result or its error
        // views.
        ActivityLockApp lock = Robolectric.buildActivity(ActivityLockApp.class, intent).setup().get();
        ((EditText) lock.findViewById(R.id.edt_lock_password)).setText(password);
        lock.findViewById(R.id.btn_lock_ok).performClick();
        return lock;
    }

    private static ItemSound sound(ListView list, int position) {
        return (ItemSound) list.getItemAtPosition(position);
    }

    private static int res(View image) {
        // Robolectric's shadow gives the resource id the drawable was made from, so icons are
        // compared by id, not by pixels.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * A picture of the gallery, 40 x 40: the left half blue, the rest of the given colour.
     */
    private File image(int color) throws Exception {
        // Every call writes the same file, so a second call replaces the first image.
        File image = new File(app.getFilesDir(), "wall.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // x from 0 to 19 is blue, exactly the left half of the 40-pixel width.
        for (int y = 0; y < 40; y++) for (int x = 0; x < 20; x++) bitmap.setPixel(x, y, Color.BLUE);
        FileOutputStream out = new FileOutputStream(image);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return image;
    }

    private static Bitmap background(Activity activity) {
        // This cast holds only while the background is a bitmap-backed drawable; the wallpaper
        // tests read pixels from it.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.im_background)).getDrawable()).getBitmap();
    }

    private Vibrator vibrator() {
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private float sp(int size) {
        // getTextSize() returns pixels, so the expected sp value is converted with the app's
        // display metrics.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, app.getResources().getDisplayMetrics());
    }

    /**
     * The reloaded home: the theme's header colour, and its nine-patch search box if it has one.
     */
    private void assertTheme(Activity activity, String name, int header) {
        assertEquals(name, share.getNameTheme());
        assertEquals(header, ((ColorDrawable) activity.findViewById(R.id.tabHome).getBackground()).getColor());
        boolean ninePatch = activity.findViewById(R.id.edtFragmentHomeSearch).getBackground() instanceof NinePatchDrawable;
        // Only themes made by writeTheme give the search box a nine-patch; the default theme must
        // not.
        assertEquals(!name.equals("theme_default"), ninePatch);
    }

    /**
     * The database stand-in's "theme" entries.
     */
    private void remote(String... entries) throws Exception {
        File file = new File(app.getCacheDir(), "firebase.json");
        // Entries get keys t0, t1 and so on: remote("{'name':'red'}") writes
        // {"theme":{"t0":{"name":"red"}}}.
        StringBuilder json = new StringBuilder("{'theme':{");
        for (int i = 0; i < entries.length; i++) {
            json.append(i == 0 ? "" : ",").append("'t").append(i).append("':").append(entries[i]);
        }
        FileWriter writer = new FileWriter(file);
        // Single quotes become double quotes only at write time, so an entry cannot hold a literal
        // apostrophe.
        writer.write(json.append("}}").toString().replace('\'', '"'));
        writer.close();
        // The path goes into a system property, which tearDown clears after each test.
        System.setProperty("firebase.database.file", file.getPath());
    }

    /**
     * The address of a theme zip: the files of writeTheme at its root.
     */
    private String zip(String header) throws Exception {
        File folder = new File(app.getCacheDir(), "zip");
        writeTheme(folder, header);
        File zip = new File(app.getCacheDir(), "theme.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // Each entry takes only the file's name, so every file sits at the root of the archive
        // with no folder inside.
        for (File file : folder.listFiles()) {
            out.putNextEntry(new ZipEntry(file.getName()));
            out.write(Files.readAllBytes(file.toPath()));
        }
        out.close();
        return zip.toURI().toString();
    }

    /**
     * A theme folder: the default theme's files with another header colour and a nine-patch search
     * box (stretch guides in the middle of the top row and left column).
     */
    private void writeTheme(File folder, String header) throws Exception {
        folder.mkdirs();
        // The default theme's assets are copied first, so the new theme has every file the default
        // one has.
        for (String name : app.getAssets().list("theme_default")) {
            Files.copy(app.getAssets().open("theme_default/" + name), new File(folder, name).toPath());
        }
        File file = new File(folder, "theme.json");
        JsonObject json = JsonParser.parseReader(new FileReader(file)).getAsJsonObject();
        JsonObject home = json.getAsJsonObject("homeScreen");
        // Only two fields change: the header colour and the search box image, which points at the
        // file written below.
        home.getAsJsonObject("titleHome").addProperty("color_bg_header", header);
        home.getAsJsonObject("searchHome").addProperty("img_bg_search_box", "search.9.png");
        FileWriter writer = new FileWriter(file);
        writer.write(json.toString());
        writer.close();
        Bitmap nine = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        nine.eraseColor(Color.TRANSPARENT);
        // The black pixels at 4 and 5 in the top row and the left column are the stretch guides in
        // the nine-patch's one-pixel border.
        for (int i = 4; i < 6; i++) {
            nine.setPixel(i, 0, Color.BLACK);
            nine.setPixel(0, i, Color.BLACK);
        }
        FileOutputStream out = new FileOutputStream(new File(folder, "search.9.png"));
        nine.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
