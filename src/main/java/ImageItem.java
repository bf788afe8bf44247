/*
 * Places a page image, loads its data by key from the current page only when first drawn, and
 * paints it once or tiled over the item's bounds. A tap becomes either an image menu or a markup
 * message that carries the tap point. onRefresh and onLayout load in the same way: the first call
 * that finds data fixes the size (unless tiled) and sets loaded, and later calls reuse that data.
 * The decoded image is cached on the shared ImageData. Out-of-memory errors release the memory
 * reserve instead of propagating.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageItem extends Region
{
    /**
     * Identifies the image on the current page; only the key-based constructor sets it.
     */
    private long key;
    private ImageData data;
    /**
     * Once true, getImageData is not asked again; a null result leaves it false, so a later call
     * tries again.
     */
    private boolean loaded;
    /**
     * tiled keeps the item's own size and repeats the image over it; transparent is copied from
     * the image data when it loads.
     */
    boolean tiled, hidden, transparent;

    ImageItem(int x, int y, long key, Panel panel)
    {
        loaded = false;
        tiled = false;
        hidden = false;
        transparent = false;

        reset();
        this.key = key;
        left = (short)x;
        top = y;
        owner = panel;
    }

    /**
     * Creates an item for already loaded image data. Does not take key.
     */
    ImageItem(int x, int y, ImageData imageData, Panel panel)
    {
        loaded = false;
        tiled = false;
        hidden = false;
        transparent = false;

        reset();
        data = imageData;
        left = (short)x;
        top = y;
        // With data present the item counts as loaded at once and takes its size from the image.
        if (data != null)
        {
            loaded = true;
            transparent = data.transparent;
        }
        setWidth(imageData.width);
        setHeight(imageData.height);
        owner = panel;
    }

    final void onRefresh()
    {
        Image bitmap;

        if (!loaded)
        {
            if ((data = ProtocolHandler.currentPage.getImageData(key)) == null) return;
            transparent = data.transparent;
            // A tiled item keeps the bounds it was given, since they set the area to fill; an
            // untiled one takes the image's size.
            if (!tiled)
            {
                setWidth(data.width);
                setHeight(data.height);
            }
            // The viewport test below runs only on the call that loads the data; later calls draw
            // without it.
            loaded = true;

            // do not draw outside the viewport
            if (top > owner.viewport.bottom || bottom < owner.viewport.top)
                return;
            if (left > owner.viewport.right || right < owner.viewport.left)
                return;
        }
        else if (data == null)
            return;
        try
        {
            // decodeImage returns null when decoding fails, and then nothing is handed to the
            // canvas.
            if ((bitmap = decodeImage(data)) != null)
                THJava.instance.getCanvas().drawItem(this, 3, bitmap);
        }
        catch (OutOfMemoryError exception)
        {
            // An out-of-memory error while drawing frees the reserve and skips this refresh.
            THJava.releaseMemory(THJava.memoryReserve, null);
        }
    }

    // draws the image, tiled over the item's bounds if requested
    final void onLayout()
    {
        Graphics g = ProtocolHandler.graphics;
        Image bitmap;

        // load the image if not already loaded
        if (!loaded)
        {
            if ((data = ProtocolHandler.currentPage.getImageData(key)) == null) return;
            transparent = data.transparent;
            if (!tiled)
            {
                setWidth(data.width);
                setHeight(data.height);
            }
            loaded = true;
            // do not draw outside the viewport
            if (top > owner.viewport.bottom || bottom < owner.viewport.top)
                return;
            if (left > owner.viewport.right || right < owner.viewport.left)
                return;
        }
        else if (data == null)
            return;

        if ((bitmap = decodeImage(data)) != null)
        {
            int offX = owner.getOffsetX();
            int offY = owner.getOffsetY();
            // Anchor 0 counts as top-left, so the image sits at its page position minus the
            // owner's scroll offsets.
            if (!tiled)
                g.drawImage(bitmap, left - offX, top - offY, 0);
            else
            {
                int tileWidth = bitmap.getWidth();
                int tileHeight = bitmap.getHeight();
                // A zero tile size would keep the loop steps at zero, so drawing stops here,
                // before the clip is saved.
                if (tileWidth == 0 || tileHeight == 0) return;

                // area = intersection(viewport, image)
                Rect area = new Rect(owner.viewport);
                // These bounds are still in page coordinates, the same space as the viewport.
                area.top = Math.max(area.top, top);
                area.bottom = Math.min(area.bottom, bottom);
                area.left = (short)Math.max(area.left, left);
                area.right = (short)Math.min(area.right, right);

				// restrict tiling in the image rectangle
				ProtocolHandler.saveGraphicsClip();
				// Narrows the clip to the item's screen rectangle so tiles past its edges are cut
				// off; restoreGraphicsClip below undoes it and must follow.
				g.clipRect(left - offX, top - offY, getWidth(), getHeight());

                // Converts the area from page to screen coordinates to match the clip.
                area.left -= offX;
                area.right -= offX;
                area.top -= offY;
                area.bottom -= offY;

				// A null intersection means no part of the item is visible, and no tiles are
				// drawn.
				if ((area = Panel.intersect(new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()), area)) != null)
				{
					// start the first tile so that the tiles line up with the image origin
					int xOffset = (area.left + offX - left) % tileWidth;
					int yOffset = (area.top + offY - top) % tileHeight;
					int extraWidth = area.getWidth();
					int extraHeight = area.getHeight();
					// Moving the start back by the offset can need one more tile to reach the far
					// edge, and the <= loop bounds add another; the clip trims any overflow.
					if (xOffset != 0)
						extraWidth += tileWidth;
					if (yOffset != 0)
						extraHeight += tileHeight;
					int y = area.top - yOffset;
					for (int yExtra = 0; yExtra <= extraHeight; yExtra += tileHeight)
					{
						int x = area.left - xOffset;
						for (int xExtra = 0; xExtra <= extraWidth; xExtra += tileWidth)
						{
							// Anchor 20 is TOP | LEFT.
							g.drawImage(bitmap, x, y, 20);
							x += tileWidth;
						}
						y += tileHeight;
					}
				}

				// un-restrict tiling
				ProtocolHandler.restoreGraphicsClip();
            }
        }
    }

    final boolean handleTap(int x, int y)
    {
        // Until data is loaded the item ignores taps, so they fall through to other regions.
        if (data == null) return false;
        if (containsPoint(x, y))
        {
            // Bit 0 of imageMenuFlags requests the image menu instead of a tap. It is cleared here so
            // it applies once.
            if ((ReaderCanvas.imageMenuFlags & 0x1) == 1)
            {
                // show the image menu
                ReaderCanvas.imageMenuFlags &= ~0x1;
                if (data != null)
                {
                    // While a connection is busy the menu is not shown, but the flag is already
                    // cleared and the tap is still consumed.
                    if (!Connection.busy)
                    {
                        // Builds a four-entry menu with this item as its target.
                        ListScreen menu = new ListScreen(new String[]
                                                         {
                                                             Strings.get(81),
                                                             Strings.get(82), Strings.get(83), Strings.get(84)
                                                         }, Strings.get(42), 0, 4);
                        menu.target = this;
                        menu.onShow();
                    }
                }
                return true;
            }

            // A busy connection consumes the tap with no outline and no message.
            if (Connection.busy == true) return true;

            // Outlines the whole item in screen coordinates as feedback before sending.
            drawSelection(ProtocolHandler.graphics, left - owner.getOffsetX(), top - owner.getOffsetY(), getWidth(), getHeight());

            // The bounds are saved here and restored below, so the collapse to the tap point lasts
            // only while the markup is built.
            short leftTmp = left;
            short rightTmp = right;
            int topTmp = top;
            int bottomTmp = bottom;

            // temporarily change coordinates to match the sent coordinates
            left = (short)x;
            top = y;
            right = (short)x;
            bottom = y;
            String markup = toMarkup();
            // An empty markup string is not sent.
            if (!markup.equals(""))
                THJava.sendMarkup(markup);

            left = leftTmp;
            top = topTmp;
            right = rightTmp;
            bottom = bottomTmp;
            return true;
        }
        return false;
    }

    /**
     * Draws a solid yellow rectangle and then a dotted black one over it, so yellow shows in the
     * gaps between dots. The stroke goes back to SOLID so later drawing on the shared graphics is
     * not dotted.
     */
    static void drawSelection(Graphics g, int x, int y, int width, int height)
    {
        g.setColor(0xFFFF00);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(0x000000);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawRect(x, y, width - 1, height - 1);
        g.setStrokeStyle(Graphics.SOLID);
    }

    // implementation methods and fields
    private static Image decodeImage(ImageData data)
    {
        // Decodes the bytes once and stores the result on the data object, so every item that
        // shares this ImageData reuses it. Returns null when there are no bytes or decoding fails;
        // data.image then stays null and a later call tries again.
        Image image = null;
        if (data.image == null)
        {
            // make image
            if (data.bytes != null)
            {
                try
                {
                    // use raw image data as-is
                    try
                    {
						image = Image.createImage(data.bytes, 0, data.bytes.length);
                    }
                    // try giving some more memory
                    catch (OutOfMemoryError e)
                    {
                        // The retry after freeing the reserve goes through loadImageFromBytes,
                        // which returns null instead of throwing.
                        THJava.releaseMemory(THJava.memoryReserve, null);
                        image = loadImageFromBytes(data.bytes);
                    }
                    // save data for later
                    data.image = image;
				}
                catch (Exception exception)
                {
                }
            }
        }
        else  // already decoded
            image = data.image;
        return image;
    }

    public static Image loadImageFromName(String name)
    {
        Image img = null;
        try
        {
            // Loads a named resource image; any exception gives null.
            img = Image.createImage(name);
        }
        catch (Exception exception)
        {
        }
        return img;
    }

    public static Image loadImageFromBytes(byte[] data)
    {
        Image img = null;
        try
        {
            // An exception gives null; an out-of-memory error frees the reserve and also gives
            // null.
            img = Image.createImage(data, 0, data.length);
        }
        catch (Exception exception)
        {
        }
        catch (OutOfMemoryError exception)
        {
            THJava.releaseMemory(THJava.memoryReserve, null);
        }
        return img;
    }
}
