/*
 * Read-only theme description with the same five fields as `ItemTheme` behind getters. No member
 * here assigns them, so they keep Java defaults unless filled from outside.
 */
package com.obterix.imesenger.item;

public class ItemThemeFirebase {
    private String name, keyInApp, imageThumbTheme, linkFileData;
    private boolean isBuy;

    public String getName() {
        return name;
    }

    public String getKeyInApp() {
        return keyInApp;
    }

    public String getImageThumbTheme() {
        return imageThumbTheme;
    }

    public String getLinkFileData() {
        return linkFileData;
    }

    public boolean isBuy() {
        return isBuy;
    }
}
