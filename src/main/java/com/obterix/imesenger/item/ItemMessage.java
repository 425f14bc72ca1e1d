package com.obterix.imesenger.item;

import io.realm.RealmObject;

public class ItemMessage extends RealmObject {
    /**
     * Values for typeMMS. The popup shows the body text only for IS_SMS and IS_FIRE_BASE. Other
     * kinds get a placeholder.
     */
    public static final int IS_MMS_IMG = 1;
    public static final int IS_MMS_AUDIO = 2;
    public static final int IS_FIRE_BASE = 3;
    public static final int IS_SMS = 0;

    /**
     * Values for type. They match the SMS provider's message-box codes.
     */
    public static final int INBOX = 1;
    public static final int SENT = 2;
    public static final int DRAFT = 3;
    public static final int OUTBOX = 4;
    public static final int FAILED = 5;

    /**
     * Realm persists these public fields directly, so renaming or retyping any of them changes the
     * stored schema.
     */
    public long id;
    public long date;
    public String reciever;
    public String sender;
    public int type;
    public String body;
    public int typeMMS;
    public boolean isImage;
    public String linkMMS;
    public byte[] dataMMS;
    public long threadId;
}
