// Part of the stand-in for the shop's server: an order, as submitOrder makes it from cart lines
// (see /work/notes/orders.md). Amounts are whole yuan.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class Order {

    /** Unpaid, payable until expireAt (orderList status "2"). */
    public static final int WAIT_PAY = 1;
    /** Paid (or cash on delivery accepted), waiting to be shipped (orderList status "3"). */
    public static final int PAID = 2;
    /** Shipped: logistics entries exist (orderList status "3"). */
    public static final int SHIPPED = 3;
    /** Received. */
    public static final int DONE = 4;
    public static final int CANCELLED = 5;

    /** How long a new order may be paid. */
    public static final long PAY_TIME = State.HOUR;

    public String id;
    public String userId;
    public long created;
    public long expireAt;
    public int status = WAIT_PAY;

    /** One goods line, copied from the cart line and the catalogue at submit. */
    public static final class Line {
        /** The cart line id it came from (shopDetailId). */
        public String shopDetailId;
        public String sku;
        public String productNo;
        public String productName = "";
        public String brandName = "";
        public String firstPropName = "颜色";
        public String colour = "";
        public String secondPropName = "尺码";
        public String size = "";
        public int price;
        public int count;
        /** Picture name for State.img (the product's first picture). */
        public String picture;
        /** The product may be paid on delivery. */
        public boolean cod = true;

        /** As OrderProduct reads it (settlement list, orderList/orderDetail sub-orders, logistics). */
        public JsonObject toJson(int picw, int pich) {
            JsonArray prop = new JsonArray();
            prop.add(Json.obj("code", "color", "name", firstPropName, "value", colour));
            prop.add(Json.obj("code", "size", "name", secondPropName, "value", size));
            return Json.obj("sku", sku, "productNo", productNo, "productName", productName, "brandName", brandName,
                    "shopDetailId", shopDetailId, "price", price, "count", count,
                    "pic", State.img(picture, picw, pich), "prop", prop);
        }
    }

    public final List<Line> lines = new ArrayList<>();

    // ---- delivery
    /** Receive address: its id in the user's book, and the AddressBean JSON as it was at submit. */
    public String receiveId = "";
    public JsonObject receive = new JsonObject();
    /** 1 work days, 2 any day, 3 weekends (DeliveryPopupView). */
    public int express = 1;

    // ---- invoice (as submitOrder / modifyOrderInfo send it)
    public int invoiceFlag;
    public int invoiceType;
    public String invoiceTitle = "";
    public String invoiceContent = "";
    public String invoiceAddrId = "";
    public JsonObject invoiceAddress = new JsonObject();

    // ---- amounts
    /** Goods total: sum of price x count. */
    public int amount;
    /** Coupon used ("" none), its flag ("1" ticket, "2" typed code) and the money it saved. */
    public String couponCode = "";
    public String couponFlag = "";
    public int discount;
    public int carriage;
    public int carriageReduction;
    public String carriageDesc = "";
    /** The buyer asked to use the gift card (isusegiftcard at submit). */
    public boolean useGiftCard;
    /** Charged to the gift card so far. */
    public int giftCardAmount;
    /** Paid online (third party) so far. */
    public int onlinePaid;

    // ---- payment
    /** Payment chosen: main / sub mode (20/38 Alipay, 19/36 UnionPay, 21/43 Lakala, 24/52 YiPay, 2/67|68 cash on delivery, 3/3 gift card). */
    public int payMain = 20;
    public int paySub = 38;
    /** The address and every line allow cash on delivery. */
    public boolean cod;
    public long paidAt;

    // ---- logistics (filled by a test's shipOrder)
    public String carrier = "";
    public String ticketNo = "";
    public long shippedAt;

    /** One logistics step. */
    public static final class Track {
        public long time;
        public String place = "";
        public String desc = "";
    }

    public final List<Track> logistics = new ArrayList<>();

    /** When the buyer asked to exchange goods on the exchange page (0 = not asked). */
    public long exchangeAskedAt;

    /** The name of a payment sub mode (as PayType.getPaymentNameByPaymentId). */
    public static String payName(int sub) {
        switch (sub) {
            case 36:
                return "银联支付";
            case 38:
            case 51:
                return "支付宝";
            case 43:
                return "拉卡拉";
            case 52:
                return "翼支付";
            case 67:
                return "货到付款（刷卡）";
            case 68:
                return "货到付款（现金）";
            default:
                return "礼品卡";
        }
    }

    /** payMode of orderList / orderDetail. */
    public JsonObject payModeJson() {
        return Json.obj("id", payMain, "subId", paySub, "name", payName(paySub));
    }

    /** The goods lines as a sub-order {list:[OrderProduct]}. */
    public JsonObject linesJson(int picw, int pich) {
        JsonArray list = new JsonArray();
        for (Line l : lines) {
            list.add(l.toJson(picw, pich));
        }
        return Json.obj("list", list);
    }

    /** Due before the gift card: goods - coupon + carriage - carriage reduction. */
    public int due() {
        return Math.max(0, amount - discount + carriage - carriageReduction);
    }

    /** The order's sum to pay: due less the gift card applied, whether paid since or not. */
    public int payAmount() {
        return due() - giftCardAmount;
    }

    /** Still to pay (after the gift card and online payments). */
    public int left() {
        return Math.max(0, due() - giftCardAmount - onlinePaid);
    }

    public int count() {
        int n = 0;
        for (Line l : lines) {
            n += l.count;
        }
        return n;
    }

    public boolean canPay(long now) {
        return status == WAIT_PAY && now < expireAt;
    }

    /** Milliseconds left to pay (0 when not payable). */
    public long expireIn(long now) {
        return canPay(now) ? expireAt - now : 0;
    }
}
