/*
 * Maps TransportCaptureRecord to a SQLite table through greenDAO's AbstractDao, keyed by the
 * record's String session id. Properties describes ten columns with ordinals 0 to 9. bindValues
 * writes an entity into statement slots 1 to 10 in that order, and readEntity reads cursor columns
 * offset+0 to offset+9 back, so adding or moving a column means changing all three together. The
 * table name, property and column names, and the create and drop SQL are built at run time by
 * decryptString from encoded tables. Protocol is stored as text through
 * TransportCaptureRecord.ProtocolConverter.
 */
package com.torrorio.httpcanary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.github.valrelia.netbare.ip.Protocol;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.Property;

public class TransportCaptureRecordDao extends AbstractDao<TransportCaptureRecord, String> {

    /**
     * Column descriptors for greenDAO queries. Each Property gets an ordinal, a Java type, a
     * property name, a primary-key flag and a column name. SessionId is the only one marked as
     * primary key.
     */
    public static class Properties {
        /**
         * Each property name and each column name is a contiguous slice of this table, and the
         * slices run back to back from 0 to 146.
         */
        private static short[] encodedChars = {10408, 10430, 10408, 10408, 10418, 10420, 10421, 10386, 10431, 4511,
                4489, 4511, 4511, 4485, 4483, 4482, 4499, 4485, 4488, 10393, 10395, 10374, 10397, 10374, 10378,
                10374, 10373, 3012, 3014, 3035, 3008, 3035, 3031, 3035, 3032, 11490, 11508, 11506, 11492, 11491,
                11512, 11493, 11496, 10372, 10386, 10388, 10370, 10373, 10398, 10371, 10382, 5246, 5231, 5231,
                3839, 3822, 3822, 10385, 10390, 10378, 10381, 10452, 10451, 10447, 10440, 10762, 10781, 10773,
                10775, 10764, 10781, 10801, 10760, 1132, 1147, 1139, 1137, 1130, 1147, 1121, 1143, 1134, 3317,
                3298, 3306, 3304, 3315, 3298, 3287, 3304, 3317, 3315, 6250, 6269, 6261, 6263, 6252, 6269, 6247,
                6248, 6263, 6250, 6252, 5885, 5856, 5860, 5868, 879, 882, 886, 894, 5026, 5024, 5026, 5033, 5028,
                5009, 5024, 5045, 5033, 5203, 5201, 5203, 5208, 5205, 5199, 5184, 5201, 5188, 5208, 7449, 7454,
                7450, 7445, 7443, 7428, 7445, 7444, 3347, 3348, 3344, 3359, 3353, 3342, 3359, 3358};

        /** Decodes an XOR-masked string from the encoded table. */
        private static String decryptString(int start, int end, int key) {
            // Same XOR decoding as the outer decryptString, but it reads this nested table, which
            // hides the outer one inside Properties.
            int length = end - start;
            char[] chars = new char[length];
            for (int i = 0; i < end - start; ++i) {
                chars[i] = (char) (encodedChars[start + i] ^ key);
            }

            return new String(chars);
        }

        public final static Property SessionId = new Property(0, String.class,
                decryptString(0, 9, 10459), true, decryptString(9, 19, 4556));

        /**
         * Declared as String.class because the column holds the converted name rather than the
         * enum itself.
         */
        public final static Property Protocol = new Property(1, String.class,
                decryptString(19, 27, 10473), false,
                decryptString(27, 35, 2964));

        /**
         * Booleans and numbers use primitive types, which match the bindLong calls and the
         * getShort, getInt and getLong reads further down.
         */
        public final static Property Security = new Property(2, boolean.class,
                decryptString(35, 43, 11409), false,
                decryptString(43, 51, 10455));

        public final static Property App = new Property(3, String.class,
                decryptString(51, 54, 5151), false,
                decryptString(54, 57, 3774));

        public final static Property Host = new Property(4, String.class,
                decryptString(57, 61, 10489), false,
                decryptString(61, 65, 10396));

        public final static Property RemoteIp = new Property(5, String.class,
                decryptString(65, 73, 10872), false,
                decryptString(73, 82, 1086));

        public final static Property RemotePort = new Property(6, int.class,
                decryptString(82, 92, 3207), false,
                decryptString(92, 103, 6200));

        public final static Property Time = new Property(7, long.class,
                decryptString(103, 107, 5769), false, decryptString(107, 111, 827));

        public final static Property CachePath = new Property(8, String.class,
                decryptString(111, 120, 5057), false,
                decryptString(120, 130, 5136));

        public final static Property Injected = new Property(9, boolean.class,
                decryptString(130, 138, 7536), false,
                decryptString(138, 146, 3418));
    }

    /** Decodes an XOR-masked string from the encoded table. */
    private final static String decryptString(int start, int end, int key) {
        // Reads the outer encodedChars, which is declared further down. A method may use any
        // static field, but at class initialization the field must already be assigned when this
        // method is called.
        int length = end - start;
        char[] chars = new char[length];
        for (int i = 0; i < end - start; ++i) {
            chars[i] = (char) (encodedChars[start + i] ^ key);
        }

        return new String(chars);
    }

    /**
     * Encoded table for the table name and the create and drop SQL fragments. Callers use the
     * ranges 0-24, 24-38, 38-51, 51-309, 309-320, 320-330 and 330-356, back to back.
     */
    private static short[] encodedChars = {547, 549, 566, 569, 548, 551, 568, 549, 547, 552, 564, 566, 551,
            547, 546, 549, 562, 552, 549, 562, 564, 568, 549, 563, -3413, -3420, -3390, -3412, -3411, -3402,
            -3390, -3417, -3398, -3413, -3407, -3402, -3407, -3390, -4344, -4327, -4338, -4342, -4321, -4338,
            -4245, -4321, -4342, -4343, -4345, -4338, -4245, -8039, -7953, -7959, -7942, -7947, -7960, -7957,
            -7948, -7959, -7953, -7964, -7944, -7942, -7957, -7953, -7954, -7959, -7938, -7964, -7959, -7938,
            -7944, -7948, -7959, -7937, -8039, -8037, -8045, -8039, -7960, -7938, -7960, -7960, -7950, -7948,
            -7947, -7964, -7950, -7937, -8039, -8037, -7953, -7938, -7965, -7953, -8037, -7957, -7959, -7950,
            -7946, -7942, -7959, -7966, -8037, -7952, -7938, -7966, -8037, -7947, -7948, -7953, -8037, -7947,
            -7954, -7945, -7945, -8037, -8041, -8039, -7957, -7959, -7948, -7953, -7948, -7944, -7948, -7945,
            -8039, -8037, -7953, -7938, -7965, -7953, -8041, -8039, -7960, -7938, -7944, -7954, -7959, -7950,
            -7953, -7966, -8039, -8037, -7950, -7947, -7953, -7938, -7940, -7938, -7959, -8037, -7947, -7948,
            -7953, -8037, -7947, -7954, -7945, -7945, -8037, -8041, -8039, -7942, -7957, -7957, -8039, -8037,
            -7953, -7938, -7965, -7953, -8041, -8039, -7949, -7948, -7960, -7953, -8039, -8037, -7953, -7938,
            -7965, -7953, -8041, -8039, -7959, -7938, -7946, -7948, -7953, -7938, -7964, -7950, -7957, -8039,
            -8037, -7953, -7938, -7965, -7953, -8041, -8039, -7959, -7938, -7946, -7948, -7953, -7938, -7964,
            -7957, -7948, -7959, -7953, -8039, -8037, -7950, -7947, -7953, -7938, -7940, -7938, -7959, -8037,
            -7947, -7948, -7953, -8037, -7947, -7954, -7945, -7945, -8037, -8041, -8039, -7953, -7950, -7946,
            -7938, -8039, -8037, -7950, -7947, -7953, -7938, -7940, -7938, -7959, -8037, -7947, -7948, -7953,
            -8037, -7947, -7954, -7945, -7945, -8037, -8041, -8039, -7944, -7942, -7944, -7949, -7938, -7964,
            -7957, -7942, -7953, -7949, -8039, -8037, -7953, -7938, -7965, -7953, -8041, -8039, -7950, -7947,
            -7951, -7938, -7944, -7953, -7938, -7937, -8039, -8037, -7950, -7947, -7953, -7938, -7940, -7938,
            -7959, -8037, -7947, -7948, -7953, -8037, -7947, -7954, -7945, -7945, -8037, -8046, -8064, 4330,
            4348, 4321, 4350, 4238, 4346, 4335, 4332, 4322, 4331, 4238, 4962, 4973, 4875, 4974, 4979, 4962, 4984,
            4991, 4984, 4875, 6305, 6359, 6353, 6338, 6349, 6352, 6355, 6348, 6353, 6359, 6364, 6336, 6338, 6355,
            6359, 6358, 6353, 6342, 6364, 6353, 6342, 6336, 6348, 6353, 6343, 6305};

    /**
     * Static fields are initialized in textual order, so this runs after encodedChars is set.
     * Moving this field above the table would make decryptString read a null array while the class
     * initializes.
     */
    public static final String TABLENAME = decryptString(0, 24, 631);

    /** Converter for the protocol column. */
    private final TransportCaptureRecord.ProtocolConverter protocolConverter = new TransportCaptureRecord.ProtocolConverter();

    /**
     * Creates the DAO from the given DaoConfig alone. The second constructor also passes a
     * DaoSession to AbstractDao.
     */
    public TransportCaptureRecordDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }
    
    public TransportCaptureRecordDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // When ifNotExists is set, a fragment from the table is inserted between the statement
        // head and the rest of the SQL. Otherwise an empty string leaves the statement without it.
        String ifNotExistsStatement = ifNotExists ? decryptString(24, 38, -3358) : "";
        StringBuilder sb = new StringBuilder();
        sb.append(decryptString(38, 51, -4277));
        sb.append(ifNotExistsStatement);
        sb.append(decryptString(51, 309, -8005));
        db.execSQL(sb.toString());
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        StringBuilder sb = new StringBuilder();
        // The drop statement is assembled the same way, with the middle fragment included only
        // when ifExists is set.
        sb.append(decryptString(309, 320, 4270));
        sb.append(ifExists ? decryptString(320, 330, 4907) : "");
        sb.append(decryptString(330, 356, 6275));
        String sql = sb.toString();
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TransportCaptureRecord entity) {
        // Clearing first sets every slot to NULL. Null fields are skipped below, so without this a
        // reused statement would keep the previous entity's values in those slots.
        stmt.clearBindings();
 
        String sessionId = entity.getSessionId();
        if (sessionId != null) {
            stmt.bindString(1, sessionId);
        }

        Protocol protocol = entity.getProtocol();
        if (protocol != null) {
            stmt.bindString(2, protocolConverter.convertToDatabaseValue(protocol));
        }

        // Booleans are stored as 1 or 0, and readEntity turns them back with getShort(...) != 0.
        stmt.bindLong(3, entity.getSecurity() ? 1L : 0L);

        String app = entity.getApp();
        if (app != null) {
            stmt.bindString(4, app);
        }
 
        String host = entity.getHost();
        if (host != null) {
            stmt.bindString(5, host);
        }
 
        String remoteIp = entity.getRemoteIp();
        if (remoteIp != null) {
            stmt.bindString(6, remoteIp);
        }
        // Primitive fields are always bound, so this method never leaves their columns NULL. Each
        // slot number is the Properties ordinal plus one: RemotePort, ordinal 6, goes to slot 7,
        // and Time, ordinal 7, goes to slot 8.
        stmt.bindLong(7, entity.getRemotePort());
        stmt.bindLong(8, entity.getTime());
 
        String cachePath = entity.getCachePath();
        if (cachePath != null) {
            stmt.bindString(9, cachePath);
        }
        stmt.bindLong(10, entity.getInjected() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TransportCaptureRecord entity) {
        stmt.clearBindings();
 
        String sessionId = entity.getSessionId();
        if (sessionId != null) {
            stmt.bindString(1, sessionId);
        }

        Protocol protocol = entity.getProtocol();
        if (protocol != null) {
            stmt.bindString(2, protocolConverter.convertToDatabaseValue(protocol));
        }

        stmt.bindLong(3, entity.getSecurity() ? 1L : 0L);

        String app = entity.getApp();
        if (app != null) {
            stmt.bindString(4, app);
        }
 
        String host = entity.getHost();
        if (host != null) {
            stmt.bindString(5, host);
        }
 
        String remoteIp = entity.getRemoteIp();
        if (remoteIp != null) {
            stmt.bindString(6, remoteIp);
        }
        stmt.bindLong(7, entity.getRemotePort());
        stmt.bindLong(8, entity.getTime());
 
        String cachePath = entity.getCachePath();
        if (cachePath != null) {
            stmt.bindString(9, cachePath);
        }
        stmt.bindLong(10, entity.getInjected() ? 1L: 0L);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column at offset, and a NULL session id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public TransportCaptureRecord readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull before reading. Primitive columns are read
        // directly, so a NULL there becomes 0 or false. A protocol name that matches no Protocol
        // constant makes valueOf throw IllegalArgumentException.
        TransportCaptureRecord entity = new TransportCaptureRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // sessionId
            cursor.isNull(offset + 1) ? null : protocolConverter.convertToEntityProperty(cursor.getString(offset + 1)), // protocol
            cursor.getShort(offset + 2) != 0, // security
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // app
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // host
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // remoteIp
            cursor.getInt(offset + 6), // remotePort
            cursor.getLong(offset + 7), // time
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // cachePath
            cursor.getShort(offset + 9) != 0 // injected
        );
        return entity;
    }
     
    /**
     * Refills an existing entity in place, using the same column positions and null handling as
     * the constructing readEntity above.
     */
    @Override
    public void readEntity(Cursor cursor, TransportCaptureRecord entity, int offset) {
        entity.setSessionId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setProtocol(cursor.isNull(offset + 1) ? null : protocolConverter.convertToEntityProperty(cursor.getString(offset + 1)));
        entity.setSecurity(cursor.getShort(offset + 2) != 0);
        entity.setApp(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setHost(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRemoteIp(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRemotePort(cursor.getInt(offset + 6));
        entity.setTime(cursor.getLong(offset + 7));
        entity.setCachePath(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setInjected(cursor.getShort(offset + 9) != 0);
     }
    
    /**
     * The key is the caller-supplied session id, so the SQLite rowId passed in is ignored.
     */
    @Override
    protected final String updateKeyAfterInsert(TransportCaptureRecord entity, long rowId) {
        return entity.getSessionId();
    }
    
    @Override
    public String getKey(TransportCaptureRecord entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getSessionId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, this calls a method on entity directly, so entity must be non-null. A record
     * without a session id counts as having no key.
     */
    @Override
    public boolean hasKey(TransportCaptureRecord entity) {
        return entity.getSessionId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that entities of this type can be changed in place,
        // which the setter-based readEntity relies on.
        return true;
    }
    
}
