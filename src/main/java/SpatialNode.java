/*
 * Splits a set of regions into horizontal bands by y, halving a band while it holds many regions,
 * so a lookup visits only the bands that overlap a search rectangle. build fills the tree; collect
 * returns the leaf nodes, not the regions, whose bands meet the area.
 */
import java.util.Vector;

final class SpatialNode
{
    private int depth;
	private boolean leaf;

    private SpatialNode topHalf;
    private SpatialNode bottomHalf;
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
        // The top half recurses while the bottom half continues in this loop, so node ends as the
        // bottom-most leaf of this chain.
        for (node = this;; node = node.bottomHalf)
        {
            node.region = r;
    		// make partitions deeper until either small enough range or elements
            if (elements.size() >= 64 && r.getHeight() >= 64 && node.depth <= 8)
            {
                // A band splits only when it has at least 64 regions, a height of at least 64 and
                // a depth of 8 or less.
                node.topHalf = new SpatialNode(node.depth + 1);
                node.bottomHalf = new SpatialNode(node.depth + 1);
                Vector topElements = new Vector();
    		    Vector bottomElements = new Vector();
                int midY = r.top + r.getHeight() / 2;
                Rect topArea = new Rect(r);
                Rect bottomArea = new Rect(r);
                topArea.bottom = midY;
                bottomArea.top = midY;
                Region element;
                for (int c = 0, count = elements.size(); c < count; c++)
                {
                    element = (Region)elements.elementAt(c);
                    // A region that crosses the middle line goes into both halves; with midY 100,
                    // one spanning 90 to 110 lands in each.
                    if (element.top <= midY)
                        topElements.addElement(element);
                    if (element.bottom >= midY)
                        bottomElements.addElement(element);
                }
                node.topHalf.build(topArea, topElements);
                elements = bottomElements;
                r = bottomArea;
            }
            else
                break;
        }
        node.leaf = true;
        node.items = elements;
        // Each leaf keeps its own vector, trimmed to size.
        node.items.trimToSize();
    }

    final void collect(Rect searchArea, Vector result)
    {
        for (SpatialNode node = this;; node = node.bottomHalf)
        {
            Rect nodeRegion = node.region;
            int x = Math.max(searchArea.left, nodeRegion.left);
            int y = Math.max(searchArea.top, nodeRegion.top);
            // Width and height of the overlap between the search area and the node's band; zero or
            // less means they do not overlap.
            int width = (searchArea.right <= nodeRegion.right) ? (searchArea.right - x + 1) : (nodeRegion.right - x + 1);
            int height = (searchArea.bottom <= nodeRegion.bottom) ? (searchArea.bottom - y + 1) : (nodeRegion.bottom - y + 1);
            if ((width > 0 && height > 0 ? width * height : 0) == 0)
                break;
            if (node.leaf)
            {
                // The node itself is added and its items are read by the caller; a region stored
                // in two leaves can therefore be reached twice.
                result.addElement(node);
                break;
            }
            if (node.topHalf != null) node.topHalf.collect(searchArea, result);
            if (node.bottomHalf == null) break;
        }
    }
}
