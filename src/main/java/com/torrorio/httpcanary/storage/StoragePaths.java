/*
 * Holds the app's storage names and paths as static constants and opens the preference store.
 * Apart from appDataDir and appFilesDir, every string constant is built wholly or partly by decode
 * from slices of one shared encoded array when the class is initialized, so the values are fixed
 * for the life of the process. openStore gives callers such as CaptureFilter a PrefStore opened
 * under dbFileName.
 */
package com.torrorio.httpcanary.storage;

import android.os.Environment;

import com.torrorio.httpcanary.App;
import com.torrorio.common.util.PrefStore;

public final class StoragePaths {

    /* 编码后的字符串数据，由decode按位异或还原 */
    private static short[] encoded = {7815, 7867, 7867, 7871, 7820, 7854, 7841, 7854, 7869, 7862, 2412, 2429, 2429, 2384,
            2369, 2369, 1603, 1615, 1613, 1550, 1607, 1621, 1615, 1619, 1608, 1609, 1550, 1608, 1620, 1620, 1616, 1603,
            1601, 1614, 1601, 1618, 1625, 1550, 1616, 1618, 1605, 1613, 1609, 1621, 1613, 2755, 2767, 2765, 2702, 2764,
            2754, 2757, 2702, 2768, 2753, 2770, 2753, 2764, 2764, 2757, 2764, 2702, 2761, 2766, 2772, 2764, 6900, 6904,
            6906, 6841, 6907, 6901, 6898, 6841, 6887, 6902, 6885, 6902, 6907, 6907, 6898, 6907, 6841, 6910, 6905, 6883,
            6907, 6841, 6902, 6885, 6906, 6817, 6819, 2360, 2340, 2340, 2336, 2339, 2410, 2431, 2431, 2365, 2367, 2354,
            2361, 2364, 2357, 2430, 2360, 2340, 2340, 2336, 2355, 2353, 2366, 2353, 2338, 2345, 2430, 2355, 2367, 2365,
            2431, 2353, 2336, 2336, 2431, 2354, 2353, 2339, 2361, 2355, 6124, 6089, 6124, 6089, 6127, 6109, 6087, 6107,
            6080, 6081, 6046, 6046, 6046, 6046, 6046, 6046, 6687, 6684, 6685, 6682, 6767, 6764, 6765, 6762, 6683, 6680,
            6681, 6678, 6763, 6760, 6761, 6758, 4896, 4900, 4902, 4900, 4903, 4900, 4900, 4900, 4896, 4900, 4902, 4900,
            4898, 4898, 4982, 4900, 4903, 4897, 4979, 4900, 4902, 4903, 4981, 4900, 4903, 4903, 4910, 4903, 4897, 4903,
            4900, 4898, 4898, 4903, 4899, 4903, 4897, 4902, 4900, 4903, 4901, 4899, 4900, 4899, 4978, 4900, 4902, 4902,
            4901, 4900, 4903, 4902, 4903, 4903, 4897, 4903, 4900, 4898, 4898, 4903, 4899, 4903, 4911, 4902, 4900, 4903,
            4910, 4899, 4896, 4896, 4898, 4897, 4902, 4897, 4978, 4897, 4896, 4899, 4899, 4897, 4977, 4897, 4978, 4897,
            4896, 4900, 4902, 4902, 4902, 4900, 4903, 4903, 4977, 4903, 4897, 4903, 4900, 4898, 4898, 4903, 4899, 4903,
            4896, 4902, 4900, 4903, 4911, 4898, 4900, 4897, 4911, 4897, 4898, 4897, 4978, 4898, 4982, 4897, 4911, 4897,
            4898, 4897, 4978, 4900, 4902, 4903, 4977, 4900, 4903, 4903, 4979, 4903, 4897, 4903, 4900, 4898, 4898, 4903,
            4899, 4903, 4982, 4902, 4900, 4903, 4897, 4899, 4902, 4897, 4979, 4897, 4977, 4896, 4982, 4897, 4977, 4897,
            4978, 4900, 4902, 4903, 4977, 4900, 4903, 4903, 4979, 4903, 4897, 4903, 4900, 4898, 4898, 4903, 4899, 4903,
            4981, 4902, 4900, 4903, 4897, 4899, 4902, 4897, 4979, 4897, 4977, 4896, 4982, 4897, 4977, 4897, 4978, 4900,
            4902, 4902, 4898, 4900, 4903, 4902, 4900, 4903, 4897, 4903, 4900, 4898, 4898, 4903, 4899, 4903, 4900, 4902,
            4900, 4903, 4980, 4899, 4979, 4897, 4898, 4897, 4896, 4897, 4902, 4896, 4899, 4896, 4901, 4897, 4977, 4897,
            4978, 4899, 4981, 4897, 4910, 4897, 4978, 4897, 4896, 4900, 4903, 4911, 4901, 4903, 4902, 4901, 4901, 4900,
            4903, 4903, 4979, 4903, 4897, 4903, 4910, 4901, 4982, 4911, 4897, 4899, 4911, 4911, 4897, 4977, 4896, 4903,
            4979, 4903, 4902, 4903, 4902, 4903, 4902, 4903, 4898, 4903, 4903, 4903, 4900, 4911, 4901, 4903, 4902, 4903,
            4977, 4903, 4903, 4900, 4903, 4911, 4901, 4903, 4902, 4903, 4982, 4903, 4901, 4911, 4901, 4903, 4902, 4903,
            4902, 4903, 4903, 4981, 4911, 4901, 4980, 4902, 4897, 4896, 4899, 4896, 4897, 4977, 4981, 4977, 4903, 4981,
            4899, 4900, 4911, 4980, 4903, 4982, 4899, 4979, 4978, 4977, 4979, 4977, 4977, 4901, 4910, 4897, 4900, 4981,
            4982, 4980, 4981, 2560, 11712, 11772, 11772, 11768, 11723, 11753, 11750, 11753, 11770, 11761};

    /**
     * Static fields initialize top to bottom when the class loads. encoded must stay declared
     * above every decode caller, because a decode call before encoded is assigned would
     * dereference null. These two values come from App.getCore() at that moment.
     */
    public final static String appDataDir = App.getCore().getAppDataDir();

    public final static String appFilesDir = App.getCore().getAppFilesDir();

    /**
     * The external storage root is joined with a one-char slice and a ten-char slice. decode(503,
     * 504, ...) yields exactly one char because the length is end - start.
     */
    public final static String externalRoot = Environment.getExternalStorageDirectory() + decode(503, 504, 2607) + decode(504, 514, 11656);

    /**
     * The slices used by these constants run back to back from index 0 to 514 without overlap,
     * each with its own key. Any change to the array must keep every start and end pair in step
     * with it.
     */
    public final static String appTempDir = decode(0, 10, 7887);

    public final static String dbFileName = decode(10, 13, 2317);

    private final static String prefsName = decode(13, 16, 2353);

    /* 字符串解码：逐个与key按位异或 */
    private static String decode(int start, int end, int key) {
        // A start greater than end gives a negative length and NegativeArraySizeException. An end
        // beyond encoded.length throws ArrayIndexOutOfBoundsException during class initialization,
        // which surfaces as ExceptionInInitializerError for every user of this class.
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encoded[start + i] ^ key);
        }
        return new String(chars);
    }

    /* 打开配置存储 */
    public static PrefStore openStore() {
        // Each call passes the same dbFileName to PrefStore.open, and nothing here caches the
        // result, so every caller opens the store afresh.
        return PrefStore.open(App.getInstance(), dbFileName);
    }

    /**
     * Each name below is one decode slice. For instance, decode(16, 45, 1568) takes 29 elements
     * and returns a 29-char string.
     */
    public final static String captureDirName = decode(16, 45, 1568);

    public final static String pluginDirName = decode(45, 66, 2720);

    public final static String certDirName = decode(66, 93, 6807);

    public final static String exportDirName = decode(93, 132, 2384);

    public final static String logDirName = decode(132, 148, 6056);

    public final static String cacheDirName = decode(148, 164, 6702);

    /**
     * The longest slice, 339 chars from index 164 up to 502, is decoded at class load like the
     * others, whether or not anything reads it.
     */
    public final static String helpText = decode(164, 503, 4887);

}
