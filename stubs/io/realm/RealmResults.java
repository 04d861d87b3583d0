// Stand-in for Realm's results (see Realm.java): a list of the matching objects.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * Being an ArrayList, it accepts add and remove, which Realm's results refuse.
 */
public class RealmResults<E> extends ArrayList<E> {

    RealmResults(Collection<E> objects) {
        super(objects);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        RealmResults<E> sorted = new RealmResults<>(this);
        sorted.sort(Comparator.comparing(o -> (Comparable) RealmQuery.field(o, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder())));
        return sorted;
    }
}
