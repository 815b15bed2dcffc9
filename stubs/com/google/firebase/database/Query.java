// Stand-in for Firebase Realtime Database's Query (not served): a location of the local in-process tree with an
// optional child ordering and a limit; value listeners attach here.
package com.google.firebase.database;

import java.util.Objects;

public class Query {
    final FirebaseDatabase db;
    final String path;
    final String orderChild;
    final int limit;

    Query(FirebaseDatabase db, String path, String orderChild, int limit) {
        this.db = db;
        this.path = path;
        this.orderChild = orderChild;
        this.limit = limit;
    }

    public Query orderByChild(String path) {
        return new Query(db, this.path, FirebaseDatabase.normalize(path), limit);
    }

    public Query limitToLast(int limit) {
        return new Query(db, path, orderChild, limit);
    }

    /** Everything is local, so there is nothing to keep in sync. */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(this, listener);
    }

    DatabaseReference location() {
        return new DatabaseReference(db, path);
    }

    boolean sameAs(Query other) {
        return path.equals(other.path) && Objects.equals(orderChild, other.orderChild) && limit == other.limit;
    }
}
