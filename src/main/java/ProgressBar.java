/*
 * Paints a progress bar whose filled width and percentage text come from setPercent, with the
 * Strings.get(150) label drawn across it. The bar height and label width are measured on the first
 * paint that finds a layout, then kept in static fields shared by all instances. paint draws
 * nothing unless visible is set and ProtocolHandler.currentLayout is non-null.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar {
    
    private static short barHeight = 0;
    
    int barWidth;
    static int labelWidth = 0;
    
    private int fillWidth;
    
    private String percentText = "0%";
    
    /**
     * BackgroundTask counts this up and passes it to setPercent as the percentage.
     */
    short tick;
    
    /**
     * drawnPercent records the percentValue that the last paint used.
     */
    short percentValue, drawnPercent;
    
    public static boolean visible = false;
    
    public ProgressBar() {
        barWidth = THJava.instance.getCanvas().getCanvasWidth();
        fillWidth = 0;
    }
    
    public final void setPercent(int percent) {
        if (percent > 100) percent = 100;
        
        // Integer scaling: 50 percent of a 176-pixel bar fills 88 pixels. Values above 100 were
        // capped just before.
        fillWidth = (percent * barWidth) / 100;
        percentText = new StringBuffer().append("").append(percent).append("%").toString();
        
        percentValue = (short)percent;
    }
    
    public final void paint(Graphics graphics) {
        if (!visible) return;
        
        if (ProtocolHandler.currentLayout == null) return;
        
        if ((labelWidth <= 0) && (ProtocolHandler.currentLayout != null)) {
            TextFont textFont;
            
            // Canvases up to 150 pixels wide use layout 1, wider ones layout 2, as in the second
            // lookup below.
            textFont = ProtocolHandler.getLayout((THJava.instance.getCanvas().canvasWidth <= 150) ? 1 : 2, false);
            
            barHeight = (short)(textFont.getAscent() - textFont.getDescent() + 6);
            labelWidth = textFont.stringWidth(TextFont.encode(Strings.get(150)));
        }
        
        drawnPercent = percentValue;
        
        graphics.setColor(0);
        graphics.drawRect(0, 0, barWidth - 1, barHeight - 1);
        
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(1, 1, barWidth - 2, barHeight - 2);
        
        graphics.setColor(0x3366CC);
        graphics.fillRect(1, 1, fillWidth - 2, barHeight - 2);
        
        TextFont textFont = ProtocolHandler.getLayout((THJava.instance.getCanvas().canvasWidth <= 150) ? 1 : 2, false);
        
        int percentWidth = textFont.stringWidth(TextFont.encode(percentText));
        
        int availableSpace = barWidth - percentWidth;
        
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipWidth = graphics.getClipWidth();
        int oldClipHeight = graphics.getClipHeight();
        
        graphics.setColor(0);
        
        // The percentage is drawn 10 pixels in from the right edge, in black.
        textFont.draw(graphics, percentText, barWidth - percentWidth - 10, 3 + textFont.getAscent());
        
        graphics.setColor(0xFFFFFF);
        // The label is drawn twice, white clipped to the filled part and black clipped to the
        // rest, so its colour changes where the fill ends.
        graphics.setClip(1, 1, fillWidth - 2, barHeight - 2);
        
        // The label is centred in the width left beside the percentage: barWidth 176, percentWidth
        // 30 and labelWidth 80 give 146 and x 33; a label wider than that starts at 0.
        int labelX = (availableSpace > labelWidth) ? ((availableSpace - labelWidth) >> 1) : 0;
        
        textFont.draw(graphics, Strings.get(150), labelX, 3 + textFont.getAscent());
        
        graphics.setColor(0);
        
        graphics.setClip(fillWidth - 1, 1, barWidth - fillWidth, barHeight - 2);
        
        textFont.draw(graphics, Strings.get(150), labelX, 3 + textFont.getAscent());
        
        // Restoring the saved clip keeps the two label clips from affecting later painting.
        graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }
}
