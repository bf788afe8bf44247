// 由五個 short 座標值與一個 int 值組成的數據結構
final class Bounds
{
    public short left;
    public short top;
    public short right;
    public short bottom;
    public short margin;
    public int flags;

    /**
     * The private constructor ignores its byte argument; the package constructor below only
     * delegates to it.
     */
    private Bounds(byte ignored) {
    }

    Bounds() {
        this((byte)0);
    }
}
