/*
 * Downloads queued item strings one at a time on a background thread and hands each result to a
 * DownloadHandler. enqueue, clearQueue and cancel run on caller threads and share queue, current
 * and cancelled with the worker under this object's lock. The worker started by the constructor
 * waits for a notify, takes the head item and runs fetch outside the lock. fetch builds a GET
 * request, buffers the body, then picks a listener call by cancellation, status and item prefix.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

final class ContentFetcher implements Runnable {

  /**
   * Prefix to which fetch appends the encoded query for items that contain no "http".
   */
  private String baseUrl;
  private volatile boolean stopped = false;
  /**
   * Pending item strings, guarded by this object's monitor; index 0 is the next one run takes.
   */
  private Vector queue = new Vector();
	private DownloadHandler listener = null;
  /**
   * Set by cancel when the item being fetched is cancelled; run clears it before each new item and
   * fetch reads it between steps.
   */
  private volatile boolean cancelled=false;
  private String current=null;
	/**
	 * Static, so every fetcher shares it: it is set when a 200 response carries an ALERT view
	 * header, which sends the body to handleListing.
	 */
	private static boolean alerted=false;
	
  /**
   * The worker thread starts here, so items enqueued right after construction are picked up.
   */
  ContentFetcher(String baseUrl, DownloadHandler listener) {
    this.baseUrl = baseUrl;
		this.listener=listener;
    Runtime.getRuntime().gc();
    Thread thread = new Thread(this);
    thread.start();
    Runtime.getRuntime().gc();
  }
  
   /**
    * Drops pending items only; an item already taken by run keeps downloading.
    */
   final synchronized void clearQueue()
  {
		try {
			queue.removeAllElements();
		}catch (RuntimeException re) {
			return;
		}
  }

	/**
	 * An item queued further back is moved rather than duplicated; one already at the head is left
	 * alone and no notify is sent. With interruptCurrent true the item goes to the head, so it is
	 * fetched next, but the running fetch is not stopped. Example: with queue [a,b,c],
	 * enqueue(c,true) gives [c,a,b].
	 */
	final synchronized void enqueue(String element, boolean interruptCurrent) {      
		try {
			int i=queue.indexOf(element);
			if (i>0)
				queue.removeElementAt(i);
			
			if (i==0) {
				return;
			}
			if (interruptCurrent) {
				queue.insertElementAt(element,0);
			}
			else {
				queue.addElement(element);
			}
			notify();
		}catch (Exception r) {
			return;
		}
  }


  final synchronized boolean cancel(String element) {
		// The item being fetched cannot be pulled from the queue, so a flag is set and fetch
		// checks it between steps; queued copies are all removed.
		if (element.equals(current))
			cancelled=true;
		// removeElement drops one equal element per call, so the loop clears every duplicate; the
		// result is always true.
		while (queue.removeElement(element)) {}
		return true;
  }

  /**
   * Waits on this object while the queue is empty; an interrupt is ignored, and stopped is checked
   * before waiting again.
   */
  public final void run() {
    while (!stopped) {
      synchronized (this) {
        while (queue.size() == 0) {
          try {
            wait();
          } catch (InterruptedException ie) {
					}
					if (stopped) {
						return;
					}
        }
        // Cleared under the lock before current is set, so a cancel of the new item, which needs
        // the same lock, is not lost.
        cancelled=false;
	      current=(String) queue.elementAt(0);
	      queue.removeElementAt(0);
      }
      Runtime.getRuntime().gc();
      // Runs outside the lock so enqueue and cancel are not blocked during the download.
      fetch(current);
    }
  }

  /**
   * Reads the response into bais and ends in one branch: refreshGallery when cancelled,
   * notifyError or handleListing on failure, otherwise a handle call followed by refresh.
   */
  private void fetch(String url) {

    HttpConnection hc = null;
    InputStream ins = null;
    ByteArrayOutputStream bais = new ByteArrayOutputStream();
    String proxy = "";
    String cType = "";
    String msg = null;
    boolean exception = false;
    int status = 0;
  	StringBuffer buildQuery = new StringBuffer("?item=");
    
    // The query is ?item= plus the encoded item with a trailing ";", so item "ab" gives
    // ?item=ab%3b.
    buildQuery.append(urlEncode(url + ";"));
	
		if (url.startsWith("-4"))
		buildQuery.append("&currtime=" + System.currentTimeMillis());
		
          
    // Stored sent numbers go out as list on each request until a 200 response clears them below.
    if (StoreManager.getMetadataStore().getSentNumbers()!=null)
    {
		String setValues=StoreManager.getMetadataStore().getSentNumbers();
		
      buildQuery.append("&list=" + urlEncode(setValues));
    }  
	
		new String(buildQuery).getBytes();    
    Runtime.getRuntime().gc();
    
    // These headers and the query are applied only on the baseUrl path; a URL containing "http" is
    // opened as it is.
    Hashtable header = new Hashtable();
    header.put("Content-Type", "application/x-www-form-urlencoded");
    
    if(GalleryMidlet.appVersion != null) {
    	header.put("ver", "STARM" + GalleryMidlet.appVersion);
    } else {
    	header.put("ver", "STARM");
    }

    if(GalleryMidlet.firstRun == true && GalleryMidlet.imageLoaded == true && GalleryMidlet.adItem.id!=null) 
    	header.put("AD_ID", GalleryMidlet.adItem.id);
		
		header.put("midpid", StoreManager.getMetadataStore().getMobileId());
    header.put("itf-scr-res",  GalleryMidlet.screenWidth +"X"+ GalleryMidlet.screenHeight);

		if (cancelled)
		{
			listener.refreshGallery(url);
			return;
		}

    try{     
			if(url.indexOf("http") != -1){
				proxy = url.substring(url.indexOf("http"));
				hc = (HttpConnection)Connector.open(proxy);
				// Each cancel check throws into the generic catch; the cancelled test after the
				// finally block then calls refreshGallery instead of reporting an error.
				if (cancelled)
					throw new Exception(){};
			}
			else {
				hc = (HttpConnection)Connector.open(baseUrl + buildQuery.toString());
				hc.setRequestMethod("GET");

				if (cancelled)
					throw new Exception(){};

				
				for (Enumeration keys = header.keys(); keys.hasMoreElements(); ) 
				{
					String key = (String)keys.nextElement();
					String value = (String)header.get(key);
					hc.setRequestProperty(key, value);
				}
				if (cancelled)
					throw new Exception(){};

				if (cancelled)
					throw new Exception(){};

			}
				
				ins = ((InputConnection)hc).openInputStream();
				
				if (cancelled)
					throw new Exception(){};

				boolean done = false;
				long length = ((ContentConnection)hc).getLength();
				long i = 0;
				
				// getLength gives -1 when the length is unknown; then done stays true and the loop
				// below reads to end of stream, otherwise it stops after length bytes.
				done = (-1 == length);
				cType = ((ContentConnection)hc).getType();
				status = hc.getResponseCode();

				// Cleared once a response arrives, so the AD_ID header is sent at most until the
				// first request gets this far.
				GalleryMidlet.firstRun=false;
						
				int ch;
				if( 200 != status ){
					exception = true;
					while ((done || (i < length))) 
					{
							i++;
							if (cancelled)
								throw new Exception(){};
							ch = ins.read();
							if (ch == -1)
								break;
							bais.write(ch);
					}
					if (status==404) {
					msg = "The requested content is no longer available.";
					}
					else if (status==302) {
						String reqd="Location";
						String k;
						int kt=0;
						String locn=null;
						try {
							// Scans header keys by index for Location in either case; msg takes
							// the value read at that index only when it is non-null, otherwise msg
							// stays null.
							while ((k=hc.getHeaderFieldKey(kt))!=null) {
								if (k.equals(reqd) || k.equals(reqd.toLowerCase())) {
									break;
								}
								kt=kt+1;
							}
							locn=hc.getHeaderField(kt);
						}
						catch (Exception exx) {}
						if (locn!=null)	{ 
							msg=locn;
						}
						
					}
					else
							msg = "Unable to connect to the server. Please wait for some time and try again."; // generic error message shall be shown unless there is any particular message to show

				}
				else { // http 200 response
					
					int kt=0;
					String k; String val=null;
					// Reset for each 200 response; only an ALERT value of the view header sets it.
					alerted=false;
					try {
						
						while ((k=hc.getHeaderFieldKey(kt))!=null) {
							if (k.toUpperCase().equals("X-2GO-VIEW")) {
								break;
							}
							kt=kt+1;                }
									val=hc.getHeaderField(kt);	
									}
							catch (Exception exx) {	alerted=false;}
			
							if (val!=null && val.toUpperCase().equals("ALERT")) {
								alerted = true;		
							}
					// The numbers went out with this request, so they are cleared once it
					// succeeds.
					if (StoreManager.getMetadataStore().getSentNumbers()!=null) {	
						StoreManager.getMetadataStore().setSentNumbers(null)	;
														}	
							// A 200 body is read to end of stream whatever length was declared.
							while (-1 != (ch = ins.read())) {
									bais.write(ch);
							}
				}
    } catch(IOException e){
		exception = true;
		msg = "Unable to connect to the server. Please wait for some time and try again.";
	} catch (SecurityException e) {
		exception = true;
		msg = "Unable to connect to the server. Please wait for some time and try again.";
	} catch (Exception e) 
	{ 
		exception = true;
		msg = "Unable to connect to the server. Please wait for some time and try again.";
	}finally { 
				if (null != ins) 
        {
            try { ins.close(); } catch (IOException ignored) {}
        }
        if (null != hc)
        {        
          try { hc.close(); } catch (IOException ioe) {}
        }
    }
			// msg is read only on the error path, so this changes the text shown when a failed
			// response buffered more than 20000 bytes.
			if (bais.size()>20000)
			   msg="Errors encountered while downloading data. Please wait for some time and try again.";
			
			Runtime.getRuntime().gc();
			if (cancelled)
			{
				listener.refreshGallery(url);
			}
			else {
			if (exception) 
			{
		
				// A 503 body is passed on as a listing rather than shown as an error.
				if (status==503) {					
					listener.handleListing(url, bais.toByteArray());
				}
				else if (status==302) {					
					listener.notifyError(url, msg);
				}
				else {
					listener.notifyError(url, msg);
				}
			}
			else 
			{
				// Items with these prefixes go to handleResponse; any other item is raw data
				// passed with its content type. In both cases the alert flag sends the body to
				// handleListing instead and is reset.
				if( url.startsWith("-2")|| url.startsWith("-1") || url.startsWith("-4") ||  url.startsWith("-5") || url.startsWith("-3") || url.startsWith("T")|| url.startsWith("C") || url.startsWith("P") ){
					if (alerted) {
					alerted=false;
						listener.handleListing(url, bais.toByteArray());
				}
					else {
					listener.handleResponse(url, bais.toByteArray());	
				}
				}else{
					if(alerted){
						alerted=false;
						listener.handleListing(url, bais.toByteArray());
					}else{
						byte[] byteArray = bais.toByteArray();
						Runtime.getRuntime().gc();
						listener.handleData(url, byteArray, cType);
					}
				}
					listener.refresh();
			}
			}
        
    }

	/**
	 * Keeps ASCII letters and digits and writes each other UTF-8 byte as % plus two lowercase hex
	 * digits: a space gives %20, a newline %0a and é gives %c3%a9. Null input returns null; if
	 * UTF-8 encoding fails, the string is returned unencoded.
	 */
	private static String urlEncode(String s) {
		if (s==null) return null;
		
		byte[] bytes=null;
		try {
		bytes = s.getBytes("UTF-8");
	} catch (Exception e) { //unsupported encoding- shouldnt ever be thrown
		return s;
	}
		StringBuffer buf = new StringBuffer();
		for (int i =0; i < bytes.length; i++) {
			if (bytes[i]>=65 && bytes[i]<=90) {
				buf.append((char) bytes[i]);
			}
			else if (bytes[i]>=97 && bytes[i]<=122) {
				buf.append((char) bytes[i]);
			}
			else if (bytes[i]>=48 && bytes[i]<=57) {
				buf.append((char) bytes[i]);
			}
			else {
				// percent-encode as two hex digits of the unsigned byte
				int value = bytes[i] & 0xFF;
				buf.append("%");
				if (value < 16)
					buf.append("0");
				buf.append(Integer.toHexString(value));
			}
		}
		return buf.toString();
	}
}
