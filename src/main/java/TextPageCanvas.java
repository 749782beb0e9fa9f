/*
 * A full-screen canvas that shows either one block of wrapped text or a list of menu items, and
 * scrolls by moving a vertical offset. The constructor wraps the text into break offsets and works
 * out a content window between the logo and the soft-key row. paint walks every line from cursorY
 * downward, draws only the lines inside the window, and records where the content ends. In item
 * mode, paint also marks which actionable items are on screen, and keyPressed reads those marks to
 * move the selection. Otherwise keyPressed scrolls one line, fires the mode's soft-key action and
 * repaints.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPageCanvas extends Canvas {
	private GalleryMidlet midlet;
	private String text;
	private int mode;
	/**
	 * Static, so every instance shares these values and each constructor overwrites them.
	 */
	private static int contentTop;
	private static int contentWidth;
	private static int contentHeight;
	/**
	 * Starts at 12 and is raised to the font height plus one when the font is taller.
	 */
	private int lineHeight = 12;
	/**
	 * The y of the first line, which starts at contentTop and goes down by lineHeight for each
	 * line scrolled, so lines above the window are skipped, not drawn.
	 */
	private int cursorY;
	/**
	 * The y just past the last line in the latest paint; the DOWN key uses it to decide whether
	 * more content lies below.
	 */
	private int endY;
	private int visibleHeight;
	private int screenWidth;
	private int screenHeight;
	private Displayable parentDisplay;
	/**
	 * End offsets of the wrapped lines; in item mode paint reassigns it to each item's lines in
	 * turn.
	 */
	private Vector breaks;
	private CommandListener listener;
	private static Font font;
	/**
	 * A non-null value switches paint and the UP and DOWN keys to item mode; only the second
	 * constructor sets it.
	 */
	public Vector items = null;
	private boolean showOpen = false;
	/**
	 * These are set by resetStyle and then applyStyle before each item is drawn.
	 */
	public static Font itemFont; 
	public static int textAnchor;
	public static int textX;

	
	
	/**
	 * For example, screenHeight 320, logoHeight 40 and a 14-pixel soft-key font give contentTop 50
	 * and contentHeight 320-(50+14+2)=254; with lineHeight 12, visibleHeight is 242.
	 */
	TextPageCanvas(GalleryMidlet inMidlet, String inText,int inMode, Displayable parentDisplay, CommandListener inListener) {
		midlet = inMidlet;
		font = GalleryMidlet.styles.getFont(5);
		setFullScreenMode(true);
		screenWidth = GalleryMidlet.screenWidth;
		screenHeight = GalleryMidlet.screenHeight;
		text = inText;
		mode = inMode;
		this.parentDisplay = parentDisplay;
		listener = inListener;

		// The wrap width equals contentWidth, so wrapped lines fit the content window.
		breaks = GalleryXmlParser.wrapText(text, screenWidth-10, font);
		contentTop = GalleryCanvas.logoHeight+10;
		contentWidth = screenWidth - 10;
		int softHeight = GalleryCanvas.softKeyFont.getHeight();
		contentHeight = screenHeight - (contentTop+softHeight+2) ;
		if(lineHeight<font.getHeight()){
			lineHeight = font.getHeight()+1;
		}
		// A line is drawn only if it starts above contentTop+visibleHeight, and reserving one line
		// here keeps the last drawn line clear of the soft-key row.
		visibleHeight = contentHeight - lineHeight ;
		cursorY=contentTop;
	}
	
	TextPageCanvas(GalleryMidlet inMidlet, String inText, int mode,Displayable parentDisplay, CommandListener inListener,Vector itms) {
		this(inMidlet, inText, mode, parentDisplay,inListener );
		items = itms;
	}


	
	public final void paint(Graphics g) {
		try {
			// This steps down by lineHeight for every line, drawn or not, so each line keeps its
			// position whatever the scroll.
			int tempY = cursorY;
	
			if(midlet.canvasImage!=null)
				g.drawImage(midlet.canvasImage, 0, GalleryMidlet.canvasImageY, Graphics.TOP | Graphics.LEFT);

			if (midlet.headerImage != null) {
			    g.drawImage(midlet.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			g.setFont(font);
			g.setColor(GalleryMidlet.styles.getFontColor(5));
			
			if(items==null){
				for (int b = 0; b < breaks.size(); b++) {
					String t = text;
					int start, end;
					if (b == 0) {
						start = 0;
						end = (Integer) breaks.elementAt(b);
					} else {

						start = (Integer) breaks.elementAt(b - 1);
						end = (Integer) breaks.elementAt(b);
					}
					if ((tempY >= contentTop) && (tempY < (contentTop + visibleHeight))) {
						// A leading "<br/>" is skipped by five characters, and a trailing newline
						// or carriage return is dropped before drawing.
						if (t.substring(start, end).startsWith("<br/>"))
							g.drawString(t.substring(start + 5, end), 4, tempY, Graphics.TOP | Graphics.LEFT);
						else if (t.substring(start, end).charAt(end - start - 1) == '\n'
								|| t.substring(start, end).charAt(end - start - 1) == '\r') {
							g.drawString(t.substring(start, end - 1), 4, tempY, Graphics.TOP | Graphics.LEFT);
						} else {
							g.drawString(t.substring(start, end), 4, tempY, Graphics.TOP | Graphics.LEFT);
						}
					}
					tempY += lineHeight;
				}
				endY = tempY;
			}else{
				
				// These checks read the visible marks left by the previous paint, because the loop
				// below resets and sets them again only afterwards.
				if(hasHighlighted() && hasSelected()){
					showOpen = true;
				}else{
					showOpen = false;
				}
				// When no actionable item is on screen, any selection is dropped and Open is not
				// shown.
				if(!hasHighlighted()){
					clearSelection();
				}
				// Drawn in the content font and colour, since the soft-key font is set only for
				// Open.
				g.drawString("Back", screenWidth -2, screenHeight - GalleryCanvas.softKeyFont.getHeight(), Graphics.TOP | Graphics.RIGHT);				
				if (showOpen) {
					g.setColor(GalleryMidlet.styles.getFontColor(9));
					g.setFont(GalleryCanvas.softKeyFont);
					g.drawString("Open", 2, screenHeight - GalleryCanvas.softKeyFont.getHeight(), Graphics.TOP | Graphics.LEFT);
				}		
				int llimit = contentTop;
				int usize = items.size();
				for (int i = 0; i < usize; i++) {
					MenuItem ms = (MenuItem) items.elementAt(i);
					// Every item starts each paint as not visible; only an actionable item whose
					// box fits the window is marked visible again.
					ms.visible = 0;
					resetStyle();

					// A plain item adds one blank line after its text; items of other types are
					// skipped and take no space.
					if (ms.type == 0 && (ms.isActionable() != 1)) {
						breaks = ms.lines;
						String t = ms.text;

					
						applyStyle(ms);
						try {
							g.setFont(itemFont);
							g.setColor(GalleryMidlet.styles.getFontColor(7));
						} catch (Exception e) {
						}
						for (int b = 0; b < breaks.size(); b++) {
							int start, end;
							if (b == 0) {
								start = 0;
								end = (Integer) breaks.elementAt(b);
							} else {
								start = (Integer) breaks.elementAt(b - 1);
								end = (Integer) breaks.elementAt(b);
							}
							if ((tempY >= llimit) && (tempY < (llimit + visibleHeight))) {
								try {
									if (t.substring(start, end).startsWith("<br/>"))
										g.drawString(t.substring(start + 5, end), textX,
												tempY, Graphics.TOP | textAnchor);
									else if (t.substring(start, end).charAt(end - start - 1) == '\n'
											|| t.substring(start, end).charAt(end - start - 1) == '\r') {
										g.drawString(t.substring(start, end - 1), textX, tempY,
												Graphics.TOP | textAnchor);
									} else
										g.drawString(t.substring(start, end), textX, tempY, Graphics.TOP
												| textAnchor);
								} catch (Exception ex) {
								}
							}
							tempY += lineHeight;
						}
						tempY += lineHeight;
					} else if (ms.type == 0 && ms.isActionable() == 1) {
						breaks = ms.lines;
						String t = ms.text;
						applyStyle(ms);
						try {
							g.setFont(itemFont);
						} catch (Exception e) {
						}
						// The box wraps only the first line's font height, starting one pixel
						// above the line.
						int highlightTop = tempY - 1;
						int highlightHeight = g.getFont().getHeight() - 1;
						// The item counts as visible only if the whole box fits: with llimit 50,
						// visibleHeight 242 and a 15-pixel font, highlightTop must lie in 49..278.
						if (highlightTop <= llimit
								+ visibleHeight - highlightHeight && highlightTop >= llimit - 1) {
							ms.visible = 1;
							g.setColor(GalleryMidlet.styles.getLayoutPaddingY());
							// A selected item gets a filled box and its own text colour; any other
							// item gets an outline.
							if (ms.selected == 1) {
								g.fillRoundRect(5, highlightTop, contentWidth - 8 - 2, highlightHeight + 2,
										6, 6);
								g.setColor(GalleryMidlet.styles.getLayoutWidth());
							} else {
								g.drawRoundRect(4, highlightTop - 1, contentWidth - 8 - 1,
										highlightHeight + 3, 6, 6);
								g.setColor(GalleryMidlet.styles.getFontColor(7));
							}
							for (int b = 0; b < breaks.size(); b++) {
								int start, end;
								if (b == 0) {
									start = 0;
									end = (Integer) breaks.elementAt(b);
								} else {
									start = (Integer) breaks.elementAt(b - 1);
									end = (Integer) breaks.elementAt(b);
								}
								if ((tempY >= llimit) && (tempY < (llimit + visibleHeight))) {
									try {
										if (t.substring(start, end).startsWith("<br/>"))
											g.drawString(t.substring(start + 5, end), textX,
													tempY, Graphics.TOP | textAnchor);
										else if (t.substring(start, end).charAt(end - start - 1) == '\n'
												|| t.substring(start, end).charAt(end - start - 1) == '\r') {
											g.drawString(t.substring(start, end - 1), textX, tempY,
													Graphics.TOP | textAnchor);
										} else
											g.drawString(t.substring(start, end), textX, tempY, Graphics.TOP
													| textAnchor);
									} catch (Exception ex) {
									}
								}
								tempY += lineHeight;
							
							}
							// This cancels the increment below, so an actionable item that is
							// drawn adds no blank line after it.
							tempY-=lineHeight;
						} else {
							// An item that is not drawn still takes all of its lines.
							tempY += (breaks.size() - 1) * lineHeight;
						}
						tempY += lineHeight;
					}
				}

			}
			// Soft-key labels depend on mode: Ok for 1 and 3, Back for 2 and 5, Cancel for 3.
			g.setFont(GalleryCanvas.softKeyFont);
			g.setColor(GalleryMidlet.styles.getFontColor(9));
			if (mode == 1 || mode == 3)
				g.drawString("Ok", 1, screenHeight - GalleryCanvas.softKeyFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			if (mode == 2)
				g.drawString("Back", screenWidth -2, screenHeight - GalleryCanvas.softKeyFont.getHeight(), Graphics.TOP | Graphics.RIGHT);
			else if (mode == 3)
				g.drawString("Cancel", screenWidth -2, screenHeight - GalleryCanvas.softKeyFont.getHeight(), Graphics.TOP | Graphics.RIGHT);
			if(mode==5){
				g.drawString("Back", screenWidth -2, screenHeight - GalleryCanvas.softKeyFont.getHeight(), Graphics.TOP | Graphics.RIGHT);
			}
			endY=tempY;
			// scroll indicator arrows, shown when content lies above or below the visible area
			int barHeight = visibleHeight * (visibleHeight - 3 - 3) / (endY - cursorY);
			int top = contentTop;
			// The content span endY-cursorY is scaled into visibleHeight-6 pixels; with
			// visibleHeight 242, a span of 484 and cursorY at top, barHeight is 118 and barTop is
			// 0.
			int barTop = (top - cursorY) * (visibleHeight - 3 - 3) / (endY - cursorY);
			g.setColor(GalleryMidlet.styles.getLayoutPaddingX());
			// Once cursorY has moved above contentTop, content lies above the window.
			if (cursorY < top) {
				g.fillTriangle(GalleryMidlet.midX, GalleryMidlet.rowBase, GalleryMidlet.topY, GalleryMidlet.rowTop, GalleryMidlet.bottomY, GalleryMidlet.rowTopCopy);
			}
			if (barTop + top + 3 + barHeight < top + visibleHeight - 3) {
				// The down arrow shows while the scaled bar ends above the window bottom; in the
				// example 50+3+118=171 is less than 289.
				g.fillTriangle(GalleryMidlet.midXCopy, GalleryMidlet.lastRow, GalleryMidlet.topYCopy, GalleryMidlet.lastRowTop, GalleryMidlet.bottomYCopy, GalleryMidlet.lastRowTopCopy);
			}
		}catch(Exception ex){
		}
		
	}

	/**
	 * Sets selected to 0 on every item.
	 */
	private void clearSelection() {

		int usize = items.size();
		for (int i = 0; i < usize; i++) {
			MenuItem ms = (MenuItem) items.elementAt(i);
			ms.selected = 0;
		}

	}

	/**
	 * True if any item was marked visible in the latest paint.
	 */
	private boolean hasHighlighted() {
		boolean hasSelection = false;
		int usize = items.size();
		for (int i = 0; i < usize; i++) {
			MenuItem ms = (MenuItem) items.elementAt(i);
			if (ms.visible == 1) {
				hasSelection = true;
				break;
			}
		}
		return hasSelection;
	}

	private boolean hasSelected() {
		boolean hasSelection = false;
		int usize = items.size();
		for (int i = 0; i < usize; i++) {
			MenuItem ms = (MenuItem) items.elementAt(i);
			if (ms.selected == 1) {
				hasSelection = true;
				break;
			}
		}
		return hasSelection;
	}
	
	/**
	 * Returns the first selected index, or -1 when none is selected.
	 */
	private int selectedIndex() {
		int usize = items.size();
		for (int i = 0; i < usize; i++) {
			MenuItem ms = (MenuItem) items.elementAt(i);
			if (ms.selected == 1) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * With selected item 2 and visible items 1, 2 and 4, this returns 4; with none selected, last
	 * stays -1, so the first visible item is returned.
	 */
	private int nextHighlightedIndex(){
		int  ret = -1, last=-1;
		int usize = items.size();
		for (int i = 0; i < usize; i++) {
			MenuItem ms = (MenuItem) items.elementAt(i);
			if (ms.selected == 1) {
				last = i;
				break;
			}
		}
		
		for (int i = 0; i < usize; i++) {
			MenuItem ms = (MenuItem) items.elementAt(i);
			if (ms.visible == 1 && ms.selected != 1) {
				if(i>last){
					ret = i;
					break;
				}
			} 
		}
		return ret;		
	}
	
	/**
	 * With none selected, last stays -1 and no index is below it, so this returns -1 and UP
	 * scrolls instead.
	 */
	private int previousHighlightedIndex(){
		int  ret = -1, last=-1;
		int usize = items.size();
		for (int i = 0; i < usize; i++) {
			MenuItem ms = (MenuItem) items.elementAt(i);
			if (ms.selected == 1) {
				last = i;
				break;
			}
		}
		
		for (int i = usize-1; i >=0; i--) {
			MenuItem ms = (MenuItem) items.elementAt(i);
			if (ms.visible == 1 && ms.selected != 1) {
				if(i<last){
					ret = i;
					break;
				}
			} 
		}
		return ret;		
	}

	/**
	 * The star key runs the left soft-key action and pound or the unset code runs the right one;
	 * fire re-enters with the star code. UP and DOWN are then checked for the original key.
	 */
	public final void keyPressed(int inKey) {
		try {
			if (inKey == Layout.starKeyCode) {
				if (mode == 1 || mode == 3) {
					listener.commandAction(midlet.okCommand, this);
				} else if (mode == 4) {
					openSelected();
				} else if (mode == 5) {
					// The item is dispatched first, and then the home screen is set as current.
					midlet.dispatchItem(midlet.liteItem, parentDisplay);
					Display.getDisplay(midlet).setCurrent(midlet.homeScreen);
				}
			} else if (inKey == Layout.poundKeyCode
					|| inKey == Layout.unsetKeyCode) {
				if (mode == 3) {
					listener.commandAction(midlet.cancelCommand, this);
				} else if (mode == 2) {
					Display.getDisplay(midlet).setCurrent(parentDisplay);
				} else if (mode == 5) {
					Display.getDisplay(midlet).setCurrent(parentDisplay);
				} else if (mode == 4) {
					Display.getDisplay(midlet).setCurrent(parentDisplay);
				}
			} else {
				// fire acts like the left soft key
				if (getGameAction(inKey) == Canvas.FIRE) {
					// The recursive call also repaints, and this call repaints again at the end.
					keyPressed(Layout.starKeyCode);
				}
			}

			// In item mode, DOWN moves the selection to the next visible actionable item and
			// scrolls only when there is none. For example, endY 400 is greater than 50+242, so
			// cursorY drops by 12.
			if (getGameAction(inKey) == Canvas.DOWN) {
				if (items != null) {
					int index = nextHighlightedIndex();
					if(index==-1){
						if (endY > contentTop+visibleHeight) {
							cursorY -= lineHeight;
						}
					}else{
						clearSelection();
						MenuItem li = (MenuItem) items.elementAt(index);
						li.selected = 1;	
					}
				} else if (endY > contentTop+visibleHeight) {
					cursorY -= lineHeight;
				}
			} else if (getGameAction(inKey) == Canvas.UP) {
				if (items != null) {
					int index = previousHighlightedIndex();
					if(index==-1){
						// Scrolling up stops once the first line is back at contentTop.
						if (cursorY < contentTop) {
							cursorY += lineHeight;
						}
					}else{
						clearSelection();
						MenuItem li = (MenuItem) items.elementAt(index);
						li.selected = 1;	
					}
				} else if (cursorY < contentTop) {
					cursorY += lineHeight;
				}
			}
			
			repaint();
		} catch (Exception ex) {
		}

	}
	
	/**
	 * Defaults: text at x 4 with Graphics.LEFT (4) as anchor, in style font 7.
	 */
	private static void resetStyle(){
		textAnchor = 4;
		textX = 4;
		itemFont = GalleryMidlet.styles.getFont(7);
	}
	
	/**
	 * Alignment 1 centers text at contentWidth/2 with HCENTER (1), and 2 right-aligns it at
	 * contentWidth with RIGHT (8); with screenWidth 240, the center x is 115.
	 */
	private static void applyStyle(MenuItem item){
		int val = 0;
		if ((val = item.alignment) == 1) {
			textX = contentWidth / 2;
			textAnchor = 1;
		} else if (val == 2) {
			textX = contentWidth;
			textAnchor = 8;
		} else {
			textX = 4;
			textAnchor = 4;
		}

		itemFont = item.getFont();
	}

	/**
	 * With no item selected the index is -1 and elementAt throws, which keyPressed's catch
	 * absorbs, so nothing opens. Otherwise the item's target is passed with a "P," prefix.
	 */
	private void openSelected(){
		int index = selectedIndex();
		MenuItem ms = (MenuItem) items.elementAt(index);
		String url = ms.target;
		midlet.showMessageFrom("P," + url,this.getParentDisplay());
	}
	
	
	public final Displayable getParentDisplay() {
		return parentDisplay;
	}
	
}
