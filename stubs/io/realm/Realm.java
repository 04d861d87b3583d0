// Stand-in for Realm: the library is served, but its native library is built for Android devices
// only. An in-memory store, made anew by init(), whose objects are matched by their field names.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static Map<Class<?>, List<Object>> store;

    private boolean inTransaction;

    public static void init(Context context) {
        store = new HashMap<>();
    }

    public static Realm getDefaultInstance() {
        if (store == null) {
            throw new IllegalStateException("Call Realm.init(Context) before getDefaultInstance()");
        }
        return new Realm();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>((List<E>) (List<?>) store.getOrDefault(clazz, new ArrayList<>()));
    }

    public void beginTransaction() {
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        if (!inTransaction) {
            throw new IllegalStateException("Realm data can only be changed inside a transaction");
        }
        store.computeIfAbsent(object.getClass(), c -> new ArrayList<>()).add(object);
        return object;
    }

    /** The store lives in memory for the whole process, so closing an instance frees nothing. */
    public void close() {
    }
}
