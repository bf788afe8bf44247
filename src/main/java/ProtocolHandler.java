/*
 * Reads the server's binary command stream and turns it into reader pages, stored records, dialogs
 * and queued replies, and also builds the local start page. readCommands pulls one-byte tags from
 * the shared InflatingInputStream that openReader installs, decodes each tag's varint arguments
 * and adds items to currentPage. Item coordinates are halved, then moved by the current panel's
 * origin, plus the toolbar height inside layoutMode 0 panels. A tag 1 command has to come before
 * any item tag because it creates currentPage, and tags 28 and 29 set the panel that later
 * coordinates are relative to. Most state is static and shared with the canvas and other classes:
 * the current and cached page, the three TextFont layouts and FontSwitch items built by
 * initLayouts, and markup waiting to go to the server.
 */
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Every field a command touches is static except the per-session flags, the progress counters,
 * bytesPerPixel, loadStage and the colour palette, so one instance is meant to be the active
 * session at a time.
 */
public final class ProtocolHandler {

    /**
     * Created in the constructor; history, favourites, feeds and per-page feed lists written by
     * several tags all live here.
     */
    public static PageStore store;

    /**
     * Replaced by tag 1 and by showStartPage; most item tags dereference currentPage.current with
     * no null check, so they rely on a page having been started first.
     */
    public static Page currentPage;

    /**
     * When the page cache is off, showStartPage keeps the page being left here along with its
     * scrollbars; tag 1 and tag 3 drop it again while caching stays off.
     */
    public static Page cachedPage;
    public static Scrollbar cachedHorizontalBar;
    public static Scrollbar cachedVerticalBar;

    /**
     * Set by showStartPage as canvas scroll minus pan offset, so they hold the position inside the
     * page rather than on screen.
     */
    static int scrollOffsetX = 0;
    static int scrollOffsetY = 0;
    /**
     * Cursor position at the time the page was kept; the Y value has the toolbar height added when
     * the canvas was not in view mode 0.
     */
    static int savedCursorX = 0;
    static int savedCursorY = 0;

    /**
     * Tag 82 appends character width lists here; nothing in this class clears or sends it.
     */
    public static StringBuffer queuedMarkup = new StringBuffer();

    /**
     * System fonts in the three sizes, used only to measure character widths for tag 82.
     */
    private static Font smallFont;
    private static Font mediumFont;
    private static Font largeFont;

    /**
     * Set by tag 1 and showStartPage; gates progress updates and the low-memory check, and is
     * cleared again when storing font data fails.
     */
    public boolean isStarted = false;
    /**
     * Cleared at the start of every readCommands call and set by the font-storage fallbacks and
     * tags 34 and 35.
     */
    public boolean isTerminated = false;
    /**
     * Cleared whenever readCommands flushes a partial render of the page.
     */
    static boolean loadStopped = false;
    public static Graphics graphics = null;
    /**
     * 1 only when bit 0x10 of the layout flags is clear and TextFont reports support; tag 2 can
     * drop it to 0 and set that bit, and the value is passed to every TextFont built here.
     */
    private static int mode = (Settings.layoutFlags & 0x10) == 0 && TextFont.isSupported(THJava.instance) ? 1 : 0;
    public static TextFont currentLayout;
    public static TextFont smallLayout;
    public static TextFont mediumLayout;
    public static TextFont largeLayout;
    public static FontSwitch smallFontSwitch;
    public static FontSwitch mediumFontSwitch;
    public static FontSwitch largeFontSwitch;
    /**
     * Three line sizes from TextFont.layoutSizes, index 0 small, 1 medium, 2 large; tag 19 picks a
     * layout by comparing against them.
     */
    public static int[] layoutSizes;

    /**
     * Every readVarint, readVarlong and data read in this class goes through this stream, so
     * openReader must run before readCommands.
     */
    private static InflatingInputStream reader;
    /**
     * Returned by readCommands and compared against lastProgress for progress updates; nothing
     * here changes it.
     */
    static long byteCount;
    long lastProgress = 0L;
    /**
     * Tag 1 sets this to a fiftieth of the page's total size, so the bar moves about every two
     * percent of the data.
     */
    private int progressStep = 1;

    /**
     * Version and download address from tag 37, compared by checkForUpdate.
     */
    private static String updateVersion;
    /**
     * Set by tag 50 from the decoded title bytes.
     */
    public static String pageTitle = null;
    private static String updateUrl;

    /**
     * Set when tag 68 or 69 adds a favourite; tag 3 then flushes favourites and rebuilds the
     * toolbar.
     */
    private static boolean favoriteAdded = false;
    /**
     * Set by tag 2 when font data arrives or the text size changes; consumed by tag 3 and tag 90.
     */
    private static boolean settingsDirty = false;

    public static String pageUrl = "";
    public static String lastMarkup = "";

    /**
     * Counts tag 18 colour commands since the last page start; the second one becomes the
     * background colour.
     */
    private static int colourCount = 0;

    public static int backgroundColour = 0xFFFFFF;

    /**
     * Computed once from the display in the constructor; tag 12 multiplies it by image size to
     * estimate the decoded bitmap cost.
     */
    private int bytesPerPixel = 0;

    int loadStage = 0; // 0 until the first partial repaint, 1 after it, 2 once an image has arrived

    /**
     * Title of the page being left, carried onto the start page by showStartPage.
     */
    private static String previousPageTitle = null;

    /**
     * Saved by showStartPage; when the next root panel arrives in tag 28, a nonzero value switches
     * the canvas to view mode 2 and is cleared.
     */
    static byte pendingViewMode = 0;
    /**
     * A free-memory snapshot; tag 12 refreshes it only when an image looks too large for it.
     */
    private static long freeMemory = 0L;

    /**
     * Start-page tab last shown, 2 by default; passed to Connection.cancelRequest when
     * readCommands ends with a reconnect.
     */
    public static byte lastTab = 2;
    /**
     * Address offered to the user, set by tag 30 and by checkForUpdate just before their dialogs
     * are created.
     */
    static String browserUrl = null;
    /**
     * Parsed by checkForUpdate as a one-digit major part at index 0 and a minor part starting at
     * index 2.
     */
    static String appVersion = THJava.instance.getAppProperty("MIDlet-Version");
    /**
     * Slot number the server gave with its device-info request, echoed back in the DD reply.
     */
    static int deviceSlot = 0;
    /**
     * Passed to Connection.isOutdated so that a stream belonging to an older request stops being
     * processed.
     */
    static long startTime = 0L;

    /**
     * Colour switches indexed by tag 18; emptied in the finally block, so indexes only hold within
     * one readCommands call.
     */
    private Vector palette;

    /**
     * Clip rectangle stored by saveGraphicsClip for restoreGraphicsClip.
     */
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;

    /** Tells a stream that closes on stop to end; set when the reader is closed. */
    static boolean stopRequested = false;
    /** Style argument of the search-bar menu: false, the top-level style. */
    static boolean menuStyle = false;
    /** Caches released on exit. */
    static Object imageCache;
    static Object layoutCache;
    static Object frameCache;
    /** Whether the session parses a response without showing it as a page load; never set. */
    boolean reloading = false;
    /** Device and version strings shown in the about box. */
    static final Info info = new Info();

    /** The about box strings; a null version or build is shown as unknown. */
    static final class Info {
        String model = GraphicsUtil.platformName;
        String version = appVersion;
        String build = null;
    }

    /**
     * Returns the rendering mode handed to every TextFont; it reads 0 after the tag 2 storage
     * fallback.
     */
    public static int getMode() {
        return mode;
    }

    /**
     * Sets up fonts, the page store, layouts, the byte-per-pixel estimate and a memory snapshot in
     * that order; the layouts need the text size already loaded into Settings.
     */
    public ProtocolHandler() {
        new Hashtable();

        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        store = new PageStore();

        // Layouts are only built when fonts for the saved text size are present; otherwise
        // ensureLayouts or tag 90 builds them later.
        if (THJava.hasFontsForSize(Settings.textSize)) {
            initLayouts();
        }

        // readCommands and showStartPage read the page buffer's size, so the canvas is repainted
        // here when it has none yet.
        if (THJava.instance.getCanvas().getPageBuffer() == null) {
            THJava.repaintCanvas();
        }

        bytesPerPixel = computeBytesPerPixel();

        // A single snapshot; tag 12 refreshes it only when an image's estimated size does not fit
        // below it.
        freeMemory = Runtime.getRuntime().freeMemory();

        palette = new Vector();
        palette.trimToSize();
    }

    /**
     * Line height of the plain layout for type 0, 1 or anything else; throws if initLayouts has
     * not run.
     */
    static int getLayoutSize(int type) {
        return getLayout(type, false).getLineHeight();
    }

    /**
     * A bold request builds a fresh TextFont on every call; plain requests return the shared
     * layouts, with any type other than 0 or 1 mapped to large, and return null after
     * clearLayouts.
     */
    static TextFont getLayout(int type, boolean bold) {
        if (bold) {
            return new TextFont(type, Font.STYLE_BOLD, mode);
        } else {
            switch (type) {
                case 0:
                    return smallLayout;
                case 1:
                    return mediumLayout;
                default:
                    return largeLayout;
            }
        }
    }

    /**
     * Must be called before saveGraphicsClip or restoreGraphicsClip, which both use this Graphics.
     */
    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * The stop flag is raised before the stream is closed, and inflating is switched off only
     * while the session has started a page.
     */
    public static void closeReader() {
        stopRequested = true;
        if (reader != null) {
            reader.close();
            if (THJava.session.isStarted) {
                reader.disableInflating();
            }
        }
    }

    /**
     * Replaces the shared reader and clears the stop flag; an earlier reader is not closed here,
     * so closeReader should come first when one is open.
     */
    public static InflatingInputStream openReader(InputStream in) {
        stopRequested = false;
        reader = new InflatingInputStream(in);
        return reader;
    }

    /**
     * Example: root offset 10 and canvas scrollX 5 give x 15; with y 40, left 0 and top 20 the tag
     * reads <XY,15,40,0,20,0> followed by CRLF, and it is empty when there is no page or root.
     */
    public static final String buildPositionTag() {
        if (currentPage != null) {
            Panel root = currentPage.root;
            if (root != null) {
                int x = root.getOffsetX() + THJava.instance.getCanvas().scrollX;
                int y = root.getOffsetY() + THJava.instance.getCanvas().scrollY;
                return new StringBuffer().append("<XY,").append(x).append(",").append(y).append(",").append(root.left).
                        append(",").append(root.top).append(",0>\r\n").toString();
            }
        }
        return "";
    }

    // Big-endian groups of 7 bits; the last byte is the one with the high bit set.
    private static int readVarint() {
        // Example: bytes 0x01 then 0x85 give 1, then (1 << 7) | 5 = 133; more than four full
        // groups shift the earliest bits out of the int.
        int value = 0;
        byte b;
        do {
            b = reader.readByte();
            value = value << 7 | b & 127;
        } while ((b & 128) == 0);
        return value;
    }

    /**
     * Same encoding as readVarint but with a 64-bit accumulator; used for image ids and for the
     * value tag 39 skips.
     */
    private static long readVarlong() {
        long value = 0L;
        byte b;
        do {
            b = reader.readByte();
            value = value << 7 | b & 127;
        } while ((b & 128) == 0);
        return value;
    }

    /**
     * Resets the stored text size to 1 and saves it, drops cached glyph data, reloads the size
     * table, stops the current stream and asks the server for the document again.
     */
    public static void rebuildLayouts() {
        Settings.textSize = 1;
        Settings.save();
        TextFont.clearCache();
        layoutSizes = TextFont.layoutSizes();
        closeReader();
        THJava.sendMarkup(THJava.buildDocumentTag());
    }

    /**
     * Does nothing until TextFont reports the pack of this kind complete for the size; then each
     * descriptor of that kind still flagged 0 is flagged 1 and fonts are reloaded once per
     * descriptor flipped.
     */
    private static void markPackInstalled(int textSize, byte kind) {
        if (TextFont.isFontPackComplete(kind, textSize)) {
            for (int i = 0; i < PageStore.lpkRecords.size(); ++i) {
                Descriptor descriptor;
                if ((descriptor = (Descriptor) PageStore.lpkRecords.elementAt(i)).kind == kind && descriptor.flags == 0) {
                    descriptor.flags = 1;
                    TextFont.reloadFonts();
                }
            }
        }
    }

    /**
     * Processes commands until a 0xFF tag, the request going stale, end of stream, an error, or a
     * tag that returns early; 44 returns one more than byteCount, the others byteCount. The
     * finally block always runs its cleanup, including for early returns.
     */
    public final long readCommands() {
        try {
            // Reset at the start so a flag left from an earlier call cannot end this one.
            isTerminated = false;
            int commandCount = 0;
            byte tag = 0;
            // Reply markup collected by tags 77 and 81, moved aside by tag 75, and sent in the
            // finally block.
            String pendingMarkup = "";
            // Set by tags 3, 77, 79, 80 and 90; the finally block then cancels the request for
            // lastTab instead of padding out the page.
            boolean reconnect = false;
            try {
                long startedAt = GraphicsUtil.currentTimeMillis();
                // Tag 28 sets the high half to its panel id plus one and tag 29 numbers nested
                // panels from there; example id 0 gives 65536, then 65537 for the next nested
                // panel.
                int panelId = 0;
                while ((tag = reader.readByte()) != -1 && !Connection.isOutdated(startTime)) {

                    // Progress covers only the part of the bar not yet ticked; example tick 20
                    // leaves 80, and 500 of 1000 bytes gives 40, never more than 80.
                    if (isStarted && currentPage != null && byteCount - lastProgress >= progressStep) {
                        int range = 100 - THJava.instance.progressBar.tick;
                        int percent;
                        if ((percent = (int) (byteCount * range / currentPage.totalSize)) > range) {
                            percent = range;
                        }
                        THJava.instance.setProgress(percent);
                        lastProgress = byteCount;
                    }

                    // Until the first partial repaint, counts commands and flushes after 400 of
                    // them, after 100 once 8 seconds passed, or after 50 once 16 seconds passed;
                    // example 120 commands at 9 seconds triggers it.
                    if (loadStage == 0) {
                        commandCount++;
                        long elapsed = GraphicsUtil.currentTimeMillis() - startedAt;
                        if (commandCount >= 400 || commandCount >= 100 && elapsed > 8000L || commandCount >= 50 && elapsed > 16000L) {
                            // With input locked the flush is skipped but the stage still moves to
                            // 1, so no later flush happens from this counter.
                            if (!THJava.instance.getCanvas().inputLocked) {
                                THJava.instance.getCanvas().setInUpdate(true);
                                THJava.instance.getCanvas().flushRender();
                                loadStopped = false;
                            }
                            loadStage = 1;
                        }
                    }

                    switch (tag) {
                        // Tag 0 carries a length-prefixed session key.
                        case 0: {
                            byte[] data = new byte[readVarint()];
                            reader.read(data);
                            THJava.instance.setSessionKey(data);
                            break;
                        }
                        // Tag 1 starts a new page: it stores the old page's scroll and cursor in
                        // its cache entry, resets focus, dialogs and overlays, then creates a
                        // fresh Page from three varints of which only the middle one, the total
                        // size, is kept.
                        case 1: {
                            THJava.subscribeButton = null;
                            if (!ProgressBar.visible) {
                                THJava.instance.showProgressBar();
                            }
                            // With caching on, a pooled page from showStartPage is discarded;
                            // otherwise the entry keyed by the current page id gets the old page's
                            // scrollbars and position.
                            if (THJava.pageCacheEnabled) {
                                if (CachedPage.pooled != null) {
                                    CachedPage.clearPool();
                                } else {
                                    CachedPage box;
                                    if ((box = CachedPage.find(THJava.currentPage)) != null) {
                                        box.horizontalBar = ReaderCanvas.horizontalBar;
                                        box.verticalBar = ReaderCanvas.verticalBar;
                                        if (currentPage != null) {
                                            Panel root;
                                            if ((root = currentPage.root) != null) {
                                                box.x = root.getOffsetX() + THJava.instance.getCanvas().scrollX;
                                                box.y = root.getOffsetY() + THJava.instance.getCanvas().scrollY;
                                                box.cursorX = THJava.instance.getCanvas().cursorScreenX;
                                                box.cursorY = THJava.instance.getCanvas().cursorScreenY;
                                            }
                                            // The previous page is finished only when it had a
                                            // cache entry.
                                            currentPage.finish();
                                        }
                                    }
                                }
                            }

                            THJava.clearFocusedPanel();

                            ReaderCanvas.toolbarVisibleHeight = ToolBar.barHeight;
                            THJava.instance.getCanvas().autoScroll = true;
                            isStarted = true;
                            THJava.windowState = 0;
                            THJava.popupCount = 0;
                            if (THJava.toolBar != null && pageUrl != null && !"".equals(pageUrl)) {
                                THJava.toolBar.setTitle(pageUrl);
                            }

                            ReaderCanvas.focusState = 0;
                            ReaderCanvas.focusedItem = null;
                            EventDispatcher.navigator.setLabel(Strings.get(27), 6, 1);
                            THJava.instance.getCanvas().repaint();
                            // Waits at most 20 times 50 ms, one second, for a running canvas
                            // update, then claims the update flag whether or not it finished.
                            for (int attempt = 0; attempt < 20 && THJava.instance.getCanvas().isInUpdate(); ++attempt) {
                                Thread.sleep(50L);
                            }
                            THJava.instance.getCanvas().setInUpdate(true);
                            InputField.pending = null;
                            // Only an untitled list overlay is dismissed on a new page; titled
                            // ones stay.
                            if (ReaderCanvas.overlay != null && ReaderCanvas.overlay instanceof ListScreen
                                    && !((ListScreen) ReaderCanvas.overlay).titled) {
                                ReaderCanvas.busy = false;
                                ReaderCanvas.overlay.dismiss();
                            }
                            // Leaving the start page clears the start-page field references;
                            // leaving a normal page remembers its title for showStartPage.
                            if (THJava.startPageShown) {
                                LabelItem.current = null;
                                Category.activePanel = null;
                                Category.addressField = null;
                                THJava.startPageShown = false;
                            } else if (currentPage != null) {
                                previousPageTitle = currentPage.getTitle();
                            }
                            Dialog.closeCurrent();
                            THJava.updateStatusBar();
                            store.clearPageFeeds();

                            colourCount = 0;
                            System.gc();
                            currentPage = null;

                            // Without caching the kept page is dropped here because a new page
                            // replaces it.
                            if (!THJava.pageCacheEnabled) {
                                cachedPage = null;
                            }
                            ReaderCanvas.verticalBar = null;
                            ReaderCanvas.horizontalBar = null;

                            // First and third values are read only to keep the stream aligned.
                            readVarint();
                            int totalSize = readVarint();
                            readVarint();

                            currentPage = new Page((byte) 0);
                            if (THJava.extraMenuEnabled) {
                                currentPage.responseLength = Connection.lastBytes;
                            }
                            currentPage.totalSize = totalSize;
                            // Example total size 10000 gives a step of 200 bytes.
                            progressStep = totalSize / 50;
                            ReaderCanvas.cachedWidth = THJava.instance.getCanvas().canvasWidth;

                            loadStage = 0;
                            ReaderCanvas.clearSplash();

                            Connection.pendingStart = true;
                            THJava.instance.getCanvas().resetScroll();
                            InputField.pending = null;
                            ReaderCanvas.focusedItem = null;
                            break;
                        }
                        // Tag 2 gives a text size, a font-pack kind and a font id; a nonzero id is
                        // followed by font data that is stored in its own record store, and the
                        // text size is recorded afterwards.
                        case 2: {
                            int textSize = readVarint();
                            byte layout = (byte) readVarint();

                            int fontId;
                            if ((fontId = readVarint()) != 0) {
                                settingsDirty = true;
                                int length;
                                byte[] fontData = new byte[length = readVarint()];
                                reader.read(fontData);

                                RecordStore recordStore = null;
                                String storeName;
                                // Example: kind 0 with id 7 uses store FontData7, kind 3 with id 7
                                // uses FontDatalpk37.
                                if (layout == 0) {
                                    storeName = "FontData" + fontId;
                                } else {
                                    storeName = "FontDatalpk" + layout + "" + fontId;
                                }

                                try {
                                    // The old store is deleted first so the new data becomes its
                                    // only record; a missing store just throws and is ignored.
                                    RecordStore.deleteRecordStore(storeName);
                                } catch (Exception e) {
                                }

                                try {
                                    recordStore = RecordStore.openRecordStore(storeName, true);
                                    recordStore.addRecord(fontData, 0, length);
                                    if (layout > 0) {
                                        markPackInstalled(textSize, layout);
                                    }
                                } catch (RecordStoreFullException e) {
                                    // When the store is full, other stores are cleared and the
                                    // write is tried once more.
                                    try {
                                        if (recordStore != null) {
                                            recordStore.closeRecordStore();
                                        }
                                        recordStore = null;
                                    } catch (Exception e1) {
                                    }

                                    // free the stored data of this text size and try once more
                                    TextFont.deleteOtherFontStores(textSize);
                                    try {
                                        recordStore = RecordStore.openRecordStore(storeName, true);
                                        recordStore.addRecord(fontData, 0, length);
                                        if (layout > 0) {
                                            markPackInstalled(textSize, layout);
                                        }
                                    } catch (Exception e1) {
                                        if (recordStore != null) {
                                            recordStore.closeRecordStore();
                                        }
                                        // If the retry also finds storage full at text size 1
                                        // while fonts are rendered in mode 1, mode 0 is chosen,
                                        // the layout flag is set, all font stores are deleted,
                                        // layouts are rebuilt and the session is stopped.
                                        if (e1 instanceof RecordStoreFullException && textSize == 1 && mode != 0) {
                                            mode = 0;
                                            Settings.layoutFlags |= 16;
                                            TextFont.deleteOtherFontStores(-1);
                                            rebuildLayouts();
                                            isTerminated = true;
                                            isStarted = false;
                                        }
                                        // A pack that still cannot be stored is removed so it is
                                        // not treated as installed.
                                        if (layout > 0) {
                                            TextFont.removeFontPack(layout);
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any other storage error rebuilds layouts and stops; a fixed
                                    // fallback title is set first when no earlier page title
                                    // exists, and the break skips recording the text size.
                                    if (previousPageTitle == null) {
                                        previousPageTitle = "www.google.com";
                                    }
                                    rebuildLayouts();
                                    isTerminated = true;
                                    isStarted = false;
                                    break;
                                }

                                // Closing happens after either path; a store that failed during
                                // the retry is already closed there and set to null only on the
                                // full-store path.
                                try {
                                    if (recordStore != null) {
                                        recordStore.closeRecordStore();
                                    }
                                } catch (Exception e) {
                                }
                            } else if (Settings.textSize != textSize) {
                                settingsDirty = true;
                            }

                            Settings.textSize = (byte) textSize;
                            break;
                        }
                        // Tag 3 gives a page's title, address and icon and records them in
                        // history; when favourites or settings changed, the toolbar is rebuilt
                        // first.
                        case 3: {
                            if (favoriteAdded || settingsDirty) {
                                if (favoriteAdded) {
                                    Settings.favoritesReceived = true;
                                    store.flushFavorites();
                                }

                                favoriteAdded = false;
                                settingsDirty = false;
                                THJava.toolBar = new ToolBar(THJava.instance.getCanvas().canvasWidth);
                                ReaderCanvas canvas = THJava.instance.getCanvas();
                                // Example: bar height 20, scrollY 15 and panOffsetY 5 leave 10
                                // pixels of toolbar visible.
                                ReaderCanvas.toolbarVisibleHeight = ToolBar.barHeight - (-canvas.panOffsetY + canvas.scrollY);
                                ProgressBar.labelWidth = 0;
                                // On the start page the three fields are read only to keep the
                                // stream aligned, nothing goes into history, and the request is
                                // reconnected.
                                if (THJava.startPageShown) {
                                    byte[] skippedTitle = new byte[readVarint()];
                                    reader.read(skippedTitle);
                                    byte[] skippedUrl = new byte[readVarint()];
                                    reader.read(skippedUrl);

                                    int bodyLength;
                                    if ((bodyLength = readVarint()) > 0) {
                                        byte[] skippedBody = new byte[bodyLength];
                                        reader.read(skippedBody);
                                    }
                                    reconnect = true;
                                    if (currentPage != null) {
                                        currentPage.setViewport(-canvas.panOffsetX, -canvas.panOffsetY, canvas.pageWidth,
                                                canvas.pageHeight);
                                    }

                                    if (!THJava.pageCacheEnabled) {
                                        cachedPage = null;
                                        cachedHorizontalBar = null;
                                        cachedVerticalBar = null;
                                    }
                                    break;
                                }
                            }

                            byte[] titleData = new byte[readVarint()];
                            reader.read(titleData);

                            if (currentPage != null) {
                                currentPage.setTitle(TextFont.decodeString(titleData));
                            }
                            int urlLength;
                            byte[] urlData;
                            // An empty address falls back to the title bytes.
                            if ((urlLength = readVarint()) > 0) {
                                urlData = new byte[urlLength];
                                reader.read(urlData);
                            } else {
                                urlData = titleData;
                            }
                            if (currentPage != null) {
                                currentPage.setUrl(TextFont.decodeString(urlData));
                            }
                            int bodyLength = readVarint();
                            byte[] bodyData = null;
                            if (bodyLength > 0) {
                                bodyData = new byte[bodyLength];
                                reader.read(bodyData);
                            }

                            if (currentPage != null) {
                                currentPage.iconData = bodyData;
                            }

                            // The history entry also stores pageUrl from this handler alongside
                            // the decoded title, address and icon.
                            store.addHistory(TextFont.decodeString(titleData), TextFont.decodeString(urlData), pageUrl, bodyData);
                            if (THJava.toolBar != null) {
                                THJava.toolBar.setTitle("");
                            }
                            break;
                        }
                        // Tag 4 adds an input field of kind 4; example a raw x of 21 becomes 11,
                        // added to the panel's left edge, and the fifth varint is ignored.
                        case 4: {
                            int x = currentPage.current.left + (readVarint() + 1 >> 1);
                            int y = currentPage.current.top + (readVarint() + 1 >> 1) + (currentPage.current.layoutMode == 0 ? ToolBar.barHeight : 0);
                            int width = readVarint() + 1 >> 1;
                            int height = readVarint() + 1 >> 1;
                            readVarint();
                            int options = readVarint();
                            int length;
                            if ((length = readVarint()) >= 0) {
                                byte[] text = new byte[length];
                                reader.read(text);
                                InputField field = new InputField(x, y, width, height, 4, text, currentPage.current, options);
                                currentPage.add(field);
                            }
                            break;
                        }
                        // Tag 5 has the same layout as tag 4 but creates a field of kind 5.
                        case 5: {
                            int x = currentPage.current.left + (readVarint() + 1 >> 1);
                            int y = currentPage.current.top + (readVarint() + 1 >> 1) + (currentPage.current.layoutMode == 0 ? ToolBar.barHeight : 0);
                            int width = readVarint() + 1 >> 1;
                            int height = readVarint() + 1 >> 1;
                            readVarint();
                            int options = readVarint();
                            int length;
                            if ((length = readVarint()) >= 0) {
                                byte[] text = new byte[length];
                                reader.read(text);
                                InputField field = new InputField(x, y, width, height, 5, text, currentPage.current, options);
                                currentPage.add(field);
                            }
                            break;
                        }
                        // Tag 6 adds a multiline field; its length counts two trailing bytes that
                        // are not part of the text.
                        case 6: {
                            int x = currentPage.current.left + (readVarint() + 1 >> 1);
                            int y = currentPage.current.top + (readVarint() + 1 >> 1) + (currentPage.current.layoutMode == 0 ? ToolBar.barHeight : 0);
                            int width = readVarint() + 1 >> 1;
                            int height = readVarint() + 1 >> 1;
                            int options = readVarint();
                            int length;
                            if ((length = readVarint()) >= 2) {
                                byte[] text = new byte[length - 2];
                                reader.readFully(text, length - 2);
                                InputField field;
                                (field = new InputField(x, y, width, height, 4, text, currentPage.current, options)).multiline = true;
                                currentPage.add(field);
                            }

                            // The two trailing bytes are skipped whether or not a field was
                            // created.
                            reader.skip(2);
                            break;
                        }
                        // Tag 7 combines two strings into one run with state 4; the trailing
                        // varint is read only when both strings are non-empty.
                        case 7: {
                            int x = currentPage.current.left + (readVarint() + 1 >> 1);
                            int y = currentPage.current.top + (readVarint() + 1 >> 1) + (currentPage.current.layoutMode == 0 ? ToolBar.barHeight : 0);
                            int fontIndex = readVarint();
                            int firstLength;
                            if ((firstLength = readVarint()) != 0) {
                                byte[] first = new byte[firstLength];
                                reader.read(first);
                                int secondLength;
                                if ((secondLength = readVarint()) != 0) {
                                    byte[] second = new byte[secondLength];
                                    reader.read(second);
                                    // both parts joined with a zero byte between them
                                    byte[] joined = new byte[firstLength + secondLength + 1];
                                    System.arraycopy(first, 0, joined, 0, firstLength);
                                    joined[firstLength] = 0;
                                    System.arraycopy(second, 0, joined, firstLength + 1, secondLength);
                                    readVarint();
                                    TextRun run;
                                    (run = new TextRun(x, y, joined, currentPage.current, (byte) fontIndex)).state = 4;
                                    currentPage.add(run);
                                }
                            }
                            break;
                        }
                        // Tag 8 adds a plain text run using the given font index.
                        case 8: {
                            int x = currentPage.current.left + (readVarint() + 1 >> 1);
                            int y = currentPage.current.top + (readVarint() + 1 >> 1) + (currentPage.current.layoutMode == 0 ? ToolBar.barHeight : 0);
                            int fontIndex = readVarint();
                            int length;
                            if ((length = readVarint()) != 0) {
                                byte[] data = new byte[length];
                                reader.read(data);
                                TextRun run = new TextRun(x, y, data, currentPage.current, (byte) fontIndex);
                                currentPage.add(run);
                            }
                            break;
                        }
                        // Tags 9, 10 and 89 add a text run; 89 has one extra ignored varint, 9
                        // marks the run as the subscribe button with state 3, and 10 and 89 give
                        // state 1.
                        case 9:
                        case 10:
                        case 89: {
                            int x = currentPage.current.left + (readVarint() + 1 >> 1);
                            int y = currentPage.current.top + (readVarint() + 1 >> 1) + (currentPage.current.layoutMode == 0 ? ToolBar.barHeight : 0);
                            if (tag == 89) {
                                readVarint();
                            }

                            byte fontIndex = (byte) readVarint();
                            int length;
                            if ((length = readVarint()) != 0) {
                                byte[] data = new byte[length];
                                reader.read(data);
                                TextRun run = new TextRun(x, y, data, currentPage.current, fontIndex);
                                if (tag != 10 && tag != 89) {
                                    if (tag == 9) {
                                        THJava.subscribeButton = run;
                                        run.state = 3;
                                    }
                                } else {
                                    run.state = 1;
                                }

                                currentPage.add(run);
                                // Also runs for tags 10 and 89 when an earlier tag 9 on this page
                                // set the button; when the store finds the feed already present,
                                // the button is emptied and given state 0.
                                if (THJava.subscribeButton != null) {
                                    store.markFeedRead(currentPage.getUrl());
                                    if (!store.missingFeed) {
                                        THJava.subscribeButton.text = TextFont.encode("");
                                        THJava.subscribeButton.state = 0;
                                    }
                                }
                            }
                            break;
                        }
                        // Tag 11 switches the stream to inflating and starts its own thread; a
                        // failure leaves the stream as it was.
                        case 11:
                            try {
                                reader.enableInflating();
                                new Thread(reader).start();
                            } catch (Exception e) {
                            }
                            break;
                        // Tag 12 carries image data: the first image forces a partial repaint,
                        // then two ignored varints, width, height, a long id and the data follow.
                        case 12: {
                            if (loadStage < 2) {
                                loadStage = 2;
                                if (!THJava.instance.getCanvas().inputLocked) {
                                    THJava.instance.getCanvas().setInUpdate(true);
                                    THJava.instance.getCanvas().flushRender();
                                    loadStopped = false;
                                }
                            }

                            readVarint();
                            readVarint();
                            short width = (short) readVarint();
                            short height = (short) readVarint();
                            long imageId = readVarlong();
                            int length;
                            if ((length = readVarint()) > 0) {
                                byte[] data = null;
                                // On a read error or out-of-memory the rest of the data is skipped
                                // before rethrowing, so the stream stays aligned for whoever reads
                                // on.
                                try {
                                    data = new byte[length];
                                    reader.read(data);
                                } catch (IOException e) {
                                    reader.skip(length);
                                    throw e;
                                } catch (OutOfMemoryError e) {
                                    THJava.releaseMemory(THJava.memoryReserve, null);
                                    reader.skip(length);
                                    throw e;
                                } catch (Exception e) {
                                }
                                Image image = null;

                                // decode right away only if the bitmap fits and the data is close to its raw size
                                int required;
                                // Example: a 100 by 50 image at 4 bytes per pixel needs 20000;
                                // with 19950 bytes of data it is decoded now, with 5000 it is kept
                                // as bytes for later.
                                if ((required = width * height * bytesPerPixel) < freeMemory) {
                                    if (required - length < 100) {
                                        image = ImageItem.loadImageFromBytes(data);
                                    }
                                } else {
                                    // Only an image that does not fit refreshes the memory
                                    // snapshot, so the next image is judged against a current
                                    // value.
                                    freeMemory = Runtime.getRuntime().freeMemory();
                                }

                                ImageData imageData;
                                if (image != null) {
                                    if (Math.abs(image.getWidth() - width) <= 1) {
                                        Math.abs(image.getHeight() - height);
                                    }
                                    imageData = new ImageData(image, imageId);
                                } else {
                                    imageData = new ImageData(data, imageId, width, height);
                                }
                                // "PNG" signature
                                if (data != null && length > 4 && data[1] == 80 && data[2] == 78 && data[3] == 71) {
                                    imageData.transparent = true;
                                }

                                currentPage.add(imageData);
                            }
                            break;
                        }
                        // Tags 13 and 15 place a previously sent image by id; 15 has an ignored
                        // varint, gives state 1 and hides the image when its flag is nonzero.
                        case 13:
                        case 15: {
                            long imageId = readVarlong();
                            int x = currentPage.current.left + (readVarint() + 1 >> 1);
                            int y = currentPage.current.top + (readVarint() + 1 >> 1) + (currentPage.current.layoutMode == 0 ? ToolBar.barHeight : 0);
                            if (tag == 15) {
                                readVarint();
                            }
                            ImageItem item = new ImageItem(x, y, imageId, currentPage.current);

                            if (tag == 15) {
                                item.state = 1;
                                if (readVarint() != 0) {
                                    item.hidden = true;
                                }
                            }

                            currentPage.add(item);
                            break;
                        }
                        // Tag 14 places an image by id with an explicit size and tiles it.
                        case 14: {
                            long imageId = readVarlong();
                            int x = currentPage.current.left + (readVarint() + 1 >> 1);
                            int y = currentPage.current.top + (readVarint() + 1 >> 1) + (currentPage.current.layoutMode == 0 ? ToolBar.barHeight : 0);
                            int width = readVarint() + 1 >> 1;
                            int height = readVarint() + 1 >> 1;
                            ImageItem item;
                            (item = new ImageItem(x, y, imageId, currentPage.current)).setWidth(width);
                            item.setHeight(height);
                            item.tiled = true;
                            currentPage.add(item);
                            break;
                        }
                        // Tag 16 ends the page: the total height gets the soft-key bar added and
                        // the call returns.
                        case 16:
                            if (currentPage != null) {
                                currentPage.setTotalHeight(currentPage.contentHeight + SoftKeys.barHeight);
                            }
                            System.gc();
                            return byteCount;
                        // Tag 17 sets the window state and popup count that tag 1 and
                        // showStartPage reset and use for cache keys.
                        case 17:
                            THJava.windowState = readVarint();
                            THJava.popupCount = readVarint();
                            break;
                        // Tag 18 selects a colour; a known index reuses the palette entry and
                        // reads no colour, while a new index reads a 24-bit colour and appends it,
                        // so new colours must arrive numbered in order.
                        case 18: {
                            int index;
                            ColorSwitch painter;
                            if ((index = readVarint()) < palette.size()) {
                                painter = (ColorSwitch) palette.elementAt(index);
                            } else {
                                painter = new ColorSwitch(readVarint() & 0xFFFFFF);
                                palette.addElement(painter);
                            }

                            ++colourCount;
                            currentPage.add(painter);

                            // The second colour of a page is taken as its background colour.
                            if (colourCount == 2) {
                                backgroundColour = painter.color;
                            }
                            break;
                        }
                        // Tag 19 chooses a font size from a halved value; example sizes 8, 10 and
                        // 12 map 12 or more to large, exactly 10 to medium and anything else, such
                        // as 11, to small.
                        case 19: {
                            int size = readVarint() + 1 >> 1;
                            readVarint();
                            if (size >= layoutSizes[2]) {
                                currentLayout = largeLayout;
                                currentPage.add(largeFontSwitch);
                            } else if (size == layoutSizes[1]) {
                                currentLayout = mediumLayout;
                                currentPage.add(mediumFontSwitch);
                            } else {
                                currentLayout = smallLayout;
                                currentPage.add(smallFontSwitch);
                            }
                            break;
                        }
                        // Tag 20 adds a filled rectangle; tag 86 makes the same shape with kind 2
                        // and stores it only as an auto-scroll area.
                        case 20:
                        case 86: {
                            int x = currentPage.current.left + (readVarint() + 1 >> 1);
                            int y = currentPage.current.top + (readVarint() + 1 >> 1) + (currentPage.current.layoutMode == 0 ? ToolBar.barHeight : 0);
                            int width = readVarint() + 1 >> 1;
                            int height = readVarint() + 1 >> 1;
                            Shape shape = new Shape(x, y, width, height, currentPage.current);
                            if (tag == 20) {
                                currentPage.add(shape);
                            } else {
                                shape.kind = 2;
                                currentPage.autoScrollAreas.addElement(shape);
                            }
                            break;
                        }
                        // Tag 21 carries a region name, and the host is switched to it whether or
                        // not it differs from the saved region.
                        case 21: {
                            byte[] data = new byte[readVarint()];
                            reader.read(data);
                            String region;
                            if ((region = TextFont.decodeString(data)) != null && !region.equals(Settings.region)) {
                                try {
                                    ((StreamConnection) null).close();
                                } catch (Exception e) {
                                }
                            }
                            Connection.switchHost(region);
                            break;
                        }
                        // Tag 23 adds a push button; unlike most tags its values are halved
                        // rounding down, so 21 becomes 10.
                        case 23: {
                            int x = currentPage.current.left + (readVarint() >> 1);
                            int y = currentPage.current.top + (readVarint() >> 1) + (currentPage.current.layoutMode == 0 ? ToolBar.barHeight : 0);
                            int width = readVarint() >> 1;
                            int height = readVarint() >> 1;
                            readVarint();
                            int length;
                            if ((length = readVarint()) != 0) {
                                byte[] data = new byte[length];
                                reader.read(data);
                                PushButton button = new PushButton(x, y, width, height, data, currentPage.current);
                                currentPage.add(button);
                            }
                            break;
                        }
                        // Tag 24 adds a single-choice list; the selected value is one-based and
                        // becomes zero-based, and empty item data is allowed.
                        case 24: {
                            int x = currentPage.current.left + (readVarint() + 1 >> 1);
                            int y = currentPage.current.top + (readVarint() + 1 >> 1) + (currentPage.current.layoutMode == 0 ? ToolBar.barHeight : 0);
                            int width = readVarint() + 1 >> 1;
                            int height = readVarint() + 1 >> 1;
                            readVarint();
                            short selected = (short) readVarint();
                            int length;
                            byte[] data = new byte[length = readVarint()];
                            if (length > 0) {
                                reader.read(data);
                            }
                            SelectField list = new SelectField(x, y, width, height, data, selected - 1, currentPage.current, false);
                            currentPage.add(list);
                            break;
                        }
                        // Tag 25 adds a list whose selected value is used as is and whose last
                        // flag is true; it has no ignored varint.
                        case 25: {
                            int x = currentPage.current.left + (readVarint() + 1 >> 1);
                            int y = currentPage.current.top + (readVarint() + 1 >> 1) + (currentPage.current.layoutMode == 0 ? ToolBar.barHeight : 0);
                            int width = readVarint() + 1 >> 1;
                            int height = readVarint() + 1 >> 1;
                            short selected = (short) readVarint();
                            byte[] data = new byte[readVarint()];
                            reader.read(data);
                            SelectField list = new SelectField(x, y, width, height, data, selected, currentPage.current, true);
                            currentPage.add(list);
                            break;
                        }
                        // Tag 26 sends the label before the position; the box is drawn two pixels
                        // higher and is checked when the value is 1.
                        case 26: {
                            byte[] label = new byte[readVarint()];
                            reader.read(label);
                            int x = currentPage.current.left + (readVarint() >> 1);
                            int y = currentPage.current.top + (readVarint() >> 1) + (currentPage.current.layoutMode == 0 ? ToolBar.barHeight : 0);
                            CheckBox box = new CheckBox(x, y - 2, label, readVarint() == 1, currentPage.current, true);
                            currentPage.add(box);
                            break;
                        }
                        // Tag 27 is a radio button; it is also kept in the page's radio list so
                        // the group can be found later.
                        case 27: {
                            byte[] label = new byte[readVarint()];
                            reader.read(label);
                            int x = currentPage.current.left + (readVarint() >> 1);
                            int y = currentPage.current.top + (readVarint() >> 1) + (currentPage.current.layoutMode == 0 ? ToolBar.barHeight : 0);
                            CheckBox box = new CheckBox(x, y - 2, label, readVarint() == 1, currentPage.current, false);
                            currentPage.radioButtons.addElement(box);
                            currentPage.add(box);
                            break;
                        }
                        // Tag 28 declares a panel with its own id and parent id, and resets panel
                        // numbering for tag 29 to start above this id.
                        case 28: {
                            int id = readVarint();
                            int x = readVarint() + 1 >> 1;
                            int y = readVarint() + 1 >> 1;
                            int width = readVarint() + 1 >> 1;
                            int height = readVarint() + 1 >> 1;
                            int pageWidth = readVarint() + 1 >> 1;
                            int pageHeight = readVarint() + 1 >> 1;
                            int parentId = readVarint();
                            panelId = 0 | id + 1 << 16;
                            // A root panel sets the page content size with room for the toolbar,
                            // recomputes zoom and full width, takes the page buffer size as its
                            // own, restores a saved view mode and rebuilds the page.
                            if (parentId == 0) {
                                if (true == THJava.isPageListOpen) {
                                    EventDispatcher.setCurrent(null);
                                    EventDispatcher.navigator.setLabel(Strings.get(19), 1, 0);
                                }

                                THJava.scheduleSoftKeysHide();
                                pageHeight += ToolBar.barHeight;
                                currentPage.contentWidth = pageWidth;
                                currentPage.contentHeight = pageHeight;

                                THJava.instance.getCanvas().updateZoom();
                                // Example: page width 480 with zoomDen 1 and zoomNum 2 gives a
                                // full width of 240.
                                ReaderCanvas.fullWidth = pageWidth * ReaderCanvas.zoomDen / ReaderCanvas.zoomNum;
                                width = THJava.instance.getCanvas().getPageBuffer().getWidth();
                                height = THJava.instance.getCanvas().getPageBuffer().getHeight();
                                if (pendingViewMode != 0) {
                                    THJava.instance.getCanvas().setViewMode(2);
                                    pendingViewMode = 0;
                                }
                                if (currentPage != null) {
                                    currentPage.rebuild();
                                }
                            } else {
                                Panel parent;
                                // A child panel is offset by its parent's position plus the
                                // toolbar height; an unknown parent leaves the position unchanged.
                                if ((parent = currentPage.findPanel(parentId)) != null) {
                                    x += parent.left;
                                    y += parent.top + ToolBar.barHeight;
                                }
                            }
                            Panel panel;
                            (panel = new Panel(id, x, y, width, height, pageWidth, pageHeight, parentId)).state = 1;
                            currentPage.add(panel);
                            break;
                        }
                        // Tag 29 with 0 returns to the parent panel; otherwise it opens a nested
                        // panel that becomes current, so following coordinates are relative to it
                        // until the matching 0.
                        case 29: {
                            if (readVarint() == 0) {
                                currentPage.current = currentPage.current.getParent();
                                break;
                            }
                            int x = currentPage.current.left + (readVarint() + 1 >> 1);
                            int y = currentPage.current.top + (readVarint() + 1 >> 1) + (currentPage.current.layoutMode == 0 ? ToolBar.barHeight : 0);
                            int width = readVarint() + 1 >> 1;
                            int height = readVarint() + 1 >> 1;
                            int pageWidth = readVarint() + 1 >> 1;
                            int pageHeight = readVarint() + 1 >> 1;

                            Panel panel;
                            (panel = new Panel(panelId++, x, y, width, height, pageWidth, pageHeight, currentPage.current.layoutMode + 1)).state = 1;
                            currentPage.current.addChild(panel);
                            currentPage.current.addSubPanel(panel);
                            panel.setParent(currentPage.current);

                            currentPage.current = panel;
                            break;
                        }
                        // Tag 30 carries an address and an extra string that is decoded and
                        // dropped; a non-empty address is stored and offered in a dialog.
                        case 30: {
                            byte[] urlData = new byte[readVarint()];
                            reader.read(urlData);
                            String url = TextFont.decodeString(urlData);

                            int extraLength;
                            if ((extraLength = readVarint()) > 0) {
                                byte[] extra = new byte[extraLength];
                                reader.read(extra);
                                TextFont.decodeString(extra);
                            }

                            if (url.length() > 0) {
                                browserUrl = url;
                                Dialog.create(Strings.get(58),
                                        new StringBuffer().append(Strings.get(218)).append(": ").append(browserUrl).append("\n")
                                                .append(Strings.get(100)).toString(), 3, 109, 0).title = Strings.get(222);
                            }
                            break;
                        }
                        // Tag 31 scrolls only when the point lies inside the root's minimum size;
                        // example min height 1000 and canvas height 300 turn y 900 into 700.
                        case 31: {
                            int x = readVarint() + 1 >> 1;
                            int y = readVarint() + 1 >> 1;
                            if (currentPage.root != null && x <= currentPage.root.minWidth && y <= currentPage.root.minHeight) {
                                if (y > currentPage.root.minHeight - THJava.instance.getCanvas().canvasHeight) {
                                    y = currentPage.root.minHeight - THJava.instance.getCanvas().canvasHeight;
                                }

                                THJava.instance.getCanvas().scrollTo(x, y);
                            }
                            break;
                        }
                        // Tag 32 replaces the user agent with the decoded string.
                        case 32: {
                            byte[] data = new byte[readVarint()];
                            reader.read(data);
                            Settings.setUserAgent(TextFont.decodeString(data));
                            break;
                        }
                        // Tag 33 shows a message and ends the call: kinds 0, 1, 5 and 6 use a
                        // dialog, and any other kind builds a form of kind plus six, with kind 3
                        // reading one extra varint.
                        case 33: {
                            int kind = readVarint();
                            byte[] data = new byte[readVarint()];
                            reader.read(data);
                            ReaderCanvas.busy = false;
                            if (kind != 0 && kind != 1 && kind != 5 && kind != 6) {
                                if (kind == 3) {
                                    readVarint();
                                }

                                ReaderCanvas.showScreen(new FormBuilder(kind + 6, data, null).build());
                            } else {
                                String message = TextFont.decodeString(data);
                                if (kind == 5) {
                                    message = new StringBuffer().append(message).append(Strings.get(88)).toString();
                                }

                                // Kind 0 uses dialog type 1 and the others type 3; kind 6 gets no
                                // left command, and kind 5 has its text extended and its own
                                // title.
                                Dialog dialog = Dialog.create(Strings.get(58), message, kind == 0 ? 1 : 3, kind == 6 ? 0 : 114, 115);
                                if (kind == 5) {
                                    dialog.title = Strings.get(89);
                                }
                            }
                            return byteCount;
                        }
                        // Tag 34 with text asks the user to confirm while the request is current;
                        // with no text it stops the session and runs command 107 directly, unless
                        // the connection has already finished.
                        case 34: {
                            int length;
                            if ((length = readVarint()) > 0) {
                                byte[] data = new byte[length];
                                reader.read(data);
                                if (!Connection.finished && !Connection.isOutdated(startTime)) {
                                    Dialog.create(Strings.get(58), new StringBuffer().append(
                                            TextFont.decodeString(data)).append(Strings.get(216)).
                                            toString(), 3, 107, 108).title = Strings.get(222);
                                }
                            } else if (!Connection.finished) {
                                isTerminated = true;
                                THJava.instance.handleCommand(107);
                            }
                            return byteCount;
                        }
                        // Tag 35 marks the connection finished and sends the NT reply once, only
                        // while it is not already finished and still current.
                        case 35:
                            if (!Connection.finished && !Connection.isOutdated(startTime)) {
                                Connection.finished = true;
                                isTerminated = true;
                                THJava.sendMarkup("<NT>\r\n");
                            }
                            return byteCount;
                        // Tag 36 sets the report target from the decoded data, then the page
                        // title, then pageUrl; a read failure just leaves the data empty.
                        case 36:
                            if (THJava.session != null) {
                                int length = -1;
                                byte[] data = null;

                                try {
                                    if ((length = readVarint()) > 0) {
                                        data = new byte[length];
                                        reader.read(data);
                                    }
                                } catch (Exception e) {
                                }

                                String target = "";
                                if (length > 0) {
                                    target = TextFont.decodeString(data);
                                } else if (currentPage != null) {
                                    target = currentPage.getTitle();
                                }

                                if (target == null) {
                                    target = pageUrl;
                                }

                                Connection.target = Connection.wrapUrl(target);
                                Connection.busy = false;
                                FormBuilder.dialogKind = 2;
                                // After an interruption from tag 73 with at most three bytes of
                                // data, a two-choice dialog is shown instead of the report form.
                                if (Connection.interrupted && (data == null || data.length <= 3)) {
                                    Dialog.create(Strings.get(126), Strings.get(134), Strings.get(19), 118,
                                            Strings.get(20), 120).closeOnLeft = false;
                                    break;
                                }
                                FormBuilder.showReportForm();
                            }
                            break;
                        // Tag 37 gives the newest version and its download address, then checks
                        // them against the running version.
                        case 37: {
                            byte[] versionData = new byte[readVarint()];
                            reader.read(versionData);

                            byte[] urlData = new byte[readVarint()];
                            reader.read(urlData);
                            updateVersion = TextFont.decodeString(versionData);
                            updateUrl = TextFont.decodeString(urlData);

                            checkForUpdate();
                            break;
                        }
                        // Tag 38 sets the current and highest page ids used as cache keys by tag 1
                        // and showStartPage.
                        case 38:
                            THJava.currentPage = readVarint();
                            THJava.highestPage = readVarint();
                            break;
                        // Tag 39's long value is read only to keep the stream aligned.
                        case 39:
                            readVarlong();
                            break;
                        // Tag 40 opens the decoded link on the platform, shows an error if that
                        // fails, and ends the call.
                        case 40: {
                            int length;
                            if ((length = readVarint()) > 0) {
                                byte[] data = new byte[length];
                                reader.read(data);

                                String link = TextFont.decodeString(data);
                                try {
                                    THJava.instance.platformRequest(HandlerUI.QueryTheUrl(link));
                                } catch (Exception e) {
                                    Connection.showError(Strings.get(52), "This device does not support the mailto link");
                                }
                            }
                            return byteCount;
                        }
                        // Tag 41 ends a compressed section: inflating finishes and switches off,
                        // then three bytes are skipped when eight or more bits were buffered and
                        // four otherwise.
                        case 41:
                            try {
                                int bitCount = reader.bitCount;
                                reader.finish();
                                reader.disableInflating();
                                if (bitCount >= 8) {
                                    reader.skip(3);
                                } else {
                                    reader.skip(4);
                                }
                            } catch (Exception e) {
                            }
                            break;
                        // Tag 42 carries a media address after four ignored values; only action 1
                        // opens it on the platform.
                        case 42: {
                            int action = readVarint();
                            readVarint();
                            readVarint();
                            readVarint();
                            readVarint();
                            byte[] data = new byte[readVarint()];
                            reader.read(data);
                            String mediaUrl = TextFont.decodeString(data);
                            if (action == 1) {
                                try {
                                    THJava.instance.platformRequest(HandlerUI.QueryTheUrl(mediaUrl));
                                } catch (Exception e) {
                                    Connection.showError(Strings.get(52),
                                            new StringBuffer().append("Failed to open media url = ").append(mediaUrl).toString());
                                }
                            }
                            break;
                        }
                        // Tag 43 adds a feed for this page; with no name the page address or an
                        // empty string is used.
                        case 43: {
                            byte[] urlData = null;
                            int length;
                            if ((length = readVarint()) > 0) {
                                urlData = new byte[length];
                                reader.read(urlData);
                            }

                            String name;
                            if ((length = readVarint()) > 0) {
                                byte[] nameData = new byte[length];
                                reader.read(nameData);
                                name = TextFont.decodeString(nameData);
                            } else if ((name = currentPage.getUrl()) == null) {
                                name = "";
                            }

                            // Example: a 30-character name becomes its first 22 characters plus
                            // three dots, 25 in all.
                            if (name.length() > 25) {
                                name = new StringBuffer().append(name.substring(0, 22)).append("...").toString();
                            }

                            store.addPageFeed(name, TextFont.decodeString(urlData));
                            break;
                        }
                        // Tag 44 ends the call with one more than the byte count.
                        case 44:
                            return byteCount + 1L;
                        // Tag 47 is read and dropped: five varints and a length-prefixed block.
                        case 47: {
                            readVarint();
                            readVarint();
                            readVarint();
                            readVarint();
                            readVarint();
                            int length;
                            if ((length = readVarint()) >= 0) {
                                byte[] data = new byte[length];
                                reader.read(data);
                            }
                            break;
                        }
                        case 50: {
                            byte[] data = new byte[readVarint()];
                            reader.read(data);
                            pageTitle = TextFont.decodeString(data);
                            break;
                        }
                        // Tag 68 has one extra leading string that is read and dropped, then it is
                        // handled exactly like tag 69.
                        case 68: {
                            byte[] skipped = new byte[readVarint()];
                            reader.read(skipped);
                        }
                        // falls through
                        case 69: {
                            // Tag 69 adds a favourite from title, address and optional image; an
                            // empty address uses the title bytes, and tag 3 later flushes the
                            // list.
                            byte[] titleData = new byte[readVarint()];
                            reader.read(titleData);
                            int length;
                            byte[] urlData;
                            if ((length = readVarint()) > 0) {
                                urlData = new byte[length];
                                reader.read(urlData);
                            } else {
                                urlData = titleData;
                            }

                            int imageLength = readVarint();
                            byte[] imageData = null;
                            if (imageLength > 0) {
                                imageData = new byte[imageLength];
                                reader.read(imageData);
                            }

                            store.addFavorite(TextFont.decodeString(urlData), TextFont.decodeString(titleData), imageData);
                            favoriteAdded = true;
                            break;
                        }
                        // Tag 70 gives a count of name and status pairs applied to stored feeds.
                        case 70: {
                            int count = readVarint();
                            while (count-- > 0) {
                                byte[] nameData = new byte[readVarint()];
                                reader.read(nameData);
                                int status = readVarint();
                                store.setFeedStatus(TextFont.decodeString(nameData), status);
                            }
                            break;
                        }
                        // Tag 71 adds a triangle; the third point's toolbar offset is added in the
                        // constructor call rather than in y3, with the same result.
                        case 71: {
                            int x1 = currentPage.current.left + (readVarint() + 1 >> 1);
                            int y1 = currentPage.current.top + (readVarint() + 1 >> 1) + (currentPage.current.layoutMode == 0 ? ToolBar.barHeight : 0);
                            int x2 = currentPage.current.left + (readVarint() + 1 >> 1);
                            int y2 = currentPage.current.top + (readVarint() + 1 >> 1) + (currentPage.current.layoutMode == 0 ? ToolBar.barHeight : 0);
                            int x3 = currentPage.current.left + (readVarint() + 1 >> 1);
                            int y3 = currentPage.current.top + (readVarint() + 1 >> 1);
                            Shape triangle = new Shape(x1, y1, x2, y2, x3, y3 + (currentPage.current.layoutMode == 0 ? ToolBar.barHeight : 0), currentPage.current);
                            currentPage.add(triangle);
                            break;
                        }
                        // Tag 73 records an interruption that tag 36 checks.
                        case 73:
                            Connection.interrupted = true;
                            break;
                        // Tag 74 builds a search box from a background shape, a centred text field
                        // and an image button, using halving that rounds down.
                        case 74: {
                            int x = currentPage.current.left + (readVarint() >> 1);
                            int y = currentPage.current.top + (readVarint() >> 1) + (currentPage.current.layoutMode == 0 ? ToolBar.barHeight : 0);
                            int width = readVarint() >> 1;
                            int height = readVarint() >> 1;

                            int imageLength;
                            if ((imageLength = readVarint()) > 0) {
                                byte[] imageData = new byte[imageLength];
                                reader.read(imageData);
                                int textLength = readVarint();
                                byte[] text = null;
                                if (textLength > 0) {
                                    text = new byte[textLength];
                                    reader.read(text);
                                }

                                Shape background = new Shape(x, y, width, height, currentPage.current);
                                // Example: width 100 gives a 60-pixel field and a button at x plus
                                // 61 with width 39, leaving one pixel between them.
                                int textWidth = width * 60 / 100;

                                if (text == null) {
                                    // A missing text becomes empty bytes, since the field always
                                    // gets some text.
                                    text = "".getBytes();
                                }
                                InputField field;
                                (field = new InputField(x, y, textWidth, height, 4, text, currentPage.current, 0)).centered = true;
                                PushButton button = new PushButton(x + textWidth + 1, y, width - (textWidth + 1), height, imageData, currentPage.current);

                                currentPage.add(background);
                                currentPage.add(field);
                                currentPage.add(button);
                            }
                            break;
                        }
                        // Tag 75 shows a prompt while the request is current, and puts pending
                        // reply markup in front of the global pending text so the finally block
                        // does not send it now.
                        case 75: {
                            byte[] data = new byte[readVarint()];
                            reader.read(data);

                            if (!Connection.isOutdated(startTime)) {
                                if (ReaderCanvas.overlay != null) {
                                    ReaderCanvas.busy = false;
                                    ReaderCanvas.overlay.dismiss();
                                }

                                if (pendingMarkup.length() > 0) {
                                    THJava.pendingText = new StringBuffer().append(pendingMarkup).append(THJava.pendingText).toString();
                                    pendingMarkup = "";
                                }

                                Dialog.create("", TextFont.decodeString(data), Strings.get(158), 135, Strings.get(18), 20);
                            }
                            break;
                        }
                        // Tag 76 lists font packs as one string of name and kind pairs joined by
                        // bars; example count 2 with a|3|b|4 gives kinds 3 and 4, and a kind
                        // already stored is not added again.
                        case 76: {
                            readVarint();
                            PageStore.lpkValue = (byte) readVarint();
                            int count = readVarint();
                            byte[] bytes = new byte[readVarint()];
                            reader.read(bytes);
                            String lpkRow = TextFont.decodeString(bytes);
                            int found = 0;

                            for (int c = 0; c < count; c++) {
                                int index = lpkRow.indexOf('|');
                                Descriptor descriptor = new Descriptor();
                                descriptor.name = lpkRow.substring(0, index);
                                int next = (lpkRow = lpkRow.substring(index + 1)).indexOf('|');
                                if (next == -1) {
                                    descriptor.kind = Integer.valueOf(lpkRow).byteValue();
                                } else {
                                    descriptor.kind = Integer.valueOf(lpkRow.substring(0, next)).byteValue();
                                    lpkRow = lpkRow.substring(next + 1);
                                }

                                // New packs start flagged 0; markPackInstalled flips them to 1
                                // once their data is complete.
                                descriptor.flags = 0;

                                int size = PageStore.lpkRecords.size();
                                for (int m = 0; m < size; ++m) {
                                    if (((Descriptor) PageStore.lpkRecords.elementAt(m)).kind == descriptor.kind) {
                                        found = 1;
                                        break;
                                    }
                                }

                                if (found == 0) {
                                    PageStore.lpkRecords.addElement(descriptor);
                                }
                                // Reset so each descriptor is checked against the stored list
                                // independently.
                                found = 0;
                            }
                            PageStore.flushLpk();
                            break;
                        }
                        // Tag 77 with mode 1 stores string bytes at an offset and location, may
                        // schedule a reconnect and queues an LN request when no prompt records
                        // exist; any other mode replaces the prompt records.
                        case 77: {
                            if (readVarint() == 1) {
                                int offset = readVarint();
                                byte location = (byte) readVarint();
                                byte[] data = new byte[readVarint()];
                                reader.read(data);
                                Strings.storeBytes(data, offset, location);
                                if (currentPage == null && (Settings.favoritesReceived || store.favoriteItems.size() != 0)) {
                                    reconnect = true;
                                }

                                if (PageStore.dpromptRecords.size() == 0) {
                                    pendingMarkup = new StringBuffer().append(pendingMarkup).append("<LN 0 3 ").append(PageStore.dpromptValue)
                                            .append(">\r\n").toString();
                                }
                                break;
                            }
                            PageStore.dpromptValue = (byte) readVarint();
                            readVarint();
                            byte[] data = new byte[readVarint()];
                            reader.read(data);
                            Vector parts;
                            // The list comes in triples of name, kind and flags; example a|1|5
                            // gives name a, kind 1, flags 5, and a parse error keeps the records
                            // built so far.
                            int size = (parts = THJava.splitString(TextFont.decodeString(data), "|")).size();
                            try {
                                PageStore.dpromptRecords.removeAllElements();
                                for (int pos = 0; pos < size; pos += 3) {
                                    Descriptor descriptor = new Descriptor();
                                    descriptor.name = parts.elementAt(pos).toString();
                                    descriptor.kind = Integer.valueOf(parts.elementAt(pos + 1).toString()).byteValue();
                                    descriptor.flags = Integer.valueOf(parts.elementAt(pos + 2).toString()).byteValue();

                                    // A newer version for the language in use clears bit 4 of the
                                    // layout flags.
                                    if (Strings.languageId == descriptor.kind && Strings.languageVersion < descriptor.flags) {
                                        Settings.layoutFlags &= ~4;
                                    }
                                    PageStore.dpromptRecords.addElement(descriptor);
                                }
                            } catch (Exception e) {
                            }
                            PageStore.flushDprompts();
                            break;
                        }
                        // Tag 79 replaces the server favourites from a checksummed block; a page
                        // in load state 1 is reconnected.
                        case 79: {
                            byte[] data = new byte[readVarint()];
                            reader.read(data);
                            readEntries(data, 0, store.favoriteItems);
                            if (currentPage != null && currentPage.loadState == 1) {
                                reconnect = true;
                            }
                            break;
                        }
                        // Tag 80 replaces the search-bar records the same way as tag 79 does
                        // favourites.
                        case 80: {
                            byte[] data = new byte[readVarint()];
                            reader.read(data);
                            readEntries(data, 1, PageStore.sbarRecords);
                            if (currentPage != null && currentPage.loadState == 1) {
                                reconnect = true;
                            }
                            break;
                        }
                        // Tag 81 asks for device properties: source 0 brings new property names
                        // that are stored and answered, source 1 answers from the stored names,
                        // and a null answer queues nothing.
                        case 81: {
                            String deviceInfo = null;
                            int source;
                            if ((source = readVarint()) == 0) {
                                byte[] data = new byte[readVarint()];
                                reader.read(data);
                                deviceInfo = saveDeviceInfo(data);
                            } else if (source == 1) {
                                deviceInfo = readDeviceInfo();
                            }
                            if (deviceInfo != null) {
                                String markup = "";
                                if (deviceInfo.length() > 0) {
                                    // The DD reply holds the slot, the info length and the info
                                    // itself; any startup tail follows, and both go in front of
                                    // the pending markup.
                                    markup = new StringBuffer().append(markup).append("<DD ").append(deviceSlot).append(" ")
                                            .append(deviceInfo.length()).append(" ").append(deviceInfo).append(">\r\n").toString();
                                }

                                if (THJava.startupTail != null) {
                                    markup = new StringBuffer().append(markup).append(THJava.startupTail).toString();
                                    THJava.startupTail = null;
                                }
                                pendingMarkup = new StringBuffer().append(markup).append(pendingMarkup).toString();
                            }
                            break;
                        }
                        // Tag 82 queues an FW reply listing, for each character code in the range,
                        // its small, medium and large widths as a:b:c separated by semicolons.
                        case 82:
                            try {
                                int first = readVarint();
                                int last = readVarint();
                                queuedMarkup.append("<FW ");
                                for (int code = first; code <= last; code++) {
                                    char c = (char) code;
                                    if (code > first) {
                                        queuedMarkup.append(";");
                                    }
                                    queuedMarkup.append(smallFont.charWidth(c)).append(":").append(mediumFont.charWidth(c)).append(":")
                                            .append(largeFont.charWidth(c));
                                }
                                queuedMarkup.append(">\r\n");
                            } catch (Exception e) {
                            }
                            break;
                        // Tag 85 hands its block to MenuRecord to store.
                        case 85: {
                            byte[] data = new byte[readVarint()];
                            reader.read(data);
                            MenuRecord.persistRecords(data, false);
                            break;
                        }
                        // Tag 88's value is read only to keep the stream aligned.
                        case 88:
                            readVarint();
                            break;
                        // Tag 90 applies settings changed by tag 2: it saves them, rebuilds
                        // layouts and reconnects if no page is loaded.
                        case 90:
                            if (settingsDirty) {
                                Settings.save();
                                initLayouts();
                                if (currentPage == null) {
                                    reconnect = true;
                                }
                            }
                            break;
                        // Tag 92 replaces the home address when the data decodes.
                        case 92: {
                            byte[] data = new byte[readVarint()];
                            reader.read(data);
                            String homeUrl;
                            if ((homeUrl = TextFont.decodeString(data)) != null) {
                                Settings.homeUrl = homeUrl;
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // After each command on a started page, memory below half the reserve asks the
                    // page to free space; if it is still below the full reserve the call ends
                    // early.
                    if (isStarted && THJava.getFreeMemory() < THJava.memoryReserve / 2) {
                        if (currentPage != null) {
                            currentPage.ensureMemory(THJava.memoryReserve);
                        }
                        System.gc();
                        if (THJava.getFreeMemory() < THJava.memoryReserve) {
                            return byteCount;
                        }
                    }
                }
            } catch (IOException e) {
                // End of stream is a normal end; other read errors propagate through the outer
                // rethrow after the finally block.
                if (!(e instanceof EOFException)) {
                    throw e;
                }
            } catch (OutOfMemoryError e) {
                // Tag 12 already released memory and skipped its data, so its out-of-memory error
                // propagates; any other is answered with a release and an alert.
                if (tag == 12) {
                    throw e;
                }
                THJava.releaseMemory(THJava.memoryReserve, null);
                ReaderCanvas.showLowMemoryAlert();
            } catch (Exception e) {
                // Any other exception ends processing quietly with the current byte count.
                return byteCount;
            } finally {
                if (palette != null) {
                    // Colour indexes from tag 18 are valid only within one call.
                    palette.removeAllElements();
                }

                // When nothing asked for a reconnect, a page with no root or fewer than seven root
                // children gets a root sized to the page buffer and, if it has no Shape yet, a
                // white background.
                if (reconnect) {
                    Connection.cancelRequest(lastTab, false);
                } else if (currentPage != null && (currentPage.root == null || currentPage.root.children.size() < 7)) {
                    int width = THJava.instance.getCanvas().getPageBuffer().getWidth();
                    int height = THJava.instance.getCanvas().getPageBuffer().getHeight();
                    if (currentPage.root == null) {
                        currentPage.contentWidth = width;
                        currentPage.contentHeight = height;
                        Panel root;
                        (root = new Panel(0, 0, 0, width, height, width, height, 0)).state = 1;
                        currentPage.add(root);
                    }

                    int size = currentPage.root.children.size();
                    int index;
                    // The scan stops at the first Shape; index equals size only when there is
                    // none.
                    for (index = 0; index < size && !(currentPage.root.children.elementAt(index) instanceof Shape); ++index) {
                    }

                    // make sure every page has a background
                    if (size == index) {
                        currentPage.add(new ColorSwitch(16777215));
                        currentPage.add(new Shape(0, 0, width, height, currentPage.current));
                    }
                }

                // Replies collected by tags 77 and 81 go out after cleanup, including when the
                // call ends early.
                if (pendingMarkup.length() > 0) {
                    THJava.sendMarkup(pendingMarkup);
                }
            }
            return byteCount;
        } catch (Throwable t) {
            // Lets checked exceptions such as IOException leave this method without being
            // declared.
            throw rethrow(t);
        }
    }

    /**
     * Returns true whenever a newer version is advertised; example app 2.5.1 reads as major 2,
     * minor 5, so 2.7 or 3.0 counts as newer and 2.5 does not.
     */
    private static boolean checkForUpdate() {
        if (updateVersion != null && updateUrl != null) {
            int major = Integer.parseInt(updateVersion.substring(0, 1));
            int minor = Integer.parseInt(updateVersion.substring(2));
            // Without a second dot the minor part is the single character at index 2; with 2.15.1
            // the dot at index 4 gives minor 15.
            int end = Math.max(appVersion.indexOf(".", 2), 3);
            int currentMajor = Integer.parseInt(appVersion.substring(0, 1));
            int currentMinor = Integer.parseInt(appVersion.substring(2, end));
            if ((major != currentMajor || minor <= currentMinor) && major <= currentMajor) {
                return false;
            } else {
                // The dialog appears only when more than 24 hours, 86400000 ms, have passed since
                // the stored time; the result is true either way.
                if (GraphicsUtil.currentTimeMillis() - Settings.totalTime > 86400000L) {
                    String message = new StringBuffer().append(Strings.get(101)).append(updateVersion).append(
                            Strings.get(102)).toString();
                    browserUrl = updateUrl;
                    Dialog.create(Strings.get(58), message, 3, 110, 111).title = "Download";
                    Dialog.current.kind = 37; // the kind of the tag-37 update dialog; exit (command 20) keeps the MIDlet up while it shows
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Needs graphics set by setGraphics; the stored values are what restoreGraphicsClip puts back.
     */
    public static void saveGraphicsClip() {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    public static void restoreGraphicsClip() {
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Counts halvings of the colour and alpha level counts to get bit widths, then rounds their
     * sum up to whole bytes; example 65536 colours give 16 bits and 256 alpha levels 8, 24 bits in
     * all, so 3 bytes.
     */
    private static int computeBytesPerPixel() {
        int colors = Display.getDisplay(THJava.instance).numColors();
        int alphaLevels = Display.getDisplay(THJava.instance).numAlphaLevels();

        int colorBits;
        for (colorBits = 1; colorBits <= 32; ++colorBits) {
            // When a halving reaches exactly 2 the final bit is added here; counts already below 2
            // stop with the current bit count.
            if ((colors >>= 1) == 2) {
                ++colorBits;
                break;
            }

            if (colors < 2) {
                break;
            }
        }

        int alphaBits;
        for (alphaBits = 1; alphaBits <= 32; ++alphaBits) {
            if ((alphaLevels >>= 1) == 2) {
                ++alphaBits;
                break;
            }

            if (alphaLevels < 2) {
                break;
            }
        }

        int bytes;
        // Example: 16 colour bits plus 1 alpha bit make 17, which is 2 bytes rounded up to 3.
        if ((alphaBits + colorBits) % 8 == 0) {
            bytes = alphaBits + colorBits >> 3;
        } else {
            bytes = (alphaBits + colorBits >> 3) + 1;
        }

        return bytes;
    }

    /**
     * Drops the old layouts and switches and collects garbage before building new ones, so old and
     * new glyph data need not fit in memory together.
     */
    public static void initLayouts() {
        layoutSizes = null;
        clearLayouts();
        smallFontSwitch = null;
        mediumFontSwitch = null;
        largeFontSwitch = null;
        TextFont.clearCache();
        System.gc();
        layoutSizes = TextFont.layoutSizes();
        smallLayout = new TextFont(layoutSizes[0], Font.STYLE_PLAIN, mode);
        mediumLayout = new TextFont(layoutSizes[1], Font.STYLE_PLAIN, mode);
        largeLayout = new TextFont(layoutSizes[2], Font.STYLE_PLAIN, mode);
        // Pages start in the small layout until tag 19 selects another.
        currentLayout = smallLayout;
        SoftKeys.plainFont = SoftKeys.fontForStyle(Font.STYLE_PLAIN);
        SoftKeys.boldFont = SoftKeys.fontForStyle(Font.STYLE_BOLD);
        // The navigator may not exist yet at startup, so it is laid out again only when present.
        if (EventDispatcher.navigator != null) {
            EventDispatcher.navigator.layout();
        }

        ListScreen.listFont = SoftKeys.plainFont;
        ListScreen.titleFont = SoftKeys.boldFont;

        Dialog.bodyFont = SoftKeys.plainFont;
        Dialog.titleFont = SoftKeys.boldFont;

        // These switch items are what tag 19 adds to a page, so they must be rebuilt whenever the
        // sizes change.
        smallFontSwitch = new FontSwitch(layoutSizes[0]);
        mediumFontSwitch = new FontSwitch(layoutSizes[1]);
        largeFontSwitch = new FontSwitch(layoutSizes[2]);
    }

    /** Shrinks the session's colour list to its size; this needs spare memory for the copy. */
    final void compact() {
        palette.trimToSize();
    }

    /**
     * Builds all three layouts again when any one is missing, for example after clearLayouts.
     */
    static void ensureLayouts() {
        if (smallLayout == null || mediumLayout == null || largeLayout == null) {
            initLayouts();
        }
    }

    /**
     * Builds the local start page with address and search fields, separator lines and three list
     * tabs, first saving the page being left in the cache or in cachedPage.
     */
    final void showStartPage(int tab) {
        Page previousPage = currentPage;
        currentPage = null;
        if (THJava.pageCacheEnabled && !THJava.startPageShown) {
            // In window state 1 the page being left goes into the single pooled slot, keyed by
            // window state and popup count; example state 1 with 3 popups gives 65539.
            if (THJava.windowState == 1) {
                CachedPage box;
                (box = new CachedPage()).view = previousPage;
                box.key = THJava.currentPage;
                CachedPage.pooled = box;
                CachedPage.lastPageId = THJava.windowState << 16 | THJava.popupCount;
                THJava.windowState = 0;
                System.gc();
            } else {
                CachedPage.lastPageId = THJava.currentPage;
            }
        }

        // Remembered so a reconnect from readCommands reopens the same tab.
        lastTab = (byte) tab;

        if (!THJava.initialized) {
            THJava.initSession();
        }
        ensureLayouts();
        THJava.toolBar = new ToolBar(THJava.instance.getCanvas().canvasWidth);
        ReaderCanvas canvas = THJava.instance.getCanvas();
        ReaderCanvas.toolbarVisibleHeight = ToolBar.barHeight - (-canvas.panOffsetY + canvas.scrollY);
        ProgressBar.labelWidth = 0;
        int contentY = ToolBar.barHeight;
        isStarted = true;
        // The page being left, pooled or cached, gets its scrollbars and position saved and is
        // finished, then no cached page is selected.
        if (THJava.pageCacheEnabled && !THJava.startPageShown) {
            if (CachedPage.find(THJava.currentPage) != null || CachedPage.pooled != null) {
                CachedPage box;
                if (CachedPage.pooled != null) {
                    box = CachedPage.pooled;
                } else {
                    box = CachedPage.find(THJava.currentPage);
                }

                box.horizontalBar = ReaderCanvas.horizontalBar;
                box.verticalBar = ReaderCanvas.verticalBar;
                if (previousPage != null && previousPage.root != null) {
                    box.x = previousPage.root.getOffsetX() + THJava.instance.getCanvas().scrollX;
                    box.y = previousPage.root.getOffsetY() + THJava.instance.getCanvas().scrollY;
                    box.cursorX = THJava.instance.getCanvas().cursorScreenX;
                    box.cursorY = THJava.instance.getCanvas().cursorScreenY;
                    previousPage.finish();
                }
            }
            CachedPage.selectById(-1);
        } else {
            // Without caching the window state and popup count are saved for later and reset.
            THJava.savedWindowState = THJava.windowState;
            THJava.savedPopupCount = THJava.popupCount;
            THJava.windowState = 0;
            THJava.popupCount = 0;
        }

        ReaderCanvas.focusState = 0;
        ReaderCanvas.focusedItem = null;
        String url = "";
        byte[] bodyData = null;
        if (previousPage != null) {
            // Without caching only the first page left with load state 0 is kept, together with
            // its scrollbars and position relative to the pan offset.
            if (!THJava.pageCacheEnabled && cachedPage == null && previousPage.loadState == 0) {
                cachedPage = previousPage;
                cachedHorizontalBar = ReaderCanvas.horizontalBar;
                cachedVerticalBar = ReaderCanvas.verticalBar;
                scrollOffsetX = THJava.instance.getCanvas().scrollX - THJava.instance.getCanvas().panOffsetX;
                scrollOffsetY = THJava.instance.getCanvas().scrollY - THJava.instance.getCanvas().panOffsetY;
                savedCursorX = THJava.instance.getCanvas().cursorScreenX;
                savedCursorY = THJava.instance.getCanvas().cursorScreenY;
                if (THJava.instance.getCanvas().viewMode != 0) {
                    savedCursorY += ToolBar.barHeight;
                }
            }

            if (previousPage != null) {
                previousPageTitle = previousPage.getTitle();
                url = previousPage.getUrl();
                bodyData = previousPage.iconData;
            }
        }

        colourCount = 0;
        // Only a real page's view mode is remembered, so returning from the start page does not
        // overwrite it with 0.
        if (!THJava.startPageShown) {
            pendingViewMode = (byte) THJava.instance.getCanvas().viewMode;
        }
        if (THJava.instance.getCanvas().viewMode != 0) {
            THJava.instance.getCanvas().setViewMode(0);
        }

        currentLayout = mediumLayout;
        currentPage = new Page((byte) 1);
        THJava.startPageShown = true;
        // Scroll is reset only while bit 2 of the canvas state flags is clear.
        if ((ReaderCanvas.stateFlags & 2) < 2) {
            THJava.instance.getCanvas().resetScroll();
        }

        int pageWidth = THJava.instance.getCanvas().canvasWidth;
        int screenHeight = THJava.instance.getCanvas().getPageBuffer().getHeight();
        store.favoriteItems.size();
        int historyCount = store.historyItems.size();
        int feedCount = store.feedItems.size();
        int lineHeight = largeLayout.getLineHeight();
        // Example: 5 favourites, 12 history and 3 feed items with line height 16 and bar 20 give
        // 22 rows and 22 times 26 plus 50, 622 pixels, unless the screen is taller.
        int rows = Math.max(Math.max(store.favoriteItems.size(), historyCount), feedCount);
        rows += 10;
        int pageHeight = Math.max(rows * (lineHeight + 10) + ToolBar.barHeight + 30, screenHeight);
        int tabTextHeight = largeLayout.getLineHeight();
        currentPage.contentWidth = pageWidth;
        currentPage.contentHeight = pageHeight;
        // The previous page's title, address and icon carry over so the start page can show where
        // the user came from.
        if (previousPageTitle != null) {
            currentPage.setTitle(previousPageTitle);
            currentPage.setUrl(url);
            currentPage.iconData = bodyData;
        }

        int width = THJava.instance.getCanvas().getPageBuffer().getWidth();
        int height = THJava.instance.getCanvas().getPageBuffer().getHeight();
        Panel root;
        (root = new Panel(0, 0, 0, width, height, pageWidth, pageHeight, 0)).state = 1;
        currentPage.add(root);
        ColorSwitch background = new ColorSwitch(16777215);
        currentPage.add(background);
        Shape backgroundShape = new Shape(0, 0, pageWidth, pageHeight, currentPage.current);
        currentPage.add(backgroundShape);
        contentY += 14;
        int available;
        // The button is a tenth of the width minus 12, kept between 19 and 25, and 9 wider with
        // more than one search-bar record; example width 240 gives 22.
        int buttonSize = Math.min(Math.max((available = THJava.instance.getCanvas().canvasWidth - 12) / 10, 19), 25);
        if (PageStore.sbarRecords.size() > 1) {
            buttonSize += 9;
        }

        int third;
        // The rest is split in thirds, two for the address and one for search; example (228 minus
        // 22) divided by 3 is 68, so the address is 136 wide and the button starts at 212.
        int addressWidth = (third = (available - buttonSize) / 3) << 1;
        InputField addressField;
        (addressField = new InputField(4, contentY, addressWidth, 0, 0, TextFont.encode("www."), currentPage.current, 0)).state = 1;
        currentPage.add(addressField);
        Category.addressField = addressField;
        InputField searchField;
        (searchField = new InputField(addressWidth + 8, contentY, third, 0, 6, TextFont.encode(""), currentPage.current, 0)).state = 1;
        currentPage.add(searchField);

        LabelItem searchButton;
        (searchButton = new LabelItem(addressWidth + 8 + third, contentY, buttonSize, addressField.getHeight(), null, root, "", "",
                THJava.instance.getCanvas().searchIcon, false, false)).style = 4;
        searchButton.state = 1;
        searchButton.setFont(2, false);
        searchButton.setColor(11066600);
        currentPage.add(searchButton);
        currentPage.searchButton = searchButton;
        // Two one-pixel lines, dark above light, are drawn just below the fields.
        int lineY = contentY + (addressField.getHeight() + 4);
        ColorSwitch darkLine = new ColorSwitch(8421504);
        ColorSwitch lightLine = new ColorSwitch(12632256);
        currentPage.add(darkLine);
        Shape upperLine = new Shape(0, lineY + 4, THJava.instance.getCanvas().canvasWidth, 1, currentPage.current);
        currentPage.add(upperLine);
        currentPage.add(lightLine);
        Shape lowerLine = new Shape(0, lineY + 5, THJava.instance.getCanvas().canvasWidth, 1, currentPage.current);
        currentPage.add(lowerLine);
        lineY += 10;
        int tabWidth = width / 3;
        // Root child count plus three for the tabs added next.
        int firstItem = currentPage.root.children.size() + 3;
        Category historyTab;
        (historyTab = new Category(0, lineY, tabWidth - 2, tabTextHeight + 6, (byte) 0, tab == 0, firstItem, root)).state = 1;
        currentPage.add(historyTab);
        int tabX = tabWidth;
        Category favoritesTab;
        (favoritesTab = new Category(tabX, lineY, tabWidth - 2, tabTextHeight + 6, (byte) 2, tab == 2, firstItem, root)).state = 1;
        currentPage.add(favoritesTab);
        Category feedsTab;
        (feedsTab = new Category(tabX + tabWidth, lineY, tabWidth, tabTextHeight + 6, (byte) 1, tab == 1, firstItem, root)).state = 1;
        currentPage.add(feedsTab);
        ReaderCanvas.clearSplash();
        THJava.updateStatusBar();
        // Ends the update started by tag 1 or the canvas so the start page can be drawn.
        THJava.instance.getCanvas().setInUpdate(false);
    }

    /**
     * Same encoding as readVarint but reading from any InputStream; used for the checksummed
     * blocks of tags 79 and 80.
     */
    static final int readVarintStream(InputStream in) {
        try {
            int value = 0;
            byte b;
            do {
                b = (byte) in.read();
                value = value << 7 | b & 127;
            } while ((b & 128) == 0);
            return value;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Data starts with a four-byte big-endian checksum; the checksum is stored, or 0 after any
     * error, and the list is saved even when parsing fails partway.
     */
    private static void readEntries(byte[] data, int type, Vector entries) {
        int checksum = 0;
        boolean failed = false;

        try {
            checksum = data[0] << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
            ByteArrayInputStream in = new ByteArrayInputStream(data, 4, data.length - 4);
            if (type == 0) {
                // Favourites first lose every server entry of kind 2, so a new block replaces
                // rather than adds.
                for (int i = entries.size() - 1; i >= 0; --i) {
                    if (((Entry) entries.elementAt(i)).kind == 2) {
                        entries.removeElementAt(i);
                    }
                }

                PageStore.favoriteTitle = "";
                // A colour of 0 means no server favourites: parsing ends here and the finally
                // block still saves.
                if ((PageStore.favoriteColor = readVarintStream(in)) == 0) {
                    return;
                }

                int titleLength;
                if ((titleLength = readVarintStream(in)) > 0) {
                    byte[] title = new byte[titleLength];
                    in.read(title);
                    PageStore.favoriteTitle = TextFont.decodeString(title);
                } else {
                    PageStore.favoriteTitle = "";
                }
            }

            int count = readVarintStream(in);
            if (type == 1) {
                // Search-bar records are replaced whole; the index points at the first record, or
                // is -1 when there are none.
                PageStore.sbarRecords.removeAllElements();
                if (count > 0) {
                    PageStore.sbarIndex = 0;
                } else {
                    PageStore.sbarIndex = -1;
                }
            }

            for (int i = 0; i < count; ++i) {
                Entry entry = new Entry();
                byte[] name = new byte[readVarintStream(in)];
                in.read(name);
                entry.name = TextFont.decodeString(name);

                if (type == 0) {
                    byte[] url = new byte[readVarintStream(in)];
                    in.read(url);
                    entry.value = entry.url = TextFont.decodeString(url);
                    entry.kind = entry.flags = 2;
                }

                entry.serverId = readVarintStream(in);
                entry.data = new byte[readVarintStream(in)];
                in.read(entry.data);
                // Inserting at position i puts the new entries in stream order ahead of any kept
                // local ones.
                entries.insertElementAt(entry, i);
            }
        } catch (Exception e) {
            failed = true;
        } finally {
            if (type == 0) {
                PageStore.favoritesChecksum = failed ? 0 : checksum;
                PageStore.favoritesDirty = true;
                store.flushFavorites();
            }

            if (type == 1) {
                PageStore.sbarChecksum = failed ? 0 : checksum;
                PageStore.flushSbarRec();
            }
        }
    }

    /**
     * Record 1 holds the slot and later records hold property names; each name is looked up again
     * and the values are joined as ~v1~v2~, with unset names giving empty values.
     */
    static String readDeviceInfo() {
        String info = "";
        RecordStore recordStore = null;

        try {
            int count;
            if ((count = (recordStore = RecordStore.openRecordStore("devicedata", true)).getNumRecords()) > 1) {
                info = "~";
                deviceSlot = Integer.parseInt(new String(recordStore.getRecord(1)));

                // A blank placeholder record trims to empty and stays empty, keeping its position
                // in the reply.
                for (int i = 2; i <= count; ++i) {
                    String value;
                    if ((value = new String(recordStore.getRecord(i)).trim()).length() > 0
                            && ((value = System.getProperty(value)) == null || value.equals("null"))) {
                        value = "";
                    }

                    info = new StringBuffer().append(info).append(value).append("~").toString();
                }
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e2) {
            }
        }

        if (info == null) {
            return "";
        }

        return info;
    }

    // The request lists property names separated by '|' or '~'; the names found are stored for later requests.
    private static String saveDeviceInfo(byte[] data) {
        String info = "";
        RecordStore recordStore = null;
        try {
            // The first four bytes are the slot in big-endian order; the rest is the request text.
            int slot = data[0] << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;

            info = "~";
            String request = new String(data, 4, data.length - 4);
            boolean done = false;
            int remaining = request.length();
            // The request must start and end with a tilde; otherwise nothing is stored and null
            // tells tag 81 to send no reply.
            if (request.charAt(remaining - 1) == '~' && request.charAt(0) == '~') {
                String rest = request.substring(request.indexOf('~') + 1);

                try {
                    RecordStore.deleteRecordStore("devicedata");
                } catch (Exception e) {
                }

                // The store is recreated with the slot as its first record, so readDeviceInfo can
                // rebuild the same reply later.
                recordStore = RecordStore.openRecordStore("devicedata", true);
                byte[] slotBytes = Integer.toString(slot).getBytes();
                recordStore.addRecord(slotBytes, 0, slotBytes.length);
                deviceSlot = slot;

                while (!done) {
                    int pipe = rest.indexOf('|');
                    int tilde = rest.indexOf('~');
                    if (pipe == -1 && tilde == -1) {
                        break;
                    }

                    String key;
                    String property;
                    // A name ending in a bar is one alternative: it counts only when set and not
                    // empty, otherwise the next alternative is tried; the last name before a tilde
                    // always yields a value, a single space when unset.
                    if (pipe != -1 && pipe < tilde) {
                        key = rest.substring(0, pipe);
                        property = System.getProperty(key);
                        if (property != null && (property.equals("null") || property.equals(""))) {
                            property = null;
                        }
                    } else {
                        key = rest.substring(0, tilde);
                        property = System.getProperty(key);
                        if (property == null || property.equals("null")) {
                            property = " ";
                        }
                    }

                    // A found property stores its name, an unset one stores a space; example a|b~
                    // with a set records a, sends its value and skips b.
                    if (property != null) {
                        byte[] record;
                        if (property.equals(" ")) {
                            record = property.getBytes();
                        } else {
                            record = key.getBytes();
                        }
                        recordStore.addRecord(record, 0, record.length);
                        info = new StringBuffer().append(info).append(property.trim()).append("~").toString();

                        // Moving the cut to the tilde skips any remaining alternatives once one
                        // has matched.
                        pipe = tilde;
                    }

                    // The loop ends when the next cut would reach the tracked remaining length.
                    if (pipe + 1 >= remaining) {
                        done = true;
                        continue;
                    }
                    remaining -= pipe + 1;
                    rest = rest.substring(pipe + 1);
                }

                recordStore.closeRecordStore();
                return info;
            }

            return null;
        } catch (Exception e) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e2) {
            }
        }
        return info;
    }

    /**
     * After this, getLayout returns null for plain requests until initLayouts or ensureLayouts
     * runs.
     */
    public static void clearLayouts() {
        smallLayout = null;
        mediumLayout = null;
        largeLayout = null;
        currentLayout = null;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
