import java.util.Vector;

/**
 * Splits a region vertically into halves so that lookups only visit nodes overlapping a search
 * area.
 */
final class SpatialNode
{
    private int depth;
	private boolean leaf;

    private SpatialNode left;
    private SpatialNode right;
    private Rect region;
	Vector items;

    public SpatialNode(int level)
    {
        depth = 0;
        leaf = false;
        depth = level;
    }

    final void build(Rect r, Vector elements)
	{
        SpatialNode node;
        // Only the bottom half is handled by this loop, which avoids recursion on that side. The
        // top half recurses.
        for (node = this;; node = node.right)
        {
            node.region = r;
    		// make partitions deeper until either small enough range or elements
            if (elements.size() >= 64 && r.getHeight() >= 64 && node.depth <= 8)
            {
                node.left = new SpatialNode(node.depth + 1);
                node.right = new SpatialNode(node.depth + 1);
                Vector topElements = new Vector();
    		    Vector bottomElements = new Vector();
                int h = r.top + r.getHeight() / 2;
                Rect topArea = new Rect(r);
                Rect bottomArea = new Rect(r);
                topArea.bottom = h;
                bottomArea.top = h;
                Region r2;
                for (int c = 0, count = elements.size(); c < count; c++)
                {
                    r2 = (Region)elements.elementAt(c);
                    // An element crossing the midline goes to both halves, so collect() can return
                    // it twice.
                    if (r2.top <= h)
                        topElements.addElement(r2);
                    if (r2.bottom >= h)
                        bottomElements.addElement(r2);
                }
                node.left.build(topArea, topElements);
                elements = bottomElements;
                r = bottomArea;
            }
            else
                break;
        }
        node.leaf = true;
        node.items = elements;
        node.items.trimToSize();
    }

    final void collect(Rect searchArea, Vector r)
    {
        for (SpatialNode node = this;; node = node.right)
        {
            Rect intersection = node.region;
            Rect area = searchArea;
            int x = Math.max(searchArea.left, intersection.left);
            int y = Math.max(area.top, intersection.top);
            // The overlap uses inclusive edges. For example, with left 0, right 9 and region right
            // 20, the width is 10.
            int width = (area.right <= intersection.right) ? (area.right - x + 1) : (intersection.right - x + 1);
            int height = (area.bottom <= intersection.bottom) ? (area.bottom - y + 1) : (intersection.bottom - y + 1);
            if ((width > 0 && height > 0 ? width * height : 0) == 0)
                break;
            if (node.leaf)
            {
                // The leaf node itself is added, not its items. The caller reads items from it.
                r.addElement(node);
                break;
            }
            if (node.left != null) node.left.collect(searchArea, r);
            if (node.right == null) break;
        }
    }
}
