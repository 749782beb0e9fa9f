import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Fixed-slot metadata in the "ngmetadb" record store; each field lives at a constant record id,
 * and the text "NULL" stands for an absent value.
 */
public final class MetadataStore {
	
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
	
	private String readString(int recordId) {
		byte[] buffer = readBytes(recordId);
		
		// An empty record is read as null, the same as a stored "NULL".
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
	
	public final String getUrl() {
		return readString(METADATA_URL_RECORD);
	}
	
	public final String getEtag() {
		return readString(METADATA_THUMBNAIL_ETAG_RECORD);
	}
	
	public final String getMimeType() {
		return readString(METADATA_THUMBNAIL_TYPE_RECORD);
	}

	public final byte[] getThumbnail() {
		return readBytes(METADATA_THUMBNAIL_RECORD);
	}
	
	public final byte[] getImage() {
		return readBytes(METADATA_IMAGE_RECORD);
	}

	public final String getTitle() {
		return readString(METADATA_TITLE_RECORD);
	}
	
	public final String getDescription() {
		return readString(METADATA_DESCRIPTION_RECORD);
	}
	
	public final String getAuthor() {
		return readString(METADATA_AUTHOR_RECORD);
	}
	
	public final String getVersion() {
		return readString(METADATA_VERSION_RECORD);
	}
	
	public final String getDate() {
		return readString(METADATA_DATE_RECORD);
	}
	
	public final boolean isEnabled() {
		try {
			String enabled = readString(METADATA_ENABLED_RECORD);

			// A missing record makes enabled null, and the catch then returns false.
			return enabled.startsWith("true");
		} catch (Exception ex) {
		}
		return false;
	}
	
	public final String getLanguage() {
		String language = readString(METADATA_LANGUAGE_RECORD);
		if (language != null) return language;
		
		return "NULL";
	}
	
	public final String getSize() {
		return readString(METADATA_AUDIO_SIZE_RECORD);
	}
	
	public final String getName() {
		return readString(METADATA_NAME_RECORD);
	}
	
	public final byte[] getAudio() {
		byte audio[] = readBytes(METADATA_AUDIO_RECORD);
		if (audio == null) return null;
		// Any record other than the exact bytes "NULL" is returned, so a real 4-byte payload that
		// happens to read "NULL" comes back as null.
		if (audio.length != "NULL".length() || !(new String(audio).equals("NULL"))) {
			audio = readBytes(METADATA_AUDIO_RECORD);
			return audio;
		} else {
			return null;
		}
	}
	
	public final byte[] getSound() {
		byte audio[] = readBytes(METADATA_SOUND_RECORD);
		if (audio == null) return null;
		System.out.println("SOUND: " + audio.length);
		if (audio.length != "NULL".length() || !(new String(audio).equals("NULL"))) {
			audio = readBytes(METADATA_SOUND_RECORD);
			return audio;
		} else {
			return null;
		}
	}
	
	public final byte[] getExtra() {
		return readBytes(METADATA_EXTRA_RECORD);
	}
	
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
	public final boolean setEtag(String etag) {
		return writeString(etag,METADATA_THUMBNAIL_ETAG_RECORD);
	}
	public final boolean setMimeType(String mimeType) {
		return writeString(mimeType,METADATA_THUMBNAIL_TYPE_RECORD);
	}
	
	public final boolean setThumbnail(byte[] thumbnail) {
		return writeRecord(METADATA_THUMBNAIL_RECORD, thumbnail);
	}
	public final boolean setImage(byte[] image) {
		return writeRecord(METADATA_IMAGE_RECORD, image);
	}
	public final boolean setTitle(String title) {
		return writeString(title, METADATA_TITLE_RECORD);
	}
	public final boolean setDescription(String description) {
		return writeString(description, METADATA_DESCRIPTION_RECORD);
	}
	public final boolean setAuthor(String author) {
		return writeString(author, METADATA_AUTHOR_RECORD);
	}
	public final boolean setVersion(String version) {
		return writeString(version, METADATA_VERSION_RECORD);
	}
	public final boolean setDate(String date) {
		return writeString(date, METADATA_DATE_RECORD);
	}
	public final boolean setEnabled(boolean enabled) {
		if (enabled) return writeString("true", METADATA_ENABLED_RECORD);
		else return writeString("false", METADATA_ENABLED_RECORD);
	}
	public final boolean setName(String name) {
		return writeString(name, METADATA_NAME_RECORD);
	}
	public final boolean setExtra(byte[] extra) {
		return writeRecord(METADATA_EXTRA_RECORD, extra);
	}
	
	/**
	 * Overwrites the url and audio slots with "NULL" to free space; it opens the store only if
	 * needed and closes only what it opened.
	 */
	private boolean clearRecords() {
		boolean mustClose = false;
		boolean done = false;
		if (!opened) mustClose = open();
		
		byte[] buffer = "NULL".getBytes();
		try {
			store.setRecord(METADATA_URL_RECORD, buffer, 0, buffer.length);
			store.setRecord(METADATA_AUDIO_RECORD, buffer, 0, buffer.length);
			store.setRecord(METADATA_AUDIO_SIZE_RECORD, buffer, 0, buffer.length);
			store.setRecord(METADATA_SOUND_RECORD, buffer, 0, buffer.length);
			done = true;
			
		} catch (Exception ex) {}

		if (mustClose) close();
		return done;
	}

	private boolean ensureSpace(int length) {
		boolean mustClose = false;
		boolean done = false;
		if (!opened) mustClose = open();
		
		try {
			// Keeps a 32-byte margin: a 1000-byte write asks the preview store to free space once
			// fewer than 1032 bytes are left.
			if (this.store.getSizeAvailable() < (length + 32)) {
				StoreManager.getPreviewDb().ensureFreeSpace(length);
			}
			done = true;
		} catch (Exception e) {
		}

		if (mustClose) close();
		return done;
	}

	
	public final boolean setAudio(String url,byte[] audio) {
		int length = 0;
		if (null != audio) length += audio.length;
		if (null != url) length += url.length();
		if (length > 0) ensureSpace(length);
		if (!writeString(url, METADATA_URL_RECORD)) return false;

		if (null == audio || 0 == audio.length) audio = "NULL".getBytes();
		return writeRecord(METADATA_AUDIO_RECORD, audio);
	}
	
	public final boolean setSound(String url, byte[] audio) {
		try {
		int length = 0;
		if (null != audio) length += audio.length;
		if (null != url) length += url.length();
		if (length > 0) ensureSpace(length);
		// The url for sound goes into the audio size slot, not the url slot.
		if (!writeString(url, METADATA_AUDIO_SIZE_RECORD)) return false;
		
		if (null == audio || 0 == audio.length) audio = "NULL".getBytes();
		} catch (Exception e) {}
		
		return writeRecord(METADATA_SOUND_RECORD, audio);
	}
	
	/**
	 * Record ids must be filled in order: an id past the next free one fails, the next free one is
	 * added, and an existing one is overwritten.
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

					// on a full store, every record but the checksum retries after clearing the audio records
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
	 * The exact bytes "NULL" are turned into null, so getters never see the marker.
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
	 * Writes every slot in id order so the ids all exist; seedDefaults fills record 1 first,
	 * because writeRecord refuses an id beyond the next free one.
	 */
	public final void reset() {
		try {
			open();
			seedDefaults();
			setVersion("1:1");
			setBody(null);
			setChecksum("NULL");
			setRevision("NULL");
			setTitle(null);
			setAuthor(null);
			setAudio(null, null);
			setSound(null, null);
			setEtag(null);
			setThumbnail(null);
			setMimeType(null);
			setImage(null);
			setDate(null);
			setName(null);
			setExtra(null);
			setEnabled(false);
			close();
		} catch (Exception e) {}
	}
	
	/**
	 * Keeps only record 1 and the enabled flag, then deletes the store and writes all slots again
	 * in id order.
	 */
	public final void rebuild() {
		String language = getLanguage();
		boolean enabled = isEnabled();

		if (this.opened) close();
		try {
			RecordStore.deleteRecordStore("ngmetadb");
		} catch (Exception e) {}
		
		open();
		writeString(language, 1);

		setVersion("1:1");
		setBody(null);
		setChecksum("NULL");
		setRevision("NULL");
		setTitle(null);
		setAuthor(null);
		setAudio(null, null);
		setSound(null, null);
		setEtag(null);
		setThumbnail(null);
		setMimeType(null);
		setImage(null);
		setDate(null);
		setName(null);
		setExtra(null);
		setEnabled(enabled);
		close();
		
	}

	private void seedDefaults() {
		long now = System.currentTimeMillis();
		String mobileId = "";
		StringBuffer sb = new StringBuffer();
		// Yields a value from 0 to 99998.
		int randomValue = new Random() {
			public final int nextBounded(int bound) { 
				if (bound <= 0)
	                throw new IllegalArgumentException("n must be positive");
	
		        // For a power-of-two bound the high bits are scaled, which avoids modulo bias.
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
	
		// The property may be absent on a device; append then adds the text "null".
		mobileId = System.getProperty("wireless.messaging.sms.smsc");
		sb.append(mobileId);
		mobileId = sb.toString() + "lite";
		
		writeString(mobileId, METADATA_LANGUAGE_RECORD);
    }

	public final static short METADATA_CHECKSUM_RECORD = 4;
	public final static short METADATA_BODY_RECORD = 3;
	public final static short METADATA_URL_RECORD = 8;
	public final static short METADATA_THUMBNAIL_ETAG_RECORD = 12;
	public final static short METADATA_THUMBNAIL_TYPE_RECORD = 14;
	public final static short METADATA_THUMBNAIL_RECORD = 13;
	public final static short METADATA_IMAGE_RECORD = 15;
	public final static short METADATA_TITLE_RECORD = 6;
	public final static short METADATA_DESCRIPTION_RECORD = 20;
	public final static short METADATA_AUTHOR_RECORD = 7;
	public final static short METADATA_VERSION_RECORD = 2;
	public final static short METADATA_DATE_RECORD = 16;
	public final static short METADATA_ENABLED_RECORD = 19;
	public final static short METADATA_LANGUAGE_RECORD = 1;
	public final static short METADATA_REVISION_RECORD = 5;
	public final static short METADATA_AUDIO_RECORD = 9;
	public final static short METADATA_AUDIO_SIZE_RECORD = 10;
	public final static short METADATA_SOUND_RECORD = 11;
	public final static short METADATA_NAME_RECORD = 17;
	public final static short METADATA_EXTRA_RECORD = 18;
}
