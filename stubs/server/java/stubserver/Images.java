// Part of the stand-in for the shop's server: the pictures it hands out (/img/<name>.png?w=&h=)
// and the captcha image, drawn with java.awt in headless mode.
package stubserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class Images {

    private static final int MAX = 1200;
    private static final ConcurrentHashMap<String, byte[]> CACHE = new ConcurrentHashMap<>();

    private Images() {
    }

    /** GET /img/<name>.png?w=&h=: a solid picture whose colour comes from the name. */
    static Reply serve(Req r) throws IOException {
        String name = r.fn.endsWith(".png") ? r.fn.substring(0, r.fn.length() - 4) : r.fn;
        int w = clamp(r.i("w", 300));
        int h = clamp(r.i("h", 300));
        String key = name + "@" + w + "x" + h;
        byte[] png = CACHE.get(key);
        if (png == null) {
            png = picture(name, w, h);
            CACHE.put(key, png);
        }
        return Reply.bytes(Reply.PNG, png);
    }

    private static int clamp(int v) {
        return v < 1 ? 1 : Math.min(v, MAX);
    }

    static byte[] picture(String name, int w, int h) throws IOException {
        int rgb = name.hashCode() & 0xffffff | 0x404040;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(rgb).darker());
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        return png(img);
    }

    /** The captcha: the digits of text drawn as segments, with noise lines, 100x40. */
    static byte[] captcha(String text, Random random) throws IOException {
        int w = 100;
        int h = 40;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xf2f2f2));
        g.fillRect(0, 0, w, h);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(random.nextInt(0xffffff) | 0x808080));
            g.drawLine(random.nextInt(w), random.nextInt(h), random.nextInt(w), random.nextInt(h));
        }
        g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < text.length(); i++) {
            g.setColor(new Color(random.nextInt(0x606060)));
            digit(g, text.charAt(i) - '0', 10 + i * 22, 8 + random.nextInt(5), 14, 22);
        }
        g.dispose();
        return png(img);
    }

    /** Seven-segment digit: segments a b c d e f g. */
    private static final int[] SEGMENTS = {
            0b1111110, 0b0110000, 0b1101101, 0b1111001, 0b0110011,
            0b1011011, 0b1011111, 0b1110000, 0b1111111, 0b1111011};

    private static void digit(Graphics2D g, int d, int x, int y, int w, int h) {
        int s = SEGMENTS[d];
        int m = y + h / 2;
        if ((s & 0b1000000) != 0) g.drawLine(x, y, x + w, y);            // a
        if ((s & 0b0100000) != 0) g.drawLine(x + w, y, x + w, m);        // b
        if ((s & 0b0010000) != 0) g.drawLine(x + w, m, x + w, y + h);    // c
        if ((s & 0b0001000) != 0) g.drawLine(x, y + h, x + w, y + h);    // d
        if ((s & 0b0000100) != 0) g.drawLine(x, m, x, y + h);            // e
        if ((s & 0b0000010) != 0) g.drawLine(x, y, x, m);                // f
        if ((s & 0b0000001) != 0) g.drawLine(x, m, x + w, m);            // g
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
