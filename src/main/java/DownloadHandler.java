/*
 * Turns responses from a ContentFetcher into gallery state: every request string starts with a tag
 * (such as -1, -4, -8 or T), and the response callbacks pick the parser and the store by that tag.
 * A full index load (-1) parses the root folder into currentContent, queues an -8 fetch for each
 * child icon not yet stored and records those keys in pendingIds. The load is committed (metadata
 * saved, folder pushed on NavigationHistory, midlet told) only once pendingIds is empty, either at
 * once in handleResponse or later in handleData when the last icon arrives. If the last icon fails
 * instead, notifyError or handleListing report the failure against the pending url. lastBody and
 * lastChecksum carry the parsed index from parseIndex to saveMetadata, and the fetcher is created
 * on first use.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public final class DownloadHandler {
	private GalleryMidlet midlet;
	/**
	 * Root folder from the latest -1 or -2 parse whose update time differed from the stored one;
	 * commitIndex pushes it and then clears it, and request clears it too.
	 */
	private FolderItem currentContent;
	/**
	 * True from request until the foreground load is committed or reported as failed; handleData
	 * uses it to tell a foreground -1 load from a background -2 refresh when the last icon
	 * arrives.
	 */
	private boolean pending;
	/**
	 * Url passed to request, reported to the midlet when a deferred load finishes or fails.
	 */
	private String currentUrl;
	/**
	 * Raw index text kept by parseIndex; saveMetadata writes it with lastChecksum and then nulls
	 * both, and it writes nothing while either is null.
	 */
	private String lastBody;
	private String lastChecksum;
	/**
	 * Icon keys with an -8 fetch still outstanding for the current index; a key may appear more
	 * than once.
	 */
	private java.util.Vector pendingIds;
	
	/**
	 * Created by getConnection on first use and reused for every later request.
	 */
	public ContentFetcher connection = null;

	private static DownloadHandler instance = null;
	private DownloadHandler(GalleryMidlet midlet) {
		super();
		
		this.midlet = midlet;
		pendingIds = new java.util.Vector();
	}
	
	/**
	 * Only the first call's midlet is used; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static DownloadHandler getInstance(GalleryMidlet midlet) {
		if (null == instance) {
			instance = new DownloadHandler(midlet);
		}
		return instance;
	}
	
	/**
	 * The base url comes from the Gallery-URL application property; a missing value, or one not
	 * starting with "http", is replaced by the built-in default.
	 */
	private ContentFetcher getConnection() {
		if (null == connection) {
			byte buffer[] = null;
			
			String url = midlet.getAppProperty("Gallery-URL");
			if (null == url || url.indexOf("http") != 0) {
			  url = "http://gallery.example/m2";
			}
			
			connection = new ContentFetcher(url,this);
		}
		return connection;
	}

	/**
	 * Clears the fetcher's queue before adding the url, so this request replaces anything waiting;
	 * if getConnection or the queue calls throw, the exception is swallowed and pending,
	 * currentUrl and currentContent keep their old values.
	 */
	public final void request(String url) {
		try {
			ContentFetcher conn = getConnection();
			conn.clearQueue();
			conn.enqueue(url, true);
			
			currentUrl = url;
			pending = true;
			currentContent = null;
		} catch (Exception e) {
		}
	}
	
	/**
	 * Until some -1, -2 or -3 answer has set serverAnswered, each refresh queues another -3
	 * update-time check without interrupting the current fetch.
	 */
	public final void refresh() {
		if (!GalleryMidlet.serverAnswered) {
			send("-3",false);
		}
		checkExpiry();
	}
	
	/**
	 * cacheExpiry is in minutes and lastUpdate in milliseconds: with lastUpdate 1,000,000 and
	 * cacheExpiry 5 the deadline is 1,000,000 + 300,000 = 1,300,000, and once the clock passes it
	 * a T request is queued and cacheExpiry set to -1, so it fires once until cacheExpiry is set
	 * again.
	 */
	private void checkExpiry() {
        if (GalleryMidlet.cacheExpiry == -1) return;
        if (((GalleryMidlet.lastUpdate + (GalleryMidlet.cacheExpiry * 1000 * 60)) < System.currentTimeMillis())) {
        	send("T",false);
        	GalleryMidlet.cacheExpiry = -1;	
        }

	}
	
	/**
	 * Unlike request, this adds to the queue without clearing it.
	 */
	public final void send(String url, boolean interruptCurrent) {
		ContentFetcher conn = getConnection();
		conn.enqueue(url, interruptCurrent);
	}
	
	/**
	 * Routes a finished response by the tag at the start of its url: -1 full index load, -2
	 * background index refresh, -4 category or item detail, -5 folder contents, -3 update-time
	 * check, T config and ticker, C styles.
	 */
	public final void handleResponse(String url, byte[] response) {
        // Any answer to -1, -2 or -3 sets serverAnswered, so a later refresh no longer queues its
        // own -3 check.
        if (url.startsWith("-1") || url.startsWith("-2") || url.startsWith("-3")) {
            GalleryMidlet.serverAnswered = true;
        }
		// Foreground index load: if parseIndex queued icon fetches, pendingIds is non-empty and
		// completion moves to handleData; when the update time matched, currentContent is still
		// null from request, so commitIndex pushes nothing.
		if (url.startsWith("-1")) {
			try {
				parseIndex(response);
				if (pendingIds.isEmpty()) {
					midlet.closeAll();
					saveMetadata();
					commitIndex();
					midlet.handleLoadResult(currentUrl);
					pending = false;
					
				}
			} catch (Exception ex) {
				midlet.showError(url, "Errors encountered while downloading data. Please wait for some time and try again.");
			}

		} else if (url.startsWith("-2")) {
			GalleryXmlParser parser = null;
			try {
				parseIndex(response);
                if (pendingIds.isEmpty())
				    saveMetadata();
			} catch (Exception ex) {
				parser = null;
			}
            midlet.handleLoadResult(url);
        }
		
		else if (url.startsWith("-4")) {
			midlet.closeAll();
            // The id is the text after the second comma: for "-4,a,42" the commas sit at 2 and 4,
            // so the substring starts at 5 and gives "42"; with a single comma the inner indexOf
            // gives -1, so the whole url is used.
            String categoryId = url.substring(url.indexOf(",",url.indexOf(",")+1)+1);
	        NavigationHistory history = NavigationHistory.getInstance();
	        GalleryXmlParser parser = GalleryXmlParser.getInstance(midlet);
	        
	        // The response is applied only while the current history node still has the requested
	        // id; otherwise it is dropped, though handleLoadResult still runs.
	        if (history.getCurrent().id.equals(categoryId)) {
	        	if (history.getCurrent().type.equals(ContentItem.TYPE_FOLDER)) {
	        		try {
	        		    // Expiry and item list are read from two fresh streams over the same
	        		    // bytes, since each parser consumes its own stream.
	        		    long newExpiry = GalleryXmlParser.readExpiry(new java.io.InputStreamReader(new java.io.ByteArrayInputStream(response)));
	        			Vector items = parser.parseItemList(new java.io.ByteArrayInputStream(response));
	        			midlet.mergeChildren(categoryId, items, newExpiry);
	                    midlet.pruneList(categoryId, items);
	        		} catch (Exception ex) {
	        			midlet.showError(url, "Errors encountered while downloading data. Please wait for some time and try again.");
	        			return;
	        		}
	                // The raw response replaces any earlier menu cache entry for this id, so a
	                // later visit can rebuild the list without a download.
	                RecordStoreCache menuCache = StoreManager.getMenuDb();
	                if (menuCache.contains(categoryId)) {
	                    menuCache.remove(categoryId);
	                }
	                menuCache.put(categoryId, "t", response, response.length);
	        		
	        	} else {
	        		try {
	        		    ContentItem detail = parser.parseItem(new java.io.ByteArrayInputStream(response));
	        			midlet.copyNodeFields(categoryId, detail);
	        			midlet.openCurrentNode();
	        		} catch (Exception ex) {
	        			midlet.showError(url, "Errors encountered while downloading data. Please wait for some time and try again.");
	        			return;
	        		}
	                // Detail pages are cached under "category~top" unless the top of history is a
	                // TYPE_SEARCH node.
	                if (!history.peekTop().type.equals(ContentItem.TYPE_SEARCH)) {
	                    String topId = history.peekTop().id;
	                    RecordStoreCache contentCache = StoreManager.getContentDb();
	                    if (contentCache.contains(categoryId + "~" + topId)) {
	                        contentCache.remove(categoryId + "~" + topId);
	                    }
	                    contentCache.put(categoryId + "~" + topId,
	                            "t", response, response.length);
	                }
	        	}
	        }
            midlet.handleLoadResult(url);
        }
		
		else if (url.startsWith("-5")) {
			// Search results: the current node's children are replaced by the parsed items only
			// when it is a TYPE_SEARCH node; any other node ignores them.
			midlet.closeAll();
            GalleryXmlParser parser = GalleryXmlParser.getInstance(midlet);
            NavigationHistory history = NavigationHistory.getInstance();

            try {
                java.util.Vector items = parser.parseFolderContents(
                        new ByteArrayInputStream(response));
		        ContentItem current = history.getCurrent();
                // Only a TYPE_SEARCH current node is a KeyValueList, so the cast is guarded by this
                // check.
                if (current.type.equals(ContentItem.TYPE_SEARCH)) {
                    KeyValueList kvl = (KeyValueList) history.getCurrent();
                    kvl.clearChildren();
                    for (int i = 0; i < items.size(); i++)
                    	kvl.addChild((ContentItem) items.elementAt(i));
                    kvl.setExpanded(true);
                }
                midlet.handleLoadResult(url);
            } catch (Exception ex) {
                midlet.showError(url, "Errors encountered while downloading data. Please wait for some time and try again.");
            }
        }
		else if (url.startsWith("-3")) {
			// Compares the server's update time with the stored checksum; when it is absent or
			// differs, a -2 background reload of the bottom history node is queued, interrupting
			// the current fetch. If reading fails, the error is shown and the comparison still
			// runs with an empty newChecksum.
			midlet.closeAll();
            GalleryXmlParser parser = GalleryXmlParser.getInstance(midlet);
            String lastUpdate = null;
			ByteArrayInputStream bais = new ByteArrayInputStream(response);
			String newChecksum = "";
			try {
				newChecksum = GalleryXmlParser.readUpdateTime(new InputStreamReader(bais));
			} catch (Exception ex) {
				midlet.showError(url, "Errors encountered while downloading data. Please wait for some time and try again.");
			}
            MetadataStore cache = StoreManager.getMetadataStore();
            String currentChecksum = cache.getChecksum();
            if ((currentChecksum == null) || !currentChecksum.equals(newChecksum)) {
                send("-2," + NavigationHistory.getInstance().peekBottom().id, true);
            }
        } else if (url.startsWith("T")) {
		    GalleryXmlParser parser = GalleryXmlParser.getInstance(midlet);
		    String lastUpdate = null;
		    
		    String keyVal = null;
		    ByteArrayInputStream bais = new ByteArrayInputStream(response);
		    try {
		    	try {
                    if (response != null) {
                        midlet.loadConfig(new String(response), false);
                        keyVal = GalleryXmlParser.readTickerText(new InputStreamReader(bais));
                        midlet.parseItemKey(keyVal, false);
                    }
			    } catch (Exception ex) {
		    	}
            } catch (Exception ex) {
            }
		} else if (url.startsWith("C")) {
			try {
            MetadataStore cache = StoreManager.getMetadataStore();

            cache.setStylesUrl(url.substring(url.indexOf(",")+1));
            cache.setStyles(response);
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Handles binary downloads by tag; any Exception or Error thrown by a branch is reported
	 * through notifyError.
	 */
	public final void handleData(String url, byte[] response, String contentType) {
	    try {
        // Splash image and sound keep the text after the first comma as their url.
        if (url.startsWith("-6")) {
            MetadataStore cache = StoreManager.getMetadataStore();
            cache.setSplashImage(url.substring(url.indexOf(",")+1), response);

        } else if (url.startsWith("-7")) {
            MetadataStore cache = StoreManager.getMetadataStore();
            cache.setSplashSound(url.substring(url.indexOf(",")+1), response);

        } else if (url.startsWith("H")) {
            String etag = url.substring(url.indexOf(",")+1);
            MetadataStore cache = StoreManager.getMetadataStore();
            cache.setHeaderImageUrl(etag);
            cache.setHeaderImage(response);

        } else if (url.startsWith("B")) {
            String type = url.substring(url.indexOf(",")+1);
            MetadataStore cache = StoreManager.getMetadataStore();
            cache.setBackgroundImageUrl(type);
            cache.setBackgroundImage(response);

        } else if (url.startsWith("-8")) {
		    String key = url.substring(url.indexOf(",")+1);
            if (StoreManager.getIconDb().contains(key)) {
                StoreManager.getIconDb().remove(key);
            }
            if (!StoreManager.getIconDb().put(
                    key, null, response, response.length)) {
                StoreManager.getOverflowIconDb().put(
                        key, null, response, response.length);
            }
            // Removes every copy of the key, restarting at 0 after each removal: with pending [a,
            // b, a] and key a, index 0 goes to give [b, a], the scan skips b and removes a,
            // leaving [].
            int i = 0;
            while (i < pendingIds.size()) {
                String current = (String) pendingIds.elementAt(i);
                if (key.equals(current)) {
                    pendingIds.removeElementAt(i);
                    if (pendingIds.isEmpty()) break;
                    i = 0;
                } else {
                    i++;
                }
            }
            // The last icon finishes the load: a foreground load is committed and reported against
            // currentUrl, a background refresh only saves its metadata.
            if (pendingIds.isEmpty()) {
                if (pending) {
                    midlet.closeAll();
                    saveMetadata();
					commitIndex();
                    midlet.handleLoadResult(currentUrl);
					pending = false;
                } else {
                    saveMetadata();
                }
            }
        }
        else if (url.startsWith("-9")) {
		    try {
                String type = contentType;
                if (type.startsWith("image")) {
                	String key = url.substring(url.indexOf(',') + 1);
                	int loc = midlet.findItemType(key);
                	if (loc == 1) {
                		if ((null != midlet.loadingScreen) && (midlet.loadingScreen.previousScreen == midlet.detailScreen)) {
                			midlet.detailScreen.cacheImage(
                					response, url.substring(url.indexOf(",")+1));
                		}
                        midlet.storeCache(
						            response, url.substring(url.indexOf(",")+1));
                	} else if (loc== 0) {
                		midlet.storeDetail(
						              response, url.substring(url.indexOf(",")+1), false);
                	}
                } else {
                  midlet.storeDetail(
						             response, url.substring(url.indexOf(",")+1), false);
                }
			    midlet.handleLoadResult(url);
		    } catch (Exception ex) {
				notifyError(url, "Errors encountered while downloading data. Please wait for some time and try again.");
		    }

		} else if  (url.startsWith("A")) {
			try {
				if (response != null && response.length > 0) {
            	  midlet.applyImage(response, url.substring(url.indexOf(",") + 1), false);
            	}
			} catch (Exception ex) {
				GalleryMidlet.imageLoaded = false;
			}

		} else if  (url.startsWith("R")) {
		    midlet.handleLoadResult(url);
        }
        } catch (Exception ex) {
			notifyError(url, "Errors encountered while downloading data. Please wait for some time and try again.");
		} catch (java.lang.Error ex) {
			notifyError(url, "Errors encountered while downloading data. Please wait for some time and try again.");
			
		}
	}
	
	/**
	 * Asks the fetcher to cancel the given url.
	 */
	public final void sendMessage(String url) {
		ContentFetcher conn = getConnection();
		conn.cancel(url);
	}
	
	/**
	 * The url is not used; it only pops the midlet's message.
	 */
	public final void refreshGallery(String url) {
        midlet.popMessage();
	}
	
	/**
	 * Shows the error, and for a failed -8 icon drops the key from pendingIds; if that was the
	 * last icon of a foreground load, the load is reported as failed against currentUrl instead of
	 * committed.
	 */
	public final void notifyError(String url, String errorMessage) {
		midlet.showError(url, errorMessage);
		if (url.startsWith("-8")) {
			String key = url.substring(url.indexOf(",") + 1);
			int i = 0;
			while (i < pendingIds.size()) {
				String current = (String) pendingIds.elementAt(i);
				if (key.equals(current)) {
					pendingIds.removeElementAt(i);
					if (pendingIds.isEmpty()) break;
					i = 0;
				} else {
					i++;
				}
			}
			if (pendingIds.isEmpty()) {
                if (pending) {
                    midlet.showError(currentUrl, errorMessage);
                    pending = false;
				}
            }
		}
	}
	
	/**
	 * Alerts parsed from the response (null when parsing fails) go to showUnavailable; a failed -8
	 * icon then gets the same pendingIds bookkeeping as in notifyError.
	 */
	public final void handleListing(String url, byte[] response) {
		GalleryXmlParser parser = GalleryXmlParser.getInstance(midlet);
		Vector alerts = new Vector();
		Vector responseVector = null;
		try {
			responseVector = parser.parseAlerts(new ByteArrayInputStream(response));
		} catch (Exception ex) {
			responseVector = null;
		}
		midlet.showUnavailable(url, responseVector);
		if (url.startsWith("-8")) {
			String key = url.substring(url.indexOf(",") + 1);
			int i = 0;
			while (i < pendingIds.size()) {
				String current = (String) pendingIds.elementAt(i);
				if (key.equals(current)) {
					pendingIds.removeElementAt(i);
					if (pendingIds.isEmpty()) break;
					i = 0;
				} else {
					i++;
				}
			}
			if (pendingIds.isEmpty()) {
                if (pending) {
                    midlet.showError(currentUrl, "The requested content is no longer available.");
                    pending = false;
				}
            }
		}
	}
	
	/**
	 * Keeps the raw body and update time for saveMetadata, and only when the update time differs
	 * from the stored checksum (a null stored checksum always differs) parses the root folder and
	 * queues icon fetches. Any failure is rethrown as a plain Exception.
	 */
	private void parseIndex(byte[] response) throws Exception {
        GalleryXmlParser parser = GalleryXmlParser.getInstance(midlet);
        MetadataStore cache = StoreManager.getMetadataStore();
	    String cacheChecksum = cache.getChecksum();

		lastBody = new String(response);
		
		java.io.InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(
					new ByteArrayInputStream(response));
			lastChecksum =  GalleryXmlParser.readUpdateTime(isr);
            
			if (!lastChecksum.equals(cacheChecksum)) {
				isr = new InputStreamReader(
						new ByteArrayInputStream(response));
				currentContent = parser.parseRootFolder(isr);
				// The list is emptied only when a new root is parsed, so keys from an earlier
				// parse stay when the update time is unchanged.
				pendingIds.removeAllElements();
				/*first check if any of the icons should be downloaded*/
				for (int i = 0; i < currentContent.getChildCount(); i++) {
					ContentItem child = currentContent.getChild(i);
					// Children whose icon starts with "/" are never fetched as icons; the
					// rest are fetched only if neither icon store has them yet.
					if (!child.icon.startsWith("/") &&
							!((StoreManager.getIconDb().contains(child.icon)
									|| StoreManager.getOverflowIconDb().contains(child.icon)))) {
						pendingIds.addElement(child.icon);
						// Icon fetches are queued without interrupting, behind the current
						// download.
						send("-8," + child.icon, false);
					}
				}
			}
		} catch (Exception ex) {
			throw new Exception();
		}
	}
	
	/**
	 * Writes body, checksum and the current time in milliseconds as revision, then clears the
	 * fields so a second call writes nothing.
	 */
	private void saveMetadata() {
		if (lastBody != null && lastChecksum != null) {
			MetadataStore cache = StoreManager.getMetadataStore();
			cache.setBody(lastBody.getBytes());
			cache.setChecksum(lastChecksum);
			cache.setRevision(System.currentTimeMillis() + "");
			lastBody = null;
			lastChecksum = null;
		}
	}

	/**
	 * Pushing the new root and purging stale data happen together, and currentContent is cleared
	 * even when nothing was pushed.
	 */
	private void commitIndex() {
		if (currentContent != null) {
			NavigationHistory history = NavigationHistory.getInstance();
			history.push(currentContent);
			midlet.purgeStaleData();
		}
		currentContent = null;
	}
}
