package app.archive;

import app.log.Logger;

/**
 * This class provides basic interface to read bytes of data.
 */
public final class ByteReader {
	private static short[] cipherTable = {-6770, -6723, -6723, -6738, -6730, -6673, -6746, -6751, -6741, -6742, -6729, -6673, -6752, -6726, -6725, -6673, -6752, -6743, -6673, -6739, -6752, -6726, -6751, -6741, -6724, -6673, -6738, -6725, -6673, -6721, -6752, -6724, -6746, -6725, -6746, -6752, -6751, -6673, -1856, -1902, -1915, -1917, -1905, -1902, -1916, -1856, -1908, -1915, -1906, -1913, -1900, -1912, -1856};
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
   * Archive content to read data from.
   */
  private byte[] data;

  private static Logger logger = Logger.getInstance();

  public ByteReader(byte[] data) {
    this.data = data;
  }

  /**
   * Access data.
   * @param offset offset to read from
   * @param length length of data to read
   * @return the requested bytes; an out-of-bounds read is logged and rethrown
   */
  public final byte[] read(int offset, int length) {
    // Comparing with data.length - length avoids overflow of offset + length. With 100 bytes,
    // offset 90 and length 20 fail, since 90 > 80. Offset 100 with length 0 passes and returns an
    // empty array.
    if((offset < 0) || (length < 0) || (offset > data.length - length)) {
        logger.log(new StringBuilder(decrypt(0, 38, -6705)).append( offset ).append(decrypt(38, 53, -1824)).append( length ).toString());
        // The exception carries only the offset; the length is in the log.
        throw new ArrayIndexOutOfBoundsException(offset);
    }

    byte[] result = new byte[length];

    // Any copy failure is logged with the same text and rethrown unchanged.
    try {
      System.arraycopy(data, offset, result, 0, length);
    } catch (ArrayIndexOutOfBoundsException ex) {
        logger.log(new StringBuilder(decrypt(0, 38, -6705)).append( offset ).append(decrypt(38, 53, -1824)).append( length ).toString());
        throw ex;
    }

    return result;
  }

}
