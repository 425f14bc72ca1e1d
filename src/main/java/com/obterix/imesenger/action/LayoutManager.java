/*
 * Switches the main activity between five screens, each a content layout paired with its header
 * tab. Layouts slide and tabs fade. Each show method animates one pair in over its parent screen
 * and then records a state number with activity.setStateLayout: 1 new message, 2 content, 3
 * contact, 4 settings, 5 a settings sub-page. onBack takes such a number and plays the matching
 * reverse transition through the same animView helper. The header look is fixed once at
 * construction, either as a theme colour per tab or as a shared background image.
 */
package com.obterix.imesenger.action;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obterix.imesenger.MainActivity;
import com.obterix.imesenger.R;

import java.io.File;

import static com.obterix.imesenger.theme.ThemeMaster.PATH;
import static com.obterix.imesenger.theme.ThemeMaster.themeMessage;

public class LayoutManager {
    private Context context;
    private RelativeLayout layoutHome, layoutContent;
    private LinearLayout layoutContact;
    private RelativeLayout layoutNewSms, layoutSetting;
    private RelativeLayout tabHome, tabContent, tabContact, tabNewSms, tabSetting, tabSettingContent;
    private LinearLayout tabMedia;
    private TextView tvTitle;
    private MainActivity activity;
    /**
     * The settings sub-page last shown by showLayoutSettingContent. onBack(5) animates it out, and
     * it stays null until that method has run once.
     */
    private View view;

    public LayoutManager(Context context) {
        this.context = context;
        activity = (MainActivity) context;
        initTab();
        initLayout();
    }

    private void initTab() {
        tabHome = activity.findViewById(R.id.tabHome);
        tabNewSms = activity.findViewById(R.id.tabNewSms);
        tabContent = activity.findViewById(R.id.tabContent);
        tabContact = activity.findViewById(R.id.tabContact);
        tabSetting = activity.findViewById(R.id.tabSetting);
        tabMedia = activity.findViewById(R.id.tabMedia);
        tabSettingContent = activity.findViewById(R.id.tabSettingContent);
        // An empty header image name colours each tab from its own screen's theme section.
        // Otherwise the same image file is loaded into both background ImageViews and every tab
        // gets colour 0, which is fully transparent, so the image shows through.
        if (themeMessage.img_bg_header.isEmpty()) {
            tabHome.setBackgroundColor(Color.parseColor(themeMessage.homeScreen.titleHome.color_bg_header));
            tabNewSms.setBackgroundColor(Color.parseColor(themeMessage.newMessageScreen.color_bg_header));
            tabContent.setBackgroundColor(Color.parseColor(themeMessage.detailScreen.titleDetailScreen.color_bg_header));
            tabContact.setBackgroundColor(Color.parseColor(themeMessage.userScreen.color_bg_header));
            tabSetting.setBackgroundColor(Color.parseColor(themeMessage.homeScreen.titleHome.color_bg_header));
            tabSettingContent.setBackgroundColor(Color.parseColor(themeMessage.homeScreen.titleHome.color_bg_header));
        } else {
            ImageView im = activity.findViewById(R.id.im_bg_tab);
            im.setImageURI(Uri.fromFile(new File(PATH + themeMessage.img_bg_header)));
            im = activity.findViewById(R.id.im_background_tab_new);
            im.setImageURI(Uri.fromFile(new File(PATH + themeMessage.img_bg_header)));
            tabHome.setBackgroundColor(0);
            tabNewSms.setBackgroundColor(0);
            tabContent.setBackgroundColor(0);
            tabContact.setBackgroundColor(0);
            tabSetting.setBackgroundColor(0);
            tabSettingContent.setBackgroundColor(0);
        }
        tvTitle = activity.findViewById(R.id.tvTabSettingTitleContent);
        tvTitle.setTextColor(Color.parseColor(themeMessage.homeScreen.titleHome.color_tv_title));
    }

    private void initLayout() {
        layoutHome = activity.findViewById(R.id.layoutHome);
        layoutNewSms = activity.findViewById(R.id.layoutNewSms);
        layoutContent = activity.findViewById(R.id.layoutContent);
        layoutContact = activity.findViewById(R.id.layoutContact);
        layoutSetting = activity.findViewById(R.id.layoutSetting);
    }


    void showLayoutNewSms() {
        // New message slides up over home, and the media tab fades in with it because
        // layoutContact is false.
        animView(layoutNewSms, layoutHome, R.anim.up_bottom_to_top, R.anim.down_bottom_to_top, tabNewSms, tabHome, tabMedia, true, false);
        activity.setStateLayout(1);
    }

    void showLayoutContent() {
        animView(layoutContent, layoutHome, R.anim.up_right_to_left, R.anim.down_right_to_left, tabContent, tabHome, tabMedia, true, false);
        activity.setStateLayout(2);
    }

    void showLayoutContact() {
        // Contact opens over the content screen rather than home. Passing layoutContact as true
        // makes the media tab fade out instead of in.
        animView(layoutContact, layoutContent, R.anim.up_right_to_left, R.anim.down_right_to_left, tabContact, tabContent, tabMedia, true, true);
        activity.setStateLayout(3);
    }

    void showLayoutSetting() {
        // Settings passes no media tab, so the media tab's visibility is left as it was.
        animView(layoutSetting, layoutHome, R.anim.up_top_to_bottom_setting, R.anim.down_top_to_bottom_setting, tabSetting, tabHome, null, true, false);
        activity.setStateLayout(4);
    }

    /**
     * Sets the sub-page title and keeps layout in view, so that any settings page can slide in
     * here over the settings screen and be removed later by onBack(5).
     */
    void showLayoutSettingContent(View layout, String text) {
        tvTitle.setText(text);
        view = layout;
        animView(layout, layoutSetting, R.anim.up_right_to_left, R.anim.down_right_to_left, tabSettingContent, tabSetting, null, true, false);
        activity.setStateLayout(5);
    }

    /**
     * With isIn true, viewUp and tabUp become visible and viewDown and tabDown become GONE; with
     * isIn false it is the reverse. When tabMedia is not null, it is shown exactly when isIn
     * differs from layoutContact. Entering content (true, false) shows it, entering contact (true,
     * true) hides it, backing out of contact (false, true) shows it again, and backing out of
     * content (false, false) hides it.
     */
    private void animView(View viewUp, View viewDown, int animUp, int animDown, View tabUp, View tabDown, View tabMedia, boolean isIn, boolean layoutContact) {
        viewUp.startAnimation(AnimationUtils.loadAnimation(context, animUp));
        viewDown.startAnimation(AnimationUtils.loadAnimation(context, animDown));
        if (isIn) {
            tabUp.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_fade_in));
            tabDown.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_fade_out));
            if (tabMedia != null) {
                if (!layoutContact) {
                    tabMedia.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_fade_in));
                    tabMedia.setVisibility(View.VISIBLE);
                } else {
                    tabMedia.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_fade_out));
                    tabMedia.setVisibility(View.GONE);
                }
            }
            tabUp.setVisibility(View.VISIBLE);
            tabDown.setVisibility(View.GONE);
            viewUp.setVisibility(View.VISIBLE);
            viewDown.setVisibility(View.GONE);
        } else {
            if (tabMedia != null) {
                if (layoutContact) {
                    tabMedia.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_fade_in));
                    tabMedia.setVisibility(View.VISIBLE);
                } else {
                    tabMedia.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_fade_out));
                    tabMedia.setVisibility(View.GONE);
                }
            }
            tabDown.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_fade_in));
            tabUp.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_fade_out));
            tabUp.setVisibility(View.GONE);
            tabDown.setVisibility(View.VISIBLE);
            viewUp.setVisibility(View.GONE);
            viewDown.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each state number undoes its show method, using the opposite slide direction and isIn false;
     * any other number does nothing. State 3 returns to the content screen rather than home, and
     * state 5 depends on view having been set.
     */
    public void onBack(int stateLayout) {
        switch (stateLayout) {
            case 1:
                animView(layoutNewSms, layoutHome, R.anim.up_top_to_bottom, R.anim.down_top_to_bottom, tabNewSms, tabHome, tabMedia, false, false);
                break;
            case 2:
                animView(layoutContent, layoutHome, R.anim.up_left_to_right, R.anim.down_left_to_right, tabContent, tabHome, tabMedia, false, false);
                break;
            case 3:
                animView(layoutContact, layoutContent, R.anim.up_left_to_right, R.anim.down_left_to_right, tabContact, tabContent, tabMedia, false, true);
                break;
            case 4:
                animView(layoutSetting, layoutHome, R.anim.up_bottom_to_top_setting, R.anim.down_bottom_to_top_setting, tabSetting, tabHome, null, false, false);
                break;
            case 5:
                animView(view, layoutSetting, R.anim.up_left_to_right, R.anim.down_left_to_right, tabSettingContent, tabSetting, null, false, false);
                break;
        }
    }
}
