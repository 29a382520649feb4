// Part of the stand-in for the shop's server: a delivery or invoice address of a user.
package stubserver;

import com.google.gson.JsonObject;

public final class Address {

    /** At most this many addresses of each kind (delivery, invoice) per user. */
    public static final int MAX = 10;

    public String id;
    public String userId;
    /** true = invoice address (getconsigneeaddress ...), false = delivery address (getaddr ...). */
    public boolean invoice;
    public String name = "";
    public String tel = "";
    public String addr = "";
    public String postcode = "";
    /** Region codes (regions.txt ids). */
    public int province;
    public int city;
    public int area;
    public int town;
    /** The default address (isd 1); at most one of each kind. */
    public boolean isDefault;
    /** Cash on delivery possible (cod 1). */
    public boolean cod = true;

    /** The address object AddressBean.getFromJSONObject reads; region names from the region table. */
    public JsonObject toJson(State s) {
        return Json.obj("id", id, "name", name, "tel", tel, "addr", addr, "postcode", postcode,
                "province", province, "provname", s.regionName(province),
                "city", city, "cityname", s.regionName(city),
                "area", area, "areaname", s.regionName(area),
                "town", town, "townname", s.regionName(town),
                "isd", isDefault ? 1 : 0, "cod", cod ? 1 : 0);
    }
}
