/*
 * Builds a table of glyph pages with up to three sizes per font. Font 0 is the default set, and
 * fonts 1 to n come from LPK descriptors whose flags equal 1. The constructor counts those
 * descriptors, then loads each font's three sizes, chosen by Settings.textSize through
 * getFontSize. Pages come from record stores named by font and size, or, for font 0 at the
 * smallest size, from a bundled resource. loadedCount and glyphCodes are static and reset for each
 * font, so after construction they describe the last font loaded, which is the default. selectFont
 * then points activeGlyphs at one size slot across all fonts.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

// 字体加载器 — 管理不同字号的位图字体数据（从 RecordStore 或
// 内置资源中加载），提供字号查询和字体选择功能
final class FontLoader
{
    // 字体总数（1 + LPK 记录中类型为 1 的数量）
    public static int fontCount = 1;

    // 已加载的字号数
    public static int loadedCount = 0;

    // 是否使用内置资源字体（ProtocolHandler.getMode() == 0 时为 1）
    public static int useBuiltin = 0;

    // 当前选中字号下各字体的字模数据
    public byte[][] activeGlyphs = null;

    // 所有字体的字模数据：glyphTable[fontIndex][loadedIndex] → glyph bytes
    public static byte[][][] glyphTable = null;

    // 已加载字号的代码（与 glyphTable 的第二维对应）
    public static int[] glyphCodes = new int[3];

    public FontLoader() {
        // useBuiltin shifts the threshold in loadFontPage: when it is set, size 8 for font 0 comes
        // from the bundled resource instead of a record store; when it is 0, the resource branch
        // never matches.
        if (ProtocolHandler.getMode() == 0) {
            useBuiltin = 1;
        }

        // 统计类型 1 字体数
        int currentFont = 0;
        for (int i = 0; i < PageStore.lpkRecords.size(); ++i) {
            Descriptor pack = (Descriptor) PageStore.lpkRecords.elementAt(i);
            if (pack.flags == 1) {
                currentFont++;
            }
        }
        // Slot 0 is reserved for the default font, so two flagged descriptors give fontCount 3,
        // and those descriptors fill slots 1 and 2.
        fontCount = currentFont + 1;

        // 初始化本地字体数据结构
        activeGlyphs = null;
        glyphTable = null;
        activeGlyphs = new byte[fontCount][];
        glyphTable = new byte[fontCount][3][];

        // 加载 LPK 字体
        for (int currentLpk = PageStore.lpkRecords.size() - 1; currentLpk >=
                0; --currentLpk) {
            // Walking the descriptors backwards while counting currentFont down from the total
            // keeps slots in list order: the last flagged descriptor takes the highest slot, and
            // the first takes slot 1.
            Descriptor pack = (Descriptor) PageStore.lpkRecords.elementAt(currentLpk);
            if (pack.flags == 1) {
                String currentFontName = "FontData" + "lpk" + pack.kind;
                // loadedCount restarts at zero for each font, so each font fills its own slots
                // from 0 in band order, and a size that fails to load takes no slot.
                loadedCount = 0;
                for (int i = 0; i < 3; i++) {
                    int fontSize = getFontSize(Settings.textSize, i);
                    loadFontPage(fontSize, currentFont, currentFontName);
                }
                currentFont--;
            }
        }

        // 加载默认字体
        loadedCount = 0;
        String defaultFontName = "FontData";
        for (int i = 0; i < 3; ++i)  {
            int fontSize = getFontSize(Settings.textSize, i);
            loadFontPage(fontSize, 0, defaultFontName);
        }
    }

    /**
     * Stores one size page at glyphTable[currentFont][loadedCount] and advances loadedCount only
     * on success. Failures are swallowed. The store name is the font name plus the size, so the
     * default font at size 10 reads the store "FontData10".
     */
    private void loadFontPage(int fontSize, int currentFont, String name) {
        if (fontSize >= 8 + useBuiltin || currentFont > 0) {
            // 从 RecordStore（名称 + 字号）加载
            String storeName = name + fontSize;
            RecordStore rs = null;
            try {
                // The store is opened without creating it, so a missing store throws and this size
                // is skipped; only record 1 is read.
                rs = RecordStore.openRecordStore(storeName, false);
                byte[] data = rs.getRecord(1);
                rs.closeRecordStore();

                // 以 "FFLC01" 开头的记录为压缩数据，需先解压
                boolean isCompressed = data[0] == 70 &&
                        data[1] == 70 && data[2] == 76 && data[3] == 67 &&
                        data[4] == 48 && data[5] == 49;
                if (isCompressed) {
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(data,
                            6, data.length - 6);
                    InflatingInputStream inflater = new InflatingInputStream(
                            inputStream);
                    inflater.decrypting = false;
                    inflater.closeOnStop = false;

                    // The uncompressed length is read as a varint directly from the underlying
                    // stream, past the 6-byte header, before the inflater consumes the rest. The
                    // inflater then runs on its own thread, and read(data) collects exactly that
                    // many bytes.
                    int uncompressedLen = ProtocolHandler.readVarintStream(inputStream);
                    inflater.remaining = uncompressedLen;
                    inflater.enableInflating();

                    new Thread(inflater).start();
                    data = new byte[uncompressedLen];
                    inflater.read(data);
                    inflater.close();
                }

                // Byte 0 is a count n, followed by n two-byte entries, so the first page's
                // two-byte length sits at offset 2n+1, and only that first page is copied. For
                // example, n = 3 puts the length at bytes 7–8 and the glyph data from byte 9.
                int pageOffset = (data[0] << 1) + 1;
                int glyphLen = (data[pageOffset] & 255) << 8 | data[pageOffset + 1] & 255;
                pageOffset += 2;

                glyphTable[currentFont][loadedCount] = null;
                glyphTable[currentFont][loadedCount] = new byte[glyphLen];
                System.arraycopy(data, pageOffset, glyphTable[currentFont][loadedCount], 0,
                        glyphLen);
                // The first byte of each page is its size code, which selectFont matches against.
                glyphCodes[loadedCount] = glyphTable[currentFont][loadedCount][0];

                loadedCount++;
            } catch (Exception e) {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                    // An InvalidRecordIDException means the store exists without record 1, and
                    // that store is deleted; other errors leave the store in place.
                    if (e instanceof InvalidRecordIDException) {
                        RecordStore.deleteRecordStore(storeName);
                    }
                } catch (Exception exception) {
                }
            }
        } else if (currentFont == 0 && fontSize >= 8 &&
                fontSize < 8 + useBuiltin) {
            // 从内置资源加载
            byte[] pageBytes = new byte[2];
            InputStream is = getClass().getResourceAsStream(
                    "/res/fonts/FontData.dat");
            try {
                // The resource starts with the same count and skipped two-byte table, but here
                // every page is scanned in turn. Each page's length includes its one-byte size
                // code, and only the page whose code equals fontSize is kept.
                byte count = (byte) is.read();
                is.skip(count << 1);
                for (int pageIndex = 0; pageIndex < count; ++pageIndex) {
                    is.read(pageBytes, 0, 2);
                    int glyphLen = (pageBytes[0] & 255) << 8 |
                            pageBytes[1] & 255;
                    byte sizeCode = (byte) is.read();
                    if (sizeCode == fontSize) {
                        glyphTable[currentFont][loadedCount] = null;
                        glyphTable[currentFont][loadedCount] = new byte[glyphLen];
                        // The size byte was already consumed as sizeCode, so it is stored by hand,
                        // and the remaining glyphLen - 1 bytes are read after it.
                        glyphTable[currentFont][loadedCount][0] = sizeCode;
                        is.read(glyphTable[currentFont][loadedCount], 1, glyphLen - 1);
                        glyphCodes[loadedCount] = glyphTable[currentFont][loadedCount][0];
                        loadedCount++;
                    } else {
                        is.skip(glyphLen - 1);
                    }
                }
                is.close();
            } catch (Exception e) {
                // On a read failure the slot is cleared and loadedCount is not advanced, so the
                // next size reuses this slot.
                glyphTable[currentFont][loadedCount] = null;
            }
        }
    }

    public final void selectFont(int fontCode) {
        // 查找字号代码对应的已加载索引，找不到时使用 0
        int loadedIndex;
        // This is a linear search over the loaded codes, and an unknown code falls back to slot 0,
        // the first size loaded. For example, textSize 3 loads 10, 11 and 12: selectFont(11) picks
        // index 1, while selectFont(20) picks index 0.
        for (loadedIndex = 0; loadedIndex < loadedCount; ++loadedIndex) {
            if (fontCode == glyphCodes[loadedIndex]) {
                break;
            }
        }
        if (loadedIndex >= loadedCount) {
            loadedIndex = 0;
        }

        // 将所有字体的字模数据指向该索引的字号
        for (int fontIndex = 0; fontIndex < fontCount; ++fontIndex) {
            // Every font receives the same slot index, so this depends on each font having loaded
            // the same sizes into the same slots; a font missing that slot gets null.
            activeGlyphs[fontIndex] = glyphTable[fontIndex][loadedIndex];
        }
    }

    /**
     * Returns the size for text size textSize (1 to 6) and band (0 to 2), or -1 when either is out
     * of range; a -1 size is never loaded.
     */
    public static int getFontSize(int textSize, int band) {
        switch(textSize) {
            case 1:
                if (band == 0) {
                    return 8;
                }
                if (band == 1) {
                    return 9;
                }
                if (band == 2) {
                    return 10;
                }
                return -1;
            case 2:
                if (band == 0) {
                    return 9;
                }
                if (band == 1) {
                    return 10;
                }
                if (band == 2) {
                    return 11;
                }
                return -1;
            case 3:
                if (band == 0) {
                    return 10;
                }
                if (band == 1) {
                    return 11;
                }
                if (band == 2) {
                    return 12;
                }
                return -1;
            // From text size 4 upward the bands step by two or three points instead of one, for
            // example 18, 21 and 24 at size 6.
            case 4:
                if (band == 0) {
                    return 12;
                }
                if (band == 1) {
                    return 14;
                }
                if (band == 2) {
                    return 16;
                }
                return -1;
            case 5:
                if (band == 0) {
                    return 14;
                }
                if (band == 1) {
                    return 16;
                }
                if (band == 2) {
                    return 18;
                }
                return -1;
            case 6:
                if (band == 0) {
                    return 18;
                }
                if (band == 1) {
                    return 21;
                }
                if (band == 2) {
                    return 24;
                }
                return -1;
            default:
                return -1;
        }
    }

}
