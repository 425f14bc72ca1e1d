package com.obterix.imesenger.until;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.obterix.imesenger.store.share.ShareController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Bitmap helpers (blur, resize, bytes) and the alert for an incoming message.
 */
public class UntilSaI {

    public static Bitmap getBitmapFromPath(String path) {
        // Gives null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Box blur in plain Java, one horizontal and one vertical pass. The given bitmap is left as it
     * was; radius is 1..25.
     */
    public static Bitmap blurImage(Context mContext, Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        // The horizontal pass treats rows of w pixels, 1 apart, w between rows. The vertical pass
        // then swaps those roles on its result.
        blurPass(pix, tmp, w, h, 1, w, radius);
        // Writes back into pix, so two buffers serve both passes.
        blurPass(tmp, pix, h, w, w, 1, radius);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pix, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Averages each pixel with its neighbours along one direction: len pixels a line, lines lines,
     * step is the distance between two pixels of a line and lineStep between two lines.
     */
    private static void blurPass(int[] in, int[] out, int len, int lines, int step, int lineStep, int r) {
        for (int l = 0; l < lines; l++) {
            int start = l * lineStep;
            int a = 0, red = 0, g = 0, b = 0;
            // sliding window over [i - r, i + r], edges repeat the border pixel
            for (int k = -r; k <= r; k++) {
                // Clamping k to 0 repeats the first pixel r times for the left half of the first
                // window.
                int c = in[start + Math.min(Math.max(k, 0), len - 1) * step];
                // >>> keeps alpha's top bit from spreading as a sign, which >> would do.
                a += c >>> 24;
                red += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            // The window width: radius 25 gives 51. The sums stay far below overflow (255 * 51).
            // Each average rounds down.
            int n = 2 * r + 1;
            for (int i = 0; i < len; i++) {
                // Written before the window slides, so out[i] is the average of in[i-r..i+r].
                out[start + i * step] = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
                // Drops the pixel leaving at i-r and adds the one entering at i+r+1, both clamped
                // to the line.
                int cOut = in[start + Math.max(i - r, 0) * step];
                int cIn = in[start + Math.min(i + r + 1, len - 1) * step];
                a += (cIn >>> 24) - (cOut >>> 24);
                red += ((cIn >> 16) & 0xff) - ((cOut >> 16) & 0xff);
                g += ((cIn >> 8) & 0xff) - ((cOut >> 8) & 0xff);
                b += (cIn & 0xff) - (cOut & 0xff);
            }
        }
    }

    public static byte[] bitmapToByte(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG keeps alpha, and the quality value is ignored for it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public static Bitmap byteToBitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Scales so that the longer side is maxSize, keeping the ratio.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();
        // An 800 x 600 image with maxSize 400 becomes 400 x 300. Square and tall images are fixed
        // on their height, and smaller images are enlarged.
        float ratio = (float) width / (float) height;
        if (ratio > 1) {
            width = maxSize;
            height = (int) (width / ratio);
        } else {
            height = maxSize;
            width = (int) (height * ratio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Draws the view, with its background, into a bitmap of its current size.
     */
    public static Bitmap getBitmapFromView(View view) {
        // The view must already be laid out; a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // Only -1 ends the stream; a read of 0 bytes just loops again.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * The phone's wallpaper drawn at screen size, blurred. A phone without a wallpaper gives a
     * blank bitmap.
     */
    public static Bitmap getWallpaperBlur(Context mContext) {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        Drawable drawable = WallpaperManager.getInstance(mContext).getDrawable();
        if (drawable != null) {
            // The wallpaper is stretched to the full screen, whatever its own size.
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
        }
        // 25 is the top of the radius range blurImage takes.
        return blurImage(mContext, bitmap, 25);
    }

    /**
     * The strip of the screen-sized bitmap that lies behind the popup when its top is at y = top:
     * full width, a quarter of the width high (the popup card's shape).
     */
    public static Bitmap getBitmapToPopup(Context mContext, Bitmap bitmap, int top) {
        // Clamped so the strip starts inside the bitmap. A 1080 x 1920 bitmap with top 1800 gives
        // a strip 120 high instead of 270.
        top = Math.max(0, Math.min(top, bitmap.getHeight() - 1));
        int height = Math.min(bitmap.getWidth() / 4, bitmap.getHeight() - top);
        return Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), height);
    }

    /**
     * Silent for a number that the contact page blocked; otherwise the chosen sound (0 is the
     * system default) and a vibration, each when enabled in settings.
     */
    public static void playSoundAndVirate(Context mContext, String number) {
        ShareController shareController = ShareController.init(mContext);
        // An unset list is read back as null.
        ArrayList<String> arrBlock = shareController.getArrSmsBlock();
        if (arrBlock != null) {
            for (String block : arrBlock) {
                // PhoneNumberUtils.compare ignores formatting, so "+1 555-0101" in the list blocks
                // "+15550101".
                if (PhoneNumberUtils.compare(block, number)) return;
            }
        }
        if (shareController.getEnableSound()) {
            new MediaPlayMMS(null).play(mContext, shareController.getIdSound());
        }
        if (shareController.getEnableVibrate()) {
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(500);
        }
    }
}
