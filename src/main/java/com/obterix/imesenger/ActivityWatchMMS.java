package com.obterix.imesenger;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.ImageView;

import com.obterix.imesenger.item.ItemMessage;
import com.obterix.imesenger.store.realm.RealmController;
import com.obterix.imesenger.until.UntilSaI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Opens one MMS from AdapterMessage: extras "data" (message id) and "type" (its typeMMS). An image
 * is shown full screen; anything else is played as a sound until the screen closes.
 */
public class ActivityWatchMMS extends Activity {
    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_mms);

        RealmController realmController = new RealmController();
        // A missing "data" reads as 0, and a missing "type" as -1.
        ItemMessage itemMessage = realmController.getItemContentMessage(getIntent().getLongExtra("data", 0), getIntent().getIntExtra("type", -1));
        // The bytes are taken before closeRealm, because fields of a record cannot be read after
        // its Realm is closed.
        byte[] data = itemMessage.realmGet$dataMMS();
        // A fire base message (typeMMS 3) tells its kind by isImage.
        boolean isImage = itemMessage.realmGet$typeMMS() == ItemMessage.IS_MMS_IMG || itemMessage.realmGet$isImage();
        // isImage and data are already copied out, so the Realm can be closed here.
        realmController.closeRealm();

        ImageView imMms = findViewById(R.id.im_watch_mms);
        if (isImage) {
            imMms.setImageBitmap(UntilSaI.byteToBitmap(data));
        } else {
            imMms.setImageResource(R.drawable.play);
            playSound(data);
        }
    }

    /**
     * MediaPlayer reads a file, so the bytes are written to the cache folder first.
     */
    private void playSound(byte[] data) {
        try {
            // The name is fixed, so each sound overwrites the file of the one before.
            File file = new File(getCacheDir(), "watch_mms");
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(file.getPath());
            // prepare() blocks the main thread until the file is ready. When it fails, only the
            // stack trace is logged and nothing plays.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Still null when an image was shown or when playing failed before the player was created.
        if (mediaPlayer != null) mediaPlayer.release();
        super.onDestroy();
    }
}
