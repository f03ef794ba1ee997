/*
 * Tracks a first-use time and checks a stored code pair for the LicenseCallback hooks, keeping all
 * state in one PrefStore. onAppStart rejects some package names and records a start time. It moves
 * that time back to the oldest file time found in external storage and the external cache dir,
 * clamps future times, and flags when 14 days have passed. It then checks the stored pair through
 * CipherVerifier and posts code and token to a server, whose callbacks clear the pair and set a
 * flag on rejection. onCheck repeats the local check and calls ProcessCleaner.clean() on mismatch,
 * while the remaining hooks pick a download link and look for installed packages or directories.
 */
package com.torrorio.httpcanary.license;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.FormatUtils;
import com.torrorio.httpcanary.analytics.AnalyticsHelper;
import com.torrorio.httpcanary.jni.Bridge;
import com.torrorio.httpcanary.jni.Cont;
import com.torrorio.httpcanary.model.CodeVerifyReqBody;
import com.torrorio.httpcanary.model.CodeVerifyResBody;
import com.torrorio.httpcanary.model.WelcomeResBody;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.base.ProcessCleaner;
import com.torrorio.common.util.MarketUtils;
import com.torrorio.common.util.PackageUtils;
import com.torrorio.common.util.PermissionUtils;
import com.torrorio.common.util.PrefStore;
import com.torrorio.common.net.ResponseCallback;
import com.torrorio.common.net.ResponseWrapper;

import java.io.File;
import java.security.cert.CertPathValidatorException;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Response;

/**
 * 防盗版核心类
 */
public final class LicenseGuard implements LicenseCallback {
    /**
     * Encoded characters for the outer class's strings. Each decryptString call selects a slice
     * and an XOR key, and the slices must not shift if entries are added.
     */
    private static short[] charCodes = {2418, 2417, 2403, 2425, 2419, -2615, -2663, -2619, -2611, -2620, -2609, -2609, -2616,
            -2619, -2613, -2620, -2663, -2663, -2659, -2612, -2613, -2611, -2620, -2662, -2658, -2614, -2663, -2615,
            -2620, -9833, -9835, -9854, -9846, -9842, -9838, -9846, -7332, -7333, -7354, -7359, -7340, -7335, -7335,
            -7318, -7359, -7332, -7336, -7344, -6442, -6447, -6452, -6453, -6434, -6445, -6445, -6432, -6453, -6442,
            -6446, -6438, -3145, -3144, -3150, -3164, -3143, -3137, -3150, -3080, -3162, -3149, -3164, -3141, -3137,
            -3163, -3163, -3137, -3143, -3144, -3080, -3196, -3181, -3177, -3182, -3191, -3181, -3186, -3198, -3181,
            -3196, -3176, -3177, -3174, -3191, -3195, -3198, -3175, -3196, -3177, -3183, -3181, -7983, -7978, -7989,
            -7988, -7975, -7980, -7980, -7961, -7988, -7983, -7979, -7971, -4591, -4586, -4597, -4596, -4583, -4588,
            -4588, -4569, -4596, -4591, -4587, -4579, -1045, -1044, -1039, -1034, -1053, -1042, -1042, -1059, -1034,
            -1045, -1041, -1049, -8401, -8389, -8404, -8404, -8426, -8404, -8399, -8391, -8416, -8389, -8404, -8403,
            -8421, -8433, -8424, -8424, -8414, -8424, -8443, -8435, -8428, -8433, -8424, -8423, -9846, -9848, -9825,
            -9833, -9837, -9841, -9833, -9819, -9825, -9833, -9829, -9837, -9834, -1083, -1081, -1072, -1064, -1060,
            -1088, -1064, -1046, -1066, -1062, -1071, -1072, -7648, -7634, -7630, -7660, -7617, -7644, -7648, -7634,
            -7643, -998, -1004, -1016, -978, -1019, -994, -998, -1004, -993, -978, -1004, -993, -1006, -1021, -1016,
            -1023, -1019, -9632, -9618, -9614, -9644, -9601, -9628, -9632, -9618, -9627, -6846, -6836, -6832, -6794,
            -6819, -6842, -6846, -6836, -6841, -6794, -6836, -6841, -6838, -6821, -6832, -6823, -6819, -9492, -9480,
            -9489, -9489, -9515, -9489, -9486, -9478, -9501, -9480, -9489, -9490, -3433, -3445, -3445, -3441, -3444,
            -3387, -3376, -3376, -3438, -3440, -3427, -3434, -3437, -3430, -3375, -3433, -3445, -3445, -3441, -3428,
            -3426, -3439, -3426, -3443, -3450, -3375, -3428, -3440, -3438, -3376, -3426, -3441, -3441, -3376, -3427,
            -3426, -3444, -3434, -3428, -3376, -3427, -3434, -3426, -3439, -3432, -3427, -3434, -3426, -3439, -3432,
            -3234, -3262, -3262, -3258, -3259, -3316, -3303, -3303, -3237, -3239, -3244, -3233, -3238, -3245, -3304,
            -3234, -3262, -3262, -3258, -3243, -3241, -3240, -3241, -3260, -3249, -3304, -3243, -3239, -3237, -3303,
            -3241, -3258, -3258, -3303, -3244, -3241, -3259, -3233, -3243, -3303, -3263, -3245, -3238, -3243, -3239,
            -3237, -3245, -3067, -3069, -115, -66, -87, -20, -75, -93, -71, -20, -89, -91, -88, -88, -91, -94, -85, -20,
            -95, -87, -19, -19, -19, -9921, -9921, -9934, -9925, -9874, -9874, -9927, -9874, -9925, -9921, -5831, -5829,
            -5844, -5852, -5856, -5828, -5852, -5866, -5844, -5852, -5848, -5856, -5851, -9851, -9845, -9833, -9807,
            -9830, -9855, -9851, -9845, -9856, -6438, -6444, -6456, -6418, -6459, -6434, -6438, -6444, -6433, -6418,
            -6444, -6433, -6446, -6461, -6456, -6463, -6459, -1445, -1451, -1463, -1425, -1468, -1441, -1445, -1451,
            -1442, -5749, -5755, -5735, -5697, -5740, -5745, -5749, -5755, -5746, -5697, -5755, -5746, -5757, -5742,
            -5735, -5744, -5740, -4017, -4005, -4020, -4020, -3978, -4020, -4015, -4007, -4032, -4005, -4020, -4019,
            -6022, -6069, -6069, -6044, -6022, -6065, -6065, -6054, -6056, -6064, -6050, -6049, -6044, -6040, -6037,
            -8730, -8786, -8782, -8782, -8778, -8779, -8708, -8727, -8727, -8778, -8790, -8793, -8769, -8728, -8799,
            -8791, -8791, -8799, -8790, -8797, -8728, -8795, -8791, -8789, -8727, -8779, -8782, -8791, -8780, -8797,
            -8727, -8793, -8778, -8778, -8779, -8727, -8798, -8797, -8782, -8793, -8785, -8790, -8779, -8711, -8785,
            -8798, -8709, -5394, -5466, -5446, -5446, -5442, -5443, -5388, -5407, -5407, -5463, -5465, -5446, -5466,
            -5445, -5460, -5408, -5459, -5471, -5469, -5407, -5501, -5461, -5463, -5457, -5446, -5444, -5471, -5472,
            -5499, -5465, -5472, -5463, -5407, -5498, -5446, -5446, -5442, -5491, -5457, -5472, -5457, -5444, -5449,
            -8781, -8780, -8791, -8786, -8773, -8778, -8778, -8827, -8772, -8792, -8779, -8777, -8827, -8781, -8778,
            -8778, -8769, -8771, -8773, -8778, -6125, -6113, -6115, -6050, -6120, -6139, -6116, -6139, -6136, -6119,
            -6127, -6050, -6121, -6127, -6115, -6123, -6140, -6113, -6113, -6116, -6141, -419, -433, -472, -432, -387,
            -421, -402, -430, -417, -437, -436, -434, -430, -397, -471, -430, -421, -440, -398, -431, -417, -424, -420,
            -434, -430, -413, -432, -406, -427, -413, -479, -416, -3194, -3100, -3075, -3173, -3194, -3111, -3109,
            -3130, -3133, -3124, -3126, -3107, -3110, -5467, -5436, -5436, -5466, -5441, -5390, -5445, -5381, -5460,
            -5406, -5428, -5468, -5395, -5415, -5428, -5395, -5445, -5390, -5436, -5465, -5472, -5415, -5406, -5426,
            -5396, -5460, -5394, -5418, -5472, -5445, -5445, -5470, -5470, -5391, -5382, -5467};
    /**
     * Decoded during static initialisation from the first five entries. This works only because
     * charCodes is declared above it, since static initialisers run in textual order.
     */
    public static final String appTag = decryptString(0, 5, 2320);

    /**
     * Same XOR decoding as in CipherVerifier, but over this class's table. The anonymous callbacks
     * below declare their own tables and decoders, which shadow these inside them.
     */
    private static String decryptString(int start, int end, int key) {
        char[] charArray = new char[(end - start)];
        int i = 0;
        for (int i2 = start; i2 < end; i2++) {
            charArray[i] = (char) (charCodes[i2] ^ key);
            i++;
        }
        return new String(charArray);
    }

    /**
     * Recursively walks pathobj and returns the smallest lastModified seen, with curEarliest 0
     * meaning nothing recorded yet. Example: a directory at 500 holding files at 300 and 800
     * returns 300. Recursion depth equals directory depth.
     */
    private long findEarliestModified(File pathobj,long curEarliest){

        if (curEarliest==0 || curEarliest > pathobj.lastModified()){
            curEarliest = pathobj.lastModified();
        }
        if (pathobj.isDirectory()){   //是目录，找出最早的
            // listFiles returns null for an unreadable directory or a non-directory, so the null
            // check skips such entries instead of failing the walk.
            File[] files = pathobj.listFiles();
            if (files!=null)
                for (File file :files){
                    curEarliest = findEarliestModified(file,curEarliest);

                }
        }
        return curEarliest;
    }

    @Override
    public final String getKey() {
        // Returns a fixed 24-char string decoded from slice 5..29.
        return decryptString(5, 29, -2564);
    }

    @Override
    public final void onAppStart(final Context context) {
        // Startup aborts with a RuntimeException when the package name contains the decoded
        // substring, and nothing below runs.
        if (context.getPackageName().contains(decryptString(29, 36, -9753)))
            throw new RuntimeException(decryptString(348, 369, -52));

        final PrefStore prefs = StoragePaths.openStore();
        // A stored value of 0 counts as no start time yet. In that case the current time is
        // written once and kept for the checks below.
        long time = prefs.getLong(decryptString(36, 48, -7371));
        if (time == 0) {
            time = System.currentTimeMillis();
            prefs.putLong(decryptString(48, 60, -6465), time).apply();
        }

        /**
         * 外部根目录中最早的修改时间
         */
        if (PermissionUtils.hasPermission(context,decryptString(60, 100, -3114))){

            // The external root is scanned only when the permission named by the decoded string is
            // granted. Any file older than the recorded time moves the start time back and is
            // saved.
            final File file =new File(StoragePaths.externalRoot);
            if (file.exists()){
                final long earliestModified = findEarliestModified(file, 0L);
                // Example: recorded 1000 and earliest file 400 means 400 is stored and then used
                // by the future-time and 14-day checks.
                if (earliestModified < time) {
                    prefs.putLong(decryptString(100, 112, -8008), earliestModified).apply();
                    time  =earliestModified;
                }
            }
        }

        /**
         * 外部缓存目录中最早的修改时间
         */
        File externalCacheDir1 = context.getExternalCacheDir();
        // getExternalCacheDir can return null, so it is checked first. The cache dir gets the same
        // earlier-time rule with no permission check.
        if (externalCacheDir1 !=null && externalCacheDir1.exists()){
            final long earliestModified = findEarliestModified(externalCacheDir1, 0L);
            if (earliestModified < time) {
                prefs.putLong(decryptString(112, 124, -4488), earliestModified).apply();
                time  =earliestModified;
            }

        }
        /**
         * 未来时间
         */
        if (time > System.currentTimeMillis()) {
            // A start time in the future is replaced by now minus 14 days, and a second boolean is
            // stored with it. The 14-day test just below then sees at least 14 days and sets its
            // flag as well.
            time  = System.currentTimeMillis() - 14 * AlarmManager.INTERVAL_DAY; // 2 weeks ago!

            prefs.putLong(decryptString(124, 136, -1150), time)
                    .putBoolean(decryptString(136, 148,  -8375), true)
                    .apply();
        }

        /**
         * 到期
         */
        if (System.currentTimeMillis() - time >= 14 * AlarmManager.INTERVAL_DAY) {
            prefs.putBoolean(decryptString(148, 160, -8323), true).apply();
        }

        // Both values are read into final locals so the anonymous callback can use them in the
        // request body and in the failure report.
        final String code = prefs.getString(decryptString(160, 173, -9734));
        final String token = prefs.getString(decryptString(173, 185, -1099));

        // z is called with the context before any code check takes place.
        Cont apprandom1 = Bridge.random();
        apprandom1.z(context);

        if (1 != 0) {
            // Local check first: two stored strings and the code go to CipherVerifier. On
            // mismatch, two entries are removed, a flag is set and the method returns without
            // contacting the server.
            boolean verifyCipher = CipherVerifier.verifyCipher(prefs.getString(decryptString(185, 194, -7605)), prefs.getString(decryptString(194, 211, -911)), code);
            if(!verifyCipher){
                prefs.remove(decryptString(211, 220, -9717))
                        .remove(decryptString(220, 237, -6871))
                        .putBoolean(decryptString(237, 249, -9590), true)
                        .apply();
                return;
            }

            // The request body is a CodeVerifyReqBody serialised through App.getLogger(). The
            // outcome is handled by the callback's onSuccess, onFailure and onResponse.
            App.getInstance().replayRecorder.post(decryptString(249, 299, -3329),
                    App.getLogger()
                    .toJson(new CodeVerifyReqBody(code, token)),
                    new ResponseCallback() {
                        // Indices in this callback refer to this table, not the outer one, because
                        // the nested decryptString shadows the outer method.
                        private static short[] charCodes = {-6176, -6175, -6177, -6150, -6216, -6159, -6193, -6170, -6163, -6173, -6171,
                                -6234, -6239, -6157, -6201, -6191, -6162, -6160, -6230, -6230, -2398, -2388, -2384, -2410,
                                -2371, -2394, -2398, -2388, -2393, -480, -466, -462, -492, -449, -476, -480, -466, -475, -492,
                                -466, -475, -472, -455, -462, -453, -449, -2241, -2261, -2244, -2244, -2298, -2244, -2271,
                                -2263, -2256, -2261, -2244, -2243, -262, -301, -283, -274, -294, -259, -300, -265, -266, -315,
                                -262, -293, -261, -261, -258, -302, -258, -275, -304, -263, -261, -261, -292, -375, -7865,
                                -7863, -7851, -7821, -7848, -7869, -7865, -7863, -7870, -3206, -3212, -3224, -3250, -3227,
                                -3202, -3206, -3212, -3201, -3250, -3212, -3201, -3214, -3229, -3224, -3231, -3227, -5376,
                                -5356, -5373, -5373, -5319, -5373, -5346, -5354, -5361, -5356, -5373, -5374, -5511, -5558,
                                -5539, -5562, -5559, -5546, -5520, -5532, -5558, -5546, -5520, -5522, -5541, -5541, -5554,
                                -5556, -5564, -5558, -5557, -713, -711, -731, -765, -728, -717, -713, -711, -718, -4607, -4593,
                                -4589, -4555, -4578, -4603, -4607, -4593, -4604, -4555, -4593, -4604, -4599, -4584, -4589,
                                -4582, -4578, -2801, -2789, -2804, -2804, -2762, -2804, -2799, -2791, -2816, -2789, -2804,
                                -2803, -1990, -2030, -2018, -2026, -2029, -4307, -4351, -4342, -4341, -8228, -8204, -8222,
                                -8222, -8208, -8202, -8204, -7052, -7097, -7088, -7093, -7100, -7077, -7043, -7063, -7097,
                                -7077, -7043, -7068, -7101, -7093, -7090, -7097, -7098};
                        private static String decryptString(int start, int end, int key) {
                            char[] charArray = new char[(end - start)];
                            int i = 0;
                            for (int i2 = start; i2 < end; i2++) {
                                charArray[i] = (char) (charCodes[i2] ^ key);
                                i++;
                            }
                            return new String(charArray);
                        }

                        @Override
                        public final void onSuccess(ResponseWrapper responseWrapper) {
                            // Only a parsed body with status 1 counts as accepted. A null body or
                            // any other status removes the stored pair, sets the flag and selects
                            // the other event name.
                            final CodeVerifyResBody body = responseWrapper.getBody(CodeVerifyResBody.class);
                            final String flag;
                            if (body != null && body.status == 1) {
                                flag = decryptString(0, 20, -6249);
                            } else {
                                prefs.remove(decryptString(20, 29, -2359))
                                        .remove(decryptString(29, 46, -437))
                                        .putBoolean(decryptString(46, 58, -2215), true)
                                        .apply();
                                flag = decryptString(58, 82, -321);
                            }
                            // Whichever name was chosen goes through FormatUtils.format before it
                            // is logged.
                            AnalyticsHelper.logEvent(FormatUtils.format(flag));

                        }

                        @Override
                        public final void onFailure(final Throwable throwable) {
                            // Walks the cause chain looking for a CertPathValidatorException. Only
                            // that, or an SSLPeerUnverifiedException as the top-level throwable,
                            // clears the stored values, so other network errors leave the prefs
                            // untouched.
                            super.onFailure(throwable);
                            CertPathValidatorException certPathValidatorException = null;
                            Throwable error = throwable;
                            // The loop ends at the first matching cause or when getCause returns
                            // null.
                            while (error != null) {
                                if (error instanceof CertPathValidatorException) {
                                    certPathValidatorException = (CertPathValidatorException) error;
                                    break;
                                } else
                                    error = error.getCause();
                            }
                            if (!(throwable instanceof SSLPeerUnverifiedException) && certPathValidatorException == null)
                                return;

                            // Certificate failures are handled like a rejected code: the same two
                            // removals and flag are written, then a fixed event is logged.
                            prefs.remove(decryptString(82, 91, -7892))
                                    .remove(decryptString(91, 108, -3311))
                                    .putBoolean(decryptString(108, 120, -5274), true)
                                    .apply();
                            AnalyticsHelper.logEvent(decryptString(120, 139, -5585));
                        }

                        @Override
                        public final void onResponse(final Response response) {
                            super.onResponse(response);

                            // Any HTTP status other than 200 removes the pair, sets the flag and
                            // reports code, token and status under decoded keys.
                            if (response.code() != 200) {
                                prefs.remove(decryptString(139, 148, -676))
                                        .remove(decryptString(148, 165, -4502))
                                        .putBoolean(decryptString(165, 177, -2711), true)
                                        .apply();

                                final Bundle bundle = new Bundle();
                                bundle.putString(decryptString(177, 182, -1921), code);
                                bundle.putString(decryptString(182, 186, -4242), token);
                                // The status is logged as text, so 403 becomes "403".
                                bundle.putString(decryptString(186, 193, -8303), String.valueOf(response.code()));
                                AnalyticsHelper.logEventWithParams(decryptString(193, 210, -7134), bundle);
                            }
                        }

                    });
            return;
        }

        // This branch runs only when a returns true for the context. earliestTime copies time into
        // a final local so the callback can compare against it.
        if (apprandom1.a(context)) {
            final long earliestTime = time;
            // 用服务器时间校正首次使用时间
            App.getInstance().replayRecorder.post(decryptString(299, 346, -3274)
                    , decryptString(346, 348, -2946)
                    , new ResponseCallback() {
                        // The server-time callback keeps its own table and decoder, so slice 0..12
                        // and slice 12..24 index this array.
                        private static short[] charCodes = {-4712, -4705, -4734, -4731, -4720, -4707, -4707, -4690, -4731, -4712, -4708,
                                -4716, -3438, -3450, -3439, -3439, -3413, -3439, -3444, -3452, -3427, -3450, -3439, -3440};
                        private static String decryptString(int start, int end, int key) {
                            char[] charArray = new char[(end - start)];
                            int i = 0;
                            for (int i2 = start; i2 < end; i2++) {
                                charArray[i] = (char) (charCodes[i2] ^ key);
                                i++;
                            }
                            return new String(charArray);
                        }

                        @Override
                        public final void onSuccess(ResponseWrapper responseWrapper) {
                            WelcomeResBody bean = responseWrapper.getBody(WelcomeResBody.class);
                            // All three checks must pass. A null body or a zero or negative time
                            // skips both writes.
                            if (bean != null && bean.welcomeTime > 0 && bean.serverTime > 0) {
                                // Example: serverTime 20 days after welcomeTime gives realTime =
                                // 20 days, so cTime is 20 days before the device clock. cTime is
                                // stored if it is earlier than earliestTime, and because 20 ≥ 14
                                // the boolean is also set.
                                final long realTime = bean.serverTime - bean.welcomeTime;
                                long cTime = System.currentTimeMillis() - realTime;
                                if (cTime < earliestTime )
                                    prefs.putLong(decryptString(0, 12, -4623), cTime).apply();
                                if (realTime >= 14 * AlarmManager.INTERVAL_DAY )
                                    prefs.putBoolean(decryptString(12, 24, -3340), true).apply();
                            }
                        }
                    });
        }
    }

    @Override
    public final void onClick(final View v) {
        // Only calls z on the object from Bridge.random(), using the view's context.
        Cont apprandom1 = Bridge.random();
        apprandom1.z(v.getContext());
    }

    @Override
    public final String getName() {
        // Returns a fixed ten-char string decoded from slice 369..379.
        return decryptString(369, 379, -9973);
    }

    @Override
    public final void onCheck(final Context context) {
        final PrefStore prefs = StoragePaths.openStore();
        // z runs before the check, and the early return below is guarded by a constant condition.
        Bridge.random().z(context);
        if (1 == 0)
            return;

        final String code = prefs.getString(decryptString(379, 392, -5815));
        // Repeats the local check from onAppStart using the same stored strings and code. On
        // mismatch it applies the same removals and flag, logs an event and calls
        // ProcessCleaner.clean().
        if (!CipherVerifier.verifyCipher(prefs.getString(decryptString(392, 401, -9746)), prefs.getString(decryptString(401, 418, -6479)), code)) {
            prefs.remove(decryptString(418, 427, -1488))
                    .remove(decryptString(427, 444, -5664))
                    .putBoolean(decryptString(444, 456, -4055), true)
                    .apply();
            AnalyticsHelper.logEvent(decryptString(456, 471, -6085));
            ProcessCleaner.clean();
        }
    }

    @Override
    public final String getDownloadUrl(final Context context) {
        // With a market app present, the decoded URL prefix is completed with this app's package
        // name. Otherwise a fixed decoded URL is returned.
        if (MarketUtils.hasMarketApp(context))
            return decryptString(471, 518, -8762) + context.getPackageName();

        return decryptString(518, 561, -5426);
    }

    @Override
    public final boolean shouldShowMarket(final Context context) {
        // z is called only when a market app is present. Control then reaches the final return.
        if (MarketUtils.hasMarketApp(context)) {
            Bridge.random().z(context);
            if (1 == 0)
                return true;
        }
        return false;
    }

    @Override
    public final boolean hasInstallerFile(final Context context) {
        final PrefStore prefs = StoragePaths.openStore();
        // A stored true under this decoded key returns false at once, skipping the package and
        // directory checks and the event.
        if (prefs.getBoolean(decryptString(561, 581, -8742), false))
            return false;

        final String flag;
        // If the package named by the decoded string is installed, one event name is chosen.
        // Otherwise a directory under external storage is examined.
        if (PackageUtils.isInstalled(context, decryptString(581, 602, -6032)))
            flag = decryptString(602, 634, -487);
        else {
            final File file = new File(Environment.getExternalStorageDirectory() + decryptString(634, 647, -3159));
            // file.list() is null both for non-directories and for unreadable paths. A missing or
            // unlistable directory returns true without logging anything.
            if (!file.exists() || file.list() == null)
                return true;
            flag = decryptString(647, 683, -5484);
        }

        // Both branches that found something end here: the formatted event is logged and false is
        // returned.
        AnalyticsHelper.logEvent(FormatUtils.format(flag));
        return false;
    }
}
