// Part of the stand-in for the shop's server: the one place where every area registers its
// handlers, and the dispatch of a request to them.
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Routes {

    private static final Map<String, Endpoint> API = new HashMap<>();

    static {
        ShellApi.register();
        HomeApi.register();
        AccountApi.register();
        CatalogApi.register();
        TradeApi.register();
        ExtrasApi.register();
        OrderApi.register();
    }

    private Routes() {
    }

    /** Registers /api/<fn> and /mapi/<fn> (both prefixes on both ports). */
    static void add(String fn, Endpoint e) {
        if (API.put(fn, e) != null) {
            throw new IllegalStateException("endpoint registered twice: " + fn);
        }
    }

    /** Registered function names, sorted. */
    public static List<String> functions() {
        List<String> out = new ArrayList<>(API.keySet());
        Collections.sort(out);
        return out;
    }

    static Reply dispatch(Req r, State s) throws Exception {
        switch (r.prefix) {
            case "api":
            case "mapi": {
                Endpoint e = API.get(r.fn);
                if (e == null) {
                    return Reply.error(ApiError.FAIL, "未知接口: " + r.fn);
                }
                checkSign(r);
                synchronized (s) {
                    return e.handle(r, s);
                }
            }
            case "img":
                return Images.serve(r);
            case "page":
                synchronized (s) {
                    return Pages.serve(r, s);
                }
            case "download":
                return Pages.download(r, s);
            case "allcartaction!listCart":
                synchronized (s) {
                    return TradeApi.cartPage(r, s);
                }
            case "oauth2":
            case "2":
                synchronized (s) {
                    return WeiboApi.serve(r, s);
                }
            case "orderLogisticInfo":
                synchronized (s) {
                    return OrderApi.logisticsPage(r, s);
                }
            default:
                return Reply.error(ApiError.FAIL, "未知地址: " + r.path);
        }
    }

    /**
     * Signed requests carry headers userid and sign = md5 over the parameters sorted by key
     * ("k=" + URL-encoded value + "&", values "" and "null" skipped) + "signKey=" + userid.
     */
    static void checkSign(Req r) {
        String sign = r.header("sign");
        if (sign.isEmpty()) {
            return;
        }
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(r.params).entrySet()) {
            String v = e.getValue();
            if (!v.isEmpty() && !"null".equals(v)) {
                b.append(e.getKey()).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)).append('&');
            }
        }
        b.append("signKey=").append(r.header("userid"));
        if (!sign.equalsIgnoreCase(md5(b.toString()))) {
            throw ApiError.fail("签名错误");
        }
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
