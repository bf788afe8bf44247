import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class Settings {
	public static byte	secureMode = 1;
	public static byte secureSwitchMode = 0;
	public static boolean vibrate = false;
	public static boolean	favoritesReceived = false;
	private static boolean fullScreen = false;
	private static boolean showHints = true;
	public static byte loadFlags = 0;
	public static byte layoutFlags = 0;
	private static byte lastPage = 0;
	private static byte fontSize = 3;
	public static byte imageQuality = 2;
	public static byte colorQuality = 2;
	public static byte language = 1;
	public static byte textSize = 1;
	private static long lastSeen = 0;
	private static long lastSaved = 0;
	public static long totalTime = 0;
	public static String nickname = "";
	public static String server = "";
	public static String homeUrl = "";
	public static String userAgent = Strings.get(104);
	public static String region;
	public static String userEmail;
	public static String proxy;
	private static byte storeFlags = 0;
	public static boolean loaded = false;
	static int storeVersion = 0;	/* the record store file format version */
	
	// From version 2 on, each string is preceded by its hash code and is only taken if the hash matches.
	private static String readString(DataInputStream dataInputStream, String oldString) throws IOException {
		// Stores before version 2 carry no hash, so storedHash stays 0 and is not used; version 1
		// always takes the stored string.
		int storedHash = (storeVersion > 1) ? dataInputStream.readInt() : 0;
		String newString = dataInputStream.readUTF();
		// A hash mismatch keeps the caller's current value, so a damaged string falls back to the
		// in-memory value instead of replacing it.
		if (storeVersion == 1 || (newString != null && newString.hashCode() == storedHash))
			oldString = newString;
		return oldString;
	}
	
	// The in-memory settings are read from persistent storage.
	// @see Settings#save
	static final void load() {		
		if (loaded)	return;
		// Wider screens start with textSize 3 and vibrate on; a stored record read further down
		// overrides both.
		if (THJava.instance.getCanvas().canvasWidth > 176) {
			textSize = 3;
			vibrate = true;
		}
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("propertiesus", true);
			if (recordStore.getNumRecords() > 0) {
				DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
				// the format to read; storeVersion keeps the version that was stored
				int readVersion = dataInputStream.readInt();
				// A version above 5 is treated as 0, which skips the field block below and clears
				// PageStore.storesCompatible.
				if (readVersion > 5) {	// unknown newer format
					readVersion = 0;
				}
				storeVersion = readVersion;
				// Versions 1 to 3 share the version 5 field layout and are read with it, but the
				// page stores are marked dirty so they get rewritten.
				if (readVersion == 1 || readVersion == 2 || readVersion == 3) {
					readVersion = 5;	// if still compatible
					PageStore.historyDirty = true;
					PageStore.favoritesDirty = true;
					PageStore.feedsDirty = true;
				}
				// Every stored version from 1 to 4 is read as 5 and sets bit 0x01 of loadFlags.
				// Version 0, an unknown newer format among them, stays incompatible.
				if (storeVersion > 0 && storeVersion <= 4) {
					readVersion = 5;
					loadFlags |= 0x01;
				}
				if (readVersion == 5) {
					// Version 1 stored a boolean here, mapped so that true gives secureMode 0 and false
					// gives secureMode 1; later versions store the byte directly.
					if (storeVersion == 1) {
						boolean legacyFlag = dataInputStream.readBoolean();
						if (legacyFlag)
							secureMode = 0;
						else secureMode = 1;
					} else {
						secureMode = dataInputStream.readByte();
					}
					// Fields must be read in exactly the order save writes them; any reordering
					// shifts every later field.
					vibrate = dataInputStream.readBoolean();
					favoritesReceived = dataInputStream.readBoolean();
					fullScreen = dataInputStream.readBoolean();
					showHints = dataInputStream.readBoolean();
					lastPage = dataInputStream.readByte();
					fontSize = dataInputStream.readByte();
					imageQuality = dataInputStream.readByte();
					textSize = dataInputStream.readByte();
					lastSeen = dataInputStream.readLong();
					lastSaved = dataInputStream.readLong();
					totalTime = dataInputStream.readLong();
					nickname = readString(dataInputStream, nickname);
					server = readString(dataInputStream, server);
					userAgent = readString(dataInputStream, userAgent);
					region = readString(dataInputStream, region);
					userEmail = readString(dataInputStream, userEmail);
					// The proxy string and layoutFlags exist only from version 2 on; a version 1
					// record leaves proxy unchanged and sets layoutFlags to 0.
					if (storeVersion > 1)
						proxy = readString(dataInputStream, proxy);
					layoutFlags = (storeVersion > 1) ? dataInputStream.readByte() : 0;
				} else {	// if not compatible
					PageStore.storesCompatible = false;
				}
				// The byte total is present only when save ran with extraMenuEnabled, and only in
				// stores newer than version 2. A record written with a different flag setting
				// leaves this read out of step with the data.
				if (THJava.extraMenuEnabled && storeVersion > 2) {
					Connection.totalBytes = dataInputStream.readLong();
				}
				// Only bit 0x01 of the stored byte is taken; it is ORed in, so a bit already set
				// in memory is never cleared by loading.
				storeFlags |= dataInputStream.readByte() & 0x01;
				homeUrl = readString(dataInputStream, homeUrl);
				dataInputStream.close();
				// loaded is set only after a full read, so a missing or unreadable record leaves
				// it false. A later call then reads the store again.
				loaded = true;
			}		
		} catch (Exception e) {}
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (Exception e) {}			
	}

	// Persist the current settings to disk.
	// @see Settings#load
	static final void save() {
		try {
			// The store is deleted and recreated so the settings always sit in a single record,
			// which load reads back as record 1.
			RecordStore.deleteRecordStore("propertiesus");
		} catch (Exception e) {}
		RecordStore recordStore = null;
		try {
			// This is only the starting capacity of the buffer, which grows as needed; length is
			// later replaced by the real size.
			int length = 512;	// default estimate: 512 bytes
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(length);
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// Always writes version 5, so the layout below must match the version 5 branch of
			// load.
			dataOutputStream.writeInt(5);	// version 5
			dataOutputStream.writeByte(secureMode);
			dataOutputStream.writeBoolean(vibrate);
			dataOutputStream.writeBoolean(favoritesReceived);
			dataOutputStream.writeBoolean(fullScreen);
			dataOutputStream.writeBoolean(showHints);
			dataOutputStream.writeByte(lastPage);
			dataOutputStream.writeByte(fontSize);
			dataOutputStream.writeByte(imageQuality);
			dataOutputStream.writeByte(textSize);
			dataOutputStream.writeLong(lastSeen);
			dataOutputStream.writeLong(lastSaved);
			dataOutputStream.writeLong(totalTime);
			// writeUTF and hashCode need non-null strings; nulls are stored as empty strings and
			// stay empty in memory afterwards.
			if (nickname == null) nickname = "";
			if (server == null) server = "";
			if (userAgent == null) userAgent = "";
			if (region == null) region = "";
			if (userEmail == null) userEmail = "";
			if (proxy == null) proxy = "";
			dataOutputStream.writeInt(nickname.hashCode());
			dataOutputStream.writeUTF(nickname);
			dataOutputStream.writeInt(server.hashCode());
			dataOutputStream.writeUTF(server);
			dataOutputStream.writeInt(userAgent.hashCode());
			dataOutputStream.writeUTF(userAgent);
			dataOutputStream.writeInt(region.hashCode());
			dataOutputStream.writeUTF(region);
			dataOutputStream.writeInt(userEmail.hashCode());
			dataOutputStream.writeUTF(userEmail);
			dataOutputStream.writeInt(proxy.hashCode());
			dataOutputStream.writeUTF(proxy);
			dataOutputStream.writeByte(layoutFlags);
			// Whether this field is present depends on extraMenuEnabled at save time; load relies
			// on the same flag to decide whether to read it.
			if (THJava.extraMenuEnabled)
				dataOutputStream.writeLong(Connection.totalBytes);
			dataOutputStream.writeByte(storeFlags & 0x01);
			// homeUrl is not null-checked like the other strings; a null value throws here and the
			// catch drops the whole save.
			dataOutputStream.writeInt(homeUrl.hashCode());
			dataOutputStream.writeUTF(homeUrl);
			dataOutputStream.flush();
			byte[] buffer = byteArrayOutputStream.toByteArray();
			length = buffer.length;
			dataOutputStream.close();
			recordStore = RecordStore.openRecordStore("propertiesus", true);
			recordStore.addRecord(buffer, 0, length);
			// After the first save in the new format, the page stores are written again once and
			// storeVersion is raised so this happens only once.
			if (storeVersion < 5 && ProtocolHandler.store != null) {
				PageStore.favoritesDirty = true;
				PageStore.feedsDirty = true;
				PageStore.historyDirty = true;
				THJava.saveState();
				storeVersion = 5;
			}
			// Bit 0x08 is set only in memory after the save, so it reaches the store only on the
			// next save.
			if ((layoutFlags & 0x08) != 0x08)	layoutFlags |= 0x08;
		} catch (Exception e) {}
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {}
	}

	// Stores the user-agent string and saves the settings if it changed.
	static final void setUserAgent(String string) {
		// A null userAgent throws here; an equal string skips the save.
		if (userAgent.equals(string))	return;
		userAgent = string;
		save();
	}

	public static final void setSecureMode(byte value) {
		// Unlike setImageQuality, this saves even when the value has not changed.
		secureMode = value;

		save();
	}

	public static final void setImageQuality(byte value) {
		if (imageQuality == value) return;

		imageQuality = value;

		save();
	}
}
