final class Entry {
	
	String name = null;

	String value = null;

	String url = null;

	byte[] data = null;

	byte kind = 0;

	long timestamp = 0L;

	/**
	 * Starts as "" rather than null, unlike the other text fields.
	 */
	String label = "";
	byte flags = 0;

	int serverId = 0;

	/** Resource name of the icon of a menu entry; null for the default icon. */
	String imageName = null;


    /**
     * The copy is shallow: data refers to the same byte array, so editing those bytes changes both
     * objects.
     */
    final Entry copy() {
        // Only data is shared mutable state. The String fields cannot be changed through either
        // object.
        Entry clone = new Entry();
        clone.name = name;
        clone.value = value;
        clone.url = url;
        clone.data = data;
        clone.timestamp = timestamp;
        clone.kind = kind;
        clone.label = label;
        clone.flags = flags;
        clone.serverId = serverId;
        return clone;
    }
}
