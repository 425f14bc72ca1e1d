/*
 * Lets a four-step seek bar pick the message text size and shows it live on two preview TextViews.
 * Each progress step maps to 13, 15, 17 or 19 sp. A drag resizes the previews and remembers the
 * size in a field, and the size is saved to storage only when the finger lifts. At startup the
 * listener is attached first, then the stored size is turned back into a bar position and applied
 * to the previews.
 */
package com.obterix.imesenger.action;

import android.content.Context;
import android.util.TypedValue;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obterix.imesenger.MainActivity;
import com.obterix.imesenger.R;
import com.obterix.imesenger.store.share.ShareController;

class TextSizeManager {
    private TextView tvTest;
    private TextView tvDrag;
    private ShareController shareController;
    private MainActivity activity;
    /**
     * Last size picked on the bar, in sp; written to storage only in onStopTrackingTouch.
     */
    private int size;

    TextSizeManager(Context context) {
        activity = (MainActivity) context;
        shareController = ShareController.init(activity);
        initView();
    }

    private void initView() {
        tvTest = activity.findViewById(R.id.tvTextSize);
        tvDrag = activity.findViewById(R.id.tvTextSizeDrag);
        SeekBar seekBar = activity.findViewById(R.id.seekSize);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress is zero-based and each step adds 2 sp, e.g. progress 2 gives pos 3 and
                // 17 sp; a progress above 3 matches no case and changes nothing.
                int pos = i + 1;
                switch (pos) {
                    case 1:
                        tvTest.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
                        tvDrag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
                        size = 13;
                        break;
                    case 2:
                        tvTest.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                        tvDrag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                        size = 15;
                        break;
                    case 3:
                        tvTest.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
                        tvDrag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
                        size = 17;
                        break;
                    case 4:
                        tvTest.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f);
                        tvDrag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f);
                        size = 19;
                        break;

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving only on release means a drag across several steps writes storage once,
                // with the last step reached.
                shareController.putTextSize(size);
            }
        });
        int textSize = shareController.getTextSize();
        // A release without a move stores the size the page opened with.
        size = textSize;
        // Size maps back to the progress that onProgressChanged turns into it; an unlisted size
        // leaves the bar where it was.
        switch (textSize) {
            // The listener is already attached, so a setProgress that changes the position also
            // runs onProgressChanged and resizes the previews.
            case 13:
                seekBar.setProgress(0);
                break;
            case 15:
                seekBar.setProgress(1);
                break;
            case 17:
                seekBar.setProgress(2);
                break;
            case 19:
                seekBar.setProgress(3);
                break;
        }
        // The stored value is applied directly, so a size outside the four steps, e.g. 14, still
        // shows at 14 sp even though the bar does not move.
        tvTest.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        tvDrag.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }
}
