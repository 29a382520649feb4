// Part of the stand-in for the shop's server: a coupon (owned, or an unclaimed activation code).
package stubserver;

import com.google.gson.JsonObject;

public final class Coupon {

    public String code;
    /** Owner user id; "" = not yet activated by anyone. */
    public String owner = "";
    public String name = "";
    /** 1 cash coupon, 2 coupon code. */
    public int type = 1;
    public int amount;
    /** Minimum order total (discountamount). */
    public int threshold;
    public String desc = "";
    /** yyyy-MM-dd. */
    public String validity = "";
    /** 0 unused, 1 used, 3 expired. */
    public int state;

    /** A list item as Coupon.getFromJSONObject reads it (see /work/notes/json-names.md). */
    public JsonObject toJson() {
        return Json.obj("couponcode", code, "name", name, "type", type, "amount", amount,
                "discountamount", threshold, "desc", desc, "validitydate", validity);
    }
}
