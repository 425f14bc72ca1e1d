/*
 * Theme entry with display name, store key, thumbnail and data link, plus purchase and selection
 * flags.
 */
package com.obterix.imesenger.item;

public class ItemTheme {
    public String name, keyInApp, imageThumbTheme, linkFileData;
    public boolean isBuy;
    public boolean hasPay;
    public int idImageDefault;
    public boolean choose;

    public ItemTheme() {
    }

    /**
     * Leaves `hasPay`, `idImageDefault` and `choose` at their defaults (false, 0, false).
     */
    public ItemTheme(String name, String keyInApp, String imageThumbTheme, String linkFileData, boolean isBuy) {
        this.name = name;
        this.keyInApp = keyInApp;
        this.imageThumbTheme = imageThumbTheme;
        this.linkFileData = linkFileData;
        this.isBuy = isBuy;
    }
}
