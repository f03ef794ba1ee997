/*
 * Defines the exception thrown when archive data cannot be read, together with a fixed set of
 * eight message objects built once when the class loads. Each message text comes from XOR-ing a
 * slice of one shared short table with that message's own key. The constructor passes the chosen
 * message's text to the superclass.
 */
package app.archive;

import app.settings.ArchiveException;

/**
 * This exception is thrown when archive cannot be read/is corrupted.
 */
public final class ArchiveReadException extends ArchiveException {
	/**
	 * Holds the encoded characters of all eight messages back to back. It must be declared above
	 * the MESSAGE fields: static initializers run top to bottom, and decrypt would otherwise see a
	 * null table.
	 */
	private static short[] cipherTable = {10426, 10369, 10397, 10378, 10380, 10368, 10376, 10369, 10374, 10389, 10378, 10379, 10447, 10381, 10374, 10377, 10377, 10447, 10393, 10378, 10397, 10396, 10374, 10368, 10369, 256, 317, 309, 288, 294, 305, 288, 289, 357, 290, 297, 298, 295, 292, 297, 310, 5910, 5943, 5932, 6008, 5945, 5940, 5940, 6008, 5943, 5950, 6008, 5932, 5936, 5949, 6008, 5949, 5920, 5947, 5949, 5940, 6008, 5950, 5937, 5940, 5949, 6008, 5947, 5943, 5933, 5940, 5948, 6008, 5946, 5949, 6008, 5930, 5949, 5945, 5948, 1143, 1099, 1094, 1027, 1098, 1101, 1107, 1110, 1111, 1027, 1093, 1098, 1103, 1094, 1027, 1108, 1090, 1104, 1027, 1101, 1100, 1111, 1027, 1093, 1100, 1110, 1101, 1095, 3596, 3639, 3640, 3643, 3637, 3644, 3705, 3629, 3638, 3705, 3627, 3644, 3642, 3638, 3646, 3639, 3632, 3619, 3644, 3705, 3606, 3605, 3612, 3705, 3626, 3629, 3627, 3644, 3640, 3636, 2869, 2841, 2843, 2822, 2841, 2819, 2840, 2834, 2902, 2832, 2847, 2842, 2835, 2902, 2834, 2841, 2835, 2821, 2902, 2840, 2841, 2818, 2902, 2837, 2841, 2840, 2818, 2839, 2847, 2840, 2902, 2818, 2846, 2835, 2902, 2821, 2822, 2835, 2837, 2847, 2832, 2847, 2835, 2834, 2902, 2821, 2818, 2820, 2835, 2839, 2843, 1238, 1258, 1255, 1186, 1269, 1261, 1264, 1257, 1248, 1261, 1261, 1257, 1186, 1259, 1265, 1186, 1266, 1251, 1265, 1265, 1269, 1261, 1264, 1254, 1186, 1266, 1264, 1261, 1270, 1255, 1249, 1270, 1255, 1254, 3111, 3099, 3094, 3155, 3093, 3098, 3103, 3094, 3155, 3093, 3100, 3073, 3102, 3090, 3079, 3155, 3098, 3072, 3155, 3088, 3100, 3073, 3073, 3078, 3075, 3079};
	/**
	 * Builds a string of to - from characters, each one being cipherTable[from + i] XOR k. Keeping
	 * from <= to avoids a negative array size, and to must stay within the table or indexing
	 * throws.
	 */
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
   * Static repository for generic messages.
   */

  static final class Message {
    public String text;

    Message(String text) {
      this.text = text;
    }

  }

  /**
   * The message ranges run 0–25, 25–41, 41–80 and onward to 223–249, so each slice starts where
   * the previous one ends.
   */
  static final Message MESSAGE_1 = new Message(decrypt(0, 25, 10479));

  static final Message MESSAGE_2 = new Message(decrypt(25, 41, 325));

  static final Message MESSAGE_3 = new Message(decrypt(41, 80, 5976));

  static final Message MESSAGE_4 = new Message(decrypt(80, 108, 1059));

  static final Message MESSAGE_5 = new Message(decrypt(108, 138, 3673));

  static final Message MESSAGE_6 = new Message(decrypt(138, 189, 2934));

  static final Message MESSAGE_7 = new Message(decrypt(189, 223, 1154));

  static final Message MESSAGE_8 = new Message(decrypt(223, 249, 3187));

  // <summary>
  /// Initialize an exception with message text.
  /// </summary>
  public ArchiveReadException(Message message) {
    // A null message throws NullPointerException here, before the superclass constructor receives
    // any text.
    super(message.text);
  }

}
