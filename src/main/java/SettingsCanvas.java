/*
 * Full-screen settings page with two yes/no options, loaded from the metadata store's settings
 * string "a:b" where each part is 0 or 1. Up and down move a highlight, fire or star toggles the
 * highlighted value, and back returns to the home screen and then saves the values in the same
 * "a:b" form. paint scrolls the list by one row at a time so the selected row stays in view.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SettingsCanvas extends Canvas {
	/**
	 * Each option's index is its index in values and its position in the settings string.
	 */
	private String options[] = {"Play sounds", "Download images"};
	private int values[];
	
	private GalleryMidlet midlet; 

	private int width;
	private int height;
	
	private int boxWidth;
	private int margin;
	private int leftMargin;
	private int selected;
	private int listTop;
	
	private static Font font;
	
    SettingsCanvas(GalleryMidlet m) {
    	super();
    	midlet = m;
    	setFullScreenMode(true);
        font = GalleryMidlet.styles.getFont(7);  

		width = GalleryMidlet.screenWidth;
		height = GalleryMidlet.screenHeight;
		
		values = new int[options.length];
		
		MetadataStore cache = StoreManager.getMetadataStore();
		String temp = cache.getSettings();
		// "1:0" gives values 1 and 0; a missing or malformed string (including null) falls back to
		// 1 for both.
		try {
			values[0] = Integer.parseInt(temp.substring(0,temp.indexOf(":")));
			values[1] = Integer.parseInt(temp.substring(temp.indexOf(":")+1));
		} catch (Exception ex) {
			values[0] = 1;
			values[1] = 1;
		}
		
		boxWidth = 128;  
		// Each row is three font heights tall: the label in the top half, the value box below it.
		margin = font.getHeight() * 3;
		
		selected = 0;
        
        // Centres the 128-pixel box: on a 176-pixel screen leftMargin is (176 - 128) / 2 = 24;
        // narrower screens start at 0.
        if (boxWidth < width) {
            leftMargin = width - boxWidth;
            leftMargin /= 2;
        } else {
            leftMargin = 0;
        }
        
		listTop = GalleryCanvas.logoHeight + 5;
    }
    
    public final void paint(Graphics g) {
        if (midlet.canvasImage != null)
        	g.drawImage(midlet.canvasImage, 0, GalleryMidlet.canvasImageY, Graphics.TOP | Graphics.LEFT);
        if (midlet.headerImage != null)
        	g.drawImage(midlet.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        g.setFont(font);
        g.setColor(0,0,0);

        // keep the selected row inside the visible list area
        if ((listTop + (margin * (selected))) + margin > height) {
        	listTop -= margin;
        }
        else if ((listTop + (margin * (selected))) < GalleryCanvas.logoHeight + 5) {
        	listTop +=  margin;
        }
        
        // Clips rows to the area below the logo so scrolled rows never draw over the header.
        g.setClip(0, GalleryCanvas.logoHeight + 5, width, height);
        for (int i = 0; i < options.length; i++) {

            if (i == selected) {
            	g.setColor(GalleryMidlet.styles.getHighlightColor(3));
            	
            	g.drawRoundRect(
            			leftMargin + 3,
						listTop + (margin * i) + 1,
						boxWidth - 6,
						margin - 2,
						10,
						10
						);
            }
            g.setColor(GalleryMidlet.styles.getFontColor(7));
            
            g.drawString(options[i], leftMargin + 10, listTop + (margin * i) + (font.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
            
            g.setColor(0x999999);
            
            g.fillRect(leftMargin + (boxWidth / 2) + 3, listTop + (margin * i) + (font.getHeight() * 2) - (font.getHeight() / 2) - 2,(boxWidth / 2) - 10, font.getHeight() + 2);
            
            g.setColor(GalleryMidlet.styles.getFontColor(7));

            // 0 shows "No", any other value "Yes".
            if (values[i] == 0) {
            	g.drawString("No", leftMargin + ((boxWidth / 4) * 3), listTop + (margin * i) + (font.getHeight() * 2) - (font.getHeight() / 2), Graphics.TOP | Graphics.HCENTER);
            } else {
            	g.drawString("Yes", leftMargin + ((boxWidth / 4) * 3), listTop + (margin * i) + (font.getHeight() * 2) - (font.getHeight() / 2), Graphics.TOP | Graphics.HCENTER);
            }
        }
        g.setClip(0, 0, width, height);
        
        g.setColor(GalleryMidlet.styles.getFontColor(9));
        g.setFont(GalleryCanvas.softKeyFont);
        
        g.drawString("Back", width - 2, height - GalleryCanvas.softKeyFont.getHeight() - 2, Graphics.TOP | Graphics.RIGHT);        
    }
    
    public final void keyPressed(int keyCode) {
    	// Star or fire flips the selected value between 0 and 1; pound or the unset key acts as
    	// back.
    	if (keyCode == Layout.starKeyCode || getGameAction(keyCode) == Canvas.FIRE) {
			values[selected] = (values[selected] == 0) ? 1 : 0;
    	} else if (keyCode == Layout.poundKeyCode||keyCode == Layout.unsetKeyCode) {
    		handleCommand(midlet.backCommand);
    	}
    	
    	// Up and down stop at the first and last options instead of wrapping.
    	if (getGameAction(keyCode) == Canvas.UP) {
    		if (selected > 0) {
    			selected--;
    		}
    	} else if (getGameAction(keyCode) == Canvas.DOWN) {
    		if (selected < options.length - 1) {
        		selected++;
        	}
    	}
    	repaint();
    }
    
    /**
     * The home screen is shown before saving, so the new settings are written and applied through
     * parseSettings after leaving this canvas.
     */
    private void handleCommand(Command command) {
    	if (command == midlet.backCommand) {
			Display.getDisplay(midlet).setCurrent(midlet.homeScreen);
			midlet.homeScreen.showHome();
			saveSettings();
    	}
    }
    private void saveSettings() {
    	String val = values[0] + ":" + values[1];
    	MetadataStore cache = StoreManager.getMetadataStore();
		cache.setSettings(val);
		GalleryMidlet.parseSettings(val);
    	
    }
}
