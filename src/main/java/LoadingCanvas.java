import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Canvas that displays a loading message while a download runs.
 */
final class LoadingCanvas extends Canvas implements Runnable
{
	/* target url */
	String target;
	/* animation timer */
	Timer animTimer;
	/* dummy lock */
	Boolean timerLock;
	/* downloading thread */
	Thread worker;
	/* dummy lock */
	Boolean threadLock;
	/* previous screen to return to */
	public Displayable previousScreen;
	/* the download handler */
	private DownloadHandler loader;
	
	private boolean firstPaint = true;
	
	private int dotPhase = 1;
	private int dotCount = 0;
	private GalleryMidlet midlet;
	
	private static boolean repaintAll = true;
	private boolean cancelable;
	private boolean skippable;
	private int canvasWidth;
	private int canvasHeight;
	
	private static int topY;
	public static int screenWidth;
	private static int bottomY;
	private int rowHeight = 12;
	private int firstLineY ;
	private int visibleHeight;
	private int viewTop;
	private int lineY ;
	private Vector lines;
	private int anchor ;
	private int textX;
	
	/**
	 * The worker thread starts last, after every field the download and paint rely on has been
	 * set.
	 */
	public LoadingCanvas(String url, Displayable previous, DownloadHandler h, GalleryMidlet midlet)
	{
		setFullScreenMode(true);
		
		target = url;
		threadLock = new Boolean(true);
		timerLock = new Boolean(true);
		worker = null;
		previousScreen = previous;
		loader = h;
		this.midlet = midlet;
		GalleryMidlet.flagUpdateImage = true;
		
		canvasWidth = GalleryMidlet.screenWidth;
		canvasHeight = GalleryMidlet.screenHeight;
		
		lines = null;
		
		topY = GalleryMidlet.canvasImageY+4;
		
		screenWidth = canvasWidth ;
		
		int fontHeight = GalleryMidlet.styles.getFont(9).getHeight();//buttonHeight
		// Leaves room at the bottom for one soft-key line; for example, a 320 high canvas, topY 24
		// and font 14 give bottomY 280.
		bottomY = canvasHeight-(topY + fontHeight + 2);
		//check correct textHeight
		if (rowHeight < GalleryMidlet.styles.getFont(7).getHeight()) {
			// Rows are kept at least one pixel taller than the text font.
			rowHeight = GalleryMidlet.styles.getFont(7).getHeight() + 1;
		}
		
		viewTop = topY;
		visibleHeight = bottomY - rowHeight;
		firstLineY = viewTop + rowHeight;
		lineY = firstLineY;
		anchor = Graphics.LEFT ;
		textX = 2;
		
		GalleryMidlet.styles.getFont(7);
		
		worker = new Thread(this);
		worker.start();
		
	}
	
	public final void showNotify() {
		repaintAll = true;
	}
	
	public static void setRepaintAll(boolean repa) {
		repaintAll = repa;
	}
	
	public final void showCancel()
	{
		cancelable = true;
		skippable = false;
	}
	
	public final void showSkip()
	{
		skippable = true;
		cancelable = false;
		repaintAll = true;
	}
	
	public final void hideCancel()
	{
		cancelable = false;
	}
	
	/*
	 * @return the URL
	 */
	public final String getTarget()
	{
		return target;
	}
	
	/*
	 * Reclaims all resources allocated by the thread
	 */
	public final void stop()
	{
		try
		{
			// A null target makes paint stop drawing the progress line.
			if (null != target)
				target = null;
			synchronized(timerLock)
			{
				if (null != animTimer)
				{
					animTimer.cancel();
					animTimer = null;
				}
			}
			// Blocks until run has notified. If run already finished, worker is null and no wait
			// happens.
			synchronized(threadLock)
			{
				if (null != worker)
				{
					try
					{
						threadLock.wait();
					}
					catch (InterruptedException ex){}
				}
			}
		}
		catch (Exception e)
		{//error
		}
	}
	
	/*
	 * Draws the the intermediate canvas
	 * @param g the Graphics to draw to
	 */
	public final void paint(Graphics g)
	{
		try
		{
			int mElementsSize = 0;
			
			String mUrl = target;
			textX = 2;
			
			// A full redraw happens only on the first paint or when repaintAll is set; otherwise
			// only the progress line below is redrawn.
			if ((firstPaint) || (repaintAll))
			{
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, getWidth(), getHeight());
				
				if (midlet.canvasImage != null) {
					g.drawImage(midlet.canvasImage, 0, GalleryMidlet.canvasImageY, Graphics.TOP | Graphics.LEFT);
				}
				if (midlet.headerImage != null){
					g.drawImage(midlet.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				
				g.setFont(GalleryMidlet.styles.getFont(6));
				if (g.getFont().stringWidth("Transferring data") >= getWidth() -3) {
					g.setFont(GalleryMidlet.styles.getFont(6));
					g.setColor( GalleryMidlet.styles.getFontColor(6) );
				}

				lineY = firstLineY + 2;
				
				if (GalleryMidlet.imageLoaded) {
					mElementsSize = GalleryMidlet.adItem.items.size();
					for (int u = 0; u < mElementsSize; u++) {
						g.setColor(GalleryMidlet.styles.getFontColor(7));
						
						MenuItem item = (MenuItem)GalleryMidlet.adItem.items.elementAt(u);
						
						// type 0 is a text item
						if (item.type == 0) {
							try {
								lines = item.lines;
								String mText = item.text;
								
								applyAlignment(item);
								for (int j = 0; j < lines.size(); j++) {
									int currPos = 0;
									int prevPos = 0;
									// lines holds end offsets into the text; line j spans from the
									// previous end, or 0, to its own end.
									if (j == 0) {
										prevPos = 0;
										currPos = ((Integer)lines.elementAt(j)).intValue();
									} else {
										prevPos = ((Integer)lines.elementAt(j-1)).intValue();
										currPos = ((Integer)lines.elementAt(j)).intValue();
									}
									// Lines outside the visible band are not drawn but still
									// advance lineY, so later items keep their place.
									if (lineY >= viewTop && lineY < viewTop + visibleHeight) {
										
										if ( mText.substring(prevPos, currPos).startsWith("<br/>") ) {
											//if we saw a <br>, avoid the line feeds
											prevPos = prevPos + 5;
											g.drawString(mText.substring(prevPos, currPos), textX, lineY, Graphics.TOP | anchor );
										} else if (mText.substring(prevPos, currPos).charAt(currPos - prevPos - 1) 	== '\n'
												|| mText.substring(prevPos, currPos).charAt(currPos - prevPos - 1) 	== '\r') {
											//if the last character is a line feed, avoid it
											g.drawString(mText.substring(prevPos, currPos - 1), textX, lineY, Graphics.TOP | anchor);
										} else {
											g.drawString(mText.substring(prevPos, currPos), textX, lineY, Graphics.TOP | anchor);
										}
									}
									lineY += rowHeight;
								}
							} catch(Exception ex1) {
							}
						} else {
							try {
								applyAlignmentCode(item.alignment);
								
								if (item.imageKey != null) {
									if (GalleryMidlet.adImage == null) {
										// Cached previews are keyed by image key and root id,
										// joined with "~".
										String mCacheData = item.imageKey + "~" + GalleryMidlet.adItem.id;
										
										RecordStoreCache mImageDb = StoreManager.getPreviewDb();
										if (mImageDb.contains(mCacheData)) {
											try {
												byte[] mData = mImageDb.get(mCacheData);
												GalleryMidlet.adImage = Image.createImage(mData,0,mData.length);
												
												midlet.applyImage(mData, item.imageKey,true);
											} catch (Exception e) {
												// A failed decode clears both flags, so the loading
												// layout is used next time.
												GalleryMidlet.adImage = null;
												GalleryMidlet.imageLoaded = false;
											}
										}
									}
									if (GalleryMidlet.adImage != null) {
										g.drawImage(GalleryMidlet.adImage, canvasWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
										lineY = lineY + GalleryMidlet.adImage.getHeight() + 2;
									}
								}
							} catch (Exception ex2) {
								//to the next item
							}
						}
					}
					
				}
				
				if (cancelable)
				{
					g.setColor(GalleryMidlet.styles.getFontColor(9));
					g.setFont(GalleryCanvas.softKeyFont);
					g.drawString("Cancel",
							getWidth()-4,
							getHeight()-GalleryCanvas.softKeyFont.getHeight(),
							Graphics.TOP | Graphics.RIGHT);
				}
				else if (skippable)
				{
					g.setColor(GalleryMidlet.styles.getFontColor(9));
					g.setFont(GalleryCanvas.softKeyFont);
					g.drawString("Skip",
							getWidth()-4,
							getHeight()-GalleryCanvas.softKeyFont.getHeight(),
							Graphics.TOP | Graphics.RIGHT);
				}
				repaintAll = false;
			}
			
			if (null == mUrl)
				return;
			
			StringBuffer widestLabel = new StringBuffer("Transferring data");
			StringBuffer label = new StringBuffer("Transferring data");
			// Dot count follows the phase: for dotPhase % 4 == 2, the text gets three dots.
			// widestLabel always has four, so centring uses the widest text and the label does not
			// shift as dots change.
			for (int i = 0; i < 4; i++)
			{
				if (i <= dotPhase % 4) {
					label.append((i <= dotPhase % 4)?".":" ");
				}
				widestLabel.append(".");
			}
			
			g.setColor(GalleryMidlet.styles.getFontColor(7));
			
			
			g.setFont(GalleryMidlet.styles.getFont(7));
			
			if (!GalleryMidlet.imageLoaded) {
				// The clip limits redrawing to the progress band so the rest of the screen is left
				// as drawn.
				g.setClip(1, (canvasHeight/2)-2, canvasWidth - 2, rowHeight + 3);
				if (midlet.canvasImage != null) {
					g.drawImage(midlet.canvasImage, 0, GalleryMidlet.canvasImageY, Graphics.TOP | Graphics.LEFT);
				}
				if (midlet.headerImage != null){
					g.drawImage(midlet.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				
				g.drawString(label.toString(), (LoadingCanvas.screenWidth>>1) -(g.getFont().stringWidth(widestLabel.toString())>>1), (canvasHeight/2), Graphics.TOP | Graphics.LEFT);
			}
			else {
				g.setClip(1, topY-2, canvasWidth - 2, rowHeight + 1);
				if (midlet.canvasImage != null) {
					g.drawImage(midlet.canvasImage, 0, GalleryMidlet.canvasImageY, Graphics.TOP | Graphics.LEFT);
				}
				if (midlet.headerImage != null){
					g.drawImage(midlet.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				g.drawString(label.toString(), (LoadingCanvas.screenWidth>>1) -(g.getFont().stringWidth(widestLabel.toString())>>1), topY, Graphics.TOP | Graphics.LEFT);
			}
			
			g.setClip(0, 0, canvasWidth, canvasHeight);
			System.gc();
		}
		
		catch(Exception ex)
		{
			//nothing to do
		}
		
		if (firstPaint)
		{
			if (null == animTimer)
			{
				//animation
				TimerTask task = new TimerTask()
				{
					public final void run()
					{
						//flow dots
						nextDot(LoadingCanvas.this);
						// The tick advances once every seventh phase and wraps at 4.
						if (getDotPhase(LoadingCanvas.this) % 7 == 0) {
							nextTick(LoadingCanvas.this);
							setTick(LoadingCanvas.this,getTick(LoadingCanvas.this) % 4);
						}
						repaint();
					}
				};
				animTimer = new Timer();
				// The dots animate every 300 ms, starting at once; the timer is created only on
				// the first paint.
				animTimer.schedule(task, 0, 300);
				firstPaint = false;
			}
		}
		
	}
	
	/*
	 * Sets text drawing parameters (position & anchor) according to item's alignment
	 * @param item MenuItem object with alignment properties.
	 */
	private void applyAlignment(MenuItem item) {
		int alignment = item.alignment;
		if (alignment == 1) {
			textX = screenWidth/2;
			anchor = Graphics.HCENTER;
		} else if (alignment == 2) {
			textX = screenWidth;
			anchor = Graphics.RIGHT;
		} else {
			textX = 2;
			anchor = Graphics.LEFT;
		}
		
		item.getFont();
	}
	
	/*
	 * Sets text drawing parameters (position & anchor) according to an alignment code
	 * @param alignment 0 left, 2 right, anything else centered
	 */
	private void applyAlignmentCode(int alignment) throws Exception {
		if (alignment == 1) {
			textX = screenWidth / 2;
			anchor = Graphics.HCENTER;
		} else if (alignment == 0) {
			textX = 2;
			anchor = Graphics.LEFT;
		} else if (alignment == 2) {
			textX = screenWidth;
			anchor = Graphics.RIGHT;
		} else {
			// default: centered
			textX = screenWidth / 2;
			anchor = Graphics.HCENTER;
		}
	}
	
	public final void run()
	{
		// Targets beginning with "-1" go through request; all others go through send.
		try
		{
			if (target.startsWith("-1"))
			{
				loader.request(target);
			}
			else
			{
				loader.send(target, true);
			}
		}
		finally
		{
			synchronized(threadLock)
			{
				// Clearing worker under the lock tells a later stop that there is nothing to wait
				// for, also when stop cleared the target first or the call above threw.
				if (null != worker)
				{
					threadLock.notify();
					worker = null;
				}
			}
		}
	}
	
	public final void keyPressed(int keyCode)// cancel or skip while loading
	{
		// Pound or the unset code cancels, but only while Cancel or Skip is shown.
		if (((keyCode == Layout.poundKeyCode) && ((cancelable)||(skippable))) ||
				((keyCode == Layout.unsetKeyCode) && ((cancelable) || (skippable))))
		{
			midlet.commandAction(midlet.cancelCommand, this);
		}
	}
	
	/**
	 * Shows the Skip option and starts sending the given URL.
	 */
	
	public final void open(String mUrl, Displayable previous)
	{
		// Skip replaces Cancel before the new send starts.
		hideCancel();
		showSkip();
		target = mUrl;
		previousScreen = previous;
		loader.send(mUrl, false);
	}
	
	/**
	 * Starts sending the given URL.
	 */
	
	public final void load(String mUrl)
	{
		target = mUrl;
		loader.send(mUrl, false);
	}
	
	/**
	 * Starts sending the given URL and sets the screen to return to.
	 */
	
	public final void reopen(String mUrl, Displayable previous)
	{
		target = mUrl;
		previousScreen = previous;
		loader.send(mUrl, false);
	}
	
	static int nextDot(LoadingCanvas t){
		return t.dotPhase++;
	}
	
	static int getDotPhase(LoadingCanvas t){
		return t.dotPhase;
	}
	
	static int nextTick(LoadingCanvas t){
		return t.dotCount++;
	}
	
	static int setTick(LoadingCanvas t, int dc){
		t.dotCount= dc;
		return dc;
	}
	
	static int getTick(LoadingCanvas t){
		return t.dotCount;
	}
	
}
