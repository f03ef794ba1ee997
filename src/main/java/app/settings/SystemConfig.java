/*
 * SystemConfig gathers runtime settings, mostly from JVM system properties read once in the
 * constructor, and holds them in public or private fields. The first try block reads boolean flags
 * plus an optional log file and output path, and the second one picks the locale and may replace
 * the output path. getMessages lazily creates the LocalizedMessages for the chosen locale and
 * caches it both in a field and in a per-instance map keyed by locale.
 */
package app.settings;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import app.lexer.LocalizedMessages;
import app.core.Defaults;
import app.log.Logger;

public final class SystemConfig {

    private static short[] stringData = {2072,2058,2078,2140,2076,2077,2053,2067,2048,2076,2075,2076,2069,2049,5210,5192,5212,5150,5214,5215,5204,5186,5201,5191,5209,5214,5207,5187,5642,5656,5644,5710,5646,5647,5646,5633,5645,5637,5651,9056,9074,9062,8996,9060,9061,9069,9065,7164,7150,7162,7096,7160,7161,7140,7159,7138,4130,4144,4132,4198,4134,4135,4133,4141,4154,4143,4141,4140,4139,4141,4132,4132,4139,4128,4141,4139,4131,4155,2496,2514,2502,2436,2500,2501,2508,2501,2520,2503,2527,2502,2507,2507,2510,2496,2527,2521,2526,1019,1001,1021,959,1023,1022,993,995,1022,993,1012,995,997,1000,994,1012,997,994,1844,1830,1842,1904,1847,1849,1840,1841,1836,1851,1852,1842,1855,1840,1845,1837,9817,9803,9823,9757,9821,9820,9808,9814,9823,9823,9797,9810,9823,9818,9815,9810,9799,9818,9820,9821,1380,1398,1378,1312,1391,1403,1402,1377,1384,1383,1378,1402,1387,1404,6327,6309,6321,6387,6312,6318,6328,6313,6328,6320,6317,6322,6319,6332,6319,6308,6331,6324,6321,6328,6329,6312,6319,6324,6323,6330,6314,6319,6324,6313,6328,7477,7463,7475,7537,7467,7482,7474,7471,7472,7469,7486,7469,7462,7481,7478,7475,7482,7483,7466,7469,7478,7473,7480,7464,7469,7478,7467,7482,7483,7478,7469,7482,7484,7467,7472,7469,7462,9962,9957,9952,9961,9890,9961,9954,9967,9955,9960,9957,9954,9963,137,190,190,163,190,236,173,175,175,169,191,191,165,162,171,236,191,181,191,184,169,161,236,188,190,163,188,169,190,184,165,169,191,226,6232,6218,6238,6172,6238,6227,6236,6229,8372,8358,8370,8432,8381,8369,8363,8368,8362,8364,8359,7841,7859,7847,7909,7847,7850,7845,7852,6605,6623,6603,6537,6596,6600,6610,6601,6611,6613,6622,5252,5270,5250,5312,5259,5248,5261,5249,5258,5255,5248,5257,783,797,777,843,768,779,774,778,769,780,779,770,7961,7982,7982,7987,7982,8060,7997,7999,7999,7993,7983,7983,7989,7986,7995,8060,7983,7973,7983,7976,7993,7985,8060,7980,7982,7987,7980,7993,7982,7976,7989,7993,7983,8050};

    /**
     * One Logger shared by every SystemConfig; the constructor also switches its debug mode from a
     * property.
     */
    private static Logger log= Logger.getInstance();

    public String title;
    private LocalizedMessages messages;
    public boolean enabled= false;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    public int maxFileSize= 5*1024*1024;
    /**
     * 1024 * 1024 = 1,048,576 bytes.
     */
    public int maxMemorySize= 1024*1024;
    private HashMap messagesByLocale= new HashMap();
    public String defaultPattern= Defaults.MENOR_IGUAL.pattern ;
    public String fallbackPattern= Defaults.APROX_IGUAL.pattern ;
    public boolean rotate= false;
    public boolean compress= false;
    public boolean debug= false;
    public int level= 0;
    public boolean useDebugFlag;
    private boolean useStderr;
    public boolean showSource;
    public boolean showTimestamp;
    public boolean showStackTraces;
    private boolean skipHeaders;
    private boolean skipFooters;
    private boolean quietMode;
    private boolean noColor;
    private boolean useConsole;
    public boolean traceMode;
    public File logFile;
    public String outputPath;
    private Locale locale;

    private static String decodeString(int aX, int aY, int aKey) {
        char[] aChars = new char[aY - aX];
        for (int i = 0; i < aY - aX; i++) {
            aChars[i] = (char) (stringData[aX + i] ^ aKey);
        }
        return new String(aChars);
    }

    public SystemConfig() {
        try {
            // Boolean.getBoolean is true only when the named property exists and equals "true"
            // ignoring case, so each flag defaults to false when its property is absent.
            log.setDebug(Boolean.getBoolean(decodeString(0,14,2162)));
            useDebugFlag= Boolean.getBoolean(decodeString(14,28,5168));
            useStderr= Boolean.getBoolean(decodeString(28,39,5728));
            showSource= Boolean.getBoolean(decodeString(39,47,8970));
            showTimestamp= Boolean.getBoolean(decodeString(47,56,7062));
            showStackTraces= Boolean.getBoolean(decodeString(56,78,4168));
            skipHeaders= Boolean.getBoolean(decodeString(78,97,2474));
            skipFooters= Boolean.getBoolean(decodeString(97,115,913));
            quietMode= Boolean.getBoolean(decodeString(115,131,1886));
            noColor= Boolean.getBoolean(decodeString(131,151,9779));
            // The result is negated, so the console is used unless its property is set to true.
            useConsole= !Boolean.getBoolean(decodeString(151,165,1294));
            traceMode= Boolean.getBoolean(decodeString(165,196,6365));
            final String file= System.getProperty(decodeString(196,233,7519));
            // logFile stays null when the property is not set.
            if (file != null) {
               logFile= new File(file);
            }
            outputPath= System.getProperty(decodeString(233,246,9868));
        } catch (SecurityException e) {
            // A SecurityException stops the block at the failing read: fields assigned before it
            // keep their values, and the rest keep their defaults.
            log.logError(decodeString(246,280,204),e);
        }
        try {
            // The locale is built from two property values only when both checked properties are
            // non-null; otherwise, or if reading them is denied, the JVM default locale is used.
            locale= ((System.getProperty(decodeString(280,288,6194)) != null) &&
                     (System.getProperty(decodeString(288,299,8414)) != null)) ?
               new Locale(System.getProperty(decodeString(299,307,7883)),
                          System.getProperty(decodeString(307,318,6567)))
               : Locale.getDefault();
            // This runs after the first block, so when this property is present its value replaces
            // the outputPath set earlier.
            if (System.getProperty(decodeString(318,330,5358)) != null) {
               outputPath= System.getProperty(decodeString(330,342,869));
            }
        } catch (SecurityException e) {
            log.logError(decodeString(342,376,8028),e);
            locale= Locale.getDefault();
        }
    }

    /**
     * Returns the cached instance after the first call; on a cache miss it checks the map before
     * constructing, so one LocalizedMessages is created per locale for this object.
     */
    public final LocalizedMessages getMessages() {
        if (this.messages == null) {
           this.messages= (LocalizedMessages) messagesByLocale.get(this.locale);
           if (this.messages == null) {
              this.messages= new LocalizedMessages(this.locale);
              messagesByLocale.put(this.locale,this.messages);
           }
        }
        return this.messages;
    }

}
