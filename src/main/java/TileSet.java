final class TileSet extends Region {
    private byte mode = 0;

    TileSet(int m) {
        mode = (byte) m;
        reset();
    }

    /**
     * A mode at or above levels[2] gets the high painter and exactly levels[1] the mid one. Every
     * other value, including those between the two levels, gets the low painter.
     */
    final void onLayout() {
        // Pick the painter that matches the level of this mode
        if (mode >= ProtocolHandler.levels[2]) {
            ProtocolHandler.currentPainter = ProtocolHandler.highPainter;
        } else if (mode == ProtocolHandler.levels[1]) {
            ProtocolHandler.currentPainter = ProtocolHandler.midPainter;
        } else {
            ProtocolHandler.currentPainter = ProtocolHandler.lowPainter;
        }
    }
}
