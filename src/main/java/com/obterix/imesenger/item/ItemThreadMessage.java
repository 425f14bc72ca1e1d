package com.obterix.imesenger.item;

import io.realm.RealmObject;

/**
 * One conversation summary stored in Realm. A message is linked to its conversation by threadId.
 */
public class ItemThreadMessage extends RealmObject {
    public String name;
    public String number;
    public String body;
    public int read;
    public long date;
    public int hasAttach;
    public String uriPhoto;
    public long threadId;
    public boolean isDel;
    public long id;

}
