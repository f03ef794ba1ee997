package app.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.junit.Test;

public class CompoundFileReaderTest {

    // Sectors: 0 FAT, 1 directory, 2 mini FAT, 3 mini stream, 4..11 the stream "Big".
    private static ByteBuffer build(byte[] small, byte[] big) {
        ByteBuffer b = ByteBuffer.allocate(13 * 512).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1});
        b.putInt(0x2c, 1).putInt(0x30, 1).putInt(0x3c, 2).putInt(0x40, 1).putInt(0x44, -2);
        for (int i = 0; i < 109; i++) b.putInt(0x4c + i * 4, i == 0 ? 0 : -1);
        int fat = 512;
        for (int i = 0; i < 128; i++) b.putInt(fat + i * 4, -1);
        b.putInt(fat, -3).putInt(fat + 4, -2).putInt(fat + 8, -2).putInt(fat + 12, -2);
        for (int s = 4; s < 11; s++) b.putInt(fat + s * 4, s + 1);
        b.putInt(fat + 11 * 4, -2);
        entry(b, 1024, "Root Entry", -1, -1, 1, 3, 128);
        entry(b, 1024 + 128, "Small", -1, 2, -1, 0, small.length);
        entry(b, 1024 + 256, "Big", -1, -1, -1, 4, big.length);
        b.putInt(1536, 1).putInt(1540, -2);
        b.position(2048); b.put(small);
        b.position(2560); b.put(big);
        return b;
    }

    private static void entry(ByteBuffer b, int pos, String name, int prev, int next, int child, int start, int size) {
        for (int i = 0; i < name.length(); i++) b.putChar(pos + i * 2, name.charAt(i));
        b.putShort(pos + 0x40, (short) (name.length() * 2 + 2));
        b.putInt(pos + 0x44, prev).putInt(pos + 0x48, next).putInt(pos + 0x4c, child);
        b.putInt(pos + 0x74, start).putInt(pos + 0x78, size);
    }

    @Test
    public void aByteReaderReadsTheSliceAsked() {
        assertArrayEquals(new byte[] {2, 3}, new ByteReader(new byte[] {1, 2, 3, 4}).read(1, 2));
    }

    @Test
    public void readsDirectoryAndStreams() throws Exception {
        byte[] small = new byte[100];
        byte[] big = new byte[4096];
        Arrays.fill(small, (byte) 7);
        for (int i = 0; i < big.length; i++) big[i] = (byte) i;
        CompoundFileReader reader = new CompoundFileReader(build(small, big).array());

        DirectoryEntry s = reader.findEntry("SMALL");
        assertEquals(100, s.size);
        byte[] smallRead = reader.readStream(1);
        assertEquals(128, smallRead.length); // whole mini sectors
        assertArrayEquals(small, Arrays.copyOf(smallRead, 100));

        assertEquals(4, reader.findEntry("big").startSector);
        assertArrayEquals(big, reader.readStream(2));
        assertNull(reader.findEntry("missing"));
    }

    @Test(expected = ArchiveReadException.class)
    public void loopingMiniStreamChainIsRejected() throws Exception {
        ByteBuffer b = build(new byte[10], new byte[4096]);
        b.putInt(512 + 3 * 4, 3); // mini stream sector points to itself
        new CompoundFileReader(b.array()).readStream(1);
    }
}
