// Part of the stand-in for the shop's server: a channel of the side menu (fenleraChannel).
package stubserver;

public final class Channel {

    public String id;
    public String name = "";
    public int sortno;
    public int status = 1;
    public String createdate = "";
    public String type = "0";
    public String url = "";
}
