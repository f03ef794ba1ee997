package app.log;

import app.log.impl.LoggerDefaults;
import app.log.impl.StderrLogger;
import java.security.AccessControlException;

/**
 * Holds one shared instance, created on first use and kept for the life of the class. Callers
 * receive whatever that instance's getLogger() returns.
 */
public abstract class Logger {
  private static volatile Logger instance;
  private static short[] cipherTable = new short[] { -3534, -3535, -3527, -3527,
      -3525, -3540, -6880, -6900, -6890, -6897, -6905, -6845, -6899, -6900,
      -6889, -6845, -6902, -6899, -6896, -6889, -6910, -6899, -6889, -6902,
      -6910, -6889, -6906, -6845, -6897, -6900, -6908, -6908, -6906, -6895,
      -6845, -5792, -5835, -5837, -5847, -5842, -5849, -5792, -5852, -5851,
      -5850, -5855, -5835, -5844, -5836, -1868, -1896, -1918, -1893, -1901,
      -1833, -1895, -1896, -1917, -1833, -1890, -1895, -1916, -1917, -1898,
      -1895, -1917, -1890, -1898, -1917, -1902, -1833, -1893, -1896, -1904,
      -1904, -1902, -1915, -1833, -3750, -3825, -3831, -3821, -3820, -3811,
      -3750, -3810, -3809, -3812, -3813, -3825, -3818, -3826, -5990, -5962,
      -5972, -5963, -5955, -5895, -5961, -5962, -5971, -5895, -5968, -5961,
      -5974, -5971, -5960, -5961, -5971, -5968, -5960, -5971, -5956, -5895,
      -5963, -5962, -5954, -5954, -5956, -5973, -5895, -9166, -9113, -9119,
      -9093, -9092, -9099, -9166, -9098, -9097, -9100, -9101, -9113, -9090,
      -9114, -2053, -2089, -2099, -2092, -2084, -2152, -2090, -2089, -2100,
      -2152, -2095, -2090, -2101, -2100, -2087, -2090, -2100, -2095, -2087,
      -2100, -2083, -2152, -2092, -2089, -2081, -2081, -2083, -2102, -2152,
      -2257, -2182, -2180, -2202, -2207, -2200, -2257, -2197, -2198, -2199,
      -2194, -2182, -2205, -2181
  };

  // Decodes a string from cipherTable[start, end) with the given XOR key.
  private static String decrypt(int start, int end, int decryptKey) {
    // Yields end - start chars, each one table entry XORed with the key and cut to 16 bits. For
    // example, (6, 35) yields 29 chars. If end < start, array creation throws; a range past the
    // table end throws on indexing.
    char[]charArray = new char[end - start];
    for (int i = 0; i < end - start; i++)
      charArray[i] = (char) (cipherTable[start + i] ^ decryptKey);
    return new String(charArray);
  }

  /**
   * Loaded implementations need a public no-argument constructor, because initialize() creates
   * them with Class.newInstance().
   */
  protected Logger() {
  }

  /*Returns the configured Logger for use by the application. If the
   * logger system property is set, the class it names will be used. Otherwise,
   * the default Logger implementation will be used. If the configured Logger
   * cannot be initialized, it will be replaced by one that logs messages to
   * STDERR.
   */
  public final static Logger getInstance() {
    // This check runs without the lock, so calls after setup skip synchronization. initialize()
    // repeats the check while holding the class lock.
    if (Logger.instance == null) {
      initialize();
    }
    // Returns the instance's getLogger() result, which an implementation may make something other
    // than itself.
    return Logger.instance.getLogger();
  }

  private synchronized static void initialize() {
    // Helps prevent a race condition
    if (instance != null) {
      return;
    }
    // Set before the try so a failing property lookup still leaves a class name for the warning.
    String loggerClass = LoggerDefaults.DEFAULT_LOGGER;

    try {
      loggerClass = System.getProperty(decrypt(0, 6, -3490));
      if (loggerClass == null) {
        loggerClass    = LoggerDefaults.DEFAULT_LOGGER;
      }
      // If the property is unset, the default class is used. Each caught failure below swaps in a
      // StderrLogger and warns through it, so these five cases never leave the instance null.
      Logger.instance  = (Logger) Class.forName(loggerClass).newInstance();
    }catch (IllegalAccessException e) {
      Logger.instance = new StderrLogger();
      Logger.instance.warn(new StringBuilder(decrypt(135, 164, -2120))
          .append(loggerClass).append(decrypt(164, 178, -2289)).toString());
    }catch (InstantiationException e) {
      Logger.instance = new StderrLogger();
      Logger.instance.warn(new StringBuilder(decrypt(92, 121, -5927))
          .append(loggerClass).append(decrypt(121, 135, -9198)).toString());
    }catch (AccessControlException e) {
      Logger.instance = new StderrLogger();
      Logger.instance.warn(new StringBuilder(decrypt(49, 78, -1801))
          .append(loggerClass).append(decrypt(78, 92, -3718)).toString());
    }catch (ClassNotFoundException e) {
      Logger.instance = new StderrLogger();
      Logger.instance.warn(new StringBuilder(decrypt(6, 35, -6813))
          .append(loggerClass).append(decrypt(35, 49, -5824)).toString());
    }catch (ClassCastException e) {
      Logger.instance = new StderrLogger();
      Logger.instance.warn(new StringBuilder("Logger class ")
          .append(loggerClass).append(" does not extend app.log.Logger").toString());
    }
  }

  public abstract Logger getLogger();

  /*Writes the given Log Message.
    * @param message Log Message
    */
  public abstract void log(Object message);

  /*Logs a Throwable with the message.
    * @param message Log message
   * @param t Throwable being Logged
   */
  public abstract void logError(Object message, Throwable t);

  /*Log the given warning.
   * @param message warning message
   */
  public abstract void warn(Object message);

  /*Sets the debug flag of the implementation.
   * @param debug flag passed on to the implementation
   */
  public void setDebug(final boolean debug) {
    // By default, do nothing
  }
}
