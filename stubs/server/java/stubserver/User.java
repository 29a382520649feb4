// Part of the stand-in for the shop's server: a shop account.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A user; JSON names as in /work/notes/json-names.md (User.getFromJSONString). */
public final class User {

    public String id;
    /** Login name: the phone number (or e-mail) the account was made with. */
    public String account = "";
    public String password = "";
    public String name = "";
    public String email = "";
    /** Bound phone (SMS target); "" = none. */
    public String phone = "";
    /** 0 female, 1 male. */
    public int sex = 1;
    public int level = 1;
    /** Third-party identities, "mode:uid" (mode weibo, qq, zhifubao). */
    public final Set<String> third = new LinkedHashSet<>();

    /** Gift card: the phone bound for it ("" = none: status 0), its pay password ("" = none: 100). */
    public String giftPhone = "";
    public String giftPassword = "";
    public int giftBalance;
    public final List<GiftChange> giftHistory = new ArrayList<>();

    /** One gift-card balance change: type 1 recharge, 2 pay, 3 refund. */
    public static final class GiftChange {
        public final int amount;
        public final int type;
        public final long time;
        public final String desc;

        public GiftChange(int amount, int type, long time, String desc) {
            this.amount = amount;
            this.type = type;
            this.time = time;
            this.desc = desc;
        }
    }

    public String levelDesc() {
        switch (level) {
            case 2:
                return "银卡会员";
            case 3:
                return "金卡会员";
            default:
                return "普通会员";
        }
    }

    /** Gift-card status code: 0 no phone bound, 100 no pay password, 110 no history, 111 in use. */
    public int giftStatus() {
        if (giftPhone.isEmpty()) {
            return 0;
        }
        if (giftPassword.isEmpty()) {
            return 100;
        }
        return giftHistory.isEmpty() ? 110 : 111;
    }

    /** The login/regist/thirdlogin reply content. */
    public JsonObject toJson(String sessionId) {
        return Json.obj("userid", id, "sessionid", sessionId, "account", account, "name", name,
                "email", email, "phone", phone, "sex", sex, "level", level, "leveldesc", levelDesc());
    }
}
