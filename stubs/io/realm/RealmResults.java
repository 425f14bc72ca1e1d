// Stand-in for Realm's io.realm.RealmResults: a live list of a query's stored objects, queried
// again after each change to the store, with change listeners run on the looper of the thread
// that added them.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private final List<Entry> listeners = new CopyOnWriteArrayList<>();
    /** False for async results until their first query has run. */
    private boolean loaded;
    private List<E> rows = Collections.emptyList();
    private int version = -1;

    RealmResults(RealmQuery<E> query, boolean loaded) {
        this.query = query;
        this.loaded = loaded;
    }

    private List<E> rows() {
        if (!loaded) return Collections.emptyList();
        synchronized (query.store) {
            if (version != query.store.version) {
                version = query.store.version;
                rows = query.run();
            }
            return rows;
        }
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /**
     * No write-transaction check here, unlike Realm, which throws IllegalStateException when
     * deleting outside a transaction.
     */
    public boolean deleteAllFromRealm() {
        List<E> all = new ArrayList<>(rows());
        for (E object : all) {
            object.deleteFromRealm();
        }
        return !all.isEmpty();
    }

    /**
     * A null listener is accepted here, unlike Realm, which throws IllegalArgumentException.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(new Entry(listener, new Handler(Looper.myLooper()), snapshot()));
        synchronized (query.store) {
            query.store.watched.add(this);
        }
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        for (Entry entry : listeners) {
            if (entry.listener == listener) listeners.remove(entry);
        }
        if (listeners.isEmpty()) {
            synchronized (query.store) {
                query.store.watched.remove(this);
            }
        }
    }

    /** First fill of async results: every listener is told once, changed or not. */
    void load() {
        loaded = true;
        for (Entry entry : listeners) {
            entry.seen = snapshot();
            entry.listener.onChange(this);
        }
    }

    /** After a commit: each listener's looper checks whether these results changed since it last saw them. */
    void notifyListeners() {
        for (final Entry entry : listeners) {
            entry.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!listeners.contains(entry)) return;
                    Object[][] now = snapshot();
                    if (!Arrays.deepEquals(now, entry.seen)) {
                        entry.seen = now;
                        entry.listener.onChange(RealmResults.this);
                    }
                }
            });
        }
    }

    /** Field values of every object, to tell a real change from a commit that left these alone. */
    private Object[][] snapshot() {
        List<E> current = rows();
        Object[][] values = new Object[current.size()][];
        for (int i = 0; i < values.length; i++) {
            values[i] = Realm.Store.values(current.get(i));
        }
        return values;
    }

    private class Entry {
        final RealmChangeListener<RealmResults<E>> listener;
        final Handler handler;
        Object[][] seen;

        Entry(RealmChangeListener<RealmResults<E>> listener, Handler handler, Object[][] seen) {
            this.listener = listener;
            this.handler = handler;
            this.seen = seen;
        }
    }
}
