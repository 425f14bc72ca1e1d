// Stand-in for Realm's io.realm.Realm (whose native core does not load on the JVM): a small object
// store kept in memory per configuration name, shared by every instance of that name in the
// process, and written to <files dir>/<name> with Java serialization on each commit.
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Realm {

    private static final Map<String, Store> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();
    private static File filesDir;

    private final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    /**
     * Remembers the app's files directory. A different directory (a new app data dir, e.g. the next
     * test) drops the stores in memory, so each is read again from its file in that directory.
     */
    public static synchronized void init(Context context) {
        File dir = context.getFilesDir();
        if (!dir.equals(filesDir)) {
            filesDir = dir;
            STORES.clear();
        }
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        Store store = STORES.get(configuration.name);
        if (store == null) {
            store = new Store(new File(filesDir, configuration.name));
            store.load();
            STORES.put(configuration.name, store);
        }
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /** Stores a copy of the object's fields and returns that stored (managed) copy. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealm(E object) {
        // No write transaction is checked here, so this works outside one, where Realm throws
        // IllegalStateException.
        E copy = (E) Store.newObject(object.getClass());
        List<Field> fields = Store.fieldsOf(object.getClass());
        Object[] values = Store.values(object);
        for (int i = 0; i < values.length; i++) {
            Store.set(fields.get(i), copy, values[i]);
        }
        store.add(copy);
        return copy;
    }

    /** Changes apply to the stored objects at once; the commit saves them and tells listeners. */
    public void beginTransaction() {
    }

    public void commitTransaction() {
        store.commit();
    }

    public void executeTransaction(Transaction transaction) {
        // An exception from execute skips the commit, but its changes stay applied in memory.
        // Realm cancels the transaction and rolls those changes back before rethrowing.
        beginTransaction();
        transaction.execute(this);
        commitTransaction();
    }

    /** Nothing to release: the store stays open for the other instances of its name. */
    public void close() {
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    /** Objects of one configuration name, by model class, in insertion order. */
    static final class Store {
        private final File file;
        private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        /** Results that have listeners; identity-based, as RealmResults compare as lists. */
        final Set<RealmResults<?>> watched = Collections.newSetFromMap(new IdentityHashMap<RealmResults<?>, Boolean>());
        /** Goes up on every change, so results know when to query again. */
        int version;

        Store(File file) {
            this.file = file;
        }

        synchronized List<RealmObject> table(Class<?> clazz) {
            List<RealmObject> table = tables.get(clazz);
            if (table == null) {
                table = new ArrayList<>();
                tables.put(clazz, table);
            }
            return table;
        }

        synchronized void add(RealmObject object) {
            object.store = this;
            table(object.getClass()).add(object);
            version++;
        }

        synchronized void remove(RealmObject object) {
            table(object.getClass()).remove(object);
            version++;
        }

        synchronized void commit() {
            version++;
            save();
            for (RealmResults<?> results : watched) {
                results.notifyListeners();
            }
        }

        /** The file holds, per class name, one map of field name to value for each object. */
        private void save() {
            HashMap<String, ArrayList<HashMap<String, Object>>> data = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
                List<Field> fields = fieldsOf(table.getKey());
                ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
                for (RealmObject object : table.getValue()) {
                    Object[] values = values(object);
                    HashMap<String, Object> row = new HashMap<>();
                    for (int i = 0; i < values.length; i++) {
                        row.put(fields.get(i).getName(), values[i]);
                    }
                    rows.add(row);
                }
                data.put(table.getKey().getName(), rows);
            }
            try {
                ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
                out.writeObject(data);
                out.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @SuppressWarnings("unchecked")
        void load() {
            if (!file.exists()) return;
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                Map<String, List<Map<String, Object>>> data = (Map<String, List<Map<String, Object>>>) in.readObject();
                in.close();
                for (Map.Entry<String, List<Map<String, Object>>> table : data.entrySet()) {
                    Class<?> clazz = Class.forName(table.getKey());
                    for (Map<String, Object> row : table.getValue()) {
                        RealmObject object = newObject(clazz);
                        for (Field field : fieldsOf(clazz)) {
                            if (row.containsKey(field.getName())) set(field, object, row.get(field.getName()));
                        }
                        add(object);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /** The stored columns: the model class's own non-static fields. */
        static List<Field> fieldsOf(Class<?> clazz) {
            synchronized (FIELDS) {
                List<Field> fields = FIELDS.get(clazz);
                if (fields == null) {
                    fields = new ArrayList<>();
                    for (Field field : clazz.getDeclaredFields()) {
                        if (!Modifier.isStatic(field.getModifiers())) {
                            field.setAccessible(true);
                            fields.add(field);
                        }
                    }
                    FIELDS.put(clazz, fields);
                }
                return fields;
            }
        }

        static Object[] values(RealmObject object) {
            List<Field> fields = fieldsOf(object.getClass());
            Object[] values = new Object[fields.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = fields.get(i).get(object);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            return values;
        }

        static void set(Field field, Object object, Object value) {
            try {
                field.set(object, value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        static RealmObject newObject(Class<?> clazz) {
            try {
                return (RealmObject) clazz.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
