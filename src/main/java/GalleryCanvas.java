/*
 * Draws and drives one full-screen view whose int state picks what is shown: 0 is the home grid, 1
 * is a folder drawn as a grid or a list, and 2, 3 and 4 are scrolling text screens with soft keys.
 * reset() reads the NavigationHistory stack to choose the state, then builds the options menu.
 * computeLayout() turns fonts and icon sizes into the cell, row, gap and view fields that the
 * paint methods read, and paint() dispatches on state to paintGrid, paintList or inline
 * line-by-line text drawing. keyPressed moves the selection through the history, opens the options
 * menu through ListRenderer, scrolls the text screens or passes commands to the midlet, and then
 * repaints. A Timer thread scrolls a marquee band under the header on the home screen and rebuilds
 * it when startMarquee leaves a pending text.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GalleryCanvas extends Canvas {
	/**
	 * reset runs before computeLayout here, so any windows it sets use visibleCells and
	 * maxScrollRows still at zero. paintGrid and paintList widen those windows again from the
	 * selected index when they draw. The rights text is wrapped once, at the same width and font 7
	 * used when it is painted.
	 */
	GalleryCanvas(GalleryMidlet gamesMIDlet) {
		setFullScreenMode(true);
		this.midlet = gamesMIDlet;
		this.screenWidth = GalleryMidlet.screenWidth;
		this.screenHeight = GalleryMidlet.screenHeight;
		this.history = NavigationHistory.getInstance();
		this.state = 0;
		menuItems = new Vector();
		marqueeFont = GalleryMidlet.styles.getFont(10
				);
		softKeyFont = GalleryMidlet.styles.getFont(9);
		// rightsLines holds wrap end offsets into this exact literal, and paint state 3 slices the
		// same literal with them, so the two strings must stay identical.
		rightsLines = GalleryXmlParser
				.wrapText(
						"All Rights Reserved\nExample Media Co. @ 2006\nVersion 3.0 Build 1334\nPowered by 2GO ODP © 2006 Sample Software",
						screenWidth - 20, GalleryMidlet.styles.getFont(7));
		reset();
		computeLayout();

		GalleryMidlet.computeLayout(4, 8);
	}

	/**
	 * Text starts one line below viewTop; the rights and upgrade screens start half a line higher.
	 * For example, with viewTop 26 and lineHeight 14, scrollY is 40, or 33 in states 3 and 4.
	 * Callers must set state before calling this.
	 */
	private void resetScroll() {
		scrollY = viewTop + lineHeight;
		if ((state == 3) || (state == 4))
			scrollY -= lineHeight / 2;
	}

	/**
	 * All sizes derive from the screen size, the header image, the marquee flag and the static
	 * cell and image sizes, so this must run again after any of them changes, as buildMarquee and
	 * resizeForImage do.
	 */
	private void computeLayout() {
		String gridText = "A0123456789";
		
		Font fontText = GalleryMidlet.styles.getFont(3);
		Font fontSubtext = GalleryMidlet.styles.getFont(3);
		Font fontLcdText = GalleryMidlet.styles.getFont(1);
		Font fontLcdSubtext = GalleryMidlet.styles.getFont(2
			);
		// A cell must fit a letter and ten digits in font 3 plus 2 px, but it is capped at half
		// the screen less 2 because there are exactly two columns.
		if (cellWidth < fontText.stringWidth(gridText))
			cellWidth = fontText.stringWidth(gridText) + 2;
		if (2 * cellWidth > screenWidth)
			cellWidth = screenWidth / 2 -2
				;
		// cellHeight is static and is only raised here, to fit one label line, the image and 4 px
		// of padding.
		if (cellHeight < (fontText.getHeight() + imageHeight+4
				)) {
			cellHeight = (fontText.getHeight() + imageHeight+4
						);
		}
		// rowHeight is recomputed on each call from the title and subtitle list fonts, then raised
		// to imageHeight + 4 if the icon is taller.
		rowHeight = fontLcdText.getHeight() + fontLcdSubtext.getHeight()+4
						;
		if (rowHeight < imageHeight)
			rowHeight = imageHeight+4
					;
		if (lineHeight < (fontText.getHeight()))
			lineHeight = (fontText.getHeight() + 2);

		if (midlet.headerImage != null) {
			logoHeight = midlet.headerImage.getHeight();
		} else {
			// no header image
			logoHeight = 0
				;
		}
		// The canvas background is drawn just below the header logo, at this shared height.
		GalleryMidlet.canvasImageY=logoHeight;


		// The title bar takes space only while a marquee is active.
		if (marqueeActive)
			titleBarHeight = marqueeFont.getHeight() + 1;
		else
			titleBarHeight = 0
				;
		headerHeight = logoHeight + titleBarHeight + 6
				;
		// viewTop works out to logoHeight + 6, so the text screens ignore the marquee band.
		viewTop = headerHeight - titleBarHeight;
		softKeyHeight = softKeyFont.getHeight();
		// Text lines are drawn only while lineY stays between viewTop and viewBottom + viewTop -
		// lineHeight, which equals screenHeight - softKeyHeight - 2 - lineHeight.
		viewBottom = screenHeight - (viewTop + softKeyHeight + 2
					);
		int gridAreaHeight = screenHeight
				- (logoHeight + titleBarHeight + softKeyHeight);
		listAreaHeight = screenHeight - (logoHeight + softKeyHeight + 2
					);
		// If the area cannot hold one cell, the cell is shrunk to one pixel less than the area, so
		// at least one row fits.
		if (gridAreaHeight < cellHeight)
			cellHeight = gridAreaHeight - 1
						;
		visibleRows = (gridAreaHeight / cellHeight);
		columns = 2;
		// Leftover height is split into visibleRows + 1 equal gaps. For example, with an area of
		// 200 and cells 35 high, 5 rows fit, and (200 - 175) / 6 gives a gap of 4. In the same
		// way, a screen 176 wide with cells 56 wide gives (176 - 112) / 3 = 21.
		gridGapY = (gridAreaHeight - cellHeight * visibleRows)
				/ (visibleRows + 1);
		gridGapX = (screenWidth - cellWidth * columns) / (columns + 1);
		visibleCells = columns * visibleRows;
		maxScrollRows =  listAreaHeight / rowHeight;
		// spread leftover list space evenly over the rows
		if (( rowHeight * maxScrollRows ) < listAreaHeight) {
			int gapSpace = listAreaHeight - ( rowHeight * maxScrollRows );
			// The extra height is shared out only when every row gains at least one pixel. For
			// example, with a list area of 180 and rows of 27, 6 rows use 162, the 18 px left give
			// 3 px each, and rowHeight becomes 30.
			if (gapSpace >= maxScrollRows) {
				int originalRowHeight = rowHeight;
				int divideSpace = gapSpace /  maxScrollRows;
				rowHeight = originalRowHeight + divideSpace;
			}
		}
		
	}

	/**
	 * The screen is cleared to white first, so each branch paints the whole view for its state.
	 */
	public final void paint(Graphics g) {
		// background
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0
				, screenWidth, screenHeight);
		String layoutType="";
		
		if(state == 0) {
			// main menu
			if(ListRenderer.isInitialized()){				
				// While the options menu is open it replaces the grid entirely. The height passed
				// to it leaves room for one menu item and the soft keys.
				ListRenderer.drawMenu(g, menuItems, screenWidth, screenHeight - ListRenderer.itemHeight - softKeyHeight);
			}else{
				paintGrid(g);
			}
		} else if (state == 1) {
			// The folder's layout is used; when there is none, or peekTop throws, the
			// layout falls back to "DGLRR".
			try{
				FolderItem item=history.peekTop();
				if(item.layout!=null){
					layoutType=item.layout;
					layoutMode=layoutType;
				}else{
					layoutType = "DGLRR"				
					;
					layoutMode=layoutType;
				}	
			}catch(Exception e){
				layoutType = "DGLRR"				
				;
				layoutMode=layoutType;
			}
			// layoutMode has just been set above, so the grid-or-list choice below uses the
			// folder's own layout or the fallback.
			if(ListRenderer.isInitialized()){
				ListRenderer.drawMenu(g, menuItems, screenWidth, screenHeight - ListRenderer.itemHeight - softKeyHeight);
			}else{
				// collections
				if (layoutMode.equals("G")) 
					paintGrid(g);
				else
					paintList(g);
			}
		}else if (state == 2) {
			// help screen
			try {
				
				// lineY advances one lineHeight per wrapped line from scrollY, so scrolling only
				// changes scrollY and the loop derives every line position from it.
				int lineY = scrollY;
				if (midlet.canvasImage != null)
					g.
							drawImage(midlet.canvasImage, 0, GalleryMidlet.canvasImageY, Graphics.LEFT
									| Graphics.TOP);
				
				if (midlet.headerImage != null) {
					g.
							drawImage(midlet.headerImage, 0, 0
									, Graphics.LEFT | Graphics.TOP);
										
				}

				// Style 7 is the same font used to wrap helpLines, so the drawn lines match the
				// widths chosen at wrap time.
				g.setFont(GalleryMidlet.styles.getFont(7));
				g.setColor(GalleryMidlet.styles.getFontColor(7));
				int startOfLine = 0
					;
				int endOfLine = 0;
				// helpLines holds the end offsets of the wrapped lines in the literal below, so
				// line i runs from offset i-1 to offset i. These offsets must come from wrapping
				// the same string. Lines outside the view are skipped but still move lineY.
				for (int i = 0; i < helpLines.size(); ++i) {
					if (!(lineY < viewTop || lineY > (viewBottom + viewTop)
							- lineHeight)) {
						String helpText = "Welcome to PLUS. To get the full GPRS version of PLUS, which offers unlimited Videos, Music & more you need to have GPRS service with a PLUS compatible operator. T&Cs apply. \nDetails on www.gallery.example. \n\nPlease click on 'Yes' if you have GPRS."
								;
						if (i == 0) {
							startOfLine = 0
								;
							endOfLine = ((Integer) helpLines.elementAt(i))
									.intValue();
						} else {
							startOfLine = ((Integer) helpLines
									.elementAt(i - 1)).intValue();
							endOfLine = ((Integer) helpLines.elementAt(i))
									.intValue();
						}

						// A line starting with the "<br/>" tag is drawn without its 5 tag
						// characters. Otherwise a trailing newline or carriage return is cut off,
						// so no control character reaches drawString.
						if ((helpText.substring(startOfLine, endOfLine))
								.startsWith("<br/>")) {
							g.drawString(
									(helpText.substring(startOfLine + 5,
											endOfLine)), 12
											, lineY, Graphics.LEFT | Graphics.TOP);
						} else {
							if (((helpText.substring(startOfLine, endOfLine))
									.charAt(endOfLine - startOfLine - 1) == '\n'
											)
											|| ((helpText.substring(
													startOfLine, endOfLine))
													.charAt(endOfLine
															- startOfLine - 1) == '\r'
																	)) {
								g.
										drawString(helpText.substring(
												startOfLine, endOfLine - 1
														), 12
														, lineY, Graphics.LEFT
												| Graphics.TOP);
							} else {
								g.
										drawString(helpText.substring(
												startOfLine, endOfLine
														), 12
														, lineY, Graphics.LEFT
												| Graphics.TOP);
							}
						}
					}
					lineY += lineHeight;
				}
				// get maxY
				contentBottom = lineY - lineHeight;
				// The up arrow shows once the first line has moved above viewTop, and the down
				// arrow shows while the last line sits below viewBottom - lineHeight. Their
				// positions are fields of GalleryMidlet.
				if (scrollY < viewTop || contentBottom > (viewBottom + viewTop)
						- lineHeight) {
					int midPoint = 0
						;
					// set color for triangles
					g.setColor(GalleryMidlet.styles.getLayoutPaddingX());
					// draw scroll up triangle
					if (scrollY < viewTop) {
						g.
								fillTriangle(GalleryMidlet.midX, GalleryMidlet.rowBase
								, GalleryMidlet.topY, GalleryMidlet.rowTop
										, GalleryMidlet.bottomY,
										GalleryMidlet.rowTopCopy
										);
					}
					// draw scroll down triangle
					if (contentBottom > viewBottom - lineHeight) {
						g.
								fillTriangle(GalleryMidlet.midXCopy,
										GalleryMidlet.lastRow
										, GalleryMidlet.topYCopy,
										GalleryMidlet.lastRowTop
										, GalleryMidlet.bottomYCopy,
										GalleryMidlet.lastRowTopCopy);
					}
				}
			} catch (Exception ex) {
				
			}
				// The soft keys are drawn outside the try, so they still appear if drawing the
				// text throws.
				g.setColor(GalleryMidlet.styles.getFontColor(9));
				g.setFont(softKeyFont);
				g.drawString("Yes", 1, screenHeight
						- softKeyHeight, Graphics.LEFT | Graphics.TOP);
				g
						.drawString("No", screenWidth - 2
								, screenHeight - softKeyHeight,
								Graphics.RIGHT | Graphics.TOP);				
				
		} else if (state == 3) {
			// rights screen		
			try {
				int lineY = scrollY;
				if (midlet.canvasImage != null)
					g.
							drawImage(midlet.canvasImage, 0, GalleryMidlet.canvasImageY
									, Graphics.LEFT | Graphics.TOP);
				if (midlet.headerImage != null) {
					g.
							drawImage(midlet.headerImage, 0, 0
									, Graphics.LEFT | Graphics.TOP);
					// On the rights screen the text is pushed below the header image plus 2 px,
					// when that image exists.
					lineY += midlet.headerImage.getHeight() + 2;				
					
				}
				
				
				
				g.setFont(GalleryMidlet.styles.getFont(7));
				g.setColor(GalleryMidlet.styles.getFontColor(7));
				int startOfLine = 0
					;
				int endOfLine = 0;
				for (int i = 0; i < rightsLines.size(); ++i) {
					if (!(lineY < viewTop || lineY > (viewBottom + viewTop)
							- lineHeight)) {
						String helpText = "All Rights Reserved\nExample Media Co. @ 2006\nVersion 3.0 Build 1334\nPowered by 2GO ODP © 2006 Sample Software"
								;
						if (i == 0) {
							startOfLine = 0
								;
							endOfLine = ((Integer) rightsLines.elementAt(i))
									.intValue();
						} else {
							startOfLine = ((Integer) rightsLines
									.elementAt(i - 1)).intValue();
							endOfLine = ((Integer) rightsLines.elementAt(i))
									.intValue();
						}

						if ((helpText.substring(startOfLine, endOfLine))
								.startsWith("<br/>")) {
							g.drawString(
									(helpText.substring(startOfLine + 5,
											endOfLine)), 12
											, lineY, Graphics.LEFT | Graphics.TOP);
						} else {
							if (((helpText.substring(startOfLine, endOfLine))
									.charAt(endOfLine - startOfLine - 1) == '\n'
											)
											|| ((helpText.substring(
													startOfLine, endOfLine))
													.charAt(endOfLine
															- startOfLine - 1) == '\r'
																	)) {
								g.
										drawString(helpText.substring(
												startOfLine, endOfLine - 1
														), 12
														, lineY, Graphics.LEFT
												| Graphics.TOP);
							} else {
								g.
										drawString(helpText.substring(
												startOfLine, endOfLine
														), 12
														, lineY, Graphics.LEFT
												| Graphics.TOP);
							}
						}
					}
					lineY += lineHeight;
				}
				// get maxY
				contentBottom = lineY - lineHeight;
				if (scrollY < viewTop || contentBottom > (viewBottom + viewTop)
						- lineHeight) {
					int midPoint = 0
						;
					// set color for triangles
					g.setColor(GalleryMidlet.styles.getLayoutPaddingX());
					// draw scroll up triangle
					if (scrollY < viewTop) {
						g.
								fillTriangle(GalleryMidlet.midX, GalleryMidlet.rowBase
								, GalleryMidlet.topY, GalleryMidlet.rowTop
										, GalleryMidlet.bottomY,
										GalleryMidlet.rowTopCopy
										);
					}
					// draw scroll down triangle
					if (contentBottom > viewBottom - lineHeight) {
						g.
								fillTriangle(GalleryMidlet.midXCopy,
										GalleryMidlet.lastRow
										, GalleryMidlet.topYCopy,
										GalleryMidlet.lastRowTop
										, GalleryMidlet.bottomYCopy,
										GalleryMidlet.lastRowTopCopy);
					}
				}				
			} catch (Exception ex) {
				
			}	
			
					g.setColor(GalleryMidlet.styles.getFontColor(9));
					g.setFont(softKeyFont);				
					g
							.drawString("Back", screenWidth - 2
									, screenHeight - softKeyHeight,
									Graphics.RIGHT | Graphics.TOP);
												
			
		}else if (state == 4) {
			// upgrade screen	
			try {
				int lineY = scrollY;
				if (midlet.canvasImage != null)
					g.
							drawImage(midlet.canvasImage, 0, GalleryMidlet.canvasImageY
									, Graphics.LEFT | Graphics.TOP);
								
				if (midlet.headerImage != null) {
					g.
							drawImage(midlet.headerImage, 0, 0
									, Graphics.LEFT | Graphics.TOP);									
						
				}	
				g.setFont(GalleryMidlet.styles.getFont(7));
				g.setColor(GalleryMidlet.styles.getFontColor(7));
				int startOfLine = 0
					;
				int endOfLine = 0;
				// The upgrade screen reuses helpLines, which showUpgrade rewraps from this exact
				// literal, so the offsets match only if that literal and this one stay identical.
				for (int i = 0; i < helpLines.size(); ++i) {
					if (!(lineY < viewTop || lineY > (viewBottom + viewTop)
							- lineHeight)) {
						String helpText = "A new version of this application is now available. Please press Upgrade to download."
								;
						if (i == 0) {
							startOfLine = 0
								;
							endOfLine = ((Integer) helpLines.elementAt(i))
									.intValue();
						} else {
							startOfLine = ((Integer) helpLines
									.elementAt(i - 1)).intValue();
							endOfLine = ((Integer) helpLines.elementAt(i))
									.intValue();
						}

						if ((helpText.substring(startOfLine, endOfLine))
								.startsWith("<br/>")) {
							g.drawString(
									(helpText.substring(startOfLine + 5,
											endOfLine)), 12
											, lineY, Graphics.LEFT | Graphics.TOP);
						} else {
							if (((helpText.substring(startOfLine, endOfLine))
									.charAt(endOfLine - startOfLine - 1) == '\n'
											)
											|| ((helpText.substring(
													startOfLine, endOfLine))
													.charAt(endOfLine
															- startOfLine - 1) == '\r'
																	)) {
								g.
										drawString(helpText.substring(
												startOfLine, endOfLine - 1
														), 12
														, lineY, Graphics.LEFT
												| Graphics.TOP);
							} else {
								g.
										drawString(helpText.substring(
												startOfLine, endOfLine
														), 12
														, lineY, Graphics.LEFT
												| Graphics.TOP);
							}
						}
					}
					lineY += lineHeight;
				}
				// get maxY
				contentBottom = lineY - lineHeight;
				if (scrollY < viewTop || contentBottom > (viewBottom + viewTop)
						- lineHeight) {
					int midPoint = 0
						;
					// set color for triangles
					g.setColor(GalleryMidlet.styles.getLayoutPaddingX());
					// draw scroll up triangle
					if (scrollY < viewTop) {
						g.
								fillTriangle(GalleryMidlet.midX, GalleryMidlet.rowBase
								, GalleryMidlet.topY, GalleryMidlet.rowTop
										, GalleryMidlet.bottomY,
										GalleryMidlet.rowTopCopy
										);
					}
					// draw scroll down triangle
					if (contentBottom > viewBottom - lineHeight) {
						g.
								fillTriangle(GalleryMidlet.midXCopy,
										GalleryMidlet.lastRow
										, GalleryMidlet.topYCopy,
										GalleryMidlet.lastRowTop
										, GalleryMidlet.bottomYCopy,
										GalleryMidlet.lastRowTopCopy);
					}
				}			
			} catch (Exception ex) {
				
			}
						
					g.setColor(GalleryMidlet.styles.getFontColor(9));
					g.setFont(softKeyFont);
					g.drawString("Yes", 1, screenHeight
							- softKeyHeight, Graphics.LEFT | Graphics.TOP);
					// A mandatory upgrade offers Exit on the right soft key instead of No,
					// matching how keyPressed handles state 4.
					if (GalleryMidlet.upgradeMandatory.equals("y")) {
						g
								.drawString("Exit", screenWidth - 2
										, screenHeight - softKeyHeight,
										Graphics.RIGHT | Graphics.TOP);
					} else {
						g
						.drawString("No", screenWidth - 2
								, screenHeight - softKeyHeight,
								Graphics.RIGHT | Graphics.TOP);
					}				
			
		}
		// A collection is requested after every frame.
		System.gc();
	}
	
	/**
	 * Draws the current folder's children as a two-column grid with a scroll window of child
	 * indexes from gridScroll to gridLastIndex, which this method keeps around the selection.
	 */
	private void paintGrid(Graphics g) {
		int items = history.getTopIndex();
		// cells is the offset from the first to the last visible cell, one less than visibleCells.
		int cells = visibleCells - 1;

		int _y_ = logoHeight + titleBarHeight+gridGapY;

		// Only the home screen reserves the marquee band, so other states move the grid up by its
		// height.
		if (state != 0) {
			_y_ -= titleBarHeight;
		}

		// grid scrolls by whole rows of two cells
		if (items <= gridScroll) {
			// For example, with 6 visible cells (cells = 5) and a window from 2 to 7, selecting
			// index 1 steps gridScroll down by 2 to 0, and gridLastIndex becomes 5 if the folder
			// has more than 5 children.
			while (items < gridScroll && gridScroll > 0) {
				gridScroll -= 2;
			}
			gridLastIndex = (gridScroll + cells >= history.getTopCount()) ? history
					.getTopCount() - 1 : gridScroll + cells;
		} else if (items > gridLastIndex) {
			// For example, with a window from 0 to 5, selecting index 7 raises gridLastIndex to 7
			// in steps of 2, and gridScroll becomes 7 - 5 = 2.
			while (items > gridLastIndex) 
				gridLastIndex += 2;
			gridScroll = (gridLastIndex - cells < 0) ? 0
					: gridLastIndex - cells;
		}

		// draw background
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
		FolderItem currentDirectory = history.peekTop();

		// canvas background
		if (midlet.headerImage != null)
			g.drawImage(midlet.headerImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		if (midlet.canvasImage != null)
			g.drawImage(midlet.canvasImage, 0, GalleryMidlet.canvasImageY, Graphics.LEFT | Graphics.TOP);

		Font font = GalleryMidlet.styles.getFont(3);
		g.setFont(font);

		// draw grid
		int gridEnd = (gridLastIndex >= history.getTopCount()) ? history
				.getTopCount() - 1 : gridLastIndex;
		
		for (int i = gridScroll; i <= gridEnd; i++) {
			// get item
			ContentItem mediaItem = currentDirectory
					.getChild(i);
			// which cell is this item
			int gridCell = i - gridScroll;
			// selected cell needs border
			if (history.getTopIndex() == i) {
				// Two rectangles, the inner one inset by one pixel, give the selected cell a 2 px
				// border.
				g.setColor(GalleryMidlet.styles.getBorderColor(3));
				g
						.drawRect(gridCell % columns * (cellWidth + gridGapX)
								+ gridGapX, (gridCell / columns)
								* (cellHeight + gridGapY) + _y_ - 2, cellWidth - 2
								, cellHeight + 1);
				g
						.drawRect(gridCell % columns * (cellWidth + gridGapX)
								+ gridGapX + 1, (gridCell / columns)
								* (cellHeight + gridGapY) + _y_ + 1 - 2, cellWidth - 2
								- 2, cellHeight - 1);
			}			
			// draw artwork/screenshot
			Image curImage = null;
			// If the icon fails to load, the item falls back to the folder placeholder image, and
			// if that is also null, no image is drawn.
			try {
				curImage = GalleryXmlParser.loadImage(
						mediaItem.icon, true);
			} catch (Exception ex) {
				curImage = null;
			}
			if (curImage != null) {
				// show image - always centered
				g.drawImage(curImage, gridCell % columns * (cellWidth + gridGapX)
						+ gridGapX + cellWidth / 2, (gridCell / columns)
						* (cellHeight + gridGapY) + _y_ + 2
								, Graphics.HCENTER | Graphics.TOP);
			} else if (this.placeholderImage != null)
				g.drawImage(placeholderImage, gridCell % columns * (cellWidth + gridGapX)
						+ gridGapX + cellWidth / 2, (gridCell / columns)
						* (cellHeight + gridGapY) + _y_ + 2
								, Graphics.HCENTER | Graphics.TOP);
			// begin clip region for text
			g.setClip(gridCell % columns * (cellWidth + gridGapX) + gridGapX
					, (gridCell / columns) * (cellHeight + gridGapY) + _y_,
					cellWidth, cellHeight);
			// draw text
			if (history.getTopIndex() == i) {
				g.setColor(GalleryMidlet.styles.getHighlightColor(3));
			} else {
				g.setColor(GalleryMidlet.styles.getFontColor(3));
			}
			// The label is shortened with ".." to cellWidth - 5, centred, with its baseline 5 px
			// above the bottom of the cell, and the clip stops it from spilling into neighbouring
			// cells.
			g.drawString(GalleryCanvas.ellipsize(mediaItem.name, font,
					cellWidth - 5
					, 0), gridCell % columns * (cellWidth + gridGapX) + gridGapX
					+ cellWidth / 2, (gridCell / columns)
					* (cellHeight + gridGapY) + _y_ + cellHeight - 5
							, Graphics.HCENTER | Graphics.BASELINE);
			// The clip is reset after each cell so the next cell, and the soft keys below, can
			// draw anywhere.
			g.setClip(0, 0, screenWidth, screenHeight);
		}		

		// The marquee image slides by marqueeX, which can be off either side of the screen;
		// clipping to the band hides whatever lies outside it.
		if ((state == 0) && marqueeActive && marqueeImage != null) {
			g.setClip(0, logoHeight, screenWidth, titleBarHeight);
			g.setColor(marqueeBgColor);
			g.fillRect(0, logoHeight, screenWidth, titleBarHeight);
			g
					.drawImage(marqueeImage, marqueeX, logoHeight + 1
							, Graphics.LEFT | Graphics.TOP);
		
			g.setClip(0, 0, screenWidth, screenHeight);
		}

		g.setColor(GalleryMidlet.styles.getFontColor(9));
		g.setFont(softKeyFont);

		// Options appears only when the menu has entries, since the star key opens the menu only
		// in that case.
		if (menuItems.size() > 0) {
			g.drawString("Options", 1, screenHeight
					- softKeyHeight, Graphics.LEFT | Graphics.TOP);
		}

		// draw back button
		if (hasBack)
			g
					.drawString("Back", screenWidth - 3
							, screenHeight - softKeyHeight, Graphics.RIGHT
							| Graphics.TOP);

		// The up arrow shows when rows lie above the window, and the down arrow shows when
		// children lie past gridLastIndex.
		g.setColor(GalleryMidlet.styles.getLayoutPaddingX());
		// draw scroll up triangle
		if (gridScroll > 0)
			g.fillTriangle(
					GalleryMidlet.midX, GalleryMidlet.rowBase, GalleryMidlet.topY
							, GalleryMidlet.rowTop, GalleryMidlet.bottomY,
					GalleryMidlet.rowTopCopy);
		// draw scroll down triangle
		if (gridLastIndex < history.getTopCount() - 1) {
			g.fillTriangle(GalleryMidlet.midXCopy,
					GalleryMidlet.lastRow, GalleryMidlet.topYCopy,
					GalleryMidlet.lastRowTop, GalleryMidlet.bottomYCopy,
					GalleryMidlet.lastRowTopCopy);
		}
	}

	/**
	 * Draws the current folder as a list that scrolls one row at a time, showing at most
	 * maxScrollRows rows. Any exception ends the drawing without a message, which can leave a
	 * partly drawn frame.
	 */
	private void paintList(Graphics g) {
		try{
		int items = 0;

		g.setColor(255, 255, 255);

		g.fillRect(0, 0, screenWidth, screenHeight);

		items = history.getTopCount();

		int baseLoc = GalleryCanvas.logoHeight;

		// limit is the offset from the first to the last visible row.
		int limit = maxScrollRows - 1;		

		int _y_ = 2 + baseLoc;

		int iconWidth = imageWidth;

		// layouts without icons leave no room for them
		if(null!=layoutMode && (layoutMode.equals("DLRR") ||
				layoutMode.equals("SLRR"))){
			iconWidth = 0;
		}

		// For example, with a 20 px icon on a 176 px screen, text starts at x 27 and may be 145 px
		// wide.
		int startX = 5 + iconWidth + 2;
		
		int textWidth = screenWidth
				- (5 + iconWidth + 2 + 4);

		int _current_ = 0;

		FolderItem currentDirectory = history.peekTop();

		_current_ = history.getTopIndex();
		// For example, with maxScrollRows 6 (limit 5) and a window from 4 to 9, selecting index 2
		// lowers listScroll to 2 and sets listLastIndex to 7 when enough children exist. Selecting
		// 11 instead raises listLastIndex to 11 and listScroll to 6.
		if (_current_ < listScroll) {
			while (_current_ < listScroll && listScroll > 0) {
				listScroll--;
			}
			listLastIndex = (listScroll + limit >= history.getTopCount()) ? history
					.getTopCount() - 1
					: listScroll + limit;
		} else if (_current_ > listLastIndex) {
			while (_current_ > listLastIndex) {
				listLastIndex++;
			}
			listScroll = (listLastIndex - limit < 0) ? 0 : listLastIndex
					- limit;
		}
		if (midlet.canvasImage != null)
			g.drawImage(midlet.canvasImage, 0, GalleryMidlet.canvasImageY, Graphics.LEFT | Graphics.TOP);		
		if (midlet.headerImage != null)
			g.drawImage(midlet.headerImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		
		// draw lists
		int listEnd = (listLastIndex >= history.getTopCount()) ? history
				.getTopCount() - 1 : listLastIndex;
		for (int i = listScroll; i <= listEnd; i++) {
			// get media item
			ContentItem mediaItem = currentDirectory
					.getChild(i);
			// which row is this item
			int listRow = i - listScroll;
			// selected cell needs border
			if (history.getTopIndex() == i) {
				// The selected row gets two nested rounded rectangles in the highlight colour.
				// Other rows set the plain font colour for their text.
				g.setColor(GalleryMidlet.styles.getHighlightColor(1));
				g.drawRoundRect(1, _y_ + (rowHeight * listRow), screenWidth - 2
						- 1, rowHeight, 14
						, 14
						);
				g.drawRoundRect(2
						, _y_ + (rowHeight * listRow + 1), screenWidth - 2
								- 2 - 1, rowHeight - 2
							, 13, 13
					);
			}else {
				g.setColor(GalleryMidlet.styles.getFontColor(1));
			}

			// draw text
			Font font = GalleryMidlet.styles.getFont(1);
			g.setFont(font);
			boolean subtitleStatus = false
				;
			if(null!=mediaItem.subtitle && mediaItem.subtitle.length()>0){
				subtitleStatus = true;
			}
			// Single-line layouts, search entries and items without a subtitle get one title line,
			// centred vertically in the row.
			if ((layoutMode.equals("SLRR") || layoutMode.equals("SGLRR")) || (mediaItem.type == ContentItem.TYPE_SEARCH || !subtitleStatus)) {
				g
						.drawString(GalleryCanvas.ellipsize(("" + mediaItem.name)
										, font, textWidth, 0)
								, startX, _y_ + (rowHeight * listRow)
										+ (rowHeight / 2 - font.getHeight()
												/ 2),
								Graphics.TOP | Graphics.LEFT);
			}else{
				// title and subtitle
				if (layoutMode.equals("DGLRR")|| 
						layoutMode.equals("DLRR")) {
					// For example, in a 30 px row the title baseline sits 13 px down and the
					// subtitle top sits 18 px down, which keeps the two lines around the row's
					// middle.
					g
					.drawString(GalleryCanvas.ellipsize(("" + mediaItem.name)
									, font, textWidth, 0)
							, startX, _y_ + (rowHeight * listRow)
									+ (rowHeight / 2 - 2
											),
							Graphics.BASELINE | Graphics.LEFT);					
					Font fontLcdSubtext = GalleryMidlet.styles.getFont(2
							);
					g.setFont(fontLcdSubtext);
					g
					.drawString(GalleryCanvas.ellipsize(("" + mediaItem.subtitle)
									, fontLcdSubtext, textWidth, 0)
							, startX, _y_ + (rowHeight * listRow)
									+ (rowHeight / 2 + 2
											+1),
							Graphics.TOP | Graphics.LEFT);
				}
				
			}
			// Only layouts whose names contain G draw an icon, vertically centred at x 5, and they
			// fall back to the placeholder when the icon is missing.
			if(null!=layoutMode &&(layoutMode.equals("DGLRR") 
					||	layoutMode.equals("SGLRR"))){
				Image curImage =null;
				if((curImage = GalleryXmlParser.loadImage(
						mediaItem.icon, true))!=null){
					// show icon
					g
						.drawImage(curImage, 5, _y_ + (rowHeight * listRow)
								+ (rowHeight / 2 + 1), Graphics.VCENTER
								| Graphics.LEFT);
				}else{
					if(placeholderImage!=null){
						g.drawImage(placeholderImage, 5, _y_ + (rowHeight * listRow)
								+ (rowHeight / 2 + 1), Graphics.VCENTER
								| Graphics.LEFT);
					}
				}
			}
		}

		if (menuItems.size() > 0) {
			g.setColor(GalleryMidlet.styles.getFontColor(9));
			g.setFont(softKeyFont);
			g
					.drawString("Options", 1, screenHeight
							- softKeyHeight, Graphics.LEFT | Graphics.TOP);
		}
		// Back appears only when the history can go back, and the pound or unset key then sends
		// the midlet's back command.
		if(hasBack){
			// draw back button
			g.setColor(GalleryMidlet.styles.getFontColor(9));
			g.setFont(softKeyFont);
			g
					.drawString("Back", screenWidth - 2, screenHeight
							- softKeyHeight, Graphics.RIGHT | Graphics.TOP);
		}		
		g.setColor(GalleryMidlet.styles.getLayoutPaddingX());
		// draw scroll up triangle
		if (listScroll > 0)
			g.fillTriangle(GalleryMidlet.midX, GalleryMidlet.rowBase
					, GalleryMidlet.topY, GalleryMidlet.rowTop
					, GalleryMidlet.bottomY, GalleryMidlet.rowTopCopy);
		// draw scroll down triangle
		if (listLastIndex < history.getTopCount() - 1) {
			g.fillTriangle(GalleryMidlet.midXCopy,
					GalleryMidlet.lastRow, GalleryMidlet.topYCopy,
					GalleryMidlet.lastRowTop, GalleryMidlet.bottomYCopy,
					GalleryMidlet.lastRowTopCopy);
		}
		System.gc();
		}catch (Exception e) {
			
		}
		
	}

	/**
	 * Shows the rights text. Its lines were wrapped in the constructor, so only the state, scroll
	 * and menu change here.
	 */
	public final void showRights() {
		this.state = 3;
		resetScroll();
		buildMenu();
		repaint();
	}
	
	/**
	 * Clears the midlet's busy flag and wraps the upgrade text into helpLines before the first
	 * state 4 paint, because that paint slices its literal with these offsets.
	 */
	public final void showUpgrade() {
		GalleryMidlet.busy = false;
		this.state = 4;
		resetScroll();		
		helpLines = GalleryXmlParser
				.wrapText(
						"A new version of this application is now available. Please press Upgrade to download.",
						screenWidth - 20, GalleryMidlet.styles.getFont(7));
		buildMenu();
		repaint();
	}
	/**
	 * Leaves the upgrade screen for home after asking the midlet to parse the item key from the
	 * metadata store, with the busy flag set.
	 */
	private void playSelected() {
		GalleryMidlet.busy = true;
		this.midlet.parseItemKey(StoreManager.getMetadataStore().getItemKey(), true);
		this.state = 0;
		resetScroll();		
			buildMenu();
			repaint();
	}
	/**
	 * Called each time the canvas becomes visible: it re-reads the screen size and history,
	 * recomputes the layout and repaints.
	 */
	protected final void showNotify() {
		reset();
		computeLayout();
		this.refresh();
	}

	/**
	 * The options menu, when open, takes every key first. Otherwise the browsing states move the
	 * selection, and the text screens scroll and map soft keys to midlet commands.
	 */
	public final void keyPressed(int keyCode) {
		try {
			if (state != 2 && state != 3 && state != 4) {
				if (ListRenderer.isInitialized()) {
					// options menu is open
					if (keyCode != Layout.starKeyCode && getGameAction(keyCode) != FIRE) {
						if (keyCode != Layout.poundKeyCode && keyCode != Layout.unsetKeyCode) {
							if (getGameAction(keyCode) == UP) {
								ListRenderer.selectPrevious(menuItems);
							} else if (getGameAction(keyCode) == DOWN) {
								ListRenderer.selectNext(menuItems);
							}
						} else {
							ListRenderer.reset();
						}
					} else {
						openMenuItem(ListRenderer.getSelected());
						ListRenderer.reset();
					}
				} else {
					// Star opens the menu, FIRE opens entry 0, and pound or the unset key goes
					// back when possible. The direction checks below still run for the same key.
					if (keyCode == Layout.starKeyCode && menuItems.size() > 0) {
						ListRenderer.init();
					} else if (keyCode != Layout.poundKeyCode && keyCode != Layout.unsetKeyCode) {
						if (getGameAction(keyCode) == FIRE && menuItems.size() > 0) {
							openMenuItem(0);
						}
					} else if (hasBack) {
						midlet.commandAction(midlet.backCommand, this);
					}
					// in the grid, up and down move a whole row
					if (getGameAction(keyCode) == DOWN) {
						history.goNext();
						int step = 0;
						// && binds tighter than ||, so the home screen always moves a whole row of
						// columns items, while a folder does so only in grid layout; a list moves
						// one item.
						if (state == 0 || state == 1 && layoutMode.equals("G")) {
							for (int i = 1; i < columns; i++) {
								history.goNext();
							}
						}
					} else if (getGameAction(keyCode) == UP) {
						history.goPrevious();
						int step = 0;
						if (state == 0 || state == 1 && layoutMode.equals("G")) {
							for (int i = 1; i < columns; i++) {
								history.goPrevious();
							}
						}
					} else if (getGameAction(keyCode) == RIGHT) {
						// LEFT and RIGHT move one item only on the home screen or in a grid
						// layout; in a list they do nothing.
						if (state == 0) {
							history.goNext();
							int step = 0;
						} else if (layoutMode != null && layoutMode.equals("G")) {
							history.goNext();
							int step = 0;
						}
					} else if (getGameAction(keyCode) == LEFT) {
						if (state == 0) {
							history.goPrevious();
							int step = 0;
						} else if (layoutMode != null && layoutMode.equals("G")) {
							history.goPrevious();
							int step = 0;
						}
					}
				}
			} else {
				// text screens scroll line by line
				if (getGameAction(keyCode) == DOWN) {
					if (contentBottom > viewBottom - lineHeight) {
						scrollY -= lineHeight;
					}
				} else if (getGameAction(keyCode) == UP && scrollY < viewTop) {
					scrollY += lineHeight;
				}
				// On the help screen, star or FIRE sends yes and pound or the unset key sends no,
				// to the midlet's command handler.
				if (state == 2) {
					if (keyCode != Layout.starKeyCode && getGameAction(keyCode) != FIRE) {
						if (keyCode == Layout.poundKeyCode || keyCode == Layout.unsetKeyCode) {
							midlet.commandAction(midlet.noCommand, this);
						}
					} else {
						midlet.commandAction(midlet.yesCommand, this);
					}
				} else if (state == 3) {
					// Leaving the rights screen returns to home and rebuilds the menu, but it does
					// not call reset, so the grid windows keep their values.
					if (keyCode == Layout.poundKeyCode || keyCode == Layout.unsetKeyCode) {
						state = 0;
						buildMenu();
					}
				} else if (state == 4) {
					// On the upgrade screen, star or FIRE requests the upgrade. Pound or the unset
					// key exits when the upgrade is mandatory and otherwise continues to home
					// through playSelected.
					if (keyCode != Layout.starKeyCode && getGameAction(keyCode) != FIRE) {
						if (keyCode == Layout.poundKeyCode || keyCode == Layout.unsetKeyCode) {
							if (GalleryMidlet.upgradeMandatory.equals("y")) {
								midlet.commandAction(midlet.exitCommand, this);
							} else {
								playSelected();
							}
						}
					} else {
						midlet.commandAction(midlet.upgradeCommand, this);
					}
				}
			}
			// Any handled key repaints. An exception anywhere above drops the key, with no
			// repaint.
			repaint();
		} catch (Exception e) {
		}
	}
	

	/**
	 * These are public static and shared: the paint methods, computeLayout and buildMarquee all
	 * read or write them.
	 */
	public static int logoHeight = 20, titleBarHeight = 0;

	private GalleryMidlet midlet;

	// menu entries and wrapped line offsets
	private Vector menuItems, helpLines, rightsLines;

	// navigation
	private NavigationHistory history;

	/**
	 * Each pair is the first and last child index shown, for the grid and for the list.
	 */
	private int gridScroll, gridLastIndex,listScroll, listLastIndex;

	/**
	 * 0 is home, 1 is a folder, 2 is help, 3 is rights and 4 is upgrade; paint and keyPressed both
	 * branch on it.
	 */
	private int state;

	private int screenWidth, screenHeight;	

	/**
	 * buildMenu sets this from history.canGoBack().
	 */
	private boolean hasBack = false;

	static int softKeyHeight;

	/**
	 * scrollY and contentBottom are the top of the first and last text lines on the text screens;
	 * viewTop and viewBottom bound the area those lines may occupy.
	 */
	private int  gridGapY, gridGapX, columns, visibleCells, visibleRows, scrollY, contentBottom,
			viewBottom, viewTop, listAreaHeight;

	private int maxScrollRows;

	private static int lineHeight = 12, headerHeight;

	/**
	 * layoutMode is set by paint in state 1 and read by paintList and keyPressed; a letter G means
	 * the folder is drawn as a grid.
	 */
	private static String layoutMode;

	/**
	 * These are static defaults shared by all instances; resizeForImage raises the image sizes and
	 * cellHeight and rowHeight with them.
	 */
	private static int cellHeight = 35,
			cellWidth = 56, rowHeight = 27, imageWidth = 20,
			imageHeight = 20, maxImageWidth = 20;
	
	

	/**
	 * marqueeActive means a marquee image exists and takes layout space. marqueeRunning means a
	 * pending text awaits building on the timer thread.
	 */
	private boolean marqueeActive = false;

	public static Font softKeyFont;

	private static Font marqueeFont;
		
	private int marqueeX, marqueeWidth;	

	private Image marqueeImage, placeholderImage;	

	private boolean marqueeRunning;

	private int marqueeTick = 1;

	/**
	 * startMarquee stores the next text and its colours here; buildMarquee consumes them and sets
	 * them back to null.
	 */
	private String marqueeText, pendingMarqueeText, pendingMarqueeTextColor,
			pendingMarqueeBgColor;

	private int marqueeTextColor, marqueeBgColor;

	private Timer marqueeTimer = null;	

	/**
	 * Rebuilds the options menu in sorted order. The refresh or GPRS entry, plus recommend,
	 * settings, about and exit, appear only at the root folder, when the top id equals the
	 * bottom id. Deeper folders
	 * may get refresh-all. With no history, the menu keeps its old entries, and yes/no are added
	 * only on the help screen.
	 */
	public final void buildMenu() {
		// Each rebuild with history starts from an empty menu and inserts entries in sorted order.
		if (history.hasHistory()) {
			menuItems.removeAllElements();					
			if (history.canGoBack()) {
				hasBack = true;
			} else {
				hasBack = false;
			}
			// The open entry is offered only while browsing, in states 0 and 1.
			if(state == 0 || state == 1){
				GalleryMidlet.insertSorted(menuItems, midlet.openItem);				
			}
			// The top and bottom of the history have the same id only at the root folder.
			if (history.peekTop().id.equals(history.peekBottom().id)) {
				if (GalleryMidlet.liteMode)
					GalleryMidlet.insertSorted(menuItems,
							midlet.getGprsItem);
				else
					GalleryMidlet.insertSorted(menuItems,
							midlet.refreshItem);
				GalleryMidlet.insertSorted(menuItems, midlet.recommendItem);
				GalleryMidlet.insertSorted(menuItems, midlet.settingsItem);
				GalleryMidlet.insertSorted(menuItems, midlet.aboutItem);
				GalleryMidlet.insertSorted(menuItems, midlet.exitItem);
			} else {
				// Refresh-all needs a folder that is not a search, a current child of item type,
				// and full mode.
				if (!history.peekTop().type.equals(ContentItem.TYPE_SEARCH)
						&& history.getCurrent().type.equals(ContentItem.TYPE_ITEM)
						&& !GalleryMidlet.liteMode)
					GalleryMidlet.insertSorted(menuItems,
							midlet.refreshAllItem);
			}
		} else if (state == 2) {					
			GalleryMidlet.insertSorted(menuItems, midlet.yesItem);
			GalleryMidlet.insertSorted(menuItems, midlet.noItem);
		}

	}

	/**
	 * Reads the chosen entry as a NameSize and passes it to the midlet. An index outside the menu
	 * throws and is ignored, so nothing happens.
	 */
	private void openMenuItem(int selected_item) {
		try {
			NameSize listItem = (NameSize) this.menuItems
					.elementAt(selected_item);
			this.midlet.dispatchItem(listItem, this);
		} catch (Exception ex) {
		}
	}

	/**
	 * Chooses the state from the history: home at the root, folder state deeper down, help when
	 * there is no history. The scroll windows start at 0 and their ends are capped by the child
	 * count.
	 */
	public final void reset() {

		screenWidth = GalleryMidlet.screenWidth;
		screenHeight = GalleryMidlet.screenHeight;

		// reset grid
		gridScroll = 0;
		listScroll = 0;

		if (history.hasHistory()) {			
			// For example, with 4 children and 6 visible cells, gridLastIndex is 3; with 10
			// children, it is 5.
			gridLastIndex = history.peekTop().getChildCount() > visibleCells ? visibleCells - 1
					: history.peekTop().getChildCount() - 1;
			if (history.peekTop().id.equals(history.peekBottom().id)) {
				state = 0 ;
				// clear subgfx
				placeholderImage = null;
				// At the root, the icon of the current item may enlarge the shared image sizes
				// before anything is drawn.
				resizeForImage();
			} else {
				state = 1;
				Image icon = GalleryXmlParser.loadImage(history
						.peekTop().icon, true);
				// A folder without its own icon borrows one from the history stack, trying indexes
				// from size - 1 down to 1. If none loads, placeholderImage keeps its previous
				// value.
				if (icon == null) {
					Vector MediaCollection = history.getStack();
					int index = MediaCollection.size() - 1;
					while (icon == null && index > 0) {
						icon = GalleryXmlParser.loadImage(
								((ContentItem) MediaCollection.elementAt(index)).icon, true);
						index--;
					}
				}
				if (icon != null)
					placeholderImage = icon;

				listLastIndex =  history.peekTop().getChildCount() > maxScrollRows ? maxScrollRows - 1
						: history.peekTop().getChildCount() - 1;

			}
			buildMenu();			
		} else {
			// With no history the help screen is shown, and its text is wrapped after the state is
			// set, before the repaint below.
			state = 2; // help screen
			resetScroll();
			buildMenu();
			helpLines = GalleryXmlParser
					.wrapText(
							"Welcome to PLUS. To get the full GPRS version of PLUS, which offers unlimited Videos, Music & more you need to have GPRS service with a PLUS compatible operator. T&Cs apply. \nDetails on www.gallery.example. \n\nPlease click on 'Yes' if you have GPRS.",
							screenWidth - 20, GalleryMidlet.styles.getFont(7));

		}
		repaint();
	}

	/**
	 * Switches to home and rebuilds the menu without resetting windows or repainting.
	 */
	public final void showHome() {
		this.state = 0;
		buildMenu();
	}

	/**
	 * Grows the shared image sizes to fit the current item's icon. For example, a 32 px tall icon
	 * with imageHeight 20 adds 12 px to cellHeight and rowHeight and sets imageHeight to 32; the
	 * width is raised only past maxImageWidth. Any growth triggers computeLayout.
	 */
	private void resizeForImage() {
		ContentItem elem = history.getCurrent();
		Image bmp = GalleryXmlParser.loadImage(
				elem.icon, false);
		if (bmp != null) {
			boolean resize = false;
			if (bmp.getWidth() > maxImageWidth) {
				imageWidth = bmp.getWidth();
				maxImageWidth = bmp.getWidth();
				resize = true;
			}
			if (bmp.getHeight() > imageHeight) {
				cellHeight += bmp.getHeight() - imageHeight;
				rowHeight += bmp.getHeight() - imageHeight;
				imageHeight = bmp.getHeight();
				resize = true;
			}
			if (resize) {
				computeLayout();
			}
		}
	}

	public final void startMarquee(final String textColor, final String bgColor,
			String marqueeLabel) {
		// Only the first call creates the timer; later calls just queue a new text and its
		// colours.
		if (marqueeTimer == null) {
			TimerTask motion = new TimerTask() {
				private final GalleryCanvas canvas;

				{
					canvas = GalleryCanvas.this;
				}

				// Runs on the timer thread every 80 ms. A pending marquee is built only while
				// marqueeX is beyond the screen width, so a new text never replaces one that is
				// still crossing the screen, and only on home, since building it resets the view.
				public final void run() {
					// The tick counter is advanced on each run.
					nextMarqueeTick(canvas);
					if (getMarqueeX(canvas) > getScreenWidth(canvas)
							&& isMarqueeActive(canvas) && getState(canvas) == 0) {
						// start new marquee
						refreshMarquee(canvas);
					} else if (Display.getDisplay(getMidlet(canvas))
							.getCurrent() == this.canvas
							&& getState(canvas) == 0) {
						// update existing marquee
						moveMarquee(canvas, 3);
						// For example, a 100 px wide marquee moving 3 px every 80 ms is off the
						// left edge once marqueeX drops below -100, and it restarts at screenWidth
						// + 2.
						if (getMarqueeX(canvas) + getMarqueeWidth(canvas) < 0) {
							// once offscreen, reset x-origin to right edge of
							// screen
							setMarqueeX(canvas, getScreenWidth(canvas) + 2
									);
						}
						canvas.repaint();
					}
				}
			};

			marqueeTimer = new Timer();
			// The task starts at once and runs every 80 ms.
			marqueeTimer.schedule(motion, 0
					, 80
					);
			// Starting just past the right edge makes the first tick see marqueeX above
			// screenWidth, so it builds the pending marquee right away.
			marqueeX = this.screenWidth + 2
					;
		}
		// signal to refresh marquee
		this.pendingMarqueeText = marqueeLabel;
		this.pendingMarqueeTextColor = textColor;
		this.pendingMarqueeBgColor = bgColor;
		// The timer task reads this flag, through isMarqueeActive, as the signal to build.
		marqueeRunning = true;
	}

	/**
	 * Runs on the timer thread. It either turns the pending text into an image strip or stops the
	 * timer when the text is null, then recomputes the layout and resets the view.
	 */
	private void buildMarquee() {
		// given a pending marquee, lets build a new marquee animation
		marqueeText = pendingMarqueeText;
		try {
			// Colours are parsed as decimal ints. If either parse fails, both fall back to white
			// text on black.
			marqueeTextColor = Integer.parseInt(pendingMarqueeTextColor);
			marqueeBgColor = Integer.parseInt(pendingMarqueeBgColor);
		} catch (Exception ex) {
			marqueeTextColor = 0xFFFFFF;
			marqueeBgColor = 0x000000
					;
		}
		pendingMarqueeText = null;
		pendingMarqueeTextColor = null;
		pendingMarqueeBgColor = null;
		// A null text cancels and drops the timer, so a later startMarquee creates a new one.
		if (marqueeText == null) {
			// stop marquee if no marquee text provided
			marqueeTimer.cancel();
			marqueeActive = false;
			marqueeTimer = null;
			marqueeImage = null;
		} else {
			// start marquee using provided parameters
			marqueeActive = true;
			marqueeX = this.screenWidth + 2
					;
			marqueeWidth = marqueeFont.stringWidth(marqueeText);
			// computeLayout, called below, sets titleBarHeight again to the font height + 1 while
			// the marquee is active.
			titleBarHeight = marqueeFont.getHeight() + 2;

			marqueeImage = null;
			// The image is exactly as wide as the text, so marqueeWidth tells the timer when the
			// strip has fully left the screen.
			marqueeImage = Image.createImage(marqueeWidth, titleBarHeight);

			Graphics g = marqueeImage.getGraphics();
			g.setFont(marqueeFont);
			g.setColor(marqueeBgColor);
			g.fillRect(0, 0, marqueeImage.getWidth(), marqueeImage.getHeight());
			g.setColor(marqueeTextColor);
			g.drawString(marqueeText, 0
					, 0
					, Graphics.LEFT | Graphics.TOP);
			
		}
		// The layout must be recomputed before reset, because reset and the paint methods read
		// visibleCells and the band height.
		computeLayout();
		reset();
		// Clearing the flag stops the timer from rebuilding until startMarquee queues another
		// text.
		marqueeRunning = false;
		repaint();
	}

	/**
	 * Returns src unchanged when it fits. Otherwise it returns the longest prefix that fits
	 * maxWidth together with "..". With minChars 0, the search starts from Layout.labelStringWidth
	 * characters, and never from more than length - 1.
	 */
	private static String ellipsize(String src, Font fnt, int maxWidth,
			int minChars) {
		if (fnt.stringWidth(src) < maxWidth)
			return src;

		int pos;
		if (0 == minChars)
			pos = Math.min(Layout.labelStringWidth
					, src.length() - 1);
		else
			pos = Math.min(minChars, src.length() - 1);

		// calculate size of ellipsis
		StringBuffer buf = new StringBuffer();
		buf.append("..");
		// For example, with maxWidth 50 and ".." 6 px wide, the prefix may use 44 px, and
		// characters are dropped one at a time until it fits.
		int remainingSpace = maxWidth - fnt.stringWidth(buf.toString());

		while (pos > 0) {
			char[] chars = src.toCharArray();

			int curWidth = fnt.charsWidth(chars, 0, pos);

			// If no prefix fits, pos reaches 0 and the result is just "..".
			if (curWidth <= remainingSpace)
				break;

			--pos;
		}

		buf = new StringBuffer();
		buf.append(src.substring(0, pos)).append("..");

		return buf.toString();
	}

	public final void refresh() {
		repaint();
	}

	/**
	 * These static accessors let the anonymous TimerTask read and change the canvas's private
	 * marquee fields; nextMarqueeTick returns the value before its increment.
	 */
	static int nextMarqueeTick(GalleryCanvas canvas) {
		return canvas.marqueeTick++;
	}

	static int getMarqueeX(GalleryCanvas canvas) {
		return canvas.marqueeX;
	}

	static int getScreenWidth(GalleryCanvas canvas) {
		return canvas.screenWidth;
	}

	static boolean isMarqueeActive(GalleryCanvas canvas) {
		return canvas.marqueeRunning;
	}

	static void refreshMarquee(GalleryCanvas canvas) {
		canvas.buildMarquee();
	}

	static GalleryMidlet getMidlet(GalleryCanvas canvas) {
		return canvas.midlet;
	}

	static int getState(GalleryCanvas canvas) {
		return canvas.state;
	}

	/**
	 * Returns the new x after moving the marquee left by pixels.
	 */
	static int moveMarquee(GalleryCanvas canvas, int pixels) {
		return canvas.marqueeX -= pixels;
	}

	static int getMarqueeWidth(GalleryCanvas canvas) {
		return canvas.marqueeWidth;
	}

	static int setMarqueeX(GalleryCanvas canvas, int x) {
		canvas.marqueeX = x;
		return x;
	}
	
}
