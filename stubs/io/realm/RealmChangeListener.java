// Stand-in for Realm's io.realm.RealmChangeListener: the callback that RealmResults calls on the
// looper of the thread that registered it, after a commit has changed the results.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
