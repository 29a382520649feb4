// Part of the stand-in for the shop's server: the products of a sale, their filter tree, product
// details and the size-chart page.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CatalogApi {

    private CatalogApi() {
    }

    static void register() {
        Routes.add("querySubjectProductList", CatalogApi::productList);
        Routes.add("subjectProductFilter", CatalogApi::productFilter);
        Routes.add("detail", CatalogApi::detail);
        Routes.add("sizecontrast", CatalogApi::sizeContrast);
    }

    static Act act(State s, String id) {
        Act a = s.acts.get(id);
        if (a == null) {
            throw ApiError.fail("活动不存在");
        }
        return a;
    }

    static List<Product> productsOf(State s, String actId) {
        List<Product> out = new ArrayList<>();
        for (Product p : s.products.values()) {
            if (p.actId.equals(actId)) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * querySubjectProductList: subjectNo, pageIndex (from 1), pageSize, categoryNo (filter value),
     * sizeNo (filter value key), isHaveStock (1 = in stock only), orderType (0 as listed, 1 price
     * up, 2 price down, 3 discount up, 4 discount down), userId.
     */
    static Reply productList(Req r, State s) {
        Act a = act(s, r.p("subjectNo"));
        User u = s.optionalUser(r);
        String cat = r.p("categoryNo");
        String size = r.p("sizeNo");
        boolean inStock = r.i("isHaveStock", 0) == 1;
        List<Product> list = new ArrayList<>();
        for (Product p : productsOf(s, a.id)) {
            if (!cat.isEmpty() && !cat.equals(p.categoryNo)) {
                continue;
            }
            if (inStock && p.stock() < 1) {
                continue;
            }
            if (!size.isEmpty()) {
                boolean has = false;
                for (Sku k : p.skus) {
                    has |= k.size.equals(size) && (!inStock || k.stock > 0);
                }
                if (!has) {
                    continue;
                }
            }
            list.add(p);
        }
        switch (r.i("orderType", 0)) {
            case 1:
                list.sort(Comparator.comparingInt(p -> p.now));
                break;
            case 2:
                list.sort(Comparator.comparingInt((Product p) -> p.now).reversed());
                break;
            case 3:
                list.sort(Comparator.comparingDouble(Product::rebateValue));
                break;
            case 4:
                list.sort(Comparator.comparingDouble(Product::rebateValue).reversed());
                break;
            default:
                break;
        }
        int size2 = Math.max(1, r.i("pageSize", 20));
        int from = (Math.max(1, r.i("pageIndex", 1)) - 1) * size2;
        JsonArray items = new JsonArray();
        for (int i = from; i < Math.min(list.size(), from + size2); i++) {
            Product p = list.get(i);
            items.add(Json.obj("productNo", p.no, "brandName", p.brand, "productName", p.name, "subjectNo", a.id,
                    "categoryNo", p.categoryNo, "now", p.now, "past", p.past, "count", p.stock(),
                    "rebate", p.rebate() + "折", "picurl", State.img(p.no + "_1", 300, 400)));
        }
        return Reply.ok(Json.obj("isCollect", s.collected(u, a.id) ? 1 : 0,
                "shareUrl", State.page("page/share?act=" + a.id), "startTime", a.start, "endTime", a.end,
                "sysTime", s.now(), "name", a.name, "activePromotionDesc", a.promotion, "list", items));
    }

    /**
     * subjectProductFilter: userId, subjectNo. One filter for all products and one per category;
     * each lists "all sizes" then the sizes found (key = sizeNo to send back).
     */
    static Reply productFilter(Req r, State s) {
        Act a = act(s, r.p("subjectNo"));
        List<Product> all = productsOf(s, a.id);
        Map<String, List<Product>> byCat = new LinkedHashMap<>();
        for (Product p : all) {
            byCat.computeIfAbsent(p.categoryNo, k -> new ArrayList<>()).add(p);
        }
        JsonArray list = new JsonArray();
        list.add(filter("all", "全部", "", all));
        for (Map.Entry<String, List<Product>> e : byCat.entrySet()) {
            String name = s.categories.getOrDefault(e.getKey(), e.getKey());
            list.add(filter(e.getKey(), name, e.getKey(), e.getValue()));
        }
        return Reply.ok(Json.obj("list", list));
    }

    private static JsonObject filter(String key, String name, String value, List<Product> products) {
        List<String> sizes = new ArrayList<>();
        for (Product p : products) {
            for (String z : p.sizes()) {
                if (!sizes.contains(z)) {
                    sizes.add(z);
                }
            }
        }
        JsonArray values = new JsonArray();
        values.add(Json.obj("key", "", "name", "全部尺码"));
        for (String z : sizes) {
            values.add(Json.obj("key", z, "name", z));
        }
        return Json.obj("key", key, "name", name, "value", value, "count", products.size(), "list", values);
    }

    /** detail: goodsid, categoryno, picquality, type, picw, pich, thumbnailw, thumbnailh. */
    static Reply detail(Req r, State s) {
        Product p = s.products.get(r.p("goodsid"));
        if (p == null) {
            throw ApiError.fail("商品不存在");
        }
        Act a = s.acts.get(p.actId);
        JsonArray pics = new JsonArray();
        for (int i = 1; i <= p.pics; i++) {
            pics.add(State.img(p.no + "_" + i, r.i("picw", 0), r.i("pich", 0)));
        }
        JsonArray firstProps = new JsonArray();
        List<String> colours = p.colours();
        for (int c = 0; c < colours.size(); c++) {
            JsonArray second = new JsonArray();
            for (Sku k : p.skus) {
                if (k.colour.equals(colours.get(c))) {
                    second.add(Json.obj("secondprop", k.size, "sku", k.sku, "count", k.stock));
                }
            }
            firstProps.add(Json.obj("firstprop", colours.get(c),
                    "thumbnail", State.img(p.no + "_c" + (c + 1), r.i("thumbnailw", 0), r.i("thumbnailh", 0)),
                    "secondprops", second));
        }
        JsonObject c = Json.obj("type", r.i("type", 0), "totalcount", p.stock(), "now", p.now, "past", p.past,
                "rebateNew", p.rebate() + "折", "rebate", p.rebate(), "cate", p.cate, "categoryno", p.categoryNo,
                "cod", p.cod ? "1" : "0", "hassize", p.hasSize ? 1 : 0,
                "shareurl", State.page("page/share?goodsid=" + p.no), "infourl", State.page("page/info?goodsid=" + p.no),
                "buyer", p.buyer, "starttime", a == null ? 0L : a.start, "endtime", a == null ? 0L : a.end,
                "systime", s.now(), "brand", p.brand, "name", p.name, "pics", pics, "info", Json.strings(p.info),
                "aftersale", p.afterSale, "specialinfo", p.specialInfo,
                "firstpropname", p.firstPropName, "secondpropname", p.secondPropName, "firstprops", firstProps);
        return Reply.ok(c);
    }

    /** sizecontrast?cate=&p=&ver=: the size chart of a category, as a page (WebView). */
    static Reply sizeContrast(Req r, State s) {
        List<String> rows = s.sizeCharts.get(r.p("cate"));
        if (rows == null) {
            return Reply.html(Pages.html("尺码对照表", "<p>暂无该品类的尺码表</p>"));
        }
        StringBuilder b = new StringBuilder("<table border=\"1\">");
        for (int i = 0; i < rows.size(); i++) {
            b.append("<tr>");
            for (String cell : rows.get(i).split(",")) {
                String tag = i == 0 ? "th" : "td";
                b.append('<').append(tag).append('>').append(Pages.esc(cell.trim())).append("</").append(tag).append('>');
            }
            b.append("</tr>");
        }
        b.append("</table><p>单位：厘米</p>");
        return Reply.html(Pages.html("尺码对照表", b.toString()));
    }
}
