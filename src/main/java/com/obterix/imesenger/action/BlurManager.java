package com.obterix.imesenger.action;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.obterix.imesenger.MainActivity;
import com.obterix.imesenger.R;
import com.obterix.imesenger.store.share.ShareController;
import com.obterix.imesenger.until.OtherUntil;

/**
 * Sets the blur radius (1 to 25) and the alpha of the conversation background with two seek bars,
 * previews it and stores each value when dragging stops.
 */
class BlurManager {
    private MainActivity activity;
    private ShareController shareController;
    private ImageView imPreview;

    /**
     * The context must be a MainActivity; the cast throws otherwise.
     */
    BlurManager(Context context) {
        activity = (MainActivity) context;
        shareController = ShareController.init(activity);
        initView();
    }

    private void initView() {
        imPreview = activity.findViewById(R.id.imBlurPreview);
        OtherUntil.setBackgroundMessage(activity, imPreview);

        // Progress 0 to 24 is the radius 1 to 25.
        SeekBar seekBlur = activity.findViewById(R.id.seekBlur);
        // A stored radius of 25 maps to progress 24.
        seekBlur.setMax(24);
        seekBlur.setProgress(shareController.getBlur() - 1);
        seekBlur.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 0 is stored as radius 1, and progress 24 as radius 25.
                shareController.putBlur(seekBar.getProgress() + 1);
                updateBackground();
            }
        });

        // Progress 0 to 100 is the alpha 0 to 1; the preview follows the drag at once.
        SeekBar seekAlpha = activity.findViewById(R.id.seekAlpha);
        seekAlpha.setMax(100);
        // A stored alpha of 0.35 becomes progress 35. The cast drops any fraction below one
        // percent.
        seekAlpha.setProgress((int) (shareController.getAlpha() * 100));
        seekAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only the preview changes while dragging. Nothing is stored until the finger
                // lifts.
                imPreview.setAlpha(i / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 35 is stored as 0.35.
                shareController.putAlpha(seekBar.getProgress() / 100f);
                updateBackground();
            }
        });
    }

    /**
     * Redraws the preview and the conversation background from the stored values, so both show
     * what was saved.
     */
    private void updateBackground() {
        OtherUntil.setBackgroundMessage(activity, imPreview);
        // im_background is the conversation background of activity_main.
        OtherUntil.setBackgroundMessage(activity, activity.findViewById(R.id.im_background));
    }
}
