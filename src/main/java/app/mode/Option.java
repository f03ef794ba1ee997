/*
 * Defines fourteen Option constants with codes 0 to 13, each labelled by a string decoded from
 * cipherTable during class initialization. The constructor appends each new constant to allValues,
 * so once setup finishes the array holds all fourteen in declaration order. fromCode searches that
 * array linearly to turn an integer code back into its constant.
 */
package app.mode;

public final class Option {

  private static short[] cipherTable = new short[] { 4548, 4549, 4548, 4559,
      1935, 1939, 1938, 1941, 6704, 6712, 6713, 6708, 6696, 6704, 7462, 7459,
      7473, 7466, 7463, 7462, 4600, 4595, 4584, 4584, 4601, 4600, 5250, 5278,
      5279, 5269, 5277, 11215, 11204, 11230, 11209, 11207, 11214, 1225, 1216,
      1224, 1235, 97, 105, 104, 101, 121, 97, 44, 104, 109, 127, 100, 105, 104,
      11384, 11389, 11375, 11380, 11324, 11384, 11379, 11368, 7516, 7508, 7509,
      7512, 7492, 7516, 7441, 7509, 7504, 7490, 7513, 7441, 7509, 7518, 7493,
      4151, 4114, 4096, 4123, 4179, 4119, 4124, 4103, 4179, 4119, 4124, 4103,
      11995, 12019, 12018, 12031, 12003, 12027, 11958, 12018, 12023, 12005,
      12030, 11958, 12018, 12025, 12002, 11958, 12018, 12025, 12002, 145, 174,
      163, 172, 182, 167, 166, 226, 166, 163, 177, 170, 226, 166, 173, 182
  };

  // Decodes a string from cipherTable[start, end) with the given XOR key.
  private static String decrypt(int start, int end, int decryptKey) {
    // Each character is the table entry XOR the key, cast to char; the slices sit back to back, so
    // OPTION_1 reads indexes 4 to 7 right after OPTION_0's 0 to 3.
    char[]charArray = new char[end - start];
    for (int i = 0; i < end - start; i++)
      charArray[i] = (char) (cipherTable[start + i] ^ decryptKey);
    return new String(charArray);
  }

  // Must be initialized before the constants below, whose constructors use it.
  private static Option[] allValues = new Option[0];

  /**
   * Codes are assigned in declaration order, so each constant's code equals its index in
   * allValues.
   */
  public static final Option OPTION_0  = new Option(0, decrypt(0, 4, 4522));
  public static final Option OPTION_1  = new Option(1, decrypt(4, 8, 2043));
  public static final Option OPTION_2  = new Option(2, decrypt(8, 14, 6749));
  public static final Option OPTION_3  = new Option(3, decrypt(14, 20, 7490));
  public static final Option OPTION_4  = new Option(4, decrypt(20, 26, 4508));
  public static final Option OPTION_5  = new Option(5, decrypt(26, 31, 5366));
  public static final Option OPTION_6  = new Option(6, decrypt(31, 37, 11179));
  public static final Option OPTION_7  = new Option(7, decrypt(37, 41, 1185));
  public static final Option OPTION_8  = new Option(8, decrypt(41, 54, 12));
  public static final Option OPTION_9  = new Option(9, decrypt(54, 62, 11292));
  public static final Option OPTION_10 = new Option(10, decrypt(62, 77, 7473));
  public static final Option OPTION_11 = new Option(11, decrypt(77, 89, 4211));
  public static final Option OPTION_12 = new Option(12, decrypt(89, 108, 11926));
  public static final Option OPTION_13 = new Option(13, decrypt(108, 124, 194));

  public int code;
  public String label;

  // Each new value is appended to allValues for lookup by code.
  private Option(int code, String label) {
	    this.code = code;
	    this.label = label;
	    // Copy-and-replace keeps the array exactly sized: with thirteen entries stored, OPTION_13
	    // makes a fourteen-slot array and takes the last slot.
	    Option[]newValues = new Option[allValues.length + 1];
	    System.arraycopy(allValues, 0, newValues, 0, allValues.length);
	    newValues[allValues.length] = this;
	    allValues = newValues;
	  }

  /**
   * fromCode(12) yields OPTION_12, while an unknown code such as 20 falls through to OPTION_0.
   */
  public static Option fromCode(int code) {
	    for (int i = 0; i < allValues.length; i++)
	      if (allValues[i].code == code)
	        return allValues[i];
	    return OPTION_0;
	  }
}
