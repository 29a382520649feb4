// Part of the stand-in for the shop's server: a gift card that can be charged onto an account.
package stubserver;

public final class GiftCard {

    public String no;
    public String pwd;
    public int value;
    /** User id that used it; "" = unused. */
    public String usedBy = "";
}
