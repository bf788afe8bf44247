import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ReaderCanvas extends Canvas implements CommandListener {
    /**
     * Monitor for resizeView: a caller that finds stateFlags bit 1 set waits on it, and resizeView
     * notifies it after clearing bit 2.
     */
    public static Object lock = new Object();
    /**
     * Bit flags. Bit 1 makes sizeChanged hand the resize to a BackgroundTask and makes resizeView
     * wait. Bit 2 is set while resizeView runs and keeps initDisplay from resetting scroll and
     * cursor. Bit 4 marks a resize started by sizeChanged. With any bit set, keyPressed ignores
     * keys unless bit 8 is also set.
     */
    public static int stateFlags = 0;
    /**
     * Fractional overview rows, in 1/64 units, carried from one shiftOverview call to the next so
     * that many small vertical pans add up to the right row count; zeroed on key and pointer
     * release.
     */
    private static int fractionAccum = 0;
    /**
     * While true, paint returns without drawing anything; drawRegionRows sets it around a layout
     * refresh of the page root.
     */
    public static boolean suspendRendering = false;
    /**
     * True while a pointer drag scrolls the page. Key presses, key releases, commands and
     * showScreen clear it. While it is set, scroll steps keep the exact drag distance as their
     * speed, and full-screen focus search keeps only a Scrollbar.
     */
    public static boolean dragging = false;
    /**
     * Set when the pointer went down inside the overview panel; later drags then recentre the
     * detail view on the pointer instead of scrolling by the drag distance.
     */
    private boolean overviewPressed = false;
    /**
     * Canvas.UP or Canvas.DOWN while an overview drag has started a repeating scroll, otherwise 0;
     * a change of direction commits the overview redraw first.
     */
    private int dragScrollAction = 0;
    /**
     * Set when a drag with a running auto-scroll came within 11 px of the top or bottom edge; a
     * following jump of more than 40 px in y is then handled as a new press.
     */
    private boolean dragAtEdge = false;
    /**
     * A Scrollbar being dragged. Pointer moves go to its dragTo in buffer coordinates, and release
     * refreshes its owner and clears this.
     */
    public static Scrollbar activeControl = null;
    /**
     * True only while drawRegionRows renders one overview tile.
     */
    public static boolean tileDrawing = false;
    /**
     * Overview-area rectangle, in page-buffer coordinates, of the tile drawRegionRows is
     * rendering; drawItem clips every scaled drawing to it.
     */
    private Rect clipRect = new Rect(0, 0, 0, 0);
    /**
     * Index 0 to 3 into the dot pattern drawn after the splash title.
     */
    public static byte splashFrame;
    /**
     * Set by autoScrollToItem so the next applyScrollAction runs as a page scroll of the already
     * chosen scrollSpeed rather than as a cursor move.
     */
    private boolean pendingScroll = false;
    /**
     * The auto-scroll area last scrolled into view. It is not scrolled again while the cursor
     * stays in it, and it is forgotten once the cursor is in no area.
     */
    private Shape autoScrolledItem = null;
    /**
     * True: an arrow step moves the cursor and scrolls only once the cursor reaches the margin.
     * False (digit keys, drags, auto-scroll): the page scrolls by scrollSpeed directly.
     */
    private boolean fastStep = true;
    /**
     * While true, pointer drags do not scroll the page.
     */
    public static boolean busy = false;
    /**
     * Counts deferred paints while the session is not initialized or the height has changed: the
     * first such paint only asks for another repaint, the second starts the session.
     */
    private int repaintRetries = 0;
    /**
     * Set when split mode is entered; paint then draws the detail panel one toolbar height lower
     * until commitScroll clears it.
     */
    public boolean autoScroll = false;
    /**
     * Time between the last two arrow presses in the repeat tracking, scaled down in split mode
     * and for UP so that those presses count as faster.
     */
    private long keyInterval = 0L;
    private long lastKeyTime = 0L;
    /**
     * Presses closer together than this many ms count towards key acceleration.
     */
    private long repeatThreshold = 250L;
    /**
     * Repeat level from 1 to 10. Focus search for positive arrow key codes runs only at level 1,
     * so fast repeats skip it.
     */
    private int keyRepeats = 1;
    private int repeatStep = 0;
    private int lastGameAction = 0;
    /**
     * Width compared with canvasWidth after a rebuild to decide whether the layout message is sent
     * at once, queued or not sent.
     */
    public static int cachedWidth = 0;
    /**
     * While non-null, paint shows only the splash and keys that reach the page are swallowed;
     * clearSplash removes it.
     */
    public Image splashImage = null;
    /**
     * False when the estimated size of a buffer with room for the overview exceeds total memory;
     * the buffer is then only as tall as the canvas.
     */
    private boolean memoryOk = true;
    public static int cellPadding = 10;
    public static int rowHeight = 14;
    /**
     * 0 is full screen and 2 the split overview/detail view; keyPressed also tests for 1.
     * setViewMode switches between them.
     */
    public int viewMode;
    /**
     * Page rendering in rows 0 to pageHeight - 1; in split mode the scaled overview occupies the
     * rows from pageHeight down.
     */
    private Image pageBuffer;
    /**
     * Overview scale: a document length L takes L * zoomDen / zoomNum pixels in the overview.
     * updateZoom chooses the pair; 2 over 1 is the value before it first runs.
     */
    public static int zoomNum = 2;
    public static int zoomDen = 1;
    public int canvasWidth;
    public int canvasHeight;
    private int bufferWidth;
    /**
     * canvasHeight + topPanelHeight when memory allows, so the buffer can hold both page and
     * overview; otherwise canvasHeight.
     */
    public int bufferHeight;
    /**
     * initDisplay sets this to the canvas width, which makes maxScrollX 0, so horizontal scrolling
     * works by re-panning the buffer.
     */
    public int pageWidth;
    /**
     * bufferHeight in full screen; in split mode the overview rows are excluded.
     */
    public int pageHeight;
    private int viewWidth;
    /**
     * Height of the overview panel. initDisplay computes it the same way as splitY, so the two
     * come out equal.
     */
    private int topPanelHeight;
    public static int fullWidth;
    /**
     * Document extent shown by the whole overview panel: panel size times zoomNum / zoomDen.
     * Example: a 240 px wide panel at 15/10 covers 360 document pixels.
     */
    public int scaledPageWidth;
    public int scaledPageHeight;
    /**
     * Row of the dividing line. The detail panel starts at splitY + 1 and is bottomPanelHeight
     * rows tall.
     */
    public int splitY;
    public int bottomPanelHeight;
    /**
     * Position of the visible window inside pageBuffer; the document position of the window is
     * scrollX - panOffsetX, scrollY - panOffsetY.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Pixels per scroll step. It is reset to 6 on release, raised by held keys, set to the drag
     * distance by drags and to three quarters of the panel by digit keys.
     */
    private int scrollSpeed;
    private int maxScrollX;
    private int maxScrollY;
    /**
     * Frame in the overview that marks the area the detail panel shows; its size is the detail
     * panel scaled by zoomDen / zoomNum.
     */
    private int viewFrameX;
    private int viewFrameY;
    private int viewFrameW;
    private int viewFrameH;
    /**
     * Scratch rectangle: the last scroll amount (dirtyW, dirtyH) and the overview strip
     * shiftOverview has to redraw, measured from the overview's document origin.
     */
    private int dirtyX;
    private int dirtyY;
    private int dirtyW;
    private int dirtyH;
    /**
     * Negated document position of the overview's top-left corner, so the overview shows the
     * document from -zoomPanX, -zoomPanY.
     */
    private int zoomPanX;
    private int zoomPanY;
    /**
     * zoomPanX/Y at the last completed commitScroll; finishScroll redraws the overview only when
     * these differ from the current values.
     */
    private int lastPanX;
    private int lastPanY;
    /**
     * Largest tile width and height drawRegionRows rendered during a commitScroll; that area is
     * rendered again at the real pan offsets afterwards.
     */
    private int dirtyMaxW;
    private int dirtyMaxH;
    /**
     * Re-entrancy guard: applyScrollAction returns at once if it is called again while a panel has
     * focus and a step is running.
     */
    private boolean scrolling = false;
    /**
     * Strip of two 10x13 cursor cells.
     */
    private Image cursorImage = ImageItem.loadImageFromName("/all.png");
    Image favIcon = ImageItem.loadImageFromName("/fav.png");
    Image rssIcon = ImageItem.loadImageFromName("/rss.png");
    Image defaultIcon = favIcon;
    Image mastheadImage = ImageItem.loadImageFromName("/masthead.png");
    Image mastheadBorder = ImageItem.loadImageFromName("/mhboarder.png");
    Image tabFrame = ImageItem.loadImageFromName("/tf.png");
    Image folderIcon = ImageItem.loadImageFromName("/folderImage.png");
    Image searchIcon = ImageItem.loadImageFromName("/search.png");
    /**
     * Cursor top-left in screen pixels; in split mode y is relative to the detail panel, which
     * starts at splitY + 1.
     */
    int cursorScreenX = 0;
    int cursorScreenY = 0;
    /**
     * Pixels the cursor moves per arrow step; keyPressed and findFocusItem set it back to 18.
     */
    private int moveDistance = 8;
    private int lastPointerX = 0;
    private int lastPointerY = 0;
    /**
     * A second step queued through setPendingScroll for keyPressed to run after the key's own
     * step.
     */
    private int pendingDistance = 0;
    private int pendingAction = 0;
    /**
     * Number of consecutive held steps, capped at 20; half of it is added to each cursor step.
     */
    private int accelCount = 0;
    /**
     * Cursor marker position in the overview panel.
     */
    private int markerX = 0;
    private int markerY = 0;
    /**
     * Negated document position of the page buffer's top-left corner: buffer coordinate = document
     * coordinate + panOffset.
     */
    public int panOffsetX = 0;
    public int panOffsetY = 0;
    /**
     * 1 when an item or panel has focus (the cursor then uses its second cell), 0 otherwise.
     */
    public static int focusState = 0;
    public static Region focusedItem = null;
    /**
     * Set while the buffer is being re-rendered or re-panned. Pointer handlers and selectAtCursor
     * skip their work while it is set, finishScroll waits for it, and setViewMode defers its
     * render by setting pendingRepaint.
     */
    private boolean inUpdate = false;
    /**
     * Lock for one scroll step: the arrow cases of applyScrollAction do nothing while it is set,
     * and keyPressed waits for it before star, pound and 5.
     */
    public boolean inputLocked = false;
    /**
     * Set when a full render of the page is deferred; flushRender and finishScroll then reset the
     * viewport and render the whole page.
     */
    public static boolean pendingRepaint = false;
    /**
     * False only while commitScroll runs. Paint then skips the detail panel, most keys are
     * ignored, updateOverviewMarkers returns early, and drawScaledImageTo uses its blending path
     * instead of nearest neighbour.
     */
    public static boolean fastScaling = true;
    /**
     * Rows of the toolbar still visible at the top of the page or overview, between 0 and
     * ToolBar.barHeight.
     */
    static int toolbarVisibleHeight = 0;
    /**
     * Set by an arrow step or requestAction. After keyPressed it starts the repeat timer through
     * scheduleScroll, and speed acceleration counts only while it is set.
     */
    private boolean actionPending = false;
    private int repeatAction = 0;
    private Timer scrollTimer = null;
    private ActionTask scrollTask = null;
    /**
     * 50x50 scratch tile through which copyImageArea moves buffer areas.
     */
    private Image scratchImage = Image.createImage(50, 50);
    private Graphics scratchGraphics = scratchImage.getGraphics();
    /**
     * Bit 1: the last step re-panned the page buffer; bit 2: it shifted the overview. A following
     * held step in the matching mode clears the flags and raises scrollSpeed by 2.
     */
    private byte dirtyFlags = 0;
    public static Scrollbar verticalBar;
    public static Scrollbar horizontalBar;
    /**
     * Which scrollbar paint shows after a step: 1 horizontal and 2 vertical in full screen, 3
     * horizontal and 4 vertical in split mode, 0 none. Odd values select the horizontal bar in
     * updateScrollBarThumb.
     */
    private static int scrollBarMode = 0;
    private Graphics currentGraphics = null;
    /**
     * Double-press tracker for keys 8 and 2 in portrait full screen. A press sets 1 (for 8) or 2
     * (for 2); a press within 130 ms of the last release shifts it left by 2 to 4 or 8, which
     * keyPressed reads as a jump to the end or the start.
     */
    private byte keySequence = 0;
    /**
     * Line buffer for drawScaledImageTo, ten times the larger scaled page size.
     */
    private static int[] rowBuffer = null;
    private static int rowBufferSize = 0;
    /**
     * Output line for the blending path of drawScaledImageTo; replaced by a larger one when a
     * wider line is needed.
     */
    private static int[] blendBuffer = null;
    private static int blendBufferSize = 0;
    /**
     * Edge weights, in 1/64, recorded by the blending path while an output pixel starts in source
     * column 0 and reused for the second sample of later pixels.
     */
    private static int blendWeightStart = 0;
    private static int blendWeightEnd = 0;
    /**
     * Bit 1 is set while openImageMenuAtCursor activates the cursor position; bit 2 blocks that
     * method.
     */
    static byte imageMenuFlags = 0;
    /**
     * When set, checkIdle and flushIdle send one command and clear it; which command depends on
     * whether more than 800 ms have passed since lastInputTime.
     */
    static boolean idlePending = false;
    /**
     * Time of the last key press, pointer press or command. keyPressed zeroes it first and sets it
     * again only once THJava.initialized is set.
     */
    private static long lastInputTime = 0L;
    /**
     * Pop-up layer. When non-null it is painted over the page and gets keys and pointer events
     * before the page does.
     */
    static Overlay overlay = null;

    public final Image getPageBuffer() {
        return this.pageBuffer;
    }

    /**
     * Reads the initial size and loads the splash image, which paint shows until clearSplash runs.
     * Full-screen mode is requested here unless a platform flag defers it to the first paint.
     */
    public ReaderCanvas() {
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        splashImage = ImageItem.loadImageFromName("/thsplash.png");
        hasPointerEvents();
        // Without loaded settings the language falls back to index 0.
        if (!Settings.loaded) {
            Settings.language = 0;
        }
        if (!THJava.isP910) {
            setFullScreenMode(true);
        }
        // Square screens count as landscape.
        if (getWidth() >= getHeight()) {
            THJava.isLandscape = true;
        }
    }

    /**
     * Lays the canvas out from its current size and allocates the page buffer; resizeView calls it
     * again after a size change. Scroll and cursor positions are reset only when stateFlags bit 2,
     * a resize in progress, is clear.
     */
    public final void initDisplay(MIDlet midlet) {
        if (!THJava.isIntentJte) {
            if (getWidth() > getHeight()) {
                THJava.isIntentJte = true;
            } else {
                THJava.isIntentJte = false;
            }
        }
        this.canvasHeight = getHeight();
        this.canvasWidth = getWidth();
        fullWidth = this.canvasWidth;
        this.viewWidth = this.canvasWidth;
        // The overview panel gets 67% of the height, reduced by 1 when needed so that the rest,
        // minus the divider row, is even. Example: height 320 gives 214; 320 - 1 - 214 = 105 is
        // odd, so it becomes 213.
        this.topPanelHeight = (this.canvasHeight * 67) / 100;
        if ((((this.canvasHeight - 1) - this.topPanelHeight) % 2) == 1) {
            this.topPanelHeight--;
        }
        // Document size the full overview panel covers at the current scale; the shared line
        // buffer must hold ten lines of the larger side.
        this.scaledPageWidth = (this.viewWidth * zoomNum) / zoomDen;
        this.scaledPageHeight = (this.topPanelHeight * zoomNum) / zoomDen;
        if (rowBufferSize < this.scaledPageWidth || rowBufferSize < this.scaledPageHeight) {
            rowBufferSize = Math.max(this.scaledPageWidth, this.scaledPageHeight);
            rowBuffer = new int[(rowBufferSize * 10)];
        }
        this.bufferWidth = this.canvasWidth;
        // Room for the page rows plus the overview rows below them.
        this.bufferHeight = this.canvasHeight + this.topPanelHeight;
        Runtime runtime = Runtime.getRuntime();
        Display display = Display.getDisplay(midlet);
        int colorCount = display.numColors();
        int alphaLevels = display.numAlphaLevels();
        int colorDepth = 0;
        int alphaDepth = 0;
        int mask = 1;
        int shift = 0;
        // index of the highest set bit of the colour and alpha counts
        while (mask != 0) {
            if ((mask & colorCount) != 0) {
                colorDepth = shift;
            }
            if ((mask & alphaLevels) != 0) {
                alphaDepth = shift;
            }
            mask <<= 1;
            shift++;
        }
        // Estimated buffer bytes: pixels times bytes per pixel from the colour and alpha bit
        // depths. Example: 65536 colours (bit 16) and 256 alpha levels (bit 8) give (8 + 16 + 7) /
        // 8 = 3 bytes, so a 240 x 533 buffer needs 383,760 bytes plus the reserve.
        if (this.bufferWidth * this.bufferHeight * ((alphaDepth + colorDepth + 7) / 8) + THJava.memoryReserve > runtime.totalMemory()) {
            this.memoryOk = false;
        }
        // Without the extra rows there is no room below the page for the overview.
        if (!this.memoryOk) {
            this.bufferHeight = this.canvasHeight;
        }
        this.pageWidth = this.bufferWidth;
        // pageWidth equals canvasWidth here, so maxScrollX is 0.
        this.maxScrollX = this.pageWidth - this.canvasWidth;
        // Same computation as topPanelHeight: the detail panel height is made even by moving
        // splitY up one row. Example: 320 px gives splitY 213 and a 106 px detail panel, and 213 +
        // 1 + 106 = 320.
        this.splitY = (this.canvasHeight * 67) / 100;
        this.bottomPanelHeight = ((this.canvasHeight - 1) - this.splitY);
        if ((this.bottomPanelHeight & 1) == 1) {
            this.bottomPanelHeight++;
            this.splitY--;
        }
        // Overview frame size for the detail panel; the height is rounded to nearest by adding
        // half of zoomNum. Example at 2/1: (106 + 1) / 2 = 53.
        this.viewFrameW = (this.canvasWidth * zoomDen) / zoomNum;
        this.viewFrameH = (((this.bottomPanelHeight * zoomDen) + (zoomNum >> 1)) / zoomNum);
        updateScrollLimits();
        this.scrollSpeed = 6;
        // The page renderer's graphics now draw into this new buffer.
        this.pageBuffer = Image.createImage(this.bufferWidth, this.bufferHeight);
        ProtocolHandler.setGraphics(this.pageBuffer.getGraphics());
        // A resize (bit 2) keeps the old scroll and cursor so fitViewAfterResize can adjust them;
        // otherwise everything starts at the document top.
        if ((stateFlags & 2) != 2) {
            this.scrollX = 0;
            this.scrollY = 0;
            this.viewFrameX = 0;
            this.viewFrameY = toolbarVisibleHeight;
            // The cursor starts in the middle of the screen. The overview markers start at
            // toolbarVisibleHeight, below any toolbar strip.
            this.cursorScreenX = this.canvasWidth >> 1;
            this.cursorScreenY = this.canvasHeight >> 1;
            this.markerX = 0;
            this.markerY = toolbarVisibleHeight;
        }
    }

    /**
     * In full screen the page uses the whole buffer and the window is the canvas height; in split
     * mode the overview rows are excluded and the window is the detail panel height.
     */
    private void updateScrollLimits() {
        if (this.viewMode == 0) {
            this.pageHeight = this.bufferHeight;
            this.maxScrollY = this.pageHeight - this.canvasHeight;
            return;
        }
        this.pageHeight = this.bufferHeight - this.topPanelHeight;
        this.maxScrollY = this.pageHeight - this.bottomPanelHeight;
    }

    /**
     * Draws a one-pixel frame around a focused item. Its screen position is its top-left minus its
     * owner's offset minus the scroll; in split mode it is moved into the detail panel and clipped
     * to it so it cannot spill into the overview. Scrollbars get no frame, and the clip is reset
     * to the full canvas afterwards.
     */
    private void drawItemOutline(Graphics graphics, Region item) {
        if (item instanceof Scrollbar) {
            return;
        }
        int itemX = (item.left - item.owner.getOffsetX()) - this.scrollX;
        int itemY = (item.top - item.owner.getOffsetY()) - this.scrollY;
        int clipY = 0;
        int clipW = this.canvasWidth;
        int clipH = this.canvasHeight;
        if (this.viewMode == 2) {
            itemY += this.splitY + 1;
            clipY = this.splitY + 1;
            clipH -= clipY;
        }
        graphics.setColor(21964);
        graphics.setClip(0, clipY, clipW, clipH);
        graphics.drawRect(itemX - 1, itemY - 1, item.getWidth() + 1, item.getHeight());
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Draws the canvas from the page buffer in a single pass of the loop; an OutOfMemoryError
     * frees the reserve and abandons the frame. Order: splash, deferred session start, start-page
     * rebuild, then the full-screen or split layout, and finally progress bar, dispatcher and
     * overlay on top.
     */
    protected final void paint(Graphics g) {
        int pass = 0;
        while (pass <= 0) {
            try {
                if (THJava.editorReopening) {
                    return;
                }
                this.currentGraphics = g;
                if (THJava.panelFocused) {
                    focusState = 1;
                }
                // drawRegionRows sets this flag while the page root lays itself out.
                if (suspendRendering) {
                    return;
                }
                if (THJava.isP910) {
                    THJava.isP910 = false;
                    setFullScreenMode(true);
                }
                // Until clearSplash runs, only the splash, its animated dots and any overlay are
                // drawn.
                if (this.splashImage != null) {
                    int centerX = getWidth() >> 1;
                    this.currentGraphics.setColor(0xFFFFFF);
                    this.currentGraphics.fillRect(0, 0, getWidth(), getHeight());
                    // Anchor 3 is HCENTER | VCENTER, centring the image on the screen.
                    this.currentGraphics.drawImage(this.splashImage, centerX, getHeight() >> 1, 3);
                    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    this.currentGraphics.setFont(font);
                    // Text sits 5 px below the centred splash image: half of (screen height +
                    // image height), plus 5.
                    int textY = (getHeight() + this.splashImage.getHeight() >> 1) + 5;
                    this.currentGraphics.setColor(0x000000);
                    String[] ellipsis = {".  ", ".. ", "...", "   "};
                    String title;
                    // An empty title string leaves the line out; anchor 0x11 is TOP | HCENTER.
                    if ((title = Strings.get(240)).length() > 0) {
                        this.currentGraphics.drawString(title + ellipsis[splashFrame], centerX, textY, 0x11);
                    }
                    if (overlay != null) {
                        overlay.paint(this.currentGraphics);
                        EventDispatcher.paint(this.currentGraphics);
                    }
                    return;
                }
                if (this.pageBuffer == null) {
                    return;
                }
                // Until the session is initialized and the height matches the layout, the first
                // paint only schedules another; the second starts the session.
                if (!THJava.initialized || this.canvasHeight != getHeight()) {
                    if (this.repaintRetries <= 0) {
                        this.repaintRetries++;
                        repaint();
                        return;
                    }
                    this.repaintRetries = 0;
                    THJava.initSession();
                }
                this.repaintRetries = 0;
                // On the start page, a category change rebuilds the panel items and refocuses at
                // the cursor, and a finished page load with changed layout refreshes the panel
                // owner. Memory errors free the reserve; other exceptions are ignored so drawing
                // carries on.
                if (THJava.startPageShown) {
                    if (Category.activePanel != null) {
                        try {
                            if (Category.stateChanged) {
                                Category.stateChanged = false;
                                Category.activePanel.rebuildItems();
                                focusedItem = null;
                                findFocusItem(0);
                                // the rebuilt rows are drawn into the page buffer shown below
                                flushRender();
                            }
                            if (ProtocolHandler.currentPage != null && ProtocolHandler.currentPage.loadState == 1 && Category.layoutChanged) {
                                Category.layoutChanged = false;
                                Category.activePanel.owner.onRefresh();
                            }
                        } catch (Exception e) {
                        } catch (OutOfMemoryError memError) {
                            THJava.releaseMemory(THJava.memoryReserve, null);
                        }
                    }
                    // LabelItem.current tracks the focused item only while it is a LabelItem.
                    if (focusedItem instanceof LabelItem) {
                        LabelItem.current = (LabelItem) focusedItem;
                    } else {
                        LabelItem.current = null;
                    }
                }
                // Full screen: copy the visible window from the buffer, then draw toolbar,
                // scrollbar and cursor over it.
                if (this.viewMode == 0) {
                    this.currentGraphics.drawRegion(this.pageBuffer, this.scrollX, this.scrollY, this.canvasWidth, this.canvasHeight, 0, 0, 0, 0);
                    // toolbarVisibleHeight is the part of the toolbar still visible above the page. It is
                    // the toolbar height minus how far the document is scrolled, and is clamped to
                    // zero once the toolbar is fully scrolled away.
                    if ((toolbarVisibleHeight = ToolBar.barHeight - (-this.panOffsetY + this.scrollY)) > 0) {
                        if (THJava.toolBar != null && !ProgressBar.visible) {
                            THJava.toolBar.paint(this.currentGraphics);
                        }
                    } else {
                        toolbarVisibleHeight = 0;
                    }
                    // Scrollbars and cursor are hidden during a drag, and only the scrollbar the
                    // last step moved is drawn.
                    if (!dragging) {
                        if (scrollBarMode == 1 && horizontalBar != null) {
                            horizontalBar.paint(this.currentGraphics);
                        } else if (scrollBarMode == 2 && verticalBar != null) {
                            verticalBar.paint(this.currentGraphics);
                        }
                        // The second 10x13 cell of cursorImage is the focused cursor, and the first
                        // cell is the plain one. Every cursor clamp in this class uses 10 and 13
                        // as the cursor width and height.
                        if (focusState == 1 && (focusedItem != null || THJava.panelFocused)) {
                            try {
                                if (focusedItem != null && !(focusedItem instanceof Category)) {
                                    drawItemOutline(this.currentGraphics, focusedItem);
                                    if (focusedItem.state == 2 && (focusedItem instanceof InputField)) {
                                        ((InputField) focusedItem).paint(this.currentGraphics);
                                    }
                                }
                                this.currentGraphics.drawRegion(this.cursorImage, 10, 0, 10, 13, 0, this.cursorScreenX, this.cursorScreenY, 0);
                            } catch (Exception e) {
                            }
                        } else {
                            this.currentGraphics.drawRegion(this.cursorImage, 0, 0, 10, 13, 0, this.cursorScreenX, this.cursorScreenY, 0);
                        }
                    }
                } else {
                    // Split mode: toolbar, overview, divider, detail panel, the double frames
                    // around the detail panel and the overview view frame, then the overview
                    // marker and detail cursor.
                    if (toolbarVisibleHeight > 0) {
                        if (THJava.toolBar != null && !ProgressBar.visible) {
                            THJava.toolBar.paint(this.currentGraphics);
                        }
                    } else {
                        toolbarVisibleHeight = 0;
                    }
                    // The overview is stored below the page, starting at buffer row pageHeight. It
                    // is blitted into the top panel, shifted down by toolbarVisibleHeight so it does not
                    // cover the toolbar.
                    this.currentGraphics.drawRegion(this.pageBuffer, 0, this.pageHeight, this.canvasWidth, this.splitY - toolbarVisibleHeight, 0, 0, toolbarVisibleHeight, 0);
                    if (!dragging) {
                        if (scrollBarMode == 3 && horizontalBar != null) {
                            horizontalBar.paint(this.currentGraphics);
                        } else if (scrollBarMode == 4 && verticalBar != null) {
                            verticalBar.paint(this.currentGraphics);
                        }
                    }
                    this.currentGraphics.setColor(0x000000);
                    this.currentGraphics.drawLine(0, this.splitY, this.canvasWidth, this.splitY);
                    // fastScaling is false while commitScroll redraws the overview; the detail
                    // panel is then left as it is.
                    if (fastScaling) {
                        // With autoScroll set, the bottom panel is drawn one toolbar height lower.
                        // scrollY is then restored to its saved value, so the stored position is
                        // unchanged.
                        int savedScrollY = this.scrollY;
                        if (this.autoScroll) {
                            this.scrollY += ToolBar.barHeight;
                            this.scrollY = Math.min(this.scrollY, this.maxScrollY);
                        }
                        this.currentGraphics.drawRegion(this.pageBuffer, this.scrollX, this.scrollY, this.canvasWidth, this.bottomPanelHeight, 0, 0, this.splitY + 1, 0);
                        if (this.autoScroll) {
                            this.scrollY = savedScrollY;
                        }
                    }
                    this.currentGraphics.setColor(
/*255 0 0*/
							16711680);
                    this.currentGraphics.drawRect(0, this.splitY, this.canvasWidth - 1, this.bottomPanelHeight);
                    this.currentGraphics.setColor(
/*255 255 0*/
							16776960);
                    this.currentGraphics.drawRect(1, this.splitY + 1, this.canvasWidth - 3, this.bottomPanelHeight - 2);
                    this.currentGraphics.setColor(
/*255 0 0*/
							16711680);
                    this.currentGraphics.drawRect(this.viewFrameX, this.viewFrameY, this.viewFrameW, this.viewFrameH);
                    this.currentGraphics.setColor(
/*255 255 0*/
							16776960);
                    this.currentGraphics.drawRect(this.viewFrameX + 1, this.viewFrameY + 1, this.viewFrameW - 2, this.viewFrameH - 2);
                    // Both cursors use the first cell when nothing is focused and the second when
                    // something is; anchor 20 is TOP | LEFT.
                    try {
                        if (focusState == 0) {
                            this.currentGraphics.drawRegion(this.cursorImage, 0, 0, 10, 13, 0, this.markerX, this.markerY, 20);
                            this.currentGraphics.drawRegion(this.cursorImage, 0, 0, 10, 13, 0, this.cursorScreenX, this.cursorScreenY + this.splitY + 1, 20);
                        } else if (focusedItem != null || THJava.panelFocused) {
                            if (focusedItem != null) {
                                drawItemOutline(this.currentGraphics, focusedItem);
                                if (focusedItem.state == 2 && (focusedItem instanceof InputField)) {
                                    ((InputField) focusedItem).paint(this.currentGraphics);
                                }
                            }
                            this.currentGraphics.drawRegion(this.cursorImage, 10, 0, 10, 13, 0, this.markerX, this.markerY, 20);
                            this.currentGraphics.drawRegion(this.cursorImage, 10, 0, 10, 13, 0, this.cursorScreenX, (this.cursorScreenY + this.splitY) + 1, 20);
                        }
                    } catch (Exception e2) {
                    }
                }
                // Overlays come last so they sit on top of the page.
                if (THJava.instance.progressBar != null) {
                    THJava.instance.progressBar.paint(this.currentGraphics);
                }
                EventDispatcher.paint(this.currentGraphics);
                if (overlay != null) {
                    overlay.paint(this.currentGraphics);
                    EventDispatcher.paint(this.currentGraphics);
                }
                pass++;
            } catch (OutOfMemoryError memErr) {
                THJava.releaseMemory(THJava.memoryReserve, null);
                return;
            }
        }
    }

    /**
     * Starts repeating an action: any running repeat is stopped first, so one timer exists at a
     * time, and an ActionTask on a new Timer is due after 600 ms. With an overlay open the task is
     * given (1000, action), otherwise (action, -100000).
     */
    public final void scheduleScroll(int action) {
        stopScrolling();
        this.repeatAction = action;
        this.scrollTimer = new Timer();
        if (overlay != null) {
            this.scrollTask = new ActionTask(this, 1000, this.repeatAction);
        } else {
            this.scrollTask = new ActionTask(this, this.repeatAction, -100000);
        }
        this.scrollTimer.schedule(this.scrollTask, 600L);
    }

    /**
     * Stops the repeat timer if one exists. If the task ran at least once, dispatchAction(0)
     * refocuses at the final cursor position. The task's action is set to 0, both references are
     * dropped, and pending idle commands are flushed.
     */
    private void cancelScroll() {
        if (this.scrollTimer != null && this.scrollTask != null) {
            this.repeatAction = 0;
            if (this.scrollTask.iterations > 0) {
                dispatchAction(0);
            }
            this.scrollTimer.cancel();
            this.scrollTask.action = 0;
            this.scrollTimer = null;
            this.scrollTask = null;
            flushIdle();
        }
    }

    /**
     * Also clears actionPending, so the current key does not start a new repeat.
     */
    public final void stopScrolling() {
        cancelScroll();
        this.actionPending = false;
    }

    /**
     * After an arrow key, finds the first auto-scroll area of the page that contains the cursor,
     * converting each area to screen coordinates with its owner's offset and the scroll. When the
     * cursor enters a new area that sticks out past the right edge (cursor beyond its first fifth)
     * or the left edge (cursor before its last fifth), the page scrolls to centre the area and the
     * cursor moves back by the same amount. Exceptions are ignored.
     */
    private void autoScrollToItem(int key) {
        try {
            if ((key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT) && ProtocolHandler.currentPage != null && ProtocolHandler.currentPage.autoScrollAreas.size() > 0) {
                Rect bounds = new Rect();
                Shape area = null;
                int i = 0;
                int size = ProtocolHandler.currentPage.autoScrollAreas.size();
                for (; i < size; i++) {
                    area = (Shape) ProtocolHandler.currentPage.autoScrollAreas.elementAt(i);
                    int ownerX = area.owner.getOffsetX() + this.scrollX;
                    int ownerY = area.owner.getOffsetY() + this.scrollY;
                    bounds.set(area.left - ownerX, area.top - ownerY, area.getWidth(), area.getHeight());
                    if (this.cursorScreenX >= bounds.left && this.cursorScreenX <= bounds.right && this.cursorScreenY >= bounds.top && this.cursorScreenY <= bounds.bottom) {
                        break;
                    }
                }
                // Cursor in no area: forget the last one so re-entering it scrolls again.
                if (i == size) {
                    this.autoScrolledItem = null;
                    return;
                }
                if (area != this.autoScrolledItem) {
                    int delta = 0;
                    // Example: width 240, area left 100 and width 300, cursor 200. The right edge
                    // 400 > 240 and 200 > 160, so delta = 100 - (240 - 300) / 2 = 130; the cursor
                    // moves to 70, and a RIGHT step of 130 places the area from -30 to 270,
                    // centred.
                    if (bounds.right > this.canvasWidth && this.cursorScreenX > bounds.left + (bounds.getWidth() / 5)) {
                        delta = Math.max(bounds.left - ((this.canvasWidth - bounds.getWidth()) >> 1), 0);
                        key = Canvas.RIGHT;
                        this.cursorScreenX = Math.max(this.cursorScreenX - delta, 0);
                    }
                    if (bounds.left < 0 && this.cursorScreenX < bounds.right - (bounds.getWidth() / 5)) {
                        delta = Math.max(((this.canvasWidth - bounds.getWidth()) >> 1) - bounds.left, 0);
                        key = Canvas.LEFT;
                        this.cursorScreenX = Math.min(this.cursorScreenX + delta, this.canvasWidth - 10);
                    }
                    // A one-off direct scroll by delta: scrollSpeed carries the amount and
                    // pendingScroll turns off cursor movement for this step.
                    if (delta != 0) {
                        this.autoScrolledItem = area;
                        this.scrollSpeed = delta;
                        this.pendingScroll = true;
                        applyScrollAction(key);
                        return;
                    }
                }
                return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Looks for the next focusable item from the cursor in the direction of key and sets
     * focusedItem and focusState from the result. Returns false only when a focused Scrollbar used
     * the key to scroll, telling the caller to drop it; an exception leaves the focus as it was
     * and returns true.
     */
    final boolean findFocusItem(int key) {
        try {
            // On the start page the root panel gets first chance at the arrow keys. If it consumes
            // the key, focus search is skipped.
            if (ProtocolHandler.currentPage != null && ProtocolHandler.currentPage.loadState == 1 && (key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT) && ProtocolHandler.currentPage.root.navigate(key)) {
                return true;
            }
            // Probe rectangles, in buffer coordinates: LEFT covers 18 px left of the cursor and 8
            // high, RIGHT 18 px from one pixel right, UP and DOWN a strip 24 wide from 8 px left
            // and 18 high above or below; any other key probes the 1x1 cursor point.
            this.moveDistance = 18;
            Region found = null;
            int dx = 0;
            int dy = 0;
            int w;
            int h;
            if (key == Canvas.LEFT) {
                dx = -this.moveDistance;
                w = this.moveDistance;
                h = 8;
            } else if (key == Canvas.RIGHT) {
                dx = 1;
                w = this.moveDistance;
                h = 8;
            } else if (key == Canvas.UP) {
                dx -= 8;
                dy = -this.moveDistance;
                w = 24;
                h = this.moveDistance;
            } else if (key == Canvas.DOWN) {
                dx -= 8;
                dy = 1;
                w = 24;
                h = this.moveDistance;
            } else {
                dx = 0;
                dy = 0;
                w = 1;
                h = 1;
            }
            int probeX = this.cursorScreenX + this.scrollX + dx;
            int probeY = this.cursorScreenY + this.scrollY + dy;
            Rect probe = new Rect(probeX, probeY, w, h);
            // A focused scrollbar takes arrows along its own axis; if it can still move, the key
            // is used up here.
            if (focusedItem != null && focusedItem instanceof Scrollbar) {
                Scrollbar bar = (Scrollbar) focusedItem;
                if (bar.vertical && (key == Canvas.UP || key == Canvas.DOWN)) {
                    if (bar.autoScroll(key == Canvas.DOWN)) {
                        return false;
                    }
                } else if (!bar.vertical && (key == Canvas.LEFT || key == Canvas.RIGHT) && bar.autoScroll(key == Canvas.RIGHT)) {
                    return false;
                }
            }
            if (ProtocolHandler.currentPage != null && ProtocolHandler.currentPage.root != null) {
                found = ProtocolHandler.currentPage.root.findNext(this.cursorScreenX + this.scrollX, this.cursorScreenY + this.scrollY, probe, key);
            }
            // During a full-screen drag only scrollbars may take focus; otherwise whatever was
            // found, or nothing, becomes the focus.
            if (found != null && (!dragging || this.viewMode != 0 || found instanceof Scrollbar)) {
                focusedItem = found;
                focusState = 1;
            } else {
                focusedItem = null;
                focusState = 0;
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Main key entry. A key goes in turn to the ActionTask handler, EventDispatcher, the overlay
     * and the splash guard, and only then to page navigation, where an arrow first searches for
     * focus in its direction and then runs one applyScrollAction step. If actionPending is set
     * afterwards, the key starts repeating. Out of memory frees the reserve and may show the
     * low-memory alert.
     */
    protected final void keyPressed(int keyCode) {
        try {
            // Zeroed first so the idle checks see no recent input until the clock is read below.
            lastInputTime = 0L;
            dragging = false;
            // A resize or other state in stateFlags blocks keys unless bit 8 lets them through.
            if (stateFlags > 0 && (stateFlags & 8) != 8) {
                return;
            }
            scrollBarMode = 0;
            int rawKey = keyCode;
            if (THJava.initialized) {
                lastInputTime = GraphicsUtil.currentTimeMillis();
                // Second press of the double-press tracker; see keySequence.
                if (this.viewMode == 0 && this.keySequence != 0 && lastInputTime - this.lastKeyTime < 130L) {
                    this.keySequence <<= 2;
                }
                // A new press cancels the repeat of the previous key.
                if (this.actionPending) {
                    cancelScroll();
                }
                // Key acceleration, tracked only when the model flag checked here is set. For
                // arrows the time since lastKeyTime is measured; in full screen keyReleased also
                // sets lastKeyTime, so it runs from the last release. Example: five UP presses 200
                // ms apart give 160 ms after the 4/5 scaling, so repeatStep climbs 1, 2, 3, 4 and
                // on the fifth press keyRepeats becomes 2.
                if (THJava.isP9xxModel) {
                    int gameAction = keyCode;
                    if (keyCode < 0) {
                        gameAction = getGameAction(keyCode);
                    }
                    if (gameAction != Canvas.UP && gameAction != Canvas.DOWN && gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT) {
                        this.keyRepeats = 1;
                        this.repeatStep = 0;
                        this.fastStep = false;
                        this.lastGameAction = gameAction;
                    } else {
                        this.keyInterval = GraphicsUtil.currentTimeMillis() - this.lastKeyTime;
                        this.lastKeyTime += this.keyInterval;
                        this.fastStep = true;
                        if (this.viewMode == 2) {
                            this.keyInterval = this.keyInterval * 3L / 5L;
                            this.repeatStep = Math.max(this.repeatStep, 1);
                        } else if (gameAction == Canvas.UP) {
                            this.keyInterval = (this.keyInterval << 2) / 5L;
                        }
                        // Slower presses within 300 ms lower the level again; anything slower
                        // still, or a different key, starts over at level 1.
                        if (this.keyInterval <= 300L && this.lastGameAction == gameAction) {
                            if (this.keyInterval < this.repeatThreshold) {
                                this.repeatStep++;
                                if (this.repeatStep > 3) {
                                    this.keyRepeats++;
                                }
                            } else if (this.keyRepeats > 2) {
                                this.keyRepeats = 2;
                                this.repeatStep = 2;
                            } else {
                                this.keyRepeats--;
                                this.repeatStep--;
                            }
                            // The level is capped at 10; dropping to 0 or below restarts it at 1.
                            if (this.keyRepeats > 10) {
                                this.keyRepeats = 10;
                                this.repeatStep = 12;
                            } else if (this.keyRepeats <= 0) {
                                this.keyRepeats = 1;
                                this.repeatStep = Math.max(this.repeatStep, 0);
                            }
                        } else {
                            this.keyRepeats = 1;
                            this.repeatStep = 0;
                            this.lastGameAction = gameAction;
                        }
                    }
                }
                if (ProtocolHandler.currentPage != null) {
                    // When THJava.isIntentJte is set, codes 10 and 13 act as FIRE while a page is
                    // loaded.
                    keyCode = (THJava.isIntentJte && (keyCode == 10 || keyCode == 13)) ? Canvas.FIRE : keyCode;
                }
                // A running ActionTask timer gets keys before everything else; without one,
                // ActionTask is asked only after the dispatcher, overlay and splash guard.
                if (ActionTask.timer != null && ActionTask.handleKey(keyCode)) {
                    return;
                }
                // A key the dispatcher consumed still repeats if its handler set actionPending;
                // negative codes are turned into game actions first.
                if (EventDispatcher.handleKey(keyCode, this)) {
                    if (this.actionPending) {
                        try {
                            if (keyCode < 0) {
                                scheduleScroll(getGameAction(keyCode));
                                return;
                            }
                            scheduleScroll(keyCode);
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    return;
                }
                // The overlay sees the key code as received, before any mapping.
                if (overlay != null && overlay.handleKey(rawKey, false)) {
                    return;
                }
                if (this.splashImage != null) {
                    return;
                }
                if (ActionTask.timer == null && ActionTask.handleKey(keyCode)) {
                    return;
                }
                // Negative codes are device keys read as game actions. An arrow refused by
                // findFocusItem (a scrollbar moved) becomes action 0, which only refreshes the
                // markers and repaints.
                if (keyCode < 0) {
                    int gameAction = getGameAction(keyCode);
                    if (this.viewMode != 1 && (gameAction == Canvas.UP || gameAction == Canvas.DOWN || gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT)
                            && false == findFocusItem(gameAction)) {
                        gameAction = 0;
                    }
                    applyScrollAction(gameAction);
                    // A negative pendingDistance means nothing is queued. Otherwise a second scroll
                    // action follows, with pendingDistance used as the step distance. It is cleared
                    // again below by setPendingScroll(0, 0).
                    if (this.pendingDistance >= 0) {
                        this.scrollSpeed = 6;
                        this.moveDistance = this.pendingDistance;
                        applyScrollAction(this.pendingAction);
                    }
                    if (true == this.actionPending) {
                        scheduleScroll(gameAction);
                    }
                    this.moveDistance = 18;
                    setPendingScroll(0, 0);
                    autoScrollToItem(gameAction);
                    return;
                }
                // Star, pound and 5 wait up to 20 x 50 ms for the step lock and are dropped if it
                // stays taken; applyScrollAction releases the lock at its end.
                if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_NUM5) {
                    int loop;
                    for (loop = 0; loop < 20; loop++) {
                        if (!this.inputLocked) {
                            this.inputLocked = true;
                            break;
                        }
                        GraphicsUtil.pause(50);
                    }
                    if (loop == 20) {
                        return;
                    }
                }
                // Positive arrow codes search for focus only at the first repeat level.
                if (this.viewMode != 1 && (keyCode == Canvas.UP || keyCode == Canvas.DOWN || keyCode == Canvas.LEFT || keyCode == Canvas.RIGHT) && this.keyRepeats == 1 && false == findFocusItem(keyCode)) {
                    keyCode = 0;
                }
                // Portrait full screen: a quick second 8 jumps to the document end and a quick
                // second 2 to the top, keeping the horizontal position.
                if (this.viewMode == 0 && !THJava.isLandscape) {
                    if (this.keySequence == 4 && keyCode == Canvas.KEY_NUM8) {
                        scrollTo(-this.panOffsetX + this.scrollX, ProtocolHandler.currentPage.contentHeight);
                        findFocusItem(0);
                        this.keySequence = 0;
                    } else if (this.keySequence == 8 && keyCode == Canvas.KEY_NUM2) {
                        scrollTo(-this.panOffsetX + this.scrollX, 0);
                        findFocusItem(0);
                        this.keySequence = 0;
                    } else {
                        applyScrollAction(keyCode);
                        if (keyCode == Canvas.KEY_NUM8) {
                            this.keySequence = 1;
                        } else if (keyCode == Canvas.KEY_NUM2) {
                            this.keySequence = 2;
                        } else {
                            this.keySequence = 0;
                        }
                    }
                } else {
                    applyScrollAction(keyCode);
                    this.keySequence = 0;
                }
                if (this.pendingDistance >= 0) {
                    this.scrollSpeed = 6;
                    this.moveDistance = this.pendingDistance;
                    applyScrollAction(this.pendingAction);
                }
                if (true == this.actionPending) {
                    scheduleScroll(keyCode);
                }
                // Back to the default step after each key, then clear the queued step and try
                // auto-scrolling.
                this.moveDistance = 18;
                setPendingScroll(0, 0);
                autoScrollToItem(keyCode);
            }
        } catch (OutOfMemoryError memError) {
            THJava.releaseMemory(THJava.memoryReserve, null);
            showLowMemoryAlert();
        }
    }

    /**
     * Ends any key repeat: stops the timer, commits a pending overview redraw and resets speed and
     * acceleration so the next press starts slowly.
     */
    protected final void keyReleased(int keyCode) {
        try {
            dragging = false;
            stopScrolling();
            finishScroll();
            fractionAccum = 0;
            this.scrollSpeed = 6;
            this.accelCount = 0;
            this.actionPending = false;
            flushIdle();
            // Key code -11 works as a soft key here: with a Dialog overlay whose right label is
            // empty the navigator's command 0 is used, otherwise command 1, and a result of 5 is
            // sent as command 113.
            if (THJava.isSony && keyCode == -11) {
                if (THJava.isSony) {
                    int softKey;
                    if (overlay != null && overlay instanceof Dialog && EventDispatcher.navigator.rightLabel.length() <= 0) {
                        softKey = EventDispatcher.navigator.commandFor(0);
                    } else {
                        softKey = EventDispatcher.navigator.commandFor(1);
                    }
                    if (softKey == 5) {
                        softKey = 113;
                    }
                    THJava.instance.handleCommand(softKey);
                    repaint();
                }
            }
            // Frees the memory reserve when a session exists but has not started and free memory
            // has fallen below the reserve.
            if (THJava.session != null && !THJava.session.isStarted && THJava.memoryReserve > THJava.getFreeMemory()) {
                THJava.releaseMemory(THJava.memoryReserve, null);
            }
            // The release time is the reference for the double-press and repeat timing in full
            // screen.
            if (this.viewMode == 0) {
                this.lastKeyTime = GraphicsUtil.currentTimeMillis();
            }
        } catch (OutOfMemoryError memError) {
            THJava.releaseMemory(THJava.memoryReserve, null);
            showLowMemoryAlert();
        }
    }

    /**
     * When an idle request is pending and input has been idle for more than 800 ms, stops
     * scrolling and sends command 34.
     */
    final void checkIdle() {
        if (idlePending && GraphicsUtil.currentTimeMillis() - lastInputTime > 800L) {
            idlePending = false;
            stopScrolling();
            THJava.instance.handleCommand(34);
        }
    }

    /**
     * Settles a pending idle request at once: command 34 if more than 800 ms have passed since the
     * last input, otherwise command 113.
     */
    private static void flushIdle() {
        if (idlePending) {
            idlePending = false;
            if (GraphicsUtil.currentTimeMillis() - lastInputTime > 800L) {
                THJava.instance.handleCommand(34);
                return;
            }
            THJava.instance.handleCommand(113);
        }
    }

    /**
     * Runs one repeat of a held action. 999 sets the current task's action to 0 and 0 refocuses at
     * the cursor; other actions go to the dispatcher and overlay first, then clear focus and run
     * one applyScrollAction step.
     */
    public final void dispatchAction(int action) {
        try {
            if (action == 999) {
                this.scrollTask.action = 0;
                return;
            }
            if (EventDispatcher.handleKey(action, this)) {
                return;
            }
            if (overlay != null && overlay.handleKey(action, true)) {
                return;
            }
            focusState = 0;
            focusedItem = null;
            if (action == 0) {
                findFocusItem(0);
                repaint();
                return;
            }
            // Position before the step: document row of the view, cursor row and, for a focused
            // panel, how far it has scrolled its content.
            int oldY = -this.panOffsetY + this.scrollY;
            int oldCursorY = this.cursorScreenY;
            int layerOffsetBefore = 0;
            int layerOffsetAfter = 1;
            if (THJava.panelFocused && THJava.focusedPanel != null) {
                layerOffsetBefore = THJava.focusedPanel.top - THJava.focusedPanel.bounds.top;
            }
            applyScrollAction(action);
            if (THJava.panelFocused && THJava.focusedPanel != null) {
                layerOffsetAfter = THJava.focusedPanel.top - THJava.focusedPanel.bounds.top;
            }
            // An UP or DOWN step that moved nothing means an end was reached, so the repeat is
            // cancelled, in split mode after committing the overview.
            if ((action == Canvas.UP || action == Canvas.DOWN) && oldY == -this.panOffsetY + this.scrollY && oldCursorY == this.cursorScreenY && (THJava.focusedPanel == null || layerOffsetBefore == layerOffsetAfter)) {
                if (this.viewMode != 0) {
                    finishScroll();
                }
                cancelScroll();
            }
        } catch (OutOfMemoryError memError) {
            THJava.releaseMemory(THJava.memoryReserve, null);
        }
    }

    /**
     * Performs one navigation step. Arrows, and digits 2, 4, 6 and 8 mapped to them, move the
     * cursor, scroll the window inside the buffer, or re-pan the buffer and render the exposed
     * strip; in split mode they also pan the overview. Other keys run commands. Afterwards
     * overview markers, acceleration and focus are updated and a repaint requested. inputLocked is
     * released on the normal path; an arrow that finds it set returns at once.
     */
    private void applyScrollAction(int action) {
        if (THJava.panelFocused && this.scrolling) {
            return;
        }
        try {
            this.scrolling = true;
            // Star and 5 run even without a connection or page; other keys need both, and need
            // fastScaling, which commitScroll turns off while it redraws.
            if (action != Canvas.KEY_STAR && action != Canvas.KEY_NUM5) {
                if (!Connection.enabled) {
                    this.inputLocked = false;
                    return;
                }
                if (ProtocolHandler.currentPage == null) {
                    this.inputLocked = false;
                    return;
                }
                if (!fastScaling) {
                    this.inputLocked = false;
                    return;
                }
            }
            int curX = this.cursorScreenX;
            int curY = this.cursorScreenY;
            // Acceleration bonus: half the held-step count, 0 to 10 px.
            int accel = this.accelCount >> 1;
            int span;
            if (this.viewMode == 0) {
                // If the last held step re-panned the buffer (full screen) or shifted the overview
                // (split), the speed rises by 2 px while below half the window height. Example: a
                // 320 px window lets it climb to about 160 px per step.
                if (this.actionPending && (this.dirtyFlags & 1) == 1) {
                    this.dirtyFlags = 0;
                    if (this.scrollSpeed < this.canvasHeight >> 1) {
                        this.scrollSpeed += 2;
                    }
                }
                span = this.canvasHeight;
            } else {
                if (this.actionPending && (this.dirtyFlags & 2) == 2) {
                    this.dirtyFlags = 0;
                    if (this.scrollSpeed < this.bottomPanelHeight >> 1) {
                        this.scrollSpeed += 2;
                    }
                }
                span = this.bottomPanelHeight;
            }
            // Digit keys are page steps: with fastStep off, the window scrolls by three quarters
            // of its height. Example: a 320 px window moves 240 px.
            if (action == Canvas.KEY_NUM2) {
                action = Canvas.UP;
                this.fastStep = false;
            } else if (action == Canvas.KEY_NUM8) {
                action = Canvas.DOWN;
                this.fastStep = false;
            } else if (action == Canvas.KEY_NUM4) {
                action = Canvas.LEFT;
                this.fastStep = false;
            } else if (action == Canvas.KEY_NUM6) {
                action = Canvas.RIGHT;
                this.fastStep = false;
            } else if (dragging) {
                this.fastStep = false;
            } else {
                this.fastStep = true;
            }
            // Inside a focused panel steps always move the cursor first.
            if (THJava.panelFocused) {
                this.fastStep = true;
            }
            if (!this.fastStep && !dragging) {
                this.scrollSpeed = span - (span >> 2);
            }
            // Checked after the three-quarter assignment, so the amount chosen by autoScrollToItem
            // survives.
            if (this.pendingScroll) {
                this.fastStep = false;
                this.pendingScroll = false;
            }
            switch (action) {
                case Canvas.UP:
                    // Up: skipped while another step holds the lock.
                    if (!this.inputLocked) {
                        this.inputLocked = true;
                        // A focused panel's own scrollbar takes the step while it can still move.
                        if (THJava.panelFocused && THJava.focusedPanel != null && THJava.focusedPanel.verticalScrollbar != null && THJava.focusedPanel.verticalScrollbar.autoScroll(false)) {
                            this.actionPending = true;
                            break;
                        }
                        // The panel loses focus when a point 5 px above the cursor, in document
                        // coordinates and below the toolbar strip in split mode, lies outside it.
                        if (THJava.panelFocused && THJava.focusedPanel != null) {
                            int probeX = -this.panOffsetX + this.scrollX + this.cursorScreenX;
                            int probeY = -this.panOffsetY + this.scrollY + this.cursorScreenY;
                            if (this.viewMode != 0 && toolbarVisibleHeight > 0) {
                                probeY += toolbarVisibleHeight;
                            }
                            if (!THJava.focusedPanel.containsPoint(probeX, probeY - 5)) {
                                THJava.panelFocused = false;
                                THJava.focusedPanel = null;
                            }
                        }
                        // The cursor keeps a quarter of the window from the top, or its current
                        // distance if that is smaller. Three outcomes: move the cursor; at the
                        // document top move it towards 0; otherwise scroll. Example: window 320,
                        // margin 80, cursor 200, step 18: 200 >= 98, so the cursor goes to 182.
                        int margin = Math.min(span >> 2, curY);
                        this.actionPending = true;
                        if (this.fastStep && curY >= this.moveDistance + accel + margin) {
                            curY -= this.moveDistance + accel;
                        } else if (this.fastStep && (this.panOffsetY == 0 || this.inUpdate) && this.scrollY == 0 && curY > 0) {
                            curY = Math.max(curY - (this.moveDistance + accel), 0);
                        } else if (this.scrollY - this.panOffsetY > 0) {
                            if (this.moveDistance + accel > this.scrollSpeed && !dragging) {
                                this.scrollSpeed = this.moveDistance + accel;
                            }
                            scrollBarMode = 2;
                            // Room inside the buffer: scroll by the step less the part the cursor
                            // can still move to the margin. Example with scrollY of at least 18:
                            // cursor 90, margin 80, speed 18, so the window moves 8 and the cursor
                            // goes to 80.
                            if (this.scrollY >= this.scrollSpeed) {
                                this.dirtyH = this.scrollSpeed;
                                if (this.fastStep) {
                                    this.dirtyH -= curY - margin;
                                    this.dirtyH = Math.max(this.dirtyH, 0);
                                    curY = margin;
                                }
                                this.scrollY -= this.dirtyH;
                                this.scrollY = Math.min(this.scrollY, this.maxScrollY);
                            } else if (!this.inUpdate && this.panOffsetY != 0) {
                                this.inUpdate = true;
                                if (this.fastStep) {
                                    this.scrollSpeed -= curY - margin;
                                    this.scrollSpeed = Math.max(this.scrollSpeed, 0);
                                    curY = margin;
                                }
                                this.dirtyH = this.scrollSpeed - this.scrollY;
                                int limit = this.maxScrollY - this.scrollY + this.scrollSpeed;
                                int shift;
                                if (this.scrollY - this.panOffsetY < this.scrollSpeed) {
                                    this.scrollY = 0;
                                    shift = -this.panOffsetY;
                                } else {
                                    shift = Math.min(limit, -this.panOffsetY);
                                    this.scrollY = shift - this.dirtyH;
                                }
                                if (shift > 0) {
                                    this.dirtyFlags |= 1;
                                    this.panOffsetY += shift;
                                    copyImageArea(this.pageBuffer, ProtocolHandler.graphics, 0, 0, this.pageWidth, this.pageHeight - shift, 0, shift);
                                    ProtocolHandler.currentPage.setDirtyRegion(0, 0, this.pageWidth, shift);
                                    ProtocolHandler.currentPage.setViewport(-this.panOffsetX, -this.panOffsetY, this.pageWidth, this.pageHeight);
                                    ProtocolHandler.currentPage.render();
                                }
                                this.inUpdate = false;
                            } else if (this.scrollY > 0) {
                                if (this.fastStep) {
                                    curY = Math.max(curY - (this.scrollSpeed - this.scrollY), 0);
                                }
                                this.scrollY = 0;
                            }
                            // Split mode: when the view top rises above the overview's top, the
                            // overview pans up by the difference and shiftOverview patches in the
                            // new strip.
                            if (this.viewMode != 0 && this.zoomPanY < this.panOffsetY - this.scrollY) {
                                this.dirtyFlags |= 2;
                                this.dirtyH = this.panOffsetY - this.scrollY - this.zoomPanY;
                                this.zoomPanY += this.dirtyH;
                                scrollBarMode = 4;
                                shiftOverview((byte) 1);
                            }
                            // At the document top in split mode, the toolbar strip reappears above
                            // the overview.
                            if (toolbarVisibleHeight != ToolBar.barHeight && this.viewMode != 0 && -this.panOffsetY == 0 && this.scrollY == 0 && -this.zoomPanY < ToolBar.barHeight) {
                                toolbarVisibleHeight = ToolBar.barHeight - -this.zoomPanY;
                            }
                            updateScrollBarThumb();
                        }
                        this.cursorScreenY = curY;
                        break;
                    }
                    return;
                case Canvas.LEFT:
                    if (!this.inputLocked) {
                        this.inputLocked = true;
                        if (THJava.panelFocused && THJava.focusedPanel != null && THJava.focusedPanel.horizontalScrollbar != null && THJava.focusedPanel.horizontalScrollbar.autoScroll(false)) {
                            this.actionPending = true;
                            break;
                        }
                        if (THJava.panelFocused && THJava.focusedPanel != null) {
                            int probeX = -this.panOffsetX + this.scrollX + this.cursorScreenX;
                            int probeY = -this.panOffsetY + this.scrollY + this.cursorScreenY;
                            if (this.viewMode != 0 && toolbarVisibleHeight > 0) {
                                probeY += toolbarVisibleHeight;
                            }
                            if (!THJava.focusedPanel.containsPoint(probeX - 5, probeY)) {
                                THJava.panelFocused = false;
                                THJava.focusedPanel = null;
                            }
                        }
                        // Left follows the Up pattern with the canvas width. With maxScrollX at 0,
                        // scrolling left normally goes through the buffer re-pan branch below.
                        int margin = Math.min(this.canvasWidth >> 2, curX);
                        this.actionPending = true;
                        if (this.fastStep && curX >= this.moveDistance + accel + margin) {
                            curX -= this.moveDistance + accel;
                        } else if (this.fastStep && (this.panOffsetX == 0 || this.inUpdate) && this.scrollX == 0 && curX > 0) {
                            curX = Math.max(curX - (this.moveDistance + accel), 0);
                        } else if (this.scrollX - this.panOffsetX > 0) {
                            // The speed floor here has no acceleration bonus, unlike the vertical
                            // cases.
                            if (this.moveDistance > this.scrollSpeed && !dragging) {
                                this.scrollSpeed = this.moveDistance;
                            }
                            scrollBarMode = 1;
                            if (this.scrollX >= this.scrollSpeed) {
                                this.dirtyW = this.scrollSpeed;
                                if (this.fastStep) {
                                    this.dirtyW -= curX - margin;
                                    curX = margin;
                                }
                                this.scrollX -= this.dirtyW;
                            } else if (!this.inUpdate && this.panOffsetX != 0) {
                                this.inUpdate = true;
                                if (this.fastStep) {
                                    int excess = curX - margin;
                                    curX = Math.max(curX - excess, 0);
                                    this.scrollSpeed -= excess;
                                }
                                this.dirtyW = this.scrollSpeed - this.scrollX;
                                int shift = this.maxScrollX - this.scrollX + this.scrollSpeed;
                                if (this.scrollX - this.panOffsetX < this.scrollSpeed) {
                                    this.scrollX = 0;
                                    shift = -this.panOffsetX;
                                } else {
                                    if (shift + this.panOffsetX > 0) {
                                        curX = Math.max(curX - (shift + this.panOffsetX), 0);
                                        shift = -this.panOffsetX;
                                    }
                                    this.scrollX = shift - this.dirtyW;
                                }
                                if (shift > 0) {
                                    this.dirtyFlags |= 1;
                                    this.panOffsetX += shift;
                                    copyImageArea(this.pageBuffer, ProtocolHandler.graphics, 0, 0, this.pageWidth - shift, this.pageHeight, shift, 0);
                                    ProtocolHandler.currentPage.setDirtyRegion(0, 0, shift, this.pageHeight);
                                    ProtocolHandler.currentPage.setViewport(-this.panOffsetX, -this.panOffsetY, this.pageWidth, this.pageHeight);
                                    ProtocolHandler.currentPage.render();
                                }
                                this.inUpdate = false;
                            } else if (this.scrollX > 0) {
                                this.scrollX = 0;
                                curX = margin;
                            }
                            // The overview follows when the view's left edge passes its own left
                            // edge.
                            if (this.viewMode != 0 && this.zoomPanX < this.panOffsetX - this.scrollX) {
                                this.dirtyFlags |= 2;
                                this.dirtyW = this.panOffsetX - this.scrollX - this.zoomPanX;
                                this.zoomPanX += this.dirtyW;
                                scrollBarMode = 3;
                                shiftOverview((byte) 3);
                            }
                            updateScrollBarThumb();
                        }
                        this.cursorScreenX = curX;
                        break;
                    }
                    return;
                case Canvas.RIGHT:
                    if (!this.inputLocked) {
                        this.inputLocked = true;
                        if (THJava.panelFocused && THJava.focusedPanel != null && THJava.focusedPanel.horizontalScrollbar != null && THJava.focusedPanel.horizontalScrollbar.autoScroll(true)) {
                            this.actionPending = true;
                            break;
                        }
                        if (THJava.panelFocused && THJava.focusedPanel != null) {
                            int probeX = -this.panOffsetX + this.scrollX + this.cursorScreenX;
                            int probeY = -this.panOffsetY + this.scrollY + this.cursorScreenY;
                            if (this.viewMode != 0 && toolbarVisibleHeight > 0) {
                                probeY += toolbarVisibleHeight;
                            }
                            if (!THJava.focusedPanel.containsPoint(probeX + 10, probeY)) {
                                THJava.panelFocused = false;
                                THJava.focusedPanel = null;
                            }
                        }
                        // The margin from the right edge is a quarter of the width, or the
                        // cursor's present gap if it is already closer; curX + 10 is the cursor's
                        // right edge.
                        int margin = this.canvasWidth >> 2;
                        if (curX > this.canvasWidth - margin) {
                            margin = this.canvasWidth - curX - 10;
                        }
                        this.actionPending = true;
                        if (this.fastStep && curX + 10 + (this.moveDistance + accel) <= this.canvasWidth - margin) {
                            curX += this.moveDistance + accel;
                        } else if (this.fastStep && (this.panOffsetX - this.scrollX <= this.canvasWidth - ProtocolHandler.currentPage.contentWidth || this.inUpdate) && this.scrollX == this.maxScrollX && curX + 10 < this.canvasWidth) {
                            curX = Math.min(curX + (this.moveDistance + accel), this.canvasWidth - 10);
                        } else if (this.scrollX + this.canvasWidth - this.panOffsetX < ProtocolHandler.currentPage.contentWidth) {
                            if (this.moveDistance > this.scrollSpeed && !dragging) {
                                this.scrollSpeed = this.moveDistance;
                            }
                            scrollBarMode = 1;
                            if (this.scrollX + this.scrollSpeed <= this.maxScrollX) {
                                this.dirtyW = this.scrollSpeed;
                                if (this.fastStep) {
                                    this.dirtyW -= this.canvasWidth - (curX + 10) - margin;
                                    curX = this.canvasWidth - 10 - margin;
                                }
                                this.scrollX += this.dirtyW;
                            } else if (!this.inUpdate && this.pageWidth - this.panOffsetX != ProtocolHandler.currentPage.contentWidth) {
                                this.inUpdate = true;
                                if (this.fastStep) {
                                    int excess = this.canvasWidth - 10 - margin - curX;
                                    curX = Math.min(curX + excess, this.canvasWidth - 10);
                                    this.scrollSpeed -= excess;
                                }
                                int shift = this.scrollX + this.scrollSpeed;
                                if (this.pageWidth - this.panOffsetX + shift > ProtocolHandler.currentPage.contentWidth) {
                                    shift = ProtocolHandler.currentPage.contentWidth - this.pageWidth + this.panOffsetX;
                                    this.scrollX = this.scrollX - shift + this.scrollSpeed;
                                    this.scrollX = Math.min(this.scrollX, this.maxScrollX);
                                } else {
                                    this.scrollX = 0;
                                }
                                if (shift > 0) {
                                    this.dirtyFlags |= 1;
                                    this.panOffsetX -= shift;
                                    copyImageArea(this.pageBuffer, ProtocolHandler.graphics, shift, 0, this.pageWidth - shift, this.pageHeight, 0, 0);
                                    ProtocolHandler.currentPage.setDirtyRegion(this.pageWidth - shift, 0, shift, this.pageHeight);
                                    ProtocolHandler.currentPage.setViewport(-this.panOffsetX, -this.panOffsetY, this.pageWidth, this.pageHeight);
                                    ProtocolHandler.currentPage.render();
                                }
                                this.inUpdate = false;
                            } else if (this.scrollX < this.maxScrollX) {
                                this.scrollX = this.maxScrollX;
                                curX = this.canvasWidth - 10 - margin;
                            }
                            // The overview follows when the view's right edge passes the right
                            // edge it covers, scaledPageWidth - zoomPanX.
                            if (this.viewMode != 0 && this.scrollX + this.canvasWidth - this.panOffsetX > this.scaledPageWidth - this.zoomPanX) {
                                this.dirtyFlags |= 2;
                                this.dirtyW = this.scrollX + this.canvasWidth - this.panOffsetX - this.scaledPageWidth + this.zoomPanX;
                                this.zoomPanX -= this.dirtyW;
                                scrollBarMode = 3;
                                shiftOverview((byte) 4);
                            }
                            updateScrollBarThumb();
                        }
                        this.cursorScreenX = curX;
                        break;
                    }
                    return;
                case Canvas.DOWN:
                    if (!this.inputLocked) {
                        this.inputLocked = true;
                        if (THJava.panelFocused && THJava.focusedPanel != null && THJava.focusedPanel.verticalScrollbar != null && THJava.focusedPanel.verticalScrollbar.autoScroll(true)) {
                            this.actionPending = true;
                            break;
                        }
                        if (THJava.panelFocused && THJava.focusedPanel != null) {
                            int probeX = -this.panOffsetX + this.scrollX + this.cursorScreenX;
                            int probeY = -this.panOffsetY + this.scrollY + this.cursorScreenY;
                            if (this.viewMode != 0 && toolbarVisibleHeight > 0) {
                                probeY += toolbarVisibleHeight;
                            }
                            if (!THJava.focusedPanel.containsPoint(probeX, probeY + 10)) {
                                THJava.panelFocused = false;
                                THJava.focusedPanel = null;
                            }
                        }
                        // Down mirrors Right vertically: a quarter-span margin from the bottom,
                        // with curY + 13 as the cursor's bottom.
                        int margin = span >> 2;
                        if (curY > span - margin) {
                            margin = span - curY - 13;
                        }
                        this.actionPending = true;
                        if (this.fastStep && curY + 13 + (this.moveDistance + accel) <= span - margin) {
                            curY += this.moveDistance + accel;
                        } else if (this.fastStep && (this.panOffsetY - this.scrollY <= span - ProtocolHandler.currentPage.contentHeight || this.inUpdate) && this.scrollY == this.maxScrollY && curY + 13 < span) {
                            curY = Math.min(curY + (this.moveDistance + accel), span - 13);
                        } else if (this.scrollY + span - this.panOffsetY < ProtocolHandler.currentPage.contentHeight) {
                            if (this.moveDistance + accel > this.scrollSpeed && !dragging) {
                                this.scrollSpeed = this.moveDistance + accel;
                            }
                            scrollBarMode = 2;
                            // Room in the buffer: scroll by the step less what the cursor can
                            // still move to the bottom margin.
                            if (this.scrollY + this.scrollSpeed <= this.maxScrollY) {
                                this.dirtyH = this.scrollSpeed;
                                if (this.fastStep) {
                                    this.dirtyH -= span - margin - (curY + 13);
                                    this.dirtyH = Math.max(this.dirtyH, 0);
                                    curY = span - 13 - margin;
                                }
                                this.scrollY += this.dirtyH;
                                this.scrollY = Math.min(this.scrollY, this.maxScrollY);
                            } else if (!this.inUpdate && this.pageHeight - this.panOffsetY != ProtocolHandler.currentPage.contentHeight) {
                                this.inUpdate = true;
                                if (this.fastStep) {
                                    int previous = curY;
                                    curY = span - 13 - margin;
                                    this.scrollSpeed -= Math.max(0, curY - previous);
                                }
                                int shift = this.scrollY + this.scrollSpeed;
                                if (this.pageHeight - this.panOffsetY + shift > ProtocolHandler.currentPage.contentHeight) {
                                    shift = ProtocolHandler.currentPage.contentHeight - this.pageHeight + this.panOffsetY;
                                    this.scrollY = this.scrollY - shift + this.scrollSpeed;
                                    this.scrollY = Math.min(this.scrollY, this.maxScrollY);
                                } else {
                                    this.scrollY = 0;
                                }
                                this.dirtyFlags |= 1;
                                this.panOffsetY -= shift;
                                copyImageArea(this.pageBuffer, ProtocolHandler.graphics, 0, shift, this.pageWidth, this.pageHeight - shift, 0, 0);
                                ProtocolHandler.currentPage.setDirtyRegion(0, this.pageHeight - shift, this.pageWidth, shift);
                                ProtocolHandler.currentPage.setViewport(-this.panOffsetX, -this.panOffsetY, this.pageWidth, this.pageHeight);
                                ProtocolHandler.currentPage.render();
                                this.inUpdate = false;
                            } else if (this.scrollY < this.maxScrollY) {
                                // Less than a step left: clamp to the end and let the cursor take
                                // the remainder; the full-screen toolbar is then hidden.
                                if (this.fastStep) {
                                    if (this.viewMode == 0 && toolbarVisibleHeight > 0) {
                                        toolbarVisibleHeight = 0;
                                    }
                                    curY = Math.min(curY + (this.scrollSpeed - (this.maxScrollY - this.scrollY)), span - 13);
                                }
                                this.scrollY = this.maxScrollY;
                            }
                            if (toolbarVisibleHeight > 0 && this.viewMode != 0) {
                                // Near the overview's lower edge, toolbarVisibleHeight shrinks so the
                                // toolbar strip does not push the marker past the panel.
                                if (-this.panOffsetY + this.scrollY + span + this.zoomPanY + toolbarVisibleHeight > this.scaledPageHeight) {
                                    toolbarVisibleHeight = -this.panOffsetY + this.scrollY + span + this.zoomPanY + toolbarVisibleHeight - this.scaledPageHeight;
                                }
                                if (toolbarVisibleHeight > 0 && toolbarVisibleHeight < ToolBar.barHeight) {
                                    scrollBarMode = 4;
                                }
                            }
                            // The overview follows when the view bottom passes the overview's
                            // bottom; the toolbar strip is dropped because the overview no longer
                            // starts at the document top.
                            if (this.viewMode != 0 && this.scrollY + span - this.panOffsetY > this.scaledPageHeight - this.zoomPanY) {
                                toolbarVisibleHeight = 0;
                                this.dirtyFlags |= 2;
                                scrollBarMode = 4;
                                this.dirtyH = this.scrollY + span - this.panOffsetY - this.scaledPageHeight + this.zoomPanY;
                                this.zoomPanY -= this.dirtyH;
                                shiftOverview((byte) 2);
                            }
                            updateScrollBarThumb();
                        }
                        this.cursorScreenY = curY;
                        break;
                    }
                    return;
                case Canvas.FIRE:
                    // FIRE ends any repeat before selecting, so a held select does not repeat.
                    stopScrolling();
                    selectAtCursor();
                    break;
                // The remaining keys run commands; several are ignored while the progress bar is
                // visible.
                case Canvas.KEY_STAR:
                    if (!ProgressBar.visible) {
                        THJava.instance.handleCommand(24);
                    }
                    break;
                case Canvas.KEY_NUM0:
                    if (!ProgressBar.visible) {
                        THJava.instance.handleCommand(8);
                    }
                    break;
                case Canvas.KEY_NUM1:
                    if (!ProgressBar.visible) {
                        Connection.cancelRequest(ProtocolHandler.lastTab, true);
                    }
                    break;
                case Canvas.KEY_NUM3:
                    THJava.instance.handleCommand(28);
                    break;
                // 5 toggles between full screen and split view.
                case Canvas.KEY_NUM5:
                    if (this.viewMode == 0) {
                        setViewMode(2);
                        break;
                    }
                    if (this.viewMode == 2) {
                        setViewMode(0);
                    }
                    break;
                // 9 runs command 4 only when THJava.currentPage is below highestPage and the start
                // page is not shown.
                case Canvas.KEY_NUM9:
                    if (THJava.currentPage < THJava.highestPage && !THJava.startPageShown) {
                        THJava.instance.handleCommand(4);
                    }
                    break;
                default:
                    break;
            }
            if (this.viewMode != 0) {
                updateOverviewMarkers();
            }
            // Each held step raises accelCount up to 20 and the speed to at least moveDistance +
            // accelCount / 2, so with the default 18 px step a held key reaches at least 28 px.
            if (this.actionPending && this.accelCount < 20) {
                this.accelCount++;
                if (this.scrollSpeed < this.moveDistance + (this.accelCount >> 1) && !dragging) {
                    this.scrollSpeed = this.moveDistance + (this.accelCount >> 1);
                }
            }
            // After page steps (digit keys, auto-scroll) focus is looked up again at the cursor.
            if (!this.fastStep && !dragging) {
                findFocusItem(0);
            }
            repaint();
        } catch (Exception e) {
            if (ProtocolHandler.currentPage != null) {
                ProtocolHandler.currentPage.setDirtyRegion(0, 0, this.pageWidth, this.pageHeight);
            }
            ProtocolHandler.graphics.setClip(0, 0, this.pageWidth, this.bufferHeight);
            this.inUpdate = false;
        } catch (OutOfMemoryError memError) {
            THJava.handleOutOfMemory();
        } finally {
            this.scrolling = false;
        }
        this.inputLocked = false;
    }

    /**
     * Moves the view to document point (x, y) and marks the whole buffer for rendering. Vertically
     * the buffer starts at y while a full buffer of content follows; nearer the end it is pinned
     * to the content end and the remainder goes into scrollY. Example: content 2000, page 533,
     * canvas 320, y 2000: panOffsetY -1467, scrollY 533 less the 320 overflow = 213, showing the
     * last 320 rows. An axis whose content fits the canvas keeps its offsets.
     */
    public final void scrollTo(int x, int y) {
        if (ProtocolHandler.currentPage.contentHeight - this.canvasHeight > 0) {
            if (y > ProtocolHandler.currentPage.contentHeight - this.pageHeight) {
                this.panOffsetY = -(ProtocolHandler.currentPage.contentHeight - this.pageHeight);
                this.scrollY = y + this.panOffsetY;
                this.scrollY -= Math.max(0, (this.scrollY + this.canvasHeight) - this.pageHeight);
                if (this.viewMode != 0) {
                    this.scrollY = Math.min(ProtocolHandler.currentPage.contentHeight, y) + this.panOffsetY;
                }
            } else {
                this.panOffsetY = -y;
                this.scrollY = 0;
            }
        }
        if (ProtocolHandler.currentPage.contentWidth - this.canvasWidth > 0) {
            if (x > ProtocolHandler.currentPage.contentWidth - this.pageWidth) {
                this.panOffsetX = -(ProtocolHandler.currentPage.contentWidth - this.pageWidth);
                this.scrollX = 0;
            } else {
                this.panOffsetX = -x;
                this.scrollX = 0;
            }
        }
        ProtocolHandler.currentPage.setViewport(-this.panOffsetX, -this.panOffsetY, this.pageWidth, this.pageHeight);
        ProtocolHandler.currentPage.setDirtyRegion(0, 0, this.pageWidth, this.pageHeight);
        // Rendering is skipped while the session is loading a page. The region stays dirty for a
        // later render.
        if (!THJava.session.isStarted) {
            ProtocolHandler.currentPage.render();
        }
        // In split mode setViewMode(2) realigns the overview around the new position.
        if (this.viewMode != 0) {
            setViewMode(2);
        }
    }

    // Scales an image row by row; with no target graphics the rows are collected into a new image.
    private static Image scaleImageRows(Graphics graphics, int dx, int dy, int w, int h, Image img, int sx, int sy, int den, int num, boolean transparent) {
        // Nearest-neighbour scaling by den/num: output column i reads source column sx + i * num /
        // den and output row r reads source row sy + r * num / den, clamped to the last row. With
        // graphics null all rows go into one w x h array that becomes an image with alpha;
        // otherwise each row is drawn at once. Returns null on failure, on an empty size, and
        // after direct drawing.
        int iw = img.getWidth();
        boolean isImage = graphics == null;
        int offset = 0;
        int[] rowBuf;
        int[] imageBuf;
        try {
            if (isImage) {
                rowBuf = new int[w * h];
            } else {
                rowBuf = new int[w];
            }
            imageBuf = new int[iw];
        } catch (OutOfMemoryError e) {
            THJava.releaseMemory(THJava.memoryReserve, null);
            return null;
        }
        if (w > 0 && h > 0) {
            // headEnd counts output columns whose source lies inside the image; later columns
            // repeat the last source pixel. Example: width 100, sx 0, den 10, num 15: 99 * 10 / 15
            // + 1 = 67 columns, the last reading source column 99.
            int maxRow = img.getHeight() - 1;
            int headEnd;
            if ((headEnd = (iw - 1 - sx) * den / num + 1) > w) {
                headEnd = w;
            }
            int srcAcc = 0;
            if (headEnd > w) {
                headEnd = w;
            }
            try {
                for (int row = 0; row < h; row++) {
                    int rowSrcY;
                    if ((rowSrcY = sy + srcAcc / den) > maxRow) {
                        rowSrcY = maxRow;
                    }
                    img.getRGB(imageBuf, 0, iw, 0, rowSrcY, iw, 1);
                    int srcX = 0;
                    for (int i = offset; i < headEnd; i++) {
                        rowBuf[i] = imageBuf[srcX / den + sx];
                        srcX += num;
                    }
                    for (int i = headEnd; i < w + offset; i++) {
                        rowBuf[i] = imageBuf[iw - 1];
                    }
                    // When building an image, the indices move on to the next row of the array.
                    if (isImage) {
                        offset += w;
                        headEnd += w;
                    } else {
                        graphics.drawRGB(rowBuf, 0, w, dx, dy + row, w, 1, transparent);
                    }
                    srcAcc += num;
                }
                if (!isImage) {
                    return null;
                }
                return Image.createRGBImage(rowBuf, w, h, true);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    // Draws a scaled copy of a source area; the slow path blends neighbouring pixels.
    private static void drawScaledImageTo(Image image, Graphics graphics, int srcX, int srcY, int srcW, int srcH, int dstX, int dstY, int dstW, int dstH, int den, int num) {
        // Scales a source area by den/num into graphics at dstX, dstY. With fastScaling set it
        // samples nearest neighbours; otherwise, during commitScroll, each output pixel is a
        // weighted average of the source pixels it covers. Nothing is drawn for an empty
        // destination, and exceptions end the drawing quietly.
        if (dstW != 0 && dstH != 0) {
            if (fastScaling) {
                int y = dstY;
                int x = dstX;
                int step = 0;
                // Lines are read along the longer side of the source, so the number of getRGB
                // calls follows the shorter side; lineLen is the scaled line length.
                int lineLen = Math.max(srcW, srcH) * den / num;
                int shift = 0;
                // When enlarging, the source line is first moved to the end of the line buffer so
                // the in-place stretch from index 0 reads each pixel before overwriting it.
                if (den > num) {
                    shift = lineLen - Math.max(srcW, srcH);
                }
                try {
                    if (srcW > srcH) {
                        int acc = srcY * den;
                        int endY = dstH + dstY;
                        for (; step < srcH && y < endY; step = acc / den - srcY) {
                            image.getRGB(rowBuffer, 0, srcW, srcX, srcY + step, srcW, 1);
                            if (shift > 0) {
                                for (int k = srcW - 1; k >= 0; k--) {
                                    rowBuffer[k + shift] = rowBuffer[k];
                                }
                            }
                            int k = 0;
                            int src = 0;
                            while (k < lineLen) {
                                rowBuffer[k] = rowBuffer[src / den + shift];
                                k++;
                                src += num;
                            }
                            // The same scaled line is drawn again for each output line that maps
                            // to the same source line, which happens when enlarging.
                            do {
                                graphics.drawRGB(rowBuffer, 0, lineLen, dstX, y, lineLen, 1, false);
                                y++;
                                acc += num;
                            } while (step == acc / den - srcY);
                        }
                        return;
                    }
                    int acc = srcX * den;
                    int endX = dstW + dstX;
                    for (; step < srcW && x < endX; step = acc / den - srcX) {
                        image.getRGB(rowBuffer, 0, 1, srcX + step, srcY, 1, srcH);
                        if (shift > 0) {
                            for (int k = srcH - 1; k >= 0; k--) {
                                rowBuffer[k + shift] = rowBuffer[k];
                            }
                        }
                        int k = 0;
                        int src = 0;
                        while (k < lineLen) {
                            rowBuffer[k] = rowBuffer[src / den + shift];
                            k++;
                            src += num;
                        }
                        do {
                            graphics.drawRGB(rowBuffer, 0, 1, x, dstY, 1, lineLen, false);
                            x++;
                            acc += num;
                        } while (step == acc / den - srcX);
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            // Blending path in 1/64 fixed point: srcStep is source pixels per output pixel times
            // 64, rows the number of extra source lines read, outW the output width rounded up and
            // limited to dstW. Example at 15/10: srcStep 96 (1.5 px), rows 2.
            int srcStep = (num << 6) / den;
            int rows = (den + num) / den;
            if (srcX + srcW > image.getWidth()) {
                srcW = image.getWidth() - srcX;
            }
            int spanFixed = (srcW * den << 6) / num;
            int outW = spanFixed >> 6;
            if ((spanFixed & 0x3f) > 0) {
                outW++;
            }
            if (outW > dstW) {
                outW = dstW;
            }
            if (outW > blendBufferSize) {
                blendBuffer = new int[outW];
                blendBufferSize = outW;
            }
            try {
                int acc = srcY * den;
                int endY = dstH + dstY;
                for (int yFixed = 0; yFixed < srcH << 6 && dstY < endY; yFixed += srcStep) {
                    int row = yFixed >> 6;
                    // Near the image bottom the extra lines are dropped; past it drawing stops.
                    if (srcY + row + rows + 1 > image.getHeight()) {
                        rows = 0;
                        if (srcY + row + 1 > image.getHeight()) {
                            return;
                        }
                    }
                    image.getRGB(rowBuffer, 0, srcW, srcX, srcY + row, srcW, rows + 1);
                    int outX = 0;
                    int xFixed = 0;
                    while (outX < outW) {
                        int next;
                        if (outX == outW - 1) {
                            next = 0;
                        } else {
                            next = 1;
                        }
                        // An output pixel covers source x from xFixed to xFixed + srcStep; the
                        // first pixel is weighted by the part inside the span, the last by its
                        // fraction, or fully when the end is exact. Example at 15/10, second
                        // pixel: xFixed 96 gives weight 32 for column 1 and 64 for column 2, 1.5
                        // pixels in all.
                        int first = xFixed >> 6;
                        int endFixed = xFixed + srcStep;
                        int last = endFixed >> 6;
                        int firstWeight = 64 - (xFixed - (first << 6));
                        int lastWeight;
                        if ((lastWeight = endFixed - (last << 6)) == 0) {
                            lastWeight = 64;
                        }
                        if (first == 0) {
                            blendWeightStart = firstWeight;
                            blendWeightEnd = lastWeight;
                        }
                        if (lastWeight < 64) {
                            last++;
                        }
                        int count = Math.min(last - first, rows);
                        int half = count >> 1;
                        int halfOffset = half * srcW;
                        int rowOffset = srcW;
                        int pixelA = rowBuffer[first + halfOffset];
                        int pixelB = rowBuffer[first + next * half];
                        int red = ((((0xff0000 & pixelA) >> 16) * firstWeight) >> 6) + ((((0xff0000 & pixelB) >> 16) * blendWeightStart) >> 6);
                        int green = ((((0xff00 & pixelA) >> 8) * firstWeight) >> 6) + ((((0xff00 & pixelB) >> 8) * blendWeightStart) >> 6);
                        int blue = (((0xff & pixelA) * firstWeight) >> 6) + (((0xff & pixelB) * blendWeightStart) >> 6);
                        int weight = firstWeight + blendWeightStart;
                        int k;
                        for (k = 1; k < count - 1; k++) {
                            pixelA = rowBuffer[first + halfOffset + next * k];
                            pixelB = rowBuffer[first + rowOffset + next * half];
                            red = red + ((0xff0000 & pixelA) >> 16) + ((0xff0000 & pixelB) >> 16);
                            green = green + ((0xff00 & pixelA) >> 8) + ((0xff00 & pixelB) >> 8);
                            blue = blue + (0xff & pixelA) + (0xff & pixelB);
                            weight += 128;
                            rowOffset += srcW;
                        }
                        pixelA = rowBuffer[first + halfOffset + next * k];
                        pixelB = rowBuffer[first + rowOffset + next * half];
                        red = red + ((((0xff0000 & pixelA) >> 16) * lastWeight) >> 6) + ((((0xff0000 & pixelB) >> 16) * blendWeightEnd) >> 6);
                        green = green + ((((0xff00 & pixelA) >> 8) * lastWeight) >> 6) + ((((0xff00 & pixelB) >> 8) * blendWeightEnd) >> 6);
                        blue = blue + (((0xff & pixelA) * lastWeight) >> 6) + (((0xff & pixelB) * blendWeightEnd) >> 6);
                        weight += lastWeight + blendWeightEnd;
                        // The sums are divided by the total weight and packed back into RGB; no
                        // alpha is kept.
                        blendBuffer[outX] = ((((red << 6) / weight) & 0xff) << 16) + ((((green << 6) / weight) & 0xff) << 8)
                                + (((blue << 6) / weight) & 0xff);
                        outX++;
                        xFixed += srcStep;
                    }
                    do {
                        graphics.drawRGB(blendBuffer, 0, outW, dstX, dstY, outW, 1, false);
                        dstY++;
                        acc += num;
                    } while (row == acc / den - srcY);
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Patches the overview after the split view panned by dirtyW or dirtyH pixels. The existing
     * overview pixels are moved by the scaled amount, the band left behind is filled with the
     * background colour, and only the newly exposed strip is scaled in from the page buffer. Mode
     * 1 is a pan up, 2 down, 3 left, 4 right.
     */
    private void shiftOverview(byte mode) {
        if (this.viewMode != 0) {
            int destX = 0;
            int destY = 0;
            switch (mode) {
                case 1:
                    // First the document strip to redraw is worked out, measured from the
                    // overview's origin (document position + zoomPan); any part before that origin
                    // is cut off below.
                    this.dirtyX = this.zoomPanX - this.panOffsetX;
                    this.dirtyY = this.scrollY - this.panOffsetY + this.zoomPanY;
                    this.dirtyW = this.pageWidth;
                    break;
                case 2:
                    this.dirtyW = this.pageWidth;
                    this.dirtyX = this.zoomPanX - this.panOffsetX;
                    this.dirtyY = this.scrollY + this.bottomPanelHeight - this.dirtyH - this.panOffsetY + this.zoomPanY;
                    break;
                case 3:
                    this.dirtyX = this.scrollX - this.panOffsetX + this.zoomPanX;
                    this.dirtyY = this.zoomPanY - this.panOffsetY;
                    this.dirtyH = this.pageHeight;
                    break;
                case 4:
                    this.dirtyH = this.pageHeight;
                    this.dirtyX = this.scrollX + this.canvasWidth - this.dirtyW - this.panOffsetX + this.zoomPanX;
                    this.dirtyY = this.zoomPanY - this.panOffsetY;
                    break;
                default:
                    break;
            }
            if (this.dirtyX < 0) {
                this.dirtyW += this.dirtyX;
                this.dirtyX = 0;
            }
            if (this.dirtyY < 0) {
                this.dirtyH += this.dirtyY;
                this.dirtyY = 0;
            }
            int moveSrcX = 0;
            int moveSrcY = 0;
            int moveDstX = 0;
            int moveDstY = 0;
            int moveW = 0;
            int moveH = 0;
            switch (mode) {
                case 1: {
                    moveDstX = 0;
                    moveSrcY = 0;
                    moveSrcX = 0;
                    // Rows to move: the pan scaled by zoomDen / zoomNum in 1/64 units, with the
                    // fraction carried in fractionAccum, and at least one row. Example at 15/10: 8
                    // px gives 341/64, which is 5 rows with 21 left over; the fourth such pan
                    // collects 84 > 64 and moves 6 rows.
                    int fixed = (this.dirtyH * zoomDen << 6) / zoomNum;
                    int rows = fixed >> 6;
                    if ((fractionAccum += fixed & 0x3f) > 64) {
                        rows++;
                        fractionAccum -= 64;
                    }
                    if (rows == 0) {
                        rows = 1;
                    }
                    // Panning up shifts the old image down by rows, leaving a band at the top for
                    // the new strip.
                    moveH = this.topPanelHeight - rows;
                    moveDstY = this.topPanelHeight - moveH;
                    moveW = this.viewWidth;
                    destX = this.dirtyX * zoomDen / zoomNum;
                    break;
                }
                case 2: {
                    int fixed = (this.dirtyH * zoomDen << 6) / zoomNum;
                    int rows = fixed >> 6;
                    if ((fractionAccum += fixed & 0x3f) > 64) {
                        rows++;
                        fractionAccum -= 64;
                    }
                    if (rows == 0) {
                        rows = 1;
                    }
                    moveH = this.topPanelHeight - rows;
                    moveDstY = 0;
                    moveDstX = 0;
                    moveSrcX = 0;
                    destY = moveH;
                    moveSrcY = this.topPanelHeight - moveH;
                    moveW = this.viewWidth;
                    destX = this.dirtyX * zoomDen / zoomNum;
                    break;
                }
                case 3: {
                    int cols;
                    // Columns are scaled without a carried fraction, and at least one is moved.
                    if ((cols = this.dirtyW * zoomDen / zoomNum) == 0) {
                        cols = 1;
                    }
                    moveW = this.viewWidth - cols;
                    moveDstY = 0;
                    moveSrcY = 0;
                    moveSrcX = 0;
                    moveDstX = this.viewWidth - moveW;
                    moveH = this.topPanelHeight;
                    destY = this.dirtyY * zoomDen / zoomNum;
                    break;
                }
                case 4: {
                    int cols;
                    if ((cols = this.dirtyW * zoomDen / zoomNum) == 0) {
                        cols = 1;
                    }
                    moveW = this.viewWidth - cols;
                    moveDstY = 0;
                    moveDstX = 0;
                    moveSrcY = 0;
                    destX = moveW;
                    moveSrcX = this.viewWidth - moveW;
                    moveH = this.topPanelHeight;
                    destY = this.dirtyY * zoomDen / zoomNum;
                    break;
                }
                default:
                    break;
            }
            // The old overview is moved with copyImageArea, and the band left behind is filled
            // before the new strip is scaled in.
            if (moveSrcX != moveDstX || moveSrcY != moveDstY) {
                copyImageArea(this.pageBuffer, ProtocolHandler.graphics, moveSrcX, moveSrcY + this.pageHeight, moveW, moveH, moveDstX, moveDstY + this.pageHeight);
                ProtocolHandler.graphics.setColor(ProtocolHandler.backgroundColour);
                switch (mode) {
                    case 1:
                        fillClippedRect(0, this.pageHeight, moveW, this.topPanelHeight - moveH, ProtocolHandler.graphics);
                        break;
                    case 2:
                        fillClippedRect(0, moveH + this.pageHeight, moveW, this.topPanelHeight - moveH, ProtocolHandler.graphics);
                        break;
                    case 3:
                        fillClippedRect(0, this.pageHeight, this.viewWidth - moveW, moveH, ProtocolHandler.graphics);
                        break;
                    case 4:
                        fillClippedRect(moveW, this.pageHeight, this.viewWidth - moveW, moveH, ProtocolHandler.graphics);
                        break;
                    default:
                        break;
                }
            }
            // The source position in the buffer is the overview-relative dirty position minus
            // zoomPan plus panOffset; the destination is scaled and offset by pageHeight into the
            // overview rows.
            drawScaledImageTo(this.pageBuffer, ProtocolHandler.graphics, this.dirtyX + this.panOffsetX - this.zoomPanX, this.dirtyY + this.panOffsetY - this.zoomPanY, this.dirtyW, this.dirtyH, destX, destY + this.pageHeight, this.viewWidth, this.topPanelHeight, zoomDen, zoomNum);
        }
    }

    /**
     * imageMenuFlags bit 1 marks activation in progress, and bit 2 blocks it. If the bit is still set
     * after activation, a message dialog is shown. The bit is always cleared at the end.
     */
    public final void openImageMenuAtCursor() {
        if ((imageMenuFlags & 2) == 2) {
            return;
        }
        imageMenuFlags |= 1;
        if (ProtocolHandler.currentPage != null) {
            ProtocolHandler.currentPage.activateAt(this.cursorScreenX + this.scrollX, this.cursorScreenY + this.scrollY);
        }
        if ((imageMenuFlags & 1) == 1) {
            Dialog.create(Strings.get(52), Strings.get(66), 1, 0, 0);
        }
        imageMenuFlags &= ~1;
    }

    public final void resetViewMode() {
        if (this.viewMode != 0) {
            setViewMode(0);
        }
    }

    /**
     * Focuses item and moves the cursor to the item's top-left in screen coordinates plus dx, dy,
     * using the scroll of the canvas THJava.instance returns.
     */
    public final void focusItemAt(Region item, int dx, int dy) {
        focusedItem = item;
        focusState = 1;
        if (focusedItem != null) {
            this.cursorScreenX = ((focusedItem.left - focusedItem.owner.getOffsetX()) - THJava.instance.getCanvas().scrollX) + dx;
            this.cursorScreenY = ((focusedItem.top - focusedItem.owner.getOffsetY()) - THJava.instance.getCanvas().scrollY) + dy;
        }
    }

    /**
     * Picks the overview scale from content width over canvas width, in tenths: over 80 (more than
     * 8 times wider) fixes 8:1, 15 to 80 fits the full content width into the panel, and anything
     * narrower uses 15:10. Example: content 600 on a 240 canvas gives 25, so zoomNum 600 and
     * zoomDen 240, and the overview covers exactly 600 px. Derived sizes, line buffer and view
     * frame are then recomputed.
     */
    public final void updateZoom() {
        if (ProtocolHandler.currentPage != null) {
            if (ProtocolHandler.currentPage.contentWidth > this.canvasWidth) {
                int ratio;
                if ((ratio = (ProtocolHandler.currentPage.contentWidth * 10) / this.canvasWidth) > 80) {
                    zoomDen = 1;
                    zoomNum = 8;
                } else if (ratio >= 15) {
                    zoomDen = this.canvasWidth;
                    zoomNum = ProtocolHandler.currentPage.contentWidth;
                } else {
                    zoomDen = 10;
                    zoomNum = 15;
                }
            } else {
                zoomDen = 10;
                zoomNum = 15;
            }
            this.scaledPageWidth = (this.viewWidth * zoomNum) / zoomDen;
            this.scaledPageHeight = (this.topPanelHeight * zoomNum) / zoomDen;
            if (rowBufferSize < this.scaledPageWidth || rowBufferSize < this.scaledPageHeight) {
                rowBufferSize = this.scaledPageWidth > this.scaledPageHeight ? this.scaledPageWidth : this.scaledPageHeight;
                rowBuffer = new int[(rowBufferSize * 10)];
            }
            this.viewFrameW = (this.canvasWidth * zoomDen) / zoomNum;
            this.viewFrameH = (((this.bottomPanelHeight * zoomDen) + (zoomNum >> 1)) / zoomNum);
        }
        if (this.viewMode != 0) {
            updateOverviewMarkers();
        }
    }

    /**
     * Switches between full screen (0) and split view (2), keeping the cursor on the same document
     * row; nothing happens while the start page is shown. It records the cursor's document
     * position for the old mode, resets layout and scroll limits, recomputes scroll, pan, overview
     * position and cursor for the new mode, and renders: at once in full screen, deferred through
     * pendingRepaint during an update, or with a full overview redraw through commitScroll when
     * entering split view.
     */
    public final void setViewMode(int mode) {
        if (THJava.startPageShown) {
            return;
        }
        scrollBarMode = 0;
        int newCursorX = 0;
        int newCursorY = 0;
        boolean enteringSplit = false;
        int docCursorY = 0;
        int savedScrollX = this.scrollX;
        int newScrollY = this.scrollY;
        switch (this.viewMode) {
            case 0:
                newCursorX = this.cursorScreenX;
                newCursorY = this.cursorScreenY;
                // Document row of the cursor, counted without the toolbar.
                docCursorY = this.scrollY - this.panOffsetY + this.cursorScreenY - ToolBar.barHeight;
                if (mode != 0) {
                    enteringSplit = true;
                    if (ProtocolHandler.currentPage != null) {
                        // Scrollbars shrink to the overview panel, with thumbs sized by the
                        // overview's share of the content.
                        if (verticalBar != null) {
                            verticalBar.setHeight(this.splitY);
                            verticalBar.setThumbLength(this.scaledPageHeight * this.splitY / (ProtocolHandler.currentPage.contentHeight - ToolBar.barHeight));
                        }
                        if (horizontalBar != null) {
                            horizontalBar.top = this.splitY - 6;
                            horizontalBar.setHeight(6);
                            horizontalBar.thumb.top = this.splitY - 6;
                            horizontalBar.thumb.setHeight(6);
                            horizontalBar.setThumbLength(this.scaledPageWidth * this.canvasWidth / ProtocolHandler.currentPage.contentWidth);
                        }
                    }
                    // If part of the toolbar is still on screen, the window moves down past it.
                    if (ToolBar.barHeight - (-this.panOffsetY + this.scrollY) > 0) {
                        newScrollY += ToolBar.barHeight - (-this.panOffsetY + this.scrollY);
                    }
                    // Split view leaves topPanelHeight fewer page rows. If the cursor row plus
                    // half a detail panel would fall below them, the buffer contents move up, by a
                    // whole panel height or by just the overflow, and panOffsetY follows so the
                    // document mapping stays correct.
                    if (newCursorY + newScrollY + (this.bottomPanelHeight >> 1) + 1 > this.pageHeight - this.topPanelHeight) {
                        docCursorY += ToolBar.barHeight;
                        if (newCursorY + newScrollY + (this.bottomPanelHeight >> 1) + 1 > this.pageHeight) {
                            int shifted = newScrollY + ToolBar.barHeight;
                            copyImageArea(this.pageBuffer, ProtocolHandler.graphics, 0, this.topPanelHeight, this.pageWidth, this.pageHeight - this.topPanelHeight, 0, 0);
                            newScrollY = shifted - this.topPanelHeight;
                            this.panOffsetY -= this.topPanelHeight;
                        } else {
                            int shift = newCursorY + newScrollY + (this.bottomPanelHeight >> 1) + 1 - (this.pageHeight - this.topPanelHeight);
                            copyImageArea(this.pageBuffer, ProtocolHandler.graphics, 0, shift, this.pageWidth, this.pageHeight - this.topPanelHeight, 0, 0);
                            newScrollY -= shift;
                            this.panOffsetY -= shift;
                        }
                    }
                    if (newScrollY < 0) {
                        newCursorY += newScrollY;
                        newScrollY = 0;
                    }
                    // The overview rows are cleared and the viewport set before the new layout is
                    // drawn.
                    if (ProtocolHandler.currentPage != null) {
                        ProtocolHandler.currentPage.setDirtyRegion(0, 0, this.viewWidth, this.topPanelHeight);
                        ProtocolHandler.currentPage.setViewport(-this.panOffsetX, -this.panOffsetY, this.viewWidth, this.topPanelHeight);
                    }
                    ProtocolHandler.graphics.setColor(ProtocolHandler.backgroundColour);
                    fillClippedRect(0, this.bufferHeight - this.topPanelHeight, this.viewWidth, this.topPanelHeight, ProtocolHandler.graphics);
                }
                break;
            case 2:
                // Back to full screen from split view: the cursor keeps its screen position, with
                // the toolbar counted back in.
                if (mode == 0) {
                    docCursorY = this.scrollY - this.panOffsetY + this.cursorScreenY + ToolBar.barHeight;
                    newCursorX = this.cursorScreenX;
                    newCursorY = this.cursorScreenY;
                    break;
                }
                // Split to split: the cursor is recentred in the detail panel.
                docCursorY = this.scrollY - this.panOffsetY + this.cursorScreenY;
                newCursorX = this.canvasWidth >> 1;
                newCursorY = this.bottomPanelHeight >> 1;
                break;
            default:
                break;
        }
        this.viewMode = mode;
        if (ProtocolHandler.currentPage != null) {
            ProtocolHandler.currentPage.resetLayout();
        }
        updateScrollLimits();
        // Full screen: content that fits the buffer is shown from its top with the cursor shifted
        // to compensate, a buffer past the content end is pulled back, and the window is clamped
        // and scrolled so the 13 px cursor stays on screen.
        if (ProtocolHandler.currentPage != null && mode == 0) {
            if (ProtocolHandler.currentPage.contentHeight <= this.bufferHeight) {
                newCursorY += newScrollY - this.panOffsetY;
                this.panOffsetY = 0;
                newScrollY = 0;
            } else if (-this.panOffsetY > ProtocolHandler.currentPage.contentHeight - this.bufferHeight) {
                newScrollY += -ProtocolHandler.currentPage.contentHeight + this.bufferHeight - this.panOffsetY;
                this.panOffsetY = this.bufferHeight - ProtocolHandler.currentPage.contentHeight;
            }
            if (newScrollY > this.maxScrollY) {
                newCursorY += newScrollY - this.maxScrollY;
                newScrollY = this.maxScrollY;
            }
            if (newCursorY + 13 > this.canvasHeight) {
                newScrollY = newCursorY + 13 - this.canvasHeight;
                newCursorY -= newScrollY;
            }
        }
        this.scrollX = savedScrollX;
        this.scrollY = newScrollY;
        if (this.scrollY < 0) {
            this.scrollY = 0;
        }
        switch (this.viewMode) {
            case 0:
                this.cursorScreenX = newCursorX;
                this.cursorScreenY = Math.max(docCursorY + this.panOffsetY - this.scrollY, 0);
                if (-this.scrollX + this.maxScrollX < 0) {
                    this.cursorScreenX -= this.maxScrollX - this.scrollX;
                    this.scrollX = this.maxScrollX;
                }
                if (-this.scrollY + this.maxScrollY < 0) {
                    this.cursorScreenY -= this.maxScrollY - this.scrollY;
                    this.scrollY = this.maxScrollY;
                }
                if (ProtocolHandler.currentPage != null) {
                    if (verticalBar != null) {
                        verticalBar.setHeight(this.canvasHeight);
                        verticalBar.setThumbLength(this.canvasHeight * this.canvasHeight / ProtocolHandler.currentPage.contentHeight);
                    }
                    if (horizontalBar != null) {
                        horizontalBar.top = this.canvasHeight - 6;
                        horizontalBar.setHeight(6);
                        horizontalBar.thumb.top = this.canvasHeight - 6;
                        horizontalBar.thumb.setHeight(6);
                        horizontalBar.setThumbLength(this.canvasWidth * this.canvasWidth / ProtocolHandler.currentPage.contentWidth);
                    }
                }
                break;
            case 2:
                // Split view: scroll horizontally so the cursor is near the middle, then pan the
                // overview so the view lies inside it.
                if (newCursorX + this.scrollX > this.pageWidth - (this.canvasWidth >> 1)) {
                    this.scrollX = this.maxScrollX;
                } else if (newCursorX > this.canvasWidth >> 1) {
                    this.scrollX += newCursorX - (this.canvasWidth >> 1);
                }
                // The overview must start at or before the view's edge and end at or after its far
                // edge.
                if (-this.zoomPanX > this.scrollX - this.panOffsetX) {
                    this.zoomPanX = this.panOffsetX - this.scrollX;
                } else if (this.canvasWidth + this.scrollX - this.panOffsetX > this.scaledPageWidth - this.zoomPanX) {
                    this.zoomPanX = this.panOffsetX - this.canvasWidth - this.scrollX + this.scaledPageWidth;
                }
                if (newCursorY + this.scrollY > this.pageHeight - (this.bottomPanelHeight >> 1)) {
                    this.scrollY = this.maxScrollY;
                } else if (newCursorY > this.bottomPanelHeight >> 1) {
                    this.scrollY += newCursorY - (this.bottomPanelHeight >> 1);
                }
                if (-this.zoomPanY > this.scrollY - this.panOffsetY) {
                    this.zoomPanY = this.panOffsetY - this.scrollY;
                } else if (this.bottomPanelHeight + this.scrollY - this.panOffsetY > this.scaledPageHeight - this.zoomPanY) {
                    this.zoomPanY = this.panOffsetY - this.bottomPanelHeight - this.scrollY + this.scaledPageHeight;
                }
                // The overview never extends below the content's bottom, and never starts after
                // the document top.
                if (-this.zoomPanY + this.scaledPageHeight > ProtocolHandler.currentPage.contentHeight) {
                    this.zoomPanY = Math.min(-ProtocolHandler.currentPage.contentHeight + this.scaledPageHeight, 0);
                }
                // During an update the new overview position counts as already drawn.
                if (this.inUpdate) {
                    this.lastPanX = this.zoomPanX;
                    this.lastPanY = this.zoomPanY;
                }
                this.cursorScreenY = Math.max(docCursorY + this.panOffsetY - this.scrollY, 0);
                if (this.cursorScreenY > this.bottomPanelHeight - 13) {
                    this.cursorScreenY = this.bottomPanelHeight - 13;
                }
                if (-this.panOffsetY + this.scrollY - this.zoomPanY < ToolBar.barHeight) {
                    toolbarVisibleHeight = ToolBar.barHeight - (-this.panOffsetY + this.scrollY - this.zoomPanY);
                } else {
                    toolbarVisibleHeight = 0;
                }
                updateOverviewMarkers();
                focusedItem = null;
                focusState = 0;
                break;
            default:
                break;
        }
        if (ProtocolHandler.currentPage != null) {
            ProtocolHandler.currentPage.setViewport(-this.panOffsetX, -this.panOffsetY, this.pageWidth, this.pageHeight);
            ProtocolHandler.currentPage.setDirtyRegion(0, 0, this.pageWidth, this.pageHeight);
            // Immediate render in full screen, deferred while another update runs, and for a fresh
            // split view a full overview redraw with the detail panel shifted by the toolbar
            // height (autoScroll).
            if (!this.inUpdate && this.viewMode == 0) {
                this.inUpdate = true;
                ProtocolHandler.currentPage.render();
                this.inUpdate = false;
            } else if (this.inUpdate) {
                pendingRepaint = true;
            } else if (!this.inUpdate && enteringSplit) {
                this.autoScroll = true;
                commitScroll(false);
            }
            if (this.viewMode != 0) {
                findFocusItem(0);
            }
        }
    }

    public final int getMoveDistance() {
        return this.moveDistance;
    }

    public final void setMoveDistance(int distance) {
        this.moveDistance = distance;
    }

    /**
     * Queues a second step for keyPressed; see pendingDistance.
     */
    public final void setPendingScroll(int distance, int action) {
        this.pendingDistance = distance;
        this.pendingAction = action;
    }

    public final void resetMoveDistance() {
        this.moveDistance = 18;
    }

    // Places the cursor marker and the visible-area frame inside the overview panel.
    private void updateOverviewMarkers() {
        // Converts cursor and view positions to overview coordinates, (document position +
        // zoomPan) * zoomDen / zoomNum plus the toolbar strip for y, then clamps the 10x13 marker
        // and the frame into the panel and below the toolbar strip. Example at 15/10: cursor at
        // document row 300 with zoomPanY -100 lands at 200 * 10 / 15 = 133 plus the strip. Runs
        // only in split view while fastScaling is set.
        if (!fastScaling) {
            return;
        }
        if (this.viewMode != 2) {
            return;
        }
        int curX = this.cursorScreenX;
        int y;
        if ((y = (this.cursorScreenY + this.scrollY - this.panOffsetY + this.zoomPanY) * zoomDen / zoomNum + toolbarVisibleHeight) < 0) {
            y = 0;
        } else if (y + 13 > this.topPanelHeight) {
            y = this.topPanelHeight - 13;
        }
        if (this.splitY > this.topPanelHeight) {
            y = this.topPanelHeight - 13;
        }
        this.markerY = y;
        this.markerY = Math.max(this.markerY, toolbarVisibleHeight);
        int x;
        if ((x = (curX + this.scrollX - this.panOffsetX + this.zoomPanX) * zoomDen / zoomNum) < 0) {
            x = 0;
        } else if (x + 10 > this.viewWidth) {
            x = this.viewWidth - 10;
        } else if (fullWidth < this.viewWidth && x + 10 > fullWidth) {
            x = fullWidth - 10;
        }
        if (this.canvasWidth > this.viewWidth) {
            x = this.viewWidth - 10;
        }
        this.markerX = x;
        int w = this.viewFrameW;
        int h = this.viewFrameH + 1;
        if ((y = (this.scrollY - this.panOffsetY + this.zoomPanY) * zoomDen / zoomNum + toolbarVisibleHeight) < 0) {
            y = 0;
        } else if (y + h > this.topPanelHeight) {
            y = this.topPanelHeight - h;
        }
        if (this.splitY > this.topPanelHeight) {
            y = this.topPanelHeight - h;
        }
        this.viewFrameY = y;
        this.viewFrameY = Math.max(this.viewFrameY, toolbarVisibleHeight);
        if ((x = (this.scrollX - this.panOffsetX + this.zoomPanX) * zoomDen / zoomNum) < 0) {
            x = 0;
        } else if (x + w > this.viewWidth) {
            x = this.viewWidth - w;
        } else if (fullWidth < this.viewWidth && x + w > fullWidth) {
            x = fullWidth - w;
        }
        if (this.canvasWidth > this.viewWidth) {
            x = this.viewWidth - w;
        }
        this.viewFrameX = x;
    }

    /**
     * Returns the view to the document origin: pans, scroll and overview positions are zeroed and
     * the whole buffer is marked for rendering.
     */
    public final void resetScroll() {
        if (ProtocolHandler.currentPage == null) {
            return;
        }
        this.panOffsetX = 0;
        this.panOffsetY = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        scrollBarMode = 0;
        this.viewFrameX = 0;
        this.viewFrameY = toolbarVisibleHeight;
        this.markerX = 0;
        this.markerY = toolbarVisibleHeight;
        this.zoomPanY = 0;
        this.zoomPanX = 0;
        this.lastPanY = 0;
        this.lastPanX = 0;
        ProtocolHandler.currentPage.setViewport(0, 0, this.pageWidth, this.pageHeight);
        ProtocolHandler.currentPage.setDirtyRegion(0, 0, this.pageWidth, this.pageHeight);
        // Content smaller than the page would leave old pixels around it, so the page rows are
        // cleared first; the overview rows are always cleared.
        if (ProtocolHandler.currentPage.contentWidth < this.pageWidth || ProtocolHandler.currentPage.contentHeight < this.pageHeight) {
            ProtocolHandler.graphics.setColor(ProtocolHandler.backgroundColour);
            fillClippedRect(0, 0, this.pageWidth, this.pageHeight, ProtocolHandler.graphics);
        }
        ProtocolHandler.graphics.setColor(ProtocolHandler.backgroundColour);
        fillClippedRect(0, this.pageHeight, this.scaledPageWidth, this.scaledPageHeight, ProtocolHandler.graphics);
        if (this.viewMode != 0) {
            updateOverviewMarkers();
        }
    }

    /**
     * Renders the page's dirty region into the buffer; with pendingRepaint the viewport is reset
     * and the whole page marked dirty first. It is synchronized on the canvas like commitScroll,
     * so the two cannot render at the same time. Exceptions are ignored.
     */
    public final synchronized void flushRender() {
        try {
            if (ProtocolHandler.currentPage == null) {
                return;
            }
            if (pendingRepaint) {
                ProtocolHandler.currentPage.setViewport(-this.panOffsetX, -this.panOffsetY, this.pageWidth, this.pageHeight);
                ProtocolHandler.currentPage.setDirtyRegion(0, 0, this.pageWidth, this.pageHeight);
            }
            ProtocolHandler.currentPage.render();
        } catch (Exception e) {
        }
    }

    /**
     * Handles a pointer at (x, y) in the overview: maps it into the document with zoomNum /
     * zoomDen and re-pans the buffer so that point sits in the middle of the detail panel, except
     * near the start or end, where the view is pinned to the edge. Example at 15/10, 240 px
     * screen, content over 310 wide: x 120 maps to 180 and the pan becomes zoomPanX - 60, so the
     * cursor lands at x 120. Input and updates are locked while the buffer is re-rendered.
     */
    private void centerOn(int x, int y) {
        this.inUpdate = true;
        this.inputLocked = true;
        int maxX = ProtocolHandler.currentPage.contentWidth > this.scaledPageWidth ? this.scaledPageWidth : ProtocolHandler.currentPage.contentWidth;
        int cx = Math.min(Math.max((x * zoomNum) / zoomDen, 0), maxX - 10);
        if (cx + 10 < this.canvasWidth >> 1) {
            this.panOffsetX = this.zoomPanX;
        } else if ((cx + 10) + (this.canvasWidth >> 1) < maxX) {
            this.panOffsetX = ((this.canvasWidth >> 1) + this.zoomPanX) - cx;
        } else {
            this.panOffsetX = (this.zoomPanX - maxX) + this.canvasWidth;
        }
        this.panOffsetX = Math.min(this.panOffsetX, 0);
        this.cursorScreenX = (cx + this.panOffsetX) - this.zoomPanX;
        this.scrollX = 0;
        // The vertical mapping works the same after removing the toolbar strip; if the buffer
        // would then pass the content end, it is pinned there and the remainder becomes scrollY.
        int cy = Math.min(Math.max(((y - toolbarVisibleHeight) * zoomNum) / zoomDen, 0), this.scaledPageHeight - 13);
        if (cy + 13 < this.bottomPanelHeight >> 1) {
            this.panOffsetY = this.zoomPanY;
        } else if ((cy + 13) + (this.bottomPanelHeight >> 1) < this.scaledPageHeight) {
            this.panOffsetY = ((this.bottomPanelHeight >> 1) + this.zoomPanY) - cy;
        } else {
            this.panOffsetY = (this.zoomPanY - this.scaledPageHeight) + this.bottomPanelHeight;
        }
        this.panOffsetY = Math.min(this.panOffsetY, 0);
        this.panOffsetY += toolbarVisibleHeight;
        if (this.panOffsetY < this.pageHeight - ProtocolHandler.currentPage.contentHeight) {
            this.scrollY = (this.pageHeight - ProtocolHandler.currentPage.contentHeight) - this.panOffsetY;
            this.panOffsetY = this.pageHeight - ProtocolHandler.currentPage.contentHeight;
        } else {
            this.scrollY = 0;
        }
        this.panOffsetY = Math.min(this.panOffsetY, 0);
        this.cursorScreenY = cy - this.scrollY + this.panOffsetY - this.zoomPanY - toolbarVisibleHeight;
        // The markers are placed before the cursor is clamped to 0.
        updateOverviewMarkers();
        this.cursorScreenY = Math.max(this.cursorScreenY, 0);
        ProtocolHandler.currentPage.setViewport(-this.panOffsetX, -this.panOffsetY, this.pageWidth, this.pageHeight);
        ProtocolHandler.currentPage.setDirtyRegion(0, 0, this.pageWidth, this.pageHeight);
        ProtocolHandler.currentPage.render();
        this.inUpdate = false;
        this.inputLocked = false;
    }

    /**
     * True when a and b differ by at most range.
     */
    private static boolean withinRange(int a, int b, int range) {
        if (a - b <= range && b - a <= range) {
            return true;
        }
        return false;
    }

    /**
     * Handles a drag; moves of at most 5 px on both axes from the last recorded point count as no
     * movement. The overlay and dispatcher get real moves first, a dragged control follows the
     * pointer, in full screen the page scrolls by exactly the drag distance, and in the overview
     * the view follows the pointer, with scrolling continued on a timer near the panel edges.
     */
    protected final void pointerDragged(int pointerX, int pointerY) {
        if (!this.inputLocked && !this.inUpdate) {
            GraphicsUtil.currentTimeMillis();
            int moved = (withinRange(pointerY, this.lastPointerY, 5) && withinRange(pointerX, this.lastPointerX, 5)) ? 0 : 1;
            if (moved != 0) {
                if (overlay != null && overlay.onPointerDragged(pointerX, pointerY)) {
                    return;
                }
                if (EventDispatcher.dispatchDrag(pointerX, pointerY)) {
                    return;
                }
            }
            // After an edge scroll, a jump of more than 40 px in y starts over as a fresh press.
            if (this.dragAtEdge && !withinRange(pointerY, this.lastPointerY, 40) && dragging) {
                pointerPressed(pointerX, pointerY);
                return;
            }
            // The first real move starts the drag; in full screen the start point first goes
            // through handlePointerAction as a release-type event with dragging already set.
            if (!dragging && moved != 0) {
                if (EventDispatcher.focused != null) {
                    return;
                }
                if (this.viewMode == 0) {
                    dragging = true;
                    handlePointerAction(pointerX, pointerY, 2);
                }
                dragging = true;
                this.dragScrollAction = 0;
            }
            if (activeControl != null) {
                handlePointerAction(pointerX, pointerY, 1);
                // Control drags use the cursor position in buffer coordinates.
                int docX = this.cursorScreenX + this.scrollX;
                pointerY = this.cursorScreenY + this.scrollY;
                activeControl.dragTo(docX, pointerY);
                repaint();
            } else if (dragging && moved != 0 && !busy && overlay == null) {
                cancelScroll();
                // Only the dominant axis moves per event, and only its reference point is updated,
                // so the other axis accumulates until it dominates; dragging up scrolls down.
                // Example: pointer from y 200 to 180 gives stepY 20 and one DOWN step of exactly
                // 20 px, with the cursor staying put because fastStep is off.
                int stepX = this.lastPointerX - pointerX;
                int stepY = this.lastPointerY - pointerY;
                if (Math.abs(stepX) < Math.abs(stepY)) {
                    stepX = 0;
                    this.lastPointerY = pointerY;
                } else {
                    stepY = 0;
                    this.lastPointerX = pointerX;
                }
                this.scrollSpeed = 6;
                this.accelCount = 0;
                this.actionPending = false;
                this.fastStep = false;
                if (this.viewMode == 0) {
                    if (stepY > 0) {
                        this.scrollSpeed = stepY;
                        applyScrollAction(Canvas.DOWN);
                    } else if (stepY < 0) {
                        this.scrollSpeed = -stepY;
                        applyScrollAction(Canvas.UP);
                    }
                    this.scrollSpeed = 6;
                    this.accelCount = 0;
                    this.actionPending = false;
                    this.fastStep = false;
                    if (stepX > 0) {
                        this.scrollSpeed = stepX;
                        applyScrollAction(Canvas.RIGHT);
                    } else if (stepX < 0) {
                        this.scrollSpeed = -stepX;
                        applyScrollAction(Canvas.LEFT);
                    }
                } else if (this.overviewPressed) {
                    focusState = 0;
                    // Pointer below the divider: keep scrolling down at a speed equal to its depth
                    // below splitY.
                    if (pointerY > this.splitY) {
                        if (this.dragScrollAction == Canvas.UP) {
                            this.dragScrollAction = 0;
                            commitScroll(true);
                        }
                        this.scrollSpeed = pointerY - this.splitY;
                        scheduleScroll(Canvas.DOWN);
                        applyScrollAction(Canvas.DOWN);
                        this.dragScrollAction = Canvas.DOWN;
                    } else {
                        // Pointer in the overview: recentre on it, and with the view frame within
                        // 50 px of the top keep scrolling up at 50 - viewFrameY. A change of
                        // direction, a horizontal move, or the frame leaving that zone commits the
                        // pending overview redraw first.
                        if (this.dragScrollAction == Canvas.DOWN || (this.dragScrollAction != 0 && (stepX != 0 || this.viewFrameY >= 50))) {
                            this.dragScrollAction = 0;
                            commitScroll(true);
                        }
                        centerOn(pointerX, pointerY);
                        if (this.viewFrameY < 50) {
                            this.scrollSpeed = 50 - this.viewFrameY;
                            scheduleScroll(Canvas.UP);
                            applyScrollAction(Canvas.UP);
                            this.dragScrollAction = Canvas.UP;
                        }
                    }
                }
            }
            // Within 11 px of the screen top or bottom a running automatic scroll is finished and
            // the drag marked as at the edge.
            if ((pointerY < 11 || pointerY > this.canvasHeight - 11) && this.dragScrollAction != 0) {
                finishScroll();
                this.dragAtEdge = true;
            }
            repaint();
        }
    }

    /**
     * Starts a pointer gesture: cancels repeats, records the point as drag reference and the time
     * as last input, and offers the press to the dispatcher. In split view a press in the overview
     * at once centres the detail view on it.
     */
    protected final void pointerPressed(int pointerX, int pointerY) {
        if (!this.inputLocked && !this.inUpdate) {
            cancelScroll();
            this.overviewPressed = false;
            lastInputTime = GraphicsUtil.currentTimeMillis();
            scrollBarMode = 0;
            this.lastPointerX = pointerX;
            this.lastPointerY = pointerY;
            this.dragAtEdge = false;
            if (pointerY >= SoftKeys.barY && pointerX >= SoftKeys.leftLimit) {
                EventDispatcher.navigator.rightLabel.equals(Strings.get(40));
            }
            if (EventDispatcher.dispatchPointer(pointerX, pointerY, true)) {
                return;
            }
            if (this.viewMode != 0 && pointerY < this.splitY && EventDispatcher.focused == null && overlay == null) {
                this.overviewPressed = true;
                centerOn(pointerX, pointerY);
                focusState = 0;
                repaint();
            }
        }
    }

    /**
     * Ends a gesture. A tap with no drag, a control drag, or a gesture the dispatcher owns is
     * handled as a release at the point without changing lastInputTime. Speed and acceleration are
     * reset, a finished drag refocuses at the cursor, the overview is committed and idle requests
     * flushed.
     */
    protected final void pointerReleased(int pointerX, int pointerY) {
        this.overviewPressed = false;
        GraphicsUtil.currentTimeMillis();
        cancelScroll();
        if (EventDispatcher.focused == null) {
            SoftKeys.inSoftKeyArea(pointerX, pointerY);
        }
        if (!dragging || activeControl != null || EventDispatcher.focused != null) {
            dragging = false;
            long savedTime = lastInputTime;
            handlePointerAction(pointerX, pointerY, 2);
            lastInputTime = savedTime;
            if (activeControl != null) {
                activeControl.owner.onRefresh();
            }
        }
        fractionAccum = 0;
        this.scrollSpeed = 6;
        this.accelCount = 0;
        this.actionPending = false;
        if (dragging) {
            dragging = false;
            findFocusItem(0);
        }
        this.fastStep = true;
        activeControl = null;
        finishScroll();
        flushIdle();
        THJava.repaintCanvas();
    }

    /**
     * Brings the display up to date when panning stops. In split view with a connection, if the
     * overview moved since the last commit, the new strip is drawn through commitScroll(true);
     * otherwise a pendingRepaint triggers a full buffer render. Each waits up to 20 x 50 ms for
     * inputLocked and inUpdate to clear and gives up after that.
     */
    private void finishScroll() {
        if (Connection.enabled && this.viewMode != 0 && (this.zoomPanX != this.lastPanX || this.zoomPanY != this.lastPanY)) {
            for (int loop = 0; loop < 20; loop++) {
                if (!this.inputLocked && !this.inUpdate) {
                    try {
                        this.inputLocked = true;
                        commitScroll(true);
                    } catch (Exception e) {
                        if (ProtocolHandler.currentPage != null) {
                            ProtocolHandler.currentPage.setDirtyRegion(0, 0, this.pageWidth, this.pageHeight);
                            ProtocolHandler.graphics.setClip(0, 0, this.pageWidth, this.bufferHeight);
                        }
                    }
                    this.inputLocked = false;
                    repaint();
                    return;
                }
                GraphicsUtil.pause(50);
            }
            return;
        }
        if (pendingRepaint) {
            for (int loop = 0; pendingRepaint && loop < 20; loop++) {
                if (!this.inputLocked && !this.inUpdate) {
                    if (ProtocolHandler.currentPage != null) {
                        try {
                            this.inUpdate = true;
                            ProtocolHandler.currentPage.setViewport(-this.panOffsetX, -this.panOffsetY, this.pageWidth, this.pageHeight);
                            ProtocolHandler.currentPage.setDirtyRegion(0, 0, this.pageWidth, this.pageHeight);
                            ProtocolHandler.currentPage.render();
                        } catch (Exception e) {
                            ProtocolHandler.currentPage.setDirtyRegion(0, 0, this.pageWidth, this.pageHeight);
                            ProtocolHandler.graphics.setClip(0, 0, this.pageWidth, this.bufferHeight);
                        }
                    }
                    this.inUpdate = false;
                    repaint();
                    return;
                }
                GraphicsUtil.pause(50);
            }
        }
    }

    protected final void sizeChanged(int width, int height) {
        // The size read in the constructor comes before full screen mode has taken effect.
        THJava.isLandscape = width >= height;
        try {
            // With bit 1 set the resize runs on a BackgroundTask; otherwise it runs here, with bit
            // 4 telling resizeView it came from a size change.
            if ((stateFlags & 1) == 1) {
                new BackgroundTask(this, (byte) 0).start();
                return;
            }
            stateFlags |= 4;
            resizeView(width, height);
            stateFlags &= ~4;
        } catch (OutOfMemoryError e) {
            THJava.releaseMemory(THJava.memoryReserve, null);
            showLowMemoryAlert();
        }
    }

    /**
     * Lays the canvas out again for a new size under lock, first waiting while stateFlags bit 1 is
     * set; bit 2 marks the resize so initDisplay keeps positions. Nothing is done without
     * THJava.commandBar. A full rebuild runs when the call did not come from sizeChanged or the
     * width changed; a height-only change of the current canvas reattaches the page to the new
     * buffer. Bit 2 is cleared and a waiter notified at the end in every case.
     */
    public final void resizeView(int width, int height) {
        try {
            synchronized (lock) {
                if (((stateFlags |= 2) & 1) == 1) {
                    lock.wait();
                }
                resize: {
                    try {
                        if (THJava.commandBar != null) {
                            boolean needRebuild = false;
                            if ((stateFlags & 4) != 4) {
                                needRebuild = true;
                            } else {
                                if (this.canvasWidth != width) {
                                    needRebuild = true;
                                }
                                // No width change and either another screen is current or the
                                // height is the same: nothing to redo.
                                if (!needRebuild && (Display.getDisplay(THJava.instance).getCurrent() != THJava.instance.getCanvas()
                                        || this.canvasHeight == height)) {
                                    break resize;
                                }
                            }
                            try {
                                if (overlay == null) {
                                    THJava.instance.handleCommand(2);
                                }
                                EventDispatcher.navigator.layout();
                                String property;
                                // THJava.isIntentJte is cleared when the platform property exists
                                // and lacks the substring checked here.
                                if ((property = System.getProperty("microedition.platform")) != null
                                        && property.toLowerCase().indexOf("intent jte") == -1) {
                                    THJava.isIntentJte = false;
                                }
                                initDisplay(THJava.instance);
                                // Height-only change: put the current page onto the new buffer,
                                // render it whole and, in split view, redraw the overview.
                                if (!needRebuild && !THJava.instance.getCanvas().inputLocked) {
                                    if (ProtocolHandler.currentPage != null) {
                                        attachPage(ProtocolHandler.currentPage, this.pageBuffer.getWidth(), this.pageBuffer.getHeight());
                                        pendingRepaint = true;
                                    }
                                    THJava.instance.getCanvas().inUpdate = true;
                                    THJava.instance.getCanvas().flushRender();
                                    THJava.instance.getCanvas().inUpdate = false;
                                    if (this.viewMode != 0) {
                                        updateOverviewMarkers();
                                        commitScroll(false);
                                    }
                                }
                                THJava.instance.progressBar.barWidth = getWidth();
                                if (THJava.toolBar != null) {
                                    THJava.toolBar.setWidth(getWidth());
                                    THJava.toolBar.background = null;
                                }
                                if (overlay != null) {
                                    overlay.onResize();
                                }
                                // Full rebuild: an open dialog is closed and restarted later on
                                // its own thread, scrollbars are dropped for attachPage to
                                // recreate, and the new layout size is reported.
                                if (needRebuild) {
                                    Dialog pendingTask = Dialog.current;
                                    Dialog.closeCurrent();
                                    horizontalBar = null;
                                    verticalBar = null;
                                    if (Connection.done) {
                                        // The message carries bufferHeight, the canvas size and
                                        // twice (width - 6). Queued messages with the same three
                                        // prefixes are removed; the message is then sent at once
                                        // with one more tag when cachedWidth is larger and the
                                        // start page is not shown, queued when cachedWidth
                                        // differs, and not sent when they match.
                                        int contentWidth = 2 * (getWidth() - 6);
                                        String markup = new StringBuffer().append("<FF,400,").append(this.bufferHeight)
                                                .append(">\r\n").append("<PN,").append(this.canvasWidth).append(",")
                                                .append(this.canvasHeight).append(">\r\n").append("<TW,").append(contentWidth)
                                                .append(">\r\n").toString();
                                        Connection.removePending("<FF,");
                                        Connection.removePending("<PN,");
                                        Connection.removePending("<TW,");
                                        if (cachedWidth > this.canvasWidth && !THJava.startPageShown) {
                                            THJava.sendMarkup(new StringBuffer().append(markup).append("<RF>\r\n").toString());
                                        } else if (cachedWidth != this.canvasWidth) {
                                            Connection.appendPending(markup);
                                        }
                                    }
                                    // A loaded page has its request cancelled, is re-rendered at
                                    // the same document position, has cached pages re-laid out and
                                    // gets its view adjusted. Otherwise pages are re-laid out and
                                    // rendered in full, and split view is rebuilt.
                                    if (ProtocolHandler.currentPage != null && ProtocolHandler.currentPage.loadState == 1) {
                                        Connection.cancelRequest(ProtocolHandler.lastTab, true);
                                        scrollTo(-this.panOffsetX + this.scrollX, -this.panOffsetY + this.scrollY);
                                        if (ProtocolHandler.cachedPage != null && !THJava.pageCacheEnabled) {
                                            attachPage(ProtocolHandler.cachedPage, this.pageBuffer.getWidth(), this.pageBuffer.getHeight());
                                        }
                                        if (THJava.pageCacheEnabled) {
                                            CachedPage.layoutAll(this.pageBuffer.getWidth(), this.pageBuffer.getHeight());
                                        }
                                        fitViewAfterResize();
                                    } else {
                                        if (CachedPage.findSelected() == null) {
                                            attachPage(ProtocolHandler.currentPage, this.pageBuffer.getWidth(), this.pageBuffer.getHeight());
                                        }
                                        CachedPage.layoutAll(this.pageBuffer.getWidth(), this.pageBuffer.getHeight());
                                        fitViewAfterResize();
                                        pendingRepaint = true;
                                        THJava.instance.getCanvas().inUpdate = true;
                                        THJava.instance.getCanvas().flushRender();
                                        THJava.instance.getCanvas().inUpdate = false;
                                        if (this.viewMode != 0) {
                                            setViewMode(2);
                                            commitScroll(false);
                                        }
                                    }
                                    repaint();
                                    if (pendingTask != null) {
                                        new Thread(pendingTask).start();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    } catch (OutOfMemoryError memError) {
                        THJava.releaseMemory(THJava.memoryReserve, null);
                    }
                }
                // Runs even when the resize was skipped.
                stateFlags &= ~2;
                lock.notify();
            }
        } catch (Exception e2) {
        } catch (OutOfMemoryError memError) {
            THJava.releaseMemory(THJava.memoryReserve, null);
        }
    }

    /**
     * Keeps the cursor on the same document point after a resize, within the new screen and
     * content limits.
     */
    private void fitViewAfterResize() {
        if (THJava.startPageShown) {
            int savedX = this.cursorScreenX;
            // On the start page the cursor x is rescaled by width over height, which fits a rotation.
            // It is kept only if it lands on a Category.
            this.cursorScreenX = (this.cursorScreenX * this.canvasWidth) / this.canvasHeight;
            focusedItem = null;
            findFocusItem(0);
            if (!(focusedItem instanceof Category)) {
                this.cursorScreenX = savedX;
            }
        } else {
            // docX is the cursor's document column; if the buffer now reaches past the content's
            // right end, the pan is pulled back and the cursor moved to keep docX.
            int docX = this.cursorScreenX - this.panOffsetX;
            if (-this.panOffsetX + this.pageWidth > ProtocolHandler.currentPage.contentWidth) {
                this.panOffsetX = -(ProtocolHandler.currentPage.contentWidth - this.pageWidth);
                this.panOffsetX = Math.min(this.panOffsetX, 0);
                this.cursorScreenX = docX + this.panOffsetX;
            }
            // A cursor beyond the right edge is brought to the edge by panning.
            if (this.cursorScreenX > this.canvasWidth) {
                this.panOffsetX -= this.cursorScreenX + 10 - this.canvasWidth;
                this.panOffsetX = Math.min(this.panOffsetX, 0);
                this.cursorScreenX = this.canvasWidth - 10;
            }
            // docY is the cursor's document row. After the cursor is clamped to the screen, the
            // rows it lost go into scrollY while there is room and into panOffsetY after that.
            int docY = this.cursorScreenY - this.panOffsetY + this.scrollY;
            if (this.cursorScreenY > this.canvasHeight - 13) {
                this.cursorScreenY = this.canvasHeight - 13;
            }
            if (-this.panOffsetY + this.scrollY + this.cursorScreenY < docY) {
                int delta;
                if ((delta = docY + this.panOffsetY - this.scrollY - this.cursorScreenY) <= this.maxScrollY - this.scrollY) {
                    this.scrollY += delta;
                } else {
                    this.panOffsetY -= delta + this.scrollY - this.maxScrollY;
                    this.scrollY = this.maxScrollY;
                }
            }
            // A buffer past the content end moves pan and scroll together by the overshoot so the
            // view stays put; the overview is shifted the same way in split view.
            if (-this.panOffsetY + this.pageHeight > ProtocolHandler.currentPage.contentHeight) {
                int delta = -this.panOffsetY - (ProtocolHandler.currentPage.contentHeight - this.pageHeight);
                this.scrollY += delta;
                if (this.scrollY > this.maxScrollY) {
                    this.scrollY = this.maxScrollY;
                }
                this.panOffsetY += delta;
                if (this.viewMode != 0) {
                    this.zoomPanY += delta;
                }
                this.cursorScreenY = docY + this.panOffsetY - this.scrollY;
                if (this.cursorScreenY > this.canvasHeight - 13) {
                    this.scrollY += this.cursorScreenY - this.canvasHeight + 13;
                    this.cursorScreenY = this.canvasHeight - 13;
                }
            }
        }
        // Final clamps for the 10x13 cursor and the scroll limit.
        if (this.cursorScreenX > this.canvasWidth) {
            this.cursorScreenX = this.canvasWidth - 10;
        }
        if (this.cursorScreenY > this.canvasHeight) {
            this.cursorScreenY = this.canvasHeight - 13;
        }
        if (this.scrollY > this.maxScrollY) {
            this.scrollY = this.maxScrollY;
        }
    }

    /**
     * Content narrower than the buffer stretches its first Shape to the full width. Scrollbars
     * are rebuilt to match the current mode's layout.
     */
    private void attachPage(Page page, int width, int height) {
        if (page == null) {
            return;
        }
        if (page.contentWidth < width) {
            int size = page.root.children.size();
            for (int i = 0; i < size; i++) {
                if (page.root.children.elementAt(i) instanceof Shape) {
                    ((Shape) page.root.children.elementAt(i)).setWidth(width);
                    break;
                }
            }
        }
        page.root.setWidth(width);
        page.root.setHeight(height);
        page.root.resetBounds();
        // Scrollbars are 6 px strips along the bottom and right of the full canvas, or of the
        // overview panel in split view, where the thumbs show the overview's share of the content.
        if (THJava.instance.getCanvas().viewMode == 0) {
            horizontalBar = new Scrollbar(0, this.canvasHeight - 6, this.canvasWidth, 6, page.root, false, true);
            verticalBar = new Scrollbar(this.canvasWidth - 6, 0, 6, this.canvasHeight, page.root, true, true);
        } else {
            horizontalBar = new Scrollbar(0, this.splitY - 6, this.canvasWidth, 6, page.root, false, true);
            verticalBar = new Scrollbar(this.canvasWidth - 6, 0, 6, this.splitY, page.root, true, true);
            verticalBar.setThumbLength((this.scaledPageHeight * this.splitY) / page.contentHeight);
            horizontalBar.setThumbLength((this.scaledPageWidth * this.canvasWidth) / page.contentWidth);
        }
        THJava.instance.getCanvas().updateZoom();
    }

    public final void setInUpdate(boolean value) {
        this.inUpdate = value;
    }

    public final boolean isInUpdate() {
        return this.inUpdate;
    }

    public final void setInputLocked(boolean value) {
        this.inputLocked = value;
    }

    // Copies an area within the same image in 50x50 tiles through the scratch image, so overlapping moves stay intact.
    private void copyImageArea(Image image, Graphics graphics, int srcX, int srcY, int w, int h, int dstX, int dstY) {
        // Same position: nothing to do. Otherwise tiles are visited from the end the data moves
        // towards, so each tile is read before any write reaches it; moving right or down starts
        // at the far right or bottom and walks back, and the last tile is the remainder under 50.
        // Example: 120 rows moved down by 30 are copied as source rows 70-119, then 20-69, then
        // 0-19.
        if (srcX == dstX && srcY == dstY) {
            return;
        }
        int stepX = 50;
        int stepY = 50;
        int rowH = 50;
        int startSrcX = srcX;
        int startDstX = dstX;
        int width = w;
        if (srcX < dstX) {
            stepX = -50;
            startSrcX = srcX + w;
            startDstX = dstX + w;
        } else {
            startSrcX -= 50;
            startDstX -= 50;
        }
        if (srcY < dstY) {
            stepY = -50;
            srcY += h;
            dstY += h;
        } else {
            srcY -= 50;
            dstY -= 50;
        }
        for (; h > 0; h -= rowH) {
            if (h < rowH) {
                rowH = h;
                if (stepY < 0) {
                    srcY -= rowH;
                    dstY -= rowH;
                } else {
                    srcY += stepY;
                    dstY += stepY;
                }
            } else {
                srcY += stepY;
                dstY += stepY;
            }
            int colW = 50;
            int curSrcX = startSrcX;
            int curDstX = startDstX;
            for (int remaining = width; remaining > 0; remaining -= colW) {
                if (remaining < colW) {
                    colW = remaining;
                    if (stepX < 0) {
                        curSrcX -= colW;
                        curDstX -= colW;
                    } else {
                        curSrcX += stepX;
                        curDstX += stepX;
                    }
                } else {
                    curSrcX += stepX;
                    curDstX += stepX;
                }
                this.scratchGraphics.drawRegion(image, curSrcX, srcY, colW, rowH, 0, 0, 0, 0);
                graphics.drawRegion(this.scratchImage, 0, 0, colW, rowH, 0, curDstX, dstY, 0);
            }
        }
    }

    /**
     * While this runs, fastScaling is off. This stops paint from drawing the bottom panel and
     * applyScrollAction from proceeding. It is restored at the end, with inUpdate, also when the
     * redraw throws; lastPanX/Y are set only when the redraw completes.
     */
    public final void commitScroll(boolean incremental) {
        synchronized (this) {
            this.inUpdate = true;
            THJava.repaintCanvas();
            fastScaling = false;
            try {
                // dirtyMaxW/H collect the largest tile drawRegionRows renders, so that area can be
                // rendered again at the end.
                this.dirtyMaxW = 0;
                this.dirtyMaxH = 0;
                // Incremental mode draws a strip only when the pan since lastPanX/Y is along a
                // single axis.
                if (incremental) {
                    int fromX = this.zoomPanX;
                    int fromY = this.zoomPanY;
                    if (this.lastPanY == this.zoomPanY) {
                        int delta;
                        if (this.lastPanX < this.zoomPanX) {
                            delta = this.zoomPanX - this.lastPanX;
                        } else {
                            delta = this.lastPanX - this.zoomPanX;
                        }
                        // The strip is as wide as the pan, at most the whole panel; after a pan to
                        // the right (zoomPanX decreased) it lies at the panel's right end.
                        int width = Math.min(delta, this.scaledPageWidth);
                        if (this.lastPanX > this.zoomPanX) {
                            fromX -= this.scaledPageWidth - width;
                        }
                        // Only the parts of the strip above and below the document rows the page
                        // buffer holds are passed to drawRegionRows.
                        if (this.panOffsetY >= this.zoomPanY) {
                            drawRegionRows(fromX, this.panOffsetY - this.pageHeight, width, this.scaledPageHeight - this.zoomPanY - (this.pageHeight - this.panOffsetY));
                        } else if (this.pageHeight - this.panOffsetY >= this.scaledPageHeight - this.zoomPanY) {
                            drawRegionRows(fromX, fromY, width, this.zoomPanY - this.panOffsetY);
                        } else {
                            drawRegionRows(fromX, fromY, width, this.zoomPanY - this.panOffsetY);
                            drawRegionRows(fromX, this.panOffsetY - this.pageHeight, width, this.scaledPageHeight - this.zoomPanY - (this.pageHeight - this.panOffsetY));
                        }
                    } else if (this.lastPanX == this.zoomPanX) {
                        // Vertical pan: a strip as tall as the pan, placed at the bottom after a
                        // pan down, and no wider than the content left past the overview origin.
                        int delta;
                        if (this.lastPanY < this.zoomPanY) {
                            delta = this.zoomPanY - this.lastPanY;
                        } else {
                            delta = this.lastPanY - this.zoomPanY;
                        }
                        int height = Math.min(delta, this.scaledPageHeight);
                        if (this.lastPanY > this.zoomPanY) {
                            fromY -= this.scaledPageHeight - height;
                        }
                        if (this.scaledPageWidth - this.zoomPanX > ProtocolHandler.currentPage.contentWidth) {
                            this.dirtyW = ProtocolHandler.currentPage.contentWidth + this.zoomPanX;
                        } else {
                            this.dirtyW = this.scaledPageWidth;
                        }
                        drawRegionRows(fromX, fromY, this.dirtyW, height);
                    }
                } else {
                    // Full redraw: the overview rows are cleared and the whole overview area
                    // drawn, limited to the content. Example: panel covers 360, zoomPanX -100,
                    // content 400: 460 > 400, so 300 columns are drawn.
                    ProtocolHandler.graphics.setColor(ProtocolHandler.backgroundColour);
                    fillClippedRect(0, this.bufferHeight - this.topPanelHeight, this.viewWidth, this.topPanelHeight, ProtocolHandler.graphics);
                    if (this.scaledPageWidth - this.zoomPanX > ProtocolHandler.currentPage.contentWidth) {
                        this.dirtyW = ProtocolHandler.currentPage.contentWidth + this.zoomPanX;
                    } else {
                        this.dirtyW = this.scaledPageWidth;
                    }
                    if (this.scaledPageHeight - this.zoomPanY > ProtocolHandler.currentPage.contentHeight) {
                        this.dirtyH = ProtocolHandler.currentPage.contentHeight + this.zoomPanY;
                    } else {
                        this.dirtyH = this.scaledPageHeight;
                    }
                    drawRegionRows(this.zoomPanX, this.zoomPanY, this.dirtyW, this.dirtyH);
                    this.dirtyMaxH = Math.max(this.dirtyMaxH, this.pageHeight);
                }
                // The page rows are then rendered again at the real pan offsets over the area the
                // tiles used.
                tileDrawing = false;
                ProtocolHandler.currentPage.setDirtyRegion(0, 0, this.dirtyMaxW, this.dirtyMaxH);
                ProtocolHandler.currentPage.setViewport(-this.panOffsetX, -this.panOffsetY, this.pageWidth, this.pageHeight);
                ProtocolHandler.currentPage.render();
                this.autoScroll = false;
                this.lastPanX = this.zoomPanX;
                this.lastPanY = this.zoomPanY;
            } finally {
                fastScaling = true;
                this.inUpdate = false;
            }
        }
    }

    // Renders a document area page-sized tile by tile into the overview panel.
    private void drawRegionRows(int sx, int sy, int w, int h) {
        // Renders a document area given as an overview-relative position (sx, sy), in the same
        // negated form as zoomPan, by moving panOffsetX/Y so that each page-sized tile lands in
        // the page rows; clipRect holds the overview area each tile maps to. Tiles go from the
        // last column and row back to the first, the partial remainder first. Example: width 500
        // with 240-wide pages gives 3 columns, the first drawn 20 px wide. panOffsetX/Y are
        // restored at the end.
        int offsetX = this.zoomPanX - sx;
        int offsetY = this.zoomPanY - sy;
        int savedPanX = this.panOffsetX;
        int savedPanY = this.panOffsetY;
        this.panOffsetX = this.zoomPanX;
        this.panOffsetY = this.zoomPanY;
        int stepX = -this.pageWidth;
        int stepY = -this.pageHeight;
        int baseY = this.panOffsetY;
        int cols = (w + this.pageWidth - 1) / this.pageWidth;
        int rows = (h + this.pageHeight - 1) / this.pageHeight;
        this.panOffsetX -= offsetX + this.pageWidth * (cols - 1);
        int startY = baseY - (offsetY + this.pageHeight * (rows - 1));
        this.dirtyW = w - (cols - 1) * this.pageWidth;
        int firstH = h - (rows - 1) * this.pageHeight;
        ProtocolHandler.currentPage.setDirtyRegion(0, 0, w, h);
        ProtocolHandler.currentPage.setViewport(-(this.panOffsetX - stepX * (cols - 1)), -(startY - stepY * (rows - 1)), w, h);
        this.clipRect.set((this.zoomPanX + (-this.panOffsetX + stepX * (cols - 1))) * zoomDen / zoomNum, this.pageHeight + (this.zoomPanY - (startY - stepY * (rows - 1))) * zoomDen / zoomNum,
                (w * zoomDen + (zoomNum >> 1)) / zoomNum, (h * zoomDen + (zoomNum >> 1)) / zoomNum);
        ProtocolHandler.graphics.drawRect(this.clipRect.left, this.clipRect.top, this.clipRect.getWidth() - 1, this.clipRect.getHeight() - 1);
        Page page;
        // The root is refreshed once with painting suspended, then the whole page is marked dirty.
        if ((page = ProtocolHandler.currentPage).root != null) {
            suspendRendering = true;
            pendingRepaint = false;
            page.root.onRefresh();
            page.setDirtyRegion(0, 0, THJava.instance.getCanvas().pageWidth, THJava.instance.getCanvas().pageHeight);
            suspendRendering = false;
        }
        for (; cols > 0; cols--) {
            this.dirtyMaxW = Math.max(this.dirtyMaxW, this.dirtyW);
            int row = rows;
            this.dirtyH = firstH;
            this.panOffsetY = startY;
            for (; row > 0; row--) {
                this.dirtyMaxH = Math.max(this.dirtyMaxH, this.dirtyH);
                ProtocolHandler.currentPage.setDirtyRegion(0, 0, this.dirtyW, this.dirtyH);
                ProtocolHandler.currentPage.setViewport(-this.panOffsetX, -this.panOffsetY, this.dirtyW, this.dirtyH);
                tileDrawing = true;
                this.clipRect.set((this.zoomPanX - this.panOffsetX) * zoomDen / zoomNum, this.pageHeight + (this.zoomPanY - this.panOffsetY) * zoomDen / zoomNum,
                        (this.dirtyW * zoomDen + (zoomNum >> 1)) / zoomNum, (this.dirtyH * zoomDen + (zoomNum >> 1)) / zoomNum);
                ProtocolHandler.currentPage.render();
                tileDrawing = false;
                // A repaint is requested after every tile.
                THJava.repaintCanvas();
                // Next tile up, at full page height from now on.
                this.panOffsetY -= stepY;
                this.dirtyH = this.pageHeight;
            }
            this.panOffsetX -= stepX;
            this.dirtyW = this.pageWidth;
        }
        this.panOffsetX = savedPanX;
        this.panOffsetY = savedPanY;
    }

    protected final void hideNotify() {
    }

    /**
     * Places the thumb of the scrollbar scrollBarMode chose in proportion to the view's position:
     * in full screen the window's document position, in split view the overview's. Example: bar
     * height 320, root minHeight 2000, position 500 gives a thumb offset of 80.
     */
    private void updateScrollBarThumb() {
        if (scrollBarMode == 0) {
            return;
        }
        Scrollbar sb;
        if (scrollBarMode % 2 == 1) {
            sb = horizontalBar;
        } else {
            sb = verticalBar;
        }
        int shiftX;
        int shiftY;
        if (THJava.instance.getCanvas().viewMode == 0) {
            shiftX = this.scrollX - this.panOffsetX;
            shiftY = this.scrollY - this.panOffsetY;
        } else {
            shiftX = -this.zoomPanX;
            shiftY = -this.zoomPanY;
        }
        if (sb != null) {
            if (sb.vertical) {
                sb.thumb.top = sb.top + shiftY * sb.getHeight() / ProtocolHandler.currentPage.root.minHeight;
                sb.thumb.bottom = sb.thumb.top + sb.thumbLength - 1;
                return;
            }
            sb.thumb.left = (short) (sb.left + shiftX * sb.getWidth() / ProtocolHandler.currentPage.root.minWidth);
            sb.thumb.right = (short) (sb.thumb.left + sb.thumbLength - 1);
        }
    }

    /**
     * Draws one item, scaled, into the overview rows of the buffer. The area is the item clipped
     * to its owner's viewport (for kind 2 the owner's owner) and, for a top-level owner, to the
     * page's visible bounds. Its overview y is (y - toolbar height + zoomPanY), less any nested
     * owner offset, scaled and plus pageHeight, with sizes rounded up. Kind 1 fills a triangle or
     * rectangle, kind 3 scales an image, kinds 0 and 2 copy pixels from the page buffer; the old
     * clip is restored.
     */
    public final void drawItem(Region item, int kind, Image image) {
        int clipX = ProtocolHandler.graphics.getClipX();
        int clipY = ProtocolHandler.graphics.getClipY();
        int clipW = ProtocolHandler.graphics.getClipWidth();
        int clipH = ProtocolHandler.graphics.getClipHeight();
        Panel owner;
        if (kind == 2) {
            owner = item.owner.owner;
        } else {
            owner = item.owner;
        }
        Rect clip = new Rect(owner.viewport);
        if (clip.top < item.top) {
            clip.top = item.top;
        }
        if (clip.bottom > item.bottom) {
            clip.bottom = item.bottom;
        }
        if (clip.left < item.left) {
            clip.left = item.left;
        }
        if (clip.right > item.right) {
            clip.right = item.right;
        }
        Rect visible = ProtocolHandler.currentPage.visibleBounds;
        if (owner.owner == null) {
            if (clip.top < visible.top) {
                clip.top = visible.top;
            }
            if (clip.bottom > visible.bottom) {
                clip.bottom = visible.bottom;
            }
            if (clip.left < visible.left) {
                clip.left = visible.left;
            }
            if (clip.right > visible.right) {
                clip.right = visible.right;
            }
        }
        if (clip.getWidth() > 0 && clip.getHeight() > 0) {
            int overviewY;
            if (owner.layoutMode == 0) {
                overviewY = (clip.top - ToolBar.barHeight + THJava.instance.getCanvas().zoomPanY) * zoomDen / zoomNum;
            } else {
                overviewY = (clip.top - owner.getNestedOffsetY() - ToolBar.barHeight + THJava.instance.getCanvas().zoomPanY) * zoomDen / zoomNum;
            }
            int dstY = overviewY + this.pageHeight;
            int dstX = (clip.left - owner.getNestedOffsetX()) * zoomDen / zoomNum;
            int dstW = (clip.getWidth() * zoomDen + (zoomNum - 1)) / zoomNum;
            int dstH = (clip.getHeight() * zoomDen + (zoomNum - 1)) / zoomNum;
            // Clip to the current tile's overview area and to the item.
            ProtocolHandler.graphics.setClip(this.clipRect.left, this.clipRect.top, this.clipRect.getWidth(), this.clipRect.getHeight());
            ProtocolHandler.graphics.clipRect(dstX, dstY, dstW, dstH);
            if (kind != 0 && kind != 2) {
                if (kind == 1) {
                    Shape tri = (Shape) item;
                    if (tri.kind == 1) {
                        int y2;
                        int y3;
                        if (owner.layoutMode == 0) {
                            y2 = (tri.bottom - ToolBar.barHeight + THJava.instance.getCanvas().zoomPanY) * zoomDen / zoomNum + this.pageHeight;
                            y3 = (tri.thirdY - ToolBar.barHeight + THJava.instance.getCanvas().zoomPanY) * zoomDen / zoomNum + this.pageHeight;
                        } else {
                            y2 = (tri.bottom - owner.getNestedOffsetY() - ToolBar.barHeight + THJava.instance.getCanvas().zoomPanY) * zoomDen / zoomNum + this.pageHeight;
                            y3 = (tri.thirdY - owner.getNestedOffsetY() - ToolBar.barHeight + THJava.instance.getCanvas().zoomPanY) * zoomDen / zoomNum + this.pageHeight;
                        }
                        ProtocolHandler.graphics.fillTriangle(dstX, dstY, tri.right * zoomDen / zoomNum, y2, tri.thirdX * zoomDen / zoomNum, y3);
                    } else {
                        ProtocolHandler.graphics.fillRect(dstX, dstY, dstW, dstH);
                    }
                } else if (kind == 3 && image != null) {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    int den = zoomDen;
                    int num = zoomNum;
                    // Tiled images are scaled once into a tile that is repeated from an offset
                    // matching the clipped start. Example at 15/10: a 30x20 image gives a 20x13
                    // tile.
                    if (((ImageItem) item).tiled) {
                        int tileW = Math.max((width * den + (num >> 1)) / num, 1);
                        int tileH = Math.max((height * den + (num >> 1)) / num, 1);
                        Image tile;
                        if (!((ImageItem) item).transparent) {
                            tile = Image.createImage(tileW, tileH);
                            drawScaledImageTo(image, tile.getGraphics(), 0, 0, width, height, 0, 0, tileW, tileH, den, num);
                        } else {
                            tile = scaleImageRows(null, 0, 0, tileW, tileH, image, 0, 0, den, num, ((ImageItem) item).transparent);
                        }
                        if (tile != null) {
                            int tileWidth = tile.getWidth();
                            int tileHeight = tile.getHeight();
                            if (tileWidth == 0 || tileHeight == 0) {
                                ProtocolHandler.graphics.setClip(clipX, clipY, clipW, clipH);
                                return;
                            }
                            int offY = (clip.top - item.top) * zoomDen / zoomNum % tileHeight;
                            int offX = (clip.left - item.left) * zoomDen / zoomNum % tileWidth;
                            int tileCountH = Math.max((dstW + tileWidth - 1) / tileWidth, 1) + (offX == 0 ? 0 : 1);
                            int tileCountV = Math.max((dstH + tileHeight - 1) / tileHeight, 1) + (offY == 0 ? 0 : 1);
                            int drawY = dstY - offY;
                            for (int row = 0; row < tileCountV; row++) {
                                int drawX = dstX - offX;
                                for (int col = 0; col < tileCountH; col++) {
                                    ProtocolHandler.graphics.drawImage(tile, drawX, drawY, 20);
                                    drawX += tileWidth;
                                }
                                drawY += tileHeight;
                            }
                        }
                    } else {
                        int srcX = clip.left - item.left;
                        int srcY = clip.top - item.top;
                        int srcW = clip.getWidth();
                        int srcH = clip.getHeight();
                        // With Settings.textSize 6 and an image whose size differs from the item
                        // by more than a pixel, the ratio becomes 4 * zoomDen over 3 * zoomNum and
                        // the source area is taken at 3/4 of the item offsets.
                        if ((Math.abs(width - item.getWidth()) > 1 || Math.abs(height - item.getHeight()) > 1) && Settings.textSize == 6) {
                            den = zoomDen << 2;
                            num = zoomNum * 3;
                            srcX = srcX * 3 >> 2;
                            srcY = srcY * 3 >> 2;
                            srcW = srcW * 3 >> 2;
                            srcH = srcH * 3 >> 2;
                        }
                        // Nothing to draw when the clipped start lies outside the image.
                        if (srcX >= width || srcY >= height) {
                            ProtocolHandler.graphics.setClip(clipX, clipY, clipW, clipH);
                            return;
                        }
                        int sx = Math.max(srcX, 0);
                        int sy = Math.max(srcY, 0);
                        int sw = Math.max(srcW, 1);
                        int sh = Math.max(srcH, 1);
                        if (!((ImageItem) item).transparent) {
                            drawScaledImageTo(image, ProtocolHandler.graphics, sx, sy, sw, sh, dstX, dstY, dstW, dstH, den, num);
                        } else {
                            scaleImageRows(ProtocolHandler.graphics, dstX, dstY, dstW, dstH, image, sx, sy, den, num, ((ImageItem) item).transparent);
                        }
                    }
                }
            } else {
                // Page-buffer copy: the source is the clipped area relative to the owner's offset,
                // with any part before 0 cut from the clip; the blending weights are reset before
                // scaling.
                int srcX = clip.left - owner.getOffsetX();
                int srcY;
                if ((srcY = clip.top - owner.getOffsetY()) < 0) {
                    clip.top -= srcY;
                    srcY = 0;
                }
                if (srcX < 0) {
                    clip.left -= srcX;
                    srcX = 0;
                }
                blendWeightStart = 0;
                blendWeightEnd = 0;
                drawScaledImageTo(this.pageBuffer, ProtocolHandler.graphics, srcX, srcY, clip.getWidth(), clip.getHeight(), dstX, dstY, dstW, dstH, zoomDen, zoomNum);
            }
            ProtocolHandler.graphics.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Acts only on the command whose label equals Strings.get(18), which ends the MIDlet;
     * showLowMemoryAlert adds a command with that label.
     */
    public final void commandAction(Command command, Displayable displayable) {
        try {
            dragging = false;
            lastInputTime = GraphicsUtil.currentTimeMillis();
            if (command.getLabel().equals(Strings.get(18))) {
                THJava.instance.destroyApp(true);
                THJava.instance.notifyDestroyed();
            }
        } catch (OutOfMemoryError e) {
            THJava.releaseMemory(THJava.memoryReserve, null);
        }
    }

    /**
     * Shows a modal alert only while free memory is below the reserve; its single command goes to
     * this canvas's commandAction.
     */
    public static void showLowMemoryAlert() {
        if (THJava.getFreeMemory() < THJava.memoryReserve) {
            Alert alert = new Alert(Strings.get(52), Strings.get(57), null, AlertType.CONFIRMATION);
            // With Alert.FOREVER the alert stays until the command is chosen.
            alert.setTimeout(Alert.FOREVER);
            alert.addCommand(new Command(Strings.get(18), Command.OK, 1));
            alert.setCommandListener(THJava.instance.getCanvas());
            showScreen(alert);
        }
    }

    /**
     * Any drag ends when another screen is shown.
     */
    static void showScreen(Displayable displayable) {
        dragging = false;
        Display.getDisplay(THJava.instance).setCurrent(displayable);
    }

    /**
     * Removes the splash so paint draws the page from then on.
     */
    static void clearSplash() {
        ReaderCanvas canvas = THJava.instance.getCanvas();
        if (canvas.splashImage != null) {
            canvas.splashImage = null;
            THJava.repaintCanvas();
        }
    }

    /**
     * Makes the current key repeat: keyPressed starts the timer when it sees actionPending.
     */
    final void requestAction() {
        this.actionPending = true;
    }

    /**
     * Readies the canvas for an error dialog: an open menu is closed (it would keep the keys),
     * scrolling stops and the canvas is shown, since the dialog is drawn over it.
     */
    final void prepareAlert() {
        EventDispatcher.setCurrent(null);
        stopScrolling();
        showScreen(this);
    }

    public final int getCanvasHeight() {
        return getHeight();
    }

    public final int getCanvasWidth() {
        return getWidth();
    }

    /**
     * Selects what the cursor is on: a focused item other than an image or scrollbar is tapped at
     * its centre, otherwise the page activates the cursor's buffer position. Ignored while locked
     * or updating, but actionPending is always cleared.
     */
    private void selectAtCursor() {
        this.actionPending = false;
        if (!this.inputLocked && !this.inUpdate) {
            int x = this.cursorScreenX + this.scrollX;
            int y = this.cursorScreenY + this.scrollY;
            if (focusedItem != null && !(focusedItem instanceof ImageItem) && !(focusedItem instanceof Scrollbar)) {
                int centerX = focusedItem.left + (focusedItem.getWidth() >> 1);
                int centerY = focusedItem.top + (focusedItem.getHeight() >> 1);
                focusedItem.handleTap(centerX, centerY);
            } else {
                ProtocolHandler.currentPage.activateAt(x, y);
            }
            repaint();
        }
    }

    /**
     * Moves the cursor to a pointer event. The dispatcher gets it first unless a control is being
     * dragged, and an open overlay takes it next. In split view a point in the overview centres
     * the view there on a release (eventType 2); a point in the detail panel is converted to panel
     * coordinates. The cursor is clamped to the screen, focus is looked up, and a release selects
     * through FIRE.
     */
    private void handlePointerAction(int x, int y, int eventType) {
        if (activeControl == null && EventDispatcher.dispatchPointer(x, y, dragging)) {
            return;
        }
        if (!this.inputLocked && !this.inUpdate) {
            if (overlay != null) {
                overlay.handlePointer(x, y);
                return;
            }
            this.cursorScreenX = x;
            this.cursorScreenY = y;
            if (this.viewMode != 0 && y <= this.topPanelHeight) {
                if (eventType == 2 && !this.inputLocked && !this.inUpdate) {
                    centerOn(x, y);
                    findFocusItem(0);
                    repaint();
                }
            } else {
                if (this.viewMode != 0 && y > this.topPanelHeight) {
                    this.cursorScreenY -= this.topPanelHeight + 1;
                }
                this.cursorScreenX = Math.max(this.cursorScreenX, 0);
                this.cursorScreenX = Math.min(this.cursorScreenX, this.canvasWidth - 10);
                this.cursorScreenY = Math.max(this.cursorScreenY, 0);
                if (this.viewMode == 0) {
                    this.cursorScreenY = Math.min(this.cursorScreenY, this.canvasHeight - 13);
                } else if (this.viewMode == 2) {
                    this.cursorScreenY = Math.min(this.cursorScreenY, this.bottomPanelHeight - 13);
                }
                findFocusItem(0);
                if ((this.viewMode == 0 || y > this.topPanelHeight) && eventType == 2) {
                    applyScrollAction(Canvas.FIRE);
                }
            }
        }
    }

    /**
     * Fills a rectangle after trimming it to the graphics clip on the left and top and limiting
     * its size to the clip's right and bottom. Example: x -5 and width 100 with clip x 0 fills
     * from 0 with width 95. A resulting size of 0 or less fills nothing.
     */
    public static void fillClippedRect(int x, int y, int w, int h, Graphics graphics) {
        if (x < graphics.getClipX()) {
            w -= graphics.getClipX() - x;
            x = graphics.getClipX();
        }
        if (y < graphics.getClipY()) {
            h -= graphics.getClipY() - y;
            y = graphics.getClipY();
        }
        graphics.fillRect(x, y, Math.min(w, (graphics.getClipX() + graphics.getClipWidth()) - x), Math.min(h, (graphics.getClipY() + graphics.getClipHeight()) - y));
    }
}
