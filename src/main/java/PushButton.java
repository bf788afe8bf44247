import javax.microedition.lcdui.Graphics;

// 按鈕區域 — 繪製帶立體邊框的按鈕，並以字體在中間繪製位元組數據，
// 點擊時觸發其連結
final class PushButton extends Region
{
    private byte[] label;   // 以字體繪製的位元組數據
    private boolean pressed = false;
    private int labelWidth;     // label 的繪製寬度

    PushButton(int x, int y, int width, int height, byte[] label, Panel panel) {
        this.label = label;
        // The drawn width is measured once at construction, so label must not change
        // afterwards.
        this.labelWidth = ProtocolHandler.currentLayout.stringWidth(this.label);
        setBounds(x, y, width, height);
        this.owner = panel;
        // State 1 draws the content in black; any other state draws it grey.
        this.state = 1;
    }

    // ---------------------------------------------------------------
    // onLayout() — 繪製按鈕邊框，然後在中間繪製 label
    //
    // 按鈕邊框：
    //   - 按下狀態：背景 0xBEBCB9，左上內線 0x848381
    //   - 彈起狀態：背景 0xF4F4F0，右下內線 0xD6D0C5
    //   - 邊框線：1px 0x3C74
    // ---------------------------------------------------------------
    final void onLayout() {
        Graphics g = ProtocolHandler.graphics;
        TextFont font = ProtocolHandler.currentLayout;

        int fontH = font.getLineHeight();

        // Drawing position: the document position minus the owner's scroll offset.
        int baseX = left - owner.getOffsetX();
        int baseY = top - owner.getOffsetY();

        int btnW = getWidth();
        int btnH = getHeight();

        // The caller's colour is saved and restored at the end, so drawing this button leaves the
        // shared Graphics colour unchanged.
        int prevColor = g.getColor();

        if (pressed) {
            // 凹陷效果：背景 0xBEBCB9，左上內線 0x848381
            g.setColor(0xBEBCB9);
            ReaderCanvas.fillClippedRect(
                    baseX, baseY, btnW, btnH, g);

            g.setColor(0x848381);
            // Pressed: dark lines on the top and left, stopping 2 pixels short of the far edges.
            // Released: light lines on the bottom and right, inset by 2.
            g.drawLine(baseX + 1, baseY + 1, baseX + btnW - 3, baseY + 1);
            g.drawLine(baseX + 1, baseY + 1, baseX + 1, baseY + btnH - 3);
        } else {
            // 凸起效果：背景 0xF4F4F0，右下內線 0xD6D0C5
            g.setColor(0xF4F4F0);
            ReaderCanvas.fillClippedRect(
                    baseX, baseY, btnW, btnH, g);

            g.setColor(0xD6D0C5);
            g.drawLine(baseX + 2, baseY + btnH - 2, baseX + btnW - 2, baseY + btnH - 2);
            g.drawLine(baseX + btnW - 2, baseY + 2, baseX + btnW - 2, baseY + btnH - 2);
        }

        // 外邊框線，1px 0x3C74
        g.setColor(0x3C74);
        // drawRect covers width + 1 pixels, so w - 1 and h - 1 outline exactly the button's btnW
        // by btnH area.
        g.drawRect(baseX, baseY, btnW - 1, btnH - 1);

        // 內容居中：x 居中，y 居中
        int labelX = baseX + 1 + (btnW - labelWidth >> 1);
        // This is the top of the text line; the baseline is added when drawing.
        int labelY = baseY + (btnH - fontH >> 1);

        if (state == 1) {
            g.setColor(0);        // 黑色
        } else {
            g.setColor(0x808080); // 灰色
        }

        font.draw(g, label, labelX,
                labelY + font.getBaseline());

        if (THJava.instance.getCanvas().viewMode != 0
                && ReaderCanvas.tileDrawing) {
            THJava.instance.getCanvas().drawItem(this, 0, null);
        }

        g.setColor(prevColor);
    }

    // ---------------------------------------------------------------
    // handleTap() — 處理指針事件
    //
    // 命中按鈕時繪製按下與彈起效果，然後處理其連結：
    // 設定標記 (Settings.loadFlags & 2) 時記為 pendingMarkup，否則立即發送。
    // Returns: 命中該按鈕返回 true
    // ---------------------------------------------------------------
    final boolean handleTap(int x, int y) {
        if (!containsPoint(x, y)) {
            return false;
        }
        // Once Connection.busy is true, later taps are still reported as hits but do nothing,
        // unless load flag 2 is set.
        if (!Connection.busy || (Settings.loadFlags & 2) == 2) {
            pressed = true;
            // The owner's clip is saved before the two draws and put back after them.
            owner.saveClip();
            // Drawing pressed, repainting, then drawing released gives a short visible click
            // inside the owner's saved clip.
            onLayout();
            THJava.repaintCanvas();
            pressed = false;
            onLayout();
            owner.restoreClip();
            // busy is set after a hit, whether or not anything is sent.
            Connection.busy = true;
            String markup = toMarkup();
            // An empty label marks the press as done but sends nothing.
            if (!markup.equals("")) {
                if ((Settings.loadFlags & 2) == 2) {
                    // This overwrites any markup still waiting in pendingMarkup.
                    Connection.pendingMarkup = markup;
                } else {
                    THJava.sendMarkup(markup);
                }
            }
        }
        return true;
    }

}
