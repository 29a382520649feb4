// Part of the stand-in for the shop's server: gift cards (this pass: the status query).
package stubserver;

final class ExtrasApi {

    private ExtrasApi() {
    }

    static void register() {
        Routes.add("queryGiftCardStatus", ExtrasApi::giftCardStatus);
    }

    /** queryGiftCardStatus (signed): userId, sessionid. statusCode 0 / 100 / 110 / 111. */
    static Reply giftCardStatus(Req r, State s) {
        User u = s.sessionUser(r);
        int status = u.giftStatus();
        String name;
        switch (status) {
            case 0:
                name = "未绑定手机";
                break;
            case 100:
                name = "未设置支付密码";
                break;
            case 110:
                name = "未充值";
                break;
            default:
                name = "正常";
                break;
        }
        return Reply.ok(Json.obj("amount", u.giftBalance, "statusCode", String.valueOf(status), "statusName", name));
    }
}
