/*
 * Lays out and paints the two soft-key labels along the bottom of the canvas and turns soft-key
 * presses into commands. layout fills static geometry shared with paint and inSoftKeyArea. The
 * constructor runs layout, then detects the platform key codes for the two soft keys from vendor
 * classes and key names. setLabel stores each label with its command, or saves them on the root
 * overlay while one is open. handleKey sends a matching key's command to THJava.handleCommand.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class SoftKeys {
    
    /**
     * Both key codes start at 0 in the constructor, and 0 means still unknown during detection.
     */
    public static int leftSoftKey;
    
    public static int rightSoftKey;
    
public static int barHeight = 0,
        barWidth = 0,
        barTop, 
        barY, 
        leftLimit = 0,
        clockX, 
        textOffsetY = 0;
    
    /**
     * The static initializer picks both fonts once, from Settings.textSize at class load.
     */
    public static Font plainFont = fontForStyle(Font.STYLE_PLAIN),
                boldFont = fontForStyle(Font.STYLE_BOLD);
    
    public String leftLabel;
    public String rightLabel;
    
    private int leftCommand;
    private int rightCommand;
    
    private int leftLabelWidth;
    public int rightLabelWidth;
    
    public final void layout() {
        barHeight = boldFont.getHeight() + 4;
        barWidth = THJava.instance.getCanvas().getCanvasWidth();
        barTop = barY = THJava.instance.getCanvas().getCanvasHeight() - barHeight;
        // Subtraction binds tighter than the shift, so this centres the clock: width 176 and a
        // 40-pixel clock text give 68.
        clockX = barWidth - boldFont.stringWidth("88:88") >> 1;
        // This is three eighths of the width: 176 gives 66, the least width of each label box.
        leftLimit = barWidth * 3 >> 3;
        
        // The offset changes only when the bar is taller than a text row; otherwise it keeps its
        // earlier value.
        if (barHeight - 4 > ReaderCanvas.rowHeight) {
            textOffsetY = (barHeight - 4 - ReaderCanvas.rowHeight) >> 1;
        }
        
        if (leftLabel != null) leftLabelWidth = boldFont.stringWidth(leftLabel);
        if (rightLabel != null) rightLabelWidth = boldFont.stringWidth(rightLabel);
    }
    
    public SoftKeys() {
        layout();
        
        leftSoftKey = 0;
        rightSoftKey = 0;
        
        try {
            // If this class loads, the fixed codes -1 and -4 apply and no names are probed.
            Class.forName("com.siemens.mp.lcdui.Image");
            
            leftSoftKey = -1;
            rightSoftKey = -4;
            return;
        } catch (ClassNotFoundException e) {
            try {
                Class.forName("com.motorola.phonebook.PhoneBookRecord");
                
                // When the second class exists, the name of key -21 decides between the negative
                // and positive pair, with no further probing.
                if (THJava.instance.getCanvas().getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                    leftSoftKey = -21;
                    rightSoftKey = -22;
                    return;
                } else {
                    leftSoftKey = 21;
                    rightSoftKey = 22;
                    return;
                }
            } catch (ClassNotFoundException e1) {
                // The four probes run in order and each match overwrites the last, so -21 wins
                // over -202, -202 over -6, and -6 over 21. Each probe has its own catch because
                // getKeyName may reject an unknown code.
                try {
                    if ((THJava.instance.getCanvas().getKeyName(21).toUpperCase().indexOf("SOFT") >= 0)
                        || (THJava.instance.getCanvas().getKeyName(21).toUpperCase().indexOf("AUSWAHLTASTE") >= 0)) {
                        leftSoftKey = 21;
                        rightSoftKey = 22;
                    }
                } catch (Exception ex) {}
                try {
                    if ((THJava.instance.getCanvas().getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0)
                        || (THJava.instance.getCanvas().getKeyName(-6).toUpperCase().indexOf("AUSWAHLTASTE") >= 0)) {
                        leftSoftKey = -6;
                        rightSoftKey = -7;
                    }
                } catch (Exception ex) {}
                try {
                    if ((THJava.instance.getCanvas().getKeyName(-202).toUpperCase().indexOf("SOFT") >= 0)
                        || (THJava.instance.getCanvas().getKeyName(-202).toUpperCase().indexOf("AUSWAHLTASTE") >= 0)) {
                        leftSoftKey = -202;
                        rightSoftKey = -203;
                    }
                } catch (Exception ex) {}
                try {
                    if ((THJava.instance.getCanvas().getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0)
                        || (THJava.instance.getCanvas().getKeyName(-21).toUpperCase().indexOf("AUSWAHLTASTE") >= 0)) {
                        leftSoftKey = -21;
                        rightSoftKey = -22;
                    }
                } catch (Exception ex) {}
                
                // The scan covers codes -127 to 126 and stops once both keys are known. A name
                // containing SOFT with 1 or LEFT sets the left key, and with 2 or RIGHT the right
                // key; a name such as SOFT1 sets the left.
                for (int keyCode = -127; (leftSoftKey == 0 || rightSoftKey == 0) && keyCode < 127; ++keyCode) {
                    try {
                        String keyName = THJava.instance.getCanvas().getKeyName(keyCode).toUpperCase();
                        
                        if (keyName.indexOf("SOFT") >= 0) {
                            if (keyName.indexOf("1") >= 0 || keyName.indexOf("LEFT") >= 0) leftSoftKey = keyCode;
                            
                            if (keyName.indexOf("2") >= 0 || keyName.indexOf("RIGHT") >= 0) rightSoftKey = keyCode;
                        }
                    } catch (Exception ex) {}
                }
                
                // The default pair applies only when neither key was found; if one was found, the
                // other stays 0.
                if (leftSoftKey == 0 && rightSoftKey == 0) {
                    leftSoftKey = -6;
                    rightSoftKey = -7;
                }
                
                return;
            }
        }
    }
    
    public final void setLabel(String labelText, int command, int side) {
        
        // Command 6 is shown only when the fonts of the text size are stored, favourites exist or
        // favoritesReceived is on, and layout flag 4 is set.
        if ((command == 6)
            && (!THJava.hasFontsForSize(Settings.textSize)
                || (!Settings.favoritesReceived && ProtocolHandler.store.favoriteItems.size() <= 0)
                || ((Settings.layoutFlags & 4) != 4))) {
            
            return;
        }
        
        Overlay rootPanel;
        
        if (ReaderCanvas.overlay != null) {
            // This walks up parent links to the outermost overlay, which keeps the label and
            // command, and the visible bar stays unchanged.
            for (rootPanel = ReaderCanvas.overlay; rootPanel.parent != null; rootPanel = rootPanel.parent);
            
            if (side == 0) {
                rootPanel.savedLeftCommand = command;
                rootPanel.savedLeftLabel = labelText;
                return;
            }
            
            rootPanel.savedRightCommand = command;
            rootPanel.savedRightLabel = labelText;
            
            return;
        }
        
        // A side other than 0 or 1 changes nothing.
        switch (side) {
            case 0: 
                leftLabel = labelText;
                leftCommand = command;
                
                leftLabelWidth = boldFont.stringWidth(labelText);
                break;
            
            case 1: 
                rightLabel = labelText;
                rightCommand = command;
                
                rightLabelWidth = boldFont.stringWidth(labelText);
                break;
            
        }
        
        return;
    }
    
    public final void paint(Graphics graphics) {
        
        // The bar is hidden while dragging on a page with loadState 0, no overlay and no focused
        // element.
        if (ReaderCanvas.dragging
            && (ProtocolHandler.currentPage != null) 
            && (ProtocolHandler.currentPage.loadState == 0) 
            && (ReaderCanvas.overlay == null)
            && (EventDispatcher.focused == null)) {
            return;
        }
        
        graphics.setFont(boldFont);
        
        // Both boxes share one width, the wider of leftLimit and the widest label plus 2:
        // leftLimit 66 with labels of 50 and 80 gives 82.
        int boxWidth = Math.max(leftLimit, Math.max(leftLabelWidth, rightLabelWidth) + 2);
        
        // The clock is drawn only when the boxes leave room before it.
        if (boxWidth < (clockX + 2)) ActionTask.drawClock(graphics);
        
        // The right box is drawn only inside this check, so a set left label requires a non-null
        // right label too. An empty label skips its box.
        if (leftLabel != null) {
            if (leftLabel.length() > 0) {
                GraphicsUtil.fillGradient(graphics, 0, barTop, boxWidth, barHeight, 0x148FC2, 0xD6E4F2, 0, 1, 0);
                
                graphics.setColor(0);
                graphics.drawString(leftLabel, 1, barTop + 2, 0);
            }
            
            if (rightLabel.length() > 0) {
                // The direction arguments are swapped from the left box, which mirrors the
                // gradient.
                GraphicsUtil.fillGradient(graphics, barWidth - boxWidth, barTop, boxWidth, barHeight, 0x148FC2, 0xD6E4F2, 1, 0, 0);
                
                graphics.setColor(0);
                // The right label is drawn right-aligned with a 1-pixel margin.
                graphics.drawString(rightLabel, (barWidth - rightLabelWidth) - 1, barTop + 2, 0);
            }
        }
    }
    
    static boolean inSoftKeyArea(int x, int y) {
        // A touch must be at or below barY and inside the right box. That box is rightLabelWidth
        // wide when the right label equals Strings.get(40), and leftLimit wide otherwise.
        if ((y < barY) || (x < barWidth - ((EventDispatcher.navigator.rightLabel.equals(Strings.get(40))) ? EventDispatcher.navigator.rightLabelWidth : leftLimit))) return false;
        
        // Even inside the area, the result is true only while the right label equals
        // Strings.get(46).
        if (!EventDispatcher.navigator.rightLabel.equals(Strings.get(46))) {
            return false;
        } else {
            return true;
        }
    }
    
    public static Font fontForStyle(int style) {
        // The sizes come in pairs: textSize 1 and 2 give small, 3 and 4 medium, 5 and 6 large.
        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_LARGE};
        
        // textSize 1..6 picks a size from the table. Anything out of range falls back to the small size.
        return Font.getFont(Font.FACE_PROPORTIONAL, style, (Settings.textSize > 0) && (Settings.textSize <= sizes.length) ? sizes[Settings.textSize - 1] : Font.SIZE_SMALL);
    }
    
    /**
     * The left key is checked first, so if both codes are equal, the left command runs. A key for
     * a null label is not handled and returns false.
     */
    public final boolean handleKey(int keyCode) {
        if ((leftLabel != null) && (keyCode == leftSoftKey)) {
            THJava.instance.handleCommand(leftCommand);
            return true;
        }
        
        if ((rightLabel != null) && (keyCode == rightSoftKey)) {
            THJava.instance.handleCommand(rightCommand);
            return true;
        }
        
        return false;
    }
    
    /**
     * Side 0 returns the left command; any other value returns the right one.
     */
    final int commandFor(int side) {
        if (side == 0) return leftCommand;
        return rightCommand;
    }
}
