// Part of the stand-in for the shop's server: everything it knows, in memory, built from the data
// files at start (see /work/notes/server.md). Lock the instance while reading or changing it.
package stubserver;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class State {

    public static final long HOUR = 3600_000L;
    public static final long MINUTE = 60_000L;

    /** When the state was built: data-file times are hours/minutes from here. */
    public final long base;
    /** Added to the wall clock (TestHooks.advanceClock). */
    public long clockShift;
    public final Random random = new SecureRandom();
    private int seq = 1000;

    // ---- identity
    public final Map<String, User> users = new LinkedHashMap<>();
    public int nextUserId = 10001;
    /** sessionid -> user id. */
    public final Map<String, String> sessions = new HashMap<>();
    /** phone -> last SMS code sent. */
    public final Map<String, SmsCode> sms = new HashMap<>();
    /** device (imei header) -> last captcha text. */
    public final Map<String, String> captchas = new HashMap<>();
    /** Alipay user id -> access token, refresh token. */
    public final Map<String, String[]> alipayTokens = new HashMap<>();
    /** The Weibo account (uid, screen name, name, gender) Weibo's sign-in page signs in, or null. */
    public String[] weiboAccount;
    /** Weibo access token -> the account it was issued for. */
    public final Map<String, String[]> weiboTokens = new HashMap<>();

    /** An SMS code; verifying it opens a window in which regist/resetUserPassword may use the phone. */
    public static final class SmsCode {
        public final String code;
        public final long sentAt;
        public long verifiedUntil;

        SmsCode(String code, long sentAt) {
            this.code = code;
            this.sentAt = sentAt;
        }
    }

    // ---- catalogue
    public final Map<String, Act> acts = new LinkedHashMap<>();
    public final Map<String, Product> products = new LinkedHashMap<>();
    public final Map<String, Sku> skus = new LinkedHashMap<>();
    /** category number -> name. */
    public final Map<String, String> categories = new LinkedHashMap<>();
    /** size-chart key -> rows, each "cell,cell,..." (first row = header). */
    public final Map<String, List<String>> sizeCharts = new LinkedHashMap<>();
    public final List<NavTab> tabs = new ArrayList<>();
    public String bannerUrl = "";
    public String bannerDisplay = "0";
    public long bannerEnd;
    public final List<Channel> channels = new ArrayList<>();
    public final List<Region> regions = new ArrayList<>();
    public final Map<Integer, Region> regionById = new HashMap<>();

    // ---- shopping
    /** user id -> (sale id -> when collected), in collecting order. */
    public final Map<String, LinkedHashMap<String, Long>> collections = new HashMap<>();
    public final List<CartLine> cart = new ArrayList<>();
    public final List<Order> orders = new ArrayList<>();
    public final Map<String, Coupon> coupons = new LinkedHashMap<>();
    public final Map<String, GiftCard> giftCards = new LinkedHashMap<>();
    /** Delivery and invoice addresses of all users, newest first. */
    public final List<Address> addresses = new ArrayList<>();

    // ---- app
    public final List<Push> pushes = new ArrayList<>();
    /** app.txt [app] record: versions, prompts, flags. */
    public DataFiles.Rec app;
    public String latestVersion;

    // ---- sinks (what the app sent that nothing else reads)
    public final List<Map<String, String>> feedbacks = new ArrayList<>();
    public final List<Map<String, String>> errorLogs = new ArrayList<>();
    /** Action-log uploads: file name -> the text lines inside the zip. */
    public final List<Map<String, Object>> uploads = new ArrayList<>();
    /** Addresses a password mail was "sent" to (findpassword). */
    public final List<String> mails = new ArrayList<>();

    private State(long base) {
        this.base = base;
    }

    public long now() {
        return System.currentTimeMillis() + clockShift;
    }

    /** A new id with a prefix, unique within this state. */
    public String newId(String prefix) {
        return prefix + (++seq);
    }

    public String randomDigits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(random.nextInt(10));
        }
        return b.toString();
    }

    public String randomHex(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(Integer.toHexString(random.nextInt(16)));
        }
        return b.toString();
    }

    public static String format(long ms, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(ms));
    }

    // ---- URLs the server itself serves

    /** A generated picture; w/h below 1 take the defaults. */
    public static String img(String name, int w, int h) {
        return StubServer.BASE + "img/" + name + ".png?w=" + (w > 0 ? w : 300) + "&h=" + (h > 0 ? h : 300);
    }

    /** A page of the server (path after the host, without the leading "/"). */
    public static String page(String pathAndQuery) {
        return StubServer.BASE + pathAndQuery;
    }

    // ---- users and sessions

    public String newSession(User u) {
        String sid = randomHex(32);
        sessions.put(sid, u.id);
        return sid;
    }

    /** The user of userid/userId + sessionid/sessionId, or ApiError "-2" when they do not match. */
    public User sessionUser(Req r) {
        String uid = r.uid();
        String sid = r.sid();
        if (uid.isEmpty() || sid.isEmpty() || !uid.equals(sessions.get(sid)) || !users.containsKey(uid)) {
            throw new ApiError(ApiError.SESSION, "登录已失效，请重新登录");
        }
        return users.get(uid);
    }

    /** The user named by userid/userId alone (requests that carry no session), or null. */
    public User optionalUser(Req r) {
        return users.get(r.uid());
    }

    /** By account, bound phone or e-mail. */
    public User userByLogin(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (name.equals(u.account) || name.equals(u.phone) || name.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    // ---- collections

    public boolean collected(User u, String actId) {
        if (u == null) {
            return false;
        }
        LinkedHashMap<String, Long> m = collections.get(u.id);
        return m != null && m.containsKey(actId);
    }

    public LinkedHashMap<String, Long> collectionOf(String userId) {
        return collections.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    // ---- cart and orders

    public List<CartLine> cartOf(String userId) {
        List<CartLine> out = new ArrayList<>();
        for (CartLine l : cart) {
            if (l.userId.equals(userId)) {
                out.add(l);
            }
        }
        return out;
    }

    public List<Order> ordersOf(String userId) {
        List<Order> out = new ArrayList<>();
        for (Order o : orders) {
            if (o.userId.equals(userId)) {
                out.add(o);
            }
        }
        return out;
    }

    // ---- addresses, coupons

    /** The user's delivery (invoice false) or invoice addresses, newest first. */
    public List<Address> addressesOf(String userId, boolean invoice) {
        List<Address> out = new ArrayList<>();
        for (Address a : addresses) {
            if (a.userId.equals(userId) && a.invoice == invoice) {
                out.add(a);
            }
        }
        return out;
    }

    /** A user's address by id (either kind), or null. */
    public Address address(String userId, String id) {
        for (Address a : addresses) {
            if (a.userId.equals(userId) && a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    public String regionName(int id) {
        Region g = regionById.get(id);
        return g == null ? "" : g.name;
    }

    /** The user's coupons in a state (0 unused, 1 used, 3 expired), in data-file/activation order. */
    public List<Coupon> couponsOf(String userId, int state) {
        List<Coupon> out = new ArrayList<>();
        for (Coupon c : coupons.values()) {
            if (c.owner.equals(userId) && c.state == state) {
                out.add(c);
            }
        }
        return out;
    }

    // ---- loading

    /** Builds a fresh state from the data files. */
    public static State load() {
        State s = new State(System.currentTimeMillis());
        s.loadRegions();
        s.loadUsers();
        s.loadCatalog();
        s.loadHome();
        s.loadCoupons();
        s.loadPushes();
        s.app = DataFiles.first("app.txt", "app");
        s.latestVersion = s.app.s("latestVersion", "1.0.0");
        return s;
    }

    private long hours(DataFiles.Rec r, String key) {
        return base + Math.round(r.d(key, 0) * HOUR);
    }

    private void loadRegions() {
        for (List<String> row : DataFiles.table("regions.txt")) {
            Region g = new Region();
            g.level = row.get(0);
            g.id = Integer.parseInt(row.get(1));
            g.name = row.get(2);
            g.postcode = row.size() > 3 ? row.get(3) : "";
            g.parent = row.size() > 4 && !row.get(4).isEmpty() ? Integer.parseInt(row.get(4)) : 0;
            g.flag = row.size() > 5 && !row.get(5).isEmpty() ? Integer.parseInt(row.get(5)) : 0;
            regions.add(g);
            regionById.put(g.id, g);
        }
    }

    private void loadUsers() {
        for (DataFiles.Rec r : DataFiles.records("users.txt", "user")) {
            User u = new User();
            u.id = r.s("id");
            u.account = r.s("account");
            u.password = r.s("password");
            u.name = r.s("name");
            u.email = r.s("email");
            u.phone = r.s("phone");
            u.sex = r.i("sex", 1);
            u.level = r.i("level", 1);
            u.third.addAll(r.list("third"));
            u.giftPhone = r.s("giftPhone");
            u.giftPassword = r.s("giftPassword");
            int balance = r.i("giftBalance", 0);
            if (balance > 0) {
                u.giftBalance = balance;
                u.giftHistory.add(new User.GiftChange(balance, 1, base - 24 * HOUR, "充值"));
            }
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, Integer.parseInt(u.id) + 1);
        }
    }

    private void loadCatalog() {
        for (DataFiles.Rec r : DataFiles.records("catalog.txt")) {
            switch (r.kind) {
                case "category":
                    categories.put(r.s("id"), r.s("name"));
                    break;
                case "sizechart": {
                    List<String> rows = new ArrayList<>();
                    for (String row : r.s("rows").split(";")) {
                        rows.add(row.trim());
                    }
                    sizeCharts.put(r.s("cate"), rows);
                    break;
                }
                case "activity": {
                    Act a = new Act();
                    a.id = r.s("id");
                    a.name = r.s("name");
                    a.brand = r.s("brand");
                    a.salesInfo = r.s("salesinfo");
                    a.t0 = r.s("t0");
                    a.t1 = r.s("t1");
                    a.t2 = r.s("t2");
                    a.start = hours(r, "startHours");
                    a.end = hours(r, "endHours");
                    a.type = r.s("type", "0");
                    a.url = r.s("url").startsWith("/") ? page(r.s("url").substring(1)) : r.s("url");
                    a.channelId = r.s("channelid");
                    a.tabs.addAll(r.list("tabs"));
                    a.channels.addAll(r.list("channels"));
                    a.topic = "1".equals(r.s("topic"));
                    a.promotion = r.s("promotion");
                    acts.put(a.id, a);
                    break;
                }
                case "product": {
                    Product p = new Product();
                    p.no = r.s("no");
                    p.actId = r.s("activity");
                    p.name = r.s("name");
                    p.brand = r.s("brand");
                    p.categoryNo = r.s("category");
                    p.cate = r.s("cate");
                    p.now = r.i("now", 0);
                    p.past = r.i("past", 0);
                    p.cod = !"0".equals(r.s("cod"));
                    p.hasSize = !"0".equals(r.s("hassize"));
                    p.pics = r.i("pics", 1);
                    for (String line : r.s("info").split(";")) {
                        if (!line.trim().isEmpty()) {
                            p.info.add(line.trim());
                        }
                    }
                    p.buyer = r.s("buyer");
                    p.afterSale = r.s("aftersale");
                    p.specialInfo = r.s("specialinfo");
                    p.firstPropName = r.s("firstpropname", "颜色");
                    p.secondPropName = r.s("secondpropname", "尺码");
                    products.put(p.no, p);
                    break;
                }
                case "sku": {
                    Sku k = new Sku();
                    k.sku = r.s("sku");
                    k.productNo = r.s("product");
                    k.colour = r.s("colour");
                    k.size = r.s("size");
                    k.stock = r.i("stock", 0);
                    skus.put(k.sku, k);
                    Product p = products.get(k.productNo);
                    if (p == null) {
                        throw new IllegalStateException("catalog.txt: sku " + k.sku + " of unknown product " + k.productNo);
                    }
                    p.skus.add(k);
                    break;
                }
                default:
                    throw new IllegalStateException("catalog.txt: unknown record [" + r.kind + "]");
            }
        }
    }

    private void loadHome() {
        for (DataFiles.Rec r : DataFiles.records("home.txt")) {
            switch (r.kind) {
                case "tab": {
                    NavTab t = new NavTab();
                    t.id = r.s("id");
                    t.name = r.s("name");
                    t.type = r.s("type", "0");
                    t.link = r.s("link").startsWith("/") ? page(r.s("link").substring(1)) : r.s("link");
                    t.show = r.s("show", "all");
                    tabs.add(t);
                    break;
                }
                case "banner":
                    bannerUrl = r.s("url").startsWith("/") ? page(r.s("url").substring(1)) : r.s("url");
                    bannerDisplay = r.s("isDisplay", "0");
                    bannerEnd = hours(r, "endHours");
                    break;
                case "channel": {
                    Channel c = new Channel();
                    c.id = r.s("id");
                    c.name = r.s("name");
                    c.sortno = r.i("sortno", 0);
                    c.status = r.i("status", 1);
                    c.createdate = r.s("createdate");
                    c.type = r.s("type", "0");
                    c.url = r.s("url");
                    channels.add(c);
                    break;
                }
                default:
                    throw new IllegalStateException("home.txt: unknown record [" + r.kind + "]");
            }
        }
    }

    private void loadCoupons() {
        for (DataFiles.Rec r : DataFiles.records("coupons.txt")) {
            if ("coupon".equals(r.kind)) {
                Coupon c = new Coupon();
                c.code = r.s("code");
                c.owner = r.s("owner");
                c.name = r.s("name");
                c.type = r.i("type", 1);
                c.amount = r.i("amount", 0);
                c.threshold = r.i("threshold", 0);
                c.desc = r.s("desc");
                c.validity = format(base + r.i("validDays", 30) * 24 * HOUR, "yyyy-MM-dd");
                c.state = r.i("state", 0);
                coupons.put(c.code, c);
            } else if ("giftcard".equals(r.kind)) {
                GiftCard g = new GiftCard();
                g.no = r.s("no");
                g.pwd = r.s("pwd");
                g.value = r.i("value", 0);
                giftCards.put(g.no, g);
            } else {
                throw new IllegalStateException("coupons.txt: unknown record [" + r.kind + "]");
            }
        }
    }

    private void loadPushes() {
        for (DataFiles.Rec r : DataFiles.records("pushes.txt", "push")) {
            Push p = new Push();
            p.id = r.s("id");
            p.showTime = base + r.i("showMinutes", 0) * MINUTE;
            p.action = r.s("action");
            p.actionArg = r.s("actionarg");
            p.actionObj = r.s("actionobj");
            p.alert = r.s("alert");
            p.audience = r.i("audience", 2);
            p.userId = r.s("user");
            pushes.add(p);
        }
    }
}
