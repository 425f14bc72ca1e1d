/*
 * Runs the message compose bar of an activity. It styles the bar's views from ThemeMaster, handles
 * taps on the add, camera, paint, emoji, close and send icons, and keeps the send icon and length
 * counter in step with the typed text. Attachments come back through gallery, sticker, canvas and
 * voice recorder callbacks, which all end in updateMms or startPaint; these record the pending
 * attachment in uriMms, isImage and whichever preview layout is visible. On send, onClick builds
 * an ItemMessage from the text and the visible preview and passes it, with the recipients in
 * arrNumber, to MessageController. Recipients must be set through setArrNumber before a send, and
 * the activity's layout must hold every view id that initView looks up, because the constructor
 * calls it first.
 */
package com.obterix.imesenger.action;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.joooonho.SelectableRoundedImageView;
import com.obterix.imesenger.R;
import com.obterix.imesenger.custom.dialog.DialogRecorder;
import com.obterix.imesenger.custom.paint.MyPaint;
import com.obterix.imesenger.custom.paint.PointPaint;
import com.obterix.imesenger.fragment.FragmentCanvas;
import com.obterix.imesenger.fragment.FragmentGallery;
import com.obterix.imesenger.fragment.FragmentSticker;
import com.obterix.imesenger.item.ItemMessage;
import com.obterix.imesenger.theme.ThemeMaster;
import com.obterix.imesenger.until.MessageController;
import com.obterix.imesenger.until.NinePatchBitmapFactory;
import com.obterix.imesenger.until.OtherUntil;
import com.obterix.imesenger.until.UntilSaI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * One instance is the click listener of the bar's icons, the text watcher of the input field and
 * the result target of the gallery fragment, so every event of the bar reaches the same state.
 */
public class MediaManager implements View.OnClickListener, TextWatcher, FragmentGallery.ResultUri {
    private ImageView imAddMedia, imCamera, imPaint, imEmoji, imSent;
    private LinearLayout llMediaMode;
    private LinearLayout llTabSmall, llMedia;
    private EditText edtText;
    private TextView tvCount;
    private Activity activity;
    private RelativeLayout rlMmsImage, rlMmsPaint;
    private SelectableRoundedImageView imMms;
    /**
     * Uri of the attachment in the image preview. Only updateMms sets it, and the send path reads
     * it. Closing the preview only hides the layout, so this keeps its last value.
     */
    private Uri uriMms;
    /**
     * True for a picture, sticker or drawing and false for a voice clip. At send time it picks
     * IS_MMS_IMG or IS_MMS_AUDIO.
     */
    private boolean isImage;
    private MyPaint myPaint;

    /**
     * Recipient list, filled only through setArrNumber. The same list object is kept and its
     * contents replaced. While it is empty, any text or media send stops with a toast.
     */
    private ArrayList<String> arrNumber;

    private DialogRecorder dialogRecorder;

    /**
     * When true, a successful send also runs the activity's back handling. It is package-private
     * and is set from outside this class.
     */
    boolean isBackHasSent;

    /**
     * Copied into each new FragmentCanvas when the paint icon is tapped, so it must be set before
     * that tap for the canvas to see it.
     */
    public long threadId;

    /**
     * initView must run before initDialogRecorder and before any click, because every later method
     * uses the views it resolves.
     */
    public MediaManager(Activity activity) {
        this.activity = activity;

        initView();

        arrNumber = new ArrayList<>();

        initDialogRecorder();
    }

    private void initDialogRecorder() {
        // The recorder returns a file path. It is wrapped as a file Uri and shown as a non-image
        // attachment, which the send path later reads as raw bytes.
        dialogRecorder = new DialogRecorder(activity, R.style.Theme_Dialog, new DialogRecorder.RecorderResult() {
            @Override
            public void resultVoice(String uri) {
                updateMms(Uri.fromFile(new File(uri)), false);
            }
        });
    }

    /**
     * Resolves every view of the compose bar and applies theme colours and images stored as files
     * under ThemeMaster.PATH. A theme colour string that Color.parseColor cannot read throws from
     * here.
     */
    private void initView() {
        View viewLine = activity.findViewById(R.id.view_line_media);
        viewLine.setBackgroundColor(Color.parseColor(ThemeMaster.themeMessage.detailScreen.boxSend.color_line));

        imAddMedia = activity.findViewById(R.id.imTabTextAdd);
        imAddMedia.setOnClickListener(this);
        imAddMedia.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.boxSend.img_add));

        llMediaMode = activity.findViewById(R.id.ll_media_mode);
        imCamera = activity.findViewById(R.id.im_tab_camera);
        imCamera.setOnClickListener(this);
        imCamera.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.boxSend.img_take_photo));

        imPaint = activity.findViewById(R.id.im_tab_paint);
        imPaint.setOnClickListener(this);
        imPaint.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.boxSend.img_paint));

        imEmoji = activity.findViewById(R.id.im_tab_emoji);
        imEmoji.setOnClickListener(this);
        imEmoji.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.boxSend.img_emoji));

        LinearLayout llContentInput = activity.findViewById(R.id.ll_content_input);

        // An empty image name means a plain theme. A rounded rectangle with the box colour and a
        // 2-pixel stroke is drawn in place of a nine-patch image.
        if (ThemeMaster.themeMessage.detailScreen.boxSend.img_bg_tab.isEmpty()) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(Color.parseColor(ThemeMaster.themeMessage.detailScreen.boxSend.color_box_editext));
            drawable.setCornerRadius(activity.getResources().getDimension(R.dimen.radius_text));
            drawable.setStroke(2, Color.parseColor(ThemeMaster.themeMessage.detailScreen.boxSend.color_stroke));
            llContentInput.setBackground(drawable);
        } else {
            InputStream is;
            // The theme image is decoded and wrapped as a nine-patch. If the file cannot be
            // opened, the error is only logged and the input box keeps its layout background.
            try {
                is = new FileInputStream(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.boxSend.img_bg_tab);
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                NinePatchDrawable drawable = NinePatchBitmapFactory.createNinePatchDrawable(activity.getResources(), bitmap);
                is.close();
                llContentInput.setBackground(drawable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        rlMmsImage = activity.findViewById(R.id.rl_mms_image);
        imMms = activity.findViewById(R.id.imTabTextMms);
        ImageView imCloseImMms = activity.findViewById(R.id.imTabTextClose);
        imCloseImMms.setOnClickListener(this);

        rlMmsPaint = activity.findViewById(R.id.rl_mms_paint);
        myPaint = activity.findViewById(R.id.view_mms_paint);
        // The preview canvas only replays a drawing, so touch input on it is turned off.
        myPaint.setTouchActive(false);
        ImageView imClosePaint = activity.findViewById(R.id.imTabTextClosePaint);
        imClosePaint.setOnClickListener(this);

        llTabSmall = activity.findViewById(R.id.llTabText);

        if (ThemeMaster.themeMessage.detailScreen.boxSend.img_bg_tab_text.isEmpty()) {
            llTabSmall.setBackgroundColor(Color.parseColor(ThemeMaster.themeMessage.detailScreen.boxSend.color_bg_wrap_box_small));
        } else {
            InputStream is;
            try {
                is = new FileInputStream(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.boxSend.img_bg_tab_text);
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                NinePatchDrawable drawable = NinePatchBitmapFactory.createNinePatchDrawable(activity.getResources(), bitmap);
                is.close();
                llTabSmall.setBackground(drawable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        edtText = activity.findViewById(R.id.edtTabText);
        edtText.setTypeface(ThemeMaster.typeNomal);
        edtText.setHintTextColor(Color.parseColor(ThemeMaster.themeMessage.detailScreen.boxSend.color_text_hint));
        edtText.setTextColor(Color.parseColor(ThemeMaster.themeMessage.detailScreen.boxSend.color_text_input));
        edtText.addTextChangedListener(this);
        // A touch on the field hides the media icon row and the media panel and shows the add icon
        // again. Returning false lets the field still handle the touch, so the cursor and keyboard
        // behave as usual.
        edtText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                llMediaMode.setVisibility(View.GONE);
                imAddMedia.setVisibility(View.VISIBLE);
                llMedia.setVisibility(View.GONE);
                return false;
            }
        });
        edtText.requestFocus();

        imSent = activity.findViewById(R.id.im_sent);
        imSent.setOnClickListener(this);
        // The send icon starts in its empty form. onTextChanged and updateMms later swap it for
        // the active one.
        imSent.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.boxSend.img_sent_void));

        tvCount = activity.findViewById(R.id.tvCountText);
        tvCount.setTextColor(Color.parseColor(ThemeMaster.themeMessage.detailScreen.boxSend.color_text_count));

        llMedia = activity.findViewById(R.id.llTabMedia);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imTabTextAdd:
                // Shows the row of camera, paint and emoji icons in place of the add icon.
                llMediaMode.setVisibility(View.VISIBLE);
                imAddMedia.setVisibility(View.GONE);
                break;
            case R.id.im_tab_camera:
                // Each media icon highlights itself, opens the panel and replaces the fragment in
                // frame_media with a new one whose callbacks lead back to this manager.
                changeImageMedia(0);
                showLLMedia();
                FragmentGallery fragmentImage = new FragmentGallery();
                fragmentImage.resultUri = this;
                initFragmentImage(fragmentImage, FragmentGallery.class.getSimpleName());
                break;
            case R.id.im_tab_paint:
                changeImageMedia(1);
                showLLMedia();
                FragmentCanvas fragmentPaint = new FragmentCanvas();
                fragmentPaint.threadId = threadId;
                fragmentPaint.setSentMedia(new FragmentCanvas.SentMedia() {
                    @Override
                    public void sentMedia(ArrayList<PointPaint> arrPointPaint, int idImage) {
                        // A drawing takes the place of any picture preview. The send icon stays
                        // disabled until the replay started by startPaint finishes.
                        isImage = true;
                        imSent.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.boxSend.img_sent));
                        rlMmsPaint.setVisibility(View.VISIBLE);
                        rlMmsImage.setVisibility(View.GONE);
                        startPaint(arrPointPaint, idImage);
                    }

                    @Override
                    public void sentImage(Uri uri) {
                        updateMms(uri, true);
                    }
                });
                initFragmentImage(fragmentPaint, FragmentCanvas.class.getSimpleName());
                break;
            case R.id.im_tab_emoji:
                changeImageMedia(2);
                showLLMedia();
                FragmentSticker fragmentEmoji = new FragmentSticker();
                fragmentEmoji.resultEmoji = new FragmentSticker.ResultEmoji() {
                    @Override
                    public void clickEmoji(String uri) {
                        updateMms(Uri.fromFile(new File(uri)), true);
                    }
                };
                initFragmentImage(fragmentEmoji, FragmentSticker.class.getSimpleName());
                break;
            // Close image
            case R.id.imTabTextClose:
                // Only the layout is hidden; uriMms and isImage keep their values. The send icon
                // returns to its empty form only if no text remains.
                rlMmsImage.setVisibility(View.GONE);
                if (edtText.getText().toString().isEmpty()) {
                    imSent.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.boxSend.img_sent_void));
                }
                break;
            case R.id.imTabTextClosePaint:
                rlMmsPaint.setVisibility(View.GONE);
                if (edtText.getText().toString().isEmpty()) {
                    imSent.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.boxSend.img_sent_void));
                }
                break;
            case R.id.im_sent:
                // The body is not trimmed. A field holding only spaces therefore counts as text
                // and goes out as an SMS, while onTextChanged trims only for the counter.
                String body = edtText.getText().toString();
                // If text and media are empty, record a voice message.
                if (body.isEmpty() && rlMmsImage.getVisibility() == View.GONE && rlMmsPaint.getVisibility() == View.GONE) {
                    dialogRecorder.show();
                } else {
                    // This check comes after the recorder branch, so an empty send still opens the
                    // recorder even when no recipient is set.
                    if (arrNumber.size() == 0) {
                        Toast.makeText(activity, "Enter number. Please.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ItemMessage itemMessage = new ItemMessage();
                    itemMessage.isImage = isImage;
                    itemMessage.date = System.currentTimeMillis();
                    if (!body.isEmpty()) {
                        itemMessage.body = body;
                    } else {
                        itemMessage.body = "";
                    }

                    // If Sent text.
                    if (rlMmsImage.getVisibility() == View.GONE && rlMmsPaint.getVisibility() == View.GONE) {
                        itemMessage.typeMMS = ItemMessage.IS_SMS;
                    } else {    // If sent MMS
                        // Every attachment needs mobile data. Without it the send stops before the
                        // text or preview is cleared, so the user can try again.
                        if (!OtherUntil.isMobileDataEnable(activity)) {
                            Toast.makeText(activity, "Not connection mobile data", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (isImage) {
                            itemMessage.typeMMS = ItemMessage.IS_MMS_IMG;
                            Bitmap bitmap = null;
                            // A visible image preview is read from uriMms and passed to
                            // getResizedBitmap with 500. Otherwise the drawing is captured from
                            // the MyPaint view as currently shown.
                            if (rlMmsImage.getVisibility() == View.VISIBLE) {
                                try {
                                    bitmap = UntilSaI.getResizedBitmap(MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uriMms), 500);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                bitmap = UntilSaI.getBitmapFromView(myPaint);
                            }

                            // If decoding failed, nothing is sent and the preview stays.
                            if (bitmap != null) {
                                itemMessage.dataMMS = UntilSaI.bitmapToByte(bitmap);
                            } else {
                                Toast.makeText(activity, "Can't read the attachment", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else {
                            // A voice clip or any non-image gallery uri takes this branch, whether
                            // it is shown in the image preview or not.
                            itemMessage.typeMMS = ItemMessage.IS_MMS_AUDIO;
                            try {
                                ContentResolver resolver = activity.getContentResolver();
                                // This branch covers the recorder result, or any non-image uri
                                // from the gallery, read as raw bytes. On failure nothing is sent.
                                InputStream is = resolver.openInputStream(uriMms);
                                itemMessage.dataMMS = UntilSaI.readBytes(is);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(activity, "Can't read the attachment", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }

                    // The previews are hidden first, so that setting empty text, which runs
                    // onTextChanged, hides the counter and resets the send icon.
                    if (rlMmsImage.getVisibility() == View.VISIBLE) {
                        rlMmsImage.setVisibility(View.GONE);
                    }

                    if (rlMmsPaint.getVisibility() == View.VISIBLE) {
                        rlMmsPaint.setVisibility(View.GONE);
                    }
                    edtText.setText("");

                    // This is reached only when every check has passed and the inputs are already
                    // cleared, so a failed check leaves the user's draft untouched.
                    MessageController.sentMessage(activity, itemMessage, arrNumber, 1L);

                    // Only after a send: the recorder's clip comes back to this page.
                    if (isBackHasSent) {
                        activity.onBackPressed();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The counter uses the trimmed length and appears only above 80 characters. For example,
        // 81 letters followed by spaces show 81, while 80 letters and 5 spaces hide the counter.
        String body = s.toString().trim();
        if (body.length() > 80) {
            tvCount.setText(String.valueOf(body.length()));
            if (tvCount.getVisibility() == View.GONE) {
                tvCount.setVisibility(View.VISIBLE);
            }
        } else {
            tvCount.setVisibility(View.GONE);
        }

        // This test uses the untrimmed length, so a field of only spaces still shows the active
        // send icon.
        if (s.length() > 0 || (rlMmsImage.getVisibility() == View.VISIBLE) || (rlMmsPaint.getVisibility() == View.VISIBLE)) {
            imSent.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.boxSend.img_sent));
        } else {
            imSent.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.boxSend.img_sent_void));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Index 0 is the camera, 1 is paint and any other value is emoji. The chosen icon gets the
     * theme's highlight tint, and the other two are reset with colour 0, which is fully
     * transparent.
     */
    private void changeImageMedia(int index) {
        switch (index) {
            case 0:
                imCamera.setColorFilter(Color.parseColor(ThemeMaster.themeMessage.detailScreen.boxSend.color_icon_choose));
                imPaint.setColorFilter(0);
                imEmoji.setColorFilter(0);
                break;
            case 1:
                imPaint.setColorFilter(Color.parseColor(ThemeMaster.themeMessage.detailScreen.boxSend.color_icon_choose));
                imCamera.setColorFilter(0);
                imEmoji.setColorFilter(0);
                break;
            default:
                imEmoji.setColorFilter(Color.parseColor(ThemeMaster.themeMessage.detailScreen.boxSend.color_icon_choose));
                imPaint.setColorFilter(0);
                imCamera.setColorFilter(0);
                break;
        }
    }

    /**
     * The slide-in animation runs only when the panel was hidden, so switching tabs does not
     * replay it. The keyboard is hidden every time so it does not cover the panel.
     */
    private void showLLMedia() {
        if (llMedia.getVisibility() == View.GONE) {
            llMedia.setFocusable(true);
            llMedia.setVisibility(View.VISIBLE);
            llMedia.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_tab_media_show));
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtText.getWindowToken(), 0);
    }

    /**
     * Replacing drops the previous tab's fragment, so frame_media holds one media fragment at a
     * time. The commit is carried out asynchronously.
     */
    private void initFragmentImage(Fragment fragment, String tag) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frame_media, fragment, tag);
        transaction.commit();
    }

    @Override
    public void resultUri(Uri uri, boolean isImage) {
        updateMms(uri, isImage);
    }

    /**
     * Update image or voice sticker on MMS.
     */
    private void updateMms(Uri uri, boolean isImage) {
        // A null uri is ignored and leaves any existing preview as it was. Otherwise the new
        // attachment replaces both a previous picture and any drawing preview. isImage is set last
        // so that it matches uriMms.
        if (uri != null) {
            uriMms = uri;
            rlMmsImage.setVisibility(View.VISIBLE);
            rlMmsPaint.setVisibility(View.GONE);
            if (isImage) {
                // Pictures and stickers load through Glide. Voice clips show the theme's sound
                // icon instead.
                Glide.with(activity).load(uri).into(imMms);
            } else {
                imMms.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.contentMesseer.img_sound));
            }
            imSent.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.boxSend.img_sent));
            this.isImage = isImage;
        }
    }

    private void startPaint(ArrayList<PointPaint> arrPointPaint, int idImage) {
        // Sending is blocked while the drawing replays, because the send path captures the view as
        // it is shown at that moment. endPaint enables it again.
        imSent.setEnabled(false);
        myPaint.setArrPointPaint(arrPointPaint);
        myPaint.paintImage(idImage, new MyPaint.EndAnimationPaint() {
            @Override
            public void endPaint() {
                imSent.setEnabled(true);
            }
        });
    }

    /**
     * Swaps the themed background of the small tab bar for a fixed drawable resource.
     */
    public void setBackgroundLlTapSmall() {
        llTabSmall.setBackgroundResource(R.drawable.shape_bg_activity_resent);
    }

    /**
     * Both overloads replace the recipients rather than add to them. The passed list is copied
     * element by element, so later changes to it do not reach this manager.
     */
    void setArrNumber(ArrayList<String> arrNumber) { // Many numbers
        this.arrNumber.clear();
        this.arrNumber.addAll(arrNumber);
    }

    public void setArrNumber(String number) { // One number
        arrNumber.clear();
        arrNumber.add(number);
    }

    /**
     * Leaves no recipients, so the next text or media send stops with the "Enter number" toast
     * until setArrNumber is called again.
     */
    void clearArrNumber() {
        arrNumber.clear();
    }

    /**
     * Back handling closes the media panel and icon row and clears the text. Through
     * onTextChanged, clearing the text hides the counter and resets the send icon if no preview is
     * visible. Previews themselves stay as they are.
     */
    void onBack() {
        if (llMedia.getVisibility() == View.VISIBLE) {
            llMedia.setVisibility(View.GONE);
        }

        if (llMediaMode.getVisibility() == View.VISIBLE) {
            llMediaMode.setVisibility(View.GONE);
            imAddMedia.setVisibility(View.VISIBLE);
        }
        edtText.setText("");
    }

    /**
     * Exposes the input field itself, so callers can read or change the text and trigger
     * onTextChanged.
     */
    EditText getEdtText() {
        return edtText;
    }
}
