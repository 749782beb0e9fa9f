/*
 * Turns XML streams read with the kXML pull parser into the gallery's model objects: a root folder
 * tree, folder content lists, single items with paragraph and image content, alert and ad content,
 * ticker settings, update time, expiry and style settings. Most entry points build their own
 * KXmlParser, skip to the first start tag, check its name, then walk events until a matching end
 * tag or the end of the document. Nested p and img elements are handed to parseContentElement,
 * which consumes events up to its own end tag and returns one MenuItem. parseRootFolder builds the
 * folder tree with a stack and reports splash resources to the midlet. A static image cache backs
 * loadImage, wrapText computes line-break offsets for a font, and most exceptions inside are
 * caught so a bad element leaves values null or at their defaults.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class GalleryXmlParser {
	
	/**
	 * Midlet given to the first getInstance call; parseRootFolder calls its update methods for
	 * resources found inside a splash element.
	 */
	GalleryMidlet midlet;
		
	/**
	 * Created lazily by the first loadImage call and shared by every caller; maps a link string to
	 * its decoded Image, and nothing in this class removes entries.
	 */
	private static Hashtable imageCache = null;
		
	/**
	 * Singleton instance; created once by getInstance and reused afterwards.
	 */
	private static GalleryXmlParser instance;
	
	/**
	 * Element and attribute names compared with equals against parser names, so matching is
	 * case-sensitive; a few attribute names ("layout", "forced", "newversion" and the style
	 * attributes) are written as literals where they are used.
	 */
	private static String rootTag = "root";
	private static String updateTimeTag = "updtime";
	private static String folderTag = "folder";
	private static String searchTag = "search";
	private static String splashTag = "splash";
	private static String imageTag = "image";
	private static String soundTag = "sound";
	private static String headImageTag = "headimg";
	private static String bgImageTag = "bgimg";
	private static String cssTag = "css";
	private static String itemsTag = "items";
	private static String itemTag = "item";
	private static String paragraphTag = "p";
	private static String imageElementTag = "img";
	private static String actionTag = "action";
	private static String actionTypeTag = "action_type";
	private static String alignTag = "align";
	private static String styleTag = "style";
	private static String srcTag = "src";
	private static String fgColorTag = "fgcolor";
	private static String bgColorTag = "bgcolor";
	private static String tickerTag = "ticker";
	private static String intervalTag = "interval";
	private static String textTag = "text";
	private static String expTag = "exp";
	private static String adTag = "ad";
	private static String urlTag = "url";
	private static String versionTag = "version";
	private static String folderIdTag = "folderid";
	private static String idTag = "id";
	private static String nameTag = "name";
	private static String iconTag = "icon";
	private static String valTag = "val";
	private static String titleTag = "title";
	private static String descriptionTag = "description";
	private static String mimeTypeTag = "mimetype";
	private static String listUpperTag = "listU";
	private static String listLowerTag = "listL";
	private static String gridTag = "grid";
	private static String menuTag = "menu";
	private static String alertTag = "alert";
	private static String waitTag = "wait";
	private static String commandTag = "command";
	private static String searchTextBoxTag = "searchtxtbox";
	private static String searchTitleTag = "searchtitle";
	private static String searchListTag = "searchlist";
	
	private static String scrollbarTag = "scrollbar";
	private static String contentDataTag = "contentdata";
	private static String contentTitleTag = "contenttitle";
	private static String contentPageTag = "contentpage";
	
	
	private GalleryXmlParser(GalleryMidlet midlet) {
		this.midlet = midlet;
		
	}

	/**
	 * Creates the instance on the first call only; later calls return the same object and ignore
	 * their midlet argument, so the first midlet passed is the one every parse uses.
	 */
	public static GalleryXmlParser getInstance(GalleryMidlet midlet){
	
		if(instance == null)
			instance = new GalleryXmlParser(midlet);
	
		return instance;
	}
	
	/**
	 * Scans the whole stream for the first updtime start tag at any depth and returns its val
	 * attribute at once, leaving the rest of the stream unread; returns null when no such element
	 * exists or it has no val attribute.
	 */
	public static String readUpdateTime(InputStreamReader stream) throws XmlPullParserException , IOException {
		
	    String updateTime = null;
	    
		KXmlParser parser = new KXmlParser();
		parser.setInput(stream);
				
		// Starting from the current event lets the loop step over START_DOCUMENT before reaching
		// any tag.
		int eventType = parser.getEventType();
	    while (eventType != XmlPullParser.END_DOCUMENT) {
	      switch (eventType) {
	        case XmlPullParser.START_TAG:
	          if (parser.getName().equals(updateTimeTag)) {
	        	updateTime = parser.getAttributeValue(null, valTag);
	        	return updateTime;
	          }
	          break;
	      }
	      eventType = parser.next();
	    }		
	    return updateTime;
	}
	
	/**
	 * Must be called with the parser on a p or img start tag: the first iteration reads that
	 * current event, builds the item from its attributes, and later events fill in text until the
	 * first closing p or img returns the item. Only text paragraphs collect text. Example: <p
	 * style="italic" align="center">Hi</p> yields a type 0 item with alignment 1, style 2 and text
	 * "Hi". If the document ends first, whatever item was built so far, or null, is returned.
	 */
	private MenuItem parseContentElement(KXmlParser parser) throws XmlPullParserException, IOException {
			
	    int eventType = parser.getEventType();
	    boolean readText = false;
	    MenuItem item = null;
	    
	    while (eventType != XmlPullParser.END_DOCUMENT) {
	      switch (eventType) {
	        case XmlPullParser.START_TAG:
	          if (parser.getName().equals(paragraphTag)) {
	          	String style  = "regular";             	
				String align  = "left"; 
				String action = null;
				String action_type = null;
				
				try {
					action = parser.getAttributeValue(null, actionTag);
					action_type = parser.getAttributeValue(null, actionTypeTag);
		          	// Check for the old tags
					if(action_type == null && action != null) {
						if(action.startsWith("call")) {
							action_type = "call";
							action = action.substring(action.indexOf(':') + 1);
						} else if(action.startsWith("sms")) {
							action_type = "sms";
							action = action.substring(action.indexOf(':') + 1);
							String to = action.substring(0,action.indexOf('@'));
							String id = action.substring(action.indexOf('@') + 1);
							action = to+":"+id;
						} else
							action_type = "browser";
					}
					// These overwrite the "regular" and "left" defaults with the attribute values,
					// which may be null; parseFontStyle and parseAlignment map null to 1 and 0. An
					// exception earlier in this block skips these reads, so the defaults are kept.
					style = parser.getAttributeValue(null, styleTag);
					align = parser.getAttributeValue(null, alignTag);
				} catch(Exception e) {
					
				}
				
				// The text-paragraph constructor takes the type, action, action type, alignment
				// code and font style code.
				try {
					// type 0: text paragraph
					item = new MenuItem(
							0,
							action,
							action_type, 							
							parseAlignment(align),
							parseFontStyle(style));
					readText = true;
				} catch(Exception e) {
					
				}
				
	    	  } else if(parser.getName().equals(imageElementTag)) {
	          	// The image location comes from src, with id used when src is absent.
	          	String link = parser.getAttributeValue(null, srcTag);
	          	if(link == null) {
	          		try { 
	          			link = parser.getAttributeValue(null, idTag);
	          		} catch(Exception e) {
	          			
	          		}
	          	}
	          	String action = parser.getAttributeValue(null, actionTag);
	          	String action_type = parser.getAttributeValue(null, actionTypeTag);
	          	String align  = parser.getAttributeValue(null, alignTag); 

	          	// type 1: image
	          	item = new MenuItem(
						1,
						link,
						action,						
						action_type,
						parseAlignment(align));
	          	// Text events inside an img element are ignored.
	          	readText = false;
	          }
	          break;
	        case XmlPullParser.TEXT:
	          try {
	        	  	// Each text event replaces the item's text and rewraps it, so when a
	        	  	// paragraph's text is split into several text events only the last one is
	        	  	// kept.
	        	  	if(readText) {
	        	  		String txt = parser.getText();
	        	  		if(txt != null)
	        	  			txt = txt.trim();
	        	  		item.text = txt;
	        	  		item.wrapText();
	        	  	}
	          } catch(Exception e) {
	        	  break;
	          }
	          break;
	        case XmlPullParser.END_TAG:
	          // Either closing tag ends the call, so the caller's next parser.next() moves past
	          // this element.
	          if (parser.getName().equals(paragraphTag) || 
	        		  parser.getName().equals(imageElementTag))
	        	  return item;
	          break;
	 
	      }
	      
	      eventType = parser.next();
	    }
	    
	    return item;
	}
	
	/**
	 * Expects the first element of the stream to be item; any other first element throws "Item not
	 * found". A failure while reading the item is caught and returns null instead.
	 */
	public final ContentItem parseItem(InputStream stream) throws XmlPullParserException, IOException {
		
		KXmlParser parser = new KXmlParser();
		parser.setInput(stream, "UTF-8");
		int eventType = -1;
		// Avoid the headers
		do {
			eventType = parser.next();
		} while(eventType != XmlPullParser.START_TAG);
		
	  	ContentItem item = null;
	  	if(eventType == XmlPullParser.START_TAG && parser.getName().equals(itemTag)) {
	  		Vector childs = new Vector();
	  		try {
	  			item = parseItemElement(parser);
	  		} catch(Exception e) {
	  			
	  		}
	  		return item;
	  	}
	  	throw new XmlPullParserException("Item not found");
	}
	
	/**
	 * Walks events from the current position until the closing item tag. An item start tag creates
	 * a ListItem from its attributes, with id and title trimmed; each p or img start tag is parsed
	 * by parseContentElement and its result collected, in document order. After the loop the
	 * collected content is attached with setItems. Returns null when no item start tag is met
	 * before the end of the document, which is how parseItemList notices the last item has been
	 * read.
	 */
	private ContentItem parseItemElement(KXmlParser parser) throws XmlPullParserException, IOException {
		
		int eventType = parser.getEventType();
		
		Vector items = new Vector();
		
		ContentItem resultItem = null;
		
		parseLoop:
		while (eventType != XmlPullParser.END_DOCUMENT) {
			
	      	switch (eventType) {
	      
	        case XmlPullParser.START_TAG:	           
	          if (parser.getName().equals(itemTag)) {
	        	try {
	        		String id = parser.getAttributeValue(null, GalleryXmlParser.idTag);
	        		String icon = parser.getAttributeValue(null, iconTag);
	        		String title = parser.getAttributeValue(null, titleTag);
	        		String description = parser.getAttributeValue(null, descriptionTag);
	        		// The mimetype attribute is read but its value is not kept.
	        		parser.getAttributeValue(null, mimeTypeTag);
	        		String action = parser.getAttributeValue(null, actionTag);
	        		String parentid = parser.getAttributeValue(null, folderIdTag);
	        		
	              	try {
		              	if(null != id)
		              		id = id.trim();
		              	if(null != title)
		              		title = title.trim();	
	        			// The ListItem constructor takes id, title, description and icon; if it
	        			// throws, resultItem stays null and the next assignment throws into the
	        			// outer catch, so action and folder id are not set.
	        			resultItem = new ListItem(id, title, description, icon);
	              	} catch(Exception e) {
	              		
	              	}
	              	if(action != null) resultItem.action  = action;
	              	// The folderid attribute becomes parentId, which parseFolderContents uses to
	              	// place the item under a folder.
	              	if(parentid != null) resultItem.parentId = parentid;
	        	} catch (Exception e) {
	        		
	        	}
	        	
	          } else if(parser.getName().equals(paragraphTag) || parser.getName().equals(imageElementTag)) {
	        	  
        	  try {
	        	  // parseContentElement consumes the whole p or img element, so its text never
	        	  // reaches this loop; a null result is still added to the content list.
	        	  items.addElement(parseContentElement(parser));
        	  } catch(Exception e) {
        		  
        	  }	        	
	          }
	          break;
	 
	        case XmlPullParser.END_TAG:
	          if (parser.getName().equals(itemTag))
	        	  break parseLoop;
	          break;
	 
	      }
	      eventType = parser.next();
	    }
	    
	    // Collected content is attached only when an item start tag was seen; without one it is
	    // discarded.
	    if(resultItem != null) {
	    	try {
	    		resultItem.setItems(items);
	    	} catch(Exception e) {
	    		
	    	}
	    }
    
	    return resultItem;
	}
	
	/**
	 * Expects the first element to be alert, otherwise throws. Each p or img inside is parsed by
	 * parseContentElement and added in document order; the vector is returned at the closing alert
	 * tag, or at the end of the document if that tag never comes.
	 */
	public final Vector parseAlerts(InputStream stream) throws XmlPullParserException, IOException {
		
		KXmlParser parser = new KXmlParser();
		Vector v = null;
		parser.setInput(stream, "UTF-8");
		int eventType = -1;
		// Avoid the headers
		do {
			eventType = parser.next();
		} while(eventType != XmlPullParser.START_TAG);
				
	  	if(eventType == XmlPullParser.START_TAG && parser.getName().equals(alertTag)) {
	  		v = new Vector();
	  		MenuItem item = null;
	  		// Re-reading the current event starts the loop on the alert start tag itself, which
	  		// matches neither branch and is just stepped over.
	  		eventType = parser.getEventType();
	  		while (eventType != XmlPullParser.END_DOCUMENT) {
	  		
	  	      	switch (eventType) {
	  	      
	  	        case XmlPullParser.START_TAG:                  
	  	          if(parser.getName().equals(paragraphTag) || parser.getName().equals(imageElementTag)) {
	  	        	  try {
	  	        		  item = parseContentElement(parser);
	  	        	  } catch(Exception e) {
	  	        		  
	  	        	  }
	  	          v.addElement(item);
	  	          }
	  	          break;
	  	 
	  	        case XmlPullParser.END_TAG:
	  	          if (parser.getName().equals(alertTag)) {
	  	        	  return v;
	  	          }
	  	          break;
	  	
	  	      }
	  	      eventType = parser.next();
	  	    }
	  		return v;
	  	}
	  	throw new XmlPullParserException("No tags found inside the alert!");
	}	
	
	/**
	 * Maps a style attribute to a font style code: trimmed "italic" gives 2, "bold" gives 0, any
	 * other value gives 1, and null throws inside and falls back to 1.
	 */
	private static int parseFontStyle(String s) {
		try {
			if(s.trim().equals("italic"))
				return 2;
			else if(s.equals("bold"))
				return 0;
			else
				return 1;
		} catch(Exception e) { return 1; }
	}
	
	/**
	 * Maps an align attribute to an alignment code: "right" gives 2, "center" gives 1, anything
	 * else 0; null throws inside and falls back to 0. Both comparisons trim the value, so " right
	 * " also gives 2.
	 */
	private static int parseAlignment(String s) {
		try {
			if(s.trim().equals("right"))
				return 2;
			else
				if(s.trim().equals("center"))
					return 1;
				else
				return 0;
		} catch(Exception e) { return 0; }
	}
	
	
	/**
	 * Reads the exp attribute of the first element when that element is items. Returns -1 when the
	 * first element is something else, the attribute is missing or the value is not a valid long;
	 * unlike the list parsers it does not throw on a wrong first element.
	 */
	public static long readExpiry(InputStreamReader stream) throws XmlPullParserException , IOException {
		
		KXmlParser parser = new KXmlParser();
		parser.setInput(stream);		
		long expiry;		
		int eventType = -1;

		do {
			eventType = parser.next();
		} while(eventType != XmlPullParser.START_TAG);
		
		if(eventType == XmlPullParser.START_TAG && parser.getName().equals(itemsTag)) {
			String expiryStr = parser.getAttributeValue(null, expTag);
			try {
				expiry = ((null != expiryStr) ? (Long.parseLong(expiryStr)) : (-1));
			} catch(Exception e) {
				expiry = -1;
			}
			return expiry;
		}
		
		return -1;
	}

	
	/**
	 * Expects items as the first element, then calls parseItemElement repeatedly; each call
	 * consumes events up to one closing item tag, and the following next() steps past it. Non-null
	 * items are appended in document order, and the vector is returned once the end of the
	 * document is reached.
	 */
	public final Vector parseItemList(InputStream stream) throws XmlPullParserException, IOException {
		
		KXmlParser parser = new KXmlParser();
		parser.setInput(stream, "UTF-8");
		int eventType = -1;
		
		// Avoid the headers
		do {
			eventType = parser.next();
		} while(eventType != XmlPullParser.START_TAG);
				
		  	Vector items = null;
		  	ContentItem item = null;
		  	if(eventType == XmlPullParser.START_TAG && parser.getName().equals(itemsTag)) {       
		  	    items = new Vector();
		  	    eventType = parser.getEventType();
		  	    while (eventType != XmlPullParser.END_DOCUMENT) {

		  	    	item = parseItemElement(parser);
		  	    	if(item != null)
		  	    		items.addElement(item);
		  	    	eventType = parser.next();
		  	    }
		  	    return items;
		  	}
		  	throw new XmlPullParserException("Item not found");
	}
	
	/**
	 * Expects items as the first element. Self-closing folder elements define folders; each item
	 * is parsed by parseItemElement and either added as a child of every earlier folder whose id
	 * equals its parentId or kept as a top-level entry. Example: <folder id="f1"/><item id="a"
	 * folderid="f1"/><item id="b"/> returns [f1 with child a, b]. An item whose parentId matches
	 * no folder declared before it is not added anywhere.
	 */
	public final Vector parseFolderContents(InputStream stream) throws XmlPullParserException, IOException {
		
		KXmlParser parser = new KXmlParser();
		parser.setInput(stream, "UTF-8");
		int eventType = -1;	
		
		// Avoid the headers
		do {
			eventType = parser.next();
		} while(eventType != XmlPullParser.START_TAG);
		
		  	Vector items = null;
		  	Vector folders = null;
		  	ContentItem item = null;
		  	FolderItem folder = null;
		  	if(eventType == XmlPullParser.START_TAG && parser.getName().equals(itemsTag)) {       
		  	    items = new Vector();
		  	    folders = new Vector();
		  	    eventType = parser.getEventType();
		  	    while (eventType != XmlPullParser.END_DOCUMENT) {
		  	      switch (eventType) {
		  	        case XmlPullParser.START_TAG:
		  	          if (parser.getName().equals(itemTag)) {
		  	        	item = parseItemElement(parser);
		  	        	if(item != null) {
		  	        		// Only folders already collected are searched, so a folder must appear
		  	        		// before the items that refer to it.
		  	        		if(item.parentId != null) {
		  	        			// Its a folder child
		  	        			for(Enumeration e = folders.elements();e.hasMoreElements();) {
		  	        				folder = (FolderItem)e.nextElement();
		  	        				if(folder.id.equals(item.parentId))
		  	        					folder.addChild(item);
		  	        			}
		  	        		} else
		  	        			items.addElement(item);
		  	        	}
		  	          }
		  	          else if (parser.getName().equals(folderTag) && parser.isEmptyElementTag())  {
		  	        	String id = parser.getAttributeValue(null, idTag);
		  	        	String name = parser.getAttributeValue(null, nameTag);
		  	        	String icon = parser.getAttributeValue(null, iconTag);
		  	        	// The folder's name is passed as the second argument, with null
		  	        	// description and the fixed layout string "DGLRR".
		  	        	folders.addElement(new FolderItem(id, name, null, icon, null, "DGLRR"));
		  	          }
		  	          break;
		  	      }
		  	      eventType = parser.next();
		  	    }
		  	    // Now add all folders at front
		  	    if(folders.size() > 0){
		  	    	Vector temp = items;
		  	    	items = folders;
		  	    	for(Enumeration e = temp.elements();e.hasMoreElements();) {
		  	    		items.addElement(e.nextElement());
		  	    	}
		  	    }
		  	    return items;
		  	}
		  	throw new XmlPullParserException("Item not found");
	}
	
	/**
	 * Scans for the first ad start tag at any depth and hands the parser, positioned on that tag,
	 * to parseAdItem. Any exception, including one from reading the stream, is caught and makes
	 * the method return null.
	 */
	public final ListItem readAdItem(InputStreamReader stream) throws XmlPullParserException {
		
		ListItem item = null;
		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(stream);
			int eventType = -1;
			// The current event is checked before advancing, so the loop stops with the parser
			// still on the ad start tag rather than past it.
			do {			  
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals(GalleryXmlParser.adTag))
						break;
				}
				eventType = parser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
			
			item = parseAdItem(parser);
			
		} catch(Exception e) {
			
		}	
		return item;
	}
	
	/**
	 * Collects the content of one ad element: the ad start tag creates a ListItem that holds only
	 * the id and restarts the content list, and each p or img is parsed by parseContentElement and
	 * appended. Parsing stops at the closing ad tag and the list is attached with setItems. With
	 * no ad start tag, item stays null, setItems throws into its catch and null is returned.
	 */
	private ListItem parseAdItem(KXmlParser parser) {

		ListItem item = null;
		Vector v = new Vector();

		try {
			int eventType = parser.getEventType();

			parseLoop:
			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {

				case XmlPullParser.START_TAG:
					if (parser.getName().equals(adTag)) {
						v = new Vector();
						try {
							String id = parser.getAttributeValue(null, idTag);
							item = new ListItem(id, null, null, null);
						} catch (Exception e) {

						}
					} else if (parser.getName().equals(paragraphTag)
							|| parser.getName().equals(imageElementTag)) {
						try {
							v.addElement(parseContentElement(parser));
						} catch (Exception e) {

						}
					}
					break;

				case XmlPullParser.END_TAG:
					if (parser.getName().equals(adTag)) {
						break parseLoop;
					}
					break;
				}
				eventType = parser.next();
			}

			try {
				item.setItems(v);
			} catch (Exception e) {

			}
		} catch (Exception e) {

		}
		return item;
	}
	
	/**
	 * Expects ticker as the first element, then reads to the end of the document. Text inside
	 * fgcolor, bgcolor, interval and text children is captured by the flags below, and a
	 * newversion element supplies url, version and forced attributes. The result joins the values
	 * with '~' and, when url and version are both present, adds "url|version|forced". Example: fg
	 * "FFFFFF", bg "000000", interval "5", text "Hi" gives "FFFFFF~000000~5~Hi", and with url "u",
	 * version "2" and forced "n" it gives "FFFFFF~000000~5~Hi~u|2|n".
	 */
	public static String readTickerText(InputStreamReader stream) throws XmlPullParserException, IOException {
		
		KXmlParser parser = new KXmlParser();
		parser.setInput(stream);		
		int eventType = -1;

		do {
			eventType = parser.next();
		} while(eventType != XmlPullParser.START_TAG);
		
		String result = null;
				
		if(eventType == XmlPullParser.START_TAG && parser.getName().equals(tickerTag)) {
	        	  
	        	  eventType = parser.getEventType();
	        	  
	        	  // Each flag is set by its start tag and cleared by its end tag so that only text
	        	  // directly inside that child is assigned to its value.
	        	  boolean parseBgColor = false;
	        	  boolean parseFgColor = false;
	        	  boolean parseInterval = false;
	        	  boolean parseText = false;
	        	  
	        	  // Missing children leave empty strings, which still produce their '~' separators
	        	  // in the result.
	        	  String bgColor 	= "";
	        	  String fgColor 	= "";
	        	  String interval 	= "";
	        	  String text 		= "";
	        	  String url 	= null;
	        	  String version 	= null;
	        	  String forced	= "y";
	        	  
	        	  while (eventType != XmlPullParser.END_DOCUMENT) {
	      	    		  switch (eventType) {
	 
	      	    		  	case XmlPullParser.START_TAG:
	      	    		  		if (parser.getName().equals(fgColorTag)) {
	      	    		  			parseFgColor = true;
	      	    		  		} else if (parser.getName().equals(bgColorTag)) {
	      	    		  			parseBgColor = true;
	      	    		  		} else if (parser.getName().equals(intervalTag)) {
	      	    		  			parseInterval = true;
	      	    		  		} else if (parser.getName().equals(textTag)) {
	      	      		          	parseText = true;
	      	    		  		}
	      	    		  		else if (parser.getName().equals("newversion")) {
	      	    		  			url = parser.getAttributeValue(null, urlTag);
	      	    		  			version = parser.getAttributeValue(null, versionTag);
	      	    		  			// The forced value replaces the "y" default whenever a
	      	    		  			// newversion element is present, even when that element has no
	      	    		  			// forced attribute.
	      	    		  			forced = parser.getAttributeValue(null, "forced");
	      	    		  		}
	      	    		  		break;
	      	      		          
	      	    		  	case XmlPullParser.END_TAG:
	      	    		  		if (parser.getName().equals(fgColorTag)) {
	      	    		  			parseFgColor = false;
	      	    		  		} else if (parser.getName().equals(bgColorTag)) {
	      	    		  			parseBgColor = false;
	      	    		  		} else if (parser.getName().equals(intervalTag)) {
	      	    		  			parseInterval = false;
	      	    		  		} else if (parser.getName().equals(textTag)) {
	      	      		          	parseText = false;
	      	    		  		}
	      	    		  		break;
	      	    		  	// Text is taken as it is, without trimming, and a later text event
	      	    		  	// inside the same child replaces an earlier one.
	      	    		  	case XmlPullParser.TEXT:
	      	    		  		if(parseFgColor) {
	      	    		  			fgColor = parser.getText();
	      	    		  		}
	      	    		  		else if(parseBgColor) {
	      	    		  			bgColor = parser.getText();
	      	    		  		}
	      	    		  		else if( parseInterval) {
	      	    		  			interval = parser.getText();
	      	    		  		}
	      	    		  		else if( parseText) {
	      	    		  			text = parser.getText();
	      	    		  		}
	      	    		  		break;
	      	    		  }
	      	    		  eventType = parser.next();
	        	  }
	        
	        	  if(url != null && version != null)
	        		  result = fgColor + '~' + bgColor + '~' + interval + '~' + text + '~' + url + "|" + version + "|" + forced;
	        	  else
	        		  result = fgColor + '~' + bgColor + '~' + interval + '~' + text;
	        	  return result;
		}
		throw new XmlPullParserException("Item not found");
	}
	
	/**
	 * Builds the folder tree below a root element, which must be the first element or "Root not
	 * found" is thrown. A stack holds the chain of open folders with the root at the bottom: a
	 * folder with content is pushed and, at its end tag, popped and added to the folder below it;
	 * a self-closing folder is added straight to the folder on top. Search folders become
	 * KeyValueList children instead. Inside a splash element, image, sound, headimg, bgimg and css
	 * ids are passed to the midlet's update methods. The returned root holds the whole tree.
	 */
	public final FolderItem parseRootFolder(InputStreamReader stream) throws XmlPullParserException, IOException {
		
		KXmlParser parser = new KXmlParser();
		parser.setInput(stream);
		int eventType = -1;
		
		boolean inSplash = false;
		
		String sfoldername = null, sfoldericon = null,
		shint = null, slayout = null, sdescription = null, sid = null;
		
		// Set when a folder was already attached at its start tag, so the end tag that follows it
		// does not pop the stack again; it is cleared at every closing folder tag.
		boolean bsearchspecialhandling = false;
		
		// Avoid the headers
		do {
			eventType = parser.next();
		} while(eventType != XmlPullParser.START_TAG);
		
		Stack stack = new Stack();
		
		FolderItem tempItem = null, item = null, theRootItem = null;
		if(eventType == XmlPullParser.START_TAG && parser.getName().equals(rootTag)) {       
	    	  
	    	  sid = parser.getAttributeValue(null, GalleryXmlParser.idTag);
		      sfoldername = parser.getAttributeValue(null, nameTag);
	    	  
	    	  // A root without id or name falls back to the fixed strings "T1" and "NGROOT".
	    	  if(sid == null) sid = "T1";
		      if(sfoldername == null) sfoldername = "NGROOT";
		      
		      theRootItem = new FolderItem(sid, sfoldername, sfoldername, 
		    		  null, null, "DGLRR");
		      stack.push(theRootItem);
	    	  
	    	  // The loop starts on the root start tag, which matches no branch, so the root is
	    	  // never pushed twice.
	    	  eventType = parser.getEventType();
	    	  
	    	  while (eventType != XmlPullParser.END_DOCUMENT) {
	    	  
	    		  item = null;
	    		  
	  	      	switch (eventType) {
	  	      
	  	        case XmlPullParser.START_TAG:
	  		          if (parser.getName().equals(folderTag)) {
	  		        	  // Resetting the attribute values keeps one folder from inheriting values
	  		        	  // from the previous folder when a read fails.
	  		        	  sid			= null;
	  		        	  sfoldername 	= null;
	  		        	  sfoldericon 	= null;
	  		        	  shint			= null;
	  		        	  slayout		= null;
	  		        	  sdescription 	= null;
	  		        	  
	  		        	  try {
		  	        	  sid = parser.getAttributeValue(null, idTag);
		  				  sfoldername = parser.getAttributeValue(null, nameTag);
		  			      sfoldericon = parser.getAttributeValue(null, iconTag);
		  			      shint = parser.getAttributeValue(null, actionTag);
		  			      slayout = parser.getAttributeValue(null, "layout");
		  			      sdescription = parser.getAttributeValue(null, descriptionTag);
	  		        	  } catch (Exception e) {
	  		        		 
	  		        	  }
		  					  		        	  
		  			      // A search hint lists key:value pairs after '*', separated by '|'.
		  			      // Example: "search*type:img|sort:new" adds the pairs type=img and
		  			      // sort=new to a KeyValueList, which becomes a child of the folder on top
		  			      // of the stack.
		  			      if(shint != null && shint.startsWith("search")) {
		  			    	  // Its a search: the key/value pairs follow the '*' as key:value|key:value
		  			    	  String strings = null;
		  			    	  int index1 = 0;
		  			    	  
		  			    	  boolean searchhandler = false;
		  			    	  
		  			    	  try {
		  			    		  index1 = shint.indexOf("*");	
		  			        	  // index1 < length - 1 holds when at least one character follows
		  			        	  // the '*', so a hint ending in '*' builds no KeyValueList.
		  			        	  if(index1 < shint.length() - 1) {
		  			        		searchhandler = true;
		  			        	  }
		  			    	  } catch(Exception e) {
		  			    		  searchhandler = false;
		  			    	  }
		  			    	  
		  			    	  if(searchhandler) {
		  			    		  KeyValueList kvl = new KeyValueList(sid, sfoldername, sdescription, 
		  	  			      			sfoldericon, 
		  	  			      			slayout);
		  			    		  strings = shint.substring(shint.indexOf("*") + 1);
		  			    		  int i = 0;
		  			    		  // Each pass takes the text up to the next '|' as one pair; the
		  			    		  // last pair, with no '|' after it, ends the loop after the list
		  			    		  // is attached.
		  			    		  while(true) {
		  			    			  String sub = null;
		  			    			  if(strings.indexOf("|", i) == -1) {
		  			    				  sub = strings.substring(i);
		  			    				  kvl.addItem(sub.substring(0,sub.indexOf(":")), sub.substring(sub.indexOf(":") + 1));
		  			    				  // Popping, adding and pushing back attaches the child to
		  			    				  // the folder on top while leaving the stack depth
		  			    				  // unchanged.
		  			    				  tempItem = (FolderItem)stack.pop();
		  			    				  tempItem.addChild(kvl);
		  			    				  stack.push(tempItem);
		  			    				  break;
		  			    			  } else {
		  			    				  sub = strings.substring(i,strings.indexOf("|", i));
		  			    				  kvl.addItem(sub.substring(0,sub.indexOf(":")), sub.substring(sub.indexOf(":") + 1));
		  			    				  i = strings.indexOf("|", i) + 1;
		  			    				  
		  			    			  }
		  			    		  }
		  			    	  }
		  			    	 // A search folder is never pushed, so its end tag must not pop the
		  			    	 // stack; the flag is set for both the KeyValueList case and the case
		  			    	 // where none was built.
		  			    	 bsearchspecialhandling = true;
		  				} else if(shint != null && !shint.startsWith("search")) {
		  					// A folder whose action does not start with "search" keeps the action
		  					// text on the item.
		  					item = new FolderItem(sid, sfoldername, sdescription, sfoldericon, null, slayout);
				  	        item.action = shint;
				  	      
				  	        // A folder with content stays open on the stack until its end tag; a
				  	        // self-closing one is attached now and flagged, because the parser
				  	        // still reports an end tag for it.
				  	        if(!parser.isEmptyElementTag()) {
				  	        	stack.push(item);
				  	        } else {
				  	        	tempItem = (FolderItem)stack.pop();
				  	        	tempItem.addChild(item);
				  	        	stack.push(tempItem);
				  	        	bsearchspecialhandling = true;
				  	        }
		  			      } else {
		  			    	    item = new FolderItem(sid, sfoldername, sdescription, 
		  			      			sfoldericon, 
		  			      			null, slayout);
			  	        
				  	        if(!parser.isEmptyElementTag()) {
				  	        	stack.push(item);
				  	        } else {
				  	        	tempItem = (FolderItem)stack.pop();
				  	        	tempItem.addChild(item);
				  	        	stack.push(tempItem);
				  	        	bsearchspecialhandling = true;
				  	        }
		  			      }
	  		        	  
	  	          } else if(parser.getName().equals(searchTag)) {
	  	        	  
	  	          } else if(parser.getName().equals(splashTag)) {
	  	        	// Splash resource elements are handled only between splash start and end tags;
	  	        	// the same elements elsewhere are ignored.
	  	        	inSplash = true;
	  	          } else if(parser.getName().equals(imageTag)) {
	  	        	if(inSplash) {
	  	        		String path = parser.getAttributeValue(null, idTag);
	  	        		midlet.updateSplashImage(path);	  	        		
	  	        	}
	  	          } else if(parser.getName().equals(soundTag)) {
		  	        if(inSplash) {
		  	        	String path = parser.getAttributeValue(null, idTag);	  	 
		  	        	midlet.updateSplashSound(path);
		  	        }
		  	      } else if(parser.getName().equals(headImageTag)) {
			  	    if(inSplash) {
			  	    	String path = parser.getAttributeValue(null, idTag);
			  	    	midlet.updateHeaderImage(path);
		  	          } 
		  	      } else if(parser.getName().equals(bgImageTag)) {
			  	    if(inSplash) {
			  	    	String path = parser.getAttributeValue(null, idTag);
			  	    	midlet.updateBackgroundImage(path);
		  	          }		  	        	  
		  	      } else if(parser.getName().equals(cssTag)) {
			  	    if(inSplash) {
			  	    	String path = parser.getAttributeValue(null, idTag);
			  	    	midlet.updateStyles(path);
		  	          } 
		  	      } 
	  	          break;
	  	 
	  	        case XmlPullParser.END_TAG:
	  	          if (parser.getName().equals(folderTag)) {
	  	        	// For a folder that was pushed, popping twice gives the folder and then its
	  	        	// parent; the folder is added to the parent and the parent is pushed back as
	  	        	// the top.
	  	        	if(!bsearchspecialhandling) {
		  	        	item = (FolderItem)stack.pop();
		  	        	tempItem = (FolderItem)stack.pop();
		  	        	tempItem.addChild(item);
		  					    		
		  	        	stack.push(tempItem);
	  	        	}
	  	        	bsearchspecialhandling = false;
	  	        	
	  	          } else if (parser.getName().equals(searchTag)) {
	  	        	  
	  	          } else if (parser.getName().equals(splashTag)) {
	  	        	inSplash = false;
	  	          }
	  	          break;
	  	 
	  	      }	      
	  	      eventType = parser.next();
	  	    }
	  	  
		  	// The stack is no longer needed once the document ends; the root object remains
		  	// reachable through theRootItem.
		  	stack.removeAllElements();
		  	return theRootItem;
		}
		throw new XmlPullParserException("Root not found");
	}	
		
	/**
	 * Returns an image for a link, or null. A link already in the cache is returned from there. A
	 * link starting with "/" is loaded as an application resource; any other link is looked up as
	 * raw bytes first in the icon record store and then in the overflow store and decoded. Failed
	 * loads return null and are not cached, so they are tried again on the next call; successful
	 * loads are cached only when the cache flag is true.
	 */
	public static Image loadImage(String link, boolean cache) {
		
		Image image = null;
		if(null == link)
			return null;
		
		if(imageCache == null)
			imageCache = new Hashtable();
		
		if(imageCache.containsKey(link)) {
			try {
				image = (Image)imageCache.get(link);
				return image;
			} catch (Exception e) {
				
			}
		}
						
		if(link.startsWith("/")) {
			image = (Image)imageCache.get(link);
			if(null != image)
				return image;
			
			try {
				image = Image.createImage(link);
			} catch (Exception e) {
				
			}
		} else {
		
			// Both record store caches come from StoreManager; the primary icon store is checked
			// before the overflow store.
			RecordStoreCache iconDb = StoreManager.getIconDb();
			RecordStoreCache overflowIconDb = StoreManager.getOverflowIconDb();
			
			if(iconDb.contains(link)) {
					byte[] data = iconDb.get(link);
					try {
						image = Image.createImage(data, 0, data.length);
					} catch (Exception e) {
							image = null;
							
						}
					} else if(overflowIconDb.contains(link)) {
							byte[] data = overflowIconDb.get(link);
							try {
								image = Image.createImage(data, 0, data.length);
							} catch (Exception e) {
								image = null;
								
							}
					}
		}
		if(cache && null != image)
			imageCache.put(link, image);
		return image;
	}
	
	/**
	 * Computes where each display line ends for text drawn with Font f within maxLineWidth pixels.
	 * Returns a Vector of Integer offsets into the trimmed text; each marks the end of one line
	 * and the last is the text length. Words end at space, newline, carriage return or '>'; a word
	 * ending in "<br/" followed by '>' forces a break, and a word wider than the line is split by
	 * characters. Example: "aa bb" where only "aa " fits gives [3, 5], the lines "aa " and "bb".
	 */
	public static Vector wrapText(String text, int maxLineWidth, Font f) {
		if(text != null)
			text = text.trim();
		Vector lines = new Vector();
		int i = 0;
		// word holds the characters of the word being read and line the text already placed on the
		// current line; both are measured with f.stringWidth.
		StringBuffer word = new StringBuffer();
		StringBuffer line = new StringBuffer();
		while(i < text.length()) {
			try {
				while(i < text.length() && 
						text.charAt(i) != ' ' && 
						text.charAt(i) != '\n' && 
						text.charAt(i) != '\r' &&
						text.charAt(i) != '>') 
				{
					word.append(text.charAt(i));
					i++;
				}					
				
				// End of text reached while reading the last word: if it does not fit on the
				// current line, the line before it ends at the word's start offset, and the word
				// is split by characters if it is wider than a whole line.
				if(i >= text.length()) {
					// Test the current line + word
					if(f.stringWidth(line.toString() + word.toString()) > maxLineWidth) {
						// Now the prev line status
						if(i-word.length() > 0)
							lines.addElement(
									new Integer(i-word.length()));
						// Now current word status, character wrap
						if(f.stringWidth(word.toString()) > maxLineWidth) {
							line.delete(0, line.length());
							String wordStr = word.toString();
							for(int charIndex = 0;charIndex<wordStr.length();charIndex++) {
								line.append(wordStr.charAt(charIndex));
								if(f.stringWidth(line.toString()) > maxLineWidth) {
									// Stepping the index back one marks the break before the
									// character that made the line too wide.
									charIndex = charIndex - 1;
									lines.addElement(
											new Integer(i-word.length()+charIndex));
									line.delete(0, line.length());
								}
							}	
						}
					}
							
					// Now last line
					lines.addElement(new Integer(text.length()));
					// The final offset is the full text length; continue then ends the outer loop
					// because i has reached the end.
					continue;
				}
				else {
					// A space ends the word; i is advanced past it before the fit test, so the
					// start of the word is at i - word.length() - 1.
					if(text.charAt(i) == ' ') {
						i++;
						// Check if the current line + word can have word added
						if(f.stringWidth(line.toString() + word.toString()) > maxLineWidth 
								|| i >= text.length()) 
						{
							// The previous line ends where the current word starts; the offset is
							// added only when it is above 0, so a word at the very start adds no
							// empty line.
							if(i-word.length()-1 > 0)
								lines.addElement(new Integer(i-word.length()-1));
							
							line.delete(0, line.length());
							
							// Now current word status
							if(f.stringWidth(word.toString()) < maxLineWidth) {
								line.append(word.toString());
								line.append(" ");
								word.delete(0, word.length());
								continue;
							} else {
									// character wrap
								String wordStr = word.toString();
								for(int charIndex = 0;charIndex<wordStr.length();charIndex++) {
									line.append(wordStr.charAt(charIndex));
									if(f.stringWidth(line.toString()) > maxLineWidth) {
										charIndex = charIndex - 1;
										lines.addElement(
												new Integer(i-word.length()-1+charIndex));
										line.delete(0, line.length());
									}
								}
								if(line.length() > 0)
									line.append(" ");
								word.delete(0, word.length());
								continue;				
							}
						} else {
							// The word fits, so it and a space are added to the current line
							// without recording a break.
							line.append(word.toString());
							line.append(" ");
							word.delete(0, word.length());
							continue;
						}						
					} else {
						// A newline or carriage return always ends the current line, at offset i
						// just past the line-break character.
						if(text.charAt(i) == '\n' || text.charAt(i) == '\r') {
							i++;
							// Check if the current line + word can have word added
							if(f.stringWidth(line.toString() + word.toString()) 
									> maxLineWidth) {
								if(i-word.length()-1 > 0)
									lines.addElement(new Integer(i-word.length()-1));
								
								line.delete(0, line.length());
								
								// Now current word status
								if(f.stringWidth(word.toString()) < maxLineWidth) {
									lines.addElement(new Integer(i));
									word.delete(0, word.length());
									continue;
								} else {
									// character wrap
									String wordStr = word.toString();
									// In this split the loop stops before the last character of
									// the word, and any remainder is closed with a break at i.
									for(int charIndex = 0;charIndex<wordStr.length()-1;charIndex++) {
										line.append(wordStr.charAt(charIndex));
										if(f.stringWidth(line.toString()) > maxLineWidth) {
											charIndex = charIndex - 1;
											lines.addElement(
													new Integer(i-word.length()-1+charIndex));
											line.delete(0, line.length());
										}
									}
									if(line.length() > 0) {
										lines.addElement(new Integer(i)); 
										line.delete(0, line.length());
									}
									word.delete(0, word.length());
									continue;				
								}
							} else {
								// The word fits before the line break, so only the break at i is
								// recorded and both buffers start empty.
								lines.addElement(new Integer(i));
								line.delete(0, line.length());
								word.delete(0, word.length());
								continue;		
							}						
						}
						else {
							// '<' and '/' are part of a word, so a tag "<br/>" reaches here as a
							// word ending in "<br/"; other '>' characters are skipped and not
							// added to the word, which continues with the characters that follow.
							if(text.charAt(i) == '>') {
								i++;
								// Check if it ends in <br/
								String content = word.toString();
								if(null != content && content.endsWith("<br/")) {
									
									// The four tag characters are removed from the word; offsets
									// below subtract 4 for them and 1 for the '>', so i - 4 - 1 is
									// the position of the '<' where the line ends.
									word = word.delete(word.length() - 4, word.length());
									// Check if the current line + word can have word added
									if(f.stringWidth(line.toString() + word.toString()) 
											> maxLineWidth) {
										if(i-word.length()-1-4 > 0)
											lines.addElement(new Integer(i-word.length()-1-4));
										
										line.delete(0, line.length());
										
										// Now current word status
										if(f.stringWidth(word.toString()) < maxLineWidth) {
											lines.addElement(new Integer(i-4-1));
											word.delete(0, word.length());
											continue;
										} else {
											// character wrap
											String wordStr = word.toString();
											for(int charIndex = 0;charIndex<wordStr.length()-1;charIndex++) {
												line.append(wordStr.charAt(charIndex));
												if(f.stringWidth(line.toString()) > maxLineWidth) {
													charIndex = charIndex - 1;
													lines.addElement(
															new Integer(i-word.length()-1-4+charIndex));
													line.delete(0, line.length());
												}
											}
											if(line.length() > 0) {
												lines.addElement(new Integer(i-4-1));
												line.delete(0, line.length());
											}
											word.delete(0, word.length());
											continue;				
										}
									} else {
										lines.addElement(new Integer(i-4-1));
										line.delete(0, line.length());
										word.delete(0, word.length());
										continue;		
									}
								}								
							} 							
						}
						continue;
					}
				}			
			} catch (Exception e) {
				
			}
		}

		// Requests a garbage collection after the temporary buffers are dropped; this does not
		// change the returned offsets.
		System.gc();
		return lines;		
	}
	
	/**
	 * Applies style settings from a style document to ss. Each recognised element reads font_color
	 * and integer font_size, font_style and font_face and passes them to ss.setFont with a slot
	 * number fixed for that element (listU 1, listL 2, grid 3, menu 4, alert 5, wait 6,
	 * contentdata 7, contenttitle 8, command 9, searchtxtbox 11, searchtitle 12, searchlist 13);
	 * some elements also set extra colours in the same slot. A missing or non-numeric font
	 * attribute makes parseInt throw inside that element's catch, so its setFont and every later
	 * setter in that block are skipped. Unknown elements are ignored.
	 */
	public static void parseStyles(InputStream stream, StyleSettings ss) throws XmlPullParserException, IOException {
		
		KXmlParser parser = new KXmlParser();
		parser.setInput(stream, "UTF-8");
		String color = null;
		// The first element is not checked here, so a style element at any depth is applied.
		int eventType = parser.next();
		
		// An exception that escapes the element blocks, for example from the stream, ends parsing
		// silently; settings already passed to ss stay in place.
		try {
			while (eventType != XmlPullParser.END_DOCUMENT) {			
		    	switch (eventType) {
		      
		        case XmlPullParser.START_TAG:	       
		          String s = parser.getName();
		          if (s.equals(contentDataTag)) {
			          color = parser.getAttributeValue(null, "font_color");
			          try {
			        	  int fontSize  = Integer.parseInt(parser.getAttributeValue(null, "font_size"));
			        	  int fontStyle = Integer.parseInt(parser.getAttributeValue(null, "font_style"));
			        	  int fontFace  = Integer.parseInt(parser.getAttributeValue(null, "font_face"));
			        	  		ss.setFont(
					        	7, 
					        	fontFace,
					        	fontStyle,
					        	fontSize,
					        		color);
			          } catch(Exception e) {
			        	  
			          }
		          } else if(s.equals(contentTitleTag)) {
			          color = parser.getAttributeValue(null, "font_color");
			          try {
			        	  int fontSize  = Integer.parseInt(parser.getAttributeValue(null, "font_size"));
			        	  int fontStyle = Integer.parseInt(parser.getAttributeValue(null, "font_style"));
			        	  int fontFace  = Integer.parseInt(parser.getAttributeValue(null, "font_face"));
			        	  
			        	  ss.setFont(
					        	8, 
					        	fontFace,
					        	fontStyle,
					        	fontSize,
					        		color);
			          } catch(Exception e) {
			        	  
			          }				          
		          } else if(s.equals(scrollbarTag)) {
		        	  // The scrollbar colours are passed, in this order, to skipCaption, skipLabel
		        	  // and skipHint; none of them depends on a font attribute.
		        	  try {
		        		  color = parser.getAttributeValue(null, "scroll_color");
		        		  ss.skipCaption(color);
		        		  color = parser.getAttributeValue(null, "bar_color");
		        		  ss.skipLabel(color);
		        		  color = parser.getAttributeValue(null, "scroll_arrow_color");
		        		  ss.skipHint(color);
		        	  } catch(Exception e) {
		        		  
		        	  }
		          } else if(s.equals(contentPageTag)) {
		        	  // The contentpage colours are passed, in this order, to setLayoutPaddingX,
		        	  // setLayoutWidth and setLayoutPaddingY.
		        	  try {
		        		  color = parser.getAttributeValue(null, "navigation_arrow_color");
		        		  ss.setLayoutPaddingX(color);
		        		  color = parser.getAttributeValue(null, "link_text_color");
		        		  ss.setLayoutWidth(color);
		        		  color = parser.getAttributeValue(null, "link_selection_color");
		        		  ss.setLayoutPaddingY(color);
		        	  } catch(Exception e) {
		        		  
		        	  }
		          } else if(s.equals(listUpperTag)) {
	          			// selcolor is read before the try, but it is applied through skipTitle
	          			// only after setFont and the sel_color background colour for slot 1
	          			// succeed.
	          			color = parser.getAttributeValue(null, "font_color");
	          			String selcolor = parser.getAttributeValue(null, "sel_list_text_color");
				        try {
				        	int fontSize  = Integer.parseInt(parser.getAttributeValue(null, "font_size"));
				        	int fontStyle = Integer.parseInt(parser.getAttributeValue(null, "font_style"));
				        	int fontFace  = Integer.parseInt(parser.getAttributeValue(null, "font_face"));
			        	  
				        	ss.setFont(1,
						        		   fontFace,
						        		   fontStyle,
						        		   fontSize,
						        		   color);
					          color = parser.getAttributeValue(null, "sel_color");
					        	  ss.setBackgroundColor(
					        	1, 
						        	color);
					        	ss.skipTitle(
							        	selcolor);					          
				        } catch(Exception e) {
				        	  
				        }
	          } else if(s.equals(listLowerTag)) {
	          			  color = parser.getAttributeValue(null, "font_color");
				          try {
		        	  int fontSize  = Integer.parseInt(parser.getAttributeValue(null, "font_size"));
		        	  int fontStyle = Integer.parseInt(parser.getAttributeValue(null, "font_style"));
		        	  int fontFace  = Integer.parseInt(parser.getAttributeValue(null, "font_face"));
		        	  ss.setFont(
				        	2, 
				        	fontFace,
				        	fontStyle,
				        	fontSize,
				        		color);
				          } catch(Exception e) {
				        	  
				          }
				        } else if(s.equals(gridTag)) {
				        	 // For grid the font colour is read inside the try; border_color,
				        	 // sel_grid_bg_color and sel_grid_text_color then go to the highlight,
				        	 // outline and background colours of slot 3.
				        	 try {
				        	  	color = parser.getAttributeValue(null, "font_color");
				        	  	int fontSize  = Integer.parseInt(parser.getAttributeValue(null, "font_size"));
				        	  	int fontStyle = Integer.parseInt(parser.getAttributeValue(null, "font_style"));
				        	  	int fontFace  = Integer.parseInt(parser.getAttributeValue(null, "font_face"));
			        	  		
				        	  	ss.setFont(
						        	3, 
						        	fontFace,
						        	fontStyle,
						        	fontSize,
						        		color);
				        	  color = parser.getAttributeValue(null, "border_color");
				        	  ss.setHighlightColor(
					        	3, 
					        		color);
				        	  color = parser.getAttributeValue(null, "sel_grid_bg_color");
				        	  ss.setOutlineColor(
					        	3, 
					        		color);
				        	  color = parser.getAttributeValue(null, "sel_grid_text_color");
				        	  ss.setBackgroundColor(
					        	3, 
					        		color);
				          } catch(Exception e) {
				          }
				        	
				        } else if(s.equals(menuTag)) {
				          color = parser.getAttributeValue(null, "font_color");
				          try {
				        	  int fontSize  = Integer.parseInt(parser.getAttributeValue(null, "font_size"));
				        	  int fontStyle = Integer.parseInt(parser.getAttributeValue(null, "font_style"));
				        	  int fontFace  = Integer.parseInt(parser.getAttributeValue(null, "font_face"));
			        	  
				        	  ss.setFont(
				        			  4, 
						        	fontFace,
						        	fontStyle,
						        	fontSize,
						        		color);
				        	  // For menu, sel_color becomes the background colour and back_color
				        	  // the outline colour of slot 4.
				        	  color = parser.getAttributeValue(null, "sel_color");
				        	  ss.setBackgroundColor(
				        		4, 
				        			color);
				        	  color = parser.getAttributeValue(null, "back_color");
				        	  ss.setOutlineColor(
				        		4, 
				        			color);
				          } catch(Exception e) {
				        	  
				          } 
				        } else if(s.equals(alertTag)) {
				          color = parser.getAttributeValue(null, "font_color");
				          try {
				        	  int fontSize  = Integer.parseInt(parser.getAttributeValue(null, "font_size"));
				        	  int fontStyle = Integer.parseInt(parser.getAttributeValue(null, "font_style"));
				        	  int fontFace  = Integer.parseInt(parser.getAttributeValue(null, "font_face"));
			        	  
				        	  ss.setFont(
				        			  5, 
						        	fontFace,
						        	fontStyle,
						        	fontSize,
						        		color);
				          } catch(Exception e) {
				        	  
				          }
				        	
				        } else if(s.equals(waitTag)) {
					     	  
				        	color = parser.getAttributeValue(null, "font_color");
				        	try {
				        	  int fontSize  = Integer.parseInt(parser.getAttributeValue(null, "font_size"));
				        	  int fontStyle = Integer.parseInt(parser.getAttributeValue(null, "font_style"));
				        	  int fontFace  = Integer.parseInt(parser.getAttributeValue(null, "font_face"));
			        	  
				        	  ss.setFont(
				        			  6, 
						        	fontFace,
						        	fontStyle,
						        	fontSize,
						        		color);
				          } catch(Exception e) {
				        	  
				          }
				        	
				          
				        } else if(s.equals(commandTag)) {
					          color = parser.getAttributeValue(null, "font_color");
					          try {
					        	  int fontSize  = Integer.parseInt(parser.getAttributeValue(null, "font_size"));
					        	  int fontStyle = Integer.parseInt(parser.getAttributeValue(null, "font_style"));
					        	  int fontFace  = Integer.parseInt(parser.getAttributeValue(null, "font_face"));
				        	  
					        	  ss.setFont(
					        			  9, 
							        	fontFace,
							        	fontStyle,
							        	fontSize,
							        		color);
					          } catch(Exception e) {
					        	  
					          }
					        	
					     } else if(s.equals(tickerTag)) {
					      	  
					        	// For ticker, each font attribute is parsed only when present, and
					        	// a non-numeric value prints its stack trace; the parsed values
					        	// are not passed to ss.
					        	try {
					        	  String sfontSize  = parser.getAttributeValue(null, "font_size");
					        	  if(sfontSize != null) {
					        		  int fontSize  = Integer.parseInt(sfontSize);
					        	  }
					        	  
					        	  String sfontStyle = parser.getAttributeValue(null, "font_style");
					        	  if(sfontStyle != null) {
					        		  int fontStyle  = Integer.parseInt(sfontStyle);
					        	  }
					        	  
					        	  String sfontFace  = parser.getAttributeValue(null, "font_face");
					        	  if(sfontFace != null) {
					        		  int fontFace  = Integer.parseInt(sfontFace);
					        	  }
					        	  
					          } catch(Exception e) {
					        	  e.printStackTrace();
					          }
					        	
					        } else if(s.equals(searchTextBoxTag)) {
							          color = parser.getAttributeValue(null, "font_color");
							          try {
							        	  int fontSize  = Integer.parseInt(parser.getAttributeValue(null, "font_size"));
							        	  int fontStyle = Integer.parseInt(parser.getAttributeValue(null, "font_style"));
							        	  int fontFace  = Integer.parseInt(parser.getAttributeValue(null, "font_face"));
						        	  
							        	  ss.setFont(
							        			  11, 
									        	fontFace,
									        	fontStyle,
									        	fontSize,
									        		color);
							        	  // For the search text box, back_color becomes the
							        	  // outline colour and border_color the highlight colour
							        	  // of slot 11.
							        	  color = parser.getAttributeValue(null, "back_color");
							        	  ss.setOutlineColor(11, color);
							          
							        	  color = parser.getAttributeValue(null, "border_color");
							        	  ss.setHighlightColor(11, color);
							          } catch(Exception e) {
							        	  
							          }
							     } else if(s.equals(searchTitleTag)) {
								          color = parser.getAttributeValue(null, "font_color");
								          try {
								        	  int fontSize  = Integer.parseInt(parser.getAttributeValue(null, "font_size"));
								        	  int fontStyle = Integer.parseInt(parser.getAttributeValue(null, "font_style"));
								        	  int fontFace  = Integer.parseInt(parser.getAttributeValue(null, "font_face"));
							        	  
								        	  ss.setFont(
								        			  12, 
										        	fontFace,
										        	fontStyle,
										        	fontSize,
										        		color);
								          } catch(Exception e) {
								        	  
								          }
								        	
								       } else if(s.equals(searchListTag)) {
									          color = parser.getAttributeValue(null, "font_color");
									          try {
									        	  int fontSize  = Integer.parseInt(parser.getAttributeValue(null, "font_size"));
									        	  int fontStyle = Integer.parseInt(parser.getAttributeValue(null, "font_style"));
									        	  int fontFace  = Integer.parseInt(parser.getAttributeValue(null, "font_face"));
								        	  
									        	  ss.setFont(
									        			  13, 
											        	fontFace,
											        	fontStyle,
											        	fontSize,
											        		color);
									          
									        	  // For the search list, sel_color becomes the
									        	  // background colour and fill_color the border colour
									        	  // of slot 13.
									        	  color = parser.getAttributeValue(null, "sel_color");
									        	  ss.setBackgroundColor(
									        		13, 
									        			color);
									          
									        	  color = parser.getAttributeValue(null, "fill_color");
									        	  ss.setBorderColor(
									        		13, 
									        			color);
									          } catch(Exception e) {
									        	  
									          }
									        	
								       }
				        
		          break;		          
		      }
		    	eventType = parser.next();
	
		    }

		} catch(Exception e) {
			
		}
	}

}
