// Stand-in for Firebase Realtime Database's DatabaseReference (not served): a path into the local in-process tree,
// with the writes the app calls.
package com.google.firebase.database;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, null, -1);
    }

    public DatabaseReference child(String pathString) {
        String sub = FirebaseDatabase.normalize(pathString);
        if (sub.isEmpty()) return this;
        return new DatabaseReference(db, path.isEmpty() ? sub : path + "/" + sub);
    }

    /** A child under a new key; keys made later sort after it. */
    public DatabaseReference push() {
        return child(db.pushId());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public void setValue(Object value) {
        db.write(Collections.singletonMap(path, value), this, null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<String, Object> absolute = new HashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet())
            absolute.put(path + "/" + e.getKey(), e.getValue());
        db.write(absolute, this, listener);
    }
}
