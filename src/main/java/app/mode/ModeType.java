package app.mode;

/**
 * This class keeps the classification of file modes (i.e. file currently being
 * operated)
 */
public final class ModeType {
	/**
	 * Declared before the constants below because static fields initialize in text order, and
	 * decrypt reads this table.
	 */
	private static short[] cipherTable = {4370, 4361, 4374, 11711, 11705, 11698, 11688, 11694, 11705, 11566, 11555, 11576, 11576, 11555, 11553, 825, 774, 768, 775, 794, 789, 778};
	/**
	 * Returns the entries from index from (inclusive) to index to (exclusive), each XORed with k
	 * and turned into a char.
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
  // <summary>
  /// All enumerated values.
  /// </summary>
  private static ModeType[] values = new ModeType[0];

  /**
   * Each constructor call appends itself to values, so values lists FIRST, SECOND, THIRD, then
   * FOURTH, in that order.
   */
  public static ModeType FIRST = new ModeType(0, decrypt(0, 3, 4454));

  public static ModeType SECOND = new ModeType(1, decrypt(3, 9, 11740));
  public static ModeType THIRD = new ModeType(2, decrypt(9, 15, 11596));
  /**
   * Value assigned to this member.
   */
  public int code;
  private ModeType(int code, String label) {
    this.code = code;
    this.label = label;

    // Grows the array by one copy per instance, which is cheap for four members.
    ModeType[] tmpValues = values;
    values = new ModeType[tmpValues.length + 1];
    System.arraycopy(tmpValues, 0, values, 0, tmpValues.length);
    values[tmpValues.length] = this;
  }

  /**
   * A text label associated with this member.
   */
  private String label;

  /// <summary>
  /// Return enumaration Type member reference from int value.
  /// </summary>
  /// <param name="iValue">Int value associated with reference.</param>
  /// <returns>Enumerated value for passed in int, THIRD if none matches.</returns>
  public static ModeType fromCode(int iValue) {
    // Linear scan; the first member with a matching code wins.
    for (int i = 0; i < values.length; i++) {
      if (values[i].code == iValue) {
        return values[i];
      }
    }

    // Unknown codes fall back to THIRD rather than null.
    return THIRD;
  }
  
    public static ModeType FOURTH = new ModeType(3,  decrypt(15, 22, 883));
  
  
}
