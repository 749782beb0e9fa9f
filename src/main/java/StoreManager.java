/*
 * Lazily creates and keeps one metadata store and five record store caches, each cache under its
 * own store name with the same 50000 argument, and closes or deletes them as a group. Getters
 * return the same object until closeAll clears it.
 */
import javax.microedition.rms.RecordStore;

public final class StoreManager {

    private static MetadataStore metadataStore = null;
    private static RecordStoreCache contentDb = null;
    private static RecordStoreCache previewDb = null;
    private static RecordStoreCache menuDb = null;
    private static RecordStoreCache iconDb = null;
    private static RecordStoreCache overflowIconDb = null;

    public static MetadataStore getMetadataStore() {
        // Created on first request; later calls return the same instance.
        if (null == metadataStore) {
            metadataStore = new MetadataStore();
        }
        return metadataStore;

    }

    public static RecordStoreCache getContentDb() {
        if (null == contentDb) {

            contentDb = new RecordStoreCache("contentdb", 50000);
        }
        return contentDb;
    }

    public static RecordStoreCache getMenuDb() {
        if (null == menuDb) {

            menuDb = new RecordStoreCache("menudb", 50000);
        }
        return menuDb;
    }

    public static RecordStoreCache getPreviewDb() {
        if (null == previewDb) {

            previewDb = new RecordStoreCache("previewdb", 50000);
        }
        return previewDb;
    }

    public static RecordStoreCache getIconDb() {
        if (null == iconDb) {

            iconDb = new RecordStoreCache("icondb", 50000);
        }
        return iconDb;
    }
    
    public static RecordStoreCache getOverflowIconDb() {
        if (null == overflowIconDb) {

            // Uses the name icondb2, separate from the main icon store.
            overflowIconDb = new RecordStoreCache("icondb2", 50000);
        }
        return overflowIconDb;
    }

    /**
     * Closes every open store and clears its field, so the next getter call creates a fresh
     * object.
     */
    public static void closeAll() {
        if (null != metadataStore) {
            metadataStore.close();
            metadataStore = null;
        }

        if (null != contentDb) {
            contentDb.close();
            contentDb = null;
        }

        if (null != menuDb) {
            menuDb.close();
            menuDb = null;
        }

        if (null != previewDb) {
            previewDb.close();
            previewDb = null;
        }

        if (null != iconDb) {
            iconDb.close();
            iconDb = null;
        }

        if (null != overflowIconDb) {
            overflowIconDb.close();
            overflowIconDb = null;
        }
    }
    /**
     * Deletes only icondb, contentdb, previewdb and menudb if present; other stores, icondb2
     * included, remain. Record stores must be closed before deletion, so closeAll should run
     * first. Any failure, including a null list when no stores exist, ends the loop silently.
     */
    public static void deleteStores() {
    	try {
			String[] recordStores = RecordStore.listRecordStores();
			for(int i =0; i < recordStores.length;i++) {
					if (recordStores[i].equals("icondb")) {
						RecordStore.deleteRecordStore("icondb");
					} else if (recordStores[i].equals("contentdb")) {
						RecordStore.deleteRecordStore("contentdb");
					} else if (recordStores[i].equals("previewdb")) {
						RecordStore.deleteRecordStore("previewdb");
					} else if (recordStores[i].equals("menudb")) {
						RecordStore.deleteRecordStore("menudb");
					}
				}
		} catch (Exception e) {
		}
    	
    	
    	
    }
}
