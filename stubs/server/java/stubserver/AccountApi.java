// Part of the stand-in for the shop's server: accounts (login, third-party login, registration
// with captcha and SMS code, password recovery, personal info).
package stubserver;

import com.google.gson.JsonObject;

final class AccountApi {

    /** How long an SMS code stays usable, and how long a verified phone may be used after. */
    static final long SMS_VALID = 10 * State.MINUTE;

    private AccountApi() {
    }

    static void register() {
        Routes.add("login", AccountApi::login);
        Routes.add("thirdlogin", AccountApi::thirdLogin);
        Routes.add("getalipaylogindata", AccountApi::alipayLoginData);
        Routes.add("regist", AccountApi::regist);
        Routes.add("getCaptcha", AccountApi::getCaptcha);
        Routes.add("verifyCaptcha", AccountApi::verifyCaptcha);
        Routes.add("sendsmscode", AccountApi::sendSmsCode);
        Routes.add("verifysmscode", AccountApi::verifySmsCode);
        Routes.add("findpassword", AccountApi::findPassword);
        Routes.add("resetUserPassword", AccountApi::resetUserPassword);
        Routes.add("resetLoginPasswrod", AccountApi::resetLoginPassword);
        Routes.add("personalinfo", AccountApi::personalInfo);
    }

    static boolean isPhone(String s) {
        return s.matches("1\\d{10}");
    }

    /** login: username (account, phone or e-mail), password. */
    static Reply login(Req r, State s) {
        User u = s.userByLogin(r.p("username").trim());
        if (u == null || !u.password.equals(r.p("password"))) {
            throw ApiError.fail("用户名或密码错误");
        }
        return Reply.ok(u.toJson(s.newSession(u)));
    }

    /**
     * thirdlogin: mode (weibo, qq, zhifubao), uid, sex, nickname, truename, source. The first
     * login of a third-party identity makes an account for it.
     */
    static Reply thirdLogin(Req r, State s) {
        String mode = r.p("mode");
        String uid = r.p("uid");
        if (!mode.equals("weibo") && !mode.equals("qq") && !mode.equals("zhifubao")) {
            throw ApiError.fail("不支持的登录方式");
        }
        if (uid.isEmpty()) {
            throw ApiError.fail("第三方账号无效");
        }
        String key = mode + ":" + uid;
        User u = null;
        for (User x : s.users.values()) {
            if (x.third.contains(key)) {
                u = x;
            }
        }
        if (u == null) {
            u = new User();
            u.id = String.valueOf(s.nextUserId++);
            u.account = mode + "_" + uid;
            u.password = "";
            u.name = r.p("nickname", "truename", "account");
            if (u.name.isEmpty()) {
                u.name = u.account;
            }
            u.sex = r.i("sex", 1) == 0 ? 0 : 1;
            u.third.add(key);
            s.users.put(u.id, u);
        }
        return Reply.ok(u.toJson(s.newSession(u)));
    }

    /** getalipaylogindata: alipayuserid (optional). content.data = the Alipay sign-in request. */
    static Reply alipayLoginData(Req r, State s) {
        String target = s.randomHex(16);
        String data = "apiname=com.alipay.account.auth&app_name=mc&biz_type=openservice&product_id=WAP_FAST_LOGIN"
                + "&scope=kuaijie&target_id=" + target
                + (r.has("alipayuserid") ? "&alipay_user_id=" + r.p("alipayuserid") : "") + "&sign_type=RSA";
        return Reply.ok(Json.obj("data", data));
    }

    /** getCaptcha: a new 4-digit captcha for the device (imei header), as a PNG. */
    static Reply getCaptcha(Req r, State s) throws Exception {
        String code = s.randomDigits(4);
        s.captchas.put(r.device(), code);
        return Reply.bytes(Reply.PNG, Images.captcha(code, s.random));
    }

    /** verifyCaptcha: captcha. Right once; a wrong try also uses the captcha up. */
    static Reply verifyCaptcha(Req r, State s) {
        String code = s.captchas.remove(r.device());
        if (code == null) {
            throw ApiError.fail("验证码已失效，请刷新");
        }
        if (!code.equalsIgnoreCase(r.p("captcha").trim())) {
            throw ApiError.fail("验证码错误");
        }
        return Reply.ok();
    }

    /**
     * sendsmscode: userid (phone or user id), phonenum, type. The code goes to the phone only; the
     * calls that use it check it here.
     */
    static Reply sendSmsCode(Req r, State s) {
        String phone = r.p("phonenum").trim();
        if (!isPhone(phone)) {
            throw ApiError.fail("手机号码格式不正确");
        }
        State.SmsCode code = new State.SmsCode(s.randomDigits(6), s.now());
        s.sms.put(phone, code);
        return Reply.ok(new JsonObject(), "验证码已发送");
    }

    /** True when code is the unexpired code last sent to phone. */
    static boolean smsMatches(State s, String phone, String code) {
        State.SmsCode c = s.sms.get(phone);
        return c != null && !code.isEmpty() && c.code.equals(code.trim()) && s.now() - c.sentAt < SMS_VALID;
    }

    /** True when the phone passed verifysmscode a short while ago. */
    static boolean smsVerified(State s, String phone) {
        State.SmsCode c = s.sms.get(phone);
        return c != null && c.verifiedUntil > s.now();
    }

    /** verifysmscode: userid (phone), sessionid (""), phonenum, smscode, shoptype. */
    static Reply verifySmsCode(Req r, State s) {
        String phone = r.p("phonenum").trim();
        if (!smsMatches(s, phone, r.p("smscode"))) {
            throw ApiError.fail("短信验证码错误或已过期");
        }
        s.sms.get(phone).verifiedUntil = s.now() + SMS_VALID;
        return Reply.ok();
    }

    /**
     * regist: username (phone), password, smscode, gender (0 female, 1 male), type. The phone must
     * have a matching SMS code or have passed verifysmscode.
     */
    static Reply regist(Req r, State s) {
        String phone = r.p("username").trim();
        String password = r.p("password");
        if (!isPhone(phone)) {
            throw ApiError.fail("手机号码格式不正确");
        }
        if (password.length() < 6) {
            throw ApiError.fail("密码至少6位");
        }
        if (s.userByLogin(phone) != null) {
            throw ApiError.fail("该手机号已注册");
        }
        if (!smsMatches(s, phone, r.p("smscode")) && !smsVerified(s, phone)) {
            throw ApiError.fail("请先验证手机号");
        }
        s.sms.remove(phone);
        User u = new User();
        u.id = String.valueOf(s.nextUserId++);
        u.account = phone;
        u.phone = phone;
        u.password = password;
        u.name = phone;
        u.sex = r.i("gender", 1) == 0 ? 0 : 1;
        s.users.put(u.id, u);
        return Reply.ok(u.toJson(s.newSession(u)), "注册成功");
    }

    /** findpassword: email. A reset mail goes to a registered address. */
    static Reply findPassword(Req r, State s) {
        String email = r.p("email").trim();
        User u = null;
        for (User x : s.users.values()) {
            if (!x.email.isEmpty() && x.email.equalsIgnoreCase(email)) {
                u = x;
            }
        }
        if (u == null) {
            throw ApiError.fail("该邮箱尚未注册");
        }
        s.mails.add(u.email);
        return Reply.ok(new JsonObject(), "重置密码邮件已发送");
    }

    /** resetUserPassword: phoneNum, password (no code: the phone must have passed verifysmscode). */
    static Reply resetUserPassword(Req r, State s) {
        String phone = r.p("phoneNum").trim();
        User u = s.userByLogin(phone);
        if (u == null) {
            throw ApiError.fail("该手机号尚未注册");
        }
        if (!smsVerified(s, phone)) {
            throw ApiError.fail("请先验证手机号");
        }
        return setPassword(s, u, phone, r.p("password"));
    }

    /** resetLoginPasswrod: phoneNum, smsCode, password. */
    static Reply resetLoginPassword(Req r, State s) {
        String phone = r.p("phoneNum").trim();
        User u = s.userByLogin(phone);
        if (u == null) {
            throw ApiError.fail("该手机号尚未注册");
        }
        if (!smsMatches(s, phone, r.p("smsCode"))) {
            throw ApiError.fail("短信验证码错误或已过期");
        }
        return setPassword(s, u, phone, r.p("password"));
    }

    private static Reply setPassword(State s, User u, String phone, String password) {
        if (password.length() < 6) {
            throw ApiError.fail("密码至少6位");
        }
        u.password = password;
        s.sms.remove(phone);
        return Reply.ok(new JsonObject(), "密码已重置");
    }

    /** personalinfo: userid, sessionid. */
    static Reply personalInfo(Req r, State s) {
        User u = s.sessionUser(r);
        return Reply.ok(Json.obj("name", u.name, "email", u.email, "level", u.level));
    }
}
