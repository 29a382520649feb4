// Part of the stand-in for the shop's server: the cart (this pass: adding to it).
package stubserver;

import com.google.gson.JsonObject;

final class TradeApi {

    private TradeApi() {
    }

    static void register() {
        Routes.add("addnewcart", TradeApi::addToCart);
    }

    /**
     * addnewcart: userid, sessionid, sku, count, categoryno, productno, shoptype. The sale must be
     * on, and the cart may not hold more of the SKU than its stock.
     */
    static Reply addToCart(Req r, State s) {
        User u = s.sessionUser(r);
        Sku k = s.skus.get(r.p("sku"));
        if (k == null || (r.has("productno") && !k.productNo.equals(r.p("productno")))) {
            throw ApiError.fail("商品不存在");
        }
        Product p = s.products.get(k.productNo);
        Act a = s.acts.get(p.actId);
        long now = s.now();
        if (a != null && !a.started(now)) {
            throw ApiError.fail("活动尚未开始");
        }
        if (a != null && a.ended(now)) {
            throw ApiError.fail("活动已结束");
        }
        int count = r.i("count", 1);
        if (count < 1) {
            throw ApiError.fail("数量不正确");
        }
        CartLine line = null;
        for (CartLine l : s.cartOf(u.id)) {
            if (l.sku.equals(k.sku)) {
                line = l;
            }
        }
        int already = line == null ? 0 : line.count;
        if (already + count > k.stock) {
            throw ApiError.fail(k.stock < 1 ? "该商品已售罄" : "库存不足");
        }
        if (line == null) {
            line = new CartLine();
            line.id = s.newId("L");
            line.userId = u.id;
            line.sku = k.sku;
            line.productNo = p.no;
            line.categoryNo = p.categoryNo;
            line.actId = p.actId;
            line.addedAt = now;
            s.cart.add(line);
        }
        line.count += count;
        return Reply.ok(new JsonObject(), "已加入购物车");
    }
}
