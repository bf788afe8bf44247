/**
 * A CachedPage node holds a page layout together with its scroll state.
 * 
 * <p>Nodes form a linked list sorted by key. One further node can be kept
 * outside the list as the "pooled" node.</p>
 */
public final class CachedPage {
	/** The first node of the list. */
	private static CachedPage head = null;
	/** A node kept outside the list. */
	static CachedPage pooled = null;
	/**
	 * Set when truncateAfter(-1) empties the list.
	 */
	static boolean pooledReset = false;
	/** The key by which the list is sorted. */
	public int key;
	/** Set on the node chosen by selectById. */
	private boolean selected = false;
	public static int lastPageId = -2;
	/** The page layout held by this node. */
	public Page view = null;
	/**
	 * The clearing code in this class never resets these, so a node reused after clearing keeps
	 * its old scroll and cursor values.
	 */
	public int x = 0;
	public int y = 0;
	public int cursorX = 0;
	public int cursorY = 0;
	/** The scrollbars of this node's page. 
	 * @see #layoutAll
	 */
	Scrollbar horizontalBar = null;
	Scrollbar verticalBar = null;
	/**
	 * The next node in the list.
	 */
	private CachedPage next;

	/**
	 * A new node has key 0 and no page. It joins the list only through insert.
	 */
	public CachedPage() {
		key = 0;
		view = null;
	}

	/**
	 * Inserts a node into the list, ordered by key.
	 * 
	 * <p>A node already in the list with the same key is unlinked and cleared first.</p>
	 * 
	 * @param key the key of the node being inserted
	 * @param entry the node to insert
	 */
	static void insert(int key, CachedPage entry) {
		// A null entry returns before the search, so a node with the same key stays in the list.
		if (entry == null) {
			return;
		}

		/* Look for a node with the same key. */
		CachedPage cur = head, prev = null;
		// Finds the first node with an equal key. Only one is removed, so keys stay unique only if
		// every insert goes through here.
		while (cur != null && cur.key != key) {
			prev = cur;
			cur = cur.next;
		}

		/* If there is one, unlink and clear it. */
		if (cur != null) {
			if (prev != null) {
				prev.next = cur.next;
			} else {
				/* The matching node is the head, so adjust the reference. */
				head = cur.next;
			}
				// The removed node's page and scrollbars are dropped here. If entry is that same
				// node, it is linked back in below with its page and scrollbars already gone.
				cur.view = null;
				cur.next = null;
				cur.verticalBar = null;
				cur.horizontalBar = null;
		}

		/* Find the insertion point by key order. */
		cur = head;
		prev = null;
		// The <= comparison places the new node after all nodes with an equal or smaller key.
		while (cur != null && cur.key <= key) {
			prev = cur;
			cur = cur.next;
		}

		/* The list is empty. */
		if (prev == null && cur == null) {
			head = entry;
			entry.next = null;
			return;
		}

		/* Append the node at the end. */
		if (prev != null && cur == null) {
			prev.next = entry;
			entry.next = null;
			return;
		}

		// Every key in the list is greater, so the entry becomes the new head.
		if (prev == null && cur != null) {
			entry.next = cur;
			head = entry;
			return;
		}

		/* Add "entry" between "prev" and "cur". */
		if (prev != null && cur != null) {
			entry.next = cur;
			prev.next = entry;
		}
	}

	/**
	 * Looks for a node with the given key.
	 * 
	 * @param key the key of interest
	 * @return the node, or NULL if it can not be found.
	 */
	static CachedPage find(int key) {
		if (head == null)	return null;
		for (CachedPage cur = head; cur != null; cur = cur.next)
			if (cur.key == key)
				return cur;
		return null;
	}

	/**
	 * Clears and drops the pooled node.
	 */
	static void clearPool() {
		if (pooled != null) {
			pooled.verticalBar = null;
			pooled.horizontalBar = null;
			pooled.view = null;
			pooled.next = null;
			pooled = null;
		}
	}

	/**
	 * Each next link is read before it is cleared, so the walk can continue.
	 */
	private static void recycleChain(CachedPage cur) {
		while (cur != null) {
			CachedPage next = cur.next;
			// Drop the references held by each node of the chain.
			cur.view = null;
			cur.verticalBar = null;
			cur.horizontalBar = null;
			cur.next = null;
			cur = next;
		}
	}


	/**
	 * Cuts the list after the last node whose key is not greater than the given key.
	 * 
	 * @param lastKey the highest key to keep; -1 clears the whole list
	 */
	static void truncateAfter(int lastKey) {
		// An empty list returns at once, so even -1 leaves pooledReset as it was.
		if (head == null)	return;
		// -1 drops every node, the head included, and sets pooledReset. The pooled node is left as
		// it is.
		if (lastKey == -1) {
			// The rest of the chain is cleared before the head, since clearing head.next first
			// would lose the link to it.
			recycleChain(head.next);
			pooledReset = true;
			head.view = null;
			head.verticalBar = null;
			head.horizontalBar = null;
			head.next = null;
			head = null;
			return;
		}

		// The list is sorted, so a head key above the limit means no node is kept; the nodes are
		// dropped without being cleared.
		if (head.key > lastKey) {
			// every node has a greater key
			head = null;
			return;
		}

		CachedPage cur = head, prev = null;
		while (cur != null) {
			if (cur.key <= lastKey) {
				prev = cur;
				cur = cur.next;
				continue;
			}
			// found the node where prev.key <= lastKey & cur.key > lastKey
			prev.next = null;
			CachedPage rest = prev.next;
			while (rest != null) {
				rest.view = null;
				rest.next = null;
				cur.verticalBar = null;
				cur.horizontalBar = null;
			}
			break;
		}
	}

	/**
	 * Gives every listed page, and the pooled one, the passed canvas size and new scrollbars that
	 * replace any it had. Nodes without a page are skipped.
	 */
	static void layoutAll(int canvasWidth, int canvasHeight) {
		CachedPage cur = head;
		while (cur != null) {
			layoutNode(cur, canvasWidth, canvasHeight);
			cur = cur.next;
		}
		// The pooled node is outside the list but is laid out as well.
		if (pooled != null)
			layoutNode(pooled, canvasWidth, canvasHeight);
	}

	private static void layoutNode(CachedPage entry, int canvasWidth, int canvasHeight) {
		if (entry == null)	return;
		Page page;
		if ((page = entry.view) != null) {
			// The root takes the passed size before its bounds are reset.
			page.root.setWidth(canvasWidth);
			page.root.setHeight(canvasHeight);
			page.root.resetBounds();
			// Scrollbar positions come from the canvas fields, not from the width and height
			// arguments.
			int width = THJava.instance.getCanvas().canvasWidth;
			int height = THJava.instance.getCanvas().canvasHeight;
			int split = THJava.instance.getCanvas().splitY;
			int scaledWidth = THJava.instance.getCanvas().scaledPageWidth;
			int scaledHeight = THJava.instance.getCanvas().scaledPageHeight;
			// Scrollbars are 6 pixels thick, along the bottom and right edges of the full canvas
			// or of the area above splitY.
			if (THJava.instance.getCanvas().viewMode == 0) {
				/* Scrollbars along the full canvas. */
				entry.horizontalBar = new Scrollbar(0, height - 6, width, 6,
					/* owner = */ page.root, /* isVertical = */ false, /* isFloating = */ true);
				entry.verticalBar = new Scrollbar(width - 6, 0, 6, height,
					/* owner = */ page.root, /* isVertical = */ true, /* isFloating = */ true);
			} else {
				/* Scrollbars above the split line. */
				entry.horizontalBar = new Scrollbar(0, split - 6, width, 6,
					/* owner = */ page.root, /* isVertical = */ false, /* isFloating = */ true);
				entry.verticalBar = new Scrollbar(width - 6, 0, 6, split,
					/* owner = */ page.root, /* isVertical = */ true, /* isFloating = */ true);
				// Thumb length is the visible span scaled to the page size. For example, a scaled
				// height of 300, a split of 100 and a page height of 600 give 50. A page size of 0
				// would divide by zero.
				entry.verticalBar.setThumbLength((scaledHeight * split) / page.contentHeight);
				// The same scaling across. For example, a scaled width of 240, a canvas width of
				// 240 and a page width of 480 give 120. In view mode 0 neither thumb length is set
				// here.
				entry.horizontalBar.setThumbLength((scaledWidth * width) / page.contentWidth);
			}
		}
	}

	/**
	 * Returns the first selected node in list order.
	 */
	static CachedPage findSelected() {
		if (head == null) return null;
		CachedPage selected = head;
		while (selected != null) {
			if (selected.selected)
				break;
			selected = selected.next;
		}

		// Returns null when no node is selected.
		return selected;
	}

	/**
	 * The pooled node is not visited, so its flag keeps its value. A key that matches no node
	 * clears every selection in the list.
	 */
	static void selectById(int key) {
		if (head == null) return;

		CachedPage cur = head;
		// Every node is visited, so at most one node with a given key ends up selected and all
		// others are cleared.
		while (cur != null) {
			if (cur.key == key) {
				cur.selected = true;
			} else {
				cur.selected = false;
			}
			cur = cur.next;
		}
	}
}
