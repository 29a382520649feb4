// Part of the stand-in for the shop's server: a tab of the home pager (appnavigation).
package stubserver;

public final class NavTab {

    public String id;
    public String name = "";
    /** "0" list page, "1" grid page, "2" web page (link). */
    public String type = "0";
    public String link = "";
    /** Which sales of the tab it lists: "all" not ended, "started", "upcoming". */
    public String show = "all";
}
