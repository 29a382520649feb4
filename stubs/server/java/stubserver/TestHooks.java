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
}
