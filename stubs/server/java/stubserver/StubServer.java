// Stands in for the shop's server: an http listener for /api/<function> and an https listener
// for /mapi/<function> on 127.0.0.1, answering from in-memory state built from the data files; the http
// listener also plays Weibo's sign-in page and profile (WeiboApi).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Start/stop from tests ({@link #start()}, {@link #stop()}, both idempotent) or run {@link #main}.
 * Every answer has an explicit Content-Type; all but Weibo's part (WeiboApi) are status 200 with a body.
 */
public final class StubServer {

    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 18080;
    public static final int HTTPS_PORT = 18443;
    public static final String BASE = "http://" + HOST + ":" + HTTP_PORT + "/";
    public static final String BASE_HTTPS = "https://" + HOST + ":" + HTTPS_PORT + "/";

    /** Server keystore on the class path (data folder), and its password. */
    static final String KEYSTORE = "/server.p12";
    static final String KEYSTORE_PASS = "stubserver";

    /**
     * Name of the thread that owns the running listeners; interrupting it stops them. A second copy
     * of this class (another class loader, e.g. another Robolectric sandbox) interrupts it before
     * binding the same ports.
     */
    private static final String OWNER = "stubserver-owner";

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService pool;
    private static volatile Thread owner;
    private static State state;

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private StubServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server: " + BASE + "api/  " + BASE_HTTPS + "mapi/");
        Thread.currentThread().join();
    }

    /** Starts both listeners (no-op when already running); state is built on the first start. */
    public static synchronized void start() {
        if (http != null) {
            return;
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (OWNER.equals(t.getName())) {
                t.interrupt();
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (state == null) {
            state = State.load();
        }
        try {
            pool = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            });
            HttpHandler handler = StubServer::serve;
            http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 50);
            http.createContext("/", handler);
            http.setExecutor(pool);
            https = HttpsServer.create(new InetSocketAddress(HOST, HTTPS_PORT), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", handler);
            https.setExecutor(pool);
            http.start();
            https.start();
            Thread me = new Thread(StubServer::own, OWNER);
            me.setDaemon(true);
            owner = me;
            me.start();
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("stub server could not start", e);
        }
    }

    /** Body of the owner thread: waits until interrupted, then stops if it still owns the listeners. */
    private static void own() {
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            if (owner == Thread.currentThread()) {
                stop();
            }
        }
    }

    /** Stops both listeners (no-op when stopped). The state is kept for a later start. */
    public static synchronized void stop() {
        Thread o = owner;
        owner = null;
        if (o != null && o != Thread.currentThread()) {
            o.interrupt();
        }
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (https != null) {
            https.stop(0);
            https = null;
        }
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
    }

    /** Throws the state away and builds it again from the data files. */
    public static synchronized void reset() {
        State fresh = State.load();
        if (state != null) {
            synchronized (state) {
                state = fresh;
            }
        } else {
            state = fresh;
        }
    }

    /** The live state (built on first use). Lock it while reading or changing it. */
    public static synchronized State state() {
        if (state == null) {
            state = State.load();
        }
        return state;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = StubServer.class.getResourceAsStream(KEYSTORE)) {
            if (in == null) {
                throw new IOException("missing " + KEYSTORE + " on the class path");
            }
            ks.load(in, KEYSTORE_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = Req.read(ex);
            reply = Routes.dispatch(req, state());
        } catch (ApiError e) {
            reply = Reply.error(e.code, e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
            reply = Reply.error("1", "服务器错误: " + t);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) {
            ex.getResponseHeaders().set("Location", reply.location);
        }
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        ex.close();
    }
}
