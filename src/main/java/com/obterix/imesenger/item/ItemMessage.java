/*
 * Message record stored through Realm; `typeMMS` tells how the body is shown and `type` holds a
 * box state. `ServiceMessenger` loads one by id and uses its `threadId` to fetch the conversation.
 * The `realmGet$`/`realmSet$` pairs read and write the public fields directly.
 */
package com.obterix.imesenger.item;

import io.realm.RealmObject;

public class ItemMessage extends RealmObject {
    /**
     * Codes for `typeMMS`: only `IS_SMS` and `IS_FIRE_BASE` have their body shown as text in the
     * popup; other codes get fixed placeholder text.
     */
    public static final int IS_MMS_IMG = 1;
    public static final int IS_MMS_AUDIO = 2;
    public static final int IS_FIRE_BASE = 3;
    public static final int IS_SMS = 0;

    /**
     * Codes for `type`, the box the message sits in, numbered 1 to 5.
     */
    public static final int INBOX = 1;
    public static final int SENT = 2;
    public static final int DRAFT = 3;
    public static final int OUTBOX = 4;
    public static final int FAILED = 5;

    public long id;
    public long date;
    public String reciever;
    public String sender;
    public int type;
    public String body;
    public int typeMMS;
    public boolean isImage;
    public String linkMMS;
    /**
     * Raw attachment bytes, kept beside `linkMMS`.
     */
    public byte[] dataMMS;
    /**
     * Key into `ItemThreadMessage` records, and also used as the notification id.
     */
    public long threadId;

    public long realmGet$id() { return id; }
    public void realmSet$id(long id) { this.id = id; }
    public long realmGet$date() { return date; }
    public void realmSet$date(long date) { this.date = date; }
    public int realmGet$type() { return type; }
    public void realmSet$type(int type) { this.type = type; }
    public String realmGet$body() { return body; }
    public void realmSet$body(String body) { this.body = body; }
    public int realmGet$typeMMS() { return typeMMS; }
    public void realmSet$typeMMS(int typeMMS) { this.typeMMS = typeMMS; }
    public boolean realmGet$isImage() { return isImage; }
    public String realmGet$linkMMS() { return linkMMS; }
    public byte[] realmGet$dataMMS() { return dataMMS; }
    public void realmSet$dataMMS(byte[] dataMMS) { this.dataMMS = dataMMS; }
    public long realmGet$threadId() { return threadId; }
    public void realmSet$threadId(long threadId) { this.threadId = threadId; }
}
