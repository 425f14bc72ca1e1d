/*
 * Keeps app settings and flags in a private SharedPreferences file, reached through one shared
 * lazily created instance. Each setting is a fixed key with a put method and a get method that
 * falls back to a default when the key has never been written. Writes use apply, so the new value
 * is visible in memory at once and reaches disk in the background. The SMS block list is turned
 * into one string by OtherUntil.arrToString and read back with stringToArr. init must run before
 * any other method is called.
 */
package com.obterix.imesenger.store.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.obterix.imesenger.constant.Constant;
import com.obterix.imesenger.until.OtherUntil;

import java.util.ArrayList;

public class ShareController {

    /**
     * Single shared instance; built on the first init call and reused after that.
     */
    private static ShareController shareController;
    private SharedPreferences preferences;

    private ShareController(Context mContext) {

        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static ShareController init(Context mContext) {

        // Only the first caller's context is used; contexts passed later are ignored.
        if (shareController == null) shareController = new ShareController(mContext);
        return shareController;
    }

    public void putFlagSyncMessage(boolean isSync) {
        // Keys must stay spelled exactly as they are, since renaming one would lose values already
        // stored under the old name.
        preferences.edit().putBoolean("sysn_message", isSync).apply();
    }

    public boolean getFlagSyncMessage() {
        // Defaults to true when never written, so the flag reads true before the first put.
        return preferences.getBoolean("sysn_message", true);
    }

    public void putFlagLogin(boolean isLogin) {
        preferences.edit().putBoolean("login_message", isLogin).apply();
    }

    public boolean getFlagLogin() {
        // Also defaults to true when unset.
        return preferences.getBoolean("login_message", true);
    }

    public void putUserFireBase(String user) {
        preferences.edit().putString("user_firebase", user).apply();
    }

    public String getUserFireBase() {
        // Returns an empty string when no user has been stored.
        return preferences.getString("user_firebase", "");
    }

    public void putArrUserFireBase(String arrUser) {
        preferences.edit().putString("arr_user_firebase", arrUser).apply();
    }

    public String getArrUserFireBase() {
        return preferences.getString("arr_user_firebase", "");
    }

    public void putNameTheme(String nameTheme) {
        preferences.edit().putString("name_theme", nameTheme).apply();
    }

    public String getNameTheme() {
        // Falls back to Constant.THEME_DEFAULT until a theme is chosen.
        return preferences.getString("name_theme", Constant.THEME_DEFAULT);
    }

    public void putUriWallpaper(String uriWallpaper) {
        preferences.edit().putString("uri_wallpaper", uriWallpaper).apply();
    }

    public String getUriWallpaper() {
        return preferences.getString("uri_wallpaper", "");
    }

    public void putAlpha(float alpha) {
        preferences.edit().putFloat("alpha_background", alpha).apply();
    }

    public float getAlpha() {
        // Defaults to 1 when unset.
        return preferences.getFloat("alpha_background", 1);
    }

    public void putBlur(int blur) {
        preferences.edit().putInt("blur_background", blur).apply();
    }

    public int getBlur() {
        // Blur defaults to 1 when unset.
        return preferences.getInt("blur_background", 1);
    }

    public void putTextSize(int textSize) {
        preferences.edit().putInt("text_size", textSize).apply();
    }

    public int getTextSize() {
        // Text size defaults to 15 when unset.
        return preferences.getInt("text_size", 15);
    }

    public void putJsonArrColor(String jsonArrColor) {
        preferences.edit().putString("json_arr_color", jsonArrColor).apply();
    }

    public String getJsonArrColor() {
        return preferences.getString("json_arr_color", "");
    }

    public void putChooseColor(int idColorChoose) {
        preferences.edit().putInt("choose_color", idColorChoose).apply();
    }

    public int getChooseColor() {
        // Defaults to 0 when no color has been chosen.
        return preferences.getInt("choose_color", 0);
    }

    public void putArrSmsBlock(ArrayList<String> arrSmsBlock) {
        // The list is saved as one string, and getArrSmsBlock restores it with the matching
        // stringToArr.
        preferences.edit().putString("arr_sms_block", OtherUntil.arrToString(arrSmsBlock)).apply();
    }

    public ArrayList<String> getArrSmsBlock() {
        // An unset key hands an empty string to stringToArr, which decides what list that gives.
        String json = preferences.getString("arr_sms_block", "");
        return OtherUntil.stringToArr(json);
    }

    public void putEnableSound(boolean isEnable) {
        preferences.edit().putBoolean("enable_sound", isEnable).apply();
    }

    public boolean getEnableSound() {
        return preferences.getBoolean("enable_sound", true);
    }

    public void putEnableVibrate(boolean isEnable) {
        preferences.edit().putBoolean("enable_vibrate", isEnable).apply();
    }

    public boolean getEnableVibrate() {
        return preferences.getBoolean("enable_vibrate", true);
    }

    public void putIdSound(int id) {
        preferences.edit().putInt("id_sound", id).apply();
    }

    public int getIdSound() {
        // Falls back to Constant.SOUND_DEFAULT until a sound is picked.
        return preferences.getInt("id_sound", Constant.SOUND_DEFAULT);
    }

    public void putFlagActivityRun(boolean run) {
        preferences.edit().putBoolean("activity_run", run).apply();
    }

    public boolean isActivityRun() {
        // Stored on disk, so the value outlives the process; defaults to false.
        return preferences.getBoolean("activity_run", false);
    }

    public void putEnablePass(boolean enable) {
        preferences.edit().putBoolean("enable_pass", enable).apply();
    }

    public boolean isEnablePass() {
        // Defaults to false, so the lock is off until enabled.
        return preferences.getBoolean("enable_pass", false);
    }

    public void putPassword(String numberPass) {
        // Stored exactly as given; getPassword returns an empty string when none is set.
        preferences.edit().putString("password", numberPass).apply();
    }

    public String getPassword() {
        return preferences.getString("password", "");
    }
}
