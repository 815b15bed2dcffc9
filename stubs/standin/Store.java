// Stand-in for the app's PHP server's database: the in-memory store behind the local HTTPS stand-in server
// (users, posts, comments, likes, follows, files, threads, transactions, FCM sends), empty at start.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Tables are lists of rows with string columns; each row has an "id" given in order of insertion ("1", "2", ...).
 * Everything is published in System.getProperties() under JDK types, so code in another class loader (a Robolectric
 * sandbox) reads and clears the same objects:
 * "standin.store" Map&lt;String, List&lt;Map&lt;String,String&gt;&gt;&gt; (table name to rows),
 * "standin.files" Map&lt;String, byte[]&gt; (path such as "gospel/files/a.mp3" to bytes),
 * "standin.requests" List&lt;Map&lt;String,String&gt;&gt; (every request: method, host, path and its params),
 * "standin.reset" Runnable (empties every table, the files and the request log).
 */
public final class Store {
    public static final Map<String, List<Map<String, String>>> TABLES =
            shared("standin.store", () -> Collections.synchronizedMap(new LinkedHashMap<>()));
    public static final Map<String, byte[]> FILES =
            shared("standin.files", () -> Collections.synchronizedMap(new LinkedHashMap<>()));
    public static final List<Map<String, String>> REQUESTS =
            shared("standin.requests", () -> Collections.synchronizedList(new ArrayList<>()));
    public static final Runnable RESET = shared("standin.reset", () -> (Runnable) Store::reset);

    static {
        for (String t : List.of("users", "posts", "comments", "likes", "follows", "files", "threads", "transactions", "fcm"))
            table(t);
    }

    private Store() {}

    @SuppressWarnings("unchecked")
    private static <T> T shared(String key, Supplier<T> make) {
        return (T) System.getProperties().computeIfAbsent(key, k -> make.get());
    }

    /** Empties every table (the tables stay), the files and the request log. */
    public static void reset() {
        synchronized (TABLES) { TABLES.values().forEach(List::clear); }
        FILES.clear();
        REQUESTS.clear();
    }

    /** The named table, created empty on first use. Synchronize on it around a read-then-write. */
    public static List<Map<String, String>> table(String name) {
        return TABLES.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** A thread-safe row from column, value pairs (values turned into strings; null becomes ""). */
    public static Map<String, String> row(Object... kv) {
        Map<String, String> r = Collections.synchronizedMap(new LinkedHashMap<>());
        for (int k = 0; k + 1 < kv.length; k += 2) r.put(String.valueOf(kv[k]), kv[k + 1] == null ? "" : String.valueOf(kv[k + 1]));
        return r;
    }

    /** Adds a row with the next id (one more than the highest id in the table) and returns it. */
    public static Map<String, String> insert(String table, Object... kv) { return insert(table, row(kv)); }

    public static Map<String, String> insert(String table, Map<String, String> values) {
        List<Map<String, String>> t = table(table);
        synchronized (t) {
            long max = 0;
            for (Map<String, String> r : t) {
                try { max = Math.max(max, Long.parseLong(r.getOrDefault("id", "0"))); } catch (NumberFormatException ignored) {}
            }
            Map<String, String> r = row("id", max + 1);
            values.forEach((k, v) -> { if (!k.equals("id")) r.put(k, v); });
            t.add(r);
            return r;
        }
    }

    /** The rows whose column equals the value, in table order. */
    public static List<Map<String, String>> select(String table, String column, String value) {
        return where(table, r -> value != null && value.equals(r.get(column)));
    }

    public static List<Map<String, String>> where(String table, Predicate<Map<String, String>> test) {
        List<Map<String, String>> t = table(table), out = new ArrayList<>();
        synchronized (t) { for (Map<String, String> r : t) if (test.test(r)) out.add(r); }
        return out;
    }

    /** The first row whose column equals the value, or null. */
    public static Map<String, String> find(String table, String column, String value) {
        List<Map<String, String>> rows = select(table, column, value);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
