/*
 * Keeps a menu definition received as bytes in the "menuadv" record store, parses it into static
 * records and adds them to an application menu. Each record holds its own entry at index 0;
 * records whose type is not 1 also hold child entries after it. Type 2 records become submenus.
 * When an item is chosen, showEntry picks the entry and sends its value as markup together with
 * its server id.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

final class MenuRecord implements ChoiceListener
{
	/**
	 * Parsed records, shared by all callers; null until a parse succeeds, and set back to null
	 * when one fails.
	 */
	private static MenuRecord[] menuRecords = null;
	private static byte recordCount = 0;
	/**
	 * The first four bytes of the stored data read as a big-endian int; for example 00 00 01 02
	 * gives 258.
	 */
	static int storeVersion = 0;
	/**
	 * 1 means a single entry; any other value reads children, and 2 also shows them as a submenu.
	 */
	private int type = 0;
	private int childCount = 0;
    /**
     * entries[0] is the record's own entry and entries[1..childCount] are its children, so child i
     * sits at index i + 1.
     */
    private Entry[] entries;
  
    private MenuRecord()
    {
    }
    
    static int addToMenu(Menu menu, int startIndex)
    {
        // Nothing loaded yet, or the data failed to parse, so no items are added.
        if (menuRecords == null) return 0;

        // Example: with startIndex 5 and three records, items go at 5, 6 and 7, and the method
        // returns 3 so the caller can carry on numbering.
        for (int c = 0; c < recordCount; c++)
        {
            String text = MenuRecord.menuRecords[c].entries[0].name;
            int index = startIndex + c;
            Menu submenu;
            MenuItem item;
            if ((MenuRecord.menuRecords[c]).type == 2)
            {
                submenu = new Menu((MenuRecord.menuRecords[c]).childCount, 0, 0, true);
                // Child items take indices 0 to childCount - 1 in the submenu and carry their
                // entry as target, so the listener receives the entry directly.
                for (int i = 1; i <= (MenuRecord.menuRecords[c]).childCount; i++)
                {
                    (item = submenu.addEntry(148, (MenuRecord.menuRecords[c]).entries[i].name, i - 1, null)).target = (MenuRecord.menuRecords[c]).entries[i];
                    item.listener = MenuRecord.menuRecords[c];
                }
            }
            else
                submenu = null;

            (item = menu.addEntry(148, text, index, submenu)).listener = MenuRecord.menuRecords[c];
        }

        return recordCount;
    }

    /**
     * With load true, the data argument is replaced by record 1 of the store; with load false, the
     * data is written as the store's only record. In both cases the bytes are then parsed.
     */
    static void persistRecords(byte[] data, boolean load)
    {
        RecordStore store = null;
        try
        {
            if (load)
            {
                // load from the record store
                store = RecordStore.openRecordStore("menuadv", false);
                data = store.getRecord(1);
                store.closeRecordStore();
            }
            else
            {
                // write to the record store
                try
                {
                    // Deleting first leaves a fresh store, where the single added record gets id
                    // 1, the id the load path reads.
                    RecordStore.deleteRecordStore("menuadv");
                }
                catch (Exception e)
                {
                }
                store = RecordStore.openRecordStore("menuadv", true);
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            // A failed read or write still closes the store it opened.
            try { if (store != null) store.closeRecordStore(); } catch (Exception e2) { }
        }

        // If opening or reading the store failed, data still holds the argument, so a null
        // argument means nothing is parsed and the old records stay.
        if (data == null) return;
        // read back the saved structure
        try
        {
			storeVersion = (data[0] << 24) |
                            ((data[1] & 0xFF) << 16) |
                            ((data[2] & 0xFF) << 8) |
                             (data[3] & 0xFF);
            Entry entry;
            MenuRecord menurecord;
			// After the version comes a varint record count. Each record is a varint type, a
			// length-prefixed name and value, and a varint server id. Records whose type is not 1
			// then add a varint child count and that many name, value and server id triples.
			ByteArrayInputStream input = new ByteArrayInputStream(data, 4, data.length - 4);
			// The count is cast to a byte, so values above 127 wrap. A negative count makes the
			// array allocation throw, and the catch drops all records, as for any entry that fails
			// to parse.
			menuRecords = new MenuRecord [recordCount = (byte)ProtocolHandler.readVarintStream(input)];
            byte[] bytes;
            for (int c = 0; c < menuRecords.length; c++)
            {
                entry = new Entry();
                menuRecords[c] = menurecord = new MenuRecord();
                menurecord.type = ProtocolHandler.readVarintStream(input);
                bytes = new byte[ProtocolHandler.readVarintStream(input)];
                input.read(bytes);
                entry.name = TextFont.decodeString(bytes);
                bytes = new byte[ProtocolHandler.readVarintStream(input)];
                input.read(bytes);
                entry.value = TextFont.decodeString(bytes);
                entry.serverId = ProtocolHandler.readVarintStream(input);
                if (menurecord.type != 1)
                {
                    menurecord.childCount = ProtocolHandler.readVarintStream(input);
                    menurecord.entries = new Entry [menurecord.childCount + 1];
                    menurecord.entries[0] = entry;
                    for (int i = 1; i <= menurecord.childCount; i++)
                    {
                        entry = new Entry();
						// Child entries are marked kind 3.
						entry.kind = 3;
                        bytes = new byte[ProtocolHandler.readVarintStream(input)];
                        input.read(bytes);
                        entry.name = TextFont.decodeString(bytes);
                        bytes = new byte[ProtocolHandler.readVarintStream(input)];
                        input.read(bytes);
                        entry.value = TextFont.decodeString(bytes);
                        entry.serverId = ProtocolHandler.readVarintStream(input);
                        menurecord.entries[i] = entry;
                    }

                }
                else
				{
                    menurecord.entries = new Entry [1];
					menurecord.entries[0] = entry;
				}
            }
        }
        catch (Exception e)
        {
            // Any parse error drops all records, so addToMenu then adds nothing.
            menuRecords = null;
            recordCount = 0;
        }
    }

    public final void showEntry(int selected, Entry entry)
    {
		// A given entry is sent directly. Otherwise a type 1 record sends its own entry and a
		// non-negative selected sends child selected + 1. A negative selected shows a list of the
		// child names with this record as target, and nothing is sent yet.
		if (entry == null)
		{
			if (type == 1)
				entry = entries[0];
			else
			{
				if (selected >= 0)
					entry = entries[selected + 1];
				else
				{
					int c;
					String[] titles = new String[childCount];
					for (c = 0; c < childCount; c++)
						titles[c] = entries[c + 1].name;
					ListScreen list = new ListScreen(titles, Strings.get(45), 0, 148);
					list.target = this;
					list.onShow();
					return;
				}
			}
        }
		if (entry != null)
        { 
			// The value goes out in a url tag after an SID tag with the entry's server id.
			THJava.sendMarkup(ProtocolHandler.buildPositionTag() + "<SID 1 " + entry.serverId + ">\r\n" + Connection.wrapUrl(entry.value));
			return;
		}
	}
}
