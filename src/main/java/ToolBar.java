import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ToolBar extends Region {
	
	private Image icon;

	/**
	 * Height of the toolbar
	 */
	static int barHeight = 0;
	
	/**
	 * Cached background image
	 */
	Image background = null;

	private String title;
	
	private TextFont font;
	
	/**
	 * Creates the toolbar; the font size depends on the canvas width.
	 * 
	 * @param width
	 */
	public ToolBar (int width) {
		owner = null;
		// Initialize bar height
		font = ProtocolHandler.getLayout((THJava.instance.getCanvas().canvasWidth<=160)?1:2, false);
		// The bar is at least 20 pixels tall, so icons and the fixed 20-pixel button slots fit
		// even with a small font.
		barHeight = Math.max (font.getLineHeight() + 4, 20);
		
		/**
		 * Setup default static size
		 */
		setBounds(0, 0, width, 0 + barHeight);

		title = "";
	}
	
	/**
	 * @see Region#paint(javax.microedition.lcdui.Graphics)
	 */
	final void paint (Graphics graphics) {
		/**
		 * The bar sits above the toolbarVisibleHeight
		 */
		int x = this.left;
		// The bar is drawn in the band just above the toolbarVisibleHeight offset, so y can be negative when
		// the toolbarVisibleHeight is smaller than the bar height.
		int y = ReaderCanvas.toolbarVisibleHeight - barHeight;

		/**
		 * Bounds
		 */
		int w = this.getWidth ();
		int h = this.getHeight ();

		
		/**
		 * Save font and color
		 */
		Font savedFont = graphics.getFont ();
		int savedColor = graphics.getColor ();

		/**
		 * Get screen bounds and recover them at end
		 */
		Rect oldBounds = new Rect (
			graphics.getClipX (), graphics.getClipY (), 
			graphics.getClipWidth (), graphics.getClipHeight ());
		
		try { 

		/**
		 * Set dimensions to whole masthead to get nice edges
		 */
		graphics.setClip (0, 0, w, h + y + 10);

		
		/**
		 * Render the masthead background once and cache it
		 */
		if (background == null) {

			// A missing or unreadable spiral image is ignored and the background is drawn without
			// it.
			Image spiral = null;

			try {
				spiral = Image.createImage("/spiral.png");
			} catch (Exception ex) { }

			int width = this.getWidth (), height = this.getHeight ();
			
			// The background is built once at the bar's size and reused; it is not rebuilt if the
			// bar is resized later.
			background = Image.createImage (width, height);
			Graphics mastheadGraphics = background.getGraphics ();
	
			mastheadGraphics.setColor (35, 70, 108);
			mastheadGraphics.fillRect (0, 0, width, height);
			
			if (spiral != null) {
				// Narrowing the width keeps the gradients clear of the spiral drawn at the right
				// edge.
				width -= spiral.getWidth ();
			}
	
			// Two overlapping gradient bands start at one third and two thirds of the remaining
			// width; for example a width of 240 gives bands at x 80 and x 160.
			drawGradient (mastheadGraphics, width/3, top, (width)>>1, height, 10, 60, 30);
			drawGradient (mastheadGraphics, (width<<1)/3, top, width - ((width<<1)/3), height, 10, 100, 0);

			if (spiral != null) {
				mastheadGraphics.drawImage (spiral, this.right - spiral.getWidth (), top, Graphics.TOP | Graphics.LEFT);
			}
		
		}

		/**
		 * Actual image for background
		 */
		if (background != null) {
			graphics.drawImage(background, this.left, y, Graphics.TOP | Graphics.LEFT);
		}

		graphics.setColor (0xffffff);

		if (THJava.startPageShown) {
			drawLabel (graphics, this.left+2, y, w-22, 0);
			drawIcon (graphics, this.left + w - 30, y+2, 0);
		}

		else {

			int x2 = x;
			int buttonStatus = 0;

			// Bit 0x1 marks the button drawn with icon 3 and bit 0x2 the popup button; each set
			// bit takes a 20-pixel slot from the label.
			if ((THJava.subscribeButton == null) && (ProtocolHandler.store.pageFeedCount > 0)) {
				buttonStatus |= 0x1;
			}

			if (THJava.windowState > 0) {
				buttonStatus |= 0x2;
			}
			
			// Leave 20 pixels for each button shown at the right
			int labelEnd = w - (((0x2 & buttonStatus) >> 1) + ((0x1 & buttonStatus) != 0 ? 1 : 0)) * 20;
	
			drawIcon (graphics, x2 + 2, y, 1);
			x2 += 20;

			drawLabel (graphics, x2, y + 2, labelEnd - x2, 1);
			// The label ends at labelEnd, so the right-hand buttons follow it in the order popup
			// first, then icon 3.
			x2 += labelEnd - x2;
			
			if ((buttonStatus & 0x2) != 0) {
				drawIcon (graphics, x2 + 2, y, 2);
				x2 += 20;
			}

			if ((buttonStatus & 0x1) != 0) {
				drawIcon (graphics, x2 + 2, y, 3);
			}

		}
		
		} catch (Exception ex) {
			
		} finally {

			/**
			 * Restore the font and color
			 */
			graphics.setFont (savedFont);
			graphics.setColor (savedColor);
	
			/**
			 * Restore the screen's clip region
			 */
			graphics.setClip (oldBounds.left, oldBounds.top, oldBounds.getWidth (), oldBounds.getHeight ());
			
		}

	}

	/**
	 * @param newTitle
	 */
	final void setTitle(String newTitle) {
		title = newTitle;
	}

	/**
	 * Blends two colour components, weighting a by weight out of 256
	 */
	private static int blend (int a,int b,int weight){
		// The weight runs from 0 to 256; for example blend(200, 100, 128) gives 150. The result
		// is masked to 0..255.
		return ((a*weight+b*(256-weight))>>8)&255;
	}

	/**
	 * Draws a slanted colour gradient, one pixel at a time
	 */
	private static void drawGradient(Graphics g, int x, int y, int w, int h,int d,int startWeight,int endWeight){
		// Colours are kept in fixed point with 6 fractional bits (value << 6), so small per-row
		// steps add up without being lost.
		int weight=startWeight<<6;
		int weightStep=((startWeight-endWeight)<<6)/w;
		// The per-row steps spread a fixed colour change over the h rows; h must not be zero or
		// this divides by zero.
		final int redStep = 13056/h;
		final int greenStep = 7104/h;
		final int blueStep = -4416/h;

		int r=(45<<6);
		int gr=(91<<6);
		int blue=(117<<6);
		// On narrow bands the slant is cut to half the width so the band does not shift past its
		// own width.
		if (w < 20) {
			d=w>>1;
		}
		final int slope=(d<<6)/h;

		g.setColor (0xff0000);
		for(int j=0;j<h;j++){
			g.setColor (r>>6,gr>>6,blue>>6);
			// Each row starts further left by slope, which gives the slanted edge; after h rows
			// the start has moved about d pixels.
			int x1=(x+d)-(j*slope>>6);
			weight=startWeight<<6;
			for(int i=0;i<w;i++){
				weight-=weightStep;
				g.setColor (blend(r>>6,35,weight>>6),blend(gr>>6,70,weight>>6),blend(blue>>6,108,weight>>6));
				g.drawLine (x1,y+j,x1,y+j);
				x1++;
			}
			r+=redStep;
			gr+=greenStep;
			blue+=blueStep;
		}
	}

	/**
	 * Draws the label of the bar; mode 0 draws a fixed symbol instead of text
	 * 
	 * @param graphics
	 * @param x
	 * @param y
	 * @param width
	 * @param drawMode
	 */
	private void drawLabel (Graphics graphics, int x, int y, int width, int drawMode) {

		String text = "none";

		switch (drawMode) {

			case 0: {

				graphics.setColor (0xffffff);

				// The fixed symbol is 10 pixels tall, so this centres it vertically in the bar.
				int y2=this.getHeight()-10;
				y2 >>= 1;
				y2+=y;
				int x2=x;
				graphics.drawRect(x2,y2,7,5);
				graphics.drawRect(x2+1,y2+1,5,3);
				graphics.drawRect(x2,y2+4,9,5);
				graphics.drawRect(x2+1,y2+5,7,3);

				x2+=12;
				graphics.drawRect(x2,y2,9,9);
				graphics.drawRect(x2+1,y2+1,7,7);

				x2+=12;
				graphics.fillRect(x2,y2,2,10);
				graphics.fillRect(x2+2,y2+8,5,2);

				x2+=6;
				graphics.fillRect(x2, y2, 10, 2);
				graphics.fillRect(x2+4,y2+2,2, 8);
				return;

			}

			case 1: {

				if (ProtocolHandler.currentPage != null)
					text = ProtocolHandler.currentPage.getUrl();

				// A missing page address, or the "none" placeholder, falls back to the title, and
				// then to a fixed string when the title is empty.
				if (text == null || text.equals("") || text.equals("none")) {
					if (!"".equals(title)) {
						text = title;
					} else {
						text = Strings.get(58);
					}
				}

				if (THJava.windowState==1) {
					text= Strings.get(249) + ": "+text;
				}

				break;

			}

			case 2: {
				text = Strings.get(229);
				break;
			}

			default: {
				text = Strings.get(58);
				break;
			}

		}

		// The text is truncated to the available width before it is measured, so length never
		// exceeds width for centring.
		text = GraphicsUtil.truncate(text, width, font, -1);
		int length = font.stringWidth(TextFont.encode(text));
		if (drawMode == 1) {
			// Center on the screen where possible without moving left of the label area
			int halfWidth=getWidth ()>>1;
			int center = x+(width>>1);
				if (center>halfWidth) {
					// The text is moved left only as far as it still starts inside the label area;
					// otherwise it stays at the left edge of the area.
					if ((((width-length)>>1)-(center-halfWidth))>=0)
						x=x+(((width-length)>>1)-(center-halfWidth));
				} else {
					x += (width-length)>>1;
				}
		} else {
			x += (width-length)>>1;
		}
		font.draw(graphics, text, x, y + font.getBaseline());
	}

	private void drawIcon (Graphics graphics, int x, int y, int drawMode) {
		icon = null;

		switch (drawMode) {
		
			case 0:
			{
				graphics.drawImage (THJava.instance.getCanvas().mastheadBorder, x -3,
						y + THJava.instance.getCanvas().mastheadImage.getHeight () + 3 - THJava.instance.getCanvas().mastheadBorder.getHeight (),
						Graphics.LEFT | Graphics.TOP);
				icon = THJava.instance.getCanvas().mastheadImage;
				break;
			}
			
			case 1:
			{
				// With no current page yet, or a failed load, the default icon below is drawn.
				if (ProtocolHandler.currentPage != null)
					icon = ImageItem.loadImageFromBytes(ProtocolHandler.currentPage.iconData);
				break;
			}
			
			case 2:
			{
				icon = ImageItem.loadImageFromName("/popup.png");
				break;
			}
			
			case 3:
			{
				icon = THJava.instance.getCanvas().rssIcon;
				break;
			}

			default:
				break;
		}

		if ((drawMode == 1) && (icon == null)) {
			icon = THJava.instance.getCanvas().defaultIcon;
		}

		if (icon != null) {
			
			// Icons shorter than the bar are centred vertically; taller ones are drawn from the
			// top and may overflow.
			if (icon.getHeight () < barHeight) {
				y += (barHeight-icon.getHeight ())>>1;
			}

			// A drawing failure for one icon is ignored so the rest of the bar still paints.
			try {
				graphics.drawImage(icon, x, y, Graphics.TOP| Graphics.LEFT);
			} catch (Exception ex) { }
			
		}
	}

}
