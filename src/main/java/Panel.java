/*
 * Panel is a scrollable container region that holds drawable children, focusable selectables and
 * nested sub-panels, and turns taps, direction keys and repaints into work on them. Its content
 * rectangle, bounds, moves against its own left/top edges, so the gap between the two is the
 * scroll offset. Child positions are in content coordinates and pass through that offset on the
 * way in. onLayout fills clipBounds and viewport, and handleTap, saveClip and describe rely on
 * those values afterwards. Static pointerX/pointerY, needsRefresh and fields on ReaderCanvas and
 * THJava are shared by every panel. build must run after the selectables are added so findNext can
 * search the spatial index.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Panel extends Region
{
	/**
	 * Identifier passed in at construction; this class stores it but never reads it.
	 */
	int id;
	/**
	 * Full content size. When the panel is smaller than this, scrollbars are created, and build
	 * uses it as the extent of the spatial index.
	 */
	int minWidth;
	int minHeight;
	short layoutMode;
	/**
	 * In layoutMode > 0 both scrollbars are created together or neither is, so a non-null
	 * horizontalScrollbar also means there is a vertical one.
	 */
	Scrollbar verticalScrollbar;
	Scrollbar horizontalScrollbar;
	/**
	 * Content rectangle. bounds.left - left and bounds.top - top are the scroll offsets added to
	 * incoming coordinates and used by getOffsetX/getOffsetY.
	 */
	Rect bounds;
	Vector children;
	/**
	 * Focusable regions, filtered by addSelectable to those with state > 0. findNext and navigate
	 * search them, and navigate assumes they are in reading order.
	 */
	Vector selectables;
	private Vector subPanels;
	/**
	 * Built by build. When it is null, findNext falls back to scanning every selectable.
	 */
	private SpatialNode spatialIndex;
	/**
	 * Visible area in graphics coordinates, minus the 10-pixel scrollbar gutters and intersected
	 * with the owner's clip. It is null when nothing is visible.
	 */
	private Rect clipBounds;
	/**
	 * When set, the next non-root onLayout first recomputes its owner's clip chain, then clears
	 * the flag.
	 */
	public static boolean needsRefresh = false;
	/**
	 * Tap position in root coordinates, stored by the root panel. Nested panels test it against
	 * their clip while they receive translated coordinates.
	 */
	private static int pointerX;
	private static int pointerY; 
	// cached parameters
	Rect viewport;
	/**
	 * When true, onLayout skips all clip computation and calls onRefresh on children instead of
	 * onLayout.
	 */
	private boolean repaintOnly = false;
	private int savedClipX;
	private int savedClipY;
	private int savedClipWidth;
	private int savedClipHeight;

	Panel(int id, int left, int top, int width, int height, int minWidth, int minHeight, int layoutMode)
	{
		this.id = id;
		// Fills left/top/right/bottom first, because bounds is copied from them just below.
		setBounds(left, top, width, height);
		this.minWidth = minWidth;
		this.minHeight = minHeight;
		this.layoutMode = (short)layoutMode;
		children = new Vector();
		selectables = new Vector();
		subPanels = new Vector();
		bounds = new Rect();
		bounds.left = this.left;
		bounds.top = this.top;
		bounds.right = this.right;
		bounds.bottom = this.bottom;

		if (this.layoutMode > 0) {
			
			// Scrollbars are skipped when the content fits or when the panel is 18 pixels high or
			// less.
			if ((width >= minWidth && height >= minHeight)
			|| getHeight() <= 18) {
				// no scrollbars
			} else {
				// horizontal
				horizontalScrollbar = new Scrollbar(this.left, this.bottom - 9, getWidth() - 9, 9, this, false, false);
				// Both axes give up a 10-pixel gutter, which is 9 pixels of bar plus a 1-pixel
				// gap, so content never draws under the bars.
				bounds.right -= 10;
				// vertical
				int length = getHeight() <= 27 ? getHeight() - 1 : getHeight() - 9;
				verticalScrollbar = new Scrollbar(this.right - 9, this.top, 9, length, this, true, false);
				bounds.bottom -= 10;
			}

		} else {
			// A panel with layoutMode <= 0 creates the canvas-wide 6-pixel reader scrollbars
			// instead of its own. In split view they only span the area above splitY.
			if (THJava.instance.getCanvas().viewMode == 0) {
				ReaderCanvas.horizontalBar = new Scrollbar(0, THJava.instance.getCanvas().canvasHeight - 6, THJava.instance.getCanvas().canvasWidth, 6, this, false, true);
				ReaderCanvas.verticalBar = new Scrollbar(THJava.instance.getCanvas().canvasWidth - 6, 0, 6, THJava.instance.getCanvas().canvasHeight, this, true, true);
			} else {
				ReaderCanvas.horizontalBar = new Scrollbar(0, THJava.instance.getCanvas().splitY - 6, THJava.instance.getCanvas().canvasWidth, 6, this, false, true);
				ReaderCanvas.verticalBar = new Scrollbar(THJava.instance.getCanvas().canvasWidth - 6, 0, 6, THJava.instance.getCanvas().splitY, this, true, true);
				// Thumb length is the visible part scaled by view size over content size. For
				// example, scaledPageHeight 200, splitY 100 and contentHeight 400 give a 50-pixel
				// thumb.
				ReaderCanvas.verticalBar.setThumbLength(THJava.instance.getCanvas().scaledPageHeight*THJava.instance.getCanvas().splitY/ProtocolHandler.currentPage.contentHeight);
				ReaderCanvas.horizontalBar.setThumbLength(THJava.instance.getCanvas().scaledPageWidth*THJava.instance.getCanvas().canvasWidth/ProtocolHandler.currentPage.contentWidth);
			}
		}
	}

	/**
	 * Discards any scroll offset by making bounds match the panel's own edges again.
	 */
	final void resetBounds()
	{
		bounds = new Rect();
		bounds.left = this.left;
		bounds.top = this.top;
		bounds.right = this.right;
		bounds.bottom = this.bottom;
	}

	final void addChild(Region child)
	{
		children.addElement(child);
	}

	/**
	 * Regions with state <= 0 are never added, so they can never take focus.
	 */
	final void addSelectable(Region child)
	{
		if (child.state > 0) {
			selectables.addElement(child);
		}
	}

	final void removeSelectable(Region child)
	{
		selectables.removeElement(child);
	}

	final void addSubPanel(Region child)
	{
		subPanels.addElement(child);
	}

	/**
	 * Trims the vectors, indexes the selectables over the full content area and then recurses into
	 * sub-panels. Selectables added after this call are missing from the index.
	 */
	final void build()
	{
		children.trimToSize();
		selectables.trimToSize();
		subPanels.trimToSize();
		spatialIndex = new SpatialNode(0);
		spatialIndex.build(new Rect(left, top, minWidth, minHeight), selectables);

		for (int i = 0; i < subPanels.size(); i++) {
			((Panel)subPanels.elementAt(i)).build();
		}
	}

	/**
	 * Returns true whenever the tap reaches this panel's body, even if no child takes it. It
	 * returns false only when a nested panel's clip is missing or does not contain the pointer.
	 */
	final boolean handleTap(int x, int y)
	{
		if (owner == null) {
			// Only the root records the raw pointer, so nested panels compare the root-space point
			// with their graphics-space clip.
			pointerX = x;
			pointerY = y;
		} else {
			// check if inside clip area
			updateClip();
			if (clipBounds == null) {
				return false;
			} else {
				int scroll = 0;
				if (horizontalScrollbar != null) {
					// The bars sit outside clipBounds, so the hit area is widened by the gutter to
					// let taps reach them. This relies on the vertical bar existing whenever the
					// horizontal one does.
					scroll = 10;
				}
				// use root canvas co-ordinates for pointer location
				if (pointerX < clipBounds.left || pointerY < clipBounds.top
				|| pointerX > clipBounds.right + scroll || pointerY > clipBounds.bottom + scroll) {
					return false;
				}
			}

			// handle verticalScrollbar
			if (verticalScrollbar != null && verticalScrollbar.handleTap(x, y)) {
				return true;
			} else if (horizontalScrollbar != null && horizontalScrollbar.handleTap(x, y)) {
				return true;
			}
		}
		// Shifts the tap into content coordinates. For example, left 10 and bounds.left 40 turn x
		// 50 into 80.
		int tx = x + (bounds.left - left);
		int ty = y + (bounds.top - top);

		try {
			if (children != null) {

				// Children are tried from last to first, so regions added later, which are drawn
				// on top, get the tap first.
				for (int i = children.size() - 1; i >= 0; i--) {
					Region child;
					// A child is eligible when it is enabled, or when bit 0 of imageMenuFlags is
					// set. While dragging only sub-panels are eligible, and with that bit set only
					// panels and image items are.
					if ((child = (Region)children.elementAt(i)) != null
					&& (child.state > 0 ||
					(ReaderCanvas.imageMenuFlags & 1) == 1) &&
					(!ReaderCanvas.dragging || child instanceof Panel) &&
					((ReaderCanvas.imageMenuFlags & 1) != 1 || child instanceof Panel || (ReaderCanvas.imageMenuFlags & 1) == 1 && child instanceof ImageItem)) {
						if (child.handleTap(tx, ty)) {
							return true;
						}
					}
				}
			}
		} catch(Exception ex) {
		} catch(OutOfMemoryError e) {
			// Frees the memory reserve so the tap can end without failing.
			THJava.releaseMemory(THJava.memoryReserve, null);
		}
		// With no child hit, a nested panel toggles panel focus and takes or drops
		// THJava.focusedPanel. The root always clears focus.
		if (owner != null) {
			if (THJava.panelFocused = !THJava.panelFocused) {
				THJava.focusedPanel = this;
			} else {
				THJava.focusedPanel = null;
				// close overlay here
				ReaderCanvas.focusState = 0;
			}
		} else {
			THJava.panelFocused = false;
			THJava.focusedPanel = null;
			ReaderCanvas.focusState = 0;
		}
		return true;
	}

	/**
	 * Gap from the cursor point to the candidate's near edge in the key direction. It is positive
	 * when the candidate lies ahead. For example, LEFT with cursorX 100 and cand.right 80 gives
	 * 20. Other keys give 0.
	 */
	private static int directionalDistance(int cursorX, int cursorY, Region cand, int keyAction)
	{
		int dist = 0;
		if (keyAction == Canvas.LEFT) {
			dist = cursorX - cand.right;
		} else if (keyAction == Canvas.RIGHT) {
			dist = cand.left - cursorX;
		} else if (keyAction == Canvas.UP) {
			dist = cursorY - cand.bottom;
		} else if (keyAction == Canvas.DOWN) {
			dist = cand.top - cursorY;
		}
		return dist;
	}

	/**
	 * Finds the region to focus after moving the cursor rectangle in the key direction, and leaves
	 * the next step length in the canvas move distance. The cursor is shifted into content space
	 * in place, so callers pass a copy.
	 */
	final Region findNext(int x, int y, Rect cursor, int keyAction)
	{
		try {
			// check scrollbars first
			int dist;
			if (verticalScrollbar != null && cursor.intersectionArea(verticalScrollbar) > 0
			&& ((dist = directionalDistance(x, y, verticalScrollbar, keyAction)) > 0
			|| dist == 0 && ReaderCanvas.focusedItem != verticalScrollbar)) {
				THJava.instance.getCanvas().resetMoveDistance();
				if (dist <= THJava.instance.getCanvas().getMoveDistance()) {
					// Aims the next move at the bar's centre. For example, width 9 adds 4.
					dist += (verticalScrollbar.getWidth() - 1)>>1;
					THJava.instance.getCanvas().setMoveDistance(dist);
					return verticalScrollbar;
				}
			}
			int dist2;
			if (this.horizontalScrollbar != null && cursor.intersectionArea(this.horizontalScrollbar) > 0
			&& ((dist2 = directionalDistance(x, y, this.horizontalScrollbar, keyAction)) > 0
			|| dist2 == 0 && ReaderCanvas.focusedItem != this.horizontalScrollbar)) {
				THJava.instance.getCanvas().resetMoveDistance();
				if (dist2 <= THJava.instance.getCanvas().getMoveDistance()) {
					dist2 += (horizontalScrollbar.getHeight() - 1)>>1;
					THJava.instance.getCanvas().setMoveDistance(dist2);
					return this.horizontalScrollbar;
				}
			}

			// Puts the cursor into this panel's content space so it matches child and index
			// coordinates.
			cursor.left += (this.bounds.left - this.left);
			cursor.right += (this.bounds.left - this.left);
			cursor.top += (this.bounds.top - this.top);
			cursor.bottom += (this.bounds.top - this.top);

			int tx = x + (this.bounds.left - this.left);
			int ty = y + (this.bounds.top - this.top);

			Region best = null;
			int bestDist = 999999;
			int bestOverlap = 0;
			// fallback candidate if no regular candidate is found
			Region candidate = null;
			Region focusedTarget = null;
			int bestMoveDist = THJava.instance.getCanvas().getMoveDistance();

			{
				// Checks whether the next step would stay inside the currently focused item. If
				// so, it lengthens the step so long items are crossed faster.
				if (ReaderCanvas.focusedItem != null && ReaderCanvas.focusedItem.owner == this) {
					int tx1 = tx;
					int ty1 = ty;
					int localMoveDistance = THJava.instance.getCanvas().getMoveDistance();
					int reducedDist = 0;

					// hidden image items move by half the distance
					if (ReaderCanvas.focusedItem instanceof ImageItem
					&& ((ImageItem)ReaderCanvas.focusedItem).hidden) {
						// Hidden image items use half the step and are never doubled.
						localMoveDistance >>= 1;
						reducedDist = 1;
					}
					{
						if (keyAction == Canvas.LEFT) {
							tx1 = tx - localMoveDistance;
						} else if (keyAction == Canvas.RIGHT) {
							tx1 = tx + localMoveDistance;
						} else if (keyAction == Canvas.UP) {
							ty1 = ty - localMoveDistance;
						} else if (keyAction == Canvas.DOWN) {
							ty1 = ty + localMoveDistance;
						}
					}
					{
						Region cand = ReaderCanvas.focusedItem;
						if (tx1 >= cand.left && tx1 <= cand.right &&
						ty1 >= cand.top && ty1 <= cand.bottom) {
							if (reducedDist == 0) {
								int step = localMoveDistance;
								if (keyAction == Canvas.LEFT) {
									tx1 -= step;
								} else if (keyAction == Canvas.RIGHT) {
									tx1 += step;
								} else if (keyAction == Canvas.UP) {
									ty1 -= step;
								} else if (keyAction == Canvas.DOWN) {
									ty1 += step;
								}
								// The step is doubled. The cursor grows by the extra step only if
								// the doubled point is still inside the item, otherwise the step
								// returns to its single length.
								localMoveDistance += step;
								if (tx1 >= cand.left && tx1 <= cand.right &&
								ty1 >= cand.top && ty1 <= cand.bottom) {
									if (keyAction == Canvas.LEFT) {
										cursor.left -= step;
									} else if (keyAction == Canvas.RIGHT) {
										cursor.right = (short)(cursor.left + localMoveDistance - 1);
									} else if (keyAction == Canvas.UP) {
										cursor.top -= step;
									} else if (keyAction == Canvas.DOWN) {
										cursor.setHeight(localMoveDistance);
									}
								} else {
									localMoveDistance -= step;
								}
							}
							THJava.instance.getCanvas().setMoveDistance(localMoveDistance);
							// remember the largest move distance
							bestMoveDist = Math.max(bestMoveDist, localMoveDistance);

							focusedTarget = cand;
						}
					}
				}
			}

			// The probe point is where the cursor would land after one plain step. It decides
			// fallback hits and whether the current best already covers the landing line.
			int probeX = tx;
			int probeY = ty;
			int localMoveDistance = THJava.instance.getCanvas().getMoveDistance();

			// probe point one move distance ahead
			{
				if (keyAction == Canvas.LEFT) {
					probeX = tx - localMoveDistance;
				} else if (keyAction == Canvas.RIGHT) {
					probeX = tx + localMoveDistance;
				} else if (keyAction == Canvas.UP) {
					probeY = ty - localMoveDistance;
				} else if (keyAction == Canvas.DOWN) {
					probeY = ty + localMoveDistance;
				}
			}
			// Sub-panels are searched first and their result wins outright, so nested content
			// takes priority over this panel's own items. Each shifts a copy of the cursor, so one
			// that finds nothing leaves this panel's cursor as it was.
			for (int p = subPanels.size() - 1; p >= 0; p--) {
				Panel sub = (Panel)subPanels.elementAt(p);
				Region cand;
				// Each sub-panel gets tx/ty in this panel's content space and translates them by
				// its own offset.
				if (cursor.intersectionArea(sub) > 0
				&& (cand = sub.findNext(tx, ty, new Rect(cursor), keyAction)) != null) {

					return cand;
				}
			}
			if (selectables != null) {
				// get itemgroups
				Vector itemgroups = new Vector();
				if (spatialIndex != null) {
					// Only index buckets that meet the cursor are scanned.
					spatialIndex.collect(cursor, itemgroups);
				} else {
					SpatialNode allItems;
					(allItems = new SpatialNode(0)).items = selectables;
					itemgroups.addElement(allItems);
				}
				{
					for (int j = 0; j < itemgroups.size(); j++) {
						Vector subset = ((SpatialNode)itemgroups.elementAt(j)).items;
						for (int i = subset.size() - 1; i >= 0; i--) {
							Region cand;
							if ((cand = (Region)subset.elementAt(i)) != null && cand.state > 0) {
								int overlap;
								if ((overlap = cursor.intersectionArea(cand)) > 0) {
									dist = directionalDistance(tx, ty, cand, keyAction);
									if (keyAction == Canvas.LEFT || keyAction == Canvas.RIGHT) {
										// Accepts items ahead within the cursor width plus 5.
										// Items at distance 0 only count while nothing better is
										// found and they are not focused.
										if ((dist > 0
										&& (dist < cursor.getWidth() + 5))
										|| dist == 0 && ReaderCanvas.focusedItem != cand
										&& best == null) {
											// a closer item only replaces one in the probe's y-range when much closer
											if ((dist < bestDist || dist == bestDist
											&& overlap > bestOverlap)
											&& (best == null
											|| probeY < best.top || probeY > best.bottom
											|| (bestDist - dist) >
											ProtocolHandler.layoutSizes[1] >> 1)) {
												best = cand;
												bestDist = dist;
												bestOverlap = overlap;
											}
										} else if (dist < 0 && best == null
										&& probeX >= cand.left && probeX <= cand.right
										&& probeY >= cand.top && probeY <= cand.bottom) {
											candidate = cand;
										}
									} else if (keyAction == Canvas.UP || keyAction == Canvas.DOWN) {
										if ((dist > 0
										&& (dist < cursor.getHeight() + 6))
										|| dist == 0 && ReaderCanvas.focusedItem != cand
										&& best == null) {
											// a closer item only replaces one in the probe's x-range when much closer
											if ((dist < bestDist || dist == bestDist
											&& overlap > bestOverlap)
											&& (best == null
											|| probeX < best.left || probeX > best.right
											|| (bestDist - dist) >
											ProtocolHandler.layoutSizes[1] >> 1)) {
												best = cand;
												bestDist = dist;
												bestOverlap = overlap;
											}
										} else if (dist < 0 && best == null
										&& probeX >= cand.left && probeX <= cand.right
										&& probeY >= cand.top && probeY <= cand.bottom) {
											candidate = cand;
										}
									} else {
										// Keys that are not directional choose the item with the
										// largest overlap with the cursor.
										if (overlap > bestOverlap) {
											best = cand;
											bestOverlap = overlap;
										}
									}
								}
							}
						}
					}
				}
			}

			// With no regular hit, the focused item being crossed wins, then the fallback under
			// the probe point using the plain step length.
			if (best == null) {
				if (focusedTarget != null) {
					return focusedTarget;
				}
				if (candidate != null && 
				probeX >= candidate.left && probeX <= candidate.right && probeY >= candidate.top && probeY <= candidate.bottom) {
					THJava.instance.getCanvas().setMoveDistance(localMoveDistance);
					return candidate;
				}
				return null;
			} else {
				if (bestDist >= 0) {
					// Candidates further than the allowed move distance are rejected for direction
					// keys.
					if (bestDist <= bestMoveDist) {
						dist = bestDist;
						dist2 = 0;
						int crossAction = 0;
						if (keyAction == Canvas.UP
						|| keyAction == Canvas.DOWN) {
							// The next step aims into the item: 8 pixels for items taller than 15,
							// otherwise half the height. For example, bestDist 10 and height 12
							// give 15.
							if (best.getHeight() > 15) {
								dist += 8;
							} else {
								dist += (best.getHeight() - 1)>>1;
							}
							// When the item lies to one side of the cursor, the gap on the cross
							// axis is queued as a pending scroll. For example, tx 50 and
							// best.right 40 queue 10 to the LEFT.
							dist2 = tx - best.right;
							int dist3;
							if (dist2 > 0) {
								crossAction = Canvas.LEFT;
							} else  if ((dist3 = best.left - tx) > 0) {
								dist2 = dist3;
								crossAction = Canvas.RIGHT;
							}
						}
						if (keyAction == Canvas.LEFT
						|| keyAction == Canvas.RIGHT) {
							if (best.getWidth() > 15) {
								dist += 8;
							} else {
								dist += (best.getWidth() - 1)>>1;
							}
							int dist3;
							dist2 = ty - best.bottom;
							if (dist2 > 0) {
								crossAction = Canvas.UP;
							} else  if ((dist3 = best.top - ty) > 0) {
								dist2 = dist3;
								crossAction = Canvas.DOWN;
							}
						}
						if (dist == 0) {
							// A zero step is raised to 2 so the cursor always moves.
							dist = 0x2;
						}
						THJava.instance.getCanvas().setMoveDistance(dist);
						if (dist2 > 0) {
							THJava.instance.getCanvas().setPendingScroll(dist2, crossAction);
						}
						return best;
					} else if (keyAction != 0) {
						return null;
					}
				}
				// Reached by keyAction 0, where bestDist keeps its 999999 starting value, unless
				// the move distance is at least that large.
				return best;
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Repaints through the same traversal as onLayout without recomputing clips. The flag is reset
	 * afterwards so later layouts work normally.
	 */
	final void onRefresh()
	{
		repaintOnly = true;
		onLayout();
		repaintOnly = false;
	}

	/**
	 * Lays out or repaints the children that meet the visible area, clipped to the dirty region
	 * and to this panel's clip. Owners must be laid out before their sub-panels, because
	 * owner.clipBounds is read here.
	 */
	final void onLayout()
	{
		int absTop = 0;
		int absLeft = 0;
		Graphics g = ProtocolHandler.graphics;
		// The caller's clip is saved here and restored at the end.
		Rect clip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		absLeft = this.left;
		absTop = this.top;
		Rect rootClip = ProtocolHandler.currentPage.dirtyRegion;
		g.setClip(rootClip.left, rootClip.top,
		rootClip.getWidth(), rootClip.getHeight());

		if (!repaintOnly) {
			if (this.owner != null) {
				if (Panel.needsRefresh) {
					owner.updateClip();
					Panel.needsRefresh = false;
				}
				// Absolute position subtracts the scroll offsets of all owners.
				absLeft -= this.owner.getOffsetX();
				absTop -= this.owner.getOffsetY();
				g.clipRect(owner.clipBounds.left, owner.clipBounds.top,
				owner.clipBounds.getWidth(), owner.clipBounds.getHeight());
			}
			clipBounds = new Rect(absLeft, absTop, getWidth(), getHeight());
			if (this.verticalScrollbar != null) {
				this.verticalScrollbar.onLayout();
				clipBounds.bottom -= 10;
			}
			if (this.horizontalScrollbar != null) {
				this.horizontalScrollbar.onLayout();
				clipBounds.right -= 10;
			}
			if (owner != null) {
				// A panel scrolled fully out of its owner's clip stops here and draws nothing.
				clipBounds = Panel.intersect(clipBounds, owner.clipBounds);
				if (clipBounds == null) {
					return;
				}
			}
			g.clipRect(clipBounds.left, clipBounds.top, clipBounds.getWidth(), clipBounds.getHeight());
		}

		viewport = null;
		Rect res;
		if (this.owner == null) {
			// The root viewport is the dirty region moved into page content space by the page's
			// visible offset.
			Rect offset = ProtocolHandler.currentPage.visibleBounds;
			viewport = new Rect();
			viewport.set(rootClip.left + offset.left, rootClip.top + offset.top,
			rootClip.getWidth(), rootClip.getHeight());
			res = viewport;
		} else {
			viewport = bounds;
			res = null;
			// A panel with no vertical overflow and no scrollbars is culled against what its owner
			// shows, not just its own bounds.
			if ((bottom - top + 1) == minHeight && horizontalScrollbar == null) {
				res = Panel.intersect(bounds, owner.viewport);
			}
			if (res == null) {
				res = viewport;
			}
		}

		int size = children.size();

		try {
			for (int i = 0; i < size; i++) {
				Region child;
				// Children are culled vertically against res and horizontally against the
				// viewport. A child whose right edge is less than its left is always processed.
				if (((child = (Region)children.elementAt(i)).top <=  res.bottom
				&& child.bottom >= res.top
				&& child.left <=  viewport.right
				&& child.right >= viewport.left)
				|| child.right < child.left) {
					if (repaintOnly) {
						child.onRefresh();
					} else {
						child.onLayout();
					}
				}
			}
		} catch(Exception ex) {
			// Clears the repaint flag if a child throws, so the next layout is not stuck in
			// repaint mode.
			repaintOnly = false;
		}

		g.setClip(clip.left, clip.top, clip.getWidth(), clip.getHeight());
	}

	// concatenates the text of the children visible in the viewport
	public final String describe()
	{
		return buildText();
	}

	/**
	 * Uses the viewport from the last onLayout. Before any layout the viewport is null, the
	 * exception is swallowed and the empty string is returned.
	 */
	private String buildText()
	{
		String text = "";
		int size = children.size();
		try {

		for (int i = 0; i < size; i++) {
			Region child;
			if (((child = (Region)children.elementAt(i)).top <=  viewport.bottom
			&& child.bottom >= viewport.top
			&& child.left <=  viewport.right
			&& child.right >= viewport.left)
			|| child.right < child.left) {
				String childText;
				if ((childText = child.describe()) != null) {
					text = text + childText;
				}
			}
		}

		
		} catch(Exception ex) {
			
		}
		return text;
    }

	public final void setParent(Panel owner)
	{
		this.owner = owner;
	}

	public final Panel getParent()
	{
		return owner;
	}

	/**
	 * Sets the content rectangle through Rect.set, which here takes a position and a size, just as
	 * the Rect constructor does elsewhere in this class.
	 */
	final void setContentBounds(int x, int y, int width, int height)
	{
		bounds.set(x, y, width, height);
	}

	/**
	 * Moving the content changes the scroll offsets that all coordinate conversions use.
	 */
	final void translate(int dx, int dy)
	{
		bounds.left += dx;
		bounds.top += dy;
		bounds.right += dx;
		bounds.bottom += dy;
	}

	/**
	 * Must be paired with restoreClip. It stores the current graphics clip and then clips to this
	 * panel's visible area.
	 */
	final void saveClip()
	{
		savedClipX = ProtocolHandler.graphics.getClipX();
		savedClipY = ProtocolHandler.graphics.getClipY();
		savedClipWidth = ProtocolHandler.graphics.getClipWidth();
		savedClipHeight = ProtocolHandler.graphics.getClipHeight();

		updateClip();
		ProtocolHandler.graphics.setClip(clipBounds.left, clipBounds.top,
		clipBounds.getWidth(), clipBounds.getHeight());
	}

	final void restoreClip()
	{
		ProtocolHandler.graphics.setClip(savedClipX, savedClipY,
		savedClipWidth, savedClipHeight);
	}

	/**
	 * Sums the horizontal scroll offsets from this panel up to the root. For example, bounds.left
	 * 30 and left 10 give 20 plus the owners' offsets.
	 */
	final int getOffsetX()
	{
		if (owner != null) {
			return bounds.left - left + owner.getOffsetX();
		} else {
			return bounds.left - left;
		}
	}

	final int getOffsetY()
	{
		if (owner != null) {
			return bounds.top - top + owner.getOffsetY();
		} else {
			return bounds.top - top;
		}
	}

	/**
	 * Like getOffsetY, but a layoutMode 0 panel gives 0 and stops the sum, so its own offset and
	 * its owners' offsets are not counted.
	 */
	final int getNestedOffsetY()
	{
		if (layoutMode != 0) {
			if (owner != null) {
				return bounds.top - top + owner.getNestedOffsetY();
			} else {
				return bounds.top - top;
			}
		} else {
			return 0;
		}
	}

	final int getNestedOffsetX()
	{
		if (layoutMode != 0) {
			if (owner != null) {
				return bounds.left - left + owner.getNestedOffsetX();
			} else {
				return bounds.left - left;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Intersects inclusive edge coordinates and returns null when they do not overlap. For
	 * example, edges 0..10 and 5..20 give 5..10.
	 */
	static final Rect intersect(Rect b1, Rect b2)
	{
		Rect res = new Rect();
		res.left = b1.left > b2.left ? b1.left : b2.left;
		res.top = b1.top > b2.top ? b1.top : b2.top;
		res.right = b1.right < b2.right ? b1.right : b2.right;
		res.bottom = b1.bottom < b2.bottom ? b1.bottom : b2.bottom;
		if (res.left > res.right || res.top > res.bottom) {
			return null;
		}
		return res;
	}

	private void updateClip()
	{
		// The root keeps the clip that its own onLayout computed.
		if (this == ProtocolHandler.currentPage.root) {
			return;
		}

		// Recurses up first so each owner's clip is current before it is intersected.
		owner.updateClip();

		clipBounds = new Rect(left - owner.getOffsetX(), top - owner.getOffsetY(),
		getWidth(), getHeight());
		if (this.verticalScrollbar != null) {
			clipBounds.bottom -= 10;
		}
		if (this.horizontalScrollbar != null) {
			clipBounds.right -= 10;
		}
		clipBounds = Panel.intersect(clipBounds, owner.clipBounds);
	}

	/**
	 * Moves focus by screen position across selectables assumed to be in reading order. It returns
	 * true and focuses the chosen row, or returns false and sets the move distance to 0.
	 */
	public final boolean navigate(int keyAction)
	{
		int rowIndex = -1;
		int size = selectables.size();
		// Adding these offsets turns content coordinates into screen coordinates.
		int offsetX = THJava.instance.getCanvas().panOffsetX - THJava.instance.getCanvas().scrollX;
		int offsetY = THJava.instance.getCanvas().panOffsetY - THJava.instance.getCanvas().scrollY;

		if (keyAction == Canvas.UP) {
			// Finds the last item above the cursor, then walks back through items whose bottoms
			// are at or below that row's bottom to pick the one whose centre is closest to
			// cursorScreenX.
			for (int j = size - 1; j >= 0; j--) {
				int bottom;
				if ((bottom = ((Region)selectables.elementAt(j)).bottom + offsetY) < THJava.instance.getCanvas().cursorScreenY) {
					int rowBottom = bottom;
					int closest = j;
					int centreDistance = Math.abs(THJava.instance.getCanvas().cursorScreenX -
					(((Region)selectables.elementAt(j)).left + offsetX
					+ (((Region)selectables.elementAt(j)).getWidth() >> 1)));
					// pick the item on the same row closest to the cursor
					while (rowBottom <= bottom) {
						if (j > 0) {
							j--;
							bottom = ((Region)selectables.elementAt(j)).bottom + offsetY;
							int valX;
							if ((valX = Math.abs(THJava.instance.getCanvas().cursorScreenX -
							(((Region)selectables.elementAt(j)).left + offsetX
							+ (((Region)selectables.elementAt(j)).getWidth() >> 1)))) < centreDistance
							&& rowBottom <= bottom) {
								centreDistance = valX;
								closest = j;
							}
						} else {
							// At the first item, rowBottom is pushed past bottom to end the walk.
							rowBottom = bottom + 1;
						}
					}
					rowIndex = closest;
					break;
				}
			}
		} else {
			if (keyAction == Canvas.DOWN) {
				// Mirror of UP: the first item below the cursor, then later items on that row,
				// choosing the nearest centre.
				for (int j = 0; j < size; j++) {
					int top;
					if ((top = ((Region)selectables.elementAt(j)).top + offsetY) > THJava.instance.getCanvas().cursorScreenY) {
						int rowTop = top;
						int closest = j;
						int centreDistance = Math.abs(THJava.instance.getCanvas().cursorScreenX -
						(((Region)selectables.elementAt(j)).left + offsetX
						+ (((Region)selectables.elementAt(j)).getWidth() >> 1)));
						// pick the item on the same row closest to the cursor
						while (rowTop >= top) {
							if (j < size - 1) {
								j++;
								top = ((Region)selectables.elementAt(j)).top + offsetY;
								int valX;
								if ((valX = Math.abs(THJava.instance.getCanvas().cursorScreenX -
								(((Region)selectables.elementAt(j)).left + offsetX
								+ (((Region)selectables.elementAt(j)).getWidth() >> 1)))) < centreDistance
								&& rowTop >= top) {
									centreDistance = valX;
									closest = j;
								}
							} else {
								rowTop = top - 1;
							}
						}
						rowIndex = closest;
						break;
					}
				}
			} else {
				if (keyAction == Canvas.LEFT) {
					for (int j = size - 1; j >= 0; j--) {
						int right = ((Region)selectables.elementAt(j)).right + offsetX;
						int top = ((Region)selectables.elementAt(j)).top + offsetY;
						int bottom = ((Region)selectables.elementAt(j)).bottom + offsetY;
						// Sideways moves take the first item in scan order on the far side whose
						// vertical span strictly contains the cursor's y.
						if (right < THJava.instance.getCanvas().cursorScreenX &&
						THJava.instance.getCanvas().cursorScreenY > top &&
						THJava.instance.getCanvas().cursorScreenY < bottom) {
							rowIndex = j;
							break;
						}
					}
				} else {
					if (keyAction == Canvas.RIGHT) {
						for (int j = 0; j < size; j++) {
							int left = ((Region)selectables.elementAt(j)).left + offsetX;
							int top = ((Region)selectables.elementAt(j)).top + offsetY;
							int bottom = ((Region)selectables.elementAt(j)).bottom + offsetY;
							if (left > THJava.instance.getCanvas().cursorScreenX &&
							THJava.instance.getCanvas().cursorScreenY > top &&
							THJava.instance.getCanvas().cursorScreenY < bottom) {
								rowIndex = j;
								break;
							}
						}
					}
				}
			}
		}

		int rowScreenLeft = 0;
		int rowScreenRight = 0;
		int diffY = 0;

		ReaderCanvas canvas = THJava.instance.getCanvas();
		
		if (rowIndex != -1) {
			Region row = (Region)selectables.elementAt(rowIndex);
			if (Canvas.DOWN == keyAction) {
				// Vertical distance from the cursor to the row's centre, in screen space. For
				// example, bottom 119, height 20, cursorScreenY 60, scrollY 30 and panOffsetY 0
				// give 19.
				diffY = row.bottom - (row.getHeight() >> 1) - canvas.cursorScreenY -
				canvas.scrollY + canvas.panOffsetY;
			} else {
				if (Canvas.UP == keyAction) {
					diffY = canvas.cursorScreenY - (row.top + (row.getHeight() >> 1)) +
					canvas.scrollY - canvas.panOffsetY;
				}
			}
					
			rowScreenLeft = row.left + canvas.panOffsetX - canvas.scrollX;
			rowScreenRight = row.right + canvas.panOffsetX - canvas.scrollX;
			// Scrolls to the row's left edge when the row is off-screen, starts left of the
			// screen, or overflows the right edge by more than its visible width.
			if (rowScreenRight < 0 || rowScreenLeft > canvas.canvasWidth || rowScreenLeft < 0
			|| (rowScreenRight > canvas.canvasWidth && ((rowScreenRight - canvas.canvasWidth) >
			canvas.canvasWidth - rowScreenLeft))) {
				canvas.scrollTo(row.left, canvas.scrollY - canvas.panOffsetY);
				rowScreenLeft = row.left + canvas.panOffsetX - canvas.scrollX;
				rowScreenRight = row.right + canvas.panOffsetX - canvas.scrollX;
			}
			// Puts the cursor at the middle of the row's visible part. For example, left 20, right
			// 300 and width 240 give 129.
			canvas.cursorScreenX = (rowScreenLeft + Math.min(rowScreenRight, canvas.getCanvasWidth()) - 1) >> 1;
			canvas.setMoveDistance(diffY);
			ReaderCanvas.focusedItem = row;
			ReaderCanvas.focusState = 1;
			return true;
		} else {
			canvas.setMoveDistance(0);
			return false;
		}
	}
}
