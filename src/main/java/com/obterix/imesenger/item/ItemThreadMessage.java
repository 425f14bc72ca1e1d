/*
 * Realm-stored conversation summary holding contact name, number, a body text, read and attachment
 * counters, date, photo URI, thread id and a deletion flag. `ServiceMessenger` fetches one by
 * `threadId` to label the popup, using `number` when `name` is empty. Accessor pairs read and
 * write the public fields directly.
 */
package com.obterix.imesenger.item;

import io.realm.RealmObject;

public class ItemThreadMessage extends RealmObject {
    public String name;
    public String number;
    public String body;
    /**
     * Read state kept as an int rather than a boolean.
     */
    public int read;
    public long date;
    public int hasAttach;
    public String uriPhoto;
    public long threadId;
    /**
     * Deletion is marked by this flag on the record.
     */
    public boolean isDel;
    public long id;

    public String realmGet$name() { return name; }
    public void realmSet$name(String name) { this.name = name; }
    public String realmGet$number() { return number; }
    public void realmSet$number(String number) { this.number = number; }
    public String realmGet$body() { return body; }
    public void realmSet$body(String body) { this.body = body; }
    public int realmGet$read() { return read; }
    public void realmSet$read(int read) { this.read = read; }
    public long realmGet$date() { return date; }
    public void realmSet$date(long date) { this.date = date; }
    public int realmGet$hasAttach() { return hasAttach; }
    public void realmSet$hasAttach(int hasAttach) { this.hasAttach = hasAttach; }
    public String realmGet$uriPhoto() { return uriPhoto; }
    public void realmSet$uriPhoto(String uriPhoto) { this.uriPhoto = uriPhoto; }
    public long realmGet$threadId() { return threadId; }
    public void realmSet$threadId(long threadId) { this.threadId = threadId; }
    public boolean realmGet$isDel() { return isDel; }
    public void realmSet$isDel(boolean isDel) { this.isDel = isDel; }
    /**
     * `id` has a setter here but no getter.
     */
    public void realmSet$id(long id) { this.id = id; }
}
