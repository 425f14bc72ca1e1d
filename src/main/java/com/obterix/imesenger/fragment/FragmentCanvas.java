/*
 * Drawing panel built from a MyPaint view and seven colour swatches. updateArrColor reads the
 * swatch colours and the current pick from ShareController preferences, and tapping a swatch
 * writes the new pick back. The first touch on the canvas shows the send and clear buttons and
 * hides the expand button; clearing or sending restores that idle state. A drawing reaches the
 * host through SentMedia in one of two ways: as MyPaint's point list and image id, or as a file
 * Uri after the full-screen ActivityBigCanvas returns. The host must call setSentMedia before
 * anything is sent.
 */
package com.obterix.imesenger.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obterix.imesenger.ActivityBigCanvas;
import com.obterix.imesenger.R;
import com.obterix.imesenger.constant.Constant;
import com.obterix.imesenger.custom.paint.MyPaint;
import com.obterix.imesenger.custom.paint.PointPaint;
import com.obterix.imesenger.store.share.ShareController;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FragmentCanvas extends Fragment implements View.OnClickListener {

    private MyPaint myPaint;

    private ImageView imBigPaint, imClearPaint, imSentTabMedia;

    /**
     * Swatch view ids, kept parallel to imageColor and arrColorDefault, so index i in each refers
     * to the same swatch; choose holds that index.
     */
    private int[] idRadioButton = {R.id.rb_red, R.id.rb_blue, R.id.rb_orange, R.id.rb_green, R.id.rb_yellow, R.id.rb_pink, R.id.rb_white};
    private ImageView[] imageColor = new ImageView[idRadioButton.length];

    //số dùng để mở intent cho mở rộng họa với activity lớn hơn.
    public static final int KEY_BIG_PAINT = 1;

    /**
     * Hex colour strings for Color.parseColor. At least seven are needed, because every loop here
     * indexes up to idRadioButton.length - 1.
     */
    private ArrayList<String> arrColorDefault;

    public long threadId;

    //chọn bút mấy
    private int choose;

    //dùng để gửi
    private SentMedia sentMedia;

    public FragmentCanvas() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arrColorDefault = new ArrayList<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_paint, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        myPaint = view.findViewById(R.id.view_fragment_paint);

        //lấy các màu mặc đinh và đổi màu
        for (int i = 0; i < idRadioButton.length; i++) {
            imageColor[i] = view.findViewById(idRadioButton[i]);
            imageColor[i].setOnClickListener(this);
        }

        //đổi mã sang định dạng màu
        updateArrColor();


        // Draws each swatch again: the chosen index gets the outlined drawable and the others get
        // filled squares.
        for (int i = 0; i < idRadioButton.length; i++) {
            if (choose != i) {
                imageColor[i].setImageDrawable(drawableDefault(arrColorDefault.get(i)));
            } else {
                imageColor[i].setImageDrawable(drawableChoose(arrColorDefault.get(i)));
            }
        }

        // The listener is assigned before the three buttons are looked up below. It only touches
        // them once a stroke starts, and by then this method has set them.
        myPaint.startTouch = new MyPaint.StartTouch() {
            @Override
            public void startTouch() {
                //khi thay đổi
                imSentTabMedia.setVisibility(View.VISIBLE);
                imClearPaint.setVisibility(View.VISIBLE);
                imBigPaint.setVisibility(View.GONE);

            }
        };

        //mở rộng bảng vẽ lên full hình.
        imBigPaint = view.findViewById(R.id.im_paint_top);
        imBigPaint.setOnClickListener(this);

        //gửi đi
        imSentTabMedia = view.findViewById(R.id.im_paint_sent);
        imSentTabMedia.setOnClickListener(this);

        imClearPaint = view.findViewById(R.id.im_clear_paint);
        imClearPaint.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The "data" extra is taken as a file path of the image drawn on the big canvas, and that
        // image is sent at once.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == KEY_BIG_PAINT) {
            String uri = data.getStringExtra("data");
            sentMedia.sentImage(Uri.fromFile(new File(uri)));
        }
        // Runs on every result, whatever the request code or result code, so the palette and the
        // pick are reloaded from preferences each time the big canvas closes.
        updateArrColor();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //xóa ảnh của image lên và thay nó thành màu trắng
            case R.id.im_clear_paint:
                // Wipes the canvas with a background of 0 and a null point list, then shows only
                // the expand button again.
                myPaint.clearPaint();
                myPaint.setBackground(0);
                myPaint.setArrPointPaint(null);
                imClearPaint.setVisibility(View.GONE);
                imSentTabMedia.setVisibility(View.GONE);
                imBigPaint.setVisibility(View.VISIBLE);
                break;

            //gửi hình ảnh
            case R.id.im_paint_sent:
                // Gives the host the current points and image id before removeImage runs. Throws
                // NullPointerException if setSentMedia was never called.
                sentMedia.sentMedia(myPaint.arrPointPaint, myPaint.idImage);
                myPaint.removeImage();
                imBigPaint.setVisibility(View.VISIBLE);
                imSentTabMedia.setVisibility(View.GONE);
                imClearPaint.setVisibility(View.GONE);
                break;

            //mở rộng cả hình ảnh lên.
            case R.id.im_paint_top:
                Intent intent = new Intent(getActivity(), ActivityBigCanvas.class);
                intent.putExtra(Constant.THREAD_ID, threadId);
                // The outcome returns to onActivityResult under request code KEY_BIG_PAINT (1).
                startActivityForResult(intent, KEY_BIG_PAINT);
                break;

            //mặc định màu của BUT.
            default:
                //trả về màu ban đầu cho button hiện tại
                imageColor[choose].setImageDrawable(drawableDefault(arrColorDefault.get(choose)));
                // Finds the tapped swatch by id. Tapping the third swatch, for example, sets
                // choose to 2, saves 2, outlines that swatch and sets the pen to
                // arrColorDefault[2]. An id that matches no swatch leaves choose unchanged, and
                // the old swatch stays filled.
                for (int i = 0; i < idRadioButton.length; i++) {
                    if (v.getId() == idRadioButton[i]) {
                        choose = i;
                        //lưu nó vào SharePreference
                        ShareController.init(getActivity()).putChooseColor(choose);
                        imageColor[i].setImageDrawable(drawableChoose(arrColorDefault.get(i)));
                        myPaint.setColor(Color.parseColor(arrColorDefault.get(i)));
                        break;
                    }
                }
                break;
        }
    }

    /**
     * thay đổi màu trong mảng màu
     */
    private void updateArrColor() {
        String json = ShareController.init(getActivity()).getJsonArrColor();
        // An empty stored JSON appends the seven built-in colours to the current list, so earlier
        // entries stay at indices 0 to 6. Any other JSON replaces the list with the parsed string
        // array.
        if (json.isEmpty()) {
            arrColorDefault.add("#ed1b24");
            arrColorDefault.add("#01bafd");
            arrColorDefault.add("#ff7e00");
            arrColorDefault.add("#0bff01");
            arrColorDefault.add("#fffc00");
            arrColorDefault.add("#ff00fc");
            arrColorDefault.add("#ffffff");
        } else {
            Type type = new TypeToken<List<String>>() {}.getType();
            arrColorDefault = new Gson().fromJson(json, type);
        }
        //chọn màu
        choose = ShareController.init(getActivity()).getChooseColor();
        //đổi màu cho bút vẽ
        myPaint.setColor(Color.parseColor(arrColorDefault.get(choose)));

        //đổi màu cho cac nút
        for (int i = 0; i < idRadioButton.length; i++) {
            if (choose == i) {
                imageColor[i].setImageDrawable(drawableChoose(arrColorDefault.get(i)));
            } else {
                imageColor[i].setImageDrawable(drawableDefault(arrColorDefault.get(i)));
            }
        }
    }

    /**
     * Unselected look: a solid square, size_pick_paint on each side.
     */
    private GradientDrawable drawableDefault(String color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(Color.parseColor(color));
        gd.setSize((int) getResources().getDimension(R.dimen.size_pick_paint), (int) getResources().getDimension(R.dimen.size_pick_paint));
        return gd;
    }

    /**
     * Selected look: same size with no fill and only a 10-pixel border in the colour, so the
     * chosen swatch appears hollow.
     */
    private GradientDrawable drawableChoose(String color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setStroke(10, Color.parseColor(color));
        gd.setSize((int) getResources().getDimension(R.dimen.size_pick_paint), (int) getResources().getDimension(R.dimen.size_pick_paint));
        return gd;
    }

    /**
     * Host callback. sentMedia receives a drawing made in place, and sentImage receives a file Uri
     * for a picture returned by the big canvas.
     */
    public interface SentMedia {
        void sentMedia(ArrayList<PointPaint> arrPointPaint, int idImage);

        void sentImage(Uri uri);
    }

    public void setSentMedia(SentMedia sentMedia) {
        this.sentMedia = sentMedia;
    }
}
