// Part of the stand-in for the shop's server: addresses (delivery and invoice), coupons and the gift
// card (status, phone binding, pay password, recharge, history).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class ExtrasApi {

    private ExtrasApi() {
    }

    static void register() {
        Routes.add("getaddr", (q, s) -> addresses(q, s, false));
        Routes.add("getconsigneeaddress", (q, s) -> addresses(q, s, true));
        Routes.add("addaddress", (q, s) -> addAddress(q, s, false));
        Routes.add("addinvoiceaddr", (q, s) -> addAddress(q, s, true));
        Routes.add("editaddr", (q, s) -> editAddress(q, s, false));
        Routes.add("editinvoiceaddr", (q, s) -> editAddress(q, s, true));
        Routes.add("deladdr", (q, s) -> deleteAddress(q, s, false));
        Routes.add("delinvoiceaddr", (q, s) -> deleteAddress(q, s, true));
        Routes.add("coupons", ExtrasApi::coupons);
        Routes.add("activateCoupon", ExtrasApi::activateCoupon);
        Routes.add("queryGiftCardStatus", ExtrasApi::giftCardStatus);
        Routes.add("bindphone", ExtrasApi::bindPhone);
        Routes.add("setGiftCartPwd", ExtrasApi::setGiftCardPassword);
        Routes.add("cardRecharge", ExtrasApi::cardRecharge);
        Routes.add("giftHistory", ExtrasApi::giftHistory);
        Routes.add("resetGiftCartPwd", ExtrasApi::resetGiftCardPassword);
    }

    // ---- addresses

    static JsonObject addressList(State s, List<Address> list) {
        List<JsonObject> items = new ArrayList<>();
        for (Address a : list) {
            items.add(a.toJson(s));
        }
        return Json.obj("list", Json.arr(items));
    }

    /** getaddr / getconsigneeaddress (signed): userid, sessionid. Newest first. */
    static Reply addresses(Req r, State s, boolean invoice) {
        User u = s.sessionUser(r);
        return Reply.ok(addressList(s, s.addressesOf(u.id, invoice)));
    }

    /**
     * Reads and checks the fields addaddress/editaddr send: consigneename, province, city, area,
     * town (region ids, each the parent of the next), address, postcode, tel, default ("true").
     */
    static void fill(Req r, State s, Address a) {
        String name = r.p("consigneename").trim();
        String tel = r.p("tel").trim();
        String addr = r.p("address").trim();
        String postcode = r.p("postcode").trim();
        if (name.isEmpty()) {
            throw ApiError.fail(a.invoice ? "请填写发票抬头" : "请填写收货人姓名");
        }
        if (!AccountApi.isPhone(tel)) {
            throw ApiError.fail("手机号码格式不正确");
        }
        Region town = s.regionById.get(r.i("town", 0));
        Region area = s.regionById.get(r.i("area", 0));
        Region city = s.regionById.get(r.i("city", 0));
        Region province = s.regionById.get(r.i("province", 0));
        if (town == null || area == null || city == null || province == null || !"Town".equals(town.level)
                || town.parent != area.id || area.parent != city.id || city.parent != province.id) {
            throw ApiError.fail("请选择正确的省市区");
        }
        if (addr.isEmpty()) {
            throw ApiError.fail("请填写详细地址");
        }
        if (!postcode.matches("\\d{6}")) {
            throw ApiError.fail("邮政编码格式不正确");
        }
        a.name = name;
        a.tel = tel;
        a.addr = addr;
        a.postcode = postcode;
        a.province = province.id;
        a.city = city.id;
        a.area = area.id;
        a.town = town.id;
        if (!a.invoice && r.has("default")) {
            a.isDefault = "true".equals(r.p("default"));
        }
        if (a.isDefault) {
            for (Address o : s.addressesOf(a.userId, a.invoice)) {
                if (o != a) {
                    o.isDefault = false;
                }
            }
        }
    }

    /** addaddress / addinvoiceaddr (signed): at most Address.MAX of a kind; replies the new one in list[0]. */
    static Reply addAddress(Req r, State s, boolean invoice) {
        User u = s.sessionUser(r);
        if (s.addressesOf(u.id, invoice).size() >= Address.MAX) {
            throw ApiError.fail("地址簿已满，请删除后再添加");
        }
        Address a = new Address();
        a.userId = u.id;
        a.invoice = invoice;
        fill(r, s, a);
        a.id = s.newId("A");
        s.addresses.add(0, a);
        List<Address> one = new ArrayList<>();
        one.add(a);
        return Reply.ok(addressList(s, one));
    }

    static Address ownAddress(Req r, State s, User u, boolean invoice) {
        Address a = s.address(u.id, r.p("addrid"));
        if (a == null || a.invoice != invoice) {
            throw ApiError.fail("地址不存在");
        }
        return a;
    }

    /** editaddr / editinvoiceaddr (signed): as add, plus addrid. */
    static Reply editAddress(Req r, State s, boolean invoice) {
        User u = s.sessionUser(r);
        fill(r, s, ownAddress(r, s, u, invoice));
        return Reply.ok();
    }

    /** deladdr / delinvoiceaddr (signed): addrid (an address of that kind), flag. */
    static Reply deleteAddress(Req r, State s, boolean invoice) {
        User u = s.sessionUser(r);
        s.addresses.remove(ownAddress(r, s, u, invoice));
        return Reply.ok(new JsonObject(), "删除成功");
    }

    // ---- coupons

    /** The 1-based page of a list (empty past the end). */
    static <T> List<T> page(List<T> all, int pageIndex, int pageSize) {
        int from = Math.max(0, (pageIndex - 1) * pageSize);
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + pageSize));
    }

    static JsonObject couponList(List<Coupon> list) {
        List<JsonObject> items = new ArrayList<>();
        for (Coupon c : list) {
            items.add(c.toJson());
        }
        return Json.obj("list", Json.arr(items));
    }

    /** coupons (signed): userid, sessionid, coupontype (0 unused, 1 used, 3 expired), pageindex, pagesize, shoptype. */
    static Reply coupons(Req r, State s) {
        User u = s.sessionUser(r);
        int type = r.i("coupontype", 0);
        if (type != 0 && type != 1 && type != 3) {
            throw ApiError.fail("优惠券类型不正确");
        }
        return Reply.ok(couponList(page(s.couponsOf(u.id, type), r.i("pageindex", 1), r.i("pagesize", 20))));
    }

    /**
     * activateCoupon (signed): userid, sessionid, couponCode, type (1 my coupons, 0 checkout). Claims a
     * code nobody owns; replies the first page of the user's unused coupons (what both screens show).
     */
    static Reply activateCoupon(Req r, State s) {
        User u = s.sessionUser(r);
        Coupon c = s.coupons.get(r.p("couponCode").trim());
        if (c == null) {
            throw ApiError.fail("优惠券不存在");
        }
        if (u.id.equals(c.owner)) {
            throw ApiError.fail("该优惠券已激活");
        }
        if (!c.owner.isEmpty()) {
            throw ApiError.fail("该优惠券已被使用");
        }
        if (c.state == 3 || c.validity.compareTo(State.format(s.now(), "yyyy-MM-dd")) < 0) {
            throw ApiError.fail("该优惠券已过期");
        }
        c.owner = u.id;
        c.state = 0;
        return Reply.ok(couponList(page(s.couponsOf(u.id, 0), 1, 20)), "激活成功");
    }

    // ---- gift card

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

    /** bindphone: userid, sessionid, phonenum, smscode (the code sendsmscode sent to it), shoptype. */
    static Reply bindPhone(Req r, State s) {
        User u = s.sessionUser(r);
        String phone = r.p("phonenum").trim();
        if (!AccountApi.isPhone(phone)) {
            throw ApiError.fail("手机号码格式不正确");
        }
        if (!AccountApi.smsMatches(s, phone, r.p("smscode"))) {
            throw ApiError.fail("验证码错误或已过期");
        }
        u.giftPhone = phone;
        return Reply.ok(new JsonObject(), "绑定成功");
    }

    /** setGiftCartPwd (https, signed): userId, sessionid, password (letters and digits). Needs a bound phone. */
    static Reply setGiftCardPassword(Req r, State s) {
        User u = s.sessionUser(r);
        if (u.giftPhone.isEmpty()) {
            throw ApiError.fail("请先绑定手机");
        }
        String pwd = r.p("password");
        if (!pwd.matches("[a-zA-Z0-9]+")) {
            throw ApiError.fail("支付密码只能是字母或数字");
        }
        u.giftPassword = pwd;
        return Reply.ok(new JsonObject(), "设置成功");
    }

    /** cardRecharge (https, signed): userId, sessionid, cardNo, cardPwd. Adds an unused card's value to the balance. */
    static Reply cardRecharge(Req r, State s) {
        User u = s.sessionUser(r);
        if (u.giftPassword.isEmpty()) {
            throw ApiError.fail("请先设置支付密码");
        }
        GiftCard g = s.giftCards.get(r.p("cardNo").trim());
        if (g == null) {
            throw ApiError.fail("礼品卡不存在");
        }
        if (!g.pwd.equals(r.p("cardPwd").trim())) {
            throw ApiError.fail("礼品卡密码错误");
        }
        if (!g.usedBy.isEmpty()) {
            throw ApiError.fail("该礼品卡已被使用");
        }
        g.usedBy = u.id;
        u.giftBalance += g.value;
        u.giftHistory.add(new User.GiftChange(g.value, 1, s.now(), "充值 " + g.no));
        return Reply.ok(Json.obj("balance", u.giftBalance), "充值成功");
    }

    /** giftHistory (POST): userId, sessionid. Balance and the changes, newest first. */
    static Reply giftHistory(Req r, State s) {
        User u = s.sessionUser(r);
        JsonArray list = new JsonArray();
        for (int i = u.giftHistory.size() - 1; i >= 0; i--) {
            User.GiftChange c = u.giftHistory.get(i);
            list.add(Json.obj("changeAmount", c.amount, "changeType", c.type,
                    "dateChange", State.format(c.time, "yyyy-MM-dd HH:mm"), "typeDesc", c.desc));
        }
        return Reply.ok(Json.obj("giftcard", Json.obj("balance", u.giftBalance), "list", list));
    }

    /**
     * resetGiftCartPwd (https POST): userId, sessionid, password, smsCode, phoneNum (the user's phone or
     * the gift card's, which sendsmscode sent the code to).
     */
    static Reply resetGiftCardPassword(Req r, State s) {
        User u = s.sessionUser(r);
        String phone = r.p("phoneNum").trim();
        if (u.giftPhone.isEmpty()) {
            throw ApiError.fail("请先绑定手机");
        }
        if (!phone.equals(u.giftPhone) && !phone.equals(u.phone)) {
            throw ApiError.fail("手机号码与账户不符");
        }
        if (!AccountApi.smsMatches(s, phone, r.p("smsCode"))) {
            throw ApiError.fail("验证码错误或已过期");
        }
        String pwd = r.p("password");
        if (!pwd.matches("[a-zA-Z0-9]+")) {
            throw ApiError.fail("支付密码只能是字母或数字");
        }
        u.giftPassword = pwd;
        return Reply.ok(new JsonObject(), "支付密码已重置");
    }
}
