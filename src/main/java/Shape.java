// 三角形/矩形区域 — 通过 kind（0=矩形, 1=三角形）区分填充模式
final class Shape extends Region
{
    /**
     * thirdX and thirdY hold the triangle's third vertex; only the triangle constructor sets them.
     */
    short thirdX;
    int thirdY;
    byte kind = 0; // 0: 矩形, 1: 三角形

    // 矩形构造函数（kind = 0）
    Shape(int x, int y, int width, int height, Panel panel) {
        // The rectangle keeps the default kind 0.
        setBounds(x, y, width, height);
        this.owner = panel;
    }

    // 三角形构造函数（kind = 1），x3/y3 为第三顶点坐标
    Shape(int x1, int y1, int x2, int y2,
                      int x3, int y3, Panel panel) {
        // For kind 1, left/top and right/bottom hold the first two vertices rather than box edges.
        this.left  = (short) x1;
        this.top   = y1;
        this.right = (short) x2;
        this.bottom = y2;
        this.thirdX = (short) x3;
        this.thirdY = y3;
        this.kind = 1;
        this.owner = panel;
    }

    // ---------------------------------------------------------------
    // onRefresh() — 将绘制委托给 canvas.drawItem()，代码 1
    // ---------------------------------------------------------------
    final void onRefresh() {
        // Unlike onLayout, which draws directly, onRefresh hands the shape to the canvas with code
        // 1.
        THJava.instance.getCanvas().drawItem(this, 1, null);
    }

    // ---------------------------------------------------------------
    // onLayout() — 按 kind 填充三角形或矩形
    //
    // kind == 1：以三个顶点（减去 owner 偏移）调用 fillTriangle。
    // kind == 0：以 left/top/宽/高 调用 fillClippedRect。
    // ---------------------------------------------------------------
    final void onLayout() {
        // Both branches subtract the owner's current offsets from every coordinate before drawing,
        // and a kind other than 0 or 1 draws nothing.
        if (kind == 1)
            ProtocolHandler.graphics.fillTriangle(
                    left - owner.getOffsetX(),
                    top  - owner.getOffsetY(),
                    right - owner.getOffsetX(),
                    bottom - owner.getOffsetY(),
                    thirdX     - owner.getOffsetX(),
                    thirdY     - owner.getOffsetY());
        else if (kind == 0)
            ReaderCanvas.fillClippedRect(
                    left - owner.getOffsetX(),
                    top  - owner.getOffsetY(),
                    getWidth(),
                    getHeight(),
                    ProtocolHandler.graphics);
    }

}
