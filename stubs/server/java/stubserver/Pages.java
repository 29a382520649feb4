// Part of the stand-in for the shop's server: the web pages and files whose URLs it hands out
// (/page/<name>, /download/<file>), built from the state.
package stubserver;

import java.nio.charset.StandardCharsets;

public final class Pages {

    private Pages() {
    }

    /** Small HTML page; starts with a doctype (a body starting "<html" counts as a failure to the app). */
    public static String html(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>"
                + "<body><h3>" + esc(title) + "</h3>" + body + "</body></html>\n";
    }

    public static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A link into the app (InterruptUrlUtils actions). */
    static String appLink(String action, String query, String text) {
        return "<p><a href=\"shangpinapp://fenlera/" + action + "?" + esc(query) + "\">" + esc(text) + "</a></p>";
    }

    static String enc(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static Reply serve(Req r, State s) {
        switch (r.fn) {
            case "banner":
            case "brand": {
                StringBuilder b = new StringBuilder();
                for (Act a : s.acts.values()) {
                    if ("0".equals(a.type) && !a.ended(s.now())) {
                        b.append(appLink("actiongoactivitylist", "activityid=" + a.id + "&title=" + enc(a.name),
                                a.brand + " " + a.name));
                    }
                }
                return Reply.html(html("banner".equals(r.fn) ? "今日推荐" : "品牌故事", b.toString()));
            }
            case "topic": {
                Act a = s.acts.get(r.p("id"));
                if (a == null) {
                    return Reply.html(html("专题", "<p>专题不存在</p>"));
                }
                StringBuilder b = new StringBuilder("<p>" + esc(a.promotion) + "</p>");
                for (Product p : s.products.values()) {
                    Act pa = s.acts.get(p.actId);
                    if (pa != null && pa.started(s.now()) && !pa.ended(s.now())) {
                        b.append(appLink("actiongodetail", "productno=" + p.no + "&categoryno=" + p.categoryNo,
                                p.brand + " " + p.name + " ￥" + p.now));
                    }
                }
                return Reply.html(html(a.name, b.toString()));
            }
            case "info": {
                Product p = s.products.get(r.p("goodsid"));
                if (p == null) {
                    return Reply.html(html("商品详情", "<p>商品不存在</p>"));
                }
                StringBuilder b = new StringBuilder();
                for (String line : p.info) {
                    b.append("<p>").append(esc(line)).append("</p>");
                }
                for (int i = 1; i <= p.pics; i++) {
                    b.append("<img src=\"").append(esc(State.img(p.no + "_" + i, 600, 600))).append("\">");
                }
                return Reply.html(html(p.brand + " " + p.name, b.toString()));
            }
            case "share": {
                Product p = s.products.get(r.p("goodsid"));
                Act a = s.acts.get(r.p("act"));
                String title = p != null ? p.brand + " " + p.name : a != null ? a.name : "分享";
                return Reply.html(html(title, "<p>快来看看吧</p>"));
            }
            case "exchange":
                return OrderApi.exchangePage(r, s);
            default:
                return Reply.html(html("页面不存在", "<p>" + esc(r.fn) + "</p>"));
        }
    }

    /** /download/<name>.apk: a stand-in package file (bytes with a length, as the downloader needs). */
    static Reply download(Req r, State s) {
        // The body is 64 copies of one UTF-8 text line rather than a zip-format APK, so it
        // downloads with a known length, but Android's package installer cannot read it as an
        // installable package.
        byte[] data = ("stand-in package " + r.fn + "\n").repeat(64).getBytes(StandardCharsets.UTF_8);
        return Reply.bytes("application/vnd.android.package-archive", data);
    }
}
