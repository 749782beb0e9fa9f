/*
 * Asks the user for a friend's phone number to recommend the application to. It draws a wrapped
 * prompt, a white entry box and soft-key labels over the midlet's background and header images.
 * The constructor measures the text area between the logo and the soft keys and wraps the prompt
 * once. paint lays lines out from startY, so scrolling is only a change to startY followed by a
 * repaint. keyPressed edits the number, sends it through the midlet, leaves to the home screen or
 * scrolls, and repaints after every key.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class RecommendCanvas extends Canvas {
	  private GalleryMidlet midlet;
	  private int    screenWidth;
	  private int     screenHeight;
	  private int rectWidth;
	  private String message = "To recommend this application enter the mobile number of your friend.";
	  String phoneNumber;
	  private Font textFont = null;
	  private Vector vLineBreaks;
	  /**
	   * Static, so every new instance recomputes them and all instances share them.
	   */
	  private static int areaTop, areaHeight;
	  /**
	   * Bottom edge of the entry box, set by paint and read by keyPressed to decide whether
	   * scrolling down can reveal more.
	   */
	  private int maxX = 0;
	  private static int lineHeight = 12;
	  /**
	   * Y position of the first text line; at areaTop nothing is scrolled, and each scroll step
	   * moves it by lineHeight.
	   */
	  private int startY = 0;
	  // visible height of the text area
	  private int scrollAmount = 0;
	  private int rectX;
	  private int topHt;
	  // maximum number of digits accepted for the phone number
	  private static int maxDigits = 12;
	    public  RecommendCanvas(GalleryMidlet midlet) {
			  this.midlet = midlet;
		        setFullScreenMode(true);
		        textFont = GalleryMidlet.styles.getFont(7);
		        phoneNumber = "";
		        screenWidth = GalleryMidlet.screenWidth;
		        screenHeight = GalleryMidlet.screenHeight;
		        areaTop = GalleryCanvas.logoHeight+10;
		        int topaskH = GalleryCanvas.softKeyFont.getHeight();
		        areaHeight = screenHeight - (areaTop + topaskH + 2);
		        // The line height becomes at least the font height plus one: a 14-pixel font gives
		        // 15, while smaller fonts keep 12. Because the field is static, a value raised
		        // here carries over to later instances.
		        if(lineHeight < textFont.getHeight()) {
		        	lineHeight = textFont.getHeight() + 1;
		        }
		        scrollAmount = areaHeight;
		        startY = areaTop;
		        rectWidth = screenWidth - 15;
		        topHt = lineHeight+3;
		        // wrapText returns the end offset of each wrapped line as an Integer; paint takes
		        // line i as the text between the previous offset (or 0 for the first line) and its
		        // own.
		        vLineBreaks = GalleryXmlParser.wrapText(message , screenWidth - 10,textFont);
		        if(lineHeight < textFont.getHeight()) {
		        	lineHeight = textFont.getHeight() + 1;
		        }
		        // Since rectWidth is 15 less than the width, a 240-pixel screen gives a 225-wide
		        // box at x = 7, which centres it.
		        if(rectWidth < screenWidth) {
		          rectX = screenWidth - rectWidth;
		          rectX /= 2;
		        } else {
		          rectX = 0;
		        }
		    }
	  public final void paint(Graphics g){
	    if ( null != midlet.canvasImage ){
	        g.drawImage(midlet.canvasImage, 0, GalleryMidlet.canvasImageY, Graphics.TOP | Graphics.LEFT);
	      }
	      if(null != midlet.headerImage){
	    	  g.drawImage(midlet.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	      }
		  int yPos = startY;
		  String s = message;
		  g.setFont(textFont);
		  for(int i = 0; i < vLineBreaks.size(); i++) {
			  // Only lines whose top lies inside the visible area are drawn, but yPos still
			  // advances for every line, so the entry box stays below the whole prompt.
			  if(yPos >= (areaTop) && yPos <= (scrollAmount+areaTop)) {
			    int begin = i == 0 ?0 : ((Integer)vLineBreaks.elementAt(i - 1)).intValue();
			    int end = ((Integer)vLineBreaks.elementAt(i)).intValue();
			    String lineString = s.substring(begin, end);
			    // A leading "<br/>" marker and a trailing line feed or carriage return are cut off
			    // before drawing.
			    if(lineString.startsWith("<br/>")) { 
			      g.drawString(s.substring(begin + 5, end), 4,yPos,Graphics.TOP | Graphics.LEFT);
			    }else if(s.substring(begin, end).charAt(end - begin - 1) == 10 || s.substring(begin, end).charAt(end - begin - 1) == 13) {
			      g.drawString(s.substring(begin, end - 1), 4,yPos,Graphics.TOP | Graphics.LEFT);
			    } else {
			      g.drawString(s.substring(begin, end), 4,yPos,Graphics.TOP | Graphics.LEFT);
			    }
			  }
			  yPos+=lineHeight;
		  }
		  yPos+=lineHeight;
		    g.setColor(0xffffff);
		    g.fillRect(rectX, yPos, rectWidth, topHt);
		    g.setColor(0x0);
		    g.drawRect(rectX, yPos, rectWidth, topHt);
		    g.drawString(phoneNumber,rectX +rectWidth-1,yPos+2,
		                 Graphics.RIGHT | Graphics.TOP);
		    maxX = yPos + topHt;
		    // scroll bar when the content does not fit the visible area
		    if (this.startY < areaTop || maxX > scrollAmount + areaTop) {
		        g.setColor(0xffffff);
		        g.fillRect(screenWidth - 5, areaTop + 3,
		                   3, scrollAmount - 3 - 3);

		        // Both values scale by the track length (scrollAmount minus 6) over the content
		        // height (maxX minus startY), in integer arithmetic. With scrollAmount 100,
		        // content 200 and startY 24 above areaTop, the bar is 100*94/200 = 47 high and
		        // starts 24*94/200 = 11 pixels down the track.
		        float barHeight = scrollAmount * (scrollAmount - 3 - 3) /
		            (maxX - startY);
		        int barY = (areaTop - startY) * (scrollAmount - 3 - 3) /
		            (maxX - startY);
		        g.setColor(0xff0000);
		        g.fillRect(screenWidth - 5, barY + areaTop + 3,3, (int)barHeight);
		        g.setColor(0);
		        g.fillRect(screenWidth - 5, areaTop, 3, 3);
		        g.fillRect(screenWidth - 5, areaTop + scrollAmount - 3, 3,3);
		      }
	    
	      g.setFont(GalleryCanvas.softKeyFont);
	      g.setColor(0);
	      g.drawString("Ok",1, screenHeight - GalleryCanvas.softKeyFont.getHeight() - 2,Graphics.TOP | Graphics.LEFT);
	      // The right soft key erases a digit while the number has any digits; otherwise it goes
	      // back.
	      if ( this.phoneNumber.length()> 0){
	    	  g.drawString("Clear", screenWidth - 2,screenHeight - GalleryCanvas.softKeyFont.getHeight() - 2,
			          Graphics.TOP | Graphics.RIGHT);  
	      }else{
		      g.drawString("Back", screenWidth - 2,screenHeight - GalleryCanvas.softKeyFont.getHeight() - 2,
		          Graphics.TOP | Graphics.RIGHT);
	      }
	 }
	  public final void keyPressed(int key){
		  switch(key){
			  case Canvas.KEY_NUM0:	  
				appendToNumber("0");	  
				break;
			  case Canvas.KEY_NUM1:	  		  
				appendToNumber("1");			  
				break;
			  case Canvas.KEY_NUM2:
				appendToNumber("2");
				break;
			  case Canvas.KEY_NUM3:
				appendToNumber("3");
				break;
			  case Canvas.KEY_NUM4:				
				appendToNumber("4");
				break;
			  case Canvas.KEY_NUM5:				
				appendToNumber("5");
				break;
			  case Canvas.KEY_NUM6:				
				appendToNumber("6");
				break;
			  case Canvas.KEY_NUM7:				
				appendToNumber("7");
				break;
			  case Canvas.KEY_NUM8:				
				appendToNumber("8");
				break;
			  case Canvas.KEY_NUM9:				
				appendToNumber("9");
				break;
			  default:
				  // Star sends only a non-empty number; pound or the unset key deletes the last
				  // digit and, once the number is empty, returns to the home screen.
				  if(key == Layout.starKeyCode){
					  if ( this.phoneNumber.length() > 0){
						  midlet.requestRecommend(phoneNumber);
					  }
				  }else if( key == Layout.poundKeyCode || Layout.unsetKeyCode == key){
					  if ( phoneNumber.length() > 0){
						  phoneNumber = this.phoneNumber.substring(0, phoneNumber.length()-1);
					  }else{
						  Display.getDisplay(midlet).setCurrent(midlet.homeScreen);
						  midlet.homeScreen.showHome();
					  }
				  }else if(this.getGameAction(key) == Canvas.DOWN){
						// Scrolling down stops once the box's bottom is inside the area, and
						// scrolling up stops once startY is back at areaTop.
						if(maxX > (areaTop + scrollAmount)){
					        startY -= lineHeight;
					      }
				  }else if(this.getGameAction(key) == Canvas.UP){
					  if(startY < areaTop){
					        startY += lineHeight;
					      }
					}
					break;
			  }
		  this.repaint();
	  }
	  private void appendToNumber(String strValue){
		  
		  // Digits beyond maxDigits are dropped without notice.
		  if ( phoneNumber.length() < maxDigits){
			  phoneNumber += strValue;
		  }
	  }

}
