import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** 
 * A dialog box is a small popup that is shown directly over the content being
 * displayed. A dialog box contains a title string and body text as well as
 * softkey labels. The dialog can also have an icon. Generally,
 * dialog boxes are supposed to be modal : the user has to dismiss one in order
 * to continue with other things. But simplicity is promoted, so the last
 * dialog created is considered the only dialog.
 * 
 */
final class Dialog extends Overlay implements Runnable {
    boolean closeOnLeft = true;
    private boolean closeOnRight = true;
    private Vector lines = null;

    /* Dialogs use the same fonts as softkeys */
    static Font bodyFont = SoftKeys.plainFont;
    static Font titleFont = SoftKeys.boldFont;

    /* The item whose icon and label are drawn below the text, if any */
    private LabelItem item = null;

    /* Left and right softkey */
    String leftLabel = "";
    String rightLabel = "";

    private int leftAction = 0;
    private int rightAction = 0;
    private int flags;

    private int scrollOffset = 0;

    private int slideHeight = 0;

    /* The last displayed dialog */
    static Dialog current = null;

    String title = "";
    private String text = "";
    private boolean busy = false;

    static Dialog create(String title, String text, int flags, int leftAction,
            int rightAction) {
        return create(title, text, flags, leftAction, rightAction, null);
    }

    static Dialog create(String title, String text, int flags, int leftAction,
            int rightAction, LabelItem item) {
        current = new Dialog(title, text, item);
        current.flags = flags;

        if ((current.flags & 1) != 0) {
            current.leftLabel = Strings.get(48);
            current.leftAction = leftAction;
        }
        if ((current.flags & 2) != 0) {
            current.rightLabel = Strings.get(20);
            current.rightAction = rightAction;
        }
        if ((current.flags & 4) != 0) {
            current.leftLabel = Strings.get(145);
            current.leftAction = leftAction;
        }
        // Bits 4 and 8 are checked after bits 1 and 2, so when both bits for a side are set, the
        // later label wins and the action is the same.
        if ((current.flags & 8) != 0) {
            current.rightLabel = Strings.get(146);
            current.rightAction = rightAction;
        }
        
        // The slide runs on its own thread, so create() returns before the dialog is shown.
        new Thread(current).start();
        return current;
    }

    static Dialog create(String title, String text, String leftLabel,
            int leftAction, String rightLabel, int rightAction) {
        current = new Dialog(title, text, null);
        current.leftAction = leftAction;
        current.rightAction = rightAction;
        current.leftLabel = leftLabel;
        current.rightLabel = rightLabel;

        new Thread(current).start();
        return current;
    }

    final int getKind() {
        return kind;
    }

    // The dialog's kind (37 for the tag-37 update dialog), -1 when none is set
    int kind = -1;

    /**
     * Waits until the previously shown dialog is no longer busy.
     */
    private Dialog(String title, String text, LabelItem item) {
        // Reads current before create() reassigns it, so this polls the previously created dialog
        // every 200 ms until its run() clears busy.
        while (current != null && current.busy == true) {
            GraphicsUtil.pause(200);
        }

        // Cleared when run() ends, whether the slide completed or failed, so the next dialog's
        // constructor blocks until then.
        busy = true;

        this.title = title;
        this.text = text;
        this.item = item;
    }

    // Computes the bounds of the dialog from the height of its text.
    private void layout() {
        // Title rows use the title font and the remaining rows plus one use the body font, then
        // add the softkey bar and 10 px. With a 16 px title font, a 14 px body font, 1 title row,
        // 4 rows in all and a 30 px bar: 16 + 4*14 + 30 + 10 = 112.
        int height = titleFont.getHeight() * titleLineCount + (lines != null ? (lines.size() + 1 - titleLineCount) * bodyFont.getHeight() : 0) + (THJava.instance.getCanvas().getCanvasHeight() - SoftKeys.barY) + 10;
        if (item != null) {
            height += titleFont.getHeight();
        }
        // At least a quarter of the canvas high, with the top kept at least 5 px below the
        // toolbar. The height is then cut so the dialog never runs past the bottom.
        height = Math.max(THJava.instance.getCanvas().getCanvasHeight() >> 2, height);
        int y = Math.max(THJava.instance.getCanvas().getCanvasHeight() - height, ToolBar.barHeight + 5);
        height = Math.min(height, THJava.instance.getCanvas().getCanvasHeight() - y);
        setBounds(0, y, THJava.instance.getCanvas().getCanvasWidth(), height);
    }

    private int titleLineCount = 0;

    // Called when the popup is actually shown to the user.
    final void onShow() {
        lines = null;
        // The title is wrapped first and the body goes into the same vector after it.
        // titleLineCount marks where title rows end, which paint() uses to switch to the body
        // font.
        lines = GraphicsUtil.wrapText(title, THJava.instance.getCanvas().canvasWidth - 10, titleFont, lines);
        titleLineCount = lines.size();
        lines = GraphicsUtil.wrapText(text, THJava.instance.getCanvas().canvasWidth - 10, bodyFont, lines);
        layout();
        THJava.repaintCanvas();
        capture();

        // 9001 and 9002 are the codes onCommand() handles for the left and right softkeys.
        EventDispatcher.navigator.setLabel(leftLabel, 9001, 0);
        EventDispatcher.navigator.setLabel(rightLabel, 9002, 1);
        THJava.showSoftKeys();
        current = this;
        ReaderCanvas.overlay = this;

        /* Slide the dialog up */
        slideHeight = getHeight() - (THJava.instance.getCanvas().getCanvasHeight() - SoftKeys.barY);
        THJava.instance.getCanvas().repaint();
    }

    /**
     * Paints the dialog. First, a 4 pixel high gradient of grey is painted.
     * Then the whole content is painted.
     */
    final void paint(Graphics graphics) {
        short x = left;
        int y = top + slideHeight;
        int w = getWidth();
        int h = getHeight() - slideHeight;

        /* First paint a gradient on top of the dialog */
        GraphicsUtil.fillGradient(
                graphics, //
                x, y - 4, w, 4, //
                0xe0e0e0, // from grey
                0x505050, // to dark grey
                0, 0, 0);

        /* Now paint the background gradient */
        GraphicsUtil.fillGradient(
                graphics, //
                x, y, w, h, //
                0xf0b62b, // from orange
                0xffffff, // to white
                0, 0, 0);

        graphics.setColor(0);

        try {
            if (lines != null) {
                Font font = titleFont;
                for (int i = scrollOffset; i < lines.size(); i++) {
                    if (i >= titleLineCount) {
                        font = bodyFont;
                    }

                    y += font.getHeight();
                    graphics.setFont(font);
                    graphics.drawString(
                            (String) lines.elementAt(i), //
                            5, y, //
                            Graphics.LEFT | Graphics.BASELINE);
                }
            }
            
            if (item != null) {
                y += bodyFont.getHeight();

                /* Draw the icon */
                graphics.drawImage(
                        item.icon, 5, //
                        y - bodyFont.getBaselinePosition(), //
                        Graphics.LEFT | Graphics.TOP);

                /* Draw the label */
                graphics.drawString(GraphicsUtil.truncate(
                        item.text, //
                        getWidth() - 8 - item.icon.getWidth(), //
                        bodyFont, //
                        -1), 5 + item.icon.getWidth() + 3, y,
                        Graphics.LEFT | Graphics.BASELINE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Command handling: 9001 and 9002 are the left and right soft keys
     */
    final void onCommand(int command) {
        switch (command) {
        case 9001:
            // An empty label means no softkey on that side, so the press is ignored.
            if ("".equals(leftLabel)) {
                break;
            }
            if (closeOnLeft) {
                // Dismissal happens before the command runs, so the action sees this dialog
                // already closed.
                dismiss();
            }
            if (leftAction != 0) {
                THJava.instance.handleCommand(leftAction);
                break;
            }
            break;

        case 9002:
            if ("".equals(rightLabel)) {
                break;
            }
            if (closeOnRight) {
                dismiss();
            }
            if (rightAction != 0) {
                THJava.instance.handleCommand(rightAction);
                break;
            }
            break;
        }
    }

    /**
     * Handles key event
     * 
     * @param keyCode
     *            the key command received on a key down event
     * 
     * @param hold
     *            true if a hold operation is made
     * 
     * @return always true meaning that the key event was handled
     */
    final boolean handleKey(int keyCode, boolean hold) {
        switch (mapKey(keyCode)) {
        case Canvas.UP:
            if (scrollOffset > 0) {
                --scrollOffset;
                THJava.instance.getCanvas().repaint();
            }

            break;

        case Canvas.FIRE:
            onCommand(9001);
            break;

        case Canvas.DOWN:
            // Visible rows are measured with the title font. With 112 px, a 30 px bar and 16 px
            // rows that is 5, so 7 lines allow offsets up to 3.
            int visibleLines = (getHeight() - SoftKeys.barHeight) / titleFont.getHeight();
            if (scrollOffset + visibleLines <= lines.size()) {
                ++scrollOffset;
                THJava.instance.getCanvas().repaint();
            }

            break;
        }

        // Every key is consumed while the dialog is shown, so nothing reaches the content below.
        return true;
    }

    /**
     * Pointer event, scrolls the text while the pointer is dragged.
     * 
     * @return true if the point lies inside the dialog
     */
    final boolean onPointerDragged(int x, int y) {
        if (containsPoint(x, y) == true) {
            // A zero dragAnchorY means no anchor yet, so the first press only records where the drag
            // started.
            if (dragAnchorY == 0) {
                dragAnchorY = y;
            } else {
                int dist = 0;
                if ((dist = Math.abs(y - dragAnchorY)) > titleFont.getHeight()) {
                    // Scrolling moves in whole title-font rows and the anchor moves by the rows
                    // used, keeping the remainder. Anchor 200, y 150, 16 px: 3 rows, new anchor
                    // 152.
                    int lineStep = dist / titleFont.getHeight();
                    if (y < dragAnchorY) {
                        int visibleLines =
                                getHeight() / titleFont.getHeight();
                        int lineCount = lines.size() + 1;
                        scrollOffset += lineStep;
                        // Dragging up scrolls forward, clamped so the text cannot scroll past its
                        // last row, and never below 0.
                        scrollOffset =
                                Math.min(scrollOffset,
                                        lineCount - visibleLines + 1);
                        scrollOffset = Math.max(scrollOffset, 0);
                        dragAnchorY -= lineStep * titleFont.getHeight();
                    } else {
                        scrollOffset -= lineStep;
                        scrollOffset = Math.max(scrollOffset, 0);
                        dragAnchorY += lineStep * titleFont.getHeight();
                    }
                    THJava.instance.getCanvas().repaint();
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Dismisses the current dialog and makes its owner dialog, if any, the
     * current one.
     */
    static void closeCurrent() {
        Dialog current = Dialog.current;
        if (current == null) {
            return;
        }

        /* Keep a reference to the current owner */
        Dialog backup = null;
        // Read before dismiss(). A parent that is not a Dialog leaves current null.
        if (current.parent instanceof Dialog) {
            backup = (Dialog) current.parent;
        }
        current.dismiss();

        /* Restore the owner */
        Dialog.current = backup;
    }

    private static void waitIdle() {
        try {
            /* Wait until the main working threads are not busy */
            synchronized (ReaderCanvas.lock) {
                if ((ReaderCanvas.stateFlags & 4) == 4
                        || (ReaderCanvas.stateFlags & 2) == 2) {
                    // Waits only once, not in a loop. The slide loop in run() checks the flags
                    // again on each step.
                    ReaderCanvas.lock.wait();
                }
            }
        } catch (Exception e) {
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    public final void run() {
        try {
            boolean doLayout = false;

            // Bit 8 marks a dialog sliding in. The finally block clears it, and busy, even when
            // showing fails.
            ReaderCanvas.stateFlags |= 8;

            /* Wait for the system to calm down */
            GraphicsUtil.pause(100);

            /* If the current state is busy, wait */
            if((ReaderCanvas.stateFlags & 4) == 4 || (ReaderCanvas.stateFlags & 2) == 2) {
                doLayout = true;
                waitIdle();
            }

            onShow();

            while(slideHeight > 0) {
                /* If the current state is busy, wait */
                if((ReaderCanvas.stateFlags & 4) == 4 || (ReaderCanvas.stateFlags & 2) == 2) {
                    doLayout = true;
                    waitIdle();
                }

                THJava.repaintCanvas();
                slideHeight >>= 1;
                GraphicsUtil.pause(100);
            }

            // Recomputes the bounds when the slide had to wait on a busy state.
            if(doLayout) {
                layout();
            }

            /* Sliding is done */
            slideHeight = 0;
            THJava.repaintCanvas();
        } catch(Exception e) {
        } catch(OutOfMemoryError e) {
            // Frees the memory reserve when running out of memory during the slide.
            THJava.releaseMemory(THJava.memoryReserve, null);
        } finally {
            ReaderCanvas.stateFlags &= ~8;
            busy = false;
        }
    }
}
