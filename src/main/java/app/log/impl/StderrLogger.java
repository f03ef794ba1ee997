package app.log.impl;

import app.log.Logger;

public class StderrLogger extends Logger {
	
	  private static short[] cipherTable = new short[] { -3539, -3558, -3558,
	      -3577, -3558, -3502, -3512, -7037, -6987, -7002, -6982, -6979, -6982,
	      -6989, -6930, -6924, -6924, -5652, -5670, -5687, -5675, -5678, -5675,
	      -5668, -5759, -5733, -5733
	  };

	  // Decodes a string from cipherTable[start, end) with the given XOR key.
	  private static String decrypt(int start, int end, int decryptKey) {
	    char[]charArray = new char[end - start];
	    for (int i = 0; i < end - start; i++)
	      charArray[i] = (char) (cipherTable[start + i] ^ decryptKey);
	    return new String(charArray);
	  }
	
  private boolean suppressDebugOutput = false;

  public StderrLogger() {
    super();
  }

  /*Logs the message
   * @param x message
   */
  @Override
  public final void log(final Object x) {
    // Prefix and message are written by two separate calls, so output from other threads may land
    // between them. log() ignores suppressDebugOutput.
    System.err.print(decrypt(0, 7, -3480));
    System.err.println(x);
  }

  /*Logs the Throwable.
   * @param x debug message
   * @param t Throwable
   */
  @Override
  public final void logError(final Object x, final Throwable t) {
    // Prints only while suppression is off. t must not be null.
    if (!suppressDebugOutput) {
      System.err.print(decrypt(7, 17, -6956));
      System.err.println(x);
      t.printStackTrace();
    }
  }

  /*Logs message with warn level.
   * @param x warning message
   */
  @Override
  public final void warn(final Object x) {
    if (!suppressDebugOutput) {
      System.err.print(decrypt(17, 27, -5701));
      System.err.println(x);
    }
  }

  /*Suppresses debugging output of this logger.
   *
   * @param debug if true, warnings and errors are no longer printed
   */
  @Override
  public final void setDebug(final boolean debug) {
	    // True turns warnings and errors off, the reverse of what the name suggests.
	    suppressDebugOutput = debug;
  }

  @Override
  public final Logger getLogger() {
    // This logger serves as its own shared instance.
    return this;
  }

  
}
