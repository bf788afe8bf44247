import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * The texts the screens show, looked up by number. The English texts are compiled in, so get()
 * works from the first static initialiser on. A language pack that the server sends (tag 77)
 * replaces them and is kept in the record store "strings", which init() loads at the next start.
 *
 * Pack layout, all numbers big-endian: int total length of the pack in bytes (these 4 bytes
 * included), byte version, unsigned short count, then count times: unsigned short id, unsigned
 * short byte length n, n bytes of UTF-8 text. Ids missing from a pack keep their English text.
 * The record holds the language id in its first byte and the pack after it.
 */
final class Strings {

    /** Language id (Descriptor.kind) of the texts in use; 0 for the compiled-in English. */
    static byte languageId = 0;

    /** Version (Descriptor.flags) of the texts in use; 0 for the compiled-in English. */
    static byte languageVersion = 0;

    /** Format of the string packs this client reads, the 3 in "<LN 1 3 k>". */
    static final byte packFormat = 3;

    private static final String STORE = "strings";

    /**
     * Ids run from 0 to 283; an id with no text here returns "" from get.
     */
    private static final String[] english = new String[284];

    /**
     * The table is always replaced whole and never written to in place; english is never changed,
     * so every pack starts from the English texts.
     */
    private static String[] table = english;

    /** The pack being received: language id, then the pack bytes; null when none is pending. */
    private static byte[] pending = null;
    /**
     * Bytes of the pending pack received so far.
     */
    private static int received = 0;

    static {
        String[] t = english;
        t[5] = "New";
        t[6] = "Entries";
        t[11] = "Text size";
        t[12] = "Small";
        t[13] = "Large";
        t[14] = "Extra large";
        t[16] = "Medium large";
        t[17] = "Auto";
        t[18] = "Exit";
        t[19] = "Menu";
        t[20] = "Cancel";
        t[21] = "page";
        t[22] = "home";
        t[24] = "Go to";
        t[25] = "Forward";
        t[26] = "Back";
        t[27] = "Stop";
        t[28] = "Refresh";
        t[29] = "Close";
        t[30] = "Favorites";
        t[31] = "Settings";
        t[32] = "Secure connection";
        t[33] = "Clear private data";
        t[36] = "Page";
        t[37] = "Hide overview";
        t[38] = "Show overview";
        t[39] = "Help";
        // The right soft key with no action: an empty label draws no box and takes no tap.
        t[40] = "";
        t[42] = "Image";
        t[43] = "Image quality";
        t[44] = "Colour quality";
        t[45] = "Select";
        t[46] = "Delete";
        t[47] = "Delete all";
        t[48] = "OK";
        t[49] = "Clear private data";
        t[50] = "Delete the cookies and other private data that the server keeps for you?";
        t[51] = "Menu";
        t[52] = "Error";
        t[53] = "Cannot connect to the server.";
        t[54] = "Network access was not allowed.";
        t[56] = "Connection error. ";
        t[57] = "Not enough memory. The browser has to close.";
        t[58] = "THJava";
        t[59] = "Go to URL";
        t[62] = "Edit";
        t[65] = "Enter text";
        t[66] = "There is no image here.";
        t[71] = "About";
        t[80] = "History";
        t[81] = "Original size";
        t[82] = "Fit screen";
        t[83] = "Fit width";
        t[84] = "Fit height";
        t[88] = " Continue?";
        t[89] = "Confirm";
        t[90] = "Main window";
        t[91] = "Switch window";
        t[93] = "Direct";
        t[94] = "Via server";
        t[95] = "Medium";
        t[96] = "Low";
        t[97] = "High";
        t[98] = "Secure pages now go through the server, which sends them to the phone encrypted.";
        t[99] = "Clear";
        t[100] = "Open it in the phone's browser? THJava will close.";
        t[101] = "Version ";
        t[102] = " is available. Download it now?";
        // User agents: 104 mobile (the default), 105 desktop. They differ in the first 11
        // characters, which THJava.rebuildCommands compares.
        t[104] = "Mozilla/4.0 (compatible; THJava; MIDP-2.0; CLDC-1.1) Mobile";
        t[105] = "Mozilla/5.0 (X11; Linux x86_64)";
        t[107] = "Send report";
        t[110] = "Feeds";
        t[116] = "Tell a friend";
        t[117] = "Send SMS";
        t[118] = "Call";
        t[124] = "Edit favorite";
        t[125] = "Add to favorites";
        t[126] = "Problem";
        t[127] = "Add a comment";
        t[128] = "Send";
        t[134] = "Something went wrong. Send a report about it?";
        t[138] = "Desktop view";
        t[139] = "Mobile view";
        t[142] = "Delete all favorites?";
        t[143] = "Delete the whole history?";
        t[144] = "Delete all feeds?";
        t[145] = "Yes";
        t[146] = "No";
        t[148] = "More...";
        t[149] = "My pages";
        t[150] = "Loading";
        t[152] = "Keys";
        t[153] = "License";
        t[154] = "FAQ";
        t[155] = "Support";
        t[156] = "Feedback";
        t[157] = "Online help";
        t[158] = "Accept";
        t[166] = "Page feeds";
        t[169] = "Font packs";
        t[170] = "Install";
        t[171] = "Remove";
        t[172] = "System info";
        t[173] = "Secure connection";
        t[174] = "The secure connection failed. Use the server's encryption instead?";
        t[181] = "Language";
        t[184] = "To";
        t[185] = "No images";
        t[195] = "Sunday";
        t[196] = "Monday";
        t[197] = "Tuesday";
        t[198] = "Wednesday";
        t[199] = "Thursday";
        t[200] = "Friday";
        t[201] = "Saturday";
        t[202] = "Today";
        t[203] = "Older";
        t[204] = "Subscribe";
        t[205] = "Your e-mail";
        t[206] = "Friend's e-mail";
        t[207] = "Friend's phone";
        t[208] = "Message";
        t[209] = "Invalid e-mail address: ";
        t[210] = "Enter your friend's e-mail address or phone number.";
        t[211] = "I browse the web on my phone with THJava. Try it too!";
        t[214] = "The list is empty.";
        t[216] = " Continue?";
        t[217] = "Message not sent";
        t[218] = "Cannot show this content";
        t[222] = "Warning";
        t[223] = "Version";
        t[224] = "Model";
        t[225] = "Carrier: ";
        t[226] = "IMEI: ";
        t[227] = "Unknown";
        t[229] = "Build";
        t[233] = "Delete this favorite?";
        t[234] = "Delete this feed?";
        t[238] = "History";
        t[240] = "Starting";
        t[248] = "Number";
        t[249] = "Popup";
        t[251] = "Message";
        t[252] = "Select to edit";
        t[255] = "Recent addresses";
        t[281] = "Find";
        t[282] = "Find in page";
        t[283] = "More settings";
    }

    /**
     * Only static members; no instances.
     */
    private Strings() {
    }

    /**
     * The text with this number, or "" for a number that has none.
     */
    static String get(int id) {
        // The field is read once, so a swap by use() during this call cannot mix two tables.
        String[] t = table;
        if (id < 0 || id >= t.length || t[id] == null) {
            return "";
        }
        return t[id];
    }

    /**
     * Loads the language pack stored by storeBytes, if there is one, and makes the commands that
     * take their labels from here.
     */
    static void init() {
        try {
            // false: the store is not created if it is missing; the exception then leaves the
            // English texts in place.
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            try {
                // The pack is always record 1, the first id a new store gives and the one save
                // overwrites.
                if (store.getNumRecords() > 0) {
                    use(store.getRecord(1));
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // no stored pack: the English texts stay
        }
        // The commands are made even when no pack was loaded.
        THJava.instance.rebuildCommands();
    }

    /**
     * Takes one chunk of the language pack the server sends: data belongs at offset in the pack
     * of the language with id language. The chunk at offset 0 starts a new pack. When all of it has come,
     * the pack is stored, its texts replace the ones in use and the commands are made again.
     */
    static void storeBytes(byte[] data, int offset, byte language) {
        try {
            if (offset == 0) {
                // The pack's total length is read big-endian from the first chunk; e.g. 00 00 01
                // 00 gives 256. The 4 length bytes are part of that total.
                int total = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
                // One extra byte at the front holds the language id, so pack offset n goes to
                // index n + 1. A negative total throws, is caught and leaves nothing pending.
                pending = new byte[total + 1];
                pending[0] = language;
                received = 0;
            }
            // A chunk with no pack started, or one that runs past the declared end, is dropped.
            if (pending == null || offset + data.length > pending.length - 1) {
                return;
            }
            System.arraycopy(data, 0, pending, offset + 1, data.length);
            received += data.length;
            // The pack is complete once the count of received bytes reaches the total; e.g. a
            // 256-byte pack sent in two 128-byte chunks completes on the second.
            if (received < pending.length - 1) {
                return;
            }
            byte[] record = pending;
            pending = null;
            // use runs before save, so a pack that fails to parse throws here and is never stored.
            use(record);
            save(record);
            Settings.layoutFlags |= 4;
            THJava.instance.rebuildCommands();
        } catch (Exception e) {
            pending = null;
        }
    }

    /**
     * Keeps the record for the next start. If it cannot be stored, the texts stay in use until
     * the program ends.
     */
    private static void save(byte[] record) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, record, 0, record.length);
                } else {
                    store.addRecord(record, 0, record.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Switches to the texts of a stored record: language id, then the pack.
     */
    private static void use(byte[] record) throws Exception {
        // Starts after the language byte; readInt skips the pack's length field.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record, 1, record.length - 1));
        in.readInt();
        byte version = in.readByte();
        int count = in.readUnsignedShort();
        // A copy of the English texts, so ids the pack leaves out keep their English text.
        String[] t = new String[english.length];
        System.arraycopy(english, 0, t, 0, t.length);
        for (int i = 0; i < count; i++) {
            int id = in.readUnsignedShort();
            byte[] text = new byte[in.readUnsignedShort()];
            in.readFully(text);
            // Ids past the table are ignored.
            if (id < t.length) {
                t[id] = TextFont.decodeString(text);
            }
        }
        // The table is swapped only after the whole pack has been read, so a short pack throws
        // first and the texts in use stay as they were.
        table = t;
        languageId = record[0];
        languageVersion = version;
    }
}
