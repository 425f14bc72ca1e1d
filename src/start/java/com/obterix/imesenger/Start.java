package com.obterix.imesenger;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.Files;

import com.obterix.imesenger.store.share.ShareController;

import device.DeviceProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric (the host) on a phone filled from a device file, and
 * saves a screenshot of the screen it shows. Run it as the README says:
 *     mvn -B test -Dtest=Start -Dstart.file=src/start/example/device.txt
 * Device file lines (fields split on '|', '#' starts a comment, minutes count back from now):
 *     contact|name|number[|photo file]
 *     sms|number|in or out|read or unread|minutes ago|text
 *     mms|number|in or out|read or unread|minutes ago|image file|text
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The host's part: a new process (ShareController's settings singleton made again), the
     * phone's providers, the app as the default SMS app, every permission, and a player that
     * plays every sound for 300 ms.
     */
    public static void prepareHost() {
        Application app = RuntimeEnvironment.getApplication();
        // Selected by field name through reflection, so renaming ShareController's static field
        // makes this throw.
        ReflectionHelpers.setStaticField(ShareController.class, "shareController", null);
        Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // A duration of 300 ms with no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(300, 0);
            }
        });
    }

    /**
     * Fills the phone's providers from a device file.
     */
    public static void fill(Context context, File file) throws Exception {
        long now = System.currentTimeMillis();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        for (String line; (line = reader.readLine()) != null; ) {
            // split drops trailing empty fields, so a line ending in "|" has fewer fields than it
            // shows.
            String[] f = line.trim().split("\\|");
            // The '#' test is on the untrimmed line, so an indented '#' line is read as data.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (f[0].equals("contact")) {
                // File names in the device file are relative to the folder it sits in.
                String photo = f.length > 3 ? new File(file.getParentFile(), f[3]).toURI().toString() : null;
                DeviceProvider.addContact(context, f[1], f[2], photo);
                continue;
            }
            // 1 and 2 are the inbox and sent message types. Any word but "in" counts as out, and
            // any but "read" as unread.
            int type = f[2].equals("in") ? 1 : 2;
            int read = f[3].equals("read") ? 1 : 0;
            // 90 minutes ago gives now - 5,400,000 ms.
            long date = now - Long.parseLong(f[4]) * 60000L;
            if (f[0].equals("sms")) {
                DeviceProvider.addSms(context, f[1], f[5], date, type, read);
            } else {
                byte[] image = Files.readAllBytes(new File(file.getParentFile(), f[5]).toPath());
                DeviceProvider.addMms(context, f[1], f.length > 6 ? f[6] : null, date, type, read, "image/png", image);
            }
        }
        reader.close();
    }

    /**
     * Saves what the activity shows as a PNG and returns the file.
     */
    public static File screenshot(android.app.Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist there.
        File out = new File("target", name).getAbsoluteFile();
        FileOutputStream stream = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        return out;
    }

    @Test
    public void start() throws Exception {
        prepareHost();
        fill(RuntimeEnvironment.getApplication(), new File(System.getProperty("start.file", "src/start/example/device.txt")));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The first sync runs on a background thread; its results reach the list on the main looper.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screenshot: " + screenshot(controller.get(), "start.png"));
        controller.pause().stop().destroy();
    }
}
