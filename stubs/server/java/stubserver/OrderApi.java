// Part of the stand-in for the shop's server: a user's orders after checkout (list, details,
// changing an unpaid order, cancelling it) and the pages of logistics tracking and exchange.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class OrderApi {

    private OrderApi() {
    }

    static void register() {
        Routes.add("orderList", OrderApi::orderList);
        Routes.add("orderDetail", OrderApi::orderDetail);
        Routes.add("modifyOrderInfo", OrderApi::modifyOrderInfo);
        Routes.add("cancelMergeOrder", OrderApi::cancelOrder);
    }

    /** The status text of an order. */
    static String statusDesc(Order o, long now) {
        switch (o.status) {
            case Order.WAIT_PAY:
                return o.canPay(now) ? "待支付" : "已关闭";
            case Order.PAID:
                return o.payMain == 2 ? "货到付款，待发货" : "已支付，待发货";
            case Order.SHIPPED:
                return "已发货";
            case Order.DONE:
                return "已完成";
            default:
                return "已取消";
        }
    }

    static boolean canExchange(Order o) {
        return o.status == Order.SHIPPED || o.status == Order.DONE;
    }

    static boolean canLogistics(Order o) {
        return o.status == Order.PAID || o.status == Order.SHIPPED || o.status == Order.DONE;
    }

    /** The fields orderList and orderDetail share (OrderBaseBean). */
    static JsonObject base(State s, User u, Order o, int picw, int pich) {
        long now = s.now();
        return Json.obj("orderId", o.id, "date", TradeApi.date(o), "statusDesc", statusDesc(o, now),
                "expireDate", o.expireIn(now), "amount", o.amount, "payAmount", o.payAmount(), "discount", o.discount,
                "express", o.express, "canPay", o.canPay(now) ? 1 : 0, "canCancel", o.canPay(now) ? 1 : 0,
                "canExchange", canExchange(o) ? 1 : 0, "canLogistics", canLogistics(o) ? 1 : 0,
                "cod", o.cod ? 1 : 0, "codMsg", o.cod ? "" : "该订单不支持货到付款",
                "giftCardBalance", TradeApi.giftBalance(u), "giftCardAmount", o.giftCardAmount,
                "payMode", o.payModeJson(), "fenleraOrder", o.linesJson(picw, pich),
                "shangpinOrder", Json.obj("list", new JsonArray()));
    }

    /** The user's order of the orderId parameter. */
    static Order own(Req r, State s, User u) {
        for (Order o : s.ordersOf(u.id)) {
            if (o.id.equals(r.p("orderId"))) {
                return o;
            }
        }
        throw ApiError.fail("订单不存在");
    }

    /**
     * orderList (signed): userId, sessionid, status ("1" all, "2" to pay, "3" paid and waiting to
     * be received), pageIndex (from 1), pageSize, picw, pich. Newest first.
     */
    static Reply orderList(Req r, State s) {
        User u = s.sessionUser(r);
        String status = r.p("status");
        long now = s.now();
        List<Order> mine = new ArrayList<>();
        for (Order o : s.ordersOf(u.id)) {
            if ("2".equals(status) ? o.canPay(now)
                    : "3".equals(status) ? o.status == Order.PAID || o.status == Order.SHIPPED : true) {
                mine.add(0, o);
            }
        }
        int size = Math.max(1, r.i("pageSize", 10));
        int from = (Math.max(1, r.i("pageIndex", 1)) - 1) * size;
        JsonArray list = new JsonArray();
        for (int i = from; i < mine.size() && i < from + size; i++) {
            JsonObject item = base(s, u, mine.get(i), r.i("picw", 0), r.i("pich", 0));
            item.addProperty("carriage", mine.get(i).carriage - mine.get(i).carriageReduction);
            list.add(item);
        }
        return Reply.ok(Json.obj("list", list));
    }

    static JsonArray addresses(State s, User u, boolean invoice) {
        JsonArray out = new JsonArray();
        for (Address a : s.addressesOf(u.id, invoice)) {
            out.add(a.toJson(s));
        }
        return out;
    }

    /**
     * orderDetail (signed): userId, sessionid, orderId, picw, pich. The order with its address,
     * invoice, amounts and payments, and the user's addresses to change to while it is unpaid.
     */
    static Reply orderDetail(Req r, State s) {
        User u = s.sessionUser(r);
        Order o = own(r, s, u);
        JsonObject c = base(s, u, o, r.i("picw", 0), r.i("pich", 0));
        JsonObject invoice = o.invoiceAddress.deepCopy();
        invoice.addProperty("title", o.invoiceTitle);
        invoice.addProperty("context", o.invoiceContent);
        Json.put(c, "onlineamount", o.payAmount()); // the app reads it as the detail's payAmount
        Json.put(c, "giftCard", o.useGiftCard ? 1 : 0);
        Json.put(c, "carriage", TradeApi.carriageJson(o));
        Json.put(c, "receive", o.receive);
        Json.put(c, "receiveList", addresses(s, u, false));
        Json.put(c, "invoice", invoice);
        Json.put(c, "invoiceList", addresses(s, u, true));
        Json.put(c, "payments", TradeApi.payments(o.cod));
        return Reply.ok(c);
    }

    /**
     * modifyOrderInfo (signed): userId, sessionid, orderId, express, addrId and invoiceAddrId ("-1"
     * unchanged), isModifyInvoice (1: invoiceFlag, invoiceType, invoiceTitle, invoiceContent are
     * the new invoice), ordertype. Only an order still to be paid may change.
     */
    static Reply modifyOrderInfo(Req r, State s) {
        User u = s.sessionUser(r);
        Order o = own(r, s, u);
        if (!o.canPay(s.now())) {
            throw ApiError.fail(o.status == Order.WAIT_PAY ? "订单已过期，不能修改" : "订单已不能修改");
        }
        int express = r.i("express", o.express);
        if (express < 1 || express > 3) {
            throw ApiError.fail("请选择配送方式");
        }
        Address receive = null;
        String addrId = r.p("addrId");
        if (!addrId.isEmpty() && !"-1".equals(addrId)) {
            receive = s.address(u.id, addrId);
            if (receive == null || receive.invoice) {
                throw ApiError.fail("收货地址不存在");
            }
        }
        Address invoice = null;
        String invoiceAddrId = r.p("invoiceAddrId");
        if (!invoiceAddrId.isEmpty() && !"-1".equals(invoiceAddrId)) {
            invoice = s.address(u.id, invoiceAddrId);
            if (invoice == null) {
                throw ApiError.fail("发票地址不存在");
            }
        }
        o.express = express;
        if (receive != null) {
            o.receiveId = receive.id;
            o.receive = receive.toJson(s);
            o.cod = receive.cod;
            for (Order.Line l : o.lines) {
                o.cod &= l.cod;
            }
        }
        if (invoice != null) {
            o.invoiceAddrId = invoice.id;
            o.invoiceAddress = invoice.toJson(s);
        }
        if (r.i("isModifyInvoice", 0) == 1) {
            o.invoiceFlag = r.i("invoiceFlag", 0);
            o.invoiceType = r.i("invoiceType", 0);
            o.invoiceTitle = r.p("invoiceTitle");
            o.invoiceContent = r.p("invoiceContent");
        }
        return Reply.ok(new JsonObject(), "订单已修改");
    }

    /**
     * cancelMergeOrder: userId, sessionid, orderId. Cancels an unpaid order: its stock, the gift
     * card money charged and its coupon come back.
     */
    static Reply cancelOrder(Req r, State s) {
        User u = s.sessionUser(r);
        Order o = own(r, s, u);
        if (o.status != Order.WAIT_PAY) {
            throw ApiError.fail(o.status == Order.CANCELLED ? "订单已取消" : "订单已支付，不能取消");
        }
        o.status = Order.CANCELLED;
        for (Order.Line l : o.lines) {
            s.skus.get(l.sku).stock += l.count;
        }
        if (o.giftCardAmount > 0) {
            u.giftBalance += o.giftCardAmount;
            u.giftHistory.add(new User.GiftChange(o.giftCardAmount, 3, s.now(), "订单" + o.id + "取消"));
            o.giftCardAmount = 0;
        }
        Coupon c = s.coupons.get(o.couponCode);
        if (c != null && c.state == 1) {
            c.state = 0;
        }
        return Reply.ok(new JsonObject(), "订单已取消");
    }

    /** The user of the userid/sessionid headers the app's web views send, or null. */
    static User pageUser(Req r, State s) {
        String uid = r.header("userid");
        return !uid.isEmpty() && uid.equals(s.sessions.get(r.header("sessionid"))) ? s.users.get(uid) : null;
    }

    /** Links asking the app to log in or register, then to come back to callback. */
    static String loginLinks(String callback) {
        return "<p>请先登录</p>" + Pages.appLink("accountaction!loginui", "callback=" + Pages.enc(callback), "登录")
                + Pages.appLink("actionregister", "callback=" + Pages.enc(callback), "注册");
    }

    static String text(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    static String goods(Order o) {
        StringBuilder b = new StringBuilder();
        for (Order.Line l : o.lines) {
            b.append("<li>").append(Pages.esc(l.brandName + " " + l.productName + " " + l.colour + " " + l.size))
                    .append(" ×").append(l.count).append("</li>");
        }
        return "<ul>" + b + "</ul>";
    }

    /**
     * /orderLogisticInfo?orderId= (the app's tracking page, loaded with the userid/sessionid
     * headers): where the order's parcel is, newest step first.
     */
    static Reply logisticsPage(Req r, State s) {
        User u = pageUser(r, s);
        if (u == null) {
            String host = r.header("Host");
            return Reply.html(Pages.html("物流跟踪", loginLinks("http://" + (host.isEmpty() ? "127.0.0.1" : host)
                    + r.path + "?orderId=" + Pages.enc(r.p("orderId")))));
        }
        Order o = null;
        for (Order x : s.ordersOf(u.id)) {
            if (x.id.equals(r.p("orderId"))) {
                o = x;
            }
        }
        if (o == null) {
            return Reply.html(Pages.html("物流跟踪", "<p>订单不存在</p>"));
        }
        StringBuilder b = new StringBuilder("<p>订单号：" + Pages.esc(o.id) + "</p><p>状态："
                + statusDesc(o, s.now()) + "</p>");
        b.append("<p>收货人：").append(Pages.esc(text(o.receive, "name"))).append(" ")
                .append(Pages.esc(text(o.receive, "tel"))).append("</p>").append(goods(o));
        if (o.logistics.isEmpty()) {
            b.append("<p>").append(o.status == Order.CANCELLED ? "订单已取消" : "商品尚未发货").append("</p>");
        } else {
            b.append("<p>承运：").append(Pages.esc(o.carrier)).append(" 运单号：").append(Pages.esc(o.ticketNo))
                    .append("</p><ol>");
            for (int i = o.logistics.size() - 1; i >= 0; i--) {
                Order.Track t = o.logistics.get(i);
                b.append("<li>").append(State.format(t.time, "yyyy-MM-dd HH:mm")).append(" ")
                        .append(Pages.esc(t.place)).append(" ").append(Pages.esc(t.desc)).append("</li>");
            }
            b.append("</ol>");
        }
        return Reply.html(Pages.html("物流跟踪", b.toString()));
    }

    /**
     * /page/exchange?u= (userbuyinfo's exchangeurl; the app adds p, ver, ch): the user's orders
     * whose goods may be exchanged, each with a link to ask for it. Asking (apply=order id) needs
     * the session headers: the link is the app's login action, which loads the callback with them
     * when the app is logged in.
     */
    static Reply exchangePage(Req r, State s) {
        User session = pageUser(r, s);
        User u = session != null ? session : s.users.get(r.p("u"));
        if (u == null) {
            return Reply.html(Pages.html("换货服务", loginLinks(State.page("page/exchange"))));
        }
        StringBuilder b = new StringBuilder("<p>" + Pages.esc(u.name) + "，您可以在这里申请换货</p>");
        String apply = r.p("apply");
        if (!apply.isEmpty()) {
            if (session == null) {
                return Reply.html(Pages.html("换货服务",
                        loginLinks(State.page("page/exchange?u=" + u.id + "&apply=" + Pages.enc(apply)))));
            }
            for (Order o : s.ordersOf(u.id)) {
                if (o.id.equals(apply) && canExchange(o) && o.exchangeAskedAt == 0) {
                    o.exchangeAskedAt = s.now();
                    b.append("<p>订单 ").append(Pages.esc(o.id)).append(" 的换货申请已提交</p>");
                }
            }
        }
        int n = 0;
        for (Order o : s.ordersOf(u.id)) {
            if (canExchange(o)) {
                b.append("<p>订单 ").append(Pages.esc(o.id)).append("</p>").append(goods(o));
                b.append(o.exchangeAskedAt > 0 ? "<p>已申请换货</p>" : Pages.appLink("accountaction!loginui",
                        "callback=" + Pages.enc(State.page("page/exchange?u=" + u.id + "&apply=" + o.id)), "申请换货"));
                n++;
            }
        }
        if (n == 0) {
            b.append("<p>暂无可换货的订单</p>");
        }
        return Reply.html(Pages.html("换货服务", b.toString()));
    }
}
