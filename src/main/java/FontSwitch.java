final class FontSwitch extends Region {
    private byte fontSize = 0;

    FontSwitch(int size) {
        // Narrowed to a byte, so sizes above 127 wrap before the layoutSizes comparisons.
        fontSize = (byte) size;
        reset();
    }

    /**
     * A fontSize at or above layoutSizes[2] gets the large layout and exactly layoutSizes[1] the
     * medium one. Every other value, including those between the two sizes, gets the small layout.
     */
    final void onLayout() {
        // Pick the layout that matches this font size
        if (fontSize >= ProtocolHandler.layoutSizes[2]) {
            ProtocolHandler.currentLayout = ProtocolHandler.largeLayout;
        } else if (fontSize == ProtocolHandler.layoutSizes[1]) {
            ProtocolHandler.currentLayout = ProtocolHandler.mediumLayout;
        } else {
            ProtocolHandler.currentLayout = ProtocolHandler.smallLayout;
        }
    }
}
