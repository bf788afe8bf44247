/*
 * Builds and draws the tab headers and row lists of one browser panel that shows the history (mode
 * 0), the feeds (mode 1) or the favourites (mode 2), and applies the option-menu edits made to
 * those lists. Each Category is a header Region; rebuildItems cuts the owner panel's children back
 * to firstIndex and appends fresh rows below the header, with addEntryRow adding one row per
 * entry. The static activePanel records the selected tab and is read by handleTap and
 * handleMenuCommand. The static stateChanged and layoutChanged flags are raised whenever the rows
 * must be rebuilt. Row clicks arrive in onClick, which opens a page, toggles a history day or
 * opens a send form whose result commandAction checks and sends.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.TextField;

public final class Category extends Region implements ClickListener, CommandListener {

    /**
     * Selects the list: 0 history, 1 feeds, 2 favourites, as chosen in handleMenuCommand; the
     * constructor always overwrites the initial 3.
     */
    byte mode = 3;
    /**
     * True only for the panel held in activePanel; handleTap clears it on the previous panel.
     */
    private boolean selected;
    /**
     * Shared by all panels, so only one tab is selected at a time; handleMenuCommand returns early
     * for list commands while it is null.
     */
    static Category activePanel = null;
    static InputField addressField;
    /**
     * Index in owner.children where this panel's generated items begin; every item from here on is
     * discarded by rebuildItems.
     */
    private int firstIndex;
    /**
     * Day label of the history row whose entries are shown; an empty value collapses all day rows.
     */
    private String expandedLabel;
    /**
     * String ids indexed by day of week minus one, so index 0 is Sunday and 6 is Saturday,
     * matching the dow value computed in rebuildItems.
     */
    private static int[] dayLabelIds = {
        195, 196, 197, 198, 199, 200, 201
    };
    /**
     * Raised whenever the rows or the selection change.
     */
    static boolean stateChanged = true;
    static boolean layoutChanged = true;
    /**
     * calendar and scratchDate are static and reused by setCalendarTime, so every conversion
     * overwrites the previous result.
     */
    private static Calendar calendar = Calendar.getInstance();
    private static Date scratchDate = new Date();
    /**
     * Static, so the last panel constructed sets the font size level for all panels: 2 on canvases
     * wider than 150 pixels, else 1.
     */
    private static int sizeLevel;
    /**
     * Layout cursor shared by rebuildItems and addEntryRow: contentWidth, xOffset and yPos carry
     * the current row's width, x and y from one call to the next.
     */
    private int contentWidth;
    private int xOffset;
    private int yPos;
    /**
     * Text row height for sizeLevel, set at the start of each rebuildItems.
     */
    private int rowHeight;
    private int itemHeight;

    /**
     * Stores the header bounds and list settings; an active panel becomes activePanel and takes
     * focus, either by a focus search at its centre or, when bit value 2 of
     * ReaderCanvas.stateFlags is set, by being assigned as the focused item directly.
     */
    public Category(int x, int y, int width, int height, byte mode, boolean active, int startIndex, Panel panel) {
        sizeLevel = THJava.instance.getCanvas().canvasWidth > 150 ? 2 : 1;
        left = (short) x;
        top = y;
        setWidth(width);
        setHeight(height);
        this.mode = mode;
        selected = active;
        firstIndex = startIndex;
        owner = panel;
        if (selected) {
            activePanel = this;
            // The test is true only when bit value 2 is clear, because masking leaves either 0 or
            // 2.
            if ((ReaderCanvas.stateFlags & 2) < 2) {
                THJava.instance.getCanvas().focusItemAt(activePanel, getWidth() >> 1, getHeight() >> 1);
            } else {
                ReaderCanvas.focusedItem = activePanel;
                ReaderCanvas.focusState = 1;
            }
        }
        // Starting with Strings.get(202) expands the first history row, since rebuildItems gives
        // the current day that same label.
        if (mode == 0) {
            expandedLabel = Strings.get(202);
        } else {
            expandedLabel = "";
        }
        stateChanged = true;
        layoutChanged = true;
    }

    /**
     * Adds one entry row at yPos and moves yPos down by its height. A null entry, or one with an
     * empty value, gives a row with empty text and the default favIcon.
     */
    private void addEntryRow(Entry entry, int xOffset, boolean expanded) {
        this.xOffset = xOffset;
        boolean hasFeed = false;
        String label = "";
        String url = "";
        String hint = "";
        Image icon = null;
        itemHeight = 0;
        byte entryKind = 0;
        byte entryFlags = 0;
        if (entry != null && entry.value != null && !"".equals(entry.value)) {
            entryFlags = entry.flags;
            if (entry.name != null) {
                label = entry.name;
            }
            if (entry.value != null) {
                url = entry.value;
            }
            if (entry.label != null) {
                hint = entry.label;
            }
            entryKind = entry.kind;
            if (entry.data != null) {
                icon = ImageItem.loadImageFromBytes(entry.data);
            }
        }
        // Entries without stored image bytes, or whose bytes give no image, use the canvas
        // favIcon.
        if (icon == null) {
            icon = THJava.instance.getCanvas().favIcon;
        }
        // Only feed rows get the rss icon and the reserved space on the right.
        if ((mode == 0 || mode == 2) && entry.kind == 1) {
            hasFeed = true;
        } else if (mode == 1 && findEntryByKey(url, ProtocolHandler.store.feedItems, 0) != null) {
            hasFeed = true;
        }
        // Row height is the tallest of the icon, the rss icon (feed rows only) and the text row,
        // plus 2; for example a 16-pixel icon with a 14-pixel row gives 18.
        int h = hasFeed ? Math.max(THJava.instance.getCanvas().rssIcon.getHeight(), rowHeight) : rowHeight;
        itemHeight = Math.max(icon.getHeight(), h) + 2;
        if (mode != 2 || mode == 2) {
            // In mode 2 with expanded set the indent is doubled; every other call keeps the given
            // offset.
            this.xOffset = xOffset + ((mode == 2 && expanded ? xOffset : 0));
            ColorSwitch white = new ColorSwitch(0xffffff);
            owner.addChild(white);
            Shape rowBackground = new Shape(0, yPos, THJava.instance.getCanvas().canvasWidth, itemHeight, owner);
            owner.addChild(rowBackground);
            // Width from the indent to the right edge of the canvas; a feed row then gives up the
            // rss icon width plus 6 pixels on the right.
            contentWidth = THJava.instance.getCanvas().canvasWidth - this.xOffset;
            int padding = 0;
            if (hasFeed) {
                if (mode == 1) {
                    // Mode 1 reserves two '9' digit widths before the rss icon, where the entry
                    // kind number is drawn.
                    padding = ProtocolHandler.currentLayout.charWidth('9') << 1;
                }
                // gives room for rss icon, if displayed for page
                if (THJava.instance.getCanvas().rssIcon != null) {
                    contentWidth -= THJava.instance.getCanvas().rssIcon.getWidth() + 6;
                }
            }
            // The row text is 2 pixels narrower than contentWidth and also excludes the mode 1
            // padding; it is added both as a child and as a selectable so it can take focus.
            LabelItem entryItem = new LabelItem(this.xOffset, yPos, contentWidth - 2 - padding, itemHeight, this, owner, url, label, icon, hasFeed, false);
            entryItem.state = 1;
            entryItem.setFont(sizeLevel, false);
            entryItem.clickListener = this;
            entryItem.hint = hint;
            // Style 5 sends the row through the style 5 branch of onClick.
            if (entryFlags == 2) {
                entryItem.style = 5;
                entryItem.setColor(PageStore.favoriteColor);
            }
            owner.addChild(entryItem);
            owner.addSelectable(entryItem);
            // Moving xOffset to the right end of the text places the kind number and the rss icon
            // after it.
            this.xOffset += contentWidth;
            if (hasFeed && THJava.instance.getCanvas().rssIcon != null) {
                // the feeds panel shows the entry kind in black before the rss icon
                if (mode == 1) {
                    ColorSwitch black = new ColorSwitch(0);
                    owner.addChild(black);
                    // The kind number starts padding pixels before the rss icon, inside the width
                    // reserved above.
                    TextRun frame = new TextRun(this.xOffset - padding, yPos + ProtocolHandler.currentLayout.getAscent(), TextFont.encode(Integer.toString(entryKind)), owner, (byte) (0));
                    owner.addChild(frame);
                }
                // The subtraction binds before the shift, so the icon is centred on the text row:
                // with a row of 14 and an icon of 10 it sits 2 pixels down.
                ImageItem rssIcon = new ImageItem(this.xOffset, yPos + (rowHeight - THJava.instance.getCanvas().rssIcon.getHeight() >> 1), new ImageData(THJava.instance.getCanvas().rssIcon, 0L), owner);
                rssIcon.state = 0;
                owner.addChild(rssIcon);
            }
            yPos += itemHeight;
        }
    }

    /**
     * Discards this panel's items from firstIndex onward, including their selectable entries, then
     * lays out the rows for the mode below the header. A two-line separator, a button with
     * Strings.get(116) and a closing separator are always added last. Ends by rebuilding the
     * current page and starting a fresh focus search from nothing focused.
     */
    final void rebuildItems() {
        int sizeBefore = owner.children.size();
        // Selectables are removed before the children vector is truncated, because the loop reads
        // the items from children.
        for (int item = firstIndex; item < sizeBefore; item++) {
            owner.selectables.removeElement(owner.children.elementAt(item));
        }

        if (firstIndex < sizeBefore) {
            owner.children.setSize(firstIndex);
        }
        xOffset = 0;
        // Rows start 3 pixels below the header and 6 pixels in from the left.
        yPos = bottom + 1;
        rowHeight = ProtocolHandler.getLayoutSize(sizeLevel);
        xOffset += 6;
        yPos += 2;
        itemHeight = 0;
        int startX = xOffset;
        
        // Favourites show an optional title row in the larger layout size, then each entry with
        // flags 0 or 2 whose label is null or empty.
        if (mode == 2){
            // display favorite title
            if (PageStore.favoriteTitle.length() > 0){
                int titleRow = ProtocolHandler.getLayoutSize(ProtocolHandler.layoutSizes[1]);
                contentWidth = THJava.instance.getCanvas().canvasWidth - xOffset;
                LabelItem titleItem = new LabelItem(xOffset, yPos, contentWidth - 2, titleRow, this, owner, "", PageStore.favoriteTitle, null, false, false);
                titleItem.setFont(ProtocolHandler.layoutSizes[1], Settings.textSize > 2);
                titleItem.setColor(PageStore.favoriteColor);
                titleItem.style = 6;
                owner.addChild(titleItem);
                yPos += titleRow;
            }
            int favoriteCount = ProtocolHandler.store.favoriteItems.size();
            for (int i = 0; i < favoriteCount; i++) {
                Entry entry = (Entry) ProtocolHandler.store.favoriteItems.elementAt(i);
                if (entry != null && (entry.flags == 0 || entry.flags == 2)) {
                    if (entry.label == null || entry.label != null && "".equals(entry.label)) {
                        addEntryRow(entry, startX, false);
                    }
                }
            }
        } else {
            int rowStart = xOffset;
            int dow = 0;
            // DAY_OF_WEEK runs from 1 for Sunday, so dow is 0 for Sunday up to 6 for Saturday and
            // can index dayLabelIds.
            if (mode == 0) {
                Calendar tempCal = setCalendarTime(calendar, GraphicsUtil.currentTimeMillis());
                dow = tempCal.get(Calendar.DAY_OF_WEEK) - 1;
            } else {
                dow = 0;
            }
            int today = dow;
            String dayLabel = "";
            Vector rowEntries = null;
            boolean rowExpanded = false;
            int countWidth = 0;
            // The loop runs lastDay + 1 times: six day rows in mode 0, a single pass in mode 1.
            int lastDay = mode == 0 ? 5 : 0;
            if (dow >= 0 || mode != 0) {
                long timestamp = GraphicsUtil.currentTimeMillis();

                // For example on a Wednesday dow starts at 3: the rows are labelled
                // Strings.get(202), then dayLabelIds[2], [1], [0], [6], and the sixth row takes
                // Strings.get(203); timestamp moves one day earlier for each row.
                for (int day = 0; day <= lastDay; day++) {
                    xOffset = rowStart;
                    if (mode == 0) {
                        if (dow == today) {
                            dayLabel = Strings.get(202);
                        } else {
                            dayLabel = Strings.get(dayLabelIds[dow]);
                        }
                        if (day == lastDay){
                            dayLabel = Strings.get(203);
                        }
                    }
                    if (mode == 0) {
                        // the last row also collects every older entry
                        boolean includeOlder = day == lastDay;
                        // Each day row filters the whole history again, keeping entries whose
                        // calendar date equals the row's date.
                        long refDate = timestamp;
                        Vector filtered = new Vector();
                        if (ProtocolHandler.store.historyItems != null && ProtocolHandler.store.historyItems.size() > 0) {
                            int size = ProtocolHandler.store.historyItems.size();
                            // The row's year, month and day are copied into ints, so later calls
                            // that change the calendars do not alter them.
                            Calendar origCal = setCalendarTime(GraphicsUtil.sharedCalendar, refDate);
                            int origYear = origCal.get(Calendar.YEAR);
                            int origMonth = origCal.get(Calendar.MONTH);
                            int origDay = origCal.get(Calendar.DAY_OF_MONTH);

                            for (int si = 0; si < size; si++) {
                                Calendar histCal = setCalendarTime(calendar, ((Entry) ProtocolHandler.store.historyItems.elementAt(si)).timestamp);
                                int histYear = histCal.get(Calendar.YEAR);
                                int histMonth = histCal.get(Calendar.MONTH);
                                int histDay = histCal.get(Calendar.DAY_OF_MONTH);
                                // Dates are compared field by field as year, then month, then day;
                                // with includeOlder, entries from before the row's date also pass.
                                if (histYear == origYear && histMonth == origMonth && histDay == origDay || includeOlder && (origYear > histYear || origYear == histYear && origMonth > histMonth || origYear == histYear && origMonth == histMonth && origDay > histDay)) {
                                    filtered.addElement(ProtocolHandler.store.historyItems.elementAt(si));
                                }
                            }
                        }
                        rowEntries = filtered;
                    } else if (mode == 1) {
                        rowEntries = ProtocolHandler.store.feedItems;
                    }
                    // In mode 1 the whole feed list is shown in one pass with no day header;
                    // rowExpanded stays false there.
                    int entryCount = rowEntries != null ? rowEntries.size() : 0;
                    if (mode == 0) {
                        // A day row is expanded only when its label equals expandedLabel; an empty
                        // or null expandedLabel collapses every row.
                        if (mode == 0 && (expandedLabel == null || "".equals(expandedLabel) || !dayLabel.equals(expandedLabel))) {
                            rowExpanded = false;
                        } else {
                            rowExpanded = true;
                        }

                        ColorSwitch rowColor = new ColorSwitch(0xffffff);
                        owner.addChild(rowColor);
                        Shape rowBackground = new Shape(0, yPos, THJava.instance.getCanvas().canvasWidth, rowHeight, owner);
                        owner.addChild(rowBackground);
                        if (mode != 2) {
                            // The width of the entry count in the small layout sets how far the
                            // day label moves right; an empty day only moves it 2 pixels.
                            countWidth = ProtocolHandler.smallLayout.stringWidth(TextFont.encode(new StringBuffer().append("").append(entryCount).toString()));
                        }

                        if (mode != 2) {
                            if (entryCount > 0) {
                                LabelItem countLabel = new LabelItem(xOffset + 4, yPos, countWidth + 4, rowHeight, this, owner, "", new StringBuffer().append("").append(entryCount).toString(), null, false, false);
                                countLabel.state = 0;
                                countLabel.setFont(sizeLevel, false);
                                owner.addChild(countLabel);
                                xOffset += countWidth + 6;
                            } else {
                                xOffset += 2;
                            }
                        }

                        // The day row is a selectable whose tooltip holds the day label, which
                        // onClick compares with expandedLabel.
                        LabelItem dayItem = new LabelItem(xOffset + (mode == 2 ? 0 : 2), yPos, THJava.instance.getCanvas().canvasWidth - xOffset - 8, rowHeight, this, owner, "", mode == 0 ? dayLabel : null, mode == 2 ? THJava.instance.getCanvas().folderIcon : null, false, true);
                        dayItem.state = 1;
                        dayItem.tooltip = dayLabel;
                        dayItem.setFont(sizeLevel, false);
                        dayItem.clickListener = this;
                        owner.addChild(dayItem);
                        owner.addSelectable(dayItem);
                        yPos += rowHeight + 2;
                    }

                    // History entries are listed only under the expanded day row and only when
                    // that day has entries; feed rows are always listed.
                    if (mode == 1 || mode == 2 || (mode == 0 || mode == 2) && rowExpanded && entryCount > 0) {
                        int idxOffset = xOffset;
                        for (int i = 0; i < entryCount; i++) {
                            Entry entry = (Entry) rowEntries.elementAt(i);
                            addEntryRow(entry, idxOffset, rowExpanded);
                        }
                    }

                    if (mode == 0) {
                        // step back one day
                        dow = (dow + 6) % 7;
                        timestamp -= 86400000L;
                    }
                }
            }
        }
        // Two-line separators around the new button; its style 2 opens the new entry form in
        // onClick.
        ColorSwitch darkGray = new ColorSwitch(0x808080);
        ColorSwitch lightGray = new ColorSwitch(0xc0c0c0);
        owner.addChild(darkGray);
        Shape topLine = new Shape(0, yPos + 4, THJava.instance.getCanvas().canvasWidth, 1, owner);
        owner.addChild(topLine);
        owner.addChild(lightGray);
        Shape topShade = new Shape(0, yPos + 5, THJava.instance.getCanvas().canvasWidth, 1, owner);
        owner.addChild(topShade);
        yPos += 6;
        // Style 2 and this listener make a click on the button open the send form in onClick.
        LabelItem newButton = new LabelItem(startX + 2, yPos + 4, THJava.instance.getCanvas().canvasWidth - (startX + 6), rowHeight, this, owner, "", Strings.get(116), THJava.instance.getCanvas().tabFrame, false, false);
        newButton.state = 1;
        newButton.setFont(sizeLevel, false);
        newButton.style = 2;
        newButton.clickListener = this;
        owner.addChild(newButton);
        owner.addSelectable(newButton);
        yPos += newButton.getHeight() + 8;
        owner.addChild(darkGray);
        Shape bottomLine = new Shape(0, yPos, THJava.instance.getCanvas().canvasWidth, 1, owner);
        owner.addChild(bottomLine);
        owner.addChild(lightGray);
        Shape bottomShade = new Shape(0, yPos + 1, THJava.instance.getCanvas().canvasWidth, 1, owner);
        owner.addChild(bottomShade);
        yPos += 2;
        // The page is rebuilt after all items are added; focus is then cleared so findFocusItem
        // picks from the new list.
        ProtocolHandler.currentPage.rebuild();
        ReaderCanvas.focusedItem = null;
        ReaderCanvas.focusState = 0;
        THJava.instance.getCanvas().findFocusItem(0);
    }

    /**
     * Draws the tab header: a gradient that is lighter when selected, the mode's title centred in
     * black or white, and a 2-pixel line under it across the canvas.
     */
    final void onLayout() {
        // Header coordinates are stored relative to the owner, so its scroll offsets are
        // subtracted to get screen positions.
        int x = left - owner.getOffsetX();
        int y = top - owner.getOffsetY();
        TextFont font;
        if (THJava.instance.getCanvas().canvasWidth > 150) {
            font = ProtocolHandler.largeLayout;
        } else {
            font = ProtocolHandler.smallLayout;
        }
        // The clip and the colour are saved so that drawing here leaves both as the caller had
        // them.
        ProtocolHandler.saveGraphicsClip();
        int colour = ProtocolHandler.graphics.getColor();
        ProtocolHandler.graphics.clipRect(x, y, getWidth(), getHeight());
        if (selected) {
            GraphicsUtil.fillGradient(ProtocolHandler.graphics, x, y, getWidth(), getHeight(), 0x148fc2, 0xd6e4f2, 1, 1, 0);
        } else {
            GraphicsUtil.fillGradient(ProtocolHandler.graphics, x, y, getWidth(), getHeight(), 0x098cc0, 0x3c4045, 1, 1, 0);
        }
        // Font clip margins are added so glyphs that reach above or below the text box are not
        // cut; the panel's clip is put back first, as clipRect can only narrow the clip.
        ProtocolHandler.restoreGraphicsClip();
        ProtocolHandler.graphics.clipRect(x, y - font.clipTop, getWidth(), getHeight() + font.clipBottom);
        if (selected) {
            ProtocolHandler.graphics.setColor(0);
        } else {
            ProtocolHandler.graphics.setColor(0xffffff);
        }
        // Only modes 0, 1 and 2 get a title; any other mode draws "NONE".
        String text = "NONE";
        if (mode == 0) {
            text = Strings.get(80);
        } else if (mode == 2) {
            text = Strings.get(30);
        } else if (mode == 1) {
            text = Strings.get(110);
        }
        // The title is shortened to the header width before being measured, so the centring below
        // never gives a negative margin.
        text = GraphicsUtil.truncate(text, getWidth(), font, -1);
        int size = font.stringWidth(TextFont.encode(text));
        // Subtraction binds before the shifts: the text is centred horizontally, and its baseline
        // is placed so the ascent-descent box sits centred vertically in the header.
        font.draw(ProtocolHandler.graphics, text, x + (getWidth() - size >> 1), y + font.getAscent() + (getHeight() - (font.getAscent() - font.getDescent()) >> 1));
        ProtocolHandler.restoreGraphicsClip();
        ProtocolHandler.graphics.setColor(0xd6e4f2);
        // Drawn after the clip is restored, as it lies below the header box.
        ProtocolHandler.graphics.fillRect(0, y + getHeight(), THJava.instance.getCanvas().canvasWidth, 2);
        ProtocolHandler.graphics.setColor(colour);
    }

    /**
     * Matches entries with flags 0 or 2 whose label equals label and whose name equals name; a
     * null list or an empty name gives null.
     */
    static Entry findEntry(Vector entryList, String name, String label) {
        if (entryList == null || name == null || "".equals(name)) {
            return null;
        }
        Entry entry = null;
        int size = entryList.size();
        // Entries are checked in list order and the first that matches is returned.
        for (int i = 0; i < size; i++) {
            entry = (Entry) entryList.elementAt(i);
            if (entry.label != null) {
                if (entry.flags == 0 || 2 == entry.flags) {
                    if (label.equals(entry.label)) {
                        if (entry.name.equals(name)) {
                            return entry;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Only entries whose flags equal the given flags are considered. Flags 0 and 2 match on value, flags 1
     * matches on name, any other flags never match; null entries are skipped.
     */
    static Entry findEntryByKey(String key, Vector entryList, int flags) {
        if (key == null || "".equals(key)) {
            return null;
        }
        if (entryList == null || entryList.size() <= 0) {
            return null;
        }
        Entry entry = null;
        int size = entryList.size();
        // The first matching entry in list order wins; entries are compared only on the field
        // their flags select.
        for (int i = 0; i < size; i++) {
            entry = (Entry) entryList.elementAt(i);
            if (entry == null) {
                continue;
            }
            if (flags != entry.flags) {
                continue;
            }
            if (entry.flags == 0 || entry.flags == 2) {
                if (entry.value == null || "".equals(entry.value)) {
                    continue;
                }
                if (entry.value.equals(key)) {
                    return entry;
                }
                continue;
            }
            if (entry.flags != 1) {
                continue;
            }
            if (entry.name == null || "".equals(entry.name)) {
                continue;
            }
            if (entry.name.equals(key)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Loads a millisecond time into cal through the shared scratchDate and returns the same
     * Calendar, so callers can read its fields directly.
     */
    private static Calendar setCalendarTime(Calendar cal, long l) {
        scratchDate.setTime(l);
        cal.setTime(scratchDate);
        return cal;
    }

    /**
     * Always returns false. Selecting deselects the previous panel and redraws it at once;
     * ProtocolHandler.lastTab is set even when this panel was already selected.
     */
    final boolean handleTap(int x, int y) {
        boolean bool = false;
        // A tap outside the header does nothing; a tap on the header that is already selected only
        // updates lastTab.
        if (containsPoint(x, y)) {
            // select this panel and deselect the previous one
            if (!selected) {
                selected = true;
                if (activePanel != null) {
                    activePanel.selected = false;
                    activePanel.onLayout();
                }
                activePanel = this;

                THJava.instance.getCanvas().focusItemAt(activePanel, getWidth() >> 1, getHeight() >> 1);

                // Reselecting the history tab always expands the current day's row again.
                if (mode == 0) {
                    expandedLabel = Strings.get(202);
                }
                ReaderCanvas.focusedItem = activePanel;
                layoutChanged = true;
                stateChanged = true;
            }
            ProtocolHandler.lastTab = mode;
        }
        return bool;
    }

    // handling option menu events for Panels
    public static void handleMenuCommand(int cmd) {
        // Commands: 0 removes one entry and 1 removes all non-flag-2 entries from the active
        // panel's list; 2 and 3 add to the favourites and 4 and 5 to the feeds, with 2 and 4
        // replacing an existing match.
        boolean changed = false;
        Entry match = null;
        Vector entries = null;

        // The list for the remove commands depends on the active tab: mode 1 feeds, mode 2
        // favourites, anything else history.
        if (cmd == 0 || cmd == 1) {
            if (activePanel == null) {
                return;
            }

            if (activePanel.mode == 1) {
                entries = ProtocolHandler.store.feedItems;
            } else {
                if (activePanel.mode == 2) {
                    entries = ProtocolHandler.store.favoriteItems;
                } else {
                    entries = ProtocolHandler.store.historyItems;
                }
            }
        }

        if (cmd == 1) {
            // The loop runs backwards so each removal shifts only indices already visited; for
            // example [flags 0, flags 2, flags 0] becomes [flags 2].
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (((Entry) entries.elementAt(i)).flags != 2) {
                    entries.removeElementAt(i);
                }
            }
            if (activePanel.mode == 2) {
                PageStore.favoritesDirty = true;
            }
            changed = true;
        } else if (cmd == 0) {
            // In the favourites only rows with a non-empty url can be removed; favourites are
            // matched by the row text and hint, other lists by url.
            if (LabelItem.current != null && (activePanel.mode != 2 || activePanel.mode == 2 && !"".equals(LabelItem.current.url))) {
                if (activePanel.mode == 2) {
                    match = findEntry(entries, LabelItem.current.text, LabelItem.current.hint);
                } else {
                    match = findEntryByKey(LabelItem.current.url, entries, 0);
                    // A feed the server reports as not reading (tag 70) and a feed's page in the
                    // history have flags 1, and are found by the name the row shows.
                    if (match == null) {
                        match = findEntryByKey(LabelItem.current.text, entries, 1);
                    }
                }

                if (match != null) {
                    entries.removeElement(match);
                }
                // The change is recorded even when no entry matched, so the rows are still
                // rebuilt.
                changed = true;
            }
        } else if (cmd == 3 || cmd == 2 || cmd == 4 || cmd == 5) {
            if (cmd == 4 || cmd == 5) {
                entries = ProtocolHandler.store.feedItems;
            } else {
                entries = ProtocolHandler.store.favoriteItems;
            }

            if (entries == null) {
                return;
            }

            int matchIndex = -1;
            // A copy of EntryEditor.selectedRecord is stored, so later edits to the record do not
            // change the list.
            Entry newEntry = EntryEditor.selectedRecord.copy();
            // A favourite added while the subscribe button exists and whose value is the current
            // page's url gets kind 1, which addEntryRow shows with the rss icon.
            if ((cmd == 2 || cmd == 3) && THJava.subscribeButton != null && ProtocolHandler.currentPage.getUrl().equals(newEntry.value)) {
                newEntry.kind = 1;
            }

            // Command 2 matches by name and the last page title, command 4 by url among entries
            // with flags 0.
            if (cmd == 2 || cmd == 4) {
                if (cmd == 2) {
                    match = findEntry(entries, newEntry.name, PageStore.lastPageTitle);
                } else {
                    match = findEntryByKey(newEntry.value, entries, 0);
                }

                if (match != null) {
                    matchIndex = entries.indexOf(match);
                }

                // When nothing matched, match is null and Vector.removeElement changes nothing.
                entries.removeElement(match);
            }

            // At 500 or more entries the first (oldest) one is dropped first, so a full list stays
            // at 500 after the add.
            if (entries.size() >= 500) {
                entries.removeElementAt(0);
            }

            // A replaced favourite keeps its old position; a replaced feed and any new entry go to
            // the end.
            if (cmd == 2 && matchIndex >= 0) {
                entries.insertElementAt(newEntry, matchIndex);
            } else {
                entries.addElement(newEntry);
            }

            if (cmd == 2 || cmd == 3) {
                PageStore.favoritesDirty = true;
            } else {
                PageStore.feedsDirty = true;
            }
            changed = true;
        }
        if (changed) {
            // Removing feeds is also reported to the server: RR with the removed feed's value, or
            // RD when all were cleared.
            if (cmd == 0 || cmd == 1) {
                if (activePanel.mode == 1) {
                    PageStore.feedsDirty = true;
                    if (match != null) {
                        THJava.sendPageDefault("<RR " + match.value + " >\r\n");
                    } else if (cmd == 1) {
                        THJava.sendPageDefault("<RD>\r\n");
                    }
                    // When the removed feed is the current page, or all feeds were cleared, the
                    // subscribe button goes back to text Strings.get(204) and state 3.
                    if (THJava.subscribeButton != null) {
                        if (match != null) {
                            if (ProtocolHandler.currentPage.getUrl().equals(match.value)) {
                                THJava.subscribeButton.text = TextFont.encode(Strings.get(204));
                                THJava.subscribeButton.state = 3;
                            }
                        } else if (cmd == 1) {
                            THJava.subscribeButton.text = TextFont.encode(Strings.get(204));
                            THJava.subscribeButton.state = 3;
                        }
                    }

                } else {
                    if (activePanel.mode == 2) {
                        PageStore.favoritesDirty = true;
                    } else {
                        PageStore.historyDirty = true;
                    }
                }
            }
            layoutChanged = true;
            stateChanged = true;
            THJava.instance.getCanvas().repaint();
        }
        // Checked after every command, so favourites marked dirty by any path are flushed here.
        if (PageStore.favoritesDirty) {
            ProtocolHandler.store.flushFavorites();
        }

    }

    /**
     * Dispatches a row click by the row's style: 1 toggles a history day, 2 opens the send form, 0
     * and 5 request the row's url.
     */
    public final void onClick(Region clicked) {
        if (clicked instanceof LabelItem) {
            LabelItem li = (LabelItem) clicked;
            Category panel = li.category;
            int style = li.style;

            // Only history day rows react; a click on another day switches the expanded row to
            // that day.
            if (style == 1) {
                if (panel == null) {
                    return;
                }
                if (panel.mode != 0) {
                    return;
                }
                // The tooltip carries the row's date label; clicking the expanded row again clears
                // expandedLabel and collapses it.
                String clickedText = li.tooltip;
                if (clickedText != null && !"".equals(clickedText)) {
                    if (panel.expandedLabel != null) {
                        if (panel.expandedLabel.equals(clickedText)) {
                            panel.expandedLabel = "";
                        } else {
                            panel.expandedLabel = clickedText;
                        }
                        layoutChanged = true;
                        stateChanged = true;
                    }
                }

            } else if (style == 2) {
                // The form title is how commandAction recognises this form, and the field order
                // here is the order it reads them back.
                Form form = new Form(Strings.get(116));
                TextField field = new TextField(Strings.get(205), Settings.userEmail, 128, TextField.EMAILADDR);
                form.append(field);
                field = new TextField(Strings.get(206), "", 128, TextField.EMAILADDR);
                form.append(field);
                if (THJava.hasWirelessMessaging) {
                    field = new TextField(Strings.get(207), "", 128, TextField.PHONENUMBER);
                    form.append(field);
                }
                field = new TextField(Strings.get(208), "", 256, TextField.ANY);
                form.append(field);
                // Both commands are handled by commandAction on this panel.
                form.addCommand(new Command(Strings.get(128), Command.OK, 1));
                form.addCommand(THJava.cmdCancel);
                form.setCommandListener(this);
                form.append(new Spacer(100, 100));
                ReaderCanvas.showScreen(form);
            } else if (style == 0 || style == 5) {
                if (li.url == null) {
                    return;
                }
                // Connection.busy is checked and then set before the request is sent, so a second
                // click is ignored while one is pending.
                if (Connection.busy) {
                    return;
                }
                Connection.busy = true;

                // Disabled rows and rows outside the feeds panel request the url plainly, or with
                // the SID prefix for style 5; enabled feed rows send the nr prefix instead.
                if (!li.enabled || panel.mode != 1) {
                    if (style == 5) {
                        Entry favorite = findEntryByKey(li.url, ProtocolHandler.store.favoriteItems, 2);
                        // Style 5 rows are favourites with flags 2; their server id is sent along, 0
                        // when no such favourite matches the title.
                        THJava.sendPageWithPrefix("<SID 0 " + (favorite != null ? favorite.serverId : 0) + ">\r\n" + Connection.wrapUrl(li.url), 0);
                    } else {
                        THJava.sendPageWithPrefix(Connection.wrapUrl(li.url), 0);
                    }
                } else if (panel.mode == 1) {
                    THJava.sendPageWithPrefix("<nr>\r\n" + Connection.wrapUrl(li.url), 0);
                }
            }
        }

    }

    private static boolean isValidEmail(String s) {
        int i = s.lastIndexOf('@');
        if (i == -1) {
            return false;
        }
        if (s.indexOf('@') != i) {
            return false;
        }
        if (s.lastIndexOf('.') < i) {
            return false;
        }
        return true;
    }

    /**
     * Handles the OK and cancel commands of the send form; other screens are ignored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // The form is recognised only by its title matching Strings.get(116), the title onClick
        // gave it.
        if (displayable instanceof Form && displayable.getTitle().equals(Strings.get(116))) {
            if (command.getCommandType() == Command.OK) {
                int i = 0;
                // Fields are read back by position in the order onClick appended them: senderEmail,
                // friendEmail, phone only when wireless messaging is present, then note, so the index
                // advances past phone only in that case.
                String senderEmail = ((TextField) ((Form) displayable).get(i++)).getString();
                String friendEmail = ((TextField) ((Form) displayable).get(i++)).getString();
                String phone = "";
                if (THJava.hasWirelessMessaging) {
                    phone = ((TextField) ((Form) displayable).get(i++)).getString();
                }
                String note = ((TextField) ((Form) displayable).get(i)).getString();
                // The sender address is stored before validation, so it is kept even when an error
                // is shown.
                Settings.userEmail = senderEmail;
                String error = null;
                // The senderEmail must be longer than 3 characters and pass the address check; after that
                // either a valid friendEmail or a phone longer than 3 characters is required.
                if (senderEmail == null || senderEmail.length() <= 3 || !isValidEmail(senderEmail)) {
                    error = Strings.get(209) + senderEmail;
                } else {
                    if (friendEmail == null || friendEmail.length() <= 3 || !isValidEmail(friendEmail)) {
                        if (phone == null || phone.length() <= 3) {
                            error = Strings.get(210);
                        }
                    }
                }
                if (error != null) {
                    Alert alert = new Alert(Strings.get(58), error, null, AlertType.ERROR);
                    alert.setTimeout(3000);
                    ReaderCanvas.showScreen(alert);
                    return;
                }
                // Fields are encoded in the order friend, sender, phone, note, after the position
                // tag.
                THJava.sendPageDefault(ProtocolHandler.buildPositionTag() + "<SM " + GraphicsUtil.encodeField(friendEmail) + GraphicsUtil.encodeField(senderEmail) + GraphicsUtil.encodeField(phone) + GraphicsUtil.encodeField(note) + " >");
                if (THJava.hasWirelessMessaging && phone != null && phone.length() != 0) {
                    // The text message is sent on its own thread, so commandAction returns without
                    // waiting for it.
                    SmsSender sms = new SmsSender(phone, Strings.get(211));
                    new Thread(sms).start();
                }
            }
            // Both OK and cancel end here and return to the canvas with focus cleared; the error
            // path returned earlier and stays off the canvas.
            ReaderCanvas.focusState = 0;
            ReaderCanvas.focusedItem = null;
            ReaderCanvas.showScreen(THJava.instance.getCanvas());
            return;
        }
    }
}
