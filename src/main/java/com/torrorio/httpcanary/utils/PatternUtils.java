package com.torrorio.httpcanary.utils;

import java.util.regex.Pattern;

public final class PatternUtils {
    private static short[] encoded = {7689, 7807, 7807, 7692, 7734, 7802, 7725, 7702, 7802, 7693, 7783, 7802, 7790, 7690,
            7723, 7692, 7734, 7802, 7725, 7702, 7802, 7693, 7783, 7802, 7790, 7690, 7692, 7734, 7802, 7725, 7702, 7802,
            7693, 7783, 7802, 7790, 7691, 7802, 7690, 7805, 7692, 7734, 7802, 7725, 7702, 7802, 7693, 7783, 7802, 7790,
            7690, 7806, 7691, 7801, 7806, 7805, 7807, 7692, 7702, 7802, 7693, 7734, 7802, 7725, 7783, 7802, 7790, 7690,
            7723, 7692, 7702, 7802, 7693, 7734, 7802, 7725, 7783, 7802, 7790, 7690, 7692, 7702, 7802, 7693, 7734, 7802,
            7725, 7783, 7802, 7790, 7691, 7802, 7690, 7805, 7692, 7702, 7802, 7693, 7734, 7802, 7725, 7783, 7802, 7790,
            7690, 7806, 7795, 10966, 10912, 10912, 10963, 10936, 10917, 10929, 10965, 10996, 10963, 10937, 10917, 10929,
            10965, 10963, 10936, 10917, 10929, 10965, 10996, 10937, 10963, 10936, 10917, 10929, 10965, 10995, 10938,
            10997, 10996, 10938, 10963, 10936, 10917, 10940, 10965, 10963, 10936, 10917, 10929, 10965, 10996, 10938,
            10941, 10963, 10936, 10917, 10941, 10965, 10913, 10964, 10918, 10913, 10995, 10939, 10997, 10912, 10963,
            10936, 10917, 10929, 10965, 10996, 10963, 10937, 10917, 10929, 10965, 10963, 10936, 10917, 10929, 10965,
            10996, 10937, 10963, 10936, 10917, 10929, 10965, 10995, 10938, 10997, 10996, 10938, 10963, 10936, 10917,
            10940, 10965, 10963, 10936, 10917, 10929, 10965, 10996, 10938, 10941, 10963, 10936, 10917, 10941, 10965,
            10913, 10924};

    /**
     * decode reads encoded during class initialisation, so encoded must stay declared above these
     * patterns; otherwise decode meets a null array and class loading fails. The slices are
     * half-open: 0 to 107 gives 107 characters, and 107 to 212 gives the next 105.
     */
    private static final Pattern domainPattern = Pattern.compile(decode(0, 107, 7767));

    /**
     * Each slice has its own XOR key; a wrong range or key compiles a different expression or
     * throws PatternSyntaxException at class load.
     */
    private static final Pattern ipPattern = Pattern.compile(decode(107, 212, 10888));

    // XOR-decodes a slice of the encoded table
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int j = 0; j < end - start; j++) {
            chars[j] = (char) (encoded[start + j] ^ key);
        }
        return new String(chars);
    }

    /**
     * This tests ipPattern. find() succeeds on a match anywhere in str, not only on the
     * whole string.
     */
    public static boolean matchesIp(String str) {
        // Pattern is immutable and can be shared across threads, and each call builds its own
        // Matcher. A null str throws NullPointerException from matcher.
        return ipPattern.matcher(str).find();
    }

    public static boolean matchesDomain(String str) {
        // This tests domainPattern, again with find() matching any substring.
        return domainPattern.matcher(str).find();
    }
}
