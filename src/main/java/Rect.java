// Axis-aligned rectangle stored as inclusive left/top/right/bottom edges
final class Rect
{
    /**
     * Narrowed to short, so x values outside the short range wrap; right is stored the same way.
     */
    short left;
    int   top;
    short right;
    int   bottom;

    Rect() { }

    Rect(Rect src)
    {
        left   = src.left;
        top    = src.top;
        right  = src.right;
        bottom = src.bottom;
    }

    /**
     * The edges are inclusive, so x 10 with w 5 gives right 14, and getWidth returns 5.
     */
    Rect(int x, int y, int w, int h)
    {
        left   = (short)x;
        this.top    = y;
        right  = (short)(left + w - 1);
        bottom = this.top + h - 1;
    }

    // Set position and size
    final void set(int x, int y, int w, int h)
    {
        left   = (short)x;
        this.top    = y;
        right  = (short)(left + w - 1);
        bottom = this.top + h - 1;
    }

    // Update height only
    final void setHeight(int h) { bottom = top + h - 1; }

    // Get dimensions
    final int getWidth()    { return right - left + 1; }
    final int getHeight()   { return bottom - top + 1; }

    // Pixel area of overlap with another region (0 if no intersection)
    final int intersectionArea(Region r)
    {
        int x1 = Math.max(left, r.left);
        int y1 = Math.max(top, r.top);
        int overlapWidth, overlapHeight;
        if (right <= r.right)
            overlapWidth = right - x1 + 1;
        else
            overlapWidth = r.right - x1 + 1;
        if (bottom <= r.bottom)
            overlapHeight = bottom - y1 + 1;
        else
            overlapHeight = r.bottom - y1 + 1;

        if ((overlapWidth <= 0) || (overlapHeight <= 0))
            return 0;
        else
            return overlapWidth * overlapHeight;
    }
}
