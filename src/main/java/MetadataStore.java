/*
 * Keeps the app's persistent settings and downloaded assets in one RMS record store, each slot at
 * a fixed record id given by the METADATA_* constants. The string "NULL" marks an empty slot:
 * writes turn null into its bytes and reads turn those bytes back into null. Each read or write
 * opens the store when it is closed and then closes only what it opened, so a caller can keep it
 * open across a batch. writeRecord can create a record only at the store's next id, so reset and
 * rebuild write the slots in id order from 1 upward.
 */
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class MetadataStore {
	
	/**
	 * Set by open and nulled by close; opened records whether it is usable.
	 */
	private volatile RecordStore store = null;
	private boolean opened;
	
	public MetadataStore() {
		opened = false;		
	}
	
	public final void close() {
		if (!opened) return;

		try {
			store.closeRecordStore();	
		} catch (Exception rsne) {
            rsne.printStackTrace();
		}
		store = null;
		opened = false;
	}
	
	/**
	 * Creates the store if it does not exist; on failure it returns false and leaves the store
	 * null.
	 */
	public final boolean open() {
		if (opened) return true;
		
		try {
			store = RecordStore.openRecordStore("ngmetadb", true);
			opened = true;
		} catch (Exception ex) {
			store = null;
			opened = false;
		}
		return opened;
	}
	
	/**
	 * Returns null for a missing, empty or "NULL" record, so callers see one value for all three.
	 */
	private String readString(int recordId) {
		byte[] buffer = readBytes(recordId);
		
		if (null == buffer || 0 == buffer.length) return null;
		
		String value = new String(buffer);
		
		if (value.equals("NULL")) return null;
		
		return value;
	}
	
	public final String getChecksum() {
		return readString(METADATA_CHECKSUM_RECORD);
	}
	
	public final byte[] getBody() {
		return readBytes(METADATA_BODY_RECORD);
	}
	
	public final String getSplashImageUrl() {
		return readString(METADATA_SPLASH_IMAGE_URL_RECORD);
	}
	
	public final String getHeaderImageUrl() {
		return readString(METADATA_HEADER_IMAGE_URL_RECORD);
	}
	
	public final String getBackgroundImageUrl() {
		return readString(METADATA_BACKGROUND_IMAGE_URL_RECORD);
	}

	public final byte[] getHeaderImage() {
		return readBytes(METADATA_HEADER_IMAGE_RECORD);
	}
	
	public final byte[] getBackgroundImage() {
		return readBytes(METADATA_BACKGROUND_IMAGE_RECORD);
	}

	public final String getConfig() {
		return readString(METADATA_CONFIG_RECORD);
	}
	
	public final String getItemKey() {
		return readString(METADATA_ITEM_KEY_RECORD);
	}
	
	public final String getAppVersion() {
		return readString(METADATA_APP_VERSION_RECORD);
	}
	
	public final String getSettings() {
		return readString(METADATA_SETTINGS_RECORD);
	}
	
	public final String getSentNumbers() {
		return readString(METADATA_SENT_NUMBERS_RECORD);
	}
	
	public final boolean isLiteMode() {
		try {
			String liteMode = readString(METADATA_LITE_MODE_RECORD);

			// A missing record makes liteMode null, and the catch then returns false.
			return liteMode.startsWith("true");
		} catch (Exception ex) {
		}
		return false;
	}
	
	/**
	 * Returns the text "NULL" rather than null when no id has been stored.
	 */
	public final String getMobileId() {
		String mobileId = readString(METADATA_MOBILE_ID_RECORD);
		if (mobileId != null) return mobileId;
		
		return "NULL";
	}
	
	public final String getSplashSoundUrl() {
		return readString(METADATA_SPLASH_SOUND_URL_RECORD);
	}
	
	public final String getStylesUrl() {
		return readString(METADATA_STYLES_URL_RECORD);
	}
	
	/**
	 * Returns the stored splash bytes, or null when the slot is empty or holds "NULL".
	 */
	public final byte[] getSplashImage() {
		byte image[] = readBytes(METADATA_SPLASH_IMAGE_RECORD);
		if (image == null) return null;
		if (image.length != "NULL".length() || !(new String(image).equals("NULL"))) {
			image = readBytes(METADATA_SPLASH_IMAGE_RECORD);
			return image;
		} else {
			return null;
		}
	}
	
	/**
	 * Prints the record length to the console, then returns the sound bytes or null when the slot
	 * is empty.
	 */
	public final byte[] getSplashSound() {
		byte audio[] = readBytes(METADATA_SPLASH_SOUND_RECORD);
		if (audio == null) return null;
		System.out.println("SOUND: " + audio.length);
		if (audio.length != "NULL".length() || !(new String(audio).equals("NULL"))) {
			audio = readBytes(METADATA_SPLASH_SOUND_RECORD);
			return audio;
		} else {
			return null;
		}
	}
	
	public final byte[] getStyles() {
		return readBytes(METADATA_STYLES_RECORD);
	}
	
	/**
	 * A null value is stored as "NULL", which readString turns back into null.
	 */
	private boolean writeString(String value, int recordId) {
		if (null == value) value = "NULL";
		
		return writeRecord(recordId, value.getBytes());
	}
	
	public final boolean setChecksum(String checksum) {
		return writeString(checksum, METADATA_CHECKSUM_RECORD);
	}
	public final boolean setRevision(String revision) {
		return writeString(revision, METADATA_REVISION_RECORD);
	}
	public final boolean setBody(byte[] body) {
		return writeRecord(METADATA_BODY_RECORD, body);
	}
	public final boolean setHeaderImageUrl(String url) {
		return writeString(url,METADATA_HEADER_IMAGE_URL_RECORD);
	}
	public final boolean setBackgroundImageUrl(String url) {
		return writeString(url,METADATA_BACKGROUND_IMAGE_URL_RECORD);
	}
	
	public final boolean setHeaderImage(byte[] image) {
		return writeRecord(METADATA_HEADER_IMAGE_RECORD, image);
	}
	public final boolean setBackgroundImage(byte[] image) {
		return writeRecord(METADATA_BACKGROUND_IMAGE_RECORD, image);
	}
	public final boolean setConfig(String config) {
		return writeString(config, METADATA_CONFIG_RECORD);
	}
	public final boolean setItemKey(String itemKey) {
		return writeString(itemKey, METADATA_ITEM_KEY_RECORD);
	}
	public final boolean setAppVersion(String version) {
		return writeString(version, METADATA_APP_VERSION_RECORD);
	}
	public final boolean setSettings(String settings) {
		return writeString(settings, METADATA_SETTINGS_RECORD);
	}
	public final boolean setSentNumbers(String numbers) {
		return writeString(numbers, METADATA_SENT_NUMBERS_RECORD);
	}
	public final boolean setLiteMode(boolean liteMode) {
		if (liteMode) return writeString("true", METADATA_LITE_MODE_RECORD);
		else return writeString("false", METADATA_LITE_MODE_RECORD);
	}
	public final boolean setStylesUrl(String url) {
		return writeString(url, METADATA_STYLES_URL_RECORD);
	}
	public final boolean setStyles(byte[] styles) {
		return writeRecord(METADATA_STYLES_RECORD, styles);
	}
	
	/**
	 * Overwrites the splash image and sound slots with "NULL" to free space; it opens the store only if
	 * needed and closes only what it opened.
	 */
	private boolean clearRecords() {
		boolean mustClose = false;
		boolean done = false;
		if (!opened) mustClose = open();
		
		byte[] buffer = "NULL".getBytes();
		try {
			store.setRecord(METADATA_SPLASH_IMAGE_URL_RECORD, buffer, 0, buffer.length);
			store.setRecord(METADATA_SPLASH_IMAGE_RECORD, buffer, 0, buffer.length);
			store.setRecord(METADATA_SPLASH_SOUND_URL_RECORD, buffer, 0, buffer.length);
			store.setRecord(METADATA_SPLASH_SOUND_RECORD, buffer, 0, buffer.length);
			done = true;
			
		} catch (Exception ex) {}

		if (mustClose) close();
		return done;
	}

	/**
	 * Frees space in the preview store when this store has less than length plus 32 bytes left:
	 * for length 5000 and 5020 bytes free, 5020 < 5032, so 5000 bytes are requested there. It
	 * returns true whenever the check ran, whether or not enough was freed.
	 */
	private boolean ensureSpace(int length) {
		boolean mustClose = false;
		boolean done = false;
		if (!opened) mustClose = open();
		
		try {
			if (this.store.getSizeAvailable() < (length + 32)) {
				StoreManager.getPreviewDb().ensureFreeSpace(length);
			}
			done = true;
		} catch (Exception e) {
		}

		if (mustClose) close();
		return done;
	}

	
	/**
	 * The space estimate adds image bytes and url characters; the url is written first, and a
	 * failed url write stops before the image is touched. An empty image is stored as "NULL".
	 */
	public final boolean setSplashImage(String url,byte[] image) {
		int length = 0;
		if (null != image) length += image.length;
		if (null != url) length += url.length();
		if (length > 0) ensureSpace(length);
		if (!writeString(url, METADATA_SPLASH_IMAGE_URL_RECORD)) return false;

		if (null == image || 0 == image.length) image = "NULL".getBytes();
		return writeRecord(METADATA_SPLASH_IMAGE_RECORD, image);
	}
	
	/**
	 * Same order as setSplashImage, but an exception in the first steps is swallowed and the sound
	 * record is still written.
	 */
	public final boolean setSplashSound(String url, byte[] audio) {
		try {
		int length = 0;
		if (null != audio) length += audio.length;
		if (null != url) length += url.length();
		if (length > 0) ensureSpace(length);
		// The sound's url has a slot of its own, apart from the splash image's.
		if (!writeString(url, METADATA_SPLASH_SOUND_URL_RECORD)) return false;
		
		if (null == audio || 0 == audio.length) audio = "NULL".getBytes();
		} catch (Exception e) {}
		
		return writeRecord(METADATA_SPLASH_SOUND_RECORD, audio);
	}
	
	/**
	 * Returns false when recordId is beyond the store's next id, since RMS gives new records the
	 * next id in turn and a gap cannot be made; an id equal to it is added, a lower one
	 * overwritten. Any exception other than a full store ends with false and no retry.
	 */
	private boolean writeRecord(int recordId, byte[] record) {
		boolean mustClose = false;
		boolean done = false;
		if (!opened) mustClose = open();
		
		try {
			if (null == record) {
				record = "NULL".getBytes();
			}
		
			int nextId = store.getNextRecordID();
			try {
			    if (nextId < recordId) done = false;
			    else {
					try {
				    	if (nextId == recordId) {
				    		store.addRecord(record, 0, record.length);
				    		done = true;
				    	} else {
				    		store.setRecord(recordId, record, 0, record.length);
				    		done = true;
				    	}
					} catch (RecordStoreFullException rse) {
					}

					// on a full store, every record but the checksum retries after clearing the splash records
					if (!done && (recordId == METADATA_BODY_RECORD || recordId != METADATA_CHECKSUM_RECORD)) {
						clearRecords();
						if (nextId == recordId) {
				    		store.addRecord(record, 0, record.length);
				    		done = true;
				    	} else {
				    		store.setRecord(recordId, record, 0, record.length);
				    		done = true;
				    	}
					}
			    }
			} catch (Exception ex) {
                ex.printStackTrace();
			    done = false;
			}
			
		
			if (mustClose) close();
		} catch (Exception ex) {}
		return done;
	}
	
	/**
	 * Any read failure, such as a record that does not exist yet, yields null.
	 */
	private byte[] readBytes(int recordId) {
		boolean mustClose = false;
		byte response[] = null;
		if (!opened) mustClose = open();
		
		try {
			response = store.getRecord(recordId);
		} catch (Exception ex) {}
		
		if (mustClose) close();
		
		if (response != null) {
			if (response.length == "NULL".getBytes().length &&
				"NULL".equals(new String(response))) {
				return null;
			}
		}
		
		return response;
	}

	public final boolean isOpen() {
		return opened;
	}

	/**
	 * Writes every slot in id order so the ids all exist; seedDefaults fills the mobile id first,
	 * because writeRecord refuses an id beyond the next free one.
	 */
	public final void reset() {
		try {
			open();
			// seedDefaults writes slot 1, and each call after it writes the next id, ending with
			// the lite mode flag at 19; the item key slot (20) is added by the first setItemKey
			// after a reset.
			seedDefaults();
			setSettings("1:1");
			setBody(null);
			setChecksum("NULL");
			setRevision("NULL");
			setConfig(null);
			setAppVersion(null);
			setSplashImage(null, null);
			setSplashSound(null, null);
			setHeaderImageUrl(null);
			setHeaderImage(null);
			setBackgroundImageUrl(null);
			setBackgroundImage(null);
			setSentNumbers(null);
			setStylesUrl(null);
			setStyles(null);
			setLiteMode(false);
			close();
		} catch (Exception e) {}
	}
	
	/**
	 * Keeps only the mobile id and the lite mode flag, then deletes the store and writes all slots again
	 * in id order.
	 */
	public final void rebuild() {
		String mobileId = getMobileId();
		boolean liteMode = isLiteMode();

		// RMS refuses to delete a store that is still open, so it is closed first; the mobile id
		// and lite mode flag are read before deletion because deletion removes them.
		if (this.opened) close();
		try {
			RecordStore.deleteRecordStore("ngmetadb");
		} catch (Exception e) {}
		
		open();
		writeString(mobileId, METADATA_MOBILE_ID_RECORD);

		setSettings("1:1");
		setBody(null);
		setChecksum("NULL");
		setRevision("NULL");
		setConfig(null);
		setAppVersion(null);
		setSplashImage(null, null);
		setSplashSound(null, null);
		setHeaderImageUrl(null);
		setHeaderImage(null);
		setBackgroundImageUrl(null);
		setBackgroundImage(null);
		setSentNumbers(null);
		setStylesUrl(null);
		setStyles(null);
		setLiteMode(liteMode);
		close();
		
	}

	/**
	 * Builds a mobile id from the current time in milliseconds, a random number from 0 to 98998...
	 */
	private void seedDefaults() {
		long now = System.currentTimeMillis();
		String mobileId = "";
		StringBuffer sb = new StringBuffer();
		int randomValue = new Random() {
			// Returns a value in [0, bound): a power-of-two bound uses the top bits directly;
			// otherwise draws are rejected when bits - val + (bound - 1) overflows to negative,
			// which keeps every remainder equally likely.
			public final int nextBounded(int bound) { 
				if (bound <= 0)
	                throw new IllegalArgumentException("n must be positive");
	
		        if ((bound & -bound) == bound)  // i.e., bound is a power of 2
		            return (int)((bound * (long)next(31)) >> 31);
	
		        int bits, val;
		        do {
		            bits = next(31);
		            val = bits % bound;
		        } while (bits - val + (bound-1) < 0);
				return val;
			}
		}.nextBounded(99999);
		sb.append(now);
		sb.append("");
		sb.append(randomValue);
	
		mobileId = System.getProperty("wireless.messaging.sms.smsc");
		sb.append(mobileId);
		mobileId = sb.toString() + "lite";
		
		writeString(mobileId, METADATA_MOBILE_ID_RECORD);
    }

	/**
	 * Record ids of the slots; reset and rebuild depend on ids 1 through 19 being written in
	 * ascending order.
	 */
	public final static short METADATA_CHECKSUM_RECORD = 4;
	public final static short METADATA_BODY_RECORD = 3;
	public final static short METADATA_SPLASH_IMAGE_URL_RECORD = 8;
	public final static short METADATA_HEADER_IMAGE_URL_RECORD = 12;
	public final static short METADATA_BACKGROUND_IMAGE_URL_RECORD = 14;
	public final static short METADATA_HEADER_IMAGE_RECORD = 13;
	public final static short METADATA_BACKGROUND_IMAGE_RECORD = 15;
	public final static short METADATA_CONFIG_RECORD = 6;
	public final static short METADATA_ITEM_KEY_RECORD = 20;
	public final static short METADATA_APP_VERSION_RECORD = 7;
	public final static short METADATA_SETTINGS_RECORD = 2;
	public final static short METADATA_SENT_NUMBERS_RECORD = 16;
	public final static short METADATA_LITE_MODE_RECORD = 19;
	public final static short METADATA_MOBILE_ID_RECORD = 1;
	public final static short METADATA_REVISION_RECORD = 5;
	public final static short METADATA_SPLASH_IMAGE_RECORD = 9;
	public final static short METADATA_SPLASH_SOUND_URL_RECORD = 10;
	public final static short METADATA_SPLASH_SOUND_RECORD = 11;
	public final static short METADATA_STYLES_URL_RECORD = 17;
	public final static short METADATA_STYLES_RECORD = 18;
}
