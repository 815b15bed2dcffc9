// Stand-in for Firebase Realtime Database's DatabaseError (not served). The local tree has no access rules or
// network, so it never cancels a listener or fails a write: callers only ever receive null.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
