package com.torrorio.httpcanary;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 58;
    private static short[] encodedChars = new short[]{10055, 10059, 10057, 9994, 10051, 10065, 10059, 10071, 10060, 10061, 9994, 10060, 10064, 10064, 10068, 10055, 10053, 10058, 10053, 10070, 10077, 11450, 11437, 11428, 11437, 11433, 11451, 11437, 1962, 1961, 1979, 1953, 1963, 9861, 9880, 9861, 9880, 9856};

    private static String decode(int sStart, int sEnd, int sRangeKey) {
        char[] cs = new char[sEnd - sStart];
        for (int i = 0; i < sEnd - sStart; i++) {
            cs[i] = (char) (encodedChars[sStart + i] ^ sRangeKey);
        }
        return new String(cs);
    }
    public static String APPLICATION_ID = decode(0, 21, 10020);
    public static String BUILD_TYPE = decode(21, 28, 11464);
    public static String FLAVOR = decode(28, 33, 1992);
    public static String VERSION_NAME = decode(33, 38, 9910);
}
