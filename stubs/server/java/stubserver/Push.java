// Part of the stand-in for the shop's server: a push message (pushManage).
package stubserver;

public final class Push {

    /** Numeric text (the app uses it as a notification id). */
    public String id;
    public long showTime;
    /** link, topic, activity, detail, openapp, or any other text (a notice). */
    public String action = "";
    public String actionArg = "";
    public String actionObj = "";
    public String alert = "";
    /** 0 women, 1 men, 2 everyone (the app's push type). */
    public int audience = 2;
    /** Only for this user id; "" = for everyone. */
    public String userId = "";
}
