/*
 * Maps the theme's JSON file onto plain public String fields grouped by screen. The top level
 * holds the shared background, the header image and the notification colour, and each nested
 * static class holds the colours and image names of one screen or one part of it. Gson fills the
 * fields by reflection, so under its default naming each field name is the key it reads, and a key
 * missing from the file leaves its field null.
 */
package com.obterix.imesenger.theme.json;

/**
 * The theme file as Gson reads it. Every color_ value is a "#RRGGBB" string for Color.parseColor;
 * every img_ value (and bg_all) is a file name inside the theme folder, where an empty name means
 * the matching colour is drawn instead.
 */
public class ThemeMessage {
    public String bg_all, img_bg_header, color_noti;
    /**
     * Values are reached through the whole chain of groups, as in
     * detailScreen.contentMesseer.img_sound. Gson leaves a missing group null, so a theme file
     * lacking one makes that chain throw.
     */
    public HomeScreen homeScreen;
    public NewMessageScreen newMessageScreen;
    public DetailScreen detailScreen;
    public UserScreen userScreen;
    public SettingScreen settingScreen;

    /**
     * The home screen, split into its title bar, search bar, one thread row, bottom bar and delete
     * dialog, each its own JSON object.
     */
    public static class HomeScreen {
        public TitleHome titleHome;
        public SearchHome searchHome;
        public ItemThreadMessage itemThreadMessage;
        public BottomBar bottomBar;
        public DialogDelete dialogDelete;
    }

    public static class TitleHome {
        public String color_bg_header, color_line, color_tv_edit_cancel, color_tv_title, img_new_messger, img_setting;
    }

    public static class SearchHome {
        public String color_bg_search, color_bg_search_box, color_text_hint, color_text_input, img_bg_search_box;
    }

    public static class ItemThreadMessage {
        public String color_bg_del, color_bg_message, color_divider, color_name_user, color_new_messeger, color_text_content,
                color_text_date, color_text_del, img_bg_message, img_icon_attach, img_next, img_no_contact, img_not_tick, img_ticked;
    }

    public static class BottomBar {
        public String color_bottom_bar, color_text;
    }

    /**
     * An empty color_stroke draws the dialog box without a border.
     */
    public static class DialogDelete {
        public String color_bg, color_content, color_line, color_stroke, color_title, color_tv_choose, img_bg;
    }

    public static class NewMessageScreen {
        public String color_bg_header, color_bg_header_small, color_line, color_text_input, color_text_name, color_text_number,
                color_tv_cancel, color_tv_title, color_tv_to, img_add_contact;
    }

    public static class DetailScreen {
        public TitleDetailScreen titleDetailScreen;
        public ContentMesseer contentMesseer;
        public BoxSend boxSend;
    }

    public static class TitleDetailScreen {
        public String color_bg_header, color_line, color_tv_back, color_tv_name_user, img_back, img_info, img_no_contact;
    }

    /**
     * Colours and images of the message list. img_sound is the icon an audio MMS row shows, as the
     * conversation page test checks by pixels.
     */
    public static class ContentMesseer {
        public String color_box_copy_del, color_buble_inbox, color_buble_send, color_date, color_line_center, color_text_box,
                color_tv_inbox, color_tv_send, color_tv_sending, img_bubble_inbox, img_bubble_sent, img_error, img_sound;
    }

    public static class BoxSend {
        public String color_bg_wrap_box_small, color_box_editext, color_icon_choose, color_line, color_stroke, color_text_count,
                color_text_hint, color_text_input, img_add, img_bg_tab, img_bg_tab_text, img_emoji, img_paint, img_sent,
                img_sent_void, img_take_photo;
    }

    public static class UserScreen {
        public String color_bg_detail, color_bg_header, color_silent, color_tv_back, color_tv_name, color_tv_number, color_tv_title,
                img_call, img_infor, img_no_contact;
    }

    public static class SettingScreen {
        public String color_tv_face, color_tv_item;
    }
}
