/**
 * This class is the base class for region objects.
 * 
 * A Region is any rectangular element on the page; the element doesn't necessarily have
 * to be a panel.
 */
class Region {
	Panel owner;	// parent panel in the layout hierarchy
	
	byte state;
 
	/**
	 * left and right are shorts, so x coordinates outside the short range wrap; top and bottom are
	 * ints.
	 */
	short left;
	int top;
	short right;
	int bottom;

	final void reset() {
		left = 0;
		top = 0;
		// right = -1 with left = 0 gives a width of 0, and likewise for the height.
		right = -1;
		bottom = -1;
	}
	
	/**
	 * Sets the bounds for `this` Region.
	 * 
	 * @param x the position of the left edge
	 * @param top the position of the top edge
	 * @param width the width of the Region
	 * @param height the height of the Region
	 */
	final void setBounds(int x, int top, int width, int height) {
		left = (short)x;
		this.top = top;
		// The right and bottom edges are inclusive. For example, x 10 and width 20 give right 29.
		right = (short)(left + width - 1);
		bottom = this.top + height - 1;
	}
	final void setWidth(int width) {
		right = (short)(left + width - 1);
	}
	final void setHeight(int height) {
		bottom = top + height - 1;
	}
	final int getWidth() {
		return (right - left + 1);
	}
	final int getHeight() {
		return (bottom - top + 1);
	}

	/**
	 * Handles the onLayout event.
	 */
	void onLayout() {}

	void onRefresh() {}


	/**
	 * Handles a tap at the given point.
	 */
	boolean handleTap(int x, int y) {
		return false;
	}

	/**
	 * Builds the markup tag with the centre of this Region relative to its owner.
	 */
	final String toMarkup() {
		// Needs a non-null owner. The vertical offset subtracts the toolbar height unless
		// owner.layoutMode is 0.
		int ownerTop = owner.top - ((owner.layoutMode == 0) ? 0 : ToolBar.barHeight);
		int centerY = ((top + bottom) >> 1) - ToolBar.barHeight;
		return ProtocolHandler.buildPositionTag() + "<mc,"+ (((left + right) >> 1) - owner.left) + ","
			+ (centerY - ownerTop) + ","
			+ owner.left + "," + ownerTop + ","
			+ owner.id + ">\r\n";
	}
	
	/**
	 * for a meaningful representation of an Region object 
	 * 
	 */
	String describe() {
		// For a Panel this calls itself, which recurses unless Panel overrides describe.
		if (this instanceof Panel) return describe();
		return null;
	}

	/**
	 * @returns TRUE if the coordinates are within the bounds of this Region.
	 */
	final boolean containsPoint(int x, int y) {
		// The edges are inclusive, matching setBounds.
		if ((x < left || x > right) || (y < top || y > bottom))
			return false;
		return true;
	}
}
