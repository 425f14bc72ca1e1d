// Stand-in for Realm's io.realm.RealmQuery: selects the stored objects of one class whose public
// fields equal the given values (equalTo calls combine with AND).
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    final Realm.Store store;
    private final Class<E> clazz;
    private final List<String> names = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, long value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, int value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value);
    }

    private RealmQuery<E> condition(String fieldName, Object value) {
        names.add(fieldName);
        values.add(value);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, true);
    }

    /** The results start empty; a message to this thread's looper fills them and tells listeners. */
    public RealmResults<E> findAllAsync() {
        final RealmResults<E> results = new RealmResults<>(this, false);
        new Handler(Looper.myLooper()).post(new Runnable() {
            @Override
            public void run() {
                results.load();
            }
        });
        return results;
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    /** The matching stored objects themselves, in insertion order. */
    List<E> run() {
        List<E> found = new ArrayList<>();
        synchronized (store) {
            for (RealmObject object : store.table(clazz)) {
                if (matches(object)) found.add(clazz.cast(object));
            }
        }
        return found;
    }

    private boolean matches(RealmObject object) {
        try {
            for (int i = 0; i < names.size(); i++) {
                // Unlike Realm, which also queries private model fields and rejects an unknown
                // field name with IllegalArgumentException, this stub finds only public fields,
                // and a missing one fails only when the query runs, wrapped in a RuntimeException.
                Object value = clazz.getField(names.get(i)).get(object);
                Object wanted = values.get(i);
                if (value instanceof Number && wanted instanceof Number) {
                    if (((Number) value).longValue() != ((Number) wanted).longValue()) return false;
                } else if (value == null ? wanted != null : !value.equals(wanted)) {
                    return false;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return true;
    }
}
