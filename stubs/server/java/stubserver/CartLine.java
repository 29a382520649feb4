// Part of the stand-in for the shop's server: a line of a user's cart.
package stubserver;

public final class CartLine {

    /** The shop-detail id the app sends back (shopDetailId). */
    public String id;
    public String userId;
    public String sku;
    public String productNo;
    public String categoryNo;
    public String actId;
    public int count;
    public long addedAt;
}
