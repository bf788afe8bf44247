// 三角形/矩形区域 — 通过 kind（0=矩形, 1=三角形）区分填充模式
final class Shape extends Region
{
    short thirdX;
    int thirdY;
    byte kind = 0; // 0: 矩形, 1: 三角形

    // 矩形构造函数（kind = 0）
    Shape(int col, int x, int y, int width, Panel href) {
        setBounds(col, x, y, width);
        this.owner = href;
    }

    // 三角形构造函数（kind = 1），thirdX/thirdY 为第三顶点坐标
    Shape(int left, int top, int right, int bottom,
                      int thirdX, int thirdY, Panel href) {
        this.left  = (short) left;
        // top and bottom are assigned without a short cast, unlike left and right.
        this.top   = top;
        this.right = (short) right;
        this.bottom = bottom;
        this.thirdX = (short) thirdX;
        this.thirdY = thirdY;
        this.kind = 1;
        this.owner = href;
    }

    // ---------------------------------------------------------------
    // onRefresh() — 将绘制委托给 canvas.drawItem()，代码 1
    // ---------------------------------------------------------------
    final void onRefresh() {
        THJava.instance.getCanvas().drawItem(this, 1, null);
    }

    // ---------------------------------------------------------------
    // onLayout() — 按 kind 填充三角形或矩形
    //
    // kind == 1：以三个顶点（减去 owner 偏移）调用 fillTriangle。
    // kind == 0：以 left/top/宽/高 调用 fillClippedRect。
    // ---------------------------------------------------------------
    final void onLayout() {
        // Every vertex is shifted by the owner's offset, so coordinates are stored in the owner's
        // space rather than screen space.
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
                    getWidth2(),
                    getHeight2(),
                    ProtocolHandler.graphics);
    }

}
