package com.obterix.imesenger.mms;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The MMS APN settings, read from the default SharedPreferences where android-smsmms's
 * ApnUtils.initDefaultApns writes them. Read once and kept until a reload is asked for.
 */
public class Settings {
    /**
     * One instance shared by every caller. get(context) keeps returning it, so later preference
     * changes show only after get(context, true).
     */
    private static Settings settings;

    private String mmsc;
    private String mmsProxy;
    private String mmsPort;

    private Settings(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A key that was never written reads back as the empty string, never null.
        mmsc = preferences.getString("mmsc_url", "");
        mmsProxy = preferences.getString("mms_proxy", "");
        mmsPort = preferences.getString("mms_port", "");
    }

    public static Settings get(Context context) {
        return get(context, false);
    }

    public static Settings get(Context context, boolean reload) {
        if (settings == null || reload) settings = new Settings(context);
        return settings;
    }

    public String getMmsc() {
        return mmsc;
    }

    public String getMmsProxy() {
        return mmsProxy;
    }

    public String getMmsPort() {
        return mmsPort;
    }
}
