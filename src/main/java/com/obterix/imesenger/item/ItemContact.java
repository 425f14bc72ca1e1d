package com.obterix.imesenger.item;

/**
 * A phone contact as listed on the new-message screen: display name and number.
 */
public class ItemContact {
    private String name;
    private String number;

    /**
     * Both values are kept exactly as given; nothing here checks them for null or formatting.
     */
    public ItemContact(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
