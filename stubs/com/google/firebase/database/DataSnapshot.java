// Stand-in for Firebase Realtime Database's DataSnapshot (not served): an immutable copy of the data a listener's
// location held, read with the members the app calls.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** String, Long, Double, Boolean, a Map of these, or null where nothing is stored. */
    public Object getValue() {
        return FirebaseDatabase.sortedCopy(value);
    }

    public DataSnapshot child(String path) {
        String sub = FirebaseDatabase.normalize(path);
        return new DataSnapshot(ref.child(sub), FirebaseDatabase.childAt(value, sub));
    }

    public boolean hasChild(String path) {
        return child(path).value != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }
}
