// Part of the stand-in for the shop's server: what a test may do or read that no client call can
// (each runs with the state locked).
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class TestHooks {

    private TestHooks() {
    }

    /** Runs f on the live state, locked, and returns its result. */
    public static <T> T read(Function<State, T> f) {
        State s = StubServer.state();
        synchronized (s) {
            return f.apply(s);
        }
    }

    /** Rebuilds the state from the data files (forgets users made, sessions, carts, ...). */
    public static void reset() {
        StubServer.reset();
    }

    /** Moves the server clock (sales start and end, codes expire). */
    public static void advanceClock(long millis) {
        read(s -> s.clockShift += millis);
    }

    /** The text of the captcha last drawn for a device (its imei header). */
    public static String captchaFor(String imei) {
        return read(s -> s.captchas.get(imei));
    }

    /** The only captcha currently waiting, whatever device asked (null if none or several). */
    public static String lastCaptcha() {
        return read(s -> s.captchas.size() == 1 ? s.captchas.values().iterator().next() : null);
    }

    /** The SMS code last sent to a phone. */
    public static String smsCodeFor(String phone) {
        return read(s -> s.sms.containsKey(phone) ? s.sms.get(phone).code : null);
    }

    /** A user by account, phone or e-mail (the live object: read it under read()). */
    public static User user(String login) {
        return read(s -> s.userByLogin(login));
    }

    /** The Weibo account Weibo's sign-in page signs in (gender "m" or "f"); a null uid: none (sign-ins are denied). */
    public static void setWeiboAccount(String uid, String screenName, String name, String gender) {
        read(s -> s.weiboAccount = uid == null ? null : new String[] { uid, screenName, name, gender });
    }

    /** Whether the user (by id) has a session the server knows. */
    public static boolean hasSession(String userId) {
        return read(s -> s.sessions.containsValue(userId));
    }

    /** Sale ids the user has collected, in collecting order. */
    public static List<String> collections(String userId) {
        return read(s -> new ArrayList<>(s.collectionOf(userId).keySet()));
    }

    /** "sku x count" of each line of the user's cart. */
    public static List<String> cart(String userId) {
        return read(s -> {
            List<String> out = new ArrayList<>();
            for (CartLine l : s.cartOf(userId)) {
                out.add(l.sku + " x " + l.count);
            }
            return out;
        });
    }

    /** Sets the stock of a SKU. */
    public static void setStock(String sku, int stock) {
        read(s -> s.skus.get(sku).stock = stock);
    }

    /** Adds money to a user's gift card, as a recharge row of its history. */
    public static void topUpGiftCard(String userId, int amount) {
        read(s -> {
            User u = s.users.get(userId);
            u.giftBalance += amount;
            u.giftHistory.add(new User.GiftChange(amount, 1, s.now(), "充值"));
            return null;
        });
    }

    /** The version update answers with (a later one than the app's makes an update). */
    public static void setLatestVersion(String version) {
        read(s -> s.latestVersion = version);
    }

    /** Shows (or hides) the static banner over the home page. */
    public static void showStaticBanner(boolean show) {
        read(s -> s.bannerDisplay = show ? "1" : "0");
    }

    /** Adds a push: action link/topic/activity/detail/openapp/other, shown minutes from now. */
    public static void addPush(String id, String action, String actionArg, String actionObj, String alert,
                               int audience, int minutesFromNow) {
        read(s -> {
            Push p = new Push();
            p.id = id;
            p.action = action;
            p.actionArg = actionArg;
            p.actionObj = actionObj;
            p.alert = alert;
            p.audience = audience;
            p.showTime = s.now() + minutesFromNow * State.MINUTE;
            return s.pushes.add(p);
        });
    }

    /** Feedback messages received (userid, loginname, msg, phone, imei, time). */
    public static List<Map<String, String>> feedbacks() {
        return read(s -> new ArrayList<>(s.feedbacks));
    }

    /** Action-log uploads received (name, imei, size, lines). */
    public static List<Map<String, Object>> uploads() {
        return read(s -> new ArrayList<>(s.uploads));
    }

    /** Error logs received (long, short, model, imei). */
    public static List<Map<String, String>> errorLogs() {
        return read(s -> new ArrayList<>(s.errorLogs));
    }

    /** Addresses findpassword sent a reset mail to. */
    public static List<String> mails() {
        return read(s -> new ArrayList<>(s.mails));
    }

    /**
     * Adds an address to a user's book (invoice = an invoice address) at the top, the way addaddress
     * does; the province, city and area are the parents of the town (a regions.txt Town id).
     * Returns the new address id.
     */
    public static String addAddress(String userId, boolean invoice, String name, String tel, int town,
                                    String addr, boolean isDefault) {
        return read(s -> {
            Address a = new Address();
            a.id = s.newId("A");
            a.userId = userId;
            a.invoice = invoice;
            a.name = name;
            a.tel = tel;
            a.town = town;
            a.area = s.regionById.get(town).parent;
            a.city = s.regionById.get(a.area).parent;
            a.province = s.regionById.get(a.city).parent;
            a.postcode = s.regionById.get(town).postcode;
            a.addr = addr;
            if (isDefault) {
                for (Address o : s.addressesOf(userId, invoice)) {
                    o.isDefault = false;
                }
            }
            a.isDefault = isDefault;
            s.addresses.add(0, a);
            return a.id;
        });
    }

    /** The user's addresses of one kind, newest first, each "id name tel provname cityname areaname townname addr postcode" (+ " default"). */
    public static List<String> addresses(String userId, boolean invoice) {
        return read(s -> {
            List<String> out = new ArrayList<>();
            for (Address a : s.addressesOf(userId, invoice)) {
                out.add(a.id + " " + a.name + " " + a.tel + " " + s.regionName(a.province) + " " + s.regionName(a.city)
                        + " " + s.regionName(a.area) + " " + s.regionName(a.town) + " " + a.addr + " " + a.postcode
                        + (a.isDefault ? " default" : ""));
            }
            return out;
        });
    }

    /** Codes of the user's coupons in a state (0 unused, 1 used, 3 expired). */
    public static List<String> coupons(String userId, int state) {
        return read(s -> {
            List<String> out = new ArrayList<>();
            for (Coupon c : s.couponsOf(userId, state)) {
                out.add(c.code);
            }
            return out;
        });
    }

    /** Gives a user a new unused cash coupon (code, amount, minimum order), valid 30 days. */
    public static void addCoupon(String userId, String code, int amount, int threshold) {
        read(s -> {
            Coupon c = new Coupon();
            c.code = code;
            c.owner = userId;
            c.name = "满" + threshold + "减" + amount;
            c.amount = amount;
            c.threshold = threshold;
            c.desc = "满" + threshold + "元可用";
            c.validity = State.format(s.now() + 30 * 24 * State.HOUR, "yyyy-MM-dd");
            return s.coupons.put(code, c);
        });
    }

    /** Puts count x sku into a user's cart, as addnewcart does (no checks). Returns the cart line id (shopDetailId). */
    public static String addToCart(String userId, String sku, int count) {
        return read(s -> {
            Sku k = s.skus.get(sku);
            CartLine l = new CartLine();
            l.id = s.newId("L");
            l.userId = userId;
            l.sku = sku;
            l.productNo = k.productNo;
            l.categoryNo = s.products.get(k.productNo).categoryNo;
            l.actId = s.products.get(k.productNo).actId;
            l.count = count;
            l.addedAt = s.now();
            s.cart.add(l);
            return l.id;
        });
    }

    /**
     * Places an unpaid order of count x sku for a user, as submitOrder does from a cart line: the
     * user's first delivery address (one is added when the book is empty), delivery 1, no invoice
     * address of its own, no coupon, Alipay. Returns the order id.
     */
    public static String placeOrder(String userId, String sku, int count) {
        return read(s -> {
            if (s.addressesOf(userId, false).isEmpty()) {
                addAddress(userId, false, "张三", "13800000000", 440104001, "中山路1号", true);
            }
            Address a = s.addressesOf(userId, false).get(0);
            CartLine c = new CartLine();
            c.id = s.newId("L");
            c.userId = userId;
            c.sku = sku;
            c.count = count;
            Order o = TradeApi.draft(s, s.users.get(userId), java.util.Collections.singletonList(c));
            o.receiveId = a.id;
            o.receive = a.toJson(s);
            o.invoiceAddrId = a.id;
            o.invoiceAddress = a.toJson(s);
            o.cod &= a.cod;
            return TradeApi.place(s, o, java.util.Collections.singletonList(c)).id;
        });
    }

    /** An order by id (the live object: read it under read()), or null. */
    public static Order order(String orderId) {
        return read(s -> {
            for (Order o : s.orders) {
                if (o.id.equals(orderId)) {
                    return o;
                }
            }
            return null;
        });
    }

    /** Marks an unpaid order paid, as a completed third-party payment of what was left (→ orderList "3"). */
    public static void markPaid(String orderId) {
        read(s -> {
            Order o = order(orderId);
            if (o.status != Order.WAIT_PAY) {
                throw new IllegalStateException("order not unpaid: " + orderId);
            }
            o.onlinePaid += o.left();
            o.status = Order.PAID;
            o.paidAt = s.now();
            return null;
        });
    }

    /** Ships a paid order: carrier, ticket number and two logistics steps (the tracking page shows them). */
    public static void shipOrder(String orderId) {
        read(s -> {
            Order o = order(orderId);
            if (o.status != Order.PAID) {
                throw new IllegalStateException("order not paid: " + orderId);
            }
            long now = s.now();
            o.status = Order.SHIPPED;
            o.carrier = "顺丰速运";
            o.ticketNo = "SF" + s.randomDigits(10);
            o.shippedAt = now;
            Order.Track out = new Order.Track();
            out.time = now - State.HOUR;
            out.place = "广州仓";
            out.desc = "商品已出库";
            Order.Track on = new Order.Track();
            on.time = now;
            on.place = "广州转运中心";
            on.desc = "快件已揽收，正在发往目的地";
            o.logistics.add(out);
            o.logistics.add(on);
            return null;
        });
    }

    /** Ends every session of a user, as the shop's server does when a login expires (the next call gets "-2"). */
    public static void expireSessions(String userId) {
        read(s -> s.sessions.values().removeIf(userId::equals));
    }

    /**
     * Adds n products to a sale (for paging): "<sale>-01".., brand 测试, the category and size chart
     * of the sale's first product, price now 100 + 7i (past 300), one colour, one size M with stock
     * i % 4 (0 = sold out).
     */
    public static void addProducts(String actId, int n) {
        read(s -> {
            Product first = null;
            for (Product p : s.products.values()) {
                if (first == null && p.actId.equals(actId)) {
                    first = p;
                }
            }
            for (int i = 1; i <= n; i++) {
                Product p = new Product();
                p.no = String.format("%s-%02d", actId, i);
                p.actId = actId;
                p.name = "测试商品" + i;
                p.brand = "测试";
                p.categoryNo = first == null ? "" : first.categoryNo;
                p.cate = first == null ? "" : first.cate;
                p.now = 100 + 7 * i;
                p.past = 300;
                p.info.add("材质：棉");
                Sku k = new Sku();
                k.sku = p.no + "-M";
                k.productNo = p.no;
                k.colour = "白色";
                k.size = "M";
                k.stock = i % 4;
                p.skus.add(k);
                s.products.put(p.no, p);
                s.skus.put(k.sku, k);
            }
            return null;
        });
    }
}
