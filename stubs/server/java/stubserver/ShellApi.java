// Part of the stand-in for the shop's server: the app-level endpoints (start-up, update, pushes,
// buy counters, feedback, logs, help page, Alipay wallet token).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ShellApi {

    private ShellApi() {
    }

    static void register() {
        Routes.add("update", ShellApi::update);
        Routes.add("appAddress", ShellApi::appAddress);
        Routes.add("appPictures", (r, s) -> Reply.ok(Json.obj("picurl", StubServer.BASE + "img/launch.png?w={w}&h={h}")));
        Routes.add("pushManage", ShellApi::pushManage);
        Routes.add("userbuyinfo", ShellApi::userBuyInfo);
        Routes.add("feedback", ShellApi::feedback);
        Routes.add("errorlog", ShellApi::errorLog);
        Routes.add("fileuploadTerminal", ShellApi::upload);
        Routes.add("aolaihelp", ShellApi::help);
        Routes.add("getalipaytoken", ShellApi::alipayToken);
    }

    /**
     * update: ver (the app's version), manual. The shop's current release is offered whenever it
     * differs from the app's version: a newer one, or an older one the shop rolled back to (the app
     * itself decides whether that is newer). An empty downurl means "no update".
     */
    static Reply update(Req r, State s) {
        String latest = s.latestVersion;
        if (newer(r.p("ver"), latest) || newer(latest, r.p("ver"))) {
            return Reply.ok(Json.obj("isforce", s.app.i("forceUpdate", 0), "downurl",
                    State.page("download/fenlera-" + latest + ".apk"), "prompt", s.app.s("prompt"), "ver", latest));
        }
        return Reply.ok(Json.obj("isforce", 0, "downurl", "", "prompt", "当前已是最新版本", "ver", latest));
    }

    /**
     * appAddress: the download address of the sister shop's app (the side menu's "go to" row). The
     * app sends its channel (ch) with every request, and productId/version only while an invite
     * channel is active; the address names the channel the download is counted for.
     */
    static Reply appAddress(Req r, State s) {
        return Reply.ok(Json.obj("url", State.page("download/store.apk?ch=" + r.header("ch"))));
    }

    /** True when online is a later version than local (numbers of each dotted part compared). */
    static boolean newer(String local, String online) {
        String[] l = local.split("\\.");
        String[] o = online.split("\\.");
        for (int i = 0; i < Math.max(l.length, o.length); i++) {
            int lv = i < l.length ? number(l[i]) : 0;
            int ov = i < o.length ? number(o[i]) : 0;
            if (lv != ov) {
                return ov > lv;
            }
        }
        return false;
    }

    private static int number(String part) {
        String d = part.replaceAll("[^0-9]", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    /**
     * pushManage: userid (or ""), gender = the push type (0 women, 1 men, 2 all). Answers a
     * top-level array of the pushes for that audience and user, not older than a day.
     */
    static Reply pushManage(Req r, State s) {
        int type = r.i("gender", 2);
        String uid = r.p("userid");
        long now = s.now();
        JsonArray out = new JsonArray();
        for (Push p : s.pushes) {
            boolean audience = type == 2 || p.audience == 2 || p.audience == type;
            boolean user = p.userId.isEmpty() || p.userId.equals(uid);
            if (audience && user && p.showTime > now - 24 * State.HOUR) {
                out.add(Json.obj("id", p.id, "showtime", State.format(p.showTime, "yyyy-MM-dd HH:mm:ss"),
                        "action", p.action, "actionarg", p.actionArg, "actionobj", p.actionObj,
                        "aps", Json.obj("alert", p.alert)));
            }
        }
        return Reply.json(out);
    }

    /** userbuyinfo (signed): counts of the user's cart items and orders by state. */
    static Reply userBuyInfo(Req r, State s) {
        User u = s.sessionUser(r);
        int cartCount = 0;
        for (CartLine l : s.cartOf(u.id)) {
            cartCount += l.count;
        }
        int waitPay = 0;
        int prepare = 0;
        int deliver = 0;
        for (Order o : s.ordersOf(u.id)) {
            if (o.status == Order.WAIT_PAY) {
                waitPay++;
            } else if (o.status == Order.PAID) {
                prepare++;
            } else if (o.status == Order.SHIPPED) {
                deliver++;
            }
        }
        return Reply.ok(Json.obj("cartgoodscount", cartCount, "waitpaycount", waitPay, "preparegoodscount", prepare,
                "delivergoodscount", deliver, "logisticsstatus", deliver > 0 ? 1 : 0,
                "exchangeflag", s.app.i("exchangeFlag", 0), "exchangeurl", State.page("page/exchange?u=" + u.id)));
    }

    /** feedback: userid (user id), loginname (user name), msg, phone. */
    static Reply feedback(Req r, State s) {
        String msg = r.p("msg").trim();
        if (msg.isEmpty()) {
            throw ApiError.fail("反馈内容不能为空");
        }
        Map<String, String> f = new LinkedHashMap<>();
        f.put("userid", r.p("userid"));
        f.put("loginname", r.p("loginname"));
        f.put("msg", msg);
        f.put("phone", r.p("phone"));
        f.put("imei", r.header("imei"));
        f.put("time", State.format(s.now(), "yyyy-MM-dd HH:mm:ss"));
        s.feedbacks.add(f);
        return Reply.ok(new JsonObject(), "感谢您的反馈");
    }

    /** errorlog: long, short, model. */
    static Reply errorLog(Req r, State s) {
        Map<String, String> e = new LinkedHashMap<>();
        e.put("long", r.p("long"));
        e.put("short", r.p("short"));
        e.put("model", r.p("model"));
        e.put("imei", r.header("imei"));
        s.errorLogs.add(e);
        return Reply.ok();
    }

    /** fileuploadTerminal: multipart, one part holding a zip of the action log. */
    static Reply upload(Req r, State s) throws IOException {
        String type = r.header("Content-Type");
        int at = type.indexOf("boundary=");
        if (at < 0) {
            throw ApiError.fail("上传内容为空");
        }
        String boundary = "--" + type.substring(at + 9).trim();
        byte[] body = r.body;
        int start = indexOf(body, boundary.getBytes(StandardCharsets.ISO_8859_1), 0);
        int headEnd = start < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int end = headEnd < 0 ? -1 : indexOf(body, ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
        if (end < 0) {
            throw ApiError.fail("上传内容为空");
        }
        String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
        String name = "";
        int fnAt = head.indexOf("filename=\"");
        if (fnAt >= 0) {
            name = head.substring(fnAt + 10, head.indexOf('"', fnAt + 10));
        }
        byte[] zip = new byte[end - headEnd - 4];
        System.arraycopy(body, headEnd + 4, zip, 0, zip.length);
        List<String> lines = new ArrayList<>();
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                zin.transferTo(text);
                for (String line : text.toString(StandardCharsets.UTF_8).split("\r?\n")) {
                    if (!line.isEmpty()) {
                        lines.add(line);
                    }
                }
            }
        }
        if (lines.isEmpty()) {
            throw ApiError.fail("日志文件无效");
        }
        Map<String, Object> up = new LinkedHashMap<>();
        up.put("name", name);
        up.put("imei", r.header("imei"));
        up.put("size", zip.length);
        up.put("lines", lines);
        s.uploads.add(up);
        return Reply.ok();
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** aolaihelp?p=&ver=: the help page (WebView). */
    static Reply help(Req r, State s) {
        StringBuilder b = new StringBuilder();
        b.append("<h4>如何购买</h4><p>在特卖页选择商品的颜色和尺码，加入购物车后结算。</p>");
        b.append("<h4>支付方式</h4><p>支持礼品卡、支付宝、银联及部分地区货到付款。</p>");
        b.append("<h4>配送</h4><p>订单满").append(s.app.i("freeCarriage", 299)).append("元免运费。</p>");
        b.append("<h4>退换货</h4><p>签收后7天内可申请退换货。</p>");
        b.append(Pages.appLink("actiongoindexpage", "", "去逛逛"));
        b.append("<p>版本 ").append(Pages.esc(r.p("ver"))).append("</p>");
        return Reply.html(Pages.html("帮助中心", b.toString()));
    }

    /** getalipaytoken: alipayuid, authcode, refreshtoken ("" if none). */
    static Reply alipayToken(Req r, State s) {
        String uid = r.p("alipayuid");
        if (uid.isEmpty()) {
            throw ApiError.fail("缺少支付宝用户");
        }
        String[] old = s.alipayTokens.get(uid);
        boolean refresh = old != null && !r.p("refreshtoken").isEmpty() && r.p("refreshtoken").equals(old[1]);
        if (!refresh && r.p("authcode").isEmpty()) {
            throw ApiError.fail("授权码无效");
        }
        String[] tokens = {"at" + s.randomHex(24), "rt" + s.randomHex(24)};
        s.alipayTokens.put(uid, tokens);
        return Reply.ok(Json.obj("accesstoken", tokens[0], "refreshtoken", tokens[1],
                "accessExpiresSec", 86400, "refreshExpiresSec", 2592000));
    }
}
