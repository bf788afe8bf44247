import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A pop-up menu: a column of MenuItem rows that grows upward from the soft-key bar, or, for a
 * submenu, opens beside the row that opened it. Rows sit at the index their caller gives; an
 * index left empty takes no room. Open submenus are chained through next; EventDispatcher shows
 * the menu, paints it and hands it the keys and taps.
 */
final class Menu extends Overlay
{
    // Height of one row; MenuItem draws the selection bar itemHeight - 4 high.
    static int itemHeight = SoftKeys.boldFont.getHeight() + 4;

    // The open submenu, painted over this menu.
    Menu next = null;

    // Font of the row texts when the menu draws with the page's own font; null draws them with
    // the soft-key bar's platform font.
    TextFont menuFont = null;

    // Which row the cursor is on; see Cursor.
    final Cursor cursorItem = new Cursor();

    private MenuItem[] rows;
    private char[] shortcuts;
    private int[] widths;
    private int slots = 0;          // one past the highest row index in use
    private boolean sub;            // true: top-left at the anchor, false: bottom-left
    private int anchorX;
    private int anchorY;
    private int leftX;              // a submenu that does not fit on the right ends here
    private int maxHeight = 0;      // 0: as high as the screen allows
    private int widest = 0;
    private int visible = 0;        // rows shown at once
    private int dragY = -1;         // -1: no press on this menu
    private boolean dragged = false;

    /**
     * The row cursor of a menu: initialIndex is the row the menu opens on, selectedIndex the row under the
     * cursor and topIndex the first row shown while the menu scrolls. All three are row indexes.
     */
    static final class Cursor
    {
        int initialIndex = 0;
        int selectedIndex = 0;
        int topIndex = 0;
    }

    /**
     * @param capacity rows expected; -1 when the menu grows as rows are added
     * @param x left edge
     * @param y the bottom edge the menu grows up from, or its top edge when sub is true
     * @param sub true for a menu that opens downward from (x, y), as submenus do beside their row
     */
    Menu(int capacity, int x, int y, boolean sub)
    {
        // A negative capacity starts with 8 rows. put grows the arrays whenever a higher index
        // arrives.
        if (capacity < 0) capacity = 8;
        rows = new MenuItem[capacity];
        shortcuts = new char[capacity];
        widths = new int[capacity];
        anchorX = leftX = x;
        anchorY = y;
        this.sub = sub;
    }

    // Adds a row with a shortcut character drawn in a box before its text.
    final MenuItem addEntry(int action, String label, char shortcut, int index, Menu subMenu)
    {
        int lead = ReaderCanvas.cellPadding;
        // The shortcut box is at least cellPadding wide, or the glyph width plus 2 when that is
        // wider.
        if (shortcut != ' ') lead = Math.max(lead, SoftKeys.boldFont.charWidth(shortcut) + 2);
        // Rows with a submenu reserve 12 px after the text instead of 4.
        return put(index, new MenuItem(action, label, shortcut, null, subMenu, null, false, 0),
                   label, shortcut, lead, subMenu != null ? 12 : 4);
    }

    final MenuItem addEntry(int action, String label, int index, Menu subMenu)
    {
        return addEntry(action, label, ' ', index, subMenu);
    }

    /**
     * Adds a row for a record: its name, its icon and, for a record of kind 1, the rss badge,
     * as the history list draws it.
     */
    final MenuItem addEntry(int action, Entry rec, int index)
    {
        boolean badge = rec.kind == 1;
        int tail = 4;
        if (badge && THJava.instance.getCanvas().rssIcon != null)
            tail += THJava.instance.getCanvas().rssIcon.getWidth() + 6;
        // The lead is at least itemHeight, a square's worth of room before the name.
        return put(index, new MenuItem(action, rec.name, ' ', rec, null, null, badge, 1),
                   rec.name, ' ', Math.max(ReaderCanvas.cellPadding, itemHeight), tail);
    }

    /**
     * Adds a row with an icon that lists the page's feeds: that list is command 138.
     */
    final MenuItem addEntry(String label, int index, Image icon)
    {
        int lead = icon != null ? icon.getWidth() : ReaderCanvas.cellPadding;
        return put(index, new MenuItem(138, label, ' ', null, null, icon, false, 0),
                   label, ' ', lead, 4);
    }

    private MenuItem put(int index, MenuItem row, String label, char shortcut, int lead, int tail)
    {
        if (index >= rows.length) {
            // Grows to double the length, or to just past index if that is larger: from 8, index 9
            // gives 16 and index 20 gives 21.
            int size = Math.max(index + 1, rows.length << 1);
            MenuItem[] r = new MenuItem[size];
            char[] s = new char[size];
            int[] w = new int[size];
            System.arraycopy(rows, 0, r, 0, rows.length);
            System.arraycopy(shortcuts, 0, s, 0, rows.length);
            System.arraycopy(widths, 0, w, 0, rows.length);
            rows = r;
            shortcuts = s;
            widths = w;
        }
        rows[index] = row;
        shortcuts[index] = shortcut;
        // Text starts after 1 + 2 pixels and the icon or shortcut box, as MenuItem draws it.
        widths[index] = 3 + lead + SoftKeys.plainFont.stringWidth(label == null ? "" : label) + tail;
        if (index >= slots) slots = index + 1;
        return row;
    }

    final void setMaxHeight(int height)
    {
        maxHeight = height;
    }

    /**
     * Row height and the width of the widest row.
     */
    final void measure()
    {
        // itemHeight is static, so every menu picks up a font change here.
        itemHeight = SoftKeys.boldFont.getHeight() + 4;
        widest = 0;
        for (int i = 0; i < slots; i++) {
            if (rows[i] != null) widest = Math.max(widest, widths[i]);
        }
    }

    /**
     * Places the menu on screen from the measures: a top-level menu sits on its anchor and grows
     * up, a submenu hangs from its anchor; both are moved to stay on screen, and a menu taller
     * than its room (or its maximum height) shows only the rows that fit and scrolls.
     */
    final void prepare()
    {
        int count = count();
        int screenWidth = THJava.instance.getCanvas().getCanvasWidth();
        // A submenu may use all the height above the soft-key bar. A top-level menu may use only
        // the height above its anchor.
        int room = sub ? SoftKeys.barTop : anchorY;
        if (maxHeight > 0) room = Math.min(room, maxHeight);
        // Two pixels go to the border: room 200 with 20 px rows shows 9 rows.
        visible = Math.max(0, Math.min(count, (room - 2) / itemHeight));
        // At least one row shows, even when the room is smaller than a row.
        if (visible == 0 && count > 0) visible = 1;
        int w = widest + 2;
        if (visible < count) w += 6;            // scroll strip
        w = Math.min(w, screenWidth);
        int h = visible * itemHeight + 2;
        int x = anchorX;
        // A submenu that overflows the right edge flips to end at its parent's left side when that
        // fits. Otherwise the menu is pushed against the right edge.
        if (x + w > screenWidth) x = (sub && leftX - w >= 0) ? leftX - w : screenWidth - w;
        x = Math.max(x, 0);
        int y;
        if (sub) {
            // Moved up so its bottom stays above the soft-key bar.
            y = Math.min(anchorY, SoftKeys.barTop - h);
        } else {
            y = anchorY - h;
        }
        y = Math.max(y, 0);
        setBounds(x, y, w, h);

        if (count > 0) {
            // The cursor never rests on an empty index.
            int p = Math.min(pos(cursorItem.selectedIndex), count - 1);
            // pos of an empty index counts the rows before it, so the cursor moves to the next
            // row, or to the last row when none follows.
            cursorItem.selectedIndex = at(p);
            reveal();
        }
    }

    /**
     * Finishes a menu whose rows are all added: the row arrays shrink to the rows used, and the
     * menu is measured and placed.
     */
    final void build()
    {
        // Later put calls grow the arrays again, so rows can still be added after build.
        if (slots < rows.length) {
            MenuItem[] r = new MenuItem[slots];
            char[] s = new char[slots];
            int[] w = new int[slots];
            System.arraycopy(rows, 0, r, 0, slots);
            System.arraycopy(shortcuts, 0, s, 0, slots);
            System.arraycopy(widths, 0, w, 0, slots);
            rows = r;
            shortcuts = s;
            widths = w;
        }
        measure();
        prepare();
    }

    // The menu opens with the cursor on this row.
    final void setSelected(int index)
    {
        cursorItem.initialIndex = index;
        select(cursorItem, index);
    }

    /**
     * Puts the cursor on the given row (the first row when that index holds none) and scrolls it
     * into view.
     */
    final void select(Cursor cursor, int index)
    {
        // On an empty menu at(0) is -1, so the cursor then holds -1.
        if (index < 0 || index >= slots || rows[index] == null) index = at(0);
        cursor.selectedIndex = index;
        reveal();
    }

    final void paint(Graphics g)
    {
        // Measured and placed on every paint, so rows added after build and moved anchors take
        // effect.
        measure();
        prepare();
        int count = count();
        int x = left;
        int y = top;
        int w = getWidth();
        int h = getHeight();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // Shadow strips on the right and bottom, then the white box and its border.
        g.setClip(x, y, w + 3, h + 3);
        g.setColor(0x008fb58b);
        g.fillRect(x + w, y + 3, 3, h);
        g.fillRect(x + 3, y + h, w, 3);
        g.setColor(0x00ffffff);
        g.fillRect(x, y, w, h);
        g.setColor(0x00148fc2);
        g.drawRect(x, y, w - 1, h - 1);

        int gap = visible < count ? 6 : 0;
        int areaWidth = w - 2 - gap;
        g.setClip(x + 1, y + 1, areaWidth, h - 2);
        g.setFont(SoftKeys.plainFont);
        // Each row has a band itemHeight high; the selection bar is centred in it.
        int rowY = y + 3;
        int selY = rowY;
        int p = pos(cursorItem.topIndex);
        for (int n = 0; n < visible; n++) {
            int i = at(p + n);
            if (i < 0) break;
            boolean isSel = i == cursorItem.selectedIndex;
            if (isSel) selY = rowY;
            rows[i].paint(x + 1, rowY, areaWidth, isSel, g, areaWidth);
            rowY += itemHeight;
        }

        if (gap > 0) {
            // Scroll strip: the thumb's size and place follow the rows shown.
            g.setClip(x + w - 1 - gap, y + 1, gap, h - 2);
            g.setColor(0x00d6e4f2);
            g.fillRect(x + w - 1 - gap, y + 1, gap, h - 2);
            g.setColor(0x00148fc2);
            // Thumb example: h = 102, 20 rows, 5 shown, first shown at place 10. The thumb starts
            // 50 px down and is 25 px long. It is never under 2 px.
            g.fillRect(x + w - gap, y + 1 + (h - 2) * p / count, gap - 2,
                       Math.max((h - 2) * visible / count, 2));
        }
        g.setClip(cx, cy, cw, ch);

        if (next != null) {
            // The open submenu hangs beside the selected row, overlapping this menu by 4 pixels.
            next.anchorX = x + w - 4;
            // The submenu's anchors are set only here, so it is placed from where its parent was
            // last painted.
            next.leftX = x + 4;
            next.anchorY = selY - 3;
        }
    }

    /**
     * Keys: up and down move the cursor (wrapping round), FIRE and right go to the row (which
     * opens its submenu or runs its command), left closes this submenu, and a shortcut character
     * runs its row, in this menu or in one of its submenus.
     */
    final boolean handleKey(int key)
    {
        int count = count();
        if (count == 0) return false;
        switch (key) {
            case Canvas.UP:
            case Canvas.DOWN: {
                int p = pos(cursorItem.selectedIndex) + (key == Canvas.UP ? -1 : 1);
                if (p < 0) p = count - 1;
                if (p >= count) p = 0;
                select(cursorItem, at(p));
                return true;
            }
            case Canvas.LEFT:
                // Only a submenu closes on LEFT. It drops the current menu's open submenu and
                // gives the focus back to that menu.
                if (this != EventDispatcher.current && EventDispatcher.current != null) {
                    EventDispatcher.current.next = null;
                    EventDispatcher.focused = EventDispatcher.current;
                    return true;
                }
                return false;
            case Canvas.RIGHT:
            case Canvas.FIRE: {
                int i = cursorItem.selectedIndex;
                if (i < 0 || i >= slots || rows[i] == null) return false;
                rows[i].handleKey(key);
                return true;
            }
            default:
                break;
        }
        // Only key codes in the char range can be shortcuts. Game keys and negative codes cannot.
        if (key <= 0 || key > 0xffff) return false;
        char c = (char)key;
        int i = find(c);
        if (i >= 0) {
            select(cursorItem, i);
            rows[i].handleKey(Canvas.FIRE);
            return true;
        }
        // Searches one level of submenus only, and skips rows there that open a further submenu.
        for (i = 0; i < slots; i++) {
            Menu m;
            if (rows[i] != null && (m = rows[i].subMenu) != null) {
                int j = m.find(c);
                if (j >= 0 && m.rows[j].subMenu == null) {
                    m.rows[j].handleKey(Canvas.FIRE);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A press puts the cursor on the row under it; a release runs that row, unless the pointer
     * was dragged to scroll. Points outside the menu are left to others.
     */
    final boolean dispatchPointer(int x, int y, boolean pressed)
    {
        if (!containsPoint(x, y)) return false;
        int i = rowAt(y);
        if (pressed) {
            dragY = y;
            dragged = false;
            if (i >= 0) select(cursorItem, i);
            return true;
        }
        boolean wasDragged = dragged;
        dragY = -1;
        dragged = false;
        // A release that ends a scroll drag runs no row.
        if (wasDragged) return true;
        EventDispatcher.focused = this;
        if (i >= 0) {
            select(cursorItem, i);
            rows[i].handleKey(Canvas.FIRE);
        }
        return true;
    }

    /**
     * Pointer drag: a menu that scrolls follows the pointer row by row; one that does not moves
     * the cursor to the row under the pointer.
     */
    final boolean dispatchDrag(int x, int y)
    {
        if (!containsPoint(x, y)) return false;
        int count = count();
        if (visible < count) {
            if (dragY < 0) dragY = y;
            // Whole rows only. The remainder stays in dragY through the subtraction below, so slow
            // drags add up. Moving the pointer up scrolls forward.
            int n = (dragY - y) / itemHeight;
            if (n != 0) {
                int p = pos(cursorItem.topIndex) + n;
                // Clamped so the last rows fill the menu and the top never goes before the first
                // row.
                p = Math.max(Math.min(p, count - visible), 0);
                cursorItem.topIndex = at(p);
                // The cursor stays on a row that is shown.
                int s = pos(cursorItem.selectedIndex);
                if (s < p) cursorItem.selectedIndex = at(p);
                else if (s >= p + visible) cursorItem.selectedIndex = at(p + visible - 1);
                dragY -= n * itemHeight;
                dragged = true;
            }
        } else {
            int i = rowAt(y);
            if (i >= 0) select(cursorItem, i);
        }
        THJava.instance.getCanvas().repaint();
        return true;
    }

    // Index of the row with this shortcut, or -1.
    private int find(char c)
    {
        if (c == ' ') return -1;
        for (int i = 0; i < slots; i++) {
            if (rows[i] != null && shortcuts[i] == c) return i;
        }
        return -1;
    }

    // Index of the row shown at screen height y, or -1 on the border.
    private int rowAt(int y)
    {
        int n = (y - top - 1) / itemHeight;
        // Division truncates toward zero, so y == top would give n = 0. The first test keeps that
        // border pixel from hitting the first row.
        if (y < top + 1 || n >= visible) return -1;
        return at(pos(cursorItem.topIndex) + n);
    }

    // Keeps the cursor row between the first row shown and the last.
    private void reveal()
    {
        if (visible <= 0) return;
        int p = pos(cursorItem.selectedIndex);
        int first = pos(cursorItem.topIndex);
        if (p < first) {
            cursorItem.topIndex = cursorItem.selectedIndex;
        } else if (p >= first + visible) {
            cursorItem.topIndex = at(p - visible + 1);
        } else if (first > count() - visible) {
            // When fewer rows follow topIndex than fit, topIndex moves back so no empty band shows
            // at the bottom.
            cursorItem.topIndex = at(count() - visible);
        }
    }

    private int count()
    {
        return pos(slots);
    }

    // Rows before the given index.
    private int pos(int index)
    {
        int n = 0;
        for (int i = 0; i < index && i < slots; i++) {
            if (rows[i] != null) n++;
        }
        return n;
    }

    // Index of the row at place p (counting from 0), or -1.
    private int at(int p)
    {
        if (p < 0) return -1;
        for (int i = 0; i < slots; i++) {
            // p counts down through non-empty rows. The row where it reaches 0 is returned.
            if (rows[i] != null && p-- == 0) return i;
        }
        return -1;
    }
}
