// Part of the stand-in for the shop's server: a sale ("activity", also called subject).
package stubserver;

import java.util.ArrayList;
import java.util.List;

/** A sale: its products are listed by querySubjectProductList; users collect sales. */
public final class Act {

    public String id;
    public String name = "";
    public String brand = "";
    public String salesInfo = "";
    public String t0 = "";
    public String t1 = "";
    public String t2 = "";
    public long start;
    public long end;
    /** "0" product list, "1" web page (url), "2" channel (channelId), "3" the other app. */
    public String type = "0";
    public String url = "";
    public String channelId = "";
    /** Navigation tabs and channels whose pages show this sale. */
    public final List<String> tabs = new ArrayList<>();
    public final List<String> channels = new ArrayList<>();
    /** Shown in the topic carousel instead of the grouped list. */
    public boolean topic;
    public String promotion = "";

    public boolean started(long now) {
        return start <= now;
    }

    public boolean ended(long now) {
        return end <= now;
    }
}
