/*
 * Shows a selectable list as an overlay in one of two forms. The inline form sits over a
 * SelectField page and sends the new choice back as markup. The titled form fills the canvas, and
 * its kind picks the action that performAction runs. Each constructor fills in the items, fonts
 * and a starting position, then layout sizes the panel and derives visibleRows, topIndex and, when
 * needed, a Scrollbar, which paint then draws from. onShow installs the list as
 * ReaderCanvas.overlay and labels the soft keys; key and pointer handlers move selectedIndex and
 * topIndex, and confirming goes through onCommand. ReaderCanvas.overlay and ReaderCanvas.busy are
 * shared with the canvas and are set and cleared here.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Uses the inherited left, top, right and bottom fields as the panel bounds, along with the width
 * and height set in layout and the drag fields used by the pointer handlers.
 */
final class ListScreen extends Overlay
{
    // Linked page and scroll state
    private SelectField page             = null;
    /**
     * Index of the first row drawn; layout, the key handlers and the pointer handlers keep it
     * between 0 and the row count minus visibleRows.
     */
    private int   topIndex         = 0;
    /**
     * Number of whole rows that fit in the panel, computed by layout.
     */
    private int   visibleRows      = 1;
    /**
     * Highlighted row; confirming acts on this index.
     */
    private int   selectedIndex    = 0;
    /**
     * Created by layout only when the rows outnumber visibleRows; while it is null, pointer drags
     * are not consumed.
     */
    private Scrollbar scrollBar    = null;

    // Display configuration
    boolean titled  = false;
    /**
     * Placeholder title; the titled constructor replaces it.
     */
    private String title = Strings.get(58);
    /**
     * Stays 0 for inline lists; for titled lists it is the action id, and 25 also drives the
     * install label.
     */
    private int  kind = 0;
    /**
     * Row labels; paint skips null entries without advancing the row position.
     */
    private String[] items = null;
    /**
     * Used for measuring and drawing whenever listFont is null.
     */
    private TextFont textFont = null;

    // Fonts for list items and the title
    static Font listFont  = SoftKeys.plainFont;
    static Font titleFont = SoftKeys.boldFont;

    // Optional target object for context
    Object target = null;

    // Spacing between item rows (multiplier on line height; 1 = tight)
    private int itemSpacing = 1;

    /**
     * Inline variant that opens over the given page field.
     */
    ListScreen(SelectField page)
    {
        this.page   = page;
        // Starts on the page's current choice, so confirming without moving sends nothing (see the
        // index check in onCommand).
        selectedIndex = this.page.index;

        // Build item list from the page's form entries
        items = new String[this.page.entries.size()];
        // The array is sized from entries.size() so copyInto fills it exactly.
        this.page.entries.copyInto(items);
        textFont = this.page.textFont;
        listFont = null; // inline lists use the page font

        // Places the list over the page field in screen space by removing the owner's offsets and
        // the canvas scroll offsets, then raising it by one line height.
        left = (short)(this.page.left - page.owner.getOffsetX() - THJava.instance.getCanvas().scrollX);
        top = (this.page.top - page.owner.getOffsetY() - THJava.instance.getCanvas().scrollY) -
                             this.page.textFont.getLineHeight();
        // In view mode 2 the list is moved down by splitY plus one pixel.
        if (THJava.instance.getCanvas().viewMode == 2) {
            top += THJava.instance.getCanvas().splitY + 1;
        }
        // Runs after the position is set because layout clamps left and top and may move the
        // list to fit the screen.
        layout();
    }

    /**
     * Full-screen variant with a title bar; kind is the action id sent to performAction on
     * confirm, and 25 and 32 change key handling.
     */
    ListScreen(String[] items, String title, int selectedIndex, int kind)
    {
        this.selectedIndex = selectedIndex;
        titled   = true;
        this.items = items;
        this.kind  = kind;
        this.title = title;

        // Setting the shared static font here switches every list to Font-based drawing.
        listFont = SoftKeys.plainFont;
        // The layouts are built first so that mediumLayout is available when it is read on the
        // next line.
        ProtocolHandler.ensureLayouts();
        textFont = ProtocolHandler.mediumLayout;
        layout();
    }

    /**
     * Returns the list's kind, not a row index.
     */
    final int getKind() { return kind; }

    /**
     * Does nothing if a ListScreen is already the overlay; otherwise it sets up the soft keys and
     * then registers this list and repaints.
     */
    final void onShow()
    {
        // Skip if already displayed
        if (ReaderCanvas.overlay instanceof ListScreen) return;

        capture();
        // Cleared again by the cancel and confirm paths in onCommand.
        ReaderCanvas.busy = true;

        // For kind 25 the left key text depends on the selected record's flags; other lists use
        // Strings.get(45) bound to command 117.
        if (kind == 25) {
            updateInstallLabel();
        } else {
            EventDispatcher.navigator.setLabel(
                Strings.get(45), 117, 0);
        }
        // The right soft key is bound to command 2, which cancels.
        EventDispatcher.navigator.setLabel(Strings.get(20),
                                          2, 1);
        THJava.showSoftKeys();
        // The overlay is set after the commands are added; updateInstallLabel clears and restores it, so
        // the order keeps this list as the final overlay.
        ReaderCanvas.overlay = this;
        THJava.instance.getCanvas().repaint();
    }

    /**
     * Inline lists recompute their position from the page, since the scroll offsets may have
     * changed with the canvas size.
     */
    final void onResize()
    {
        if (page != null) {
            left = (short)(page.left - page.owner.getOffsetX() - THJava.instance.getCanvas().scrollX);
            top = (page.top - page.owner.getOffsetY() - THJava.instance.getCanvas().scrollY) -
                                 page.textFont.getLineHeight();
            if (THJava.instance.getCanvas().viewMode == 2) {
                top += THJava.instance.getCanvas().splitY + 1;
            }
        }
        // layout also resets topIndex from selectedIndex, so the selection stays in view after a
        // resize.
        layout();
    }

    final void paint(Graphics g)
    {
        // These are the width and height that layout stored with setWidth and setHeight.
        int w = getWidth();
        int h = getHeight();

        // A titled list fills the whole canvas with two gradients split at top, the title band
        // above and the item area below.
        if (titled) {
            // The title band runs from y 0 down to top. The width is w + 5 so that the 5-pixel
            // left margin is covered as well.
            GraphicsUtil.fillGradient(g, 0, 0,
                                                 w + 5, top, 0x00148fc2, 0x00d6e4f2, 0, 0, 0);
            GraphicsUtil.fillGradient(g, 0, top,
                                                 w + 5, THJava.instance.getCanvas().getCanvasHeight() - top, 0x00f0b62b,
                                                 0x00ffffff, 0, 0, 0);
            g.setColor(0x00ffffff);
            // The title starts 5 px in, or 2 px past the right edge of the masthead image when
            // there is one.
            int tx = 5;
            if (THJava.instance.getCanvas().mastheadImage != null) {
                g.drawImage(THJava.instance.getCanvas().mastheadImage, 5, 0,
                            Graphics.TOP | Graphics.LEFT);
                tx += (2 + THJava.instance.getCanvas().mastheadImage.getWidth());
            }
            // A non-null listFont means Font drawing; otherwise the title is drawn with
            // largeLayout, placed on its baseline.
            if (listFont != null) {
                g.setFont(titleFont);
                g.drawString(title, tx, 2,
                             Graphics.TOP | Graphics.LEFT);
            } else {
                ProtocolHandler.largeLayout.draw(g, title, tx,
                                                  2 + ProtocolHandler.largeLayout.getBaseline());
            }
            g.setColor(0x00000000);
        } else {
            // Inline list: drop shadow + white background + border
            g.setColor(0x008fb58b);
            // The shadow is two 3-pixel strips offset to the right and below the panel.
            g.fillRect(left + w, top + 3, 3, h - 2);
            g.fillRect(left + 3, top + h, w, 3);
            g.setColor(0x00ffffff);
            g.fillRect(left, top, w, h);
            g.setColor(0x00000000);
            g.drawRect(left, top, w, h);
        }

        // Reserve right edge for scrollbar if needed
        int n = items.length;
        int scrollGap = 0;
        // A 6-pixel strip on the right is kept free for the scrollbar only when some rows are
        // hidden.
        if (visibleRows < n) {
            scrollGap = 6;
        }

        // Saves the caller's clip so it can be restored at the end of paint.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // The clip leaves out the scrollbar strip, so long labels cannot draw over it.
        g.setClip(left, top, w - scrollGap, h);

        // Measure ellipsis for text truncation and font height for row spacing
        int fontHeight;
        int ellW;
        if (listFont != null) {
            fontHeight = listFont.getHeight();
            ellW       = listFont.stringWidth("...");
        } else {
            fontHeight = textFont.getLineHeight();
            ellW       = textFont.stringWidth(GraphicsUtil.ellipsis);
        }
        // Rows start 1 px below the border.
        int itemTop    = top + 1;
        Font old = g.getFont();
        if (listFont != null) {
            g.setFont(listFont);
        }

        // Draw visible item rows with highlight for selected item
        for (int i = topIndex; i < n; i++) {
            String lbl = items[i];
            if (lbl == null) continue;
            if (selectedIndex == i) {
                g.setColor(0x000f49d4);
                // The highlight is one row tall and spans the text area, leaving out the scrollbar
                // strip.
                g.fillRect(left + 1, itemTop, w - scrollGap, fontHeight);
                g.setColor(0x00ffffff);
            }
            if (listFont != null) {
                // Cuts the label to fit the text width, using the ellipsis width measured above.
                String text = GraphicsUtil.truncate(lbl,
                                             w - scrollGap, listFont, ellW);
                g.drawString(text, left + 1 + 1, itemTop,
                             Graphics.TOP | Graphics.LEFT);
            } else {
                String text = GraphicsUtil.truncate(lbl,
                                             w - scrollGap, textFont, ellW);
                textFont.draw(g, text, left + 1 + 1,
                                  itemTop + textFont.getBaseline());
            }
            itemTop += fontHeight;
            // Switches the text colour back to black after the white text of the highlighted row.
            if (selectedIndex == i) {
                g.setColor(0x00000000);
            }
            if (itemTop > top + h) break;
        }

        // Scrollbar
        if (visibleRows < n) {
            // The clip is widened to the 7-pixel scrollbar column.
            g.setClip(left + w - scrollGap - 1, top, 7, h + 1);
            // The thumb's size and position are proportional to the rows: for example, h 100, 5
            // visible rows of 20 and topIndex 8 give thumbH 25 and thumbY 40.
            int thumbH = h * visibleRows / n;
            int thumbY = h * topIndex / n;
            scrollBar.setThumbBounds(left + w - scrollGap, top + thumbY + 1,
                                     scrollGap - 1, thumbH);
            scrollBar.paintFlat(g, 0, 0);
        }

        g.setFont(old);
        g.setClip(cx, cy, cw, ch);
    }

    // Recalculate panel bounds and scroll window based on content
    private void layout()
    {
        int w;
        int h;
        if (titled) {
            // A titled list sits 5 px in, just below the title line, or below the masthead image
            // if that is taller.
            left = 5;
            if (listFont != null) {
                top = listFont.getHeight() + 1;
            } else {
                top = ToolBar.barHeight + 1;
            }
            if (THJava.instance.getCanvas().mastheadImage != null &&
                                        THJava.instance.getCanvas().mastheadImage.getHeight() > top) {
                top = THJava.instance.getCanvas().mastheadImage.getHeight();
            }
            // The titled list takes the canvas width minus 5 and the height from SoftKeys.barY
            // minus the toolbar height minus 1.
            w = THJava.instance.getCanvas().getCanvasWidth() - 5;
            h = SoftKeys.barY - ToolBar.barHeight - 1;
        } else {
            // An inline list is kept at or below the toolbar and at least 5 px from the left edge.
            top = Math.max(top, ToolBar.barHeight);
            left = (short)Math.max(left, 5);
            int total;
            if (listFont != null) {
                // The height needed for all rows, plus 5 px of padding.
                total = items.length * listFont.getHeight() + 5;
            } else {
                total = items.length * textFont.getLineHeight() + 5;
            }
            int avail = SoftKeys.barY - ToolBar.barHeight - 5;
            h = Math.min(total, avail);

            // If the panel runs past avail, it is raised to end 5 px above barY. For example, with
            // barY 300 and barHeight 20, avail is 275; h 100 at top 200 gives 300 > 275, so top
            // becomes 195.
            if (top + h > avail) {
                top = SoftKeys.barY - 5 - h;
            }

            // The list is at least as wide as the page field without its arrow, and it widens to
            // fit the longest label plus 6 px.
            int mw = page.getWidth() - page.arrowWidth();

            for (int i = 0; i < items.length; i++) {
                int tw;
                if (listFont != null) {
                    tw = listFont.stringWidth(items[i]) + 6;
                } else {
                    // When the page's TextFont is used, labels are encoded before they are
                    // measured.
                    tw = page.textFont.stringWidth(TextFont.encode(items[i])) + 6;
                }
                mw = Math.max(mw, tw);
            }
            // The width is capped at the canvas width minus 10, and the panel is moved left if it
            // passes that. For example, with a canvas 240 wide, w 150 at left 100 ends at 250 >
            // 230, so left becomes 85.
            avail = THJava.instance.getCanvas().getCanvasWidth() - 5 - 5;
            w = Math.min(mw, avail);
            if (left + w > avail) {
                left = (short)(THJava.instance.getCanvas().getCanvasWidth() - 5 - w);
            }
        }
        setWidth(w);
        setHeight(h);
        // Compute visible row count accounting for item spacing
        if (listFont != null) {
            // For example, h 100 with a 16-pixel row height and itemSpacing 1 gives (98 / 16) = 6
            // rows.
            visibleRows = (h - 2) / (itemSpacing * listFont.getHeight());
        } else {
            visibleRows = (h - 2) / (itemSpacing * textFont.getLineHeight());
        }
        // Puts the selection one row below the top of the window, then clamps the window so it
        // neither runs past the end nor goes below 0. For example, 10 items, 6 visible rows and
        // selection 7 give 6, then 4.
        topIndex = selectedIndex - 1;

        if (topIndex + visibleRows > items.length) {
            topIndex = items.length - visibleRows;
        }
        topIndex = Math.max(topIndex, 0);

        if (visibleRows < items.length) {
            // The scrollbar sits 6 px from the panel's right edge and is 7 px wide, matching the
            // strip that paint keeps free.
            scrollBar = new Scrollbar(left + getWidth() - 6,
                                           top + 1, 7, getHeight() - 1);
        }
    }

    // Command handling: cancel, confirm, menu and back
    final void onCommand(int command)
    {
        switch(command) {
            // Command 2 is cancel; while the editor's text is saved it reopens the editor through
            // command 3 and leaves the overlay in place.
            case 2: {
                ReaderCanvas.busy = false;
                if (THJava.editorTextSaved) {
                    THJava.editorReopening = true;
                    THJava.instance.handleCommand(3);
                    return;
                }
                // Falls through to dismiss below.
                break;
            }
            // Both ids confirm the selected row.
            case 25:
            case 117: {
                // While the editor's text is saved, the chosen label is handed to the editor
                // instead.
                if (THJava.editorTextSaved) {
                    performAction(31);
                    return;
                }
                // A titled list hands the choice to performAction with its kind; kind 32 closes
                // nothing and runs no action.
                if (titled) {
                    ReaderCanvas.busy = false;
                    if (kind != 32) {
                        dismiss();
                        performAction(kind);
                    }
                    return;
                }
                // A request is sent only when the choice has actually changed.
                if (page.index != selectedIndex) {
                    page.index = (short)selectedIndex;
                    SelectField p = page;
                    // Marks the connection busy before the request goes out.
                    Connection.busy = true;
                    // The request is the page's markup followed by "<dm," or "<lm," (chosen by
                    // dmMode), the new index and CRLF.
                    THJava.sendPageDefault
                        (p.toMarkup() + (p.dmMode ?
                            "<dm," : "<lm,") + p.index + ">\r\n");
                    // saveClip, onLayout and restoreClip run in this order so the page redraws with
                    // the new choice.
                    page.owner.saveClip();
                    page.onLayout();
                    page.owner.restoreClip();
                }
                ReaderCanvas.busy = false;
                break;
            }
            case 124: {
                // Opens a four-entry menu for commands 117, 129, 125 and 126, while the list stays
                // open under it.
                Menu m = new Menu(4, 0, SoftKeys.barTop, false);
                m.addEntry(117, Strings.get(45), 0, null);
                m.addEntry(129, Strings.get(62),
                                1, null);
                m.addEntry(125, Strings.get(46),
                                2, null);
                m.addEntry(126, Strings.get(5),
                        3, null);
                // The overlay is cleared while the soft keys are relabelled for the menu and put
                // back afterwards, since setLabel may depend on the current overlay.
                ReaderCanvas.overlay = null;
                EventDispatcher.navigator.setLabel(Strings.get(45),
                                    101, 0);
                EventDispatcher.navigator.setLabel(Strings.get(20),
                                    127, 1);
                ReaderCanvas.overlay = this;
                EventDispatcher.setCurrent(m);
                return;
            }
            // Closes the menu: relabels the soft keys with the overlay cleared, restores this
            // list, clears the current menu and refreshes the status bar.
            case 127: {
                ReaderCanvas.overlay = null;
                EventDispatcher.navigator.setLabel(Strings.get(19), 0, 0);
                EventDispatcher.navigator.setLabel(Strings.get(20), 2,
                                1);
                ReaderCanvas.overlay = this;
                EventDispatcher.setCurrent(null);
                THJava.updateStatusBar();
                return;
            }
            default:
                return;
        }
        // Reached only by the break in the cancel case and in the inline confirm case.
        dismiss();
    }

    // Map key to scroll up/down or execute selected item
    final boolean handleKey(int keyCode, boolean isRepeat)
    {
        boolean changed = false;
        boolean needsRepaint = false;
        // Up, left and 2 move back; right, down and 8 move forward; both wrap around. Fire
        // confirms, and every key is reported as handled.
        switch (mapKey(keyCode)) {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.KEY_NUM2: {
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else {
                    // Wrapping to the last row also scrolls it into view at the bottom. For
                    // example, 10 items with 4 visible rows give selection 9 and topIndex 6.
                    selectedIndex = Math.max(items.length - 1, 0);
                    topIndex = Math.max(selectedIndex - visibleRows + 1, 0);
                }
                // Scrolls up one row when the selection moves above the window.
                if (selectedIndex < topIndex && topIndex > 0) {
                    topIndex--;
                }
                if (kind == 25) {
                    updateInstallLabel();
                }
                needsRepaint = true;
                changed = true;
                break;
            }
            case Canvas.RIGHT:
            case Canvas.DOWN:
            case Canvas.KEY_NUM8: {
                if (selectedIndex < items.length - 1) {
                    selectedIndex++;
                } else {
                    // Wrapping to the first row resets the window to the top.
                    selectedIndex = 0;
                    topIndex = 0;
                }
                // Scrolls down one row when the selection moves below the window.
                if (selectedIndex >= topIndex + visibleRows) {
                    topIndex++;
                }
                needsRepaint = true;
                changed = true;
                if (kind == 25) {
                    updateInstallLabel();
                }
                break;
            }
            case Canvas.FIRE: {
                // An empty list whose title is Strings.get(6) sends command 126 instead of a
                // confirm.
                if (0 == items.length &&
                                   title.equals(Strings.get(6)))
                    onCommand(126);
                else
                    onCommand(117);
                return true;
            }
            default:
                break;
        }
        if (needsRepaint) {
            THJava.repaintCanvas();
        }
        // Scrolling is scheduled only on the first press, not on repeat events.
        if (changed && !isRepeat) {
            THJava.instance.getCanvas().scheduleScroll(keyCode);
        }
        return true;
    }

    /**
     * For kind 25, sets the left soft key text from the selected record's flags. Rows past the end
     * of lpkRecords leave the label as it is.
     */
    private void updateInstallLabel()
    {
        if (kind == 25 &&
                selectedIndex < PageStore.lpkRecords.size()) {
            // The overlay is cleared around setLabel and then put back.
            Overlay savedOverlay = ReaderCanvas.overlay;
            ReaderCanvas.overlay = null;
            Descriptor dr = (Descriptor)PageStore.lpkRecords.elementAt(
                                selectedIndex);
            // Records with flags 1 get text 171 and all others text 170, matching the remove and
            // request branches of performAction case 25.
            if (dr.flags != 1) {
                EventDispatcher.navigator.setLabel(Strings.get(170), 117,
                                    0);
            } else {
                EventDispatcher.navigator.setLabel(Strings.get(171), 117,
                                    0);
            }
            ReaderCanvas.overlay = savedOverlay;
        }
    }

    // Pointer drag: scrolls either by the thumb or by dragging the list itself
    final boolean onPointerDragged(int x, int y)
    {
        if (scrollBar != null) {
            // dragAnchorY 0 means no drag yet; the first move decides whether the thumb or the list
            // body is dragged.
            if (dragAnchorY == 0) {
                // The first move picks its mode: starting inside the thumb drags the thumb, and
                // starting elsewhere in the panel drags the list body.
                if (x > scrollBar.left && x < scrollBar.right &&
                        y > scrollBar.thumb.top && y < scrollBar.thumb.bottom) {
                    draggingBody = false;
                    dragAnchorY = y;
                } else if (x > left && x < right && y > top && y < bottom) {
                    draggingBody = true;
                    dragAnchorY = y;
                }
            } else {
                int count = 0;
                if (page != null) {
                    count = page.entries.size();
                } else if (items != null) {
                    count = items.length;
                }
                // A move must exceed the panel height divided by the number of hidden rows. For
                // example, height 120, 20 rows and 6 visible need more than 8 px.
                if (Math.abs(dragAnchorY - y) > (bottom - top) / (count - visibleRows)) {
                    // Row delta in 1/64 units; the fraction is carried over between moves
                    int step;
                    if (draggingBody) {
                        // A body drag scales by visibleRows and a thumb drag by the total row
                        // count. For example, a 12 px thumb move with 20 rows and height 120 gives
                        // 128, which is 2 rows; the same body move with 6 visible rows gives 38,
                        // which is 0 rows with 38 carried over.
                        step = (Math.abs(dragAnchorY - y) * visibleRows << 6) / (bottom - top);
                    } else {
                        step = (Math.abs(dragAnchorY - y) * count << 6) / (bottom - top);
                    }
                    // The low 6 bits build up across moves, and one extra row is added once they
                    // pass 64.
                    dragRemainder += step & 0x3f;
                    int rows = step >> 6;
                    if (dragRemainder > 64) {
                        rows++;
                        dragRemainder -= 64;
                    }
                    if (draggingBody) {
                        // Dragging the body down moves the content down, which lowers topIndex,
                        // the opposite of dragging the thumb.
                        rows = -rows;
                    }
                    if (y < dragAnchorY) {
                        topIndex -= rows;
                    } else {
                        topIndex += rows;
                    }
                    topIndex = Math.min(topIndex, count - visibleRows);
                    topIndex = Math.max(topIndex, 0);
                    // Re-anchors so the next move is measured from this point.
                    dragAnchorY = y;
                    THJava.instance.getCanvas().repaint();
                }
            }
            return true;
        }
        return false;
    }

    // Pointer release: page the scrollbar or select/activate the tapped row
    final void handlePointer(int x, int y)
    {
        // A release that ends a drag only clears the anchor and does not count as a tap.
        if (dragAnchorY != 0) {
            dragAnchorY = 0;
            return;
        }
        // A tap in the scrollbar column below or above the thumb pages by visibleRows minus 1,
        // clamped to the valid range.
        if (scrollBar != null && x > scrollBar.left && x < scrollBar.right &&
                y > top && y < bottom) {
            int count = 0;
            if (page != null) {
                count = page.entries.size();
            } else if (items != null) {
                count = items.length;
            }
            if (y > scrollBar.thumb.bottom) {
                topIndex += visibleRows - 1;
            } else if (y < scrollBar.thumb.top) {
                topIndex -= visibleRows - 1;
            }
            topIndex = Math.min(topIndex, count - visibleRows);
            topIndex = Math.max(topIndex, 0);
            return;
        }
        if (containsPoint(x, y)) {
            int index;
            if (listFont != null) {
                // The row comes from the offset from top. For example, top 50, row height 16, y 90
                // and topIndex 3 give row 5.
                index = topIndex + (y - top) / (itemSpacing * listFont.getHeight());
            } else {
                index = topIndex + (y - top) / (itemSpacing * textFont.getLineHeight());
            }
            // Taps below the last row select the last row.
            if (index >= items.length) {
                index = items.length - 1;
            }
            // A tap on the row that is already selected confirms it; any other tap only selects.
            if (selectedIndex == index) {
                onCommand(117);
                return;
            }
            selectedIndex = index;
            if (kind == 25) {
                updateInstallLabel();
            }
            THJava.repaintCanvas();
        }
    }

    // Dispatch a context-specific action when an item is selected
    private void performAction(int actionId)
    {
        switch (actionId) {
        case 4: {
            if (target != null) {
                ImageItem img = (ImageItem)target;
                int width = 0;
                int height = 0;

                // Row 1 sends the canvas width and height, row 2 the width only and row 3 the
                // height only; other rows send 0 and 0.
                if (1 == selectedIndex) {
                    width = THJava.instance.getCanvas().getWidth();
                    height = THJava.instance.getCanvas().getHeight();
                } else if (2 == selectedIndex) {
                    width = THJava.instance.getCanvas().getWidth();
                } else if (3 == selectedIndex) {
                    height = THJava.instance.getCanvas().getHeight();
                }
                String markup = img.toMarkup();
                // Keeps the text from the comma after "<mc", and the next line drops its last
                // three characters before the size is appended.
                markup = markup.substring(markup.indexOf("<mc,") + 3);
                THJava.sendMarkup("<mp" +
                                markup.substring(0, markup.length() - 3) +
                                "," + width + "," + height + ">\r\n");
                return;
            }
            // With no target nothing is sent.
            break;
        }
        case 11: {
            if (selectedIndex != Settings.secureMode) {
                Settings.setSecureMode((byte)selectedIndex);
            }
            // When secure mode ends up 0, scrolling stops and a dialog is shown.
            if (Settings.secureMode == 0) {
                THJava.instance.getCanvas().stopScrolling();
                Dialog.create(Strings.get(58), Strings.get(98), 1, 0, 0);
                return;
            }
            break;
        }
        case 16: {
            // Rows are zero-based while Settings.textSize is one-based. A changed size clears the
            // page cache when it is enabled, applies the size and saves the settings.
            if (selectedIndex != Settings.textSize - 1) {
                if (THJava.pageCacheEnabled) {
                    CachedPage.truncateAfter(-1);
                }
                THJava.instance.changeTextSize("", selectedIndex);
                Settings.save();
                return;
            }
            break;
        }
        case 17: {
            // Row 3 stands for quality 0 and the other rows for the quality index plus one; an
            // unchanged quality sends nothing.
            if (Settings.imageQuality == selectedIndex + 1 ||
                    (Settings.imageQuality == 0 && selectedIndex == 3)) {
            } else {
                if (selectedIndex == 3) {
                    Settings.setImageQuality((byte)0);
                } else {
                    Settings.setImageQuality((byte)(selectedIndex + 1));
                }
                if (THJava.pageCacheEnabled) {
                    CachedPage.truncateAfter(-1);
                }
                // Sends the new quality value.
                THJava.sendMarkup("<IQ " + Settings.imageQuality + ">\r\n");
                return;
            }
            break;
        }
        case 19: {
            // Each row either opens a form, requests a fixed page and returns to the canvas, or
            // (row 7) shows an info dialog; every row then returns.
            switch (selectedIndex) {
            case 0: ReaderCanvas.showScreen(new FormBuilder(5,
                                             null, this).build());
                return;
            case 1: ReaderCanvas.showScreen(new FormBuilder(3,
                                             null, this).build());
                return;
            case 2: THJava.sendMarkup(
                            Connection.wrapUrl(
                                "http://browser.example/license-agreement.html"));
                ReaderCanvas.showScreen(THJava.instance.getCanvas());
                return;
            case 3: THJava.sendMarkup(
                            Connection.wrapUrl(
                                "http://browser.example/faq.html"));
                ReaderCanvas.showScreen(THJava.instance.getCanvas());
                return;
            case 4: THJava.sendMarkup(
                            Connection.wrapUrl(
                                "http://browser.example/support.html"));
                ReaderCanvas.showScreen(THJava.instance.getCanvas());
                return;
            case 5: {
                // dialogKind is set before form 0 is built.
                FormBuilder.dialogKind = 3;
                ReaderCanvas.showScreen(new FormBuilder(0,
                                                 null, this).build());
                return;
            }
            case 6: {
                ReaderCanvas.showScreen(new FormBuilder(4,
                                                 null, this).build());
                return;
            }
            case 7: {
                // Row 7 works only when extraMenuEnabled is set. It shows the version and build
                // (or Strings.get(227) when either is null), followed by the encoded model,
                // carrier and Connection.imei fields.
                if (THJava.extraMenuEnabled) {
                    String model = GraphicsUtil.encodeField(ProtocolHandler.info.model);
                    String carrier = GraphicsUtil.encodeField(Connection.carrier);
                    String imei = GraphicsUtil.encodeField(Connection.imei);
                    String textContent = Strings.get(223) + " : " +
                            (ProtocolHandler.info.version != null
                                ? ProtocolHandler.info.version : Strings.get(227)) + "\n"
                            + Strings.get(229) + " : " +
                            (ProtocolHandler.info.build != null
                                ? ProtocolHandler.info.build : Strings.get(227)) + "\n"
                            + Strings.get(224)
                            + " : " + model + "\n"
                            + Strings.get(225) + carrier + "\n"
                            + Strings.get(226) + imei;
                    Dialog.create(Strings.get(172), textContent,
                            1, 0, 0);
                }
                break;
            }
            default: break;
            }
            return;
        }
        case 23:
            return;
        case 24: {
            // Sends the position tag and then the feed URL stored for the chosen row.
            THJava.sendMarkup(ProtocolHandler.buildPositionTag() +
                            Connection.wrapUrl(ProtocolHandler.store.pageFeedUrls[
                                selectedIndex]));
            return;
        }
        case 25: {
            if (selectedIndex < PageStore.lpkRecords.size()) {
                Descriptor dr = (Descriptor)PageStore.lpkRecords.elementAt(
                                    selectedIndex);
                // A record without flags 1 is requested with a font size header and an LP line,
                // followed by FO when the start page has been shown and RF otherwise.
                if (dr.flags != 1) {
                    String header = THJava.buildFontSizeTag(Settings.textSize,
                                    TextFont.getStoredFontSizes()[0]);
                    if (!Connection.done) {
                        // Until the first query has been answered (Connection.done), the request
                        // starts with a DFC header line.
                        header = "<DFC " + ProtocolHandler.getMode() +
                                     ">\r\n" + header;
                    }
                    String params;
                    if (THJava.startPageShown) {
                        params = header + "<LP 1 " + dr.kind + " 0>\r\n"
                                     + "<FO>\r\n";
                    } else {
                        params = header + "<LP 1 " + dr.kind + " 0>\r\n"
                                     + "<RF>\r\n";
                    }
                    THJava.sendMarkup(params);
                    return;
                }
                // A record with flags 1 has its font pack removed, and rendering is flushed if the
                // start page has not been shown.
                TextFont.removeFontPack(dr.kind);
                if (!THJava.startPageShown) {
                    THJava.instance.getCanvas().flushRender();
                }
                return;
            }
            break;
        }
        case 27: {
            try {
                Descriptor dr = (Descriptor)PageStore.dpromptRecords.elementAt(
                                    selectedIndex);
                // The request is sent only when the record kind differs from the language in use;
                // a row with no record ends quietly through the catch.
                if (dr.kind != Strings.languageId) {
                    THJava.sendMarkup("<LN 1 3 " + dr.kind + ">\r\n");
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
        case 30: {
            if (target != null) {
                // Dials the target string, passing true only for row 1.
                PhoneDialer.dial((String)target, selectedIndex == 1);
            }
            break;
        }
        case 31: {
            // Stores the chosen label in TextEditor.pendingText before the editor reopens with it.
            TextEditor.pendingText = items[selectedIndex];
            if (THJava.editorTextSaved) {
                THJava.editorReopening = true;
                THJava.instance.handleCommand(3);
                return;
            }
            break;
        }
        // Passes the chosen row to the target, which is cast to ChoiceListener.
        case 148: {
            ((ChoiceListener)target).showEntry(selectedIndex, null);
            return;
        }
        default: break;
        }
    }
}
