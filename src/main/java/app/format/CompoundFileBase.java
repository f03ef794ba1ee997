package app.format;

/**
 * Layout of a compound (OLE2) file: a 512-byte header, then 512-byte sectors, sector n starting at
 * byte (n + 1) * 512. Values are little-endian.
 */
public abstract class CompoundFileBase {

    /** The eight bytes every compound file starts with. */
    protected static final byte[] SIGNATURE = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0,
            (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1};

    protected static final int BIG_BLOCK_SIZE = 512;
    protected static final int PROPERTY_STORAGE_BLOCK_SIZE = 128;

    // Header offsets.
    protected static final int NUM_BIG_BLOCK_DEPOT_BLOCKS_POS = 0x2c;
    protected static final int ROOT_START_BLOCK_POS = 0x30;
    protected static final int SMALL_BLOCK_DEPOT_BLOCK_POS = 0x3c;
    protected static final int NUM_SMALL_BLOCK_DEPOT_BLOCKS_POS = 0x40;
    protected static final int EXTENSION_BLOCK_POS = 0x44;
    protected static final int NUM_EXTENSION_BLOCK_POS = 0x48;
    protected static final int BIG_BLOCK_DEPOT_BLOCKS_POS = 0x4c;

    /** Reads the little-endian int at pos. */
    public static int getInt(byte[] d, int pos) {
        return (d[pos] & 0xff) | (d[pos + 1] & 0xff) << 8 | (d[pos + 2] & 0xff) << 16
                | (d[pos + 3] & 0xff) << 24;
    }

    /** Reads the little-endian unsigned short at pos. */
    public static int getShort(byte[] d, int pos) {
        return (d[pos] & 0xff) | (d[pos + 1] & 0xff) << 8;
    }
}
