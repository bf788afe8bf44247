import javax.microedition.lcdui.Graphics;

// 按鈕區域 — 繪製帶立體邊框的按鈕，並以字體在中間繪製位元組數據，
// 點擊時觸發其連結
final class PushButton extends Region
{
    private byte[] imageData;   // 以字體繪製的位元組數據
    private boolean pressed = false;
    private int imageWidth;     // imageData 的繪製寬度

    PushButton(int col, int x, int y, int width, byte[] padding, Panel href) {
        this.imageData = padding;
        // The drawn width is measured once at construction, so imageData must not change
        // afterwards.
        this.imageWidth = ProtocolHandler.currentLayout.stringWidth(this.imageData);
        setBounds(col, x, y, width);
        this.owner = href;
        // State 1 draws the content in black; any other state draws it grey.
        this.state = 1;
    }

    // ---------------------------------------------------------------
    // onLayout() — 繪製按鈕邊框，然後在中間繪製 imageData
    //
    // 按鈕邊框：
    //   - 按下狀態：背景 0xBEBCB9，左上內線 0x848381
    //   - 彈起狀態：背景 0xF4F4F0，右下內線 0xD6D0C5
    //   - 邊框線：1px 0x3C74
    // ---------------------------------------------------------------
    final void onLayout() {
        Graphics localG = ProtocolHandler.graphics;
        TextFont font = ProtocolHandler.currentLayout;

        int fontH = font.getLineHeight();

        int baseX = left - owner.getOffsetX();
        int baseY = top - owner.getOffsetY();

        int btnW = getWidth2();
        int btnH = getHeight2();

        // The caller's colour is saved and restored at the end, so drawing this button leaves the
        // shared Graphics colour unchanged.
        int prevColor = localG.getColor();

        if (pressed) {
            // 凹陷效果：背景 0xBEBCB9，左上內線 0x848381
            localG.setColor(0xBEBCB9);
            ReaderCanvas.fillClippedRect(
                    baseX, baseY, btnW, btnH, localG);

            localG.setColor(0x848381);
            localG.drawLine(baseX + 1, baseY + 1, baseX + btnW - 3, baseY + 1);
            localG.drawLine(baseX + 1, baseY + 1, baseX + 1, baseY + btnH - 3);
        } else {
            // 凸起效果：背景 0xF4F4F0，右下內線 0xD6D0C5
            localG.setColor(0xF4F4F0);
            ReaderCanvas.fillClippedRect(
                    baseX, baseY, btnW, btnH, localG);

            localG.setColor(0xD6D0C5);
            localG.drawLine(baseX + 2, baseY + btnH - 2, baseX + btnW - 2, baseY + btnH - 2);
            localG.drawLine(baseX + btnW - 2, baseY + 2, baseX + btnW - 2, baseY + btnH - 2);
        }

        // 外邊框線，1px 0x3C74
        localG.setColor(0x3C74);
        localG.drawRect(baseX, baseY, btnW - 1, btnH - 1);

        // 內容居中：x 居中，y 居中
        int iconX = baseX + 1 + (btnW - imageWidth >> 1);
        int iconY = baseY + (btnH - fontH >> 1);

        if (state == 1) {
            localG.setColor(0);        // 黑色
        } else {
            localG.setColor(0x808080); // 灰色
        }

        font.draw(localG, imageData, iconX,
                iconY + font.getBaseline());

        if (THJava.instance.getCanvas().viewMode != 0
                && ReaderCanvas.tileDrawing) {
            THJava.instance.getCanvas().drawItem(this, 0, null);
        }

        localG.setColor(prevColor);
    }

    // ---------------------------------------------------------------
    // handleTap() — 處理指針事件
    //
    // 命中按鈕時繪製按下與彈起效果，然後處理其連結：
    // 設定標記 (Settings.loadFlags & 2) 時記為 pendingUrl，否則立即發送。
    // Returns: 命中該按鈕返回 true
    // ---------------------------------------------------------------
    final boolean handleTap(int cursor, int x) {
        if (!containsPoint(cursor, x)) {
            return false;
        }
        // Once Connection.busy is true, later taps are still reported as hits but do nothing,
        // unless load flag 2 is set.
        if (!Connection.busy || (Settings.loadFlags & 2) == 2) {
            pressed = true;
            owner.saveClip();
            // Drawing pressed, repainting, then drawing released gives a short visible click
            // inside the owner's saved clip.
            onLayout();
            THJava.repaintCanvas();
            pressed = false;
            onLayout();
            owner.restoreClip();
            Connection.busy = true;
            String href = toMarkup();
            // An empty label marks the press as done but sends nothing.
            if (!href.equals("")) {
                if ((Settings.loadFlags & 2) == 2) {
                    Connection.pendingUrl = href;
                } else {
                    THJava.sendMarkup(href);
                }
            }
        }
        return true;
    }

}
