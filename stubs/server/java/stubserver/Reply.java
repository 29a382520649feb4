// Part of the stand-in for the shop's server: one answer (status 200 but in Weibo's part, a body, a Content-Type).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/** Envelope {"code":"0","msg":"","content":{...}}: code a JSON string, msg always there, no nulls. */
public final class Reply {

    public static final String JSON = "application/json;charset=UTF-8";
    public static final String HTML = "text/html;charset=UTF-8";
    public static final String PNG = "image/png";

    public final String type;
    public final byte[] body;
    /** Status 200, unless Weibo's part (WeiboApi) answers a redirect or an error. */
    public int status = 200;
    public String location;

    private Reply(String type, byte[] body) {
        this.type = type;
        this.body = body;
    }

    /** Success with an empty content object. */
    public static Reply ok() {
        return ok(new JsonObject());
    }

    public static Reply ok(JsonObject content) {
        return ok(content, "");
    }

    public static Reply ok(JsonObject content, String msg) {
        JsonObject env = new JsonObject();
        env.addProperty("code", "0");
        env.addProperty("msg", msg == null ? "" : msg);
        env.add("content", content == null ? new JsonObject() : content);
        return json(env);
    }

    public static Reply error(String code, String msg) {
        JsonObject env = new JsonObject();
        env.addProperty("code", code);
        env.addProperty("msg", msg == null ? "" : msg);
        return json(env);
    }

    /** Any JSON as it is (pushManage answers a top-level array). */
    public static Reply json(JsonElement any) {
        return text(JSON, Json.write(any));
    }

    public static Reply html(String page) {
        return text(HTML, page);
    }

    public static Reply text(String type, String text) {
        return new Reply(type, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Status 302 to an address. */
    public static Reply redirect(String location) {
        Reply reply = html("");
        reply.status = 302;
        reply.location = location;
        return reply;
    }

    public static Reply bytes(String type, byte[] data) {
        return new Reply(type, data);
    }

    /** The body as text (for tests and logs). */
    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
