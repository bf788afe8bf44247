import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The page on screen: the panel tree that ProtocolHandler.readCommands builds from the server's
 * answer (or showStartPage builds for the start page), with its images.
 *
 * <p>Regions hold document coordinates. The page buffer holds the document window set by
 * setViewport, and render() repaints the buffer area set by setDirtyRegion.</p>
 */
final class Page {
	/** 0 for a page the server sent, 1 for the local start page. */
	byte loadState;
	/** The top panel; its owner is null. */
	Panel root;
	/** The panel that parsed items are added to. */
	Panel current;
	/** Document size in pixels. */
	int contentWidth;
	int contentHeight;
	/** Expected size of the page in bytes, for the progress bar. */
	int totalSize;
	long responseLength;
	/** The page icon. */
	byte[] iconData;
	/** The page id sent in the form tag. */
	int formId;
	/** The search-provider button of the start page. */
	Region searchButton;
	/** The wide-item areas (Shapes) that the cursor scrolls into view. */
	Vector autoScrollAreas = new Vector();
	/** The radio buttons (CheckBoxes), for clearing a group. */
	Vector radioButtons = new Vector();
	/** The document window held in the page buffer. */
	Rect visibleBounds = new Rect();
	/** The buffer area to repaint. */
	Rect dirtyRegion = new Rect();
	private String title;
	private String url;
	/** ImageData by id. */
	private Hashtable images = new Hashtable();

	Page(byte state) {
		loadState = state;
		// The page id is taken when the page is created; rebuild takes it again later.
		formId = THJava.currentPage;
		ReaderCanvas canvas = THJava.instance.getCanvas();
		// The buffer starts at the document origin and is wholly dirty, so the first render paints
		// all of it. root is still null here, so the root's offset is set only once add(Panel)
		// makes a root.
		setViewport(0, 0, canvas.pageWidth, canvas.pageHeight);
		setDirtyRegion(0, 0, canvas.pageWidth, canvas.pageHeight);
	}

	final String getTitle() {
		return title;
	}

	final void setTitle(String title) {
		this.title = title;
	}

	final String getUrl() {
		return url;
	}

	final void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Adds a region to the current panel; one with a positive state also takes part in key
	 * navigation.
	 */
	final void add(Region region) {
		current.addChild(region);
		current.addSelectable(region);
	}

	/**
	 * The first panel becomes the root. A later one goes under the panel whose type is its parent
	 * id (the layout mode it was made with), or under the root. Either becomes the current panel.
	 */
	final void add(Panel panel) {
		if (root == null) {
			root = panel;
			// The new root takes the window set in the constructor or by a later setViewport.
			applyViewport();
		} else {
			// A panel's layoutMode is matched against the ids of existing panels; with no match it
			// goes under the root.
			Panel parent = findPanel(panel.layoutMode);
			if (parent == null) {
				parent = root;
			}
			parent.addChild(panel);
			parent.addSubPanel(panel);
			panel.setParent(parent);
		}
		current = panel;
	}

	final void add(ImageData data) {
		// A Long key boxes the id for Hashtable; a second image with the same id replaces the
		// first.
		images.put(new Long(data.id), data);
	}

	/**
	 * Returns null while the image has not arrived.
	 */
	final ImageData getImageData(long id) {
		return (ImageData)images.get(new Long(id));
	}

	final Panel findPanel(int id) {
		if (root == null) {
			return null;
		}
		return findPanel(root, id);
	}

	/**
	 * The search is depth-first with parents before children, so the first match in child order
	 * wins. Only Panel children are searched.
	 */
	private static Panel findPanel(Panel panel, int id) {
		if (panel.id == id) {
			return panel;
		}
		for (int i = 0; i < panel.children.size(); i++) {
			Object child = panel.children.elementAt(i);
			if (child instanceof Panel) {
				Panel found = findPanel((Panel)child, id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Sets the document height, for example with room for the soft-key bar at the end of a page.
	 */
	final void setTotalHeight(int height) {
		contentHeight = height;
		if (root != null) {
			// The root's minimum height follows, so the root is at least as tall as the document.
			root.minHeight = height;
		}
	}

	/**
	 * Sets the document window that the page buffer holds; the root's offset follows it, so that
	 * the root draws document point (x, y) at buffer point (0, 0).
	 */
	final void setViewport(int x, int y, int width, int height) {
		visibleBounds.set(x, y, width, height);
		applyViewport();
	}

	private void applyViewport() {
		if (root != null) {
			// The window origin is added to the root's own position; e.g. a root at (0, 0) and a
			// window at (0, 300) give content bounds starting at (0, 300).
			root.setContentBounds(root.left + visibleBounds.left, root.top + visibleBounds.top,
				root.getWidth(), root.getHeight());
		}
	}

	final void setDirtyRegion(int x, int y, int width, int height) {
		dirtyRegion.set(x, y, width, height);
	}

	/**
	 * Repaints the dirty region of the page buffer: the page colour first, then the panel tree.
	 * The dirty region is kept, so a later render repaints it again.
	 */
	final void render() {
		Graphics g = ProtocolHandler.graphics;
		// With no graphics nothing is painted and the dirty region stays as it is.
		if (g == null) {
			return;
		}
		// The caller's clip is saved here and set back at the end, so render leaves it as it found
		// it.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(dirtyRegion.left, dirtyRegion.top, dirtyRegion.getWidth(), dirtyRegion.getHeight());
		g.setColor(ProtocolHandler.backgroundColour);
		g.fillRect(dirtyRegion.left, dirtyRegion.top, dirtyRegion.getWidth(), dirtyRegion.getHeight());
		if (root != null) {
			root.onLayout();
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * A tap, or FIRE, at a point of the page buffer.
	 */
	final void activateAt(int x, int y) {
		if (root != null) {
			root.handleTap(x, y);
		}
	}

	/**
	 * After the view mode changed: the root's bounds are made again at the current window, and the
	 * nested panels' clips are worked out again when they are next drawn.
	 */
	final void resetLayout() {
		if (root != null) {
			root.resetBounds();
			applyViewport();
		}
		// The flag is static and is set even when there is no root.
		Panel.needsRefresh = true;
	}

	/**
	 * Drops decoded images that can be decoded again from their bytes, until the target amount of
	 * memory is free.
	 */
	final void ensureMemory(int target) {
		Enumeration e = images.elements();
		// The loop stops once free memory reaches the target (in bytes) or the images run out. gc
		// runs after each drop so that freeMemory shows the space freed.
		while (Runtime.getRuntime().freeMemory() < target && e.hasMoreElements()) {
			ImageData data = (ImageData)e.nextElement();
			// Images with no bytes are kept, since they could not be decoded again.
			if (data.bytes != null && data.image != null) {
				data.image = null;
				System.gc();
			}
		}
	}

	/**
	 * The page leaves the screen for the back/forward cache: its decoded images are dropped, and
	 * are decoded again when it is shown.
	 */
	final void finish() {
		Enumeration e = images.elements();
		while (e.hasMoreElements()) {
			ImageData data = (ImageData)e.nextElement();
			if (data.bytes != null) {
				data.image = null;
			}
		}
	}

	/**
	 * After a load: the panels' lists are trimmed and the index for key navigation is built over
	 * the selectable items.
	 */
	final void buildIndex() {
		if (root != null) {
			root.build();
		}
	}

	/**
	 * The items changed, or the root is about to be laid out: the page id is taken again and the
	 * navigation index is built anew.
	 */
	final void rebuild() {
		formId = THJava.currentPage;
		if (root != null) {
			root.build();
		}
	}
}
