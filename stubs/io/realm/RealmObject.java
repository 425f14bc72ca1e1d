// Stand-in for Realm's io.realm.RealmObject: base of the stored model classes. Their own public
// instance fields are the stored columns; this class only remembers which store holds the object.
package io.realm;

public abstract class RealmObject {

    /** The store that holds this object, set when it is stored; null for an unmanaged object. */
    transient Realm.Store store;

    public final void deleteFromRealm() {
        // An unmanaged object gives NullPointerException here, not Realm's
        // IllegalArgumentException.
        store.remove(this);
    }
}
