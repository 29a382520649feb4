// Part of the stand-in for the shop's server: an order (fields the later trade pass adds to).
package stubserver;

public final class Order {

    public static final int WAIT_PAY = 1;
    public static final int PAID = 2;
    public static final int SHIPPED = 3;
    public static final int DONE = 4;
    public static final int CANCELLED = 5;

    public String id;
    public String userId;
    public long created;
    public int status = WAIT_PAY;
}
