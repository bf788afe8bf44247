/**
 * Holds a byte string drawn in one font of the shared ProtocolHandler.currentLayout, which it
 * selects while measuring or drawing and then sets back to index 0. The constructor sizes the
 * region from that font; onLayout draws it clipped, underlining it when state is 4 and skipping
 * while a control is dragged. handleTap shows a phone choice for state 4, issues command 31 for
 * state 3, and otherwise highlights the run and sends its markup once until Connection.sent is
 * cleared.
 */
final class TextRun extends Region {
	
	byte[] text;
	private byte fontIndex;
	
	TextRun(int left, int bottom, byte[]  text, Panel owner, byte fontIndex){
	    reset();
	    this.fontIndex=fontIndex;
	    if (text!=null){
	    	this.text= text;
	    	this.left=(short) left;
		   this.bottom=bottom;
		   final TextFont font;
		   (font=ProtocolHandler.currentLayout).select(this.fontIndex);
	       // The top is placed so the run spans one line ending at bottom: with bottom 40 and line
	       // height 12, top is 29, covering rows 29 to 40.
	       this.top=this.bottom-font.getLineHeight()+1;
		        
	        setWidth(font.stringWidth(this.text));
		    setHeight(font.getAscent());
	       font.select(0);
	    }
	    this.owner = owner;
	}

	final void onLayout(){
	    //Renders this region into the panel's graphics.
	    if (ReaderCanvas.dragging&&ReaderCanvas.activeControl!=null)
	        return;
	    
	    final TextFont font;
	    font = ProtocolHandler.currentLayout;
	    font.select(this.fontIndex);
	    int x = left-owner.getOffsetX();
	    int y = top-owner.getOffsetY();

	    // The clip is saved before narrowing it, and restored after the try, even when drawing
	    // throws, since the exception is swallowed.
	    ProtocolHandler.saveGraphicsClip();
	    try { 
	        
	        ProtocolHandler.graphics.clipRect(x, y-font.clipTop, getWidth(),getHeight()+font.clipBottom);
	        font.draw(ProtocolHandler.graphics, text, x, y+font.getBaseline());
	        if (state==4 ) {
	            //underline
	            int old=ProtocolHandler.graphics.getColor();
                ProtocolHandler.graphics.setColor(0x00ff00);
                ProtocolHandler.graphics.drawLine(x,y+font.getAscent()-2,x+getWidth(),y+font.getAscent()-2);
                ProtocolHandler.graphics.setColor(old);
            }
	        
	        if (THJava.instance.getCanvas().viewMode!=0&&ReaderCanvas.tileDrawing){
	            THJava.instance.getCanvas().drawItem(this, 0, null); 
            }
	    }
	        
	    catch (Exception e) {
	    }
	    ProtocolHandler.restoreGraphicsClip();
	    font.select(0);
	}
	
	final boolean handleTap(int x, int y) {
	   //Screen the region for the specified point.
	    if (containsPoint(x, y)) {
	        if (state==4 ){
	            //the dialog data follows the first zero byte
	            int i=0;
	            while(text[i]!=0) i++;
	            // The text must hold a zero byte; with length 10 and the zero at index 3, the 6
	            // bytes at 4 to 9 are copied.
	            byte []dialogData= new byte[text.length-i-1];
	            System.arraycopy(text ,i+1,dialogData , 0, dialogData.length);
	            THJava.showPhoneChoice(dialogData);
	            return true;
	        }
	        if (state==3 ){
	         THJava.instance.handleCommand(31);
             return true;
	        }
	        // Only one selection is drawn and sent until Connection.sent is cleared.
	        if (Connection.sent) 
	            return true;
	        int drawX = left-owner.getOffsetX();
	        int drawY = top-owner.getOffsetY();
	        // The selection box extends 2 pixels left of the run and 1 pixel below it.
	        ImageItem.drawSelection(ProtocolHandler.graphics, drawX-2, drawY, 
	                getWidth()+2, getHeight()+1);
	        Connection.sent=true;
	        
	        String markup=toMarkup();
	        if(!markup.equals(""))
	            THJava.sendMarkup(markup);
	        return true;
	        
	    }
	    
	    return false;
	}
}
