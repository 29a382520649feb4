// Part of the stand-in for the shop's server: one decoded request.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's transport: GET values are URL-encoded once (query); POST form values are encoded
 * twice (the app encodes, then the form entity encodes again), so they are decoded twice. A
 * POST key without "=" is a null value and counts as absent. Multipart bodies are kept raw.
 */
public final class Req {

    public final String method;
    /** Path without the query, e.g. /api/login. */
    public final String path;
    /** "api", "mapi", "img", "page", "download", ... (first path segment). */
    public final String prefix;
    /** Rest of the path after the prefix, e.g. "login". */
    public final String fn;
    public final boolean https;
    public final Map<String, String> params;
    public final Headers headers;
    public final byte[] body;
    public final String remote;

    private Req(String method, String path, boolean https, Map<String, String> params, Headers headers,
                byte[] body, String remote) {
        this.method = method;
        this.path = path;
        String p = path.startsWith("/") ? path.substring(1) : path;
        int slash = p.indexOf('/');
        this.prefix = slash < 0 ? p : p.substring(0, slash);
        this.fn = slash < 0 ? "" : p.substring(slash + 1);
        this.https = https;
        this.params = params;
        this.headers = headers;
        this.body = body;
        this.remote = remote;
    }

    static Req read(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getRawPath();
        byte[] body = readAll(ex.getRequestBody());
        Map<String, String> params = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, params, 1);
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(method) && body.length > 0
                && (type == null || type.toLowerCase().startsWith("application/x-www-form-urlencoded"))) {
            parseForm(new String(body, "UTF-8"), params, 2);
        }
        return new Req(method, urlDecode(path), ex instanceof com.sun.net.httpserver.HttpsExchange, params,
                ex.getRequestHeaders(), body, ex.getRemoteAddress().getAddress().getHostAddress());
    }

    /** Builds a request by hand (tests of handlers without sockets). */
    public static Req of(String method, String path, Map<String, String> params, Headers headers) {
        return new Req(method, path, false, new LinkedHashMap<>(params),
                headers == null ? new Headers() : headers, new byte[0], "127.0.0.1");
    }

    private static void parseForm(String raw, Map<String, String> into, int times) {
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue; // a null value
            }
            String k = urlDecode(pair.substring(0, eq));
            String v = pair.substring(eq + 1);
            for (int i = 0; i < times; i++) {
                v = urlDecode(v);
            }
            into.put(k, v);
        }
    }

    /** Decodes once; text that is not valid URL encoding is kept as it is. */
    static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The value, or "" when absent; the text "null" (what the app sends for a null) is "" too. */
    public String p(String key) {
        String v = params.get(key);
        return v == null || "null".equals(v) ? "" : v;
    }

    /** The first non-empty value among the keys. */
    public String p(String... keys) {
        for (String k : keys) {
            String v = p(k);
            if (!v.isEmpty()) {
                return v;
            }
        }
        return "";
    }

    public boolean has(String key) {
        return !p(key).isEmpty();
    }

    public int i(String key, int def) {
        try {
            return Integer.parseInt(p(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A header value, or "". */
    public String header(String name) {
        String v = headers.getFirst(name);
        return v == null ? "" : v;
    }

    /** The user id parameter (userid or userId). */
    public String uid() {
        return p("userId", "userid");
    }

    /** The session id parameter (sessionid or sessionId). */
    public String sid() {
        return p("sessionid", "sessionId");
    }

    /** Who the device is, for state not tied to a user (captcha): the imei header, else the address. */
    public String device() {
        String imei = header("imei");
        return imei.isEmpty() ? "ip:" + remote : imei;
    }

    @Override
    public String toString() {
        return method + " " + path + " " + params;
    }
}
