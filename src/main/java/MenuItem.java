/*
 * One row of a popup menu: paint draws it using fonts and metrics from SoftKeys, Menu and the
 * focused menu, and handleKey either opens its submenu or runs its action. Opening a submenu links
 * it as current.next and moves focus to it, leaving current as the parent, so EventDispatcher
 * paints both. Running an action first clears the menu through setCurrent(null), then handles
 * codes 35, 147 and 148 using target or listener, and finally passes the code to
 * THJava.handleCommand. Action 148 does anything only once listener has been assigned, which this
 * class never does.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 選單項目 — 包含標籤、快捷鍵、圖示、子選單、
// 目標 Entry，支持子選單展開及選項選擇
final class MenuItem
{
    private String text;
    private int actionCode;
    private Image icon;
    private char shortcut = ' ';
    public Entry target = null;
    private boolean showBadge = false;      // 是否在右側繪製 rssIcon
    public Menu subMenu = null;
    MenuRecord listener = null;

    // 建構子：kind == 1 時才使用 record、圖示載入與 badge
    public MenuItem(int action, String label, char shortcutKey,
            Entry record, Menu menu, Image newIcon,
                boolean badge, int kind) {
        text = label;
        actionCode = action;
        subMenu = menu;
        // Only kind 1 uses record and reads its imageName, so record must be non-null
        // in that case.
        if (1 == kind) {
            if (record.imageName != null)
                newIcon = ImageItem.loadImageFromName(record.imageName);
            // Action 24 is the only action allowed to stay without an icon; any other action falls
            // back to the canvas default icon.
            if (newIcon == null && action != 24) {
                newIcon = THJava.instance.getCanvas().defaultIcon;
            }
            this.target = record;
            // For other kinds, record and badge are ignored, so target stays null and actions 35
            // and 147 reach only handleCommand.
            showBadge = badge;
        }
        icon = newIcon;
        shortcut = shortcutKey;
    }

    // ---------------------------------------------------------------
    // paint(x, y, width, isSel, g, targetWidth) — 绘制单个选单项目
    //
    // 绘制流程：
    // 1. 选中状态：填充背景；fg = 0xFFFFFF
    // 2. 若有 icon，drawImage(icon, x+1, y+textOffsetY)；tx = iconW
    // 3. 若有 shortcut，绘制圆角方块及带阴影的字符
    // 4. 绘制截断后的文本（焦点选单有 menuFont 时使用该字体）
    // 5. 若 showBadge，在右侧绘制 rssIcon
    // 6. 若有 subMenu，在右侧绘制三角形箭头
    // ---------------------------------------------------------------
    public final void paint(int x, int itemY, int areaWidth,
                            boolean isSel, Graphics g, int targetWidth) {
        int fg = 0;
        if (isSel) {
            g.setColor(0x171795);
            g.fillRect(x, itemY, areaWidth, Menu.itemHeight - 4);
            fg = 0xFFFFFF;
        }
        // tx is the text indent. It is cellPadding with no icon and the icon's width with one; a
        // shortcut raises it to at least the bold char width plus 2. For example, a 16-pixel icon
        // and an 8-pixel shortcut give max(16, 10) = 16.
        int tx = ReaderCanvas.cellPadding;
        if (icon != null) {
            tx = icon.getWidth();
            g.drawImage(icon, x+1, itemY + SoftKeys.textOffsetY,
                        Graphics.LEFT|Graphics.TOP);
        }
        if (shortcut != ' ') {
            tx = Math.max(tx, SoftKeys.boldFont.charWidth(shortcut) + 2);
            g.setColor(0x171795);
            g.fillRoundRect(x+1, itemY, tx, Menu.itemHeight-4, 5, 5);
            g.setFont(SoftKeys.boldFont);
            g.setColor(0);
            // The shortcut is drawn in black one pixel right and down, then in white on top, which
            // gives it a shadow; the font is reset to plainFont afterwards.
            g.drawChar(shortcut, x+1 + (tx>>1) + 1, itemY + 1,
                        Graphics.TOP|Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawChar(shortcut, x+1 + (tx>>1), itemY,
                        Graphics.TOP|Graphics.HCENTER);
            g.setFont(SoftKeys.plainFont);
        }
        g.setColor(fg);
        // The two branches truncate to different widths. With a menu font the limit is areaWidth -
        // 2 - tx, drawn at the font baseline. Otherwise it is targetWidth - 3 - tx, minus 5 when
        // the submenu arrow needs room. For example, targetWidth 120, tx 16 and a submenu leave 96
        // pixels.
        if (EventDispatcher.focused != null && EventDispatcher.focused.menuFont != null) {
            EventDispatcher.focused.menuFont.draw(g, GraphicsUtil.truncate(text,
                    (areaWidth-2) - tx, EventDispatcher.focused.menuFont, -1),
                    x + 1 + 2 + tx, itemY + EventDispatcher.focused.menuFont.getBaseline());
        }
        else g.drawString(GraphicsUtil.truncate(text,
                    (targetWidth-1-2) - tx - (subMenu != null ? 5 : 0),
                    g.getFont(), -1),
                          x + 1 + 2 + tx, itemY, 0);
        if (showBadge) {
            g.drawImage(THJava.instance.getCanvas().rssIcon, x + areaWidth - 6 - THJava.instance.getCanvas().rssIcon.getWidth(),
                        itemY + SoftKeys.textOffsetY, Graphics.LEFT | Graphics.TOP);
        }
        if (subMenu != null) {
            // Vertical lines of 5, 3 and 1 pixels form a right-pointing arrow 10 pixels in from
            // the right edge, starting (itemHeight - 9) / 2 below the item top.
            int boxX = x + areaWidth - 2 - 8;
            int boxY = itemY + (Menu.itemHeight - 9) / 2;
            g.drawLine(boxX, boxY, boxX, boxY + 4);
            g.drawLine(boxX+1, boxY+1, boxX+1, boxY + 3);
            g.drawLine(boxX+2, boxY+2, boxX+2, boxY + 2);
        }
    }

    // ---------------------------------------------------------------
    // handleKey(key) — 处理按键输入
    //
    // 1. 若无 subMenu 且 key == Canvas.FIRE：
    //    关闭选单，按 actionCode 处理：
    //      a) 35 且 target != null → 发送目标 URL
    //      b) 147 且 target != null → 更新 sbarIndex 并重绘
    //      c) 148 且 listener != null → 调用 listener.showEntry
    //    最后调用 THJava.handleCommand(actionCode)
    // 2. 若有 subMenu 且 key 为 Canvas.RIGHT 或 Canvas.FIRE → 展开子菜单并设为焦点
    // ---------------------------------------------------------------
    public final void handleKey(int key) {
        if (subMenu != null) {
            switch (key) {
                // RIGHT and FIRE open the submenu as the next level of current and move focus to it,
                // while current stays the parent.
                case Canvas.RIGHT: case Canvas.FIRE:
                    EventDispatcher.current.next = subMenu;
                    EventDispatcher.focused = subMenu;
                    // The submenu's cursor is moved to initialIndex through select only when its
                    // selectedIndex differs from its topIndex.
                    if (EventDispatcher.focused.cursorItem.selectedIndex != EventDispatcher.focused.cursorItem.topIndex)
                        EventDispatcher.focused.select(EventDispatcher.focused.cursorItem,
                                                       EventDispatcher.focused.cursorItem.initialIndex);
                    break;
            }
        } else if (key == Canvas.FIRE) {
            // Clearing the menu before acting lets setCurrent(null) relabel the soft keys first,
            // and it means a menu opened by the action below is not cleared afterwards.
            EventDispatcher.setCurrent(null);
            if (actionCode == 35 && target != null) {
                THJava.sendMarkup(ProtocolHandler.buildPositionTag() + Connection.wrapUrl(target.value));
            } else if (actionCode == 147 && target != null) {
                // sbarIndex becomes the target's position in sbarRecords, or -1 when the target is
                // not in that list.
                PageStore.sbarIndex = PageStore.sbarRecords.indexOf(target);
                if (ProtocolHandler.currentPage != null && ProtocolHandler.currentPage.searchButton != null) {
                    ((LabelItem)ProtocolHandler.currentPage.searchButton).owner.saveClip();
                    // The selectable just before the search button is redrawn inside its owner's
                    // saved clip, which requires the button not to be the first entry in
                    // selectables.
                    int i = ((LabelItem)ProtocolHandler.currentPage.searchButton).owner.selectables.indexOf(ProtocolHandler.currentPage.searchButton) - 1;
                    Region previousItem = (Region)((LabelItem)ProtocolHandler.currentPage.searchButton).owner.selectables.elementAt(i);
                    previousItem.onLayout();
                    ((LabelItem)ProtocolHandler.currentPage.searchButton).owner.restoreClip();
                    THJava.updateStatusBar();
                    THJava.instance.getCanvas().repaint();
                }
            } else if (actionCode == 148 && listener != null) {
                // Only listener is checked here, so target may still be null when it is passed on.
                listener.showEntry(-1, target);
                THJava.updateStatusBar();
            }
            THJava.instance.handleCommand(actionCode);
        }
    }

}
