import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static helpers shared by the screens: the clock and waiting, fitting text into a width,
 * gradient boxes and frames, the fields and values that requests carry, and the 8-byte block
 * cipher of the secure relay mode.
 */
final class GraphicsUtil {

    /** The platform name, or null when the device does not tell it. */
    static String platformName = System.getProperty("microedition.platform");

    /** One calendar for callers that only set its time and read fields at once. */
    static Calendar sharedCalendar = Calendar.getInstance();

    /** "..." in the byte form that TextFont measures. */
    static byte[] ellipsis = { (byte) '.', (byte) '.', (byte) '.' };

    /** XTEA key, four big-endian words. The proxy server uses the same key. */
    private static final int[] KEY = { 0x54484A61, 0x76615365, 0x63757265, 0x4B657921 };
    /**
     * The XTEA round constant.
     */
    private static final int DELTA = 0x9E3779B9;

    /**
     * No instances are made; every member is static.
     */
    private GraphicsUtil() {
    }

    static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Sleeps for the given milliseconds; an interrupt only ends the wait early.
     */
    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Cuts text so that it fits width pixels in font, ending it with "..." when it was cut.
     * ellW is the width of "..." in that font, or -1 to measure it here. A null font is the
     * default font.
     */
    static String truncate(String text, int width, Font font, int ellW) {
        if (text == null) {
            return "";
        }
        if (font == null) {
            font = Font.getDefaultFont();
        }
        // Text that already fits is returned unchanged, without "...".
        if (font.stringWidth(text) <= width) {
            return text;
        }
        if (ellW < 0) {
            ellW = font.stringWidth("...");
        }
        int n = text.length();
        // n can fall to 0 when even "..." is wider than width, and then the result is just "...".
        while (n > 0 && font.substringWidth(text, 0, n) + ellW > width) {
            n--;
        }
        return text.substring(0, n) + "...";
    }

    /**
     * The same as truncate(String, int, Font, int), measured with the application's own font.
     */
    static String truncate(String text, int width, TextFont font, int ellW) {
        if (text == null) {
            return "";
        }
        // font must not be null here, unlike in the Font overload.
        if (font.stringWidth(TextFont.encode(text)) <= width) {
            return text;
        }
        if (ellW < 0) {
            ellW = font.stringWidth(ellipsis);
        }
        int n = text.length();
        while (n > 0 && font.stringWidth(TextFont.encode(text.substring(0, n))) + ellW > width) {
            n--;
        }
        return text.substring(0, n) + "...";
    }

    /**
     * Breaks text into lines no wider than width in font and appends them to lines (a new
     * Vector when lines is null). Lines break at spaces, at '\n', and inside a word that is
     * wider than the whole line. Null or empty text adds no line.
     */
    static Vector wrapText(String text, int width, Font font, Vector lines) {
        if (lines == null) {
            lines = new Vector();
        }
        if (text == null || text.length() == 0) {
            return lines;
        }
        int start = 0;
        // The <= makes text that ends in '\n' add a final empty line. For example, "a\n" gives "a"
        // and "".
        while (start <= text.length()) {
            int nl = text.indexOf('\n', start);
            if (nl < 0) {
                nl = text.length();
            }
            String para = text.substring(start, nl);
            if (para.length() == 0) {
                lines.addElement("");
            }
            while (para.length() > 0) {
                int end = para.length();
                if (font.stringWidth(para) > width) {
                    // Longest prefix that fits, then back to the last space in it if there is one.
                    end = 1;
                    // end starts at 1, so every line takes at least one character even when that
                    // character is wider than width. This keeps the loop moving.
                    while (end < para.length() && font.substringWidth(para, 0, end + 1) <= width) {
                        end++;
                    }
                    // A space at index end (the first character that did not fit) is also found. A
                    // space at index 0 is ignored, so the word is cut instead.
                    int space = para.lastIndexOf(' ', end);
                    if (space > 0) {
                        end = space;
                    }
                }
                lines.addElement(para.substring(0, end));
                para = para.substring(end);
                // Drops the one space the break was made at.
                if (para.startsWith(" ")) {
                    para = para.substring(1);
                }
            }
            start = nl + 1;
        }
        return lines;
    }

    /**
     * One field of a request tag, followed by the space that ends it. Null is an empty field.
     * Space, control characters, '%', '+', '<', '>', '"' and every non-ASCII character are
     * written as %XX of their UTF-8 bytes, so the field holds no space.
     */
    static String encodeField(String value) {
        StringBuffer sb = new StringBuffer();
        if (value != null) {
            byte[] bytes = TextFont.encode(value);
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i] & 0xFF;
                // b <= ' ' covers space and the control characters. b >= 0x7F covers DEL and every
                // byte of a non-ASCII character. For example, "a b" gives "a%20b ".
                if (b <= ' ' || b >= 0x7F || b == '%' || b == '+' || b == '<' || b == '>' || b == '"') {
                    sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
                } else {
                    sb.append((char) b);
                }
            }
        }
        return sb.append(' ').toString();
    }

    /**
     * A stored time as the server reads it: decimal milliseconds since 1970-01-01 UTC.
     */
    static String formatTimestamp(long time) {
        return Long.toString(time);
    }

    /**
     * The device locale, such as "en-US", or "" when the device does not tell it.
     */
    static String getLocaleTag() {
        String locale = System.getProperty("microedition.locale");
        return locale == null ? "" : locale;
    }

    /**
     * Fills a box with a vertical gradient from c1 at the top to c2 at the bottom (dir 0, the
     * only direction the screens use). roundL and roundR (1 = on) round the top left and top
     * right corners: the two top rows start two and one pixel in on a rounded side.
     */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int roundL, int roundR, int dir) {
        // steps is at least 1, so a one-row box does not divide by zero. The last row gets exactly
        // c2. For example, 3 rows from 0x000000 to 0x0000FF give blue 0, 127, 255.
        int steps = h > 1 ? h - 1 : 1;
        for (int i = 0; i < h; i++) {
            int r = ((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * i / steps;
            int gr = ((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * i / steps;
            int b = (c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * i / steps;
            // Rows 0 and 1 are inset by 2 and 1 pixels on a rounded side. Later rows are not
            // inset.
            int inset = i < 2 ? 2 - i : 0;
            g.setColor(r, gr, b);
            g.drawLine(x + (roundL != 0 ? inset : 0), y + i, x + w - 1 - (roundR != 0 ? inset : 0), y + i);
        }
    }

    /**
     * The inside of a box framed by drawBorder (one pixel in on the left, two on the right and
     * at the bottom), filled with a light gradient.
     */
    static void drawBox(Graphics g, int x, int y, int w, int h) {
        // For example, a box at x 10 of width 20 is filled from x 11 to 27 and over h - 2 rows
        // from y.
        fillGradient(g, x + 1, y, w - 3, h - 2, 0xFFFFFF, 0xD6E4F2, 0, 0, 0);
    }

    /**
     * A one-pixel border: the top edge in top, the left edge in left, the right and bottom edges
     * in bottomRight. roundL and roundR (1 = on) leave out the top left and top right corner pixel.
     */
    static void drawBorder(Graphics g, int x, int y, int w, int h, int top, int left, int bottomRight, int roundL, int roundR) {
        int l = roundL != 0 ? 1 : 0;
        int r = roundR != 0 ? 1 : 0;
        g.setColor(top);
        g.drawLine(x + l, y, x + w - 1 - r, y);
        g.setColor(left);
        g.drawLine(x, y + l, x, y + h - 1);
        g.setColor(bottomRight);
        g.drawLine(x + w - 1, y + r, x + w - 1, y + h - 1);
        // The bottom edge is always drawn at full width, so rounding affects only the top corners.
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }

    /**
     * A sunken frame just inside the box: dark grey at the top and left, light grey at the
     * bottom and right.
     */
    static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x808080);
        g.drawLine(x + 1, y + 1, x + w - 1, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + h - 1);
        g.setColor(0xD0D0D0);
        g.drawLine(x + 2, y + h - 1, x + w - 1, y + h - 1);
        g.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 1);
    }

    /**
     * A black dotted line three pixels above the bottom of the box, marking text that opens a
     * choice.
     */
    static void drawUnderline(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x000000);
        // One dot on every other pixel, stopping before the last two columns.
        for (int i = 0; i < w - 2; i += 2) {
            g.drawLine(x + i, y + h - 3, x + i, y + h - 3);
        }
    }

    /**
     * XTEA (32 cycles, big-endian words, ECB) over the whole 8-byte blocks of src[off, off+len),
     * written to dst from dOff; src and dst may be the same. encrypt false decrypts.
     */
    static void encrypt(byte[] src, int off, int len, byte[] dst, int dOff, boolean encrypt) {
        // A trailing part shorter than 8 bytes is neither processed nor copied to dst.
        for (int p = 0; p + 8 <= len; p += 8) {
            // Both words of a block are read before either is written, which lets src and dst be
            // the same array.
            int v0 = readInt(src, off + p);
            int v1 = readInt(src, off + p + 4);
            if (encrypt) {
                int sum = 0;
                for (int i = 0; i < 32; i++) {
                    v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + KEY[sum & 3]);
                    sum += DELTA;
                    v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + KEY[(sum >>> 11) & 3]);
                }
            } else {
                // DELTA * 32 wraps in int to the sum the encrypt loop ends with, so decryption
                // runs the rounds backwards. All additions here wrap modulo 2^32 on purpose, and
                // >>> keeps the shifts unsigned.
                int sum = DELTA * 32;
                for (int i = 0; i < 32; i++) {
                    v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + KEY[(sum >>> 11) & 3]);
                    sum -= DELTA;
                    v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + KEY[sum & 3]);
                }
            }
            writeInt(dst, dOff + p, v0);
            writeInt(dst, dOff + p + 4, v1);
        }
    }

    private static int readInt(byte[] b, int i) {
        return ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
    }

    private static void writeInt(byte[] b, int i, int v) {
        // Big-endian. Each cast keeps the low 8 bits of the shifted value.
        b[i] = (byte) (v >> 24);
        b[i + 1] = (byte) (v >> 16);
        b[i + 2] = (byte) (v >> 8);
        b[i + 3] = (byte) v;
    }
}
