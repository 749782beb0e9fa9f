/*
 * Shows a full-screen preview of one gallery item from its raw bytes. Images are decoded and drawn
 * centred, while audio is played through an MMAPI Player created from an in-memory stream. The
 * constructor only picks the mode; playback begins in showNotify, which also starts a timer that
 * repaints while loading and shuts playback down once the canvas is hidden. Player events are
 * moved onto the UI thread before handling. stopPlayback is the shared exit that cancels the
 * timer, closes the player and returns the display to the midlet's detail screen.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaPreviewCanvas extends Canvas implements PlayerListener{
	private MenuItem item = null;
	private GalleryMidlet  midlet = null;
	private InputStream audioStream = null;
	private String mimeType = null;
	/**
	 * Set by startPlayback on any error; it switches paint to the failure message and switches
	 * keyPressed from FIRE-to-stop to the pound or unset key.
	 */
	private boolean playbackFailed;
	private Player player = null;
	/**
	 * True while audio still has to be started; showNotify reads it to start playback, and the
	 * timer reads it to choose between repainting and shutting down.
	 */
	private boolean loading = false;
	private Image previewImage = null;
	//screen width/height
	private int screenWidth;
	private int screenHeight;
	
	public MediaPreviewCanvas(byte[] content, MenuItem item, GalleryMidlet midlet ){
		new Command("Stop",Command.SCREEN,1);
		this.item = item;
		this.midlet = midlet;
		setFullScreenMode(true);
		// The media type decides the mode: audio is played from memory, images are decoded once
		// here, and any other type goes to playback, which fails and says so.
		if (null == item.mediaType || item.mediaType.toLowerCase().startsWith("audio")){
			if (null != item.mediaType){
				mimeType = item.mediaType;
			}else{
				mimeType = "audio/midi";
			}
			audioStream = new ByteArrayInputStream(content);
			loading = true;
		}else if ( item.mediaType.toLowerCase().startsWith("image")){
			try{
				// mimeType is set before decoding, so a decode failure still leaves the canvas in
				// image mode, where paint shows "No Preview" because previewImage stays null.
				mimeType=  "image/png";
				previewImage = Image.createImage(content,0, content.length);
			}catch (Exception e){
					
			}
		}else{
			mimeType = item.mediaType;
			loading = true;
		}
		// Copied once here; paint centres content on these values but clears the screen using the
		// midlet's current values.
		this.screenWidth = GalleryMidlet.screenWidth;
		this.screenHeight = GalleryMidlet.screenHeight;
	}
	public final void showNotify() {
		if(loading) {
			startPlayback();
		}
		// The null check keeps a repeated showNotify from scheduling a second timer; stopPlayback
		// nulls the field when it cancels.
		if(progressTimer == null) {
			progressTimer = new Timer();
			// First run after 200 ms, then every 100 ms; once loading is false and the canvas is
			// hidden, stopPlayback cancels this timer from the timer's own thread.
			progressTimer.schedule(new TimerTask() {
		        public void run() {
		          if(loading) {
		            repaint();
		          }
		          if(!loading && !isShown()) {
		            stopPlayback();
		          }
		        }
		      }, 200, 100);
		}
	}
	   Timer progressTimer;
	  
	/**
	 * Runs on the thread that calls showNotify, so realize may block there; whatever happens,
	 * loading is cleared and a repaint queued so paint leaves the loading state.
	 */
	private void startPlayback() {
	    try {
	    	
	    	if(!mimeType.startsWith("audio")){
	    		 throw new MediaException("UNknown File Format! : "+mimeType);	    		 		
	    	}
	    	// Creation is tried with the item's type, then with no type so the platform can detect
	    	// it, then as MIDI; each fallback runs only if the attempt before it threw.
	    	try{
	        player = Manager.createPlayer(audioStream, mimeType);
	    	}catch (Exception e){
	    	  try{
	    		if ( null == player  ){
	    			player = Manager.createPlayer(audioStream, null);
	    		}
	    	  }catch (Exception ee){
		    	if ( null == player ){
		    		player=  Manager.createPlayer(audioStream,"audio/midi");
		    	}	 
	    		  
	    	  }	
	    		
	    	}
	    	player.addPlayerListener(this);
	        player.realize();
	        player.start();
	    } catch (IOException ioe) {
	      playbackFailed = true;
	    } catch (MediaException e) {
	    	playbackFailed = true;
	    }catch (SecurityException e) {
	    	playbackFailed = true;
	    }catch (Exception e) {
	    	playbackFailed = true;
	    }
	    loading = false;
	    repaint();
	  }


	  /**
	   * Player events may arrive on a media thread, so handling is queued with callSerially to run
	   * on the UI event thread in order with paint and key events.
	   */
	  public final void playerUpdate(final Player participant, final String reason, final Object event) {
		    Display d = Display.getDisplay(midlet);
		    d.callSerially(new Runnable() {
		      public void run() {
		    	  handlePlayerEvent(participant, reason);
		      }
		    });
	 }
	  private void handlePlayerEvent(Player participant, String reason){
		    if (reason == PlayerListener.DEVICE_UNAVAILABLE){
		    	try{
		    		participant.stop();
		    	}catch (Exception e){
		    		//Do nothing
		    	}
		    }
		    if(reason == PlayerListener.END_OF_MEDIA) {
		      participant.close();
		      try{
		    	  stopPlayback();
		    	  player.deallocate();
		      }catch (Exception e){
		    	  
		      }
		    } else if(reason == PlayerListener.CLOSED) {
		    	try{
		    		  stopPlayback();
			    	  player.deallocate();
			      }catch (Exception e){
			    	  
			      }
		    }
		  }

	  /**
	   * Synchronized because both the timer thread and the UI thread call it; the null checks let
	   * it run more than once.
	   */
	  private synchronized void stopPlayback() {
	    if(progressTimer != null) {
	      progressTimer.cancel();
	      progressTimer = null;
	    }
	    if(player != null) {
	      player.close();
	      player = null;
	    }
	   Display.getDisplay(midlet).setCurrent(midlet.detailScreen);
	  }

	  public final void paint(Graphics g){
		  try{
			  g.setColor(0);
			  g.fillRect(0,0,GalleryMidlet.screenWidth ,GalleryMidlet.screenHeight );
		      if ( null != midlet.canvasImage ){
			        g.drawImage(midlet.canvasImage, 0, GalleryMidlet.canvasImageY, Graphics.TOP | Graphics.LEFT);
			       }
		        if(null != midlet.headerImage){
		      	  g.drawImage(midlet.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		        }
		        if ( mimeType.equals("image/png")){
		        	if ( null != previewImage ){
					    g.drawImage(previewImage,screenWidth/2, screenHeight/ 2, Graphics.VCENTER | Graphics.HCENTER);
		        	}else{
					    g.setColor(GalleryMidlet.styles.getFontColor(7));
					    g.setFont(GalleryMidlet.styles.getFont(7));
					    g.drawString("No Preview", screenWidth/ 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
		        	}
		            g.setColor(GalleryMidlet.styles.getFontColor(9));
		            g.setFont(GalleryMidlet.styles.getFont(9));
		            g.drawString("Back",screenWidth - 2, screenHeight - GalleryCanvas.softKeyFont.getHeight(),
		                Graphics.TOP | Graphics.RIGHT);
		        }else{

				    if (playbackFailed){
					    g.setColor(GalleryMidlet.styles.getFontColor(7));
					    g.setFont(GalleryMidlet.styles.getFont(7));
					    g.drawString("Unable to preview.", screenWidth/ 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
			            g.setFont(GalleryCanvas.softKeyFont);
			            g.setColor(GalleryMidlet.styles.getFontColor(9));
			            g.drawString("Back", screenWidth- 2, screenHeight- GalleryCanvas.softKeyFont.getHeight(),Graphics.TOP | Graphics.RIGHT);
				     }else{
			            g.setColor(GalleryMidlet.styles.getFontColor(7));
			            g.setFont(GalleryMidlet.styles.getFont(8));
			            g.drawString("Playing preview...", screenWidth/ 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
			            g.setFont(GalleryCanvas.softKeyFont);
		                g.drawString("Stop", screenWidth / 2, screenHeight - GalleryCanvas.softKeyFont.getHeight(), Graphics.TOP | Graphics.HCENTER); 
					 }
		        }
		  }catch (Exception e){
			  
		  }
	  }
	  /**
	   * In image mode only pound or the unset key leaves; in audio mode FIRE stops a running
	   * preview, and after a failure pound or the unset key stop and leave.
	   */
	  protected final void keyPressed(int key) {
		    if ( mimeType.equals("image/png")){
		    	if ( key  ==  Layout.poundKeyCode || Layout.unsetKeyCode == key ){
		    		Display.getDisplay(midlet).setCurrent(midlet.detailScreen);
		    	}
		    }else{
			    if(getGameAction(key) == Canvas.FIRE && !playbackFailed) {
			        stopPlayback();
			    }else if ( playbackFailed ){
				    if ( key  ==  Layout.poundKeyCode || Layout.unsetKeyCode == key ){
					      try{
					    	  if ( null != player){
					    		  player.stop();
					    	  }
					    	  stopPlayback();
						      if ( null != player){
						    	  player.deallocate();
						      }
					      }catch (Exception e){
					    	  
					      }
				    }
			    }
		    }
		  }
}
