/*
 * Shows a splash image, with an optional MIDI sound from the metadata store, and then hands the
 * display over to the home screen. The constructor loads the image and the sound. The first paint
 * starts a 200 ms timer whose repaints drive everything after that. On the timer's second tick the
 * midlet is initialized with this canvas's size. Paint swaps in a second image after 3 seconds,
 * and 3 seconds after that swap exitSplash shows the home screen.
 */
import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SplashCanvas extends Canvas implements PlayerListener
{
	private Player player = null;
	private Image   image = null;
	/**
	 * Static, so the constructor clears it for each new splash.
	 */
	private static boolean altLoaded;
	private int tickCount = 0;
	private int scale = 1;
	
	private Timer animTimer = null;
	private boolean firstPaint = true;
	private long startTime;
	
	GalleryMidlet midlet;
	
	public int screenWidth,screenHeight;
	
	public SplashCanvas(GalleryMidlet midlet)
	{
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		altLoaded = false;
		
		this.midlet = midlet;
		
		MetadataStore mCache = StoreManager.getMetadataStore();
		// True only when this constructor opened the store, so a store that was already open is
		// left open.
		boolean mClose = false;
		
		if (!mCache.isOpen()) {
			mCache.open();
			mClose = true;
		}
		
		byte[] mData = mCache.getSplashImage();
		if (null == mData || mData.length == 0)
		{
			image = GalleryXmlParser.loadImage("/s",false);
		}
		else
		{
			try {
				image = Image.createImage(mData,0,mData.length);
			} catch (Exception e) {
				// Stored bytes that cannot be decoded are cleared, so later launches go straight
				// to the bundled image.
				StoreManager.getMetadataStore().setSplashImage(null, null);
				image = GalleryXmlParser.loadImage("/s",false);
			}
		}
		
		if (null != image)
		{
			// Integer division: a 480-pixel image on a 176-pixel screen gives 2, while any image
			// narrower than the screen gives 0, which the next line raises to 1.
			scale = image.getWidth() / screenWidth;
			scale = (0 == (scale)? 1 : scale);
		}
		
		if (GalleryMidlet.playSounds)
		{
			try
			{//load sound data
				System.currentTimeMillis();
				byte[] data = null;
				
				if (!mCache.isOpen())
				{
					mCache.open();
					mClose = true;
				}
				
				try {
					data = mCache.getSplashSound();
				} catch (Exception ex2) {
					data = null;
				}
				if (mClose) mCache.close();
				
				//play midi sound here
				if (data != null && data.length > 0) {
					// playerUpdate closes this player once playback ends or is stopped.
					player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
					player.addPlayerListener(this);
					player.realize();
					player.start();
				}
			}
			catch(Exception ex2){}
		}
		else if (mClose) mCache.close();
	}
	
	/**
	 * The timer is cancelled here because its task would otherwise keep repainting this canvas
	 * after the home screen is shown.
	 */
	private void exitSplash(){
		System.gc();
		try {
			if (player != null) player.stop();
		} catch (MediaException e) {
			e.printStackTrace();
		}
		closePlayer();
		image = null;
		if (null != animTimer)
		{
			animTimer.cancel();
			animTimer = null;
		}
		Display.getDisplay(midlet).setCurrent(midlet.homeScreen);
		midlet.homeScreen.reset();

		
	}
	private void loadAltImage(){
		try {
			image = GalleryXmlParser.loadImage("/s1",false);
			// Set only after the resource loads; if loading throws, paint calls this again on each
			// later frame.
			altLoaded = true;
			// Restarting the clock gives the second image its own 3 seconds.
			startTime = System.currentTimeMillis();
		} catch(Exception ex) {
			//no alternative image
		}
		repaint();
	}
	
	public final void paint(Graphics g)
	{
		if (firstPaint)
		{
			if (null == animTimer)
			{
				TimerTask task = new TimerTask()
				{
					public final void run()
					{
						nextTick(SplashCanvas.this);
						// Ticks start at 0 and are incremented before this check, so
						// initialization runs on the second timer run, about 200 ms after the
						// first paint, and that run skips its repaint.
						if (getTick(SplashCanvas.this) == 2) {
							try {
								GalleryMidlet.screenWidth = screenWidth;
								GalleryMidlet.screenHeight = screenHeight;
								midlet.initialize();
							} catch (Exception ex) {
							}
						} else {
							repaint();
						}
					}
				};
				animTimer = new Timer();
				animTimer.schedule(task, 0, 200);
				firstPaint = false;
				startTime = System.currentTimeMillis();
			}
		}
		g.setColor(255,255,255);
		// Uses GalleryMidlet's dimensions, which the timer task copies from this canvas on tick 2.
		g.fillRect(0,0,GalleryMidlet.screenWidth,GalleryMidlet.screenHeight);
		g.setColor(255,0,0);
		if (null != image)
			g.drawImage(image, screenWidth/2, screenHeight/2,Graphics.HCENTER | Graphics.VCENTER);
		if (System.currentTimeMillis() - startTime > 3000 && !altLoaded) {
			loadAltImage();
		}
		// loading the alternative image restarts the timer, so read the clock again
		if (altLoaded && System.currentTimeMillis() - startTime > 3000) {
			exitSplash();
		}
	}
	
	static int nextTick(SplashCanvas t)
	{
		return t.tickCount++;
	}
	
	static int getTick(SplashCanvas t)
	{
		return t.tickCount;
	}
	
	public final void playerUpdate( Player player, String event, Object eventData ) {
		// Compared by reference against the PlayerListener event constants.
		if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED) {
			closePlayer();
		}
	}
	
	private void closePlayer() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
