// Part of the stand-in for the shop's server: one colour/size of a product, with its stock.
package stubserver;

public final class Sku {

    public String sku;
    public String productNo;
    public String colour = "";
    public String size = "";
    public int stock;
}
