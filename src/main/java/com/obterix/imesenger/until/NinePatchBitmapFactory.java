package com.obterix.imesenger.until;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Turns an uncompiled .9.png read from a theme folder into a NinePatchDrawable. The 1-px black
 * guides are read (stretch: top row, left column; padding: right column, bottom row), cut off, and
 * the chunk that aapt would have compiled is built from them.
 */
public class NinePatchBitmapFactory {
    // Res_png_9patch::NO_COLOR
    private static final int NO_COLOR = 0x00000001;

    /**
     * The bitmap must still carry its 1-px guide border. w and h are the content size without it:
     * a 52 x 40 file gives 50 x 38.
     */
    public static NinePatchDrawable createNinePatchDrawable(Resources res, Bitmap bitmap) {
        int w = bitmap.getWidth() - 2;
        int h = bitmap.getHeight() - 2;
        int[] top = new int[w], left = new int[h], right = new int[h], bottom = new int[w];
        // Reading starts at offset 1, so the corner pixels are never taken as guides.
        bitmap.getPixels(top, 0, w, 1, 0, w, 1);
        bitmap.getPixels(bottom, 0, w, 1, h + 1, w, 1);
        bitmap.getPixels(left, 0, 1, 0, 1, 1, h);
        bitmap.getPixels(right, 0, 1, w + 1, 1, 1, h);
        ArrayList<Integer> xDivs = guides(top);
        ArrayList<Integer> yDivs = guides(left);
        // No padding line: the padding follows the first stretch area, as aapt does.
        ArrayList<Integer> xPad = guides(bottom);
        ArrayList<Integer> yPad = guides(right);
        if (xPad.isEmpty()) xPad = xDivs;
        if (yPad.isEmpty()) yPad = yDivs;
        Rect padding = new Rect();
        if (!xPad.isEmpty()) {
            // Only the first run of each padding line counts. Its start is the left or top inset,
            // and its end, measured back from w or h, is the right or bottom inset. A bottom run
            // of 10..40 with w = 50 gives left 10 and right 10.
            padding.left = xPad.get(0);
            padding.right = w - xPad.get(1);
        }
        if (!yPad.isEmpty()) {
            padding.top = yPad.get(0);
            padding.bottom = h - yPad.get(1);
        }

        // One colour per region of the grid the divs cut. Two xDivs and two yDivs give 3 x 3 = 9.
        int numColors = (xDivs.size() + 1) * (yDivs.size() + 1);
        // Serialized Res_png_9patch, in the native byte order that the platform reads it in
        ByteBuffer buffer = ByteBuffer.allocate(32 + 4 * (xDivs.size() + yDivs.size() + numColors))
                .order(ByteOrder.nativeOrder());
        buffer.put((byte) 0); // wasDeserialized
        buffer.put((byte) xDivs.size());
        buffer.put((byte) yDivs.size());
        buffer.put((byte) numColors);
        buffer.putInt(0); // xDivsOffset, filled in when deserialized
        buffer.putInt(0); // yDivsOffset
        buffer.putInt(padding.left);
        buffer.putInt(padding.right);
        buffer.putInt(padding.top);
        buffer.putInt(padding.bottom);
        buffer.putInt(0); // colorsOffset
        for (int x : xDivs) buffer.putInt(x);
        for (int y : yDivs) buffer.putInt(y);
        // NO_COLOR makes every region draw from the bitmap rather than from a flat colour.
        for (int i = 0; i < numColors; i++) buffer.putInt(NO_COLOR);

        // The divs and padding in the chunk are in the coordinates of this cropped content.
        Bitmap content = Bitmap.createBitmap(bitmap, 1, 1, w, h);
        return new NinePatchDrawable(res, content, buffer.array(), padding, null);
    }

    /**
     * Start and end (exclusive) of each run of black pixels, in content coordinates.
     */
    private static ArrayList<Integer> guides(int[] line) {
        ArrayList<Integer> divs = new ArrayList<>();
        boolean inside = false;
        // The loop runs to line.length inclusive so that a run touching the end is closed. Black
        // at 3..4 of 5 gives [3, 5], so the list always has an even length.
        for (int i = 0; i <= line.length; i++) {
            // Only exact opaque black marks a guide. Any other colour, including a translucent
            // black, does not.
            boolean black = i < line.length && line[i] == Color.BLACK;
            if (black != inside) {
                divs.add(i);
                inside = black;
            }
        }
        return divs;
    }
}
