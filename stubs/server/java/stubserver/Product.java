// Part of the stand-in for the shop's server: a product of a sale, with its SKUs.
package stubserver;

import java.util.ArrayList;
import java.util.List;

public final class Product {

    public String no;
    public String actId;
    public String name = "";
    public String brand = "";
    public String categoryNo = "";
    /** Size-chart key (sizecontrast?cate=). */
    public String cate = "";
    public int now;
    public int past;
    public boolean cod = true;
    public boolean hasSize = true;
    public int pics = 1;
    public final List<String> info = new ArrayList<>();
    public String buyer = "";
    public String afterSale = "";
    public String specialInfo = "";
    public String firstPropName = "颜色";
    public String secondPropName = "尺码";
    public final List<Sku> skus = new ArrayList<>();

    public int stock() {
        int n = 0;
        for (Sku s : skus) {
            n += s.stock;
        }
        return n;
    }

    /** Discount in tenths as text, e.g. 3.3 for 199 of 599. */
    public String rebate() {
        if (past <= 0) {
            return "10";
        }
        double r = Math.round(now * 100.0 / past) / 10.0;
        return r == Math.floor(r) ? String.valueOf((int) r) : String.valueOf(r);
    }

    public double rebateValue() {
        return past <= 0 ? 10 : now * 10.0 / past;
    }

    /** Colours in data order. */
    public List<String> colours() {
        List<String> out = new ArrayList<>();
        for (Sku s : skus) {
            if (!out.contains(s.colour)) {
                out.add(s.colour);
            }
        }
        return out;
    }

    public List<String> sizes() {
        List<String> out = new ArrayList<>();
        for (Sku s : skus) {
            if (!out.contains(s.size)) {
                out.add(s.size);
            }
        }
        return out;
    }
}
