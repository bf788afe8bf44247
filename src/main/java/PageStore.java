/*
 * Keeps the history, favourite and feed entry lists in memory and saves them, with several small
 * static lists and header values, in separate RMS record stores. The constructor fills everything
 * through loadAll and readStore. The add, mark and set methods change the vectors and raise static
 * dirty flags. The flush methods rewrite a whole store through writeStore, which writes one
 * serialized record per Entry after a store-specific header. flushHistory, flushFavorites and
 * flushFeeds write only when dirty. After a write fails on a full store, flushDprompts,
 * flushSbarRec, flushFavorites and flushFeeds call THJava.checkHistory(-1) and write once more.
 * Settings.storeVersion decides which fields deserializeItem reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class PageStore {
    
    /**
     * Each of the three lists holds Entry objects, newest first for history (addHistory inserts at
     * index 0) and in insertion order for favourites.
     */
    public Vector historyItems = new Vector(); 
    public Vector favoriteItems = new Vector(); 
    public Vector feedItems = new Vector();    
    
    /**
     * These flags are static while the lists belong to the instance, so they describe whichever
     * PageStore last changed them.
     */
    static boolean historyDirty = false;
    static boolean favoritesDirty = false;
    static boolean feedsDirty = false;
    
    /**
     * These three make up the Favorites header: writeStore always writes them as records 1 to 3,
     * and readStore reads them back only when storeVersion is at least 4.
     */
    public static int favoritesChecksum = 0;
    public static int favoriteColor = 0xFFFFFF; 
    public static String favoriteTitle = "";
    
    /**
     * In the non-migrating path, loadAll fills this with the labels of favourites of kind 1, in
     * list order and keeping duplicates.
     */
    private Vector folderNames = new Vector();
    
    /**
     * The two parallel arrays hold pageFeedCount valid entries. Capacity starts at 3 and grows by
     * 3, and clearPageFeeds nulls both arrays.
     */
    public String[] pageFeedTitles;
    public String[] pageFeedUrls;
    public int pageFeedCount;
    
    public boolean missingFeed = false;
    
    public static String lastPageTitle = "";
    
    /**
     * In the lpk and dprompts stores, record 1 holds the one-byte value and each Descriptor takes
     * three records after it.
     */
    public static byte lpkValue = 0;
    public static Vector lpkRecords = new Vector();
    public static byte dpromptValue = 0;
    public static Vector dpromptRecords = new Vector();
    
    /**
     * In the sbarRec store, records 1 and 2 hold these two as decimal strings.
     */
    public static int sbarChecksum = 0;
    public static Vector sbarRecords = new Vector();
    public static int sbarIndex = -1;
    
    public static boolean storesCompatible = true;
    
    /**
     * When storesCompatible is false the lists stay empty and all three are marked dirty, so the next flush
     * rewrites their stores.
     */
    private void loadAll() {
        if (storesCompatible) {
            readStore("History", historyItems);
            historyDirty = false;
            
            readStore("Favorites", favoriteItems);
            favoritesDirty = false;
            
            // This resets the per-page feed arrays and missingFeed before the stored feeds are
            // read.
            clearPageFeeds();
            
            readStore("Feeds", feedItems);
            feedsDirty = false;
            
            readStore("sbarRec", sbarRecords);
        } else {
            historyDirty = true;
            favoritesDirty = true;
            feedsDirty = true;
        }
        
        // lpk and dprompts load whether or not the stores are compatible, unlike the four stores
        // above.
        readStore("lpk", lpkRecords);
        readStore("dprompts", dpromptRecords);
        
        if (Settings.storeVersion == 2) {
            // Store version 2: folder names become favourite entries of kind 1 and the folder store is dropped
            int sz = folderNames.size();
            
            favoritesDirty = true;
            
            for (int i = 0; i < sz; i++) {
                Entry item = new Entry();
                item.name = item.label = (String)folderNames.elementAt(i);
                item.value = "";
                item.kind = 1;
                favoriteItems.addElement(item);
            }
            
            try { RecordStore.deleteRecordStore("FavFolders"); } catch (Exception e) {}
        } else {
            for (int i = 0; i < favoriteItems.size(); i++) {
                Entry item = (Entry)favoriteItems.elementAt(i);
                // This rebuilds the folder label list from favourites marked as kind 1.
                if (1 == item.kind) folderNames.addElement(item.label);
            }
        }
    }
    
    PageStore() {
        MenuRecord.persistRecords(null, true);
        
        loadAll();
    }
    
    /**
     * Appends the records of storeName to items, keeping entries already in the list, and sets the
     * matching static header fields. Record ids are 1-based, so index idx reads record idx + 1.
     * openRecordStore with true creates a missing store empty, which yields no entries. Any
     * exception stops reading but keeps what was already appended, and the store is then closed.
     */
    private static void readStore(String storeName, Vector items) {
        RecordStore store = null;
        
        try {
            store = RecordStore.openRecordStore(storeName, true);
            
            int idx = 0;
            int numRecords = store.getNumRecords();
            
            // Example: 7 records mean the header plus two kind, flags and name triples.
            if (storeName.equals("lpk") || storeName.equals("dprompts")) {
                if (numRecords > 0) {
                    byte[] data = store.getRecord(1);
                    
                    if (storeName.equals("lpk")) {
                        lpkValue = data[0];
                    } else if (Strings.packFormat == 3) {
                        dpromptValue = data[0];
                    } else {
                        // Outside pack format 3, setting idx to numRecords skips every prompt triple,
                        // so no dprompt records are loaded.
                        idx = numRecords;
                    }
                    
                    // This skips the header record, so triples start at record 2.
                    idx++;
                }
                
                // If the count is not 1 plus a multiple of 3, the last getRecord fails and the
                // catch keeps earlier triples. With 6 records, the first triple loads and the
                // second is dropped, because a Descriptor is added only after all three reads
                // succeed.
                while (idx < numRecords) {
                    Descriptor promptRec = new Descriptor();
                    
                    promptRec.kind = store.getRecord(idx + 1)[0];
                    idx++;
                    
                    promptRec.flags = store.getRecord(idx + 1)[0];
                    idx++;
                    
                    promptRec.name = TextFont.decodeString(store.getRecord(idx + 1));
                    idx++;
                    
                    items.addElement(promptRec);
                }
            } else {
                // The two header records leave idx at 2, so sbar entries start at record 3.
                if (storeName.equals("sbarRec") && numRecords > 0) {
                    idx++;
                    sbarChecksum = Integer.parseInt(new String(store.getRecord(1)));
                    
                    idx++;
                    sbarIndex = Integer.parseInt(new String(store.getRecord(2)));
                }
                
                // The pre-increments read records 1, 2 and 3. In an empty store the first
                // getRecord throws, and the list stays empty. The trim turns the single space that
                // writeStore saves for an empty title back into an empty string.
                if (storeName.equals("Favorites") && Settings.storeVersion >= 4) {
                    favoritesChecksum = Integer.parseInt(new String(store.getRecord(++idx)));
                    favoriteColor = Integer.parseInt(new String(store.getRecord(++idx)));
                    favoriteTitle = TextFont.decodeString(store.getRecord(++idx));
                    favoriteTitle = favoriteTitle.trim();
                }
                
                for (; idx < numRecords; idx++) {
                    Entry item = null;
                    
                    // deserializeItem returns null on a checksum mismatch or a record of 8 bytes
                    // or less, and such records are skipped. An entry whose read stopped partway
                    // keeps null fields and is skipped by the next check.
                    if ((item = deserializeItem(store.getRecord(idx + 1))) != null) {
                        if (item.value == null || item.name == null) continue;
                        
                        items.addElement(item);
                    }
                }
            }
        } catch (Exception e) {
        }
        
        try { if (store != null) store.closeRecordStore(); } catch (Exception e) {}
    }
    
    public final void addHistory(String title, String key, String pageUrl, byte[] rawData) {
        // The flag is raised before the key check, so even an ignored call marks history dirty.
        historyDirty = true;
        
        if (key == null || key.length() == 0) return;
        
        if (title.length() == 0 && key != null) title = key;
        // 253 characters plus "..." caps a title at 256.
        if (title.length() > 256) title = title.substring(0, 253) + "...";
        
        int itemCount = historyItems.size();
        
        Entry item = new Entry();
        item.name = title;
        item.value = key;
        item.url = pageUrl;
        item.data = rawData;
        item.timestamp = GraphicsUtil.currentTimeMillis();
        
        try {
            int i;
            
            // For a key already in history, the old entry is removed and the new item takes the
            // front, with no size check.
            for (i = 0; i < itemCount; i++) {
                if (((Entry)historyItems.elementAt(i)).value.equals(key)) {
                    historyItems.removeElementAt(i);
                    historyItems.insertElementAt(item, 0);
                    break;
                }
            }
            
            if (i >= itemCount) {
                // The new item counts raw lengths only, without the 9-byte overhead or the 2 for
                // null fields that itemSize adds. The total is checked against 8192.
                int totalSize = (title != null? title.length() : 0) + 
                (key != null? key.length() : 0) + 
                (pageUrl != null? pageUrl.length() : 0) + 
                (rawData != null? rawData.length : 0) + 
                historySize();
                
                // The oldest entries are dropped from the end until the total fits. Example: 8000
                // of history plus a 300-character item gives 8300, so tail entries go until the
                // total is at most 8192 or the list is empty.
                while ((totalSize > 8192) && (itemCount > 0)) {
                    totalSize -= itemSize((Entry)historyItems.elementAt(itemCount - 1));
                    historyItems.removeElementAt(itemCount - 1);
                    itemCount = historyItems.size();
                }
                
                historyItems.insertElementAt(item, 0);
            }
        } catch (Exception e) {}
    }
    
    /**
     * Size estimate only: chars plus bytes, with 2 for each null field and 9 fixed. For example,
     * title 10, key 20, null pageUrl and null data gives 10+20+2+2+9 = 43.
     */
    private static int itemSize(Entry entry) {
        return ((entry.name != null)? entry.name.length() : 2) +
        ((entry.value != null)? entry.value.length() : 2) +
        ((entry.url != null)? entry.url.length() : 2) +
        ((entry.data != null)? entry.data.length : 2) +
        9;
    }
    
    private int historySize() {
        int totalSize = 0;
        
        for (int i = 0, sz = historyItems.size(); i < sz; i++) {
            totalSize += itemSize((Entry)historyItems.elementAt(i));
        }
        
        return totalSize;
    }
    
    /**
     * A full store is not retried here, and the flag is cleared whatever writeStore returns.
     */
    public final void flushHistory() {
        if (historyDirty) {
            writeStore("History", historyItems);
            historyDirty = false;
        }
    }
    
    /**
     * This writes every time, with no dirty check and no retry.
     */
    public static void flushLpk() {
        writeStore("lpk", lpkRecords);
    }
    
    public static void flushDprompts() {
        // The second write's result is ignored.
        if (!writeStore("dprompts", dpromptRecords)) {
            THJava.checkHistory(-1);
            
            writeStore("dprompts", dpromptRecords);
        }
    }
    
    public static void flushSbarRec() {
        if (!writeStore("sbarRec", sbarRecords)) {
            THJava.checkHistory(-1);
            
            writeStore("sbarRec", sbarRecords);
        }
    }
    
    /**
     * The store is deleted first and then rebuilt from the list, so a write that fails partway can
     * leave a truncated store. An empty History or Feeds list leaves no store at all; the other
     * stores keep their header records.
     */
    private static synchronized boolean writeStore(String storeName, Vector items) {
        boolean success = true;
        
        try { RecordStore.deleteRecordStore(storeName); } catch (Exception e) {}
        
        if ((items.size() == 0) && (storeName.equals("History") || storeName.equals("Feeds"))) return true;
        
        RecordStore store = null;
        
        try {
            store = RecordStore.openRecordStore(storeName, true);
            
            int itemCount = items.size();
            
            // This layout mirrors readStore: a one-byte header, then kind, flags and encoded name
            // as three records per Descriptor. The one-byte buffer is reused because addRecord
            // stores its bytes at the call.
            if (storeName.equals("lpk") || storeName.equals("dprompts")) {
                byte[] data = new byte[1];
                
                if (storeName.equals("lpk")) {
                    data[0] = lpkValue;
                } else {
                    data[0] = dpromptValue;
                }
                
                store.addRecord(data, 0, data.length);
                
                for (int j = 0; j < itemCount; j++) {
                    Descriptor promptRec = (Descriptor)items.elementAt(j);
                    
                    data[0] = promptRec.kind;
                    store.addRecord(data, 0, data.length);
                    
                    data[0] = promptRec.flags;
                    store.addRecord(data, 0, data.length);
                    
                    byte[] bytes = TextFont.encode(promptRec.name);
                    store.addRecord(bytes, 0, bytes.length);
                }
            } else {
                // Both header values are saved as decimal text, which readStore parses back with
                // Integer.parseInt.
                if (storeName.equals("sbarRec")) {
                    byte[] seqFields = String.valueOf(sbarChecksum).getBytes();
                    store.addRecord(seqFields, 0, seqFields.length);
                    
                    byte[] idxFields = String.valueOf(sbarIndex).getBytes();
                    store.addRecord(idxFields, 0, idxFields.length);
                }
                
                if (storeName.equals("Favorites")) {
                    byte[] flagsFields = String.valueOf(favoritesChecksum).getBytes();
                    store.addRecord(flagsFields, 0, flagsFields.length);
                    
                    byte[] colorFields = String.valueOf(favoriteColor).getBytes();
                    store.addRecord(colorFields, 0, colorFields.length);
                    
                    byte[] bytes;
                    
                    // An empty title is saved as one space; readStore's trim restores it.
                    if (favoriteTitle.length() == 0) {
                        bytes = TextFont.encode(" ");
                    } else {
                        bytes = TextFont.encode(favoriteTitle);
                    }
                    
                    store.addRecord(bytes, 0, bytes.length);
                }
                
                for (int i = 0; i < itemCount; i++) {
                    byte[] bytes = serializeItem((Entry)items.elementAt(i));
                    
                    store.addRecord(bytes, 0, bytes.length);
                }
            }
        } catch (Exception e) {
            // Only a full store reports false. Any other failure still returns true, which keeps
            // the flush methods from retrying.
            if (e instanceof RecordStoreFullException) success = false; 
        }
        
        try { if (store != null) store.closeRecordStore(); } catch (Exception e) {}
        
        return success;
    }
    
    /**
     * The entry is appended with no duplicate check, a null url and kind 0.
     */
    public final void addFavorite(String key, String title, byte[] rawData) {
        favoritesDirty = true;
        
        Entry item = new Entry();
        
        item.name = title;
        item.value = key;
        item.data = rawData;
        item.timestamp = GraphicsUtil.currentTimeMillis();
        
        favoriteItems.addElement(item);
    }
    
    public final void flushFavorites() {
        // The second writeStore runs only after a failed first write and after checkHistory(-1).
        if (favoritesDirty && !writeStore("Favorites", favoriteItems)) {
            THJava.checkHistory(-1);
            
            writeStore("Favorites", favoriteItems);
            favoritesDirty = false;
        }
    }
    
    public final void flushFeeds() {
        if (feedsDirty && !writeStore("Feeds", feedItems)) {
            THJava.checkHistory(-1);
            
            writeStore("Feeds", feedItems);
        }
        
        // The flag clears even when both writes failed.
        feedsDirty = false;
    }
    
    /**
     * Requires a non-empty history, since it first sets flags to 1 on the newest history entry.
     * The first feed whose value equals key then gets the current time and flags 0 and marks feeds
     * dirty.
     */
    public final void markFeedRead(String key) {
        ((Entry)historyItems.elementAt(0)).flags = 1; 
        
        int sz = feedItems.size();
        
        for (int i = 0; i < sz; i++) {
            Entry item = (Entry)feedItems.elementAt(i);
            
            if (key.equals(item.value)) {
                item.timestamp = GraphicsUtil.currentTimeMillis();
                item.flags = 0;
                feedsDirty = true; 
                return;
            }
        }
        
        // Set when no feed has this key. clearPageFeeds resets it.
        missingFeed = true;
    }
    
    /**
     * Example: the fourth call finds count 3 equal to length 3, copies into arrays of length 6,
     * and stores at index 3.
     */
    public final void addPageFeed(String title, String url) {
        if (pageFeedTitles == null) {
            pageFeedTitles = new String[3];
            pageFeedUrls = new String[3];
        } else if (pageFeedCount == pageFeedTitles.length) {
            String[] titlesCopy = new String[pageFeedCount + 3];
            String[] urlsCopy = new String[pageFeedCount + 3];
            
            for (int i = 0; i < pageFeedCount; i++) {
                titlesCopy[i] = pageFeedTitles[i];
                urlsCopy[i] = pageFeedUrls[i];
            }
            
            pageFeedTitles = titlesCopy;
            pageFeedUrls = urlsCopy;
        }
        
        pageFeedTitles[pageFeedCount] = title;
        pageFeedUrls[pageFeedCount++] = url;
    }
    
    public final void clearPageFeeds() {
        pageFeedTitles = null;
        pageFeedUrls = null;
        pageFeedCount = 0;
        
        missingFeed = false;
    }
    
    /**
     * Only the first feed with this key changes; status is cut to a byte. If no feed matches,
     * nothing is marked dirty.
     */
    public final void setFeedStatus(String key, int status) {
        int sz = feedItems.size();
        
        for (int i = 0; i < sz; i++) {
            Entry item = (Entry)feedItems.elementAt(i);
            
            if (key.equals(item.value)) {
                item.flags = (byte)status;
                feedsDirty = true; 
                
                return;
            }
        }
    }
    
    /**
     * Field order must match deserializeItem. The kind byte and server id are written
     * unconditionally, which the reader expects only from version 4. The trailer is an OR of the
     * title and key hash codes, checked on read from version 2. The data length is written as a
     * short and read back unsigned, so it holds arrays of up to 65535 bytes.
     * Returns null if writing fails.
     */
    private static byte[] serializeItem(Entry item) {
        byte[] serializedData = null;
        
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(256);
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            
            // Null strings are saved as empty ones, so they read back as "" and not null. writeUTF
            // fails on strings over 65535 encoded bytes, and then null is returned.
            dataStream.writeUTF((item.name != null? item.name : ""));
            dataStream.writeUTF((item.value != null? item.value : ""));
            dataStream.writeUTF((item.url != null? item.url : ""));
            
            dataStream.writeByte(item.kind);
            
            if (item.data == null) {
                dataStream.writeShort(0);
            } else {
                dataStream.writeShort(item.data.length);
                dataStream.write(item.data);
            }
            
            dataStream.writeLong(item.timestamp);
            dataStream.writeByte(item.flags);
            dataStream.writeInt(item.serverId);
            
            dataStream.writeInt((item.name != null? item.name.hashCode() : 0) | (item.value != null? item.value.hashCode() : 0));
            
            dataStream.flush();
            serializedData = byteStream.toByteArray();
            dataStream.close();
        } catch (Exception e) {}
        
        return serializedData;
    }
    
    /**
     * Returns null for records of 8 bytes or less or for a checksum mismatch. On any other read
     * failure it returns the entry with only the fields read so far.
     */
    private static Entry deserializeItem(byte[] data) {
        if ((data != null) && (data.length <= 8)) return null; 
        
        Entry item = new Entry();
        
        try {
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
            
            item.name = dataStream.readUTF();
            item.value = dataStream.readUTF();
            item.url = dataStream.readUTF();
            item.label = ""; 
            
            // Before version 4 no kind byte is expected and kind is 0; serverId below follows the
            // same version rule.
            if (Settings.storeVersion >= 4) {
                item.kind = dataStream.readByte();
            } else {
                item.kind = 0;
            }
            
            int dataLength = dataStream.readUnsignedShort();
            
            if (dataLength > 0) {
                item.data = new byte[dataLength];
                dataStream.read(item.data);
            }
            
            item.timestamp = dataStream.readLong();
            item.flags = dataStream.readByte();
            
            if (Settings.storeVersion > 3) {
                item.serverId = dataStream.readInt();
            } else {
                item.serverId = 0; 
            }
            
            // From version 2, a trailer that differs from the recomputed hash OR rejects the
            // record.
            if (Settings.storeVersion > 1) {
                if (dataStream.readInt() != 
                ((item.name != null ? item.name.hashCode() : 0) | (item.value != null ? item.value.hashCode() : 0))) {
                    dataStream.close();
                    return null;
                }
            }
            
            dataStream.close();
        } catch (Exception e) {}
        
        return item;
    }
    
}
