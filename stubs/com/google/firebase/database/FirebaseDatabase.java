// Stand-in for Firebase Realtime Database (com.google.firebase.database, not served): a local in-process tree of
// String -> Object maps (String, Long, Double, Boolean, Map) with the members the app calls. Value listeners are
// called on the main thread when the data they watch changes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private Object data;
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private final int[] pushRandom = new int[12];
    private long lastPushTime;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** For tests: empties the tree and drops every listener. */
    public static void reset() {
        // This method has no counterpart in Firebase's FirebaseDatabase; it exists only in this
        // stub.
        synchronized (INSTANCE) {
            INSTANCE.data = null;
            for (Registration r : INSTANCE.registrations) r.active = false;
            INSTANCE.registrations.clear();
        }
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean single;
        Object last;
        boolean active = true;

        Registration(Query query, ValueEventListener listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }
    }

    synchronized void listen(Query query, ValueEventListener listener, boolean single) {
        Registration r = new Registration(query, listener, single);
        r.last = view(query);
        registrations.add(r);
        post(r, r.last);
    }

    synchronized void unlisten(Query query, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.listener == listener && r.query.sameAs(query)) {
                r.active = false;
                registrations.remove(i);
            }
        }
    }

    private void post(final Registration r, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(r.query.location(), value);
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (FirebaseDatabase.this) {
                if (!r.active) return;
                if (r.single) {
                    r.active = false;
                    registrations.remove(r);
                }
            }
            r.listener.onDataChange(snapshot);
        });
    }

    /** Applies every path -> value of updates (absolute paths, null removes) as one write, then tells listeners. */
    void write(Map<String, Object> updates, final DatabaseReference ref, final DatabaseReference.CompletionListener done) {
        synchronized (this) {
            long now = System.currentTimeMillis();
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : updates.entrySet()) {
                values.put(normalize(e.getKey()), toValue(e.getValue(), now));
            }
            // The paths of one write are applied in turn, so a later path can overwrite data under
            // an earlier one, whereas the real client throws when one path of an update is an
            // ancestor of another.
            for (Map.Entry<String, Object> e : values.entrySet()) {
                String path = e.getKey();
                data = putAt(data, path.isEmpty() ? new String[0] : path.split("/"), 0, e.getValue());
            }
            for (Registration r : new ArrayList<>(registrations)) {
                if (r.single) continue;
                boolean touched = false;
                for (String path : values.keySet())
                    touched |= isWithin(path, r.query.path) || isWithin(r.query.path, path);
                if (!touched) continue;
                Object current = view(r.query);
                if (!Objects.equals(current, r.last)) {
                    r.last = current;
                    post(r, current);
                }
            }
        }
        if (done != null) new Handler(Looper.getMainLooper()).post(() -> done.onComplete(null, ref));
    }

    synchronized String pushId() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now == lastPushTime) {
            int i = pushRandom.length - 1;
            while (i >= 0 && pushRandom[i] == 63) pushRandom[i--] = 0;
            if (i >= 0) pushRandom[i]++;
            else now++;
        } else {
            for (int i = 0; i < pushRandom.length; i++) pushRandom[i] = random.nextInt(64);
        }
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) id[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(pushRandom[i]);
        return new String(id);
    }

    /** What a query sees now: a sorted copy of its node, its children filtered and ordered by the query. */
    private Object view(Query q) {
        Object node = data;
        for (String key : q.path.isEmpty() ? new String[0] : q.path.split("/"))
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        node = sortedCopy(node);
        if (!(node instanceof Map) || (q.orderChild == null && q.limit < 0)) return node;
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (q.orderChild != null) {
            entries.sort((a, b) -> {
                int c = compareValues(childAt(a.getValue(), q.orderChild), childAt(b.getValue(), q.orderChild));
                return c != 0 ? c : compareKeys(a.getKey(), b.getKey());
            });
        }
        if (q.limit >= 0 && entries.size() > q.limit) entries = entries.subList(entries.size() - q.limit, entries.size());
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) out.put(e.getKey(), e.getValue());
        return out.isEmpty() ? null : out;
    }

    private static Object putAt(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<>();
        Object child = putAt(map.get(keys[i]), keys, i + 1, value);
        if (child == null) map.remove(keys[i]);
        else map.put(keys[i], child);
        return map.isEmpty() ? null : map;
    }

    /** Turns a caller's value into tree data: whole numbers to Long, ServerValue.TIMESTAMP to now, empty maps to null. */
    private static Object toValue(Object v, long now) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Map) {
            Map<?, ?> in = (Map<?, ?>) v;
            if (in.equals(ServerValue.TIMESTAMP)) return now;
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : in.entrySet()) {
                Object child = toValue(e.getValue(), now);
                if (child != null) out.put(String.valueOf(e.getKey()), child);
            }
            return out.isEmpty() ? null : out;
        }
        // Any other object, such as a List or a bean, is stored as the object itself, whereas the
        // real client turns lists into index-keyed children and beans into maps of their
        // properties.
        return v;
    }

    /** "a//b/" -> "a/b". */
    static String normalize(String path) {
        // Keys are not checked here, whereas the real client throws a DatabaseException for keys
        // containing '.', '#', '$', '[' or ']'.
        StringBuilder out = new StringBuilder();
        for (String key : path.split("/")) {
            if (key.isEmpty()) continue;
            if (out.length() > 0) out.append('/');
            out.append(key);
        }
        return out.toString();
    }

    private static boolean isWithin(String path, String ancestor) {
        return ancestor.isEmpty() || path.equals(ancestor) || path.startsWith(ancestor + "/");
    }

    static Object childAt(Object node, String path) {
        for (String key : path.isEmpty() ? new String[0] : path.split("/"))
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    static Object sortedCopy(Object v) {
        if (!(v instanceof Map)) return v;
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) v).entrySet());
        entries.sort((a, b) -> compareKeys(a.getKey(), b.getKey()));
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) out.put(e.getKey(), sortedCopy(e.getValue()));
        return out;
    }

    /** Key order: keys that are 32-bit integers first, by number, then the rest as strings. */
    private static int compareKeys(String a, String b) {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return Integer.compare(x, y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    }

    private static Integer intKey(String key) {
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Child-value order: missing first, then numbers, then strings (the app writes "timestamp" as both). */
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        boolean x = a instanceof Number, y = b instanceof Number;
        if (x && y) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        // Booleans and maps fall through to string comparison after all numbers, whereas Firebase
        // orders false and true before numbers and maps after strings.
        if (x || y) return x ? -1 : 1;
        return a.toString().compareTo(b.toString());
    }
}
