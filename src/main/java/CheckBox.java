/*
 * Draws a 9x9 form control and reports its state to the page when it is tapped. A checkbox flips
 * on its own. A radio button clears every button on the current page's radio list that has the
 * same group name, then selects itself. After each change the item redraws in screen coordinates,
 * found by subtracting the owner's scroll offsets, and sends its markup with the page default.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A 9x9 box that is either a checkbox or a radio button in a named group. With isCheckbox true it is
 * an independent toggle drawn with lines; with isCheckbox false it behaves as a radio button drawn
 * from the icons.
 */
final class CheckBox extends Region
{
    private boolean isCheckbox;
    private boolean selected;
    private String groupName;
    /**
     * Side length in pixels of the drawn checkbox square; the constructor sets it to 9 and it
     * serves as both width and height.
     */
    private int boxSize;
    private static final Image radioOffIcon = Image.createRGBImage(new int[] {
			0x00FFFFFF, 0x00FFFFFF, 0xFF666666, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF666666, 0x00FFFFFF, 0x00FFFFFF,
			0x00FFFFFF, 0xFF000000, 0xFF666666, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFA8A8ED, 0xFF4444AA, 0x00FFFFFF,
			0xFF666666, 0xFF666666, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFA8A8ED, 0xFFA8A8ED,
			0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF4444AA,
			0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF4444AA,
			0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF4444AA,
			0xFF666666, 0xFF666666, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFA8A8ED, 0xFFA8A8ED,
			0x00FFFFFF, 0xFF000000, 0xFF666666, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFA8A8ED, 0xFF4444AA, 0x00FFFFFF,
			0x00FFFFFF, 0x00FFFFFF, 0xFFA8A8ED, 0xFF4444AA, 0xFF4444AA, 0xFF4444AA, 0xFFA8A8ED, 0x00FFFFFF, 0x00FFFFFF
			}, 9, 9, true);

    private static final Image radioOnIcon = Image.createRGBImage(new int[] {
			0x00FFFFFF, 0x00FFFFFF, 0xFF666666, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF666666, 0x00FFFFFF, 0x00FFFFFF,
			0x00FFFFFF, 0xFF000000, 0xFF666666, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFA8A8ED, 0xFF4444AA, 0x00FFFFFF,
			0xFF666666, 0xFF666666, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFA8A8ED, 0xFFA8A8ED,
			0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF666666, 0xFF000000, 0xFF666666, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF4444AA,
			0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000, 0xFF000000, 0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF4444AA,
			0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF666666, 0xFF000000, 0xFF666666, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF4444AA,
			0xFF666666, 0xFF666666, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFA8A8ED, 0xFFA8A8ED,
			0x00FFFFFF, 0xFF000000, 0xFF666666, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFA8A8ED, 0xFF4444AA, 0x00FFFFFF,
			0x00FFFFFF, 0x00FFFFFF, 0xFFA8A8ED, 0xFF4444AA, 0xFF4444AA, 0xFF4444AA, 0xFFA8A8ED, 0x00FFFFFF, 0x00FFFFFF
			}, 9, 9, true);

    /**
     * The text bytes are decoded into the group name that links radio buttons, and the bounds are
     * fixed at 9x9 whatever the label.
     */
    CheckBox(int x, int y, byte[] text, boolean selected, Panel panel, boolean isCheckbox)
    {
        this.isCheckbox = isCheckbox;
        boxSize = 9;
        groupName = TextFont.decodeString(text);
        this.selected = selected;
        owner = panel;
        state = 1;
        setBounds(x, y, 9, 9);
    }

    final void onLayout()
    {
        Graphics g = ProtocolHandler.graphics;
        int x = left - owner.getOffsetX();
        int y = top - owner.getOffsetY();

        // Checkboxes are drawn with primitives; radio buttons copy the whole 9x9 on or off icon,
        // one pixel above the top edge, with no transform.
        if (isCheckbox)
        {
            // fill background rectangle
            int w = getWidth();
            int h = boxSize;
            int color = g.getColor();
            // Centres the box vertically inside the item; with the 9-pixel height set by the
            // constructor this adds (9 - 9) >> 1 = 0.
            y += (getHeight() - h) >> 1;
            g.setColor(0xFFFFFF);
			ReaderCanvas.fillClippedRect(x, y, w, h, g);
			// draw border
            g.setColor(0x000000);
            // drawRect covers one pixel more than its width and height, so h - 1 gives a 9x9
            // outline that matches the filled area.
            g.drawRect(x, y, h - 1, h - 1);
			// draw 'X'
            if (selected)
            {
                // The two diagonals join opposite corners, each 9 pixels long when h is 9.
                g.drawLine(x, y, x + h - 1, y + h - 1);
                g.drawLine(x, y + h - 1, x + h - 1, y);
            }
            // Puts back the caller's colour so later drawing on the shared graphics is unaffected.
            g.setColor(color);
        }
        else
            g.drawRegion(selected ? radioOnIcon : radioOffIcon, 0, 0, 9, 9, 0, x, y - 1, 0);

        // When the canvas is in a non-zero view mode and tiled drawing is on, the item is also
        // handed to the canvas's drawItem.
        if (THJava.instance.getCanvas().viewMode != 0 && ReaderCanvas.tileDrawing)
            THJava.instance.getCanvas().drawItem(this, 0, null);
    }

    final boolean handleTap(int x, int y)
    {
		// A tap outside the bounds returns false, so other regions can be tried.
		if (this.containsPoint(x, y))
        {
            if (isCheckbox)
            {
                selected = !selected;
				onLayout();
            }
            else
            {
                // Tapping a radio button that is already selected sends no markup, but it still
                // consumes the tap.
                if (selected) return true;

                Vector items = ProtocolHandler.currentPage.radioButtons;
                int count = items.size();
   			    CheckBox cb;
                for (int c = 0; c < count; c++)
                    if ((cb = ((CheckBox)items.elementAt(c))) != null)
                    {
                        // Any listed button with a matching group name is cleared, this one
                        // included if listed; selected is set again after the loop. Example: with
                        // A selected and B unselected in group "g", tapping B leaves A false and B
                        // true.
                        if (cb.groupName.equals(groupName))
                            cb.selected = false;
                        // In layout mode 0 each listed button repaints at once; otherwise the
                        // owner is laid out once after the loop.
                        if (owner.layoutMode == 0)
                            cb.onLayout();
                    }
                selected = true;
                if (owner.layoutMode != 0)
                    owner.onLayout();
                else
                    onLayout();
            }
            // Runs for both kinds, so every change of state is reported; returning true marks the
            // tap as handled.
            THJava.sendPageDefault(toMarkup());
            return true;
        }
        return false;
    }
}
