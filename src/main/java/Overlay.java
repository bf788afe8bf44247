import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The base class for dialogs and menus, paintable
 * content that is shown over the page.
 */
class Overlay extends Region {
	/**
	 * The overlay this one covered when capture ran; dismiss makes it the overlay again, and null
	 * means this panel was shown over the bare page.
	 */
	Overlay parent = null;
	int savedLeftCommand = 0;
	int savedRightCommand = 0;
	String savedLeftLabel = null;
	String savedRightLabel = null;
	public int dragAnchorY = 0;
	public int dragRemainder = 0;
	public boolean draggingBody = false;

	/**
	 * A new panel covers the whole canvas at the size the canvas has when the panel is created.
	 */
	Overlay() {
		// The bounds are fixed here; the base onResize does nothing, so a panel keeps its first
		// size after the canvas changes size unless a subclass overrides it.
		setBounds(0, 0,
			THJava.instance.getCanvas().getCanvasWidth(),
			THJava.instance.getCanvas().getCanvasHeight());
	}

	void paint(Graphics graphics) {
	}
	void onShow() {
	}
	/**
	 * Gets the client key code for the key event. Keys other than digits,
	 * star and pound are mapped to their game action where there is one;
	 * Enter keys map to FIRE when THJava.isIntentJte is set.
	 * 
	 * @param keyCode
	 *            the key code provided by the key event
	 * @return the client key code
	 */
	static int mapKey(int keyCode) {
		// Digits, star and pound keep their raw codes so number entry still works on devices that
		// also map them to game actions.
		int actionCode = 0;
		// getGameAction throws for a key code the device does not know; the exception is ignored,
		// so such a key keeps its raw code.
		try {
			if ((keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) && keyCode != Canvas.KEY_STAR && keyCode != Canvas.KEY_POUND)
				actionCode = THJava.instance.getCanvas().getGameAction(keyCode);
		} catch (IllegalArgumentException iae) {}
		// A key with no game action comes back as 0 and also keeps its raw code.
		if (actionCode == 0)	actionCode = keyCode;
		if (THJava.isIntentJte) {
			// Line feed and carriage return are both treated as the fire action.
			if (keyCode == 10 || keyCode == 13) {
				actionCode = Canvas.FIRE;
			}
		}
		return actionCode;
	}

	/**
	 * Handles a pointer tap or release at the given position; the base class only clears the
	 * drag anchor.
	 */
	void handlePointer(int x, int y) {
		// The base class ignores both arguments; subclasses can use them.
		dragAnchorY = 0;
	}

	/**
	 * -1 is the base value; subclasses return their own kind.
	 */
	int getKind() {
		return -1;
	}

	/**
	 * Handles a key press.
	 * 
	 * @param keyCode the key code of the event
	 * @param longPress whether the key is held
	 * @return TRUE if the key was handled.
	 */
	boolean handleKey(int keyCode, boolean longPress) {
		return false;
	}
	
	/**
	 * Handles a command while this overlay is shown.
	 * 
	 * @param command the command id
	 */
	void onCommand(int command) {
	}

	/**
	 * Handles a pointer drag to the given position.
	 * 
	 * @param x the x coordinate of the pointer
	 * @param y the y coordinate of the pointer
	 * @return TRUE if the drag was handled, otherwise FALSE.
	 */
	boolean onPointerDragged(int x, int y) {
		return false;
	}

	/**
	 * Dismisses this overlay and restores the ReaderCanvas's "overlay" variable.
	 * 
	 * @see #capture
	 */
	final void dismiss() {
		// Every exception is swallowed, so dismiss never throws to its caller, even when it stops
		// part way.
		try {
			// The overlay is cleared first, so that if anything below throws, no dismissed panel
			// is left showing.
			ReaderCanvas.overlay = null;
			if (this instanceof Dialog) {
				// Assumes Dialog.current is set whenever a Dialog is dismissed; if it is null, the
				// exception is swallowed and the steps after this are skipped.
				if (Dialog.current.parent instanceof Dialog)
					Dialog.current = (Dialog)Dialog.current.parent;
				else Dialog.current = null;
			}
			// The soft keys saved by capture are written back: the left one with slot 0 and the
			// right one with slot 1.
			if (savedLeftLabel != null)
				EventDispatcher.navigator.setLabel(savedLeftLabel, savedLeftCommand, 0);
			if (savedRightLabel != null)
				EventDispatcher.navigator.setLabel(savedRightLabel, savedRightCommand, 1);
			// A top-level overlay restarts the timer; a nested one hands the overlay back to the
			// panel it covered.
			if (parent == null) {
				THJava.scheduleSoftKeysHide();
			} else ReaderCanvas.overlay = parent;
			THJava.instance.getCanvas().repaint();
		} catch (Exception e) {}
	}

	void onResize() {
	}

	/**
	 * Remembers the current overlay and navigator state before this overlay is shown.
	 */
	final void capture() {
		THJava.updateStatusBar();
		// Must run before this panel becomes the overlay, so that dismiss can restore the previous
		// one.
		parent = ReaderCanvas.overlay;
		// capture leaves the overlay cleared; this panel is not made the overlay here.
		ReaderCanvas.overlay = null;
		savedLeftLabel = EventDispatcher.navigator.leftLabel;
		savedRightLabel = EventDispatcher.navigator.rightLabel;
		// Slots 0 and 1 are the ones dismiss writes back to, in the same order.
		savedLeftCommand = EventDispatcher.navigator.commandFor(0);
		savedRightCommand = EventDispatcher.navigator.commandFor(1);
	}
}
