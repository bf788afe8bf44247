/*
 * Draws a label row within the item's bounds: a background, an optional icon and black text
 * truncated to fit. Taps are passed to an item menu and a click listener. Drawing first saves the
 * clip and colour of the shared graphics and restores both at the end.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class LabelItem extends Region
{
    Category category;
    String url;
    String text;
    String hint;
    private TextFont font;
    /**
     * Background fill colour, white by default; the text itself is always drawn black.
     */
    private int color;
    static LabelItem current = null;
    /**
     * Visual variant: the constructor sets 1 for web style and 0 otherwise. onLayout also handles
     * 4 (bordered and underlined) and 5 and 6 (background across the full canvas width).
     */
    int style;
    String tooltip;
    Image icon;
    boolean enabled;
    ClickListener clickListener;

    public LabelItem(int x, int y, int width, int height, Category category, Panel owner, String url, String text, Image picture, boolean enabled, boolean webStyle)
    {
        left = (short)x;
        top = y;
        setWidth(width);
        setHeight(height);
		this.url = url;
		this.text = text;
		this.hint = "";
        this.category = category;
		this.owner = owner;
		this.font = ProtocolHandler.largeLayout;
		this.color = 0xFFFFFF;
        if (webStyle)
            style = 1;
		else
			style = 0;
		this.tooltip = "";
        icon = picture;
		this.enabled = enabled;
    }

    final void setFont(int font, boolean highlight)
    {
       	// Picks the text layout for a font number and highlight flag from ProtocolHandler.
       	this.font = ProtocolHandler.getLayout(font, highlight);
    }

    final void setColor(int c)
    {
        color = c;
    }

    final void onLayout()
    {
        int x = left - owner.getOffsetX();
        int y = top - owner.getOffsetY();
        int width = getWidth();
        int height = getHeight();
        TextFont f = font;
        int x1;
        int oldColor;

		ProtocolHandler.saveGraphicsClip();
        oldColor = ProtocolHandler.graphics.getColor();
        try
        {
            ProtocolHandler.graphics.setColor(color);
            // Style 4 draws two borders and a box that starts 5 pixels down; styles 5 and 6 fill
            // the whole canvas width for the row; every other style fills only its own bounds.
            if (style == 4)
            {
                GraphicsUtil.drawBorder(ProtocolHandler.graphics, x, y, width, height, 0x000000, 0x000000, 0x000000, 1, 0);
                GraphicsUtil.drawBorder(ProtocolHandler.graphics, x, y + 1, width - 1, height - 1, 0xFFFFFF, 0xFFFFFF, 0x000000, 1, 0);
                GraphicsUtil.drawBox(ProtocolHandler.graphics, x, y + 5, width, height - 5);
            }
            else if (style != 5 && style != 6)
                ProtocolHandler.graphics.fillRect(x, y, width, height);
            else
                ProtocolHandler.graphics.fillRect(0, y, THJava.instance.getCanvas().canvasWidth, getHeight());

            // restrict drawing to bounds
            ProtocolHandler.graphics.clipRect(x, y - f.clipTop, width, height + f.clipBottom);
            // The underline is drawn only for style 4 when there is more than one sbar record, and
            // it starts 3 pixels past the icon.
            if (style == 4 && PageStore.sbarRecords.size() > 1)
            {
                x1 = x;
                if (icon != null)
                    x1 += icon.getWidth() + 3;

                GraphicsUtil.drawUnderline(ProtocolHandler.graphics, x1, y, x + width - x1, height);
            }
            if (icon != null)
            {
                // Anchor 6 is VCENTER | LEFT, so the icon is centred on the row 2 pixels in; the
                // text then moves right by the icon width plus 4.
                ProtocolHandler.graphics.drawImage(icon, x + 2, y + (height >> 1), 6);
                x += icon.getWidth() + 4;
            }
            ProtocolHandler.graphics.setColor(0x000000);
            if (text != null && !"".equals(text))
            {
                String shown = text;
                if (font != null)
                {
                    // The truncation width leaves room for the icon and a 2-pixel margin; for
                    // example width 100 with a 16-pixel icon leaves 100 - 20 - 2 = 78.
                    shown = GraphicsUtil.truncate(shown, width - (icon != null ? icon.getWidth() + 4 : 0) - 2, f, -1);
                    f.draw(ProtocolHandler.graphics, shown, x, y + f.getBaseline() + 1);
                }
                else
                {
                    // Without a layout the platform default font is used and the string is
                    // anchored top-left.
                    shown = GraphicsUtil.truncate(shown, width - (icon != null ? icon.getWidth() + 4 : 0) - 2, (Font)null, -1);
                    ProtocolHandler.graphics.setFont(null);
                    ProtocolHandler.graphics.drawString(shown, x, y, 20);
                }
            }
        }
		catch (Exception e) { }
		// Any exception while drawing is swallowed above, so these restores still run.
		ProtocolHandler.restoreGraphicsClip();
        ProtocolHandler.graphics.setColor(oldColor);
    }

    final boolean handleTap(int x, int y)
    {
        // State 0 makes the label ignore taps.
        if (state == 0) return false;
        if (containsPoint(x, y))
        {
            if (style == 4 && PageStore.sbarRecords.size() > 1) 
            	THJava.instance.showItemMenu(this);
			if (clickListener != null) clickListener.onClick(this);
			// A tap inside the bounds is consumed even when there is no listener.
			return true;
        }
        return false;
    }
}
