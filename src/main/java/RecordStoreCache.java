/*
 * Keeps a string-keyed cache of byte records in one MIDP record store, opening the store on demand
 * and closing it again when a call opened it. Record 1 holds a free list of reusable record ids
 * written as "id*id*", and record 2 holds the key index written as "key*recordId,value|" entries;
 * both hold "NULL" when empty. put reuses a key's own record, then a free id, then adds a new
 * record, and remove overwrites the data record and pushes its id onto the free list. get,
 * contains and keys only read the index, and ensureFreeSpace removes keys from the end of the
 * index until enough space is available or no keys remain.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordStoreCache {
    /**
     * Set by open() and cleared by close(); every method reads and writes records through it.
     */
    private RecordStore store = null;
    private boolean opened = false; // Cache reopened if it is not already open. ensure close.
    
    private String storeName;
    /**
     * Upper bound in bytes for store.getSize() plus a new item's size; put refuses any item that
     * would pass it.
     */
    private int maxSize;
    
    /**
     * Only records the name and limit; the store is not opened until a method needs it.
     */
    public RecordStoreCache(String storeName, int maxSize) {
        this.storeName = storeName;
        this.maxSize = maxSize;
    }
    
    /**
     * Always returns true. Example: with 500 bytes available and size 800, keys are removed from
     * the end of the index, rereading the available size after each, until it reaches 800 or the
     * keys run out.
     */
    public final boolean ensureFreeSpace(int size) {
        boolean closeWhenDone = false;
        int freeSpace = 0;

        // closeWhenDone is true only when this call's open() succeeded, so only a store opened
        // here is closed before returning.
        if (!opened) closeWhenDone = open();
        try {
            // If the query throws, freeSpace stays 0, so for any non-negative size the method goes
            // on to the eviction loop.
            freeSpace = store.getSizeAvailable();
        } catch (Exception serious) {}

        if (freeSpace > size) {
            if (closeWhenDone) close();
            return true;
        }

        // Remove entries until there is enough space.
        Vector keys = keys();
        String key;

        while ((keys!=null) && (keys.size() > 0) && (freeSpace < size)) {
            // Remove one entry:
            key = (String)keys.lastElement();
            keys.removeElement(key);
            // remove() overwrites the data record with the bytes of "NULL" and puts its id on the
            // free list, so space comes back from the shorter record.
            this.remove(key);

            try {
                freeSpace = store.getSizeAvailable();
            } catch (Exception serious) {}
        }

        if (closeWhenDone) close();
        return true;
    }
    
    /**
     * Returns true at once when already open, so it can be called without checking opened first.
     */
    private boolean open() {
        if (opened) return true;
        
        try {
            // Opening with create set makes a missing store; a fresh store's next id is 1, so the
            // two placeholder records that follow get ids 1 and 2, which every other method reads
            // as the free list and the key index.
            store = RecordStore.openRecordStore(storeName, true);
            // FIRST TIME
            if (1 == store.getNextRecordID()) {
                // Initialize store by creating 2 records so that
                // record ids 1 and 2 are reserved.
                // First one holds the list of free records.
                store.addRecord("NULL".getBytes(), 0, "NULL".getBytes().length);
                // Actual index which stores the keys mapped to the numbers in second position..
                store.addRecord("NULL".getBytes(), 0, "NULL".getBytes().length);
            }
            // opened is set only after initialisation succeeds, so a failure leaves it false and a
            // later call tries open() again.
            opened = true;
            return true;
        } catch (Exception any) {
            // A store opened but not initialised is closed again, since close() skips it.
            try { store.closeRecordStore(); } catch (Exception e) {}
            return false;
        }
    }
    
    /**
     * Stores size bytes of data under key with value recorded beside it in the index; returns
     * false when the size limit would be passed or a record operation throws.
     */
    public final boolean put(String key, String value, byte[] data, int size) {
        boolean close = false;

        boolean result = true;

        // Ensure that the store is open.
        if (!opened) {
            // close records that this call opened the store, so each return below closes it again.
            open();
            close = true;
        };

        // Check if there is enough space for the data.
        try {
            // Example: getSize 900, size 200 and maxSize 1000 give 1100 > 1000, so the item is
            // refused before anything is written. If the size query throws, the check is skipped.
            if ((store.getSize() + size) > maxSize) {
                if (close) this.close();
                return false;
            }
        } catch (Exception ex) {}

        try {
            // Check to see if key was already there, reuse its record if it was
            String keys = new String(store.getRecord(2));

            // The "NULL" placeholder stands for an empty index, so the searches below never match
            // it as a key.
            if (keys.equals("NULL")) keys = "";

            if ((null == value) || (value.length() == 0)) value = "NULL";

            int indexLoc = -1;

            // A key at the start has no leading '|', so it is matched separately; elsewhere the
            // '|' in front stops a key that only ends with the same text from matching. Example:
            // in "a*3,x|ba*4,y|", "ba" is found at 5 via "|ba*" and indexLoc moves to 6.
            if (keys.startsWith(key+"*")) {
                // Found at zero location.
                indexLoc = 0;
            } else if (( indexLoc = keys.indexOf("|"+key+"*")) > -1) {
                // Found somewhere in the middle..
                indexLoc++;
            }

            String oldValue = null;
            int recordNum = -1;
            int endIndexLoc = -1;

            if (indexLoc > -1) {
                // Continuing the example, startLoc is 6+3=9; the id is the text up to the next ','
                // ("4") and the old value runs from there to the next '|' ("y").
                int startLoc = indexLoc+(key+"*").length();
                try {
                    // Parse out the index and value for the change
                    recordNum = Integer.parseInt(keys.substring(startLoc, keys.indexOf(",", startLoc)));
                    oldValue = keys.substring(keys.indexOf(",", startLoc)+1, keys.indexOf("|", startLoc));
                } catch (Exception any) {}

                // Position right after the entry of this key.
                endIndexLoc = keys.indexOf("|", indexLoc)+1;
            }

            // Check was something found to reuse.
            if (recordNum != -1) {
                // Reuse the record.
                store.setRecord(recordNum, data, 0, size);

                // The index is rewritten only when the value differs, so an unchanged value costs
                // a single record write.
                if (!value.equals(oldValue)) {
                    // Value changed..
                    String assembled = "";

                    if (indexLoc>0) {
                        // All that was before
                        assembled = keys.substring(0, indexLoc);
                    }

                    assembled += (key+"*"+recordNum+","+value+"|");
                    
                    if (endIndexLoc < keys.length()) {
                        // All that was after
                        assembled += keys.substring(endIndexLoc);
                    }

                    store.setRecord(2, assembled.getBytes(), 0, assembled.getBytes().length);
                }

                if (close) this.close();
                return true;
            }

            // Map the record to the name and keep a free one as well
            String freeRecords = new String(store.getRecord(1));

            if (freeRecords.equals("NULL")) freeRecords = "";

            // The free list is a run of "id*" tokens, and the first token is taken.
            int starIndex = freeRecords.indexOf("*");

            // With no free id, a new record is added and the id the store returns goes into the
            // new index entry.
            if (starIndex == -1) {
                // No free records..
                int assigned = store.addRecord(data, 0, size);

                keys += (key+"*"+assigned+","+value+"|");
                store.setRecord(2, keys.getBytes(), 0, keys.getBytes().length);
            } else {
                // Grab the first free record
                try {
                    recordNum = Integer.parseInt(freeRecords.substring(0, starIndex));
                } catch (Exception e) {
                    recordNum = -1;
                }

                freeRecords = freeRecords.substring(starIndex+1);
                // An emptied list is written back as the "NULL" placeholder that the readers of
                // record 1 treat as empty.
                if ( 0 == freeRecords.length() ) freeRecords = "NULL";
                store.setRecord(1, freeRecords.getBytes(), 0, freeRecords.getBytes().length);

                // A free token that does not parse falls back to adding a new record; the token
                // has already been dropped from the list.
                if (recordNum == -1) {
                    int assigned = store.addRecord(data, 0, size);

                    keys += (key+"*"+assigned+","+value+"|");
                    store.setRecord(2, keys.getBytes(), 0, keys.getBytes().length);
                } else {
                    store.setRecord(recordNum, data, 0, size);

                    keys += (key+"*"+recordNum+","+value+"|");
                    store.setRecord(2, keys.getBytes(), 0, keys.getBytes().length);
                }
            }
        } catch (RecordStoreFullException exc) {result = false;
        } catch (Exception any) {result = false; }
        
        if (close) this.close();
        return result;
    }
    
    /**
     * Returns true when the index has an entry for key, using the same start-or-'|' matching as
     * put; the data record is never read.
     */
    public final boolean contains(String key) {
        boolean close = false;
        boolean result = false;

        // Ensure that the store is open.
        if (!opened) {
            open();
            close = true;
        };

        try {
            String indexData = new String(store.getRecord(2));

            if (indexData.equals("NULL")) indexData = "";
            
            if (indexData.startsWith(key+"*")) {
                String subStr;
                int pipeIndex;

                subStr = indexData.substring((key+"*").length());
                pipeIndex = subStr.indexOf("|");

                subStr.substring(0, pipeIndex);
                result = true;
            } else {
                int entryIndex = indexData.indexOf("|"+key+"*");
                if (entryIndex > -1) {
                    int entryEnd = indexData.indexOf("|", entryIndex+1);
                    indexData.substring(entryIndex+("|"+key+"*").length(), entryEnd);
                    result = true;
                }
            }
        } catch (Exception any) {}
        
        if (close) this.close();
        return result;
    }
    
    
    /**
     * Each key runs from an entry's start to its '*', and the next entry starts just after the
     * following '|'. Example: "a*3,x|ba*4,y|" yields "a" then "ba". An empty or "NULL" index gives
     * an empty Vector, never null.
     */
    public final Vector keys() {
        boolean close = false;
        Vector result = new Vector();
        
        // Ensure that the store is open.
        if (!opened) {
            open();
            close = true;
        };

        try {
            String indexData = new String(store.getRecord(2));
            int index = 0;
            
            if (indexData.equals("NULL")) indexData = "";

            int nextDelim;
            
            while (index < indexData.length()) {
                nextDelim = indexData.indexOf("*", index);
                result.addElement(indexData.substring(index, nextDelim));
                index = indexData.indexOf("|", nextDelim)+1;
            }

        } catch (Exception any) {}
        
        if (close) this.close();
        return result;
    }
    
    
    /**
     * Returns the bytes of the record whose id the index holds for key, or null when the key is
     * absent, its id does not parse or the read throws.
     */
    public final byte[] get(String key) {
        boolean close = false;
        byte[] result = null;

        // Ensure that the store is open.
        if (!opened) {
            open();
            close = true;
        };

        try {
            String indexData = new String(store.getRecord(2));
            int id = -1;
            String subStr = null;
            
            if (indexData.equals("NULL")) indexData = "";
            
            if (indexData.startsWith(key+"*")) {
                int separatorIndex;

                subStr = indexData.substring((key+"*").length());
                separatorIndex = subStr.indexOf(",");

                // For a first entry such as "a*3,x|", the id is the text before the first ','.
                subStr = subStr.substring(0, separatorIndex);
            } else {
                int entryIndex = indexData.indexOf("|"+key+"*");
                if (entryIndex > -1) {
                    // Searching from just past this key's '*' finds the end of its id, even when
                    // the key itself holds a ','.
                    int entryEnd = indexData.indexOf(",", entryIndex+("|"+key+"*").length());
                    subStr = indexData.substring(entryIndex+("|"+key+"*").length(), entryEnd);
                }
            }
            
            if (subStr == null) {
                if (close) this.close();
                return null;
            }
            
            try {
                id = Integer.parseInt(subStr);
            } catch (Exception any) {
                if (close) this.close();
                return null;
            }
            
            // An id with no record in the store makes getRecord throw, which leaves result null.
            result = store.getRecord(id);
        } catch (Exception carray) { }
        
        if (close) this.close();
        return result;
    }

    /**
     * Drops key's index entry, overwrites its data record and appends the id to the free list so a
     * later put can reuse it; returns false when the key is absent or its id does not parse.
     */
    public final boolean remove(String key) {
        boolean close = false;
        boolean result = false;

        // Ensure that the store is open.
        if (!opened) {
            open();
            close = true;
        };

        try {
            String indexData = new String(store.getRecord(2));
            String subStr = null;
            int id = -1;

            if (indexData.equals("NULL")) indexData = "";
            
            if (indexData.startsWith(key+"*")) {
                int separatorIndex;

                String rest = indexData.substring((key+"*").length());
                separatorIndex = rest.indexOf("|");
                // subStr keeps "id,value" of the first entry, and the rest of the index after its
                // '|' becomes the new index.
                subStr = rest.substring(0, separatorIndex);
                
                // Remove value mapped to key.
                String keys = rest.substring(separatorIndex+1);
                
                if ( 0 == keys.length() ) keys = "NULL";
                store.setRecord(2, keys.getBytes(), 0, keys.getBytes().length);
            } else {
                int entryIndex = indexData.indexOf("|"+key+"*");
                if (entryIndex > -1) {
                    // Searching from entryIndex+1 skips the entry's leading '|' and finds its
                    // closing one. Example: removing "ba" from "a*3,x|ba*4,y|c*5,z|" gives
                    // entryIndex 5 and entryEnd 12, joining "a*3,x" and "|c*5,z|".
                    int entryEnd = indexData.indexOf("|", entryIndex+1);

                    subStr = indexData.substring(entryIndex+("|"+key+"*").length(), entryEnd);

                    String keys = indexData.substring(0, entryIndex) + indexData.substring(entryEnd);

                    if ( 0 == keys.length() ) keys = "NULL";
                    store.setRecord(2, keys.getBytes(), 0, keys.getBytes().length);
                }
            }
            
            if (subStr == null) {
                if (close) this.close();
                return false;
            }
            
            try {
                // The id is the text before ',' in "id,value".
                id = Integer.parseInt(subStr.substring(0, subStr.indexOf(",")));
            } catch (Exception any) {
                if (close) this.close();
                return false;
            }
            
            // The record is overwritten rather than deleted, so its id stays valid for setRecord
            // when put takes it from the free list.
            store.setRecord(id, "NULL".getBytes(), 0, "NULL".getBytes().length);
            
            // The record should now be added to the free list.
            String freeList = new String(store.getRecord(1));
            if (freeList.equals("NULL")) freeList = "";
            
            // Ids are appended while put takes the first token, so the earliest freed id is reused
            // first.
            freeList += (id+"*");
            
            store.setRecord(1, freeList.getBytes(), 0, freeList.getBytes().length);

            result = true;
        } catch (Exception any) { }

        if (close) this.close();
        return result;
    }

    /**
     * Does nothing when the store is not open; if closing throws, opened stays true and store is
     * kept.
     */
    public final void close() {
        if (!opened) return;
        
        try {
            store.closeRecordStore();
            store = null;
            opened = false;
        } catch (Exception any) {}
    }
}
