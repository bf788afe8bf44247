import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A form's select field: the drop-down of tag 24 or the list box of tag 25. It is drawn as a box
 * with the chosen option and a drop arrow at its right; a tap or FIRE opens the options in a
 * ListScreen, which sends the new choice to the page and redraws the box.
 */
final class SelectField extends Region
{
    // The option labels, in the order the server sent them
    Vector entries = new Vector();
    // The chosen option, -1 when none is
    short index;
    // Page font at the time the field arrived; the list of options uses it too
    TextFont textFont;
    // true: a choice is sent as <dm,i>, false: as <lm,i>
    boolean dmMode;

    /**
     * @param data the options, each a varint length followed by that many bytes of text
     * @param selected the chosen option, -1 for none
     */
    SelectField(int x, int y, int width, int height, byte[] data, int selected, Panel panel, boolean dmMode)
    {
        setBounds(x, y, width, height);
        owner = panel;
        state = 1;
        // The index is kept as a short.
        index = (short)selected;
        this.dmMode = dmMode;
        textFont = ProtocolHandler.currentLayout;
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        // Options are read until the data runs out; empty data gives no entries, and a tap then
        // opens nothing.
        while (in.available() > 0) {
            byte[] option = new byte[ProtocolHandler.readVarintStream(in)];
            in.read(option, 0, option.length);
            entries.addElement(TextFont.decodeString(option));
        }
    }

    /**
     * Width of the drop-arrow part at the right of the box.
     */
    final int arrowWidth()
    {
        // The arrow part is square up to 16 pixels; e.g. a height of 20 gives 16, and a height of
        // 12 gives 12.
        return Math.min(getHeight(), 16);
    }

    final void onLayout()
    {
        Graphics g = ProtocolHandler.graphics;
        int x = left - owner.getOffsetX();
        int y = top - owner.getOffsetY();
        int w = getWidth();
        int h = getHeight();
        int arrow = arrowWidth();
        // The caller's colour is restored once the box and text are drawn.
        int color = g.getColor();

        g.setColor(0xFFFFFF);
        ReaderCanvas.fillClippedRect(x, y, w, h, g);
        g.setColor(0x7f9db9);
        g.drawRect(x, y, w - 1, h - 1);
        // The drop button: a filled strip with a small triangle pointing down.
        g.setColor(0xd6e4f2);
        // The strip starts inside the border: one pixel below the top, arrow - 1 wide and h - 2
        // tall, so the outline stays visible.
        g.fillRect(x + w - arrow, y + 1, arrow - 1, h - 2);
        g.setColor(0x000000);
        // Three rows 5, 3 and 1 pixels wide, centred on ax; e.g. an arrow of 16 puts ax at x + w -
        // 9.
        int ax = x + w - (arrow >> 1) - 1;
        int ay = y + (h >> 1) - 1;
        for (int i = 0; i < 3; i++)
            g.drawLine(ax - 2 + i, ay + i, ax + 2 - i, ay + i);

        // The chosen option, cut to the room left of the button.
        if (index >= 0 && index < entries.size()) {
            // The room is w - arrow - 4: two pixels of padding on each side of the text.
            String text = GraphicsUtil.truncate((String)entries.elementAt(index),
                                                w - arrow - 4, textFont, -1);
            textFont.draw(g, text, x + 2,
                          y + ((h - textFont.getLineHeight()) >> 1) + textFont.getBaseline());
        }
        g.setColor(color);

        // In these view modes the canvas must also redraw the item, or the change would not show.
        if (THJava.instance.getCanvas().viewMode != 0 && ReaderCanvas.tileDrawing)
            THJava.instance.getCanvas().drawItem(this, 0, null);
    }

    final boolean handleTap(int x, int y)
    {
        if (containsPoint(x, y)) {
            if (entries.size() > 0)
                new ListScreen(this).onShow();
            // A tap inside the box counts as handled even when there are no options.
            return true;
        }
        return false;
    }
}
