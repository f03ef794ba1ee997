package app.archive;

import java.util.ArrayList;

import app.format.CompoundFileBase;
import app.log.Logger;

public final class CompoundFileReader extends CompoundFileBase {
	/**
	 * The slices used below run back to back: 0 to 10, 10 to 54 and 54 to 106.
	 */
	private static short[] cipherTable = {-362, -341, -341, -336, -284, -383, -342, -336, -330, -323, -8214, -8243, -8256, -8244, -8239, -8239, -8250, -8256, -8233, -8317, -8233, -8250, -8239, -8242, -8246, -8243, -8254, -8233, -8244, -8239, -8317, -8251, -8244, -8239, -8317, -8240, -8242, -8254, -8241, -8241, -8317, -8255, -8241, -8244, -8256, -8248, -8317, -8240, -8233, -8239, -8250, -8254, -8242, -8317, -2291, -2257, -2254, -2259, -2248, -2257, -2263, -2268, -2179, -2258, -2263, -2254, -2257, -2244, -2246, -2248, -2179, -2258, -2252, -2265, -2248, -2179, -2252, -2253, -2242, -2254, -2253, -2258, -2252, -2258, -2263, -2248, -2253, -2263, -2179, -2262, -2252, -2263, -2251, -2179, -2241, -2255, -2254, -2242, -2250, -2179, -2242, -2251, -2244, -2252, -2253, -2189};
	private static String decrypt(int from, int to, int k)
	{
		char[] b = new char[to-from];
		for (int i=0; i < to-from; i++)
		{
			b[i] = (char)((int)cipherTable[from+i] ^ k);
		}
		return new String(b);
	}
  /**
   * All the entries in the file
   *
   */
  public ArrayList  entries;
  /**
   * Contents of the entire file is loaded into this array of bytes
   *
   */
  private byte[] data;
  /**
   * Holds the FAT
   *
   */
  private int[] nextSector;
  /**
   * This data structure holds a chain of mini sectors, again a linked list
   *
   */
  private int[] nextMiniSector;
  /**
   * Root structure
   *
   */
  private DirectoryEntry root;

  private static Logger logger = Logger.getInstance();

  /**
   * Loads the FAT, the mini FAT and the directory of a compound file held in d.
   *
   * @param d the whole file
   * @throws ArchiveReadException if d is no compound file or its structures point outside it
   */
  public CompoundFileReader(byte[] d) throws ArchiveReadException {
    data = d;
    for (int k = 0; k < SIGNATURE.length; k++) {
      if (data.length < BIG_BLOCK_SIZE || data[k] != SIGNATURE[k]) {
        throw new ArchiveReadException(ArchiveReadException.MESSAGE_8);
      }
    }

    // The FAT sectors are listed in the header (109 at most), then in a chain of extension
    // sectors holding 127 each and the next extension sector last.
    int numFat = getInt(data, NUM_BIG_BLOCK_DEPOT_BLOCKS_POS);
    if (numFat < 0 || numFat > data.length / BIG_BLOCK_SIZE) {
      throw new ArchiveReadException(ArchiveReadException.MESSAGE_8);
    }
    int[] fatSectors = new int[numFat];
    int ext = getInt(data, EXTENSION_BLOCK_POS);
    for (int k = 0, pos = BIG_BLOCK_DEPOT_BLOCKS_POS, left = 109; k < numFat; k++, left--, pos += 4) {
      if (left == 0) {
        if (ext < 0 || (long) (1 + ext) * BIG_BLOCK_SIZE + BIG_BLOCK_SIZE > data.length) {
          throw new ArchiveReadException(ArchiveReadException.MESSAGE_8);
        }
        pos = (1 + ext) * BIG_BLOCK_SIZE;
        ext = getInt(data, pos + 127 * 4);
        left = 127;
      }
      fatSectors[k] = getInt(data, pos);
    }
    nextSector = new int[numFat * 128];
    for (int k = 0; k < numFat; k++) {
      int s = fatSectors[k];
      if (s < 0 || (long) (1 + s) * BIG_BLOCK_SIZE + BIG_BLOCK_SIZE > data.length) {
        throw new ArchiveReadException(ArchiveReadException.MESSAGE_8);
      }
      for (int j = 0; j < 128; j++) {
        nextSector[k * 128 + j] = getInt(data, (1 + s) * BIG_BLOCK_SIZE + j * 4);
      }
    }

    // The mini FAT is a regular chain; each sector holds 128 links.
    int numMini = getInt(data, NUM_SMALL_BLOCK_DEPOT_BLOCKS_POS);
    if (numMini < 0 || numMini > nextSector.length) {
      throw new ArchiveReadException(ArchiveReadException.MESSAGE_8);
    }
    nextMiniSector = new int[numMini * 128];
    int iter = getInt(data, SMALL_BLOCK_DEPOT_BLOCK_POS);
    for (int k = 0; k < numMini && iter != -2; k++) {
      checkSector(iter);
      for (int j = 0; j < 128; j++) {
        nextMiniSector[k * 128 + j] = getInt(data, (1 + iter) * BIG_BLOCK_SIZE + j * 4);
      }
      iter = nextSector[iter];
    }

    // The directory chain holds four entries a sector; entry 0 is the root.
    entries = new ArrayList();
    iter = getInt(data, ROOT_START_BLOCK_POS);
    for (int i = 0; iter != -2; i++) {
      checkSector(iter);
      if (i > nextSector.length) {
        throw new ArchiveReadException(ArchiveReadException.MESSAGE_8);
      }
      for (int j = 0; j < BIG_BLOCK_SIZE; j += PROPERTY_STORAGE_BLOCK_SIZE) {
        entries.add(new DirectoryEntry(data, (1 + iter) * BIG_BLOCK_SIZE + j));
      }
      iter = nextSector[iter];
    }
    if (entries.isEmpty()) {
      throw new ArchiveReadException(ArchiveReadException.MESSAGE_8);
    }
    root = getEntry(0);
  }

  /**
   * Finds an entry by name
   * @param name the name of the entry to search for
   * @return the entry with the given name or null if no such entry found
   */
  public final DirectoryEntry findEntry(String name) {
    // Starts at the root and descends one level per pass through child links.
    DirectoryEntry de = root;
    int levels = 0;

    // At each level this searches only the child and the straight runs of previous and next links
    // from it, ignoring case. It returns null once a level has no child.
    while(de.child != -1 && levels++ < entries.size()) {
      de = getEntry(de.child);

      if(de.name.equalsIgnoreCase(name)) {
        return de;
      }

      DirectoryEntry d = de;
      int steps = 0;

      while(d.previous != -1 && steps++ < entries.size()) {
        d = getEntry(d.previous);

        if(d.name.equalsIgnoreCase(name)) {
          return d;
        }
      }

      d = de;
      steps = 0;

      while(d.next != -1 && steps++ < entries.size()) {
        d = getEntry(d.next);

        if(d.name.equalsIgnoreCase(name)) {
          return d;
        }
      }
    }

    return null;
  }

  /**
   * Generic stream reading function
   *
   * @param index index of the entry whose stream is read
   * @throws ArchiveReadException An exception is thrown if there is a problem reading from the stream
   * @return the stream in the array of bytes
   */
  public final byte[] readStream(int index) throws ArchiveReadException {
    DirectoryEntry de = getEntry(index);

    // Streams under 4096 bytes come from the mini stream, except the entry with this one name,
    // which is always read from regular sectors.
    if((de.size < 4096) &&
        !(de.name.equalsIgnoreCase(decrypt(0, 10, -316)))) {
      // use minifat

      // first read in the ministream first
      byte[] miniStream = new byte[0];
      // The mini stream is itself a regular sector chain that starts at the root entry.
      int iter = root.startSector;
      int i = 0;

      // -2 ends a chain. The counter caps the walk at nextSector.length + 1 sectors, so a looping
      // chain is reported instead of running forever.
      while((i <= nextSector.length) && (iter != -2)) {
        checkSector(iter);
        byte[] bTmp = new byte[miniStream.length + BIG_BLOCK_SIZE];
        System.arraycopy(miniStream, 0, bTmp, 0, miniStream.length);
        // A sector is BIG_BLOCK_SIZE (512) bytes. Sector n starts at (n + 1) * 512, so sector 3 is at byte
        // 2048.
        System.arraycopy(data, (1 + iter) * BIG_BLOCK_SIZE, bTmp, miniStream.length, BIG_BLOCK_SIZE);
        miniStream = bTmp;

        // A sector that points to itself is rejected at once.
        if(nextSector[iter] == iter) {
          throw new ArchiveReadException(ArchiveReadException.MESSAGE_8);
        } else {
          iter = nextSector[iter];
        }

        i++;
      }

      if(i > nextSector.length) {
        throw new ArchiveReadException(ArchiveReadException.MESSAGE_8);
      }

      // then collect the entry's mini sectors out of the ministream
      byte[] result = new byte[0];
      iter = de.startSector;
      i = 0;

      while((i <= nextMiniSector.length) && (iter != -2)) {
        // Mini sector n covers bytes n*64 to n*64+63 of the mini stream. The long cast keeps this
        // bound from overflowing.
        if((iter < 0) || (iter >= nextMiniSector.length) ||
            ((long) iter * 64 + 64 > miniStream.length)) {
          throw new ArchiveReadException(ArchiveReadException.MESSAGE_8);
        }
        byte[] bTmp = new byte[result.length + 64];
        System.arraycopy(result, 0, bTmp, 0, result.length);
        System.arraycopy(miniStream, iter * 64, bTmp, result.length, 64);
        result = bTmp;
        iter = nextMiniSector[iter];

        // -1 is accepted as the end of the chain, with a warning instead of an error.
        if (iter == -1) {
            logger.warn(new StringBuilder(decrypt(10, 54, -8285)).append( de.name ).toString());
            iter = -2;
        }

        i++;
      }
      if(i > nextMiniSector.length) {
        throw new ArchiveReadException(ArchiveReadException.MESSAGE_8);
      }

      // The length is a multiple of 64, not de.size, so callers get trailing padding.
      return result;
    } else {
      // get enough sectors, int count must be /512
      if((de.size < 0) || (de.size > data.length)) {
        throw new ArchiveReadException(ArchiveReadException.MESSAGE_8);
      }
      // Rounds up to whole sectors: a size of 1000 gives a count of 2 and a 1024-byte result.
      int count = de.size / BIG_BLOCK_SIZE;

      if((de.size % BIG_BLOCK_SIZE) != 0) {
        count++;
      }

      byte[] r = new byte[count * BIG_BLOCK_SIZE];
      int iter = de.startSector;
      int i = 0;

      // If the chain ends early, the rest of r stays zero-filled.
      while((iter != -2) && (i < count)) {
        checkSector(iter);
        System.arraycopy(data, (1 + iter) * BIG_BLOCK_SIZE, r, i * BIG_BLOCK_SIZE, BIG_BLOCK_SIZE);
        iter = nextSector[iter];
        i++;
      }
			// A chain longer than needed is cut at count sectors and only logged.
			if ((iter != -2 ) && (i == count))
			{
				logger.warn(decrypt(54, 106, -2211));
			}
      return r;
    }
  }

  /**
   * This function looks up one entry from the loaded file
   *
   * @param index the index of the entry to look up
   * @return a DirectoryEntry instance for this entry
   */
  public final DirectoryEntry getEntry(int index) {
    // The list is raw, so the cast assumes only DirectoryEntry objects are stored. A bad index
    // throws IndexOutOfBoundsException.
    return (DirectoryEntry) entries.get(index);
  }

  /**
   * Rejects sectors outside the FAT or whose 512 bytes would run past data. Long math avoids int
   * overflow.
   */
  private void checkSector(int sector) throws ArchiveReadException {
    if((sector < 0) || (sector >= nextSector.length) ||
        ((long) (1 + sector) * BIG_BLOCK_SIZE + BIG_BLOCK_SIZE > data.length)) {
      throw new ArchiveReadException(ArchiveReadException.MESSAGE_8);
    }
  }

}
