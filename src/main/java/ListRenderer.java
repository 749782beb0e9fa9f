import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Utility class for rendering content items as a list.
 *
 */
public final class ListRenderer
{
	public static int selected;
	private static int scrollOffset;
	private static boolean initialized;
	/**
	 * Fonts are fetched when the class loads, so the styles must already exist by then.
	 */
	private static Font titleFont   = GalleryMidlet.styles.getFont(4);
	private static Font itemFont = GalleryMidlet.styles.getFont(4);
	
	public static int itemHeight = 16;
	public static int topMargin = 20;
	
	/*
	 * Initializes the renderer and computes dimensions.
	 */
	
	public static void init()
	{
		// Runs once until reset; row and title heights only grow to fit the fonts.
		if (!initialized)
		{
			initialized = true;
			selected = 0;
			
			//verify if fonts have correct height, and consequently adjust them
			if (topMargin < titleFont.getHeight())
				topMargin = titleFont.getHeight() + 2;
			if (itemHeight < itemFont.getHeight())
				itemHeight = itemFont.getHeight() + 2;
		}
	}
	
	/*
	 * Marks the renderer as not-initialized
	 */
	
	public static void reset()
	{
		initialized = false;
	}
	
	/**
	 * @return the selected index
	 */
	
	public static int getSelected()
	{
		return selected;
	}
	
	/**
	 * @return true is the renderer has been initialized
	 */
	
	public static boolean isInitialized()
	{
		return initialized;
	}
	
	/**
	 * Renders the items as a simple list.
	 * @param g the Graphics to draw to
	 * @param items the vector of items to render
	 * @param width the draw width
	 * @param height the draw height
	 */
	
	public static void drawMenu(Graphics g, Vector items, int width, int height)
	{
		int y = 0;
		// keep the selected item visible
		if (items.size()*itemHeight < height)
		{
			scrollOffset=topMargin;
		}
		else if (selected*itemHeight+scrollOffset >= height) {
			// Scrolls up one row at a time until the selected row starts above height.
			while(selected*itemHeight+scrollOffset >= height)
				scrollOffset -= itemHeight;
		}
		else if (selected*itemHeight+scrollOffset < topMargin)
		{
			// Rows above topMargin are hidden behind the title, so the selected row is brought
			// down to it.
			while (selected*itemHeight+scrollOffset < topMargin) {
				scrollOffset += itemHeight;
			}
		}
		//clear the screen
		g.setColor( GalleryMidlet.styles.getBackgroundColor(4) );
		g.fillRect(0, 0, width, height);
		
		//draw the menu items
		g.setFont(itemFont);
		g.setColor(GalleryMidlet.styles.getFontColor(4));
		
		for (int u = 0; u < items.size(); u++)
		{
			
			y = u * itemHeight + scrollOffset;
			// Rows above topMargin stay hidden behind the title.
			if (y < topMargin || y>= height)
				continue;
			
			//set the color
			if (u == selected)
			{
//highlight color
				g.setColor(GalleryMidlet.styles.getHighlightColor(4));
				g.fillRect(0, (y - 2), width, itemHeight);
				g.setColor(0xffffff);
			}
			else
			{
//normal color		
				g.setColor(GalleryMidlet.styles.getFontColor(4));
			}
			
			//draw the item
			try
			{
				g.drawString(  ((NameSize)items.elementAt(u)).name, 2,
						y, Graphics.TOP | Graphics.LEFT );
			}
			catch (Exception ex){}
		}
		
		//arrow
		if (items.size() * itemHeight + scrollOffset > height)
		{
			g.setColor(GalleryMidlet.styles.getHighlightColor(4));
			if (selected * itemHeight + scrollOffset > height)
				g.fillTriangle(GalleryMidlet.midX, GalleryMidlet.rowBase, GalleryMidlet.topY, GalleryMidlet.rowTop,
						GalleryMidlet.bottomY, GalleryMidlet.rowTopCopy);
		}
		
		//soft buttons
		g.setFont(GalleryMidlet.styles.getFont(9));
		g.setColor(GalleryMidlet.styles.getFontColor(4));
		g.drawString("Back", width-1, GalleryMidlet.screenHeight-GalleryCanvas.softKeyFont.getHeight()-2, Graphics.TOP | Graphics.RIGHT);
		g.drawString("Select", 1, GalleryMidlet.screenHeight-GalleryCanvas.softKeyFont.getHeight()-2, Graphics.TOP | Graphics.LEFT);
		
		//title
		g.setFont(titleFont);
		g.drawString("PLUS", width/2, 2, Graphics.TOP  | Graphics.HCENTER);
		g.setColor(GalleryMidlet.styles.getHighlightColor(4));
		g.fillRect( 0, 2+g.getFont().getHeight()/2,
				width/2-itemFont.stringWidth("PLUS")/2-1, 4);
		g.fillRect( width/2+itemFont.stringWidth("PLUS")/2+1, 2+g.getFont().getHeight()/2,
				width/2-itemFont.stringWidth("PLUS")/2, 4);
	}
	
	/*
	 * Selects the previous item in the menu list.
	 * If the first element is reached, selects the last one.
	 * @param items the items to scroll
	 */
	
	public static void selectPrevious(Vector items)
	{
		// Wraps to the last item; an empty list gives -1.
		if (selected > 0)
			selected--;
		else
			selected = (items.size() - 1);
	}
	
	/*
	 * Selects the next item in the menu list.
	 * If the last element is reached, selects the first one.
	 * @param items the items to scroll
	 */
	
	public static void selectNext(Vector items)
	{
		// Wraps to the first item; an empty list gives 0.
		if (selected < (items.size() - 1))
			selected++;
		else
			selected = 0;
	}
}
