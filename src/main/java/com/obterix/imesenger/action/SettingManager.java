/*
 * Wires the settings screen: it themes the header and item texts, shows each switch from stored
 * preferences, and routes taps. Rows for theme, blur, text size and sound open a content panel
 * through LayoutManager and construct that panel's manager each time. The sound and vibrate
 * switches flip their stored values and redraw from the store. Other rows pick a wallpaper, reset
 * to defaults, open an info page, or launch the lock screen.
 */
package com.obterix.imesenger.action;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obterix.imesenger.ActivityLockApp;
import com.obterix.imesenger.MainActivity;
import com.obterix.imesenger.R;
import com.obterix.imesenger.constant.Constant;
import com.obterix.imesenger.store.share.ShareController;
import com.obterix.imesenger.theme.ThemeMaster;

class SettingManager implements View.OnClickListener {

    private MainActivity activity;
    private LayoutManager actionLayout;
    private ImageView imSound, imVibrate;
    private ShareController shareController;
    private RelativeLayout layoutTextSize, layoutBlur;
    private LinearLayout layoutSound, layoutTheme;

    SettingManager(Context context, LayoutManager actionLayout) {
        this.actionLayout = actionLayout;
        activity = (MainActivity) context;
        shareController = ShareController.init(context);
        initView();
    }

    private void initView() {
        View viewLine = activity.findViewById(R.id.view_line_setting);
        viewLine.setBackgroundColor(Color.parseColor(ThemeMaster.themeMessage.homeScreen.titleHome.color_line));

        activity.findViewById(R.id.rlTheme).setOnClickListener(this);
        activity.findViewById(R.id.rlBackground).setOnClickListener(this);
        activity.findViewById(R.id.rlBlur).setOnClickListener(this);
        activity.findViewById(R.id.rlTextSize).setOnClickListener(this);
        activity.findViewById(R.id.rlSound).setOnClickListener(this);
        activity.findViewById(R.id.rlDefault).setOnClickListener(this);
        activity.findViewById(R.id.rlInfo).setOnClickListener(this);
        imSound = activity.findViewById(R.id.imEnableSound);
        imSound.setOnClickListener(this);
        imVibrate = activity.findViewById(R.id.imEnableVibrate);
        imVibrate.setOnClickListener(this);
        // The lock switch is stored in the activity's own field rather than here, where activity
        // code can also reach it.
        activity.imLock = activity.findViewById(R.id.imEnableLock);
        activity.imLock.setOnClickListener(this);
        // Each switch image is drawn from the stored value, so the screen matches saved settings
        // on every build.
        setStatusImage(imSound, shareController.getEnableSound());
        setStatusImage(imVibrate, shareController.getEnableVibrate());
        setStatusImage(activity.imLock, shareController.isEnablePass());

        layoutTextSize = activity.findViewById(R.id.layoutTextSize);
        layoutSound = activity.findViewById(R.id.layoutSound);
        layoutTheme = activity.findViewById(R.id.layoutTheme);
        layoutBlur = activity.findViewById(R.id.layout_blur);

        //title setting
        ImageView imBack = activity.findViewById(R.id.im_tab_setting_back);
        imBack.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.titleDetailScreen.img_back));
        TextView tvTitle = activity.findViewById(R.id.tvTabSettingTitle);
        tvTitle.setTypeface(ThemeMaster.typeBold);
        tvTitle.setTextColor(Color.parseColor(ThemeMaster.themeMessage.homeScreen.titleHome.color_tv_title));
        TextView tvBack = activity.findViewById(R.id.tv_tab_setting_back);
        tvBack.setTypeface(ThemeMaster.typeNomal);
        tvBack.setTextColor(Color.parseColor(ThemeMaster.themeMessage.homeScreen.titleHome.color_tv_edit_cancel));
        LinearLayout llBack = activity.findViewById(R.id.llTabSettingBack);
        llBack.setOnClickListener(this);

        //title content
        LinearLayout llContentBack = activity.findViewById(R.id.llTabSettingBackContent);
        llContentBack.setOnClickListener(this);
        ImageView imBackContent = activity.findViewById(R.id.im_setting_content_back);
        imBackContent.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.titleDetailScreen.img_back));
        TextView tvTitleContent = activity.findViewById(R.id.tvTabSettingTitleContent);
        tvTitleContent.setTypeface(ThemeMaster.typeBold);
        tvTitleContent.setTextColor(Color.parseColor(ThemeMaster.themeMessage.homeScreen.titleHome.color_tv_title));
        TextView tvBackContent = activity.findViewById(R.id.tv_setting_content_back);
        tvBackContent.setTypeface(ThemeMaster.typeNomal);
        tvBackContent.setTextColor(Color.parseColor(ThemeMaster.themeMessage.homeScreen.titleHome.color_tv_edit_cancel));
        TextView tvFace1 = activity.findViewById(R.id.tv_face_1);
        tvFace1.setTextColor(Color.parseColor(ThemeMaster.themeMessage.settingScreen.color_tv_face));
        TextView tvFace2 = activity.findViewById(R.id.tv_face_2);
        tvFace2.setTextColor(Color.parseColor(ThemeMaster.themeMessage.settingScreen.color_tv_face));

        //danh sach setting
        int[] idText = {R.id.tv_setting_theme, R.id.tv_setting_background, R.id.tv_setting_blur, R.id.tv_setting_text_size, R.id.tv_setting_sound, R.id.tv_setting_vibrate, R.id.tv_setting_reset, R.id.tv_setting_lock, R.id.tv_setting_info};
        for (int i : idText) {
            TextView tv = activity.findViewById(i);
            tv.setTextColor(Color.parseColor(ThemeMaster.themeMessage.settingScreen.color_tv_item));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlTheme: {
                // Shows the theme panel with its title first, then builds a ThemeManager on the
                // activity. A new manager is created on every tap; the blur, text size and sound
                // rows follow the same pattern.
                actionLayout.showLayoutSettingContent(this.layoutTheme, "Theme");
                new ThemeManager(activity);
            }
            break;
            case R.id.rlBackground: {
                try {
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // SELECT_BACKGROUND identifies the wallpaper pick in the activity's result
                    // handling. The catch covers a device with no gallery app that can handle the
                    // pick.
                    activity.startActivityForResult(i, Constant.SELECT_BACKGROUND);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case R.id.rlBlur: {
                actionLayout.showLayoutSettingContent(this.layoutBlur, "Blur");
                new BlurManager(activity);
            }
            break;
            case R.id.rlTextSize: {
                actionLayout.showLayoutSettingContent(this.layoutTextSize, "Text size");
                new TextSizeManager(activity);
            }
            break;
            case R.id.rlSound: {
                actionLayout.showLayoutSettingContent(this.layoutSound, "Sound");
                new SoundManager(activity);
            }
            break;
            case R.id.imEnableSound: {
                // Writes the flipped value, then reads it back to draw the switch, so the image
                // always reflects what was stored.
                shareController.putEnableSound(!shareController.getEnableSound());
                setStatusImage(imSound, shareController.getEnableSound());
            }
            break;
            case R.id.imEnableVibrate: {
                shareController.putEnableVibrate(!shareController.getEnableVibrate());
                setStatusImage(imVibrate, shareController.getEnableVibrate());
            }
            break;
            // The lock switch image is not changed here; setting up or checking the password
            // happens in ActivityLockApp.
            case R.id.imEnableLock: {
                setupPassword();
            }
            break;
            case R.id.rlDefault: {
                // Restores stored defaults for alpha, wallpaper, blur, theme, sound, vibrate and
                // sound id. The password setting is not reset.
                shareController.putAlpha(1f);
                shareController.putUriWallpaper("");
                shareController.putBlur(1);
                shareController.putNameTheme(Constant.THEME_DEFAULT);
                shareController.putEnableSound(true);
                shareController.putEnableVibrate(true);
                shareController.putIdSound(Constant.SOUND_DEFAULT);
                // Recreating the activity rebuilds every screen, so the reset theme and wallpaper
                // take effect.
                activity.recreate();
            }
            break;
            case R.id.rlInfo: {
                privacyPolicy("https://policy.example/home");
            }
            break;
            case R.id.llTabSettingBack: {
                activity.onBackPressed();
            }
            break;
            case R.id.llTabSettingBackContent: {
                activity.onBackPressed();
            }
            break;
        }
    }

    /**
     * Opens the given address with ACTION_VIEW in whatever app handles it.
     */
    private void privacyPolicy(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }

    private void setStatusImage(ImageView im, boolean flag) {
        if (flag) {
            im.setImageResource(R.drawable.switch_on);
        } else {
            im.setImageResource(R.drawable.switch_off);
        }
    }

    /**
     * Starts ActivityLockApp with KEY_LOGIN set to true when a password is already enabled and
     * false when none is, and uses request code 2 for its result.
     */
    private void setupPassword() {
        Intent intentRegister = new Intent(activity, ActivityLockApp.class);
        if (!shareController.isEnablePass()) {
            intentRegister.putExtra(Constant.KEY_LOGIN, false);
        } else {
            intentRegister.putExtra(Constant.KEY_LOGIN, true);
        }
        activity.startActivityForResult(intentRegister, 2);
    }
}
