import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class Scrollbar extends Region {

	private int dragX = 0,dragY = 0;

	/**
	 * These are transform codes for drawRegion, so one grip image serves both ends and both
	 * orientations.
	 */
	private int startTransform; //transform used to draw the grip at the start end
	private int endTransform; //transform used to draw the grip at the end
	
	boolean vertical; //if it is vertical scrollbar
	
	Rect thumb; //the bounds of thumb
	
	int thumbLength = 0; //length of the thumb of the scrollbar

	private boolean flat = false;

	private Image shade = null;

	/**
	 * Each stripe is a one-pixel line of five colours, drawn repeatedly along the bar to make the
	 * flat-style track and thumb.
	 */
	static private Image shadowStripeH = Image.createRGBImage(
			new int[] { 0x9CC0, 0x8BB9, 0x60A6, 0x0D589D, 0x0D539C }, 5, 1,
			false);

	static private Image shadowStripeV = Image.createRGBImage(
			new int[] { 0x9CC0, 0x8BB9, 0x60A6, 0x0D589D, 0x0D539C }, 1, 5,
			false);

	static private Image highlightStripeH = Image.createRGBImage(
			new int[] { 0x9C9B9B, 0xE4E2E2, 0xFFFFFF, 0xABA9A8, 0x838181 }, 5,
			1, false);

	static private Image highlightStripeV = Image.createRGBImage(
			new int[] { 0x9C9B9B, 0xE4E2E2, 0xFFFFFF, 0xABA9A8, 0x838181 }, 1,
			5, false);

	/**
	 * A 9 by 9 arrow grip; the 9-pixel end areas used in hit testing and thumb layout match this
	 * size.
	 */
	static final Image gripIcon = Image.createRGBImage(new int[] {
			0x666666, 0x666666, 0x666666, 0x666666, 0x666666, 0x666666, 0x666666, 0x666666, 0x666666,
			0x666666, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0x666666,
			0x666666, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0x000000, 0xBACBF4, 0xBACBF4, 0x666666,
			0x666666, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0x000000, 0x000000, 0xBACBF4, 0xBACBF4, 0x666666,
			0x666666, 0xBACBF4, 0xBACBF4, 0x000000, 0x000000, 0x000000, 0xBACBF4, 0xBACBF4, 0x666666,
			0x666666, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0x000000, 0x000000, 0xBACBF4, 0xBACBF4, 0x666666,
			0x666666, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0x000000, 0xBACBF4, 0xBACBF4, 0x666666,
			0x666666, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0xBACBF4, 0x666666,
			0x666666, 0x666666, 0x666666, 0x666666, 0x666666, 0x666666, 0x666666, 0x666666, 0x666666 },
			9, 9, false);

	/**
	 * 
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param owner
	 * @param vertical
	 * @param flatStyle whether the flat style is used
	 */
	Scrollbar(int x, int y, int w, int h, Panel owner, boolean vertical, boolean flatStyle) {
		shade = shadowStripeH;
		state = 1;
		flat = flatStyle;
		setBounds(x, y, w, h);
		this.owner = owner;
		thumb = new Rect();
		this.vertical = vertical;
		int length;
		if (vertical) {
			thumb.left = left;
			thumb.top = top;
			thumb.right = right;
			if (!flat) {
				// Non-flat bars keep 9 pixels at each end for the grips, which is 18 pixels less
				// track length.
				thumb.top += 9;
				startTransform = Sprite.TRANS_ROT90;
				endTransform = Sprite.TRANS_ROT270;
			}
			int height = getHeight();
			length = height -(flat?0:18);
			// Thumb length is the track length scaled by the ratio of visible to total content;
			// for example a 100-pixel bar with a 200-pixel owner gives (100-18)*100/200 = 41
			// pixels. minHeight must be non-zero.
			thumb.bottom = thumb.top + (length * height / this.owner.minHeight)
					- 1;
			setThumbLength(thumb.getHeight());
		} else {
			thumb.top = top;
			thumb.bottom = bottom;
			thumb.left = left;
			if (!flat) {
				thumb.left += 9;
				startTransform = Sprite.TRANS_NONE;
				endTransform = Sprite.TRANS_ROT180;
			}
			int width = getWidth();
			length = width -(flat?0:18);
			// Right edges are stored as shorts, so coordinates outside the short range wrap.
			thumb.right = (short)(thumb.left - 1 + (length * width / this.owner.minWidth));
			thumbLength = thumb.getWidth();
		}
	}

	/**
	 * This form has no owner, so scrolling and dragging, which use owner, need it set before use.
	 */
	Scrollbar(int x, int y, int width, int height) {
		shade = shadowStripeH;
		state = 1;
		flat = true;
		setBounds(x, y, width, height);
		thumb = new Rect();
		thumbLength = thumb.getWidth();
	}
	
	final void setThumbBounds(int left, int top, int width, int height) {
		thumb.left = (short)left;
		thumb.top = top;
		thumb.right = (short)(thumb.left + width - 1);
		thumb.bottom = thumb.top + height - 1;
	}

	/**
	 * 
	 * @param x
	 * @param y
	 */
	final void dragTo(int x, int y) {
		int newDragX = dragX;
		int newDragY = dragY;
		// Pointer coordinates are moved into the content space of the parent so they compare with
		// this bar's own bounds.
		if (owner != null && owner.owner != null) {
			x += owner.owner.getOffsetX();
			y += owner.owner.getOffsetY();
		}
		if (vertical) {
			// Drags that reach the 9-pixel grip areas are ignored so a drag never starts
			// auto-scrolling.
			if (y < top + 9 || y > bottom - 9)
				return;
			newDragX = dragX;
			if (dragY < y) {
				// The drag is turned into a tap just past the matching thumb edge, so handleTap
				// moves the thumb by exactly the pointer movement.
				newDragY = thumb.bottom + (y - dragY);
				dragY += (newDragY - thumb.bottom);
			} else {
				newDragY = thumb.top + (y - dragY);
				dragY += (newDragY - thumb.top);
			}
		} else {
			if (x < left + 9 || x > right - 9)
				return;
			newDragY = dragY;
			if (dragX < x) {
				newDragX = thumb.right + (x - dragX);
				dragX += (newDragX - thumb.right);
			} else {
				newDragX = thumb.left + (x - dragX);
				dragX += (newDragX - thumb.left);
			}
		}
		handleTap(newDragX, newDragY);
	}

	/**
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	final boolean handleTap(int x, int y) {
		
		//if the tap point is in the scrollbar
		if (containsPoint(x, y)) {

			//initialization
			int movement = 0;
			int xMovement = 0;
			int yMovement = 0;

			//if tap point in the up or left ends of the scrollbar
			if (x < left + 9 && y < top + 9)
				autoScroll(false);
			//if tap point in the down or right ends of the scrollbar
			else if (x > right - 9 && x < right && y > bottom - 9 && y < bottom)
				autoScroll(true);
			//if tap point not in the thumb
			else if (x <= thumb.left || x >= thumb.right || y <= thumb.top || y >= thumb.bottom) {
				
				//vertical scrollbar
				if (vertical) {
					//if the tap point above the thumb
					if (y < thumb.top)
						movement = y - thumb.top;
					//if the tap point below the thumb
					else if (y > thumb.bottom)
						movement = y - thumb.bottom;
					//movement of the page
					if (movement != 0) {
						// Thumb movement is scaled to content movement; for example content 400,
						// bar 100, thumb 40 gives 300 * movement / 42. The thumb is not clamped
						// here. Flat bars have no grips, so nothing is left out for them.
						yMovement = (owner.minHeight - getHeight()) * movement / (getHeight() - thumb.getHeight() - (flat ? 0 : 18));
						thumb.top += movement;
						thumb.bottom += movement;
					}
				//horizontal scrollbar
				} else { 
					if (x < thumb.left)
						movement = x - thumb.left;
					else if (x > thumb.right)
						movement = x - thumb.right;
					//movement of the page
					if (movement != 0) {
						xMovement = (owner.minWidth - getWidth()) * movement / (getWidth() - thumb.getWidth() - (flat ? 0 : 18));
						thumb.left += movement;
						thumb.right += movement;
					}
				}
				if (movement != 0)
					notifyScroll(xMovement, yMovement);
			}
			// The first tap during a drag takes the active-control slot and records where later
			// dragTo calls measure from.
			if (ReaderCanvas.dragging && ReaderCanvas.activeControl == null) {
				ReaderCanvas.activeControl = this;
				dragX = x;
				dragY = y;
			}
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param scrollDown
	 * @return
	 */
	final boolean autoScroll(boolean scrollDown) {
		//initialization
		boolean scrolled = false;
		int limit = 0;
		int actualMovement = THJava.instance.getCanvas().getMoveDistance();
		// The offset is how far the owner's content has been scrolled from its top or left.
		int offset = vertical ? owner.bounds.top - owner.top : owner.bounds.left
				- owner.left;
		//if scrolling down
		if (scrollDown) {
			//get the full length
			int totalLength = vertical ? owner.minHeight : owner.minWidth;
			//get the current seen length
			int seenLength = vertical ? owner.bounds.bottom - owner.top : owner.bounds.right - owner.left;
			//if the offset can change
			if (totalLength > seenLength) {
				//get the max offset change
				limit = totalLength - seenLength;
				//get the actual offset change
				actualMovement = Math.min(actualMovement, limit);
				scrolled = true;
			}
		//if scrolling up
		} else {
			limit = offset;
			//if the offset can change
			if (limit > 0) {
				//get the actual offset change, positive->negative
				actualMovement = -Math.min(actualMovement, limit);
				scrolled = true;
			}
		}
		//if the offset can change
		if (scrolled) {
			if (vertical) {
				// The thumb is placed from the new offset rather than moved step by step, so
				// rounding does not build up. Only bars that are not flat have the 9-pixel grips.
				thumb.top = top + (flat ? 0 : 9) + (getHeight() - thumb.getHeight() - (flat ? 0 : 18)) * (offset + actualMovement) / (owner.minHeight - getHeight());
				thumb.bottom = thumb.top + thumbLength - 1;
				notifyScroll(0, actualMovement);
			} else {
				thumb.left = (short) (left + (flat ? 0 : 9) + (getWidth() - thumb.getWidth() - (flat ? 0 : 18)) * (offset + actualMovement) / (owner.minWidth - getWidth()));
				thumb.right = (short) (thumb.left + thumbLength - 1);
				notifyScroll(actualMovement, 0);
			}
			return true;
		}
		return false;
	}

	private void notifyScroll(int xMovement, int yMovement) {
		owner.translate(xMovement, yMovement);
		// The owner is translated, marked for repaint and laid out again in that order so the next
		// paint shows the new position.
		Panel.needsRefresh = true;
		owner.onLayout();
	}

	final void onLayout() {
		setShade(shadowStripeH);
	}

	/**
	 * 
	 * @param graphics
	 */
	final void paint(Graphics graphics) {
		int savedTranslateX = 0;
		int savedTranslateY = 0;
		// Painting undoes the parent's scroll offset so the bar is drawn at its screen position.
		if (owner != null && owner.owner != null) {
			savedTranslateX = owner.owner.getOffsetX();
			savedTranslateY = owner.owner.getOffsetY();
		}
		
		if (flat) {
			paintFlat(graphics, savedTranslateX, savedTranslateY);
			return;
		}
		
		//background color
		graphics.setColor(0xEEEDE3);
		//background
		ReaderCanvas.fillClippedRect(left - savedTranslateX, top - savedTranslateY, getWidth(), getHeight(), graphics);
		//draw grip for the up/left end
		graphics.drawRegion(gripIcon, 0, 0, 9, 9, startTransform, left - savedTranslateX, top - savedTranslateY, Graphics.LEFT | Graphics.TOP);
		//light blue color
		graphics.setColor(0xBACBF4);
		//light blue bar
		ReaderCanvas.fillClippedRect(thumb.left - savedTranslateX, thumb.top - savedTranslateY + 1, thumb.getWidth(), thumb.getHeight() - 1, graphics);
		//grey border
		graphics.setColor(0x666666);
		graphics.drawRect(thumb.left - savedTranslateX, thumb.top- savedTranslateY + 1, thumb.getWidth() - 1, thumb.getHeight() - 2);
		//draw grip for the bottom/right end
		graphics.drawRegion(gripIcon, 0, 0, 9, 9, endTransform, right - savedTranslateX - 8, bottom - savedTranslateY - 8, Graphics.LEFT | Graphics.TOP);
		if (THJava.instance.getCanvas().viewMode != 0 && ReaderCanvas.tileDrawing) {
			THJava.instance.getCanvas().drawItem(this, 2, null);
		}
	}

	/**
	 * Flat styling
	 * 
	 * @param g
	 * @param savedTranslateX
	 * @param savedTranslateY
	 */
	final void paintFlat(Graphics g, int savedTranslateX, int savedTranslateY) {
		g.setColor(1381653);
		// The bar's direction is taken from the thumb's shape, not from the vertical flag.
		if (thumb.getWidth() > thumb.getHeight()) {		
			ReaderCanvas.fillClippedRect(left - savedTranslateX, top - savedTranslateY, getWidth(), 1, g);			
			int leftEnd = left - savedTranslateX;			
			int rightEnd = leftEnd + getWidth();			
			int thumbStart = thumb.left - savedTranslateX;			
			int thumbEnd = thumbStart + thumb.getWidth();			
			int y=top - savedTranslateY + 1;
			for (int x = leftEnd; x < thumbStart; x++) {				
				g.drawRegion(highlightStripeV, 0, 0, 1, 5, 0, x, y, 0);			}
			g.setColor(873116);
			g.drawLine(thumbStart,y,thumbStart,y+4);
			// The shaded span runs to thumbEnd inclusive, so the end line drawn next covers the
			// last column.
			for (int x = thumbStart+1; x <= thumbEnd; x++) {
				g.drawRegion(shadowStripeV, 0, 0, 1, 5, 0, x, y, 0);
			}
			g.drawLine(thumbEnd,y,thumbEnd,y+4);
			for (int x = thumbEnd + 1; x < rightEnd; x++) {				
				g.drawRegion(highlightStripeV, 0, 0, 1, 5, 0, x, y, 0);
			}
		} else {			
			ReaderCanvas.fillClippedRect(left - savedTranslateX, top - savedTranslateY, 1, getHeight(), g);			
			int topEnd = top - savedTranslateY;			
			int bottomEnd = topEnd + getHeight();		            
			int thumbStart = thumb.top - savedTranslateY;			
			int thumbEnd = thumbStart + thumb.getHeight();			
			int x=left - savedTranslateX + 1;			
			for (int y = topEnd; y < thumbStart; y++) {				
				g.drawRegion(highlightStripeH, 0, 0, 5, 1, 0, x, y, 0);			}

			// draw the start boundary of the thumb first
			g.setColor(873116);
			g.drawLine(x,thumbStart,x+4,thumbStart);
			
			// draw the shading inside of the thumb
			if (shade!=null){
				// The thumb's first and last rows are left for the boundary lines drawn around the
				// shading.
				for (int y = thumbStart+1; y < thumbEnd-1; y++){
					g.drawRegion(shade, 0, 0, 5, 1, 0, x, y, 0);
				}
			}
			
			// draw the end boundary of the thumb second
			g.drawLine(x,thumbEnd-1,x+4,thumbEnd-1);
			
			for (int y = thumbEnd; y < bottomEnd; y++) {
				g.drawRegion(highlightStripeH, 0, 0, 5, 1, 0, x, y, 0);
			}
		}
	}

	/**
	 * Gets the thumb scroll bar length
	 */
	public final int getThumbLength() {
		return thumbLength;
	}

	/**
	 * Sets the thumb scroll bar length
	 */
	public final void setThumbLength (int length) {
		// The thumb is never shorter than 6 pixels, so it stays visible and can still be tapped on
		// long content.
		if (length >= 6) {
			this.thumbLength = length;
		} else {
			thumbLength = 6;
			thumb.bottom = thumb.top + thumbLength;
		}
	}

	final void setShade (Image shade) {
		this.shade = shade;
	}

}
