final class FontSwitch extends Region {
    private byte mode = 0;

    FontSwitch(int m) {
        mode = (byte) m;
        reset();
    }

    /**
     * A mode at or above layoutSizes[2] gets the large layout and exactly layoutSizes[1] the
     * medium one. Every other value, including those between the two sizes, gets the small layout.
     */
    final void onLayout() {
        // Pick the painter that matches the level of this mode
        if (mode >= ProtocolHandler.layoutSizes[2]) {
            ProtocolHandler.currentLayout = ProtocolHandler.largeLayout;
        } else if (mode == ProtocolHandler.layoutSizes[1]) {
            ProtocolHandler.currentLayout = ProtocolHandler.mediumLayout;
        } else {
            ProtocolHandler.currentLayout = ProtocolHandler.smallLayout;
        }
    }
}
