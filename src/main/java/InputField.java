import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * <p>
 * A text input field of a form. It is painted as a single line edit, a
 * multiline edit or a masked edit.
 * </p>
 */
public final class InputField extends Region {
	private TextFont painter = null;

	int mode;
	int limit = 0;

	byte[] text;
	boolean multiline = false;
	static InputField pending;
	boolean busy;
	// A caption drawn vertically centred in its box (tag 74)
	boolean centered;
	// The selected start-page tab while the address editor is open
	static Category savedCategory;

    /**
     * Used for form items.
     */
    public InputField(int x, int y, int w, int h, int fieldMode, byte[] text, Panel parent, int limit) {
        state = 2;
        
        // Assign the specified mode
        mode = fieldMode;

        // Keep the maximum size
        this.limit = limit;

        // Check to see if the item is singleline/multiline
        if (mode == 4 || mode == 5) {
            // Use the low painter
            painter = ProtocolHandler.smallLayout;
        } else {
            // Single line edit
            painter = ProtocolHandler.getLayout(2, false);
            // Single-line edits ignore the given height and use the font height plus 6 px, so a 14
            // px font gives 20.
            h = 0 + painter.getLineHeight() + 6;
        }

        // Set the bounds
        setBounds(x, y, w, h);

        // Assign the owner
        owner = parent;

        // Keep a reference to the specified text
        this.text = text;

        // If this is an URL edit, extract the current URL
        // and display it inside the edit.
        if (this.mode == 0) {
            // If an existing connection is opened, then preset the edit with
            // the
            // URL of the current page
            if (ProtocolHandler.currentPage != null
                    && !THJava.startPageShown) {
                this.text =
                        TextFont.encode(ProtocolHandler.currentPage.getUrl());
            }

            // Display the default URL if possible
            if (this.text == null || this.text.length <= 0) {
                this.text = TextFont.encode("www.");
            }
        }

        // Creating any field clears the field waiting for input.
        pending = null;
    }

	/**
	 * Paints the field at its place in the owner's scrolled view. The graphics colour is put back
	 * at the end, so painting leaves the colour of the shared Graphics as it found it.
	 */
	final void onLayout() {
        // Get some component dimensions
        // Get the position of the item
        int _x = left - owner.getOffsetX();
        int _y = top - owner.getOffsetY();
        int w = getWidth();
        int h = getHeight();

        ProtocolHandler.saveGraphicsClip();
        Graphics graphics = ProtocolHandler.graphics;

        // Save the current color
        int color = graphics.getColor();

        // Any exception while painting is dropped here, so the clip restore and colour reset below
        // still run.
        try {
            graphics.setColor(0xffffff);

            // Paint a rectangle and a border
            if (multiline || mode == 4 || mode == 5) {
                // Multiline fields and modes 4 and 5 always draw with the small layout, whatever
                // painter the constructor chose.
                TextFont painter = ProtocolHandler.smallLayout;

                // Draw the field tiled background
                ReaderCanvas.fillClippedRect(_x, _y, w, h, graphics);                                        

                // Paint the scrollbar decorator
                if (multiline && h > 18) {
                    // The grippers need two 9 px strips, so they appear only in fields taller than
                    // 18 px.
                    graphics.setColor(0xeeede3);                

                    // Draw the border bar below
                    graphics.drawRegion(
                            Scrollbar.gripIcon, //
                            0, 0, 9, 9, //
                            Sprite.TRANS_NONE, //
                            _x, _y + h - 9, //
                            0);

                    // Fill in between
                    ReaderCanvas.fillClippedRect(
                            _x + 9, //
                            _y + h - 9, //
                            w - 9 * 3, //
                            9, //
                            graphics);
                    // The strip before this piece is w - 27 px wide, running from 9 to w - 18,
                    // where this piece sits: w = 100 gives 73 px.
                    graphics.drawRegion(
                            Scrollbar.gripIcon, //
                            0, 0, 9, 9, //
                            Sprite.TRANS_ROT180, //
                            _x + w - 9 * 2, //
                            _y + h - 9, //
                            0);

                    // Draw the border gripper to the right
                    graphics.drawRegion(//
                            Scrollbar.gripIcon, //
                            0, 0, 9, 9, //
                            Sprite.TRANS_ROT90, //
                            _x + w - 9, //
                            _y, //
                            0);
                    // The same layout vertically, from 9 down to h - 18, leaving room for the
                    // rotated piece below it.
                    ReaderCanvas.fillClippedRect(
                            _x + w - 9, //
                            _y + 9, //
                            9, //
                            h - 9 * 3, //
                            graphics);
                    graphics.drawRegion(
                            Scrollbar.gripIcon, //
                            0, 0, 9, 9, //
                            Sprite.TRANS_ROT270, //
                            _x + w - 9, //
                            _y + h - 9 * 2, //
                            0);
                }

                // Draw the border
                graphics.setColor(0x7f9db9);
                // drawRect spans width + 1 pixels, so w - 1 keeps the border inside the field's w
                // by h box.
                graphics.drawRect(_x, _y, w - 1, h - 1);
                ProtocolHandler.saveGraphicsClip();

                // Draw the text in order to calculate the number
                // of lines
                if (multiline && h > 18) {
                    // Keeps the text off the 9 px gripper strips drawn along the bottom and right
                    // edges.
                    graphics.clipRect(_x, _y, w - 9, h - 9);
                } else {
                    graphics.clipRect(_x, _y, w, h);
                }

                graphics.setColor(0x000000);

                if (multiline) {
                    int lastPos = 0;

                    // Determine how many lines can be displayed
                    int maxLines = h > 18 ? h / 10 : 1;
                    // Rows are counted at 10 px each, so h = 45 gives 4 lines, but they are drawn
                    // at the painter's line height.
                    for (int row = 0; row < maxLines; row++) {
                        // Extract the line
                        int lineStart = lastPos;

                        // Find the end of the line
                        while (lastPos < text.length &&
                                text[lastPos] != '\n') {
                            ++lastPos;
                        }

                        // Lines break only at '\n'. Nothing wraps, and lines beyond maxLines are
                        // not drawn.
                        int lineLength = lastPos - lineStart;

                        // Draw the line
                        painter.draw(
                                graphics, //
                                text, //
                                lineStart, lineLength, //
                                _x + 3, //
                                _y + 1 + (painter.getLineHeight() * row) + painter.getBaseline());

                        // Stop at the end of text
                        if (++lastPos > text.length) {
                            // Reached once the step past the newline goes beyond the text. A
                            // trailing '\n' leaves lastPos at length, so one more empty line is
                            // drawn. Empty text draws one empty line.
                            break;
                        }
                    }
                } else if (mode == 4) // Plain TEXT
                {
                    // A centred caption sits (h - line height) / 2 down: h = 30 with a 14 px line
                    // gives 8.
                    painter.draw(
                            graphics, //
                            text, //
                            _x + 2, //
                            _y + (centered ? (h - painter.getLineHeight()) >> 1 : 1) + painter.getBaseline());
                } else // If this is a masked edit
                {
                    // If this is a masked edit, the real text is
                    // replaced with '*' characters
                    int length = text.length;
                    // One '*' per byte of text, so the star count follows the encoded length.
                    String masked = "";
                    for (int i = 0; i < length; i++) {
                        masked = masked + '*';
                    }

                    painter.draw(
                            graphics, //
                            masked, //
                            _x + 2, //
                            _y + 1 + painter.getBaseline());
                }
            } else {
                // Background color fill
                graphics.setColor(
                        mode == 3 || THJava.startPageShown ? 0xffffff : 0xccdddd);

                // Fill thin boxes
                if (mode == 3 || THJava.startPageShown) {
                    // Mode 3 and the start page's fields get a thin white box. Other modes get a double black
                    // outline with a 2 px grey ring between the lines.
                    graphics.fillRect(_x, _y, w, h);

                    // Paint a 3d rectangle, for style
                    GraphicsUtil.drawFrame(graphics, _x, _y, w, h);

                    // Draw bounds of item
                    graphics.setColor(0x000000);
                    graphics.drawRect(_x, _y, w, h);
                } else // Fill fat fields
                {
                    graphics.setColor(0x000000);
                    // The outer frame sits 2 px outside the inner one. The grey strips below are
                    // painted over that band.
                    graphics.drawRect(_x - 2, _y - 2, w + 4, h + 4);
                    graphics.drawRect(_x, _y, w, h);

                    graphics.setColor(0xffffe0);
                    graphics.fillRect(_x, _y, w, h);
                }

                // Paint the edit border
                if (mode != 3 && !THJava.startPageShown) {
                    graphics.setColor(0xc0c0c0);
                    graphics.fillRect(_x - 2, _y - 2, w + 4, 2);
                    graphics.fillRect(_x - 2, _y, 2, h);
                    graphics.fillRect(_x - 2, _y + h, w + 4, 2);
                    graphics.fillRect(_x + w, _y, 2, h);
                }

                // Text is clipped to the field box, not to its outer frame.
                graphics.clipRect(_x, _y, w, h);

                // Check out the painter
                if (painter != null) {
                    // Get the total height
                    int lineHeight = painter.getLineHeight();

                    // An empty field shows the selected record as a hint
                    if (mode == 6 && (text == null || text.length == 0) && PageStore.sbarIndex != -1 && PageStore.sbarRecords.size() > 0) {
                        // Mode 6 shows the selected record's name as a hint only while the field
                        // is empty and a record is selected.
                        graphics.setColor(0xccccdd);
                        String word = ((Entry) PageStore.sbarRecords.elementAt(PageStore.sbarIndex)).name;
                        // Subtraction binds tighter than >>, so this is (h - lineHeight) / 2: h =
                        // 20 with a 14 px line gives 3.
                        painter.draw(
                                graphics, //
                                word, //
                                _x + 2, //
                                _y + (h - lineHeight >> 1) + painter.getBaseline());
                    } else {
                        painter.draw(
                                graphics, //
                                text, //
                                _x + 2, //
                                _y + (h - lineHeight >> 1) + painter.getBaseline());
                    }
                }
            }
        } catch (Exception e) {}

        ProtocolHandler.restoreGraphicsClip();

        // Let the canvas draw over the item
        if (THJava.instance.getCanvas().viewMode != 0
                && ReaderCanvas.tileDrawing == true) {
            THJava.instance.getCanvas().drawItem(this, 0, null);
        }

        // Reset color
        graphics.setColor(color);

        // If the page has a search-provider button (the start page), repaint it
        if (ProtocolHandler.currentPage != null && ProtocolHandler.currentPage.searchButton != null) {
            // The button is drawn again over the field.
            ProtocolHandler.currentPage.searchButton.onLayout();
        }
    }


    final boolean handleTap(int _x, int _y) {
        // Any tap inside the field returns true, even when busy blocks the editor, so the tap is
        // never passed on.
        if (containsPoint(_x, _y)) {
            // Modes 4 and 5 open the editor only when the language setting is 0. Other single-line
            // taps start the worker for the field's mode.
            if (!multiline && (Settings.language != 0 || (mode != 4 && mode != 5))) {
                // Do nothing if a global wait is expected
                if (Connection.busy == true) {
                    return true;
                }

                // Set before starting the worker so that the input can find its field.
                pending = this;
                TextFont.decodeString(text);

                // Start the input handling for this mode
                THJava.startTextEditor(mode);

                // Drain the point
                return true;
            } else {
                // If the form cannot send something
                if (Connection.busy == true) {
                    return true;
                }

                // If an editor is already open
                if (busy == true) {
                    return true;
                }

                // Start an asynchronous editor
                new TextEditor(this).start();

                // Drain the point
                return true;
            }
        }

        return false;
    }

    // Transform the field into its markup notation
    final String describe() {
        // Decoded first, so the length written counts characters of the decoded string, not bytes
        // of text.
        String content = TextFont.decodeString(text);
        // The length is the decoded string's character count in hex, so 26 characters give "1a".
        return toMarkup() + "<tf," + //
                Integer.toHexString(content.length()) + // 
                "," + content +
                ">\r\n";
    }

    final void paint(Graphics graphics) {
        // Draws only a placeholder hint, and only when the field is empty.
        if (text.length == 0) {
            ReaderCanvas canvas = THJava.instance.getCanvas();
            TextFont font = ProtocolHandler.smallLayout;

            // Translate graphics to item position
            int _x = left - owner.getOffsetX() - canvas.scrollX;
            // Unlike in onLayout, the canvas scroll is subtracted here as well.
            int _y = top - owner.getOffsetY() - canvas.scrollY;
            
            // View mode 2 draws the field in the lower split panel, clipped to that panel.
            if(canvas.viewMode == 2) {
                // The panel starts 1 px below the split line, so the field moves down by the same
                // amount.
                _y += canvas.splitY + 1;
                graphics.setClip(_x, canvas.splitY + 1, getWidth(), canvas.bottomPanelHeight);
            } else {
                graphics.setClip(_x, 0, getWidth(), canvas.canvasHeight);
            }

            // Fill a yellow background
            graphics.setColor(0xffffaa);
            // Inset 1 px on every side, leaving the field's edge pixels unpainted.
            graphics.fillRect(_x + 1, _y + 1, getWidth() - 2, getHeight() - 2);

            // Draw the hint text in blue
            graphics.setColor(0x0000ff);
            font.draw(graphics, Strings.get(252), _x + 2, _y + 1 + font.getBaseline());
            // Restores the full-canvas clip for later painting.
            graphics.setClip(0, 0, canvas.getCanvasWidth(), canvas.getCanvasHeight());
        }
    }
}
