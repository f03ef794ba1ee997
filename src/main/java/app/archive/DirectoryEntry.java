package app.archive;

import static app.format.CompoundFileBase.getInt;
import static app.format.CompoundFileBase.getShort;

/**
 * One 128-byte entry of a compound file's directory. Links to other entries are indices into the
 * directory, -1 for none.
 */
public final class DirectoryEntry {

    public final String name;
    public final int previous;
    public final int next;
    public final int child;
    public final int startSector;
    public final int size;

    /** Reads the entry at offset pos of d. */
    DirectoryEntry(byte[] d, int pos) {
        // The name is UTF-16LE; its stored length in bytes counts the terminating zero.
        int nameBytes = getShort(d, pos + 0x40);
        int chars = Math.max(0, Math.min(nameBytes, 64) / 2 - 1);
        char[] n = new char[chars];
        for (int i = 0; i < chars; i++) {
            n[i] = (char) getShort(d, pos + i * 2);
        }
        name = new String(n);
        previous = getInt(d, pos + 0x44);
        next = getInt(d, pos + 0x48);
        child = getInt(d, pos + 0x4c);
        startSector = getInt(d, pos + 0x74);
        size = getInt(d, pos + 0x78);
    }
}
