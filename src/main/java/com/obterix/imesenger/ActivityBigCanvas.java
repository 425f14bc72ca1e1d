package com.obterix.imesenger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obterix.imesenger.custom.paint.MyPaint;
import com.obterix.imesenger.store.share.ShareController;
import com.obterix.imesenger.until.UntilSaI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Full screen drawing board opened from FragmentCanvas (which passes thread_id along; the result
 * goes back to that fragment, which sends it). Same palette and stored chosen colour as
 * FragmentCanvas. Send saves the drawing as a PNG and returns its path in the "data" extra.
 */
public class ActivityBigCanvas extends Activity implements View.OnClickListener {
    /**
     * Strokes of the board; its points are saved to a PNG on send.
     */
    private MyPaint myPaint;

    // Same order as FragmentCanvas, so the stored chosen index means the same colour.
    private int[] idRadioButton = {R.id.rb_red, R.id.rb_blue, R.id.rb_orange, R.id.rb_green, R.id.rb_yellow, R.id.rb_pink, R.id.rb_white};
    private ImageView[] imageColor = new ImageView[idRadioButton.length];
    private ArrayList<String> arrColor;
    /**
     * Index into both idRadioButton and arrColor, and the value stored as the chosen colour.
     */
    private int choose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_canvas);
        myPaint = findViewById(R.id.view_big_paint);
        findViewById(R.id.im_clear_paint).setOnClickListener(this);
        findViewById(R.id.im_paint_sent).setOnClickListener(this);

        // The stored JSON palette, or the defaults of FragmentCanvas.
        String json = ShareController.init(this).getJsonArrColor();
        // An empty string means no palette was stored yet. The defaults are listed in the order of
        // idRadioButton.
        if (json.isEmpty()) {
            arrColor = new ArrayList<>(Arrays.asList("#ed1b24", "#01bafd", "#ff7e00", "#0bff01", "#fffc00", "#ff00fc", "#ffffff"));
        } else {
            // chooseColor reads this list by index up to idRadioButton.length - 1, so the stored
            // list must hold at least seven entries.
            arrColor = new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
        }
        for (int i = 0; i < idRadioButton.length; i++) {
            imageColor[i] = findViewById(idRadioButton[i]);
            imageColor[i].setOnClickListener(this);
        }
        // The stored index is applied before any tap, so it must lie within 0 to 6.
        chooseColor(ShareController.init(this).getChooseColor());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_clear_paint:
                myPaint.clearPaint();
                break;
            case R.id.im_paint_sent:
                sentPaint();
                break;
            default:
                for (int i = 0; i < idRadioButton.length; i++) {
                    if (v.getId() == idRadioButton[i]) {
                        ShareController.init(this).putChooseColor(i);
                        chooseColor(i);
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Sets the pen colour; the chosen swatch is drawn as an outline, the others filled.
     */
    private void chooseColor(int index) {
        choose = index;
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, so each
        // stored entry must be a colour such as "#ed1b24".
        myPaint.setColor(Color.parseColor(arrColor.get(choose)));
        int size = (int) getResources().getDimension(R.dimen.size_pick_paint);
        for (int i = 0; i < idRadioButton.length; i++) {
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            // The chosen swatch gets a 10 pixel border in its own colour and is not filled.
            if (i == choose) gd.setStroke(10, Color.parseColor(arrColor.get(i)));
            else gd.setColor(Color.parseColor(arrColor.get(i)));
            gd.setSize(size, size);
            imageColor[i].setImageDrawable(gd);
        }
    }

    /**
     * The view with its white background is saved in the cache folder under a new name each time.
     */
    private void sentPaint() {
        Bitmap bitmap = UntilSaI.getBitmapFromView(myPaint);
        // The millisecond time gives each send its own name, so a path already handed back is not
        // overwritten by the next drawing.
        File file = new File(getCacheDir(), "paint_" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // When the write fails, no result is set and the board stays open.
            return;
        }
        Intent intent = new Intent();
        // This is a plain file path inside the app's cache folder, not a content URI.
        intent.putExtra("data", file.getPath());
        setResult(RESULT_OK, intent);
        finish();
    }
}
