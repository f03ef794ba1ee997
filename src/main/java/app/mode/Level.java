/*
 * Defines six Level constants with codes 0 to 5 and labels decoded from cipherTable; each
 * constructor call registers its value in allValues, which fromCode scans to map an integer back
 * to a constant.
 */
package app.mode;

public final class Level {
	
	  private static short[] cipherTable = new short[] { 12268, 12270, 12261,
	      12270, 12281, 12266, 12263, 4919, 4926, 4925, 4911, 1254, 1248, 1259,
	      1265, 1271, 1248, 10715, 10688, 10702, 10689, 10717, 7165, 7154, 7159,
	      7159, 5438, 5409, 5415, 5408, 5437, 5426, 5421
	  };

	  // Decodes a string from cipherTable[start, end) with the given XOR key.
	  private static String decrypt(int start, int end, int decryptKey) {
	    char[]charArray = new char[end - start];
	    for (int i = 0; i < end - start; i++)
	      charArray[i] = (char) (cipherTable[start + i] ^ decryptKey);
	    return new String(charArray);
	  }
	
  /**
   * Declared above the constants, so it is already an empty array when their constructors run and
   * append to it.
   */
  private static Level[] allValues = new Level[0];

  public int code;
  private String label;

  public static Level LEVEL_0  = new Level(0, decrypt(0, 7, 12171));
  public static Level LEVEL_1  = new Level(1, decrypt(7, 11, 4955));
  public static Level LEVEL_2  = new Level(2, decrypt(11, 17, 1157));
  public static Level LEVEL_3  = new Level(3, decrypt(17, 22, 10665));
  public static Level LEVEL_4  = new Level(4, decrypt(22, 26, 7067));
  public static Level LEVEL_5  = new Level(5, decrypt(26, 33, 5460));

  // Each new value is appended to allValues for lookup by code.
  private Level(int code, String label) {
	    this.code = code;
	    this.label = label;
	    // The array grows by one per call: the third constant sees length 2, copies two entries
	    // and stores itself at index 2, so order matches declaration.
	    Level[]newValues = new Level[allValues.length + 1];
	    System.arraycopy(allValues, 0, newValues, 0, allValues.length);
	    newValues[allValues.length] = this;
	    allValues = newValues;
	  }

  public static Level fromCode(int code) {
	    for (int i = 0; i < allValues.length; i++)
	      if (allValues[i].code == code)
	        return allValues[i];
	    // An unmatched code, such as 9 or -1, returns LEVEL_0 rather than null.
	    return LEVEL_0;
	  }  
	}
