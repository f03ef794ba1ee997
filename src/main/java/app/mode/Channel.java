/*
 * Defines six fixed Channel constants, each holding a label built at class initialization by
 * decrypt, which XORs a slice of cipherTable with that constant's own key; the private constructor
 * keeps the set closed.
 */
package app.mode;

public final class Channel {

  private static short[] cipherTable = new short[] { 3999, 3998, 3999, 3988,
      11028, 11033, 11033, 1660, 1639, 1656, 3265, 3276, 3287, 3287, 3276,
      3278, 11732, 11741, 11742, 11724, 2710, 2701, 2691, 2700, 2704
  };

  // Decodes a string from cipherTable[start, end) with the given XOR key.
  private static String decrypt(int start, int end, int decryptKey) {
    // The label length is end minus start, so the slice 0 to 4 used by CHANNEL_0 gives four
    // characters.
    char[]charArray = new char[end - start];
    for (int i = 0; i < end - start; i++)
      charArray[i] = (char) (cipherTable[start + i] ^ decryptKey);
    return new String(charArray);
  }

  public static final Channel CHANNEL_0 = new Channel(decrypt(0, 4, 4081));
  public static final Channel CHANNEL_1 = new Channel(decrypt(4, 7, 11125));
  public static final Channel CHANNEL_2 = new Channel(decrypt(7, 10, 1544));
  public static final Channel CHANNEL_3 = new Channel(decrypt(10, 16, 3235));
  public static final Channel CHANNEL_4 = new Channel(decrypt(16, 20, 11704));
  public static final Channel CHANNEL_5 = new Channel(decrypt(20, 25, 2788));

  private String label;

  private Channel(String label) {
	    this.label = label;
	  }
}
