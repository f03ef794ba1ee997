/*
 * Maps HttpCaptureRecord entities to and from one SQLite table through greenDAO, keyed by a String
 * session id. The table name, the property and column names in Properties, and the SQL used by
 * createTable and dropTable are all built at runtime by XOR-ing slices of a short array, and each
 * class has its own array and its own decodeString. The two bindValues overloads write an entity's
 * 21 fields into statement slots 1 to 21. The two readEntity methods read them back from cursor
 * columns offset+0 to offset+20 in the same order, so Properties ordinals, bind indexes and cursor
 * positions must stay aligned. Five converter fields turn the header lists, the method and the two
 * protocols into strings and back.
 */
package com.torrorio.httpcanary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The second type argument makes the entity key a String, supplied by getSessionId rather than by
 * an SQLite row id.
 */
public class HttpCaptureRecordDao extends AbstractDao<HttpCaptureRecord, String> {

    /**
     * Holds the encoded characters for every string the outer class builds, and decodeString reads
     * one contiguous slice of it with a per-call key. The calls use back-to-back ranges 0-19,
     * 19-33, 33-46, 46-549, 549-560, 560-570 and 570-591. Inserting or removing any entry shifts
     * every later range and corrupts the strings built from them.
     */
    private static short[] decodeTable = {2300, 2272, 2272, 2276, 2283, 2295, 2293, 2276, 2272, 2273, 2278, 2289, 2283, 2278,
            2289, 2295, 2299, 2278, 2288, -1720, -1721, -1759, -1713, -1714, -1707, -1759, -1724, -1703, -1720, -1710,
            -1707, -1710, -1759, -1041, -1026, -1047, -1043, -1032, -1047, -1140, -1032, -1043, -1042, -1056, -1047,
            -1140, -3576, -3486, -3458, -3458, -3462, -3467, -3479, -3477, -3462, -3458, -3457, -3464, -3473, -3467,
            -3464, -3473, -3479, -3483, -3464, -3474, -3576, -3574, -3582, -3576, -3463, -3473, -3463, -3463, -3485,
            -3483, -3484, -3467, -3485, -3474, -3576, -3574, -3458, -3473, -3470, -3458, -3574, -3462, -3464, -3485,
            -3481, -3477, -3464, -3469, -3574, -3487, -3473, -3469, -3574, -3484, -3483, -3458, -3574, -3484, -3457,
            -3482, -3482, -3574, -3578, -3576, -3463, -3458, -3477, -3458, -3457, -3463, -3576, -3574, -3485, -3484,
            -3458, -3473, -3475, -3473, -3464, -3574, -3484, -3483, -3458, -3574, -3484, -3457, -3482, -3482, -3574,
            -3578, -3576, -3477, -3462, -3462, -3576, -3574, -3458, -3473, -3470, -3458, -3578, -3576, -3457, -3464,
            -3482, -3576, -3574, -3458, -3473, -3470, -3458, -3578, -3576, -3486, -3483, -3463, -3458, -3576, -3574,
            -3458, -3473, -3470, -3458, -3578, -3576, -3464, -3473, -3481, -3483, -3458, -3473, -3467, -3485, -3462,
            -3576, -3574, -3458, -3473, -3470, -3458, -3578, -3576, -3464, -3473, -3481, -3483, -3458, -3473, -3467,
            -3462, -3483, -3464, -3458, -3576, -3574, -3485, -3484, -3458, -3473, -3475, -3473, -3464, -3574, -3484,
            -3483, -3458, -3574, -3484, -3457, -3482, -3482, -3574, -3578, -3576, -3458, -3485, -3481, -3473, -3576,
            -3574, -3485, -3484, -3458, -3473, -3475, -3473, -3464, -3574, -3484, -3483, -3458, -3574, -3484, -3457,
            -3482, -3482, -3574, -3578, -3576, -3474, -3457, -3464, -3477, -3458, -3485, -3483, -3484, -3576, -3574,
            -3485, -3484, -3458, -3473, -3475, -3473, -3464, -3574, -3484, -3483, -3458, -3574, -3484, -3457, -3482,
            -3482, -3574, -3578, -3576, -3479, -3483, -3474, -3473, -3576, -3574, -3485, -3484, -3458, -3473, -3475,
            -3473, -3464, -3574, -3484, -3483, -3458, -3574, -3484, -3457, -3482, -3482, -3574, -3578, -3576, -3481,
            -3473, -3463, -3463, -3477, -3475, -3473, -3576, -3574, -3458, -3473, -3470, -3458, -3578, -3576, -3485,
            -3484, -3488, -3473, -3479, -3458, -3473, -3474, -3576, -3574, -3485, -3484, -3458, -3473, -3475, -3473,
            -3464, -3574, -3484, -3483, -3458, -3574, -3484, -3457, -3482, -3482, -3574, -3578, -3576, -3464, -3473,
            -3461, -3467, -3486, -3473, -3477, -3474, -3473, -3464, -3463, -3576, -3574, -3458, -3473, -3470, -3458,
            -3578, -3576, -3464, -3473, -3463, -3467, -3486, -3473, -3477, -3474, -3473, -3464, -3463, -3576, -3574,
            -3458, -3473, -3470, -3458, -3578, -3576, -3481, -3473, -3458, -3486, -3483, -3474, -3576, -3574, -3458,
            -3473, -3470, -3458, -3578, -3576, -3464, -3473, -3461, -3467, -3462, -3464, -3483, -3458, -3483, -3479,
            -3483, -3482, -3576, -3574, -3458, -3473, -3470, -3458, -3578, -3576, -3464, -3473, -3463, -3467, -3462,
            -3464, -3483, -3458, -3483, -3479, -3483, -3482, -3576, -3574, -3458, -3473, -3470, -3458, -3578, -3576,
            -3464, -3473, -3461, -3467, -3480, -3483, -3474, -3469, -3467, -3483, -3476, -3476, -3463, -3473, -3458,
            -3576, -3574, -3485, -3484, -3458, -3473, -3475, -3473, -3464, -3574, -3484, -3483, -3458, -3574, -3484,
            -3457, -3482, -3482, -3574, -3578, -3576, -3464, -3473, -3463, -3467, -3480, -3483, -3474, -3469, -3467,
            -3483, -3476, -3476, -3463, -3473, -3458, -3576, -3574, -3485, -3484, -3458, -3473, -3475, -3473, -3464,
            -3574, -3484, -3483, -3458, -3574, -3484, -3457, -3482, -3482, -3574, -3578, -3576, -3464, -3473, -3461,
            -3467, -3476, -3485, -3482, -3473, -3467, -3462, -3477, -3458, -3486, -3576, -3574, -3458, -3473, -3470,
            -3458, -3578, -3576, -3464, -3473, -3463, -3467, -3476, -3485, -3482, -3473, -3467, -3462, -3477, -3458,
            -3486, -3576, -3574, -3458, -3473, -3470, -3458, -3581, -3567, 2970, 2956, 2961, 2958, 3070, 2954, 2975,
            2972, 2962, 2971, 3070, 8, 7, 97, 4, 25, 8, 18, 21, 18, 97, 6695, 6733, 6737, 6737, 6741, 6746, 6726, 6724,
            6741, 6737, 6736, 6743, 6720, 6746, 6743, 6720, 6726, 6730, 6743, 6721, 6695};

    /**
     * Built once at class load from entries 0 to 18 with key 2228, so the name is 19 characters
     * long.
     */
    public static final String TABLENAME = decodeString(0, 19, 2228);

    /**
     * Properties of entity HttpCaptureRecord.
     */
    public static class Properties {
        /**
         * This array is separate from the outer decodeTable and shadows it inside Properties, so
         * the nested decodeString below reads this one. Each Property takes two adjacent slices,
         * first the property name and then the column name. For example, SessionId uses 0-9 and
         * 9-19, and the slices run without gaps up to 355.
         */
        private static short[] decodeTable = {11442, 11428, 11442, 11442, 11432, 11438, 11439, 11400, 11429, 2128, 2118, 2128, 2128, 2122, 2124, 2125, 2140, 2122, 2119, 7508, 7507, 7494, 7507, 7506, 7508, 123, 124, 105, 124, 125, 123, 4745, 4760, 4760, 5112, 5097, 5097, 5341, 5338, 5316, 5649, 5654, 5640, 655, 648, 660, 659, 4888, 4895, 4867, 4868, 4304, 4295, 4303, 4301, 4310, 4295, 4331, 4306, 4373, 4354, 4362, 4360, 4371, 4354, 4376, 4366, 4375, 5601, 5622, 5630, 5628, 5607, 5622, 5571, 5628, 5601, 5607, 849, 838, 846, 844, 855, 838, 860, 851, 844, 849, 855, 3670, 3659, 3663, 3655, 3681, 3708, 3704, 3696, 801, 816, 823, 804, 817, 812, 810, 811, 3260, 3245, 3242, 3257, 3244, 3249, 3255, 3254, 4494, 4482, 4489, 4488, 2274, 2286, 2277, 2276, 4665, 4657, 4647, 4647, 4661, 4659, 4657, 10929, 10937, 10927, 10927, 10941, 10939, 10937, 7744, 7751, 7747, 7756, 7754, 7773, 7756, 7757, 2141, 2138, 2142, 2129, 2135, 2112, 2129, 2128, 1346, 1365, 1345, 1400, 1365, 1361, 1364, 1365, 1346, 1347, 3279, 3288, 3276, 3266, 3285, 3288, 3292, 3289, 3288, 3279, 3278, 6085, 6098, 6084, 6143, 6098, 6102, 6099, 6098, 6085, 6084, 419, 436, 418, 430, 441, 436, 432, 437, 436, 419, 418, 6273, 6281, 6296, 6276, 6275, 6280, 2394, 2386, 2371, 2399, 2392, 2387, 3731, 3716, 3728, 3761, 3731, 3726, 3733, 3726, 3714, 3726, 3725, 7695, 7704, 7692, 7682, 7693, 7695, 7698, 7689, 7698, 7710, 7698, 7697, 6672, 6663, 6673, 6706, 6672, 6669, 6678, 6669, 6657, 6669, 6670, 5397, 5378, 5396, 5400, 5399, 5397, 5384, 5395, 5384, 5380, 5384, 5387, 11612, 11595, 11615, 11628, 11585, 11594, 11607, 11617, 11592, 11592, 11613, 11595, 11610, 5111, 5088, 5108, 5114, 5095, 5098, 5089, 5116, 5114, 5098, 5091, 5091, 5110, 5088, 5105, 4315, 4300, 4314, 4331, 4294, 4301, 4304, 4326, 4303, 4303, 4314, 4300, 4317, 5953, 5974, 5952, 5964, 5969, 5980, 5975, 5962, 5964, 5980, 5973, 5973, 5952, 5974, 5959, 5736, 5759, 5739, 5724, 5747, 5750, 5759, 5706, 5755, 5742, 5746, 1790, 1769, 1789, 1779, 1770, 1765, 1760, 1769, 1779, 1788, 1773, 1784, 1764, 2478, 2489, 2479, 2458, 2485, 2480, 2489, 2444, 2493, 2472, 2484, 7247, 7256, 7246, 7234, 7259, 7252, 7249, 7256, 7234, 7245, 7260, 7241, 7253};
        /**
         * The greenDAO Property arguments are ordinal, Java type, property name, primary-key flag
         * and column name. SessionId is the only property flagged as primary key, and its ordinal
         * 0 pairs with bind index 1 and cursor column offset+0.
         */
        public final static Property SessionId = new Property(0, String.class, decodeString(0, 9, 11457), true, decodeString(9, 19, 2051));
        /**
         * Primitive int column that the bind methods always write, because it cannot be null.
         */
        public final static Property Status = new Property(1, int.class, decodeString(19, 25, 7463), false, decodeString(25, 31, 40));
        public final static Property App = new Property(2, String.class, decodeString(31, 34, 4840), false, decodeString(34, 37, 5049));
        public final static Property Url = new Property(3, String.class, decodeString(37, 40, 5288), false, decodeString(40, 43, 5700));
        public final static Property Host = new Property(4, String.class, decodeString(43, 47, 743), false, decodeString(47, 51, 4944));
        public final static Property RemoteIp = new Property(5, String.class, decodeString(51, 59, 4258), false, decodeString(59, 68, 4423));
        public final static Property RemotePort = new Property(6, int.class, decodeString(68, 78, 5523), false, decodeString(78, 89, 771));
        /**
         * Long columns such as Time and Duration go through bindLong and come back through
         * getLong, so the full 64-bit range survives.
         */
        public final static Property Time = new Property(7, long.class, decodeString(89, 93, 3618), false, decodeString(93, 97, 3637));
        public final static Property Duration = new Property(8, long.class, decodeString(97, 105, 837), false, decodeString(105, 113, 3320));
        public final static Property Code = new Property(9, int.class, decodeString(113, 117, 4589), false, decodeString(117, 121, 2209));
        public final static Property Message = new Property(10, String.class, decodeString(121, 128, 4692), false, decodeString(128, 135, 11004));
        /**
         * Declared boolean but stored as an integer: bindValues writes 1 or 0, and readEntity
         * treats any nonzero value as true.
         */
        public final static Property Injected = new Property(11, boolean.class, decodeString(135, 143, 7721), false, decodeString(143, 151, 2068));
        /**
         * The entity field is a list of header entries, while the column type is String because
         * reqHeadersConverter flattens the list into one text value.
         */
        public final static Property ReqHeaders = new Property(12, String.class, decodeString(151, 161, 1328), false, decodeString(161, 172, 3229));
        public final static Property ResHeaders = new Property(13, String.class, decodeString(172, 182, 6071), false, decodeString(182, 193, 497));
        /**
         * Method and the two protocol columns likewise hold converter output strings, not the
         * HttpMethod or HttpProtocol objects.
         */
        public final static Property Method = new Property(14, String.class, decodeString(193, 199, 6380), false, decodeString(199, 205, 2327));
        public final static Property ReqProtocol = new Property(15, String.class, decodeString(205, 216, 3809), false, decodeString(216, 228, 7773));
        public final static Property ResProtocol = new Property(16, String.class, decodeString(228, 239, 6754), false, decodeString(239, 251, 5447));
        /**
         * Int columns paired with the file-path columns below; like the other primitives, they are
         * bound even when zero.
         */
        public final static Property ReqBodyOffset = new Property(17, int.class, decodeString(251, 264, 11566), false, decodeString(264, 279, 5029));
        public final static Property ResBodyOffset = new Property(18, int.class, decodeString(279, 292, 4265), false, decodeString(292, 307, 5907));
        public final static Property ReqFilePath = new Property(19, String.class, decodeString(307, 318, 5658), false, decodeString(318, 331, 1708));
        public final static Property ResFilePath = new Property(20, String.class, decodeString(331, 342, 2524), false, decodeString(342, 355, 7197));

        /**
         * Returns a string of length i1 - i whose k-th char is decodeTable[i + k] XOR i2. For
         * example, (0, 9, 11457) gives 9 chars from entries 0 to 8. If i1 < i, the array
         * allocation throws, and an i1 past the array end makes the loop throw.
         */
        private static String decodeString(int i, int i1, int i2) {
            char[] data = new char[i1 - i];
            for (int i3 = 0; i3 < i1 - i; i3++) {
                // The short is widened to int before the XOR, and the char cast keeps only the low
                // 16 bits. This is why negative entries paired with negative keys still yield
                // ordinary characters.
                data[i3] = (char) (decodeTable[i + i3] ^ i2);
            }
            return new String(data);
        }
    };

    /**
     * There is one converter instance per converted column, and the same instance serves both
     * bindValues overloads and both readEntity methods for that column. Each header list travels
     * as a single string.
     */
    private final HttpCaptureRecord.HttpHeaderConverter reqHeadersConverter = new HttpCaptureRecord.HttpHeaderConverter();
    private final HttpCaptureRecord.HttpHeaderConverter resHeadersConverter = new HttpCaptureRecord.HttpHeaderConverter();
    private final HttpCaptureRecord.HttpMethodConverter methodConverter = new HttpCaptureRecord.HttpMethodConverter();
    private final HttpCaptureRecord.HttpProtocolConverter reqProtocolConverter = new HttpCaptureRecord.HttpProtocolConverter();
    private final HttpCaptureRecord.HttpProtocolConverter resProtocolConverter = new HttpCaptureRecord.HttpProtocolConverter();


    /**
     * Used when no session is supplied. AbstractDao then runs with only the table configuration.
     */
    public HttpCaptureRecordDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Passes the owning session on to AbstractDao as well, for code that needs the session
     * context.
     */
    public HttpCaptureRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is set, a 14-character clause from entries 19 to 32 is spliced between
        // the statement head (entries 33 to 45) and the column definitions (entries 46 to 548).
        // Otherwise the empty string joins those two parts directly.
        String constraint = ifNotExists? decodeString(19, 33, -1791): "";
        db.execSQL(decodeString(33, 46, -1108) + constraint + decodeString(46, 549, -3542));
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Built the same way: a fixed head from entries 549 to 559, an optional 10-character
        // clause from 560 to 569 chosen by ifExists, and a tail from 570 to 590.
        String sql = decodeString(549, 560, 3038) + (ifExists ? decodeString(560, 570, 65): "") + decodeString(570, 591, 6661);
        db.execSQL(sql);
    }

    /**
     * This is the same algorithm as the Properties version, but it reads the outer decodeTable.
     * Keys may be negative, for example -3542 for the create-table body.
     */
    private static String decodeString(int i, int i1, int i2) {
        char[] data = new char[i1 - i];
        for (int i3 = 0; i3 < i1 - i; i3++) {
            data[i3] = (char) (decodeTable[i + i3] ^ i2);
        }
        return new String(data);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, HttpCaptureRecord entity) {
        // Resets every slot to NULL first. A statement reused for the next entity would otherwise
        // keep the previous entity's value in any slot skipped below because its field is null.
        stmt.clearBindings();
 
        // Null strings are never bound, so clearBindings leaves them as SQL NULL. readEntity turns
        // that NULL back into null through cursor.isNull.
        String SessionId = entity.getSessionId();
        if (SessionId != null) {
            stmt.bindString(1, SessionId);
        }
        // Primitive fields are bound unconditionally, so a zero value is stored as 0, not NULL.
        stmt.bindLong(2, entity.getStatus());
 
        String App = entity.getApp();
        if (App != null) {
            stmt.bindString(3, App);
        }
 
        String Url = entity.getUrl();
        if (Url != null) {
            stmt.bindString(4, Url);
        }
 
        String Host = entity.getHost();
        if (Host != null) {
            stmt.bindString(5, Host);
        }
 
        String RemoteIp = entity.getRemoteIp();
        if (RemoteIp != null) {
            stmt.bindString(6, RemoteIp);
        }
        stmt.bindLong(7, entity.getRemotePort());
        stmt.bindLong(8, entity.getTime());
        stmt.bindLong(9, entity.getDuration());
        stmt.bindLong(10, entity.getCode());
 
        String Message = entity.getMessage();
        if (Message != null) {
            stmt.bindString(11, Message);
        }
        // The boolean becomes 1L or 0L because SQLite has no boolean type. readEntity maps any
        // nonzero value back to true.
        stmt.bindLong(12, entity.getInjected() ? 1L: 0L);
 
        // Only a non-null list is handed to the converter. A null list stays NULL, which
        // readEntity then passes through as null without calling the converter.
        List<HttpCaptureRecord.Entry> reqHeaders = entity.getReqHeaders();
        if (reqHeaders != null) {
            stmt.bindString(13, reqHeadersConverter.convertToDatabaseValue(reqHeaders));
        }
 
        List<HttpCaptureRecord.Entry> resHeaders = entity.getResHeaders();
        if (resHeaders != null) {
            stmt.bindString(14, resHeadersConverter.convertToDatabaseValue(resHeaders));
        }
 
        // The enum-like method value is stored as the converter's string form in slot 15. The
        // protocols follow in slots 16 and 17, each with its own converter instance.
        HttpMethod Method = entity.getMethod();
        if (Method != null) {
            stmt.bindString(15, methodConverter.convertToDatabaseValue(Method));
        }
 
        HttpProtocol ReqProtocol = entity.getReqProtocol();
        if (ReqProtocol != null) {
            stmt.bindString(16, reqProtocolConverter.convertToDatabaseValue(ReqProtocol));
        }
 
        HttpProtocol ResProtocol = entity.getResProtocol();
        if (ResProtocol != null) {
            stmt.bindString(17, resProtocolConverter.convertToDatabaseValue(ResProtocol));
        }
        // Both body offsets are always bound, and they must stay in slots 18 and 19 to match
        // cursor columns offset+17 and offset+18.
        stmt.bindLong(18, entity.getReqBodyOffset());
        stmt.bindLong(19, entity.getResBodyOffset());
 
        String ReqFilePath = entity.getReqFilePath();
        if (ReqFilePath != null) {
            stmt.bindString(20, ReqFilePath);
        }
 
        String ResFilePath = entity.getResFilePath();
        if (ResFilePath != null) {
            stmt.bindString(21, ResFilePath);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, HttpCaptureRecord entity) {
        // Same slot mapping as the SQLiteStatement overload, written against greenDAO's
        // DatabaseStatement abstraction. Any change to an index, a null check or a converter must
        // be mirrored in both overloads.
        stmt.clearBindings();
 
        String SessionId = entity.getSessionId();
        if (SessionId != null) {
            stmt.bindString(1, SessionId);
        }
        stmt.bindLong(2, entity.getStatus());
 
        String App = entity.getApp();
        if (App != null) {
            stmt.bindString(3, App);
        }
 
        String Url = entity.getUrl();
        if (Url != null) {
            stmt.bindString(4, Url);
        }
 
        String Host = entity.getHost();
        if (Host != null) {
            stmt.bindString(5, Host);
        }
 
        String RemoteIp = entity.getRemoteIp();
        if (RemoteIp != null) {
            stmt.bindString(6, RemoteIp);
        }
        stmt.bindLong(7, entity.getRemotePort());
        stmt.bindLong(8, entity.getTime());
        stmt.bindLong(9, entity.getDuration());
        stmt.bindLong(10, entity.getCode());
 
        String Message = entity.getMessage();
        if (Message != null) {
            stmt.bindString(11, Message);
        }
        stmt.bindLong(12, entity.getInjected() ? 1L: 0L);
 
        List<HttpCaptureRecord.Entry> reqHeaders = entity.getReqHeaders();
        if (reqHeaders != null) {
            stmt.bindString(13, reqHeadersConverter.convertToDatabaseValue(reqHeaders));
        }
 
        List<HttpCaptureRecord.Entry> resHeaders = entity.getResHeaders();
        if (resHeaders != null) {
            stmt.bindString(14, resHeadersConverter.convertToDatabaseValue(resHeaders));
        }
 
        HttpMethod Method = entity.getMethod();
        if (Method != null) {
            stmt.bindString(15, methodConverter.convertToDatabaseValue(Method));
        }
 
        HttpProtocol ReqProtocol = entity.getReqProtocol();
        if (ReqProtocol != null) {
            stmt.bindString(16, reqProtocolConverter.convertToDatabaseValue(ReqProtocol));
        }
 
        HttpProtocol ResProtocol = entity.getResProtocol();
        if (ResProtocol != null) {
            stmt.bindString(17, resProtocolConverter.convertToDatabaseValue(ResProtocol));
        }
        stmt.bindLong(18, entity.getReqBodyOffset());
        stmt.bindLong(19, entity.getResBodyOffset());
 
        String ReqFilePath = entity.getReqFilePath();
        if (ReqFilePath != null) {
            stmt.bindString(20, ReqFilePath);
        }
 
        String ResFilePath = entity.getResFilePath();
        if (ResFilePath != null) {
            stmt.bindString(21, ResFilePath);
        }
    }

    @Override
    public String getKey(HttpCaptureRecord entity) {
        // Returns null for a null entity instead of throwing, so callers can ask for the key of an
        // absent record.
        if(entity != null) {
            return entity.getSessionId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(HttpCaptureRecord entity) {
        // A record counts as keyed only when its session id is non-null. Unlike getKey, this
        // method dereferences entity directly, so it expects a non-null argument.
        return entity.getSessionId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that records of this type may be updated in place.
        return true;
    }
    
    @Override
    public HttpCaptureRecord readEntity(Cursor cursor, int offset) {
        // Builds a fresh entity through the all-fields constructor, whose parameter order must
        // match the column order. The offset lets this entity's columns start partway along a
        // wider cursor row, as in a joined query.
        HttpCaptureRecord entity = new HttpCaptureRecord( //
            cursor.isNull(offset + 0) ? null: cursor.getString(offset + 0), // SessionId
            cursor.getInt(offset + 1), // Status
            cursor.isNull(offset + 2) ? null: cursor.getString(offset + 2), // App
            cursor.isNull(offset + 3) ? null: cursor.getString(offset + 3), // Url
            cursor.isNull(offset + 4) ? null: cursor.getString(offset + 4), // Host
            cursor.isNull(offset + 5) ? null: cursor.getString(offset + 5), // RemoteIp
            cursor.getInt(offset + 6), // RemotePort
            cursor.getLong(offset + 7), // Time
            cursor.getLong(offset + 8), // Duration
            cursor.getInt(offset + 9), // Code
            cursor.isNull(offset + 10) ? null: cursor.getString(offset + 10), // Message
            cursor.getShort(offset + 11) != 0, // Injected
            cursor.isNull(offset + 12) ? null: reqHeadersConverter.convertToEntityProperty(cursor.getString(offset + 12)), // ReqHeaders
            cursor.isNull(offset + 13) ? null: resHeadersConverter.convertToEntityProperty(cursor.getString(offset + 13)), // ResHeaders
            cursor.isNull(offset + 14) ? null: methodConverter.convertToEntityProperty(cursor.getString(offset + 14)), // Method
            cursor.isNull(offset + 15) ? null: reqProtocolConverter.convertToEntityProperty(cursor.getString(offset + 15)), // ReqProtocol
            cursor.isNull(offset + 16) ? null: resProtocolConverter.convertToEntityProperty(cursor.getString(offset + 16)), // ResProtocol
            cursor.getInt(offset + 17), // ReqBodyOffset
            cursor.getInt(offset + 18), // ResBodyOffset
            cursor.isNull(offset + 19) ? null: cursor.getString(offset + 19), // ReqFilePath
            cursor.isNull(offset + 20) ? null: cursor.getString(offset + 20) // ResFilePath
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, HttpCaptureRecord entity, int offset) {
        // Refills an existing entity from the same column layout, field by field through setters,
        // instead of allocating a new one.
        entity.setSessionId(cursor.isNull(offset + 0) ? null: cursor.getString(offset + 0));
        entity.setStatus(cursor.getInt(offset + 1));
        entity.setApp(cursor.isNull(offset + 2) ? null: cursor.getString(offset + 2));
        entity.setUrl(cursor.isNull(offset + 3) ? null: cursor.getString(offset + 3));
        entity.setHost(cursor.isNull(offset + 4) ? null: cursor.getString(offset + 4));
        entity.setRemoteIp(cursor.isNull(offset + 5) ? null: cursor.getString(offset + 5));
        entity.setRemotePort(cursor.getInt(offset + 6));
        entity.setTime(cursor.getLong(offset + 7));
        entity.setDuration(cursor.getLong(offset + 8));
        entity.setCode(cursor.getInt(offset + 9));
        entity.setMessage(cursor.isNull(offset + 10) ? null: cursor.getString(offset + 10));
        // Reads the stored 1 or 0 as a short, so 1 gives true and 0 gives false.
        entity.setInjected(cursor.getShort(offset + 11) != 0);
        // Header text is parsed back into a list only when the column is non-NULL, which avoids
        // passing null to the converter.
        entity.setReqHeaders(cursor.isNull(offset + 12) ? null: reqHeadersConverter.convertToEntityProperty(cursor.getString(offset + 12)));
        entity.setResHeaders(cursor.isNull(offset + 13) ? null: resHeadersConverter.convertToEntityProperty(cursor.getString(offset + 13)));
        entity.setMethod(cursor.isNull(offset + 14) ? null: methodConverter.convertToEntityProperty(cursor.getString(offset + 14)));
        entity.setReqProtocol(cursor.isNull(offset + 15) ? null: reqProtocolConverter.convertToEntityProperty(cursor.getString(offset + 15)));
        entity.setResProtocol(cursor.isNull(offset + 16) ? null: resProtocolConverter.convertToEntityProperty(cursor.getString(offset + 16)));
        entity.setReqBodyOffset(cursor.getInt(offset + 17));
        entity.setResBodyOffset(cursor.getInt(offset + 18));
        entity.setReqFilePath(cursor.isNull(offset + 19) ? null: cursor.getString(offset + 19));
        entity.setResFilePath(cursor.isNull(offset + 20) ? null: cursor.getString(offset + 20));
     }
    
    @Override
    protected final String updateKeyAfterInsert(HttpCaptureRecord entity, long rowId) {
        // Ignores rowId, because the key is the caller-supplied session id rather than SQLite's
        // generated row id.
        return entity.getSessionId();
    }
    
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's range, offset+0, so it matches SessionId's
        // ordinal 0.
        return cursor.isNull(offset + 0) ? null: cursor.getString(offset + 0);
    }

}
