// Stand-in for Firebase Storage (com.google.firebase.storage, not served): only the reference bookkeeping the app
// calls; nothing is stored or uploaded.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
