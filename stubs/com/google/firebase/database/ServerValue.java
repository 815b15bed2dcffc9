// Stand-in for Firebase Realtime Database's ServerValue (not served): the local tree writes
// System.currentTimeMillis() wherever this placeholder is written.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
