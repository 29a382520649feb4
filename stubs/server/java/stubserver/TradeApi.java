// Part of the stand-in for the shop's server: the cart, checkout and payment.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class TradeApi {

    private TradeApi() {
    }

    static void register() {
        Routes.add("addnewcart", TradeApi::addToCart);
        Routes.add("submitSettlement", TradeApi::settlement);
        Routes.add("updateconfirmorderinfo", TradeApi::updateFee);
        Routes.add("submitOrder", TradeApi::submitOrder);
        Routes.add("payOrderNew", TradeApi::payOrder);
        Routes.add("payGiftCardNew", TradeApi::payWithGiftCard);
        Routes.add("payorder", TradeApi::yiPayOrder);
    }

    /**
     * addnewcart: userid, sessionid, sku, count, categoryno, productno, shoptype. The sale must be
     * on, and the cart may not hold more of the SKU than its stock.
     */
    static Reply addToCart(Req r, State s) {
        User u = s.sessionUser(r);
        Sku k = s.skus.get(r.p("sku"));
        if (k == null || (r.has("productno") && !k.productNo.equals(r.p("productno")))) {
            throw ApiError.fail("商品不存在");
        }
        Product p = s.products.get(k.productNo);
        Act a = s.acts.get(p.actId);
        long now = s.now();
        if (a != null && !a.started(now)) {
            throw ApiError.fail("活动尚未开始");
        }
        if (a != null && a.ended(now)) {
            throw ApiError.fail("活动已结束");
        }
        int count = r.i("count", 1);
        if (count < 1) {
            throw ApiError.fail("数量不正确");
        }
        CartLine line = null;
        for (CartLine l : s.cartOf(u.id)) {
            if (l.sku.equals(k.sku)) {
                line = l;
            }
        }
        int already = line == null ? 0 : line.count;
        if (already + count > k.stock) {
            throw ApiError.fail(k.stock < 1 ? "该商品已售罄" : "库存不足");
        }
        if (line == null) {
            line = new CartLine();
            line.id = s.newId("L");
            line.userId = u.id;
            line.sku = k.sku;
            line.productNo = p.no;
            line.categoryNo = p.categoryNo;
            line.actId = p.actId;
            line.addedAt = now;
            s.cart.add(line);
        }
        line.count += count;
        return Reply.ok(new JsonObject(), "已加入购物车");
    }

    /**
     * The cart web page (allcartaction!listCart, the app's H5 cart; the user from the headers
     * userid/sessionid the app's WebView sends). Lines that can be bought go into the settlement
     * link (actiongosettlement?shopDetailId=id|id); without a session it offers login / register
     * links that come back to this page.
     */
    static Reply cartPage(Req r, State s) {
        String self = "http://" + r.header("Host") + r.path + (r.params.isEmpty() ? "" : "?" + query(r));
        String uid = r.header("userid");
        if (uid.isEmpty() || !uid.equals(s.sessions.get(r.header("sessionid")))) {
            String back = Pages.enc(self.replace("&", "8uuuuu8"));
            return Reply.html(Pages.html("购物车", "<p>登录后查看购物车</p>"
                    + Pages.appLink("accountaction!loginui", "callback=" + back, "登录")
                    + Pages.appLink("actionregister", "callback=" + back, "注册")));
        }
        StringBuilder b = new StringBuilder();
        List<String> ids = new ArrayList<>();
        int total = 0;
        for (CartLine l : s.cartOf(uid)) {
            Sku k = s.skus.get(l.sku);
            Product p = s.products.get(k.productNo);
            String error = lineError(s, l);
            b.append("<p><img src=\"").append(Pages.esc(State.img(p.no + "_1", r.i("picw", 0), r.i("pich", 0))))
                    .append("\">").append(Pages.esc(p.brand + " " + p.name + " " + k.colour + " " + k.size))
                    .append(" ￥").append(p.now).append(" x ").append(l.count)
                    .append(error.isEmpty() ? "" : " " + Pages.esc(error)).append("</p>");
            if (error.isEmpty()) {
                ids.add(l.id);
                total += p.now * l.count;
            }
        }
        if (b.length() == 0) {
            return Reply.html(Pages.html("购物车", "<p>购物车是空的</p>"
                    + Pages.appLink("actiongoindexpage", "from=cart", "去逛逛")));
        }
        b.append("<p>合计 ￥").append(total).append("</p>");
        if (!ids.isEmpty()) {
            b.append(Pages.appLink("actiongosettlement", "shopDetailId=" + Pages.enc(String.join("|", ids)), "去结算"));
        }
        return Reply.html(Pages.html("购物车", b.toString()));
    }

    private static String query(Req r) {
        List<String> parts = new ArrayList<>();
        for (java.util.Map.Entry<String, String> e : r.params.entrySet()) {
            parts.add(e.getKey() + "=" + e.getValue());
        }
        return String.join("&", parts);
    }

    /** Why a cart line can't be bought now ("" = it can). */
    static String lineError(State s, CartLine l) {
        Sku k = s.skus.get(l.sku);
        Act a = s.acts.get(s.products.get(k.productNo).actId);
        long now = s.now();
        if (a != null && !a.started(now)) {
            return "活动尚未开始";
        }
        if (a != null && a.ended(now)) {
            return "活动已结束";
        }
        if (k.stock < l.count) {
            return k.stock < 1 ? "已售罄" : "库存不足";
        }
        return "";
    }

    /** The user's cart lines named by "id|id", each of which can be bought now. */
    static List<CartLine> lines(State s, User u, String ids) {
        List<CartLine> out = new ArrayList<>();
        for (String id : ids.split("\\|")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            CartLine line = null;
            for (CartLine l : s.cartOf(u.id)) {
                if (l.id.equals(id.trim())) {
                    line = l;
                }
            }
            if (line == null) {
                throw ApiError.fail("购物车商品已失效，请返回购物车重新结算");
            }
            String error = lineError(s, line);
            if (!error.isEmpty()) {
                Product p = s.products.get(line.productNo);
                throw ApiError.fail(p.brand + " " + p.name + " " + error);
            }
            out.add(line);
        }
        if (out.isEmpty()) {
            throw ApiError.fail("请选择要结算的商品");
        }
        return out;
    }

    /** Gift-card money the user can spend (a card with a pay password). */
    static int giftBalance(User u) {
        return u.giftPassword.isEmpty() ? 0 : u.giftBalance;
    }

    /** The payment methods offered; cash on delivery enabled when the order allows it. */
    static JsonArray payments(boolean cod) {
        JsonArray a = new JsonArray();
        a.add(Json.obj("id", 20, "name", "支付宝", "enable", 1));
        a.add(Json.obj("id", 19, "name", "银联支付", "enable", 1));
        a.add(Json.obj("id", 21, "name", "拉卡拉", "enable", 1));
        a.add(Json.obj("id", 2, "name", "货到付款", "enable", cod ? 1 : 0));
        return a;
    }

    static JsonObject carriageJson(Order o) {
        return Json.obj("amount", o.carriage, "desc", o.carriageDesc, "reduction", o.carriageReduction);
    }

    /** The user's latest order, or null. */
    static Order lastOrder(State s, User u) {
        List<Order> list = s.ordersOf(u.id);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * submitSettlement (signed): userId, sessionId, shopDetailId (id|id), picw, pich. The checkout
     * of those cart lines: goods, amounts, the user's addresses (the default one chosen), coupons
     * usable for the goods total, gift-card balance, payments; delivery, invoice title and payment
     * as in the user's last order.
     */
    static Reply settlement(Req r, State s) {
        User u = s.sessionUser(r);
        List<CartLine> cartLines = lines(s, u, r.p("shopDetailId"));
        Order o = draft(s, u, cartLines);
        Order last = lastOrder(s, u);
        List<Address> book = s.addressesOf(u.id, false);
        Address receive = book.isEmpty() ? null : book.get(0);
        for (Address a : book) {
            if (a.isDefault) {
                receive = a;
            }
        }
        JsonArray receives = new JsonArray();
        for (Address a : book) {
            receives.add(a.toJson(s));
        }
        JsonArray invoices = new JsonArray();
        for (Address a : s.addressesOf(u.id, true)) {
            invoices.add(a.toJson(s));
        }
        JsonArray coupons = new JsonArray();
        String today = State.format(s.now(), "yyyy-MM-dd");
        for (Coupon c : s.couponsOf(u.id, 0)) {
            if (c.validity.compareTo(today) >= 0 && c.threshold <= o.amount) {
                coupons.add(c.toJson());
            }
        }
        JsonObject content = Json.obj("totalAmount", o.amount, "payAmount", o.due(),
                "codincart", o.cod && (receive == null || receive.cod) ? 1 : 0,
                "lastDeliveryType", last == null ? 0 : last.express,
                "lastReceiveId", receive == null ? "" : receive.id,
                "giftCardBalance", giftBalance(u),
                "lastInvoiceTitle", last == null ? "" : last.invoiceTitle,
                "carriage", carriageJson(o), "receive", receives, "invoice", invoices, "coupon", coupons,
                "payment", payments(o.cod), "list", o.linesJson(r.i("picw", 0), r.i("pich", 0)).get("list"));
        if (last != null && (last.payMain == 20 || last.payMain == 19 || last.payMain == 21)) {
            content.add("lastPayType", Json.obj("mainPayCode", last.payMain, "mainPayName", Order.payName(last.paySub)));
        }
        return Reply.ok(content);
    }

    /**
     * The coupon of a code for an order draft: flag "2" a typed coupon code (nobody's yet, or the
     * user's), else one of the user's coupons; unused, not expired, and the goods total reaching its
     * threshold. Sets the draft's coupon and discount.
     */
    static Coupon applyCoupon(State s, User u, Order o, String code, String flag) {
        Coupon c = s.coupons.get(code);
        boolean typed = "2".equals(flag);
        if (c == null || (typed ? !c.owner.isEmpty() && !c.owner.equals(u.id) : !c.owner.equals(u.id))) {
            throw ApiError.fail(typed ? "优惠码不存在" : "优惠券不存在");
        }
        if (c.state == 1) {
            throw ApiError.fail("该优惠券已使用");
        }
        if (c.state == 3 || c.validity.compareTo(State.format(s.now(), "yyyy-MM-dd")) < 0) {
            throw ApiError.fail("该优惠券已过期");
        }
        if (o.amount < c.threshold) {
            throw ApiError.fail("订单金额满" + c.threshold + "元才能使用该优惠券");
        }
        o.couponCode = c.code;
        o.couponFlag = typed ? "2" : "1";
        o.discount = Math.min(c.amount, o.amount);
        return c;
    }

    /**
     * updateconfirmorderinfo (signed): userid, sessionid, buysids (id|id), coupon, couponflag ("1"
     * coupon, "2" typed code), addrid, shoptype. The amounts with the coupon; a typed code comes
     * back as couponcode.
     */
    static Reply updateFee(Req r, State s) {
        User u = s.sessionUser(r);
        Order o = draft(s, u, lines(s, u, r.p("buysids")));
        Coupon c = applyCoupon(s, u, o, r.p("coupon").trim(), r.p("couponflag"));
        JsonObject content = Json.obj("amount", o.amount, "payamount", o.due(), "discountamount", o.discount,
                "carriage", carriageJson(o));
        if ("2".equals(o.couponFlag)) {
            content.add("couponcode", Json.obj("expiredate", c.validity, "amount", c.amount,
                    "discountamount", c.threshold, "couponcode", c.code, "name", c.name, "desc", c.desc,
                    "validitydate", c.validity));
        }
        return Reply.ok(content);
    }

    /**
     * submitOrder (signed): userid, sessionid, shopdetailids, isusegiftcard, mainpaymode,
     * subpaymode, express, addrid, coupon ("0" none), couponflag, invoiceflag, invoicetype,
     * invoicetitle, invoicecontent, invoiceaddrid, ordertype. Makes an unpaid order of the cart
     * lines (they leave the cart, their stock is taken) and answers how to pay it: the gift-card
     * screen when the card is to be used, else the third-party pay data; cash on delivery is
     * accepted at once.
     */
    static Reply submitOrder(Req r, State s) {
        User u = s.sessionUser(r);
        List<CartLine> cartLines = lines(s, u, r.p("shopdetailids"));
        Order o = draft(s, u, cartLines);
        Address receive = s.address(u.id, r.p("addrid"));
        if (receive == null || receive.invoice) {
            throw ApiError.fail("请选择收货地址");
        }
        int express = r.i("express", 0);
        if (express < 1 || express > 3) {
            throw ApiError.fail("请选择配送方式");
        }
        o.receiveId = receive.id;
        o.receive = receive.toJson(s);
        o.express = express;
        o.cod &= receive.cod;
        o.payMain = r.i("mainpaymode", 20);
        o.paySub = r.i("subpaymode", 38);
        if (o.payMain == 2 && !o.cod) {
            throw ApiError.fail("该订单不支持货到付款");
        }
        Coupon c = null;
        String code = r.p("coupon").trim();
        if (!code.isEmpty() && !"0".equals(code)) {
            c = applyCoupon(s, u, o, code, r.p("couponflag"));
        }
        o.invoiceFlag = r.i("invoiceflag", 0);
        o.invoiceType = r.i("invoicetype", 0);
        o.invoiceTitle = r.p("invoicetitle");
        o.invoiceContent = r.p("invoicecontent");
        Address invoice = s.address(u.id, r.p("invoiceaddrid"));
        if (invoice == null) {
            invoice = receive;
        }
        o.invoiceAddrId = invoice.id;
        o.invoiceAddress = invoice.toJson(s);
        o.useGiftCard = r.i("isusegiftcard", 0) == 1;
        boolean card = o.useGiftCard && giftBalance(u) > 0 && o.due() > 0;
        place(s, o, cartLines);
        for (Order.Line l : o.lines) {
            s.skus.get(l.sku).stock -= l.count;
        }
        if (c != null) {
            c.owner = u.id;
            c.state = 1;
        }
        if (o.due() == 0 || (o.payMain == 2 && !card)) {
            o.status = Order.PAID;
            o.paidAt = s.now();
        }
        JsonObject content = payData(s, u, o, card);
        content.add("giftcardinfo", Json.obj("orderid", o.id, "date", date(o), "giftcardbalance", giftBalance(u)));
        return Reply.ok(content, "订单提交成功");
    }

    static String date(Order o) {
        return State.format(o.created, "yyyy-MM-dd HH:mm:ss");
    }

    /** What the app pays an order with (OrderPaymentData): the pay info of what is left to pay. */
    static JsonObject payData(State s, User u, Order o, boolean card) {
        return Json.obj("giftcard", card ? 1 : 0, "giftcardbalance", giftBalance(u), "payment", payments(o.cod),
                "selectedpayment", Json.obj("mainpaymode", o.payMain, "subpaymode", o.paySub),
                "payamount", o.left(), "payinfo", payInfo(s, o));
    }

    /**
     * PaymentData of an order: amount left as a decimal text, time left, and the third party's
     * data: Alipay order_info, UnionPay tn, Lakala mac with merId / minCode / random as payarg1..3.
     */
    static JsonObject payInfo(State s, Order o) {
        String amount = String.format("%.2f", (double) o.left());
        String data;
        String[] args = {"", "", ""};
        switch (o.payMain) {
            case 19:
                data = String.valueOf(Math.abs(o.id.hashCode()) % 1000000L + 201300000000L);
                args = new String[] {"898000000000001", "00", o.id};
                break;
            case 21:
                data = Routes.md5(o.id + amount);
                args = new String[] {"8980000001", "LKL" + o.id, s.randomDigits(8)};
                break;
            default:
                data = "partner=\"2088000000000000\"&out_trade_no=\"" + o.id + "\"&subject=\"订单" + o.id
                        + "\"&total_fee=\"" + amount + "\"";
                break;
        }
        long now = s.now();
        return Json.obj("date", date(o), "expiretime", o.expireIn(now), "mainpaymode", o.payMain,
                "subpaymode", o.paySub, "amount", amount, "orderid", o.id, "payarg1", args[0], "payarg2", args[1],
                "payarg3", args[2], "statusdesc", o.canPay(now) ? "待支付" : "已支付", "data", data,
                "cancancel", o.canPay(now) ? 1 : 0, "canconfirm", 0, "canpay", o.canPay(now) ? 1 : 0);
    }

    /** The user's order of the orderid parameter, still payable. */
    static Order payableOrder(Req r, State s, User u) {
        Order o = null;
        for (Order x : s.ordersOf(u.id)) {
            if (x.id.equals(r.p("orderid"))) {
                o = x;
            }
        }
        if (o == null) {
            throw ApiError.fail("订单不存在");
        }
        if (o.status == Order.CANCELLED) {
            throw ApiError.fail("订单已取消");
        }
        if (o.status != Order.WAIT_PAY) {
            throw ApiError.fail("订单已支付");
        }
        if (!o.canPay(s.now())) {
            throw ApiError.fail("订单已过期，请重新下单");
        }
        return o;
    }

    /** Takes the payment method of mainpaymode/subpaymode (when sent) for the rest of the order. */
    static void choosePayment(Req r, Order o) {
        if (r.has("mainpaymode")) {
            o.payMain = r.i("mainpaymode", o.payMain);
            o.paySub = r.i("subpaymode", o.paySub);
        }
        if (o.payMain == 2 && !o.cod) {
            throw ApiError.fail("该订单不支持货到付款");
        }
    }

    /**
     * payOrderNew (signed): userid, sessionid, orderid, mainpaymode, subpaymode, isusegiftcard. The
     * pay data of an unpaid order with that payment method; cash on delivery is accepted at once.
     */
    static Reply payOrder(Req r, State s) {
        User u = s.sessionUser(r);
        Order o = payableOrder(r, s, u);
        choosePayment(r, o);
        boolean card = r.i("isusegiftcard", 0) == 1 && giftBalance(u) > 0 && o.giftCardAmount < 1;
        if (o.payMain == 2 && !card) {
            o.status = Order.PAID;
            o.paidAt = s.now();
        }
        return Reply.ok(payData(s, u, o, card));
    }

    /**
     * payGiftCardNew (https, signed): userid, sessionid, password (the gift-card pay password),
     * orderid, mainpaymode, subpaymode (for what the card leaves), paytype. Charges min(balance,
     * left) to the card: payresult 2 when that pays the order, else 1 with the pay info of the rest.
     */
    static Reply payWithGiftCard(Req r, State s) {
        User u = s.sessionUser(r);
        Order o = payableOrder(r, s, u);
        if (u.giftPassword.isEmpty()) {
            throw ApiError.fail("请先设置礼品卡支付密码");
        }
        if (!u.giftPassword.equals(r.p("password"))) {
            throw ApiError.fail("礼品卡支付密码错误");
        }
        if (u.giftBalance < 1) {
            throw ApiError.fail("礼品卡余额不足");
        }
        choosePayment(r, o);
        int used = Math.min(u.giftBalance, o.left());
        u.giftBalance -= used;
        u.giftHistory.add(new User.GiftChange(used, 2, s.now(), "订单" + o.id));
        o.giftCardAmount += used;
        boolean paid = o.left() == 0;
        if (paid) {
            o.payMain = 3;
            o.paySub = 3;
        }
        if (paid || o.payMain == 2) {
            o.status = Order.PAID;
            o.paidAt = s.now();
        }
        return Reply.ok(Json.obj("payresult", paid ? 2 : 1, "amount", o.due(), "onlineamount", o.left(),
                "discountamount", o.discount, "giftcardamount", used, "payinfo", payInfo(s, o)));
    }

    /**
     * payorder (YiPay): userid, sessionid, orderid, mainpaymode (24), subpaymode, productno, sig.
     * The YiPay order data (YIPayDetails) of what is left to pay, amount in fen.
     */
    static Reply yiPayOrder(Req r, State s) {
        User u = s.sessionUser(r);
        Order o = payableOrder(r, s, u);
        choosePayment(r, o);
        JsonObject res = Json.obj("PARTNERID", "02440101", "PARTNERNAME", "fenlera", "SUPPLYORGCODE1", "", "SUPPLYORGCODE2", "",
                "SUPPLYORGCODE3", "", "SUPPLYORGCODE4", "", "PRODUCTNO", r.p("productno"), "PARTNERORDERID", o.id,
                "ORDERID", o.id, "TXNAMOUNT", String.valueOf(o.left() * 100), "RATING", "", "GOODSNAME", "订单" + o.id,
                "GOODSCOUNT", String.valueOf(o.count()), "SIG", r.p("sig"));
        return Reply.ok(Json.obj("date", date(o), "expiretime", o.expireIn(s.now()), "ServiceResponse", res));
    }

    /**
     * An order of cart lines as checkout shows it, not yet kept: goods lines copied from the
     * catalogue, goods total and carriage. The caller sets address, delivery, invoice, coupon and
     * payment.
     */
    static Order draft(State s, User u, List<CartLine> cartLines) {
        Order o = new Order();
        o.userId = u.id;
        o.cod = true;
        for (CartLine c : cartLines) {
            Sku k = s.skus.get(c.sku);
            Product p = s.products.get(k.productNo);
            Order.Line l = new Order.Line();
            l.shopDetailId = c.id;
            l.sku = k.sku;
            l.productNo = p.no;
            l.productName = p.name;
            l.brandName = p.brand;
            l.firstPropName = p.firstPropName;
            l.colour = k.colour;
            l.secondPropName = p.secondPropName;
            l.size = k.size;
            l.price = p.now;
            l.count = c.count;
            l.picture = p.no + "_1";
            l.cod = p.cod;
            o.lines.add(l);
            o.amount += l.price * l.count;
            o.cod &= p.cod;
        }
        int free = s.app.i("freeCarriage", 299);
        o.carriage = CARRIAGE;
        o.carriageReduction = o.amount >= free ? CARRIAGE : 0;
        o.carriageDesc = "满" + free + "包邮";
        return o;
    }

    /** Keeps a draft as a new unpaid order; its lines leave the cart. */
    static Order place(State s, Order o, List<CartLine> cartLines) {
        o.id = s.newId("O");
        o.created = s.now();
        o.expireAt = o.created + Order.PAY_TIME;
        s.orders.add(o);
        s.cart.removeAll(cartLines);
        return o;
    }

    /** Carriage fee; free from app.txt freeCarriage (goods total) on. */
    static final int CARRIAGE = 10;
}
