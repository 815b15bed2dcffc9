// Stand-in for the app's servers: ONE local HTTPS server (JDK HttpsServer) answering for the app's own PHP server
// (R.string.url), the top-up provider's hosts, the upload and download hosts, the avatar/media hosts and FCM's
// legacy send endpoint. The build maps those host names to 127.0.0.1 and makes the keystore it serves with.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Starts the server once, logs every request, and routes by path; GETs on the file hosts serve stored files. */
public final class StandInServer {
    /** One endpoint: what it answers for a parsed request. */
    public interface Handler { Reply handle(Request r) throws Exception; }

    private static final Map<String, Handler> ROUTES = new LinkedHashMap<>();

    private static void route(String path, Handler handler) { ROUTES.put(path, handler); }

    // The route table: one line per endpoint, path (host ignored) to a handler in its area's class.
    static {
        route("/fcm/send", Push::send);
        route("/login.php", Accounts::login);
        route("/changepassword.php", Accounts::changePassword);
        route("/gospel/upload.php", Files::upload);
        route("/APIV2/airtime.php", Billing::airtime);
        route("/APIV2/data.php", Billing::data);
        route("/API/tv_check.php", Billing::tvCheck);
        route("/APIV2/tv.php", Billing::tv);
        route("/APIV2/transactions.php", Billing::transactions);
        route("/circle.php", People::circle);
        route("/myfiles.php", People::myfiles);
        route("/deletefile.php", People::deletefile);
        route("/message.php", Posts::messages);
        route("/musics.php", Posts::musics);
        route("/books.php", Posts::books);
        route("/related.php", Posts::related);
        route("/posttimeline.php", Timeline::post);
        route("/timeline.php", Timeline::timeline);
        route("/gettimeline.php", Statuses::getTimeline);
        route("/comments.php", Statuses::comments);
        route("/postcomment.php", Statuses::postComment);
        route("/like1.php", Statuses::likePost);
        route("/like.php", Statuses::likeComment);
        route("/delete.php", Statuses::delete);
        route("/approve.php", Statuses::approve);
        route("/newfollow.php", Statuses::newFollow);
        route("/follow.php", Statuses::follow);
        route("/threads.php", Forum::threads);
        route("/postthread.php", Forum::postThread);
    }

    /** Hosts whose GETs are answered from the stored files (by path), never by the route table. */
    static final Set<String> FILE_HOSTS = Set.of("downloads.example", "church-media.example", "media-host.example",
            "app.example", "media.example", "church-app.example", "avatars.example");

    private static HttpsServer server;

    private StandInServer() {}

    /** Starts the server on port 443 with the PKCS12 keystore (password "changeit"); once only. */
    public static synchronized void start(String keystorePath) {
        if (server != null) return;
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystorePath)) { keys.load(in, password); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            ssl.createSSLEngine(); // eagerly, before a Robolectric sandbox installs Conscrypt (see BUILD-RECIPE.md)
            Store.table("users"); // publishes the store in System properties now
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "standin-http"); t.setDaemon(true); return t; }));
            s.createContext("/", StandInServer::exchange);
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server could not start: " + e, e);
        }
    }

    private static void exchange(HttpExchange ex) {
        Reply reply;
        try {
            Request r = new Request(ex);
            log(r);
            reply = dispatch(r);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "stand-in error: " + e);
        }
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            out.write(reply.body());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    static Reply dispatch(Request r) throws Exception {
        if (FILE_HOSTS.contains(r.host) && r.method.equals("GET")) return Files.serve(r);
        Handler h = ROUTES.get(r.path);
        return h == null ? Reply.notFound() : h.handle(r);
    }

    /** Records method, host, path, every param, and each uploaded file as "file:<part>" = file name. */
    private static void log(Request r) {
        Map<String, String> entry = new LinkedHashMap<>(r.params);
        r.files.forEach((part, f) -> entry.put("file:" + part, f.filename()));
        entry.put("method", r.method);
        entry.put("host", r.host);
        entry.put("path", r.path);
        Store.REQUESTS.add(java.util.Collections.synchronizedMap(entry));
    }
}
