// Part of the stand-in for the shop's server: a row of the region table (regions.txt).
package stubserver;

public final class Region {

    /** Province, City, Area or Town. */
    public String level;
    public int id;
    public String name;
    public String postcode;
    /** Parent id; 0 for a province. */
    public int parent;
    public int flag;
}
