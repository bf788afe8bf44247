import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Text drawing and encoding of every screen. A TextFont measures and draws text of one pixel size
// with the platform's Font; the statics convert between Strings and the UTF-8 bytes that pages,
// records and requests carry, and manage the FontData record stores that the server sends (tag 2)
// and FontLoader reads.
final class TextFont
{
    // Pixels that glyphs may draw above and below the text box; callers widen their clip by these.
    public int clipTop = 0;
    public int clipBottom;

    private Font font;

    /**
     * A font of pixel size size (8 to 24, from FontLoader.getFontSize) and style (0 plain, 1 bold).
     * The server's bitmap glyph pages (mode 1) cannot be drawn here, so every mode draws with the
     * platform font: sizes up to 9 get its small font, 10 to 12 its medium one, larger its large one.
     */
    TextFont(int size, int style, int mode) {
        // For example, size 9 gives the small font, 12 the medium one, and 13 the large one.
        font = Font.getFont(Font.FACE_PROPORTIONAL, style,
                size < 10 ? Font.SIZE_SMALL : size < 13 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        // This is the part of the line below the baseline. For example, height 16 with baseline 13
        // gives 3.
        clipBottom = font.getHeight() - font.getBaselinePosition();
    }

    /**
     * No device gets mode 1: the server's bitmap glyph format is not known to this build, so text
     * is always drawn with the platform fonts.
     */
    static boolean isSupported(MIDlet midlet) {
        // Always false, so every caller takes the platform-font path.
        return false;
    }

    final int getLineHeight() {
        return font.getHeight();
    }

    // Pixels from the baseline up to the top of the text.
    final int getAscent() {
        return font.getBaselinePosition();
    }

    // Pixels from the baseline down to the bottom of the text, as a negative number.
    final int getDescent() {
        // For example, height 16 with baseline 13 gives -3.
        return font.getBaselinePosition() - font.getHeight();
    }

    // Offset from the top of a line to its baseline.
    final int getBaseline() {
        return font.getBaselinePosition();
    }

    /**
     * Chooses the face of the next measures and draws: 0 is the default font, 1 and up the installed
     * font packs. The platform font draws every script, so all faces draw alike.
     */
    final void select(int face) {
    }

    final int stringWidth(byte[] text) {
        // Like draw, this measures only up to the first zero byte.
        return font.stringWidth(textOf(text, 0, text.length));
    }

    final int charWidth(char c) {
        return font.charWidth(c);
    }

    // Draws encoded text with its baseline at y, in the current colour.
    final void draw(Graphics g, byte[] text, int x, int y) {
        draw(g, text, 0, text.length, x, y);
    }

    final void draw(Graphics g, byte[] text, int off, int len, int x, int y) {
        draw(g, textOf(text, off, len), x, y);
    }

    final void draw(Graphics g, String text, int x, int y) {
        g.setFont(font);
        // With BASELINE | LEFT, y is the baseline and x the left edge of the text.
        g.drawString(text, x, y, Graphics.BASELINE | Graphics.LEFT);
    }

    // The drawn text of len bytes at off ends at a zero byte (TextRun keeps dialog data after one).
    private static String textOf(byte[] data, int off, int len) {
        int end = off;
        // The scan also stops at len, so text with no zero byte is used whole.
        while (end < off + len && data[end] != 0) {
            end++;
        }
        return decodeBytes(data, off, end - off);
    }

    /** The UTF-8 bytes of text; null stays null. */
    public static byte[] encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            // If UTF-8 is not available, the platform's default encoding is used, here and in
            // decodeBytes.
            return text.getBytes();
        }
    }

    /** The String of UTF-8 bytes; null stays null. */
    public static String decodeString(byte[] data) {
        if (data == null) {
            return null;
        }
        return decodeBytes(data, 0, data.length);
    }

    private static String decodeBytes(byte[] data, int off, int len) {
        try {
            return new String(data, off, len, "UTF-8");
        } catch (Exception e) {
            return new String(data, off, len);
        }
    }

    /** The small, medium and large pixel sizes of the current text size. */
    public static int[] layoutSizes() {
        int[] sizes = new int[3];
        for (int band = 0; band < 3; band++) {
            sizes[band] = FontLoader.getFontSize(Settings.textSize, band);
        }
        return sizes;
    }

    /**
     * The pixel sizes stored on the phone: row 0 for the default font ("FontData<size>"), then one
     * row per installed font pack in list order ("FontDatalpk<kind><size>"). A zero ends a row.
     */
    public static int[][] getStoredFontSizes() {
        String[] names = storeNames();
        // Row 0 always exists, even when no default-font store is on the phone.
        int rows = 1;
        for (int i = 0; i < PageStore.lpkRecords.size(); i++) {
            // Only packs with flags 1 get a row, and the loop below skips the same packs, so the
            // row counts agree.
            if (((Descriptor) PageStore.lpkRecords.elementAt(i)).flags == 1) {
                rows++;
            }
        }
        // Each row has room for every store name. The unused tail stays 0, and that zero ends the
        // row.
        int[][] table = new int[rows][names.length];
        int row = 0;
        // Entry -1 stands for the default font, before the packs.
        for (int entry = -1; entry < PageStore.lpkRecords.size(); entry++) {
            String prefix = "FontData";
            if (entry >= 0) {
                Descriptor pack = (Descriptor) PageStore.lpkRecords.elementAt(entry);
                if (pack.flags != 1) {
                    continue;
                }
                prefix = "FontDatalpk" + pack.kind;
            }
            int col = 0;
            for (int i = 0; i < names.length; i++) {
                // With prefix "FontData", a pack's store name fails to parse after the prefix and
                // gives 0, so pack stores never land in row 0.
                int size = sizeOf(names[i], prefix);
                if (size > 0) {
                    table[row][col++] = size;
                }
            }
            row++;
        }
        return table;
    }

    /** True when font pack kind has all three sizes of textSize stored. */
    public static boolean isFontPackComplete(byte kind, int textSize) {
        String[] names = storeNames();
        int found = 0;
        for (int band = 0; band < 3; band++) {
            // Each band counts once. When two bands share a size, the same store counts for both.
            String name = "FontDatalpk" + kind + FontLoader.getFontSize(textSize, band);
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    found++;
                    break;
                }
            }
        }
        return found == 3;
    }

    // Drops the loaded font pages before the fonts are made again.
    public static void clearCache() {
        FontLoader.glyphTable = null;
    }

    // Loads the font pages again (FontLoader keeps them), after a font pack became complete or went.
    public static void reloadFonts() {
        new FontLoader();
    }

    /**
     * Frees record space: deletes every FontData store that holds none of the three sizes of
     * textSize, for the default font and the packs alike; -1 deletes them all.
     */
    public static void deleteOtherFontStores(int textSize) {
        Vector kept = new Vector();
        for (int band = 0; band < 3; band++) {
            int size = FontLoader.getFontSize(textSize, band);
            // For each size this keeps the default font's store and the store of every listed
            // pack, whether flagged installed or not.
            kept.addElement("FontData" + size);
            for (int i = 0; i < PageStore.lpkRecords.size(); i++) {
                kept.addElement("FontDatalpk" + ((Descriptor) PageStore.lpkRecords.elementAt(i)).kind + size);
            }
        }
        String[] names = storeNames();
        for (int i = 0; i < names.length; i++) {
            // Any name that contains "FontData" counts, not only names that start with it.
            if (names[i].indexOf("FontData") != -1 && !kept.contains(names[i])) {
                deleteStore(names[i]);
            }
        }
    }

    /**
     * Removes font pack kind: deletes its stores, marks it not installed in the "lpk" list and
     * loads the fonts again.
     */
    public static void removeFontPack(byte kind) {
        String[] names = storeNames();
        for (int i = 0; i < names.length; i++) {
            // This matches only names of this prefix followed by a number above 0.
            if (sizeOf(names[i], "FontDatalpk" + kind) > 0) {
                deleteStore(names[i]);
            }
        }
        for (int i = 0; i < PageStore.lpkRecords.size(); i++) {
            Descriptor pack = (Descriptor) PageStore.lpkRecords.elementAt(i);
            if (pack.kind == kind) {
                // Every list entry of this kind is cleared, including duplicates.
                pack.flags = 0;
            }
        }
        // The cleared flag is written before the fonts are loaded again.
        PageStore.flushLpk();
        reloadFonts();
    }

    // The size in a store name of prefix followed by digits, else 0.
    private static int sizeOf(String name, String prefix) {
        if (name.startsWith(prefix)) {
            try {
                // For example, "FontData12" with prefix "FontData" gives 12. "FontData" alone or a
                // non-number gives 0.
                return Integer.parseInt(name.substring(prefix.length()));
            } catch (Exception e) {
            }
        }
        return 0;
    }

    private static String[] storeNames() {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when the suite has no stores, so callers need no null
        // check.
        return names == null ? new String[0] : names;
    }

    private static void deleteStore(String name) {
        try {
            // A store that cannot be deleted, for example one still open, is left in place
            // silently.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }
}
