// 颜色绘制区域 — 在 onLayout 中将 Graphics 颜色设为指定颜色
final class ColorSwitch extends Region
{
    /**
     * Packed as 0xRRGGBB, the form Graphics.setColor(int) takes.
     */
    int color; // RGB 颜色值

    /**
     * The colour is stored before reset() runs.
     */
    ColorSwitch(int color) {
        this.color = color;
        // The paint colour is only applied when onLayout or onRefresh runs.
        reset();
    }

    // ---------------------------------------------------------------
    // onRefresh() — 内部刷新（调用 onLayout）
    // ---------------------------------------------------------------
    final void onRefresh() {
        onLayout();
    }

    // ---------------------------------------------------------------
    // onLayout() — 设置 Graphics 颜色为 this.color
    // ---------------------------------------------------------------
    final void onLayout() {
        // This changes the shared Graphics colour and does not restore it, so later regions draw
        // in this colour.
        ProtocolHandler.graphics.setColor(color);
    }

}
