/*
 * Sends one SMS text on a background thread while showing a "Sending SMS..." screen. send starts a
 * worker that executes run. run opens a connection to the recipient, sends the message, appends
 * the contact to the stored list of sent numbers, and returns to the midlet's current screen
 * whether or not sending worked. When it finishes, the worker field is cleared under lock, and
 * commands are forwarded to the midlet.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSenderCanvas extends Canvas implements Runnable, CommandListener
{
  String messageText = null;
  String recipient = null;
  String contact = null;
  Thread worker = null;
  Boolean lock = new Boolean(true);
  private GalleryMidlet midlet = null;
  public SmsSenderCanvas( String contact,String p_message,String p_phone,GalleryMidlet p_midlet)
  {
    new Boolean(true);
    try
    {
      // Re-encodes the text as US-ASCII from the platform's default bytes; if that throws, the
      // original text is kept.
      messageText = new String(p_message.getBytes(),"US-ASCII");
    }
    catch ( UnsupportedEncodingException uee)
    {
      messageText = p_message;
    }
    catch (Exception ee){
    	messageText = p_message;
    }
    recipient = p_phone;
    midlet = p_midlet;
    this.contact = contact;
  }
  public final void send(){
    startWorker();
  }
  /**
  * start worker thread
  */
  private void startWorker()
  {
    worker = new Thread(this);
    worker.start();
  }
  /**
  * paint canvas
  * @param   g
  */
  public final void paint( Graphics g)
  {
	// 20 + accWidth / 2 puts the text at about the screen's horizontal middle; with a 320-pixel
	// height, h is 152, so the first line ends at 144 and the second starts at 176.
	int accWidth = GalleryMidlet.screenWidth - 40;
        int h = getHeight() / 2 - 8;
	String sendSms = "Sending SMS...";
	String htxt = "Please wait";
        g.setColor( 255,255,255);
        g.fillRect(0, 0, GalleryMidlet.screenWidth, GalleryMidlet.screenHeight);
        g.setColor(0,0,0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
        g.drawString( sendSms, 20 + accWidth / 2, h - 8, Graphics.HCENTER | Graphics.BOTTOM);
	g.drawString( htxt, 20 + accWidth / 2, h + 16 + 8,  Graphics.HCENTER | Graphics.TOP);
        g.setColor(255,255,255);
        g.setGrayScale( 255);
  }
  /**
   * The list is one comma-joined string: with nothing stored it becomes just this contact, and a
   * stored "a" becomes "a,b" for contact "b".
   */
  private void recordSentNumber(){
	  MetadataStore imageCache = StoreManager.getMetadataStore();
	  String _contact = imageCache.getSentNumbers();
	  if ( null == _contact ){
		  _contact = this.contact;
	  }else{
		  _contact = _contact + "," + contact;
	  }
	  imageCache.setSentNumbers(_contact);
  }
  public final void run()
  {
     MessageConnection conn = null;
     try
      {
        conn = (MessageConnection)
        Connector.open( "sms://" + recipient);
        TextMessage msg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
        msg.setAddress("sms://" + recipient );
        msg.setPayloadText(messageText);
        conn.send(msg);
        recordSentNumber();
        // Reached only after send returned, so a number is recorded only for a message that was
        // sent.
        midlet.showCurrent();
      }
      catch ( Exception e)
      {
        midlet.showCurrent();
      }
      finally
      {
        // Any failure while closing, including when the connection never opened, is swallowed.
        try { conn.close(); } catch (Exception e) {}
      }
    synchronized( lock)
    {
      if ( null != worker )
      {
        lock.notify();
        worker = null;
      }
    }
  }
 public final void commandAction(Command c, Displayable d)
  {
    midlet.commandAction( c, this);
  }
}
