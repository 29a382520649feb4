// Part of the stand-in for the shop's server that stands in for Weibo's own hosts, for the app's web
// sign-in only (ActivityAuth, pointed here by the string resource weiboService): the sign-in page
// oauth2/authorize and the profile 2/users/show.json. Weibo's sign-in service is not rebuilt.
package stubserver;

import com.google.gson.JsonObject;

public final class WeiboApi {

    /** Lifetime of an issued token: 30 days, in seconds. */
    static final String EXPIRES_IN = "2592000";

    private WeiboApi() {
    }

    static Reply serve(Req r, State s) {
        switch (r.path) {
            case "/oauth2/authorize":
                return authorize(r, s);
            case "/2/users/show.json":
                return show(r, s);
            default:
                return status(404, "not_found");
        }
    }

    /**
     * The sign-in page signs in the account a test has set (TestHooks.setWeiboAccount) at once: it sends the
     * browser to redirect_uri with a new token in the fragment; with no account set, with error=access_denied.
     */
    static Reply authorize(Req r, State s) {
        String redirect = r.p("redirect_uri");
        if (s.weiboAccount == null) {
            return Reply.redirect(redirect + "#error=access_denied");
        }
        String token = s.randomHex(32);
        s.weiboTokens.put(token, s.weiboAccount);
        return Reply.redirect(redirect + "#access_token=" + token + "&expires_in=" + EXPIRES_IN + "&uid="
                + s.weiboAccount[0]);
    }

    /** The profile of a token this server issued and its uid; any other pair gets status 400. */
    static Reply show(Req r, State s) {
        String[] account = s.weiboTokens.get(r.p("access_token"));
        if (account == null || !account[0].equals(r.p("uid"))) {
            return status(400, "invalid_access_token");
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("screen_name", account[1]);
        profile.addProperty("name", account[2]);
        profile.addProperty("gender", account[3]);
        return Reply.json(profile);
    }

    private static Reply status(int status, String error) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        Reply reply = Reply.json(body);
        reply.status = status;
        return reply;
    }
}
