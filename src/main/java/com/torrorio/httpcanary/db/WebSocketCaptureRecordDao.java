/*
 * greenDAO data-access class that maps WebSocketCaptureRecord to a SQLite table keyed by the
 * sessionId string. The table name, column names and DDL fragments come from encoded tables during
 * class initialisation. bindValues writes the ten fields into statement slots 1 to 10, and
 * readEntity reads cursor columns offset+0 to offset+9 in the same order, so the Properties
 * ordinals, bind indices and cursor offsets must stay aligned. createTable and dropTable build
 * their SQL from table slices, with an optional IF-style fragment chosen by the boolean flag.
 */
package com.torrorio.httpcanary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for WebSocketCaptureRecord entities.
*/
public class WebSocketCaptureRecordDao extends AbstractDao<WebSocketCaptureRecord, String> {
    /**
     * Read through decodeString in consecutive slices (0-25, 25-39, 39-52, 52-292, 292-303,
     * 303-313, 313-340), each with its own key. Editing one slice shifts every later index.
     */
    private static short[] encodedStrings = {11439, 11453, 11450, 11431, 11435, 11447, 11451, 11443, 11453, 11436, 11431,
            11451, 11449, 11432, 11436, 11437, 11434, 11453, 11431, 11434, 11453, 11451, 11447, 11434, 11452, -981, -988,
            -958, -980, -979, -970, -958, -985, -966, -981, -975, -970, -975, -958, -13943, -13928, -13937, -13941,
            -13922, -13937, -13846, -13922, -13941, -13944, -13946, -13937, -13846, -13454, -13561, -13547, -13550,
            -13553, -13565, -13537, -13549, -13541, -13547, -13564, -13553, -13549, -13551, -13568, -13564, -13563,
            -13566, -13547, -13553, -13566, -13547, -13549, -13537, -13566, -13548, -13454, -13456, -13448, -13454,
            -13565, -13547, -13565, -13565, -13543, -13537, -13538, -13553, -13543, -13548, -13454, -13456, -13564,
            -13547, -13560, -13564, -13456, -13568, -13566, -13543, -13539, -13551, -13566, -13559, -13456, -13541,
            -13547, -13559, -13456, -13538, -13537, -13564, -13456, -13538, -13563, -13540, -13540, -13456, -13444,
            -13454, -13544, -13564, -13564, -13568, -13553, -13543, -13548, -13454, -13456, -13564, -13547, -13560,
            -13564, -13444, -13454, -13551, -13568, -13568, -13454, -13456, -13564, -13547, -13560, -13564, -13444,
            -13454, -13544, -13537, -13565, -13564, -13454, -13456, -13564, -13547, -13560, -13564, -13444, -13454,
            -13563, -13566, -13540, -13454, -13456, -13564, -13547, -13560, -13564, -13444, -13454, -13566, -13547,
            -13539, -13537, -13564, -13547, -13553, -13543, -13568, -13454, -13456, -13564, -13547, -13560, -13564,
            -13444, -13454, -13566, -13547, -13539, -13537, -13564, -13547, -13553, -13568, -13537, -13566, -13564,
            -13454, -13456, -13543, -13538, -13564, -13547, -13545, -13547, -13566, -13456, -13538, -13537, -13564,
            -13456, -13538, -13563, -13540, -13540, -13456, -13444, -13454, -13564, -13543, -13539, -13547, -13454,
            -13456, -13543, -13538, -13564, -13547, -13545, -13547, -13566, -13456, -13538, -13537, -13564, -13456,
            -13538, -13563, -13540, -13540, -13456, -13444, -13454, -13549, -13551, -13549, -13544, -13547, -13553,
            -13568, -13551, -13564, -13544, -13454, -13456, -13564, -13547, -13560, -13564, -13444, -13454, -13543,
            -13538, -13542, -13547, -13549, -13564, -13547, -13548, -13454, -13456, -13543, -13538, -13564, -13547,
            -13545, -13547, -13566, -13456, -13538, -13537, -13564, -13456, -13538, -13563, -13540, -13540, -13456,
            -13447, -13461, 5923, 5941, 5928, 5943, 5959, 5939, 5926, 5925, 5931, 5922, 5959, 1370, 1365, 1331, 1366,
            1355, 1370, 1344, 1351, 1344, 1331, 2756, 2737, 2723, 2724, 2745, 2741, 2729, 2725, 2733, 2723, 2738, 2745,
            2725, 2727, 2742, 2738, 2739, 2740, 2723, 2745, 2740, 2723, 2725, 2729, 2740, 2722, 2756};

    // Decodes a range of the XOR-encoded string table.
    private static String decodeString(int start, int end, int key) {
        // Same scheme as the entity: entry XOR key, one char per index in [start, end).
        char[] result = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            result[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(result);
    }

    /**
     * Static initialisers run top to bottom, so this must stay below encodedStrings. Placed above
     * it, decodeString would read a null array during class loading.
     */
    public static final String TABLENAME = decodeString(0, 25, 11512);

    /**
     * Properties of entity WebSocketCaptureRecord.
    */
    public static class Properties {
        /**
         * A separate table for property and column names. As with TABLENAME, it must be declared
         * before the Property fields that decode it.
         */
        private static short[] encodedStrings = {7118, 7128, 7118, 7118, 7124, 7122, 7123, 7156, 7129, 5492, 5474, 5492,
                5492, 5486, 5480, 5481, 5496, 5486, 5475, 1202, 1198, 1198, 1194, 1171, 1214, 12244, 12232, 12232,
                12236, 12227, 12245, 12248, 6763, 6778, 6778, 5264, 5249, 5249, 268, 267, 279, 272, 1389, 1386, 1398,
                1393, 4909, 4906, 4916, 1705, 1710, 1712, 11519, 11496, 11488, 11490, 11513, 11496, 11460, 11517, 1021,
                1002, 994, 992, 1019, 1002, 1008, 998, 1023, 4482, 4501, 4509, 4511, 4484, 4501, 4512, 4511, 4482, 4484,
                5803, 5820, 5812, 5814, 5805, 5820, 5798, 5801, 5814, 5803, 5805, 354, 383, 379, 371, 7803, 7782, 7778,
                7786, 4435, 4433, 4435, 4440, 4437, 4448, 4433, 4420, 4440, 8022, 8020, 8022, 8029, 8016, 8010, 8005,
                8020, 8001, 8029, 1167, 1160, 1164, 1155, 1157, 1170, 1155, 1154, 3989, 3986, 3990, 3993, 3999, 3976,
                3993, 3992};

        /**
         * Property arguments are ordinal, Java type, property name, primary-key flag and column
         * name. Ordinal 0 with true makes SessionId the key column read by readKey at offset + 0.
         */
        public final static Property SessionId = new Property(0, String.class, decodeString(0, 9, 7101), true, decodeString(9, 19, 5415));
        public final static Property HttpId = new Property(1, String.class, decodeString(19, 25, 1242), false, decodeString(25, 32, 12188));
        public final static Property App = new Property(2, String.class, decodeString(32, 35, 6666), false, decodeString(35, 38, 5329));
        public final static Property Host = new Property(3, String.class, decodeString(38, 42, 356), false, decodeString(42, 46, 1317));
        public final static Property Url = new Property(4, String.class, decodeString(46, 49, 4952), false, decodeString(49, 52, 1788));
        public final static Property RemoteIp = new Property(5, String.class, decodeString(52, 60, 11405), false, decodeString(60, 69, 943));
        /**
         * Primitive types here match the unconditional bindLong calls and the plain
         * getInt/getLong/getShort reads, so these columns are never treated as null.
         */
        public final static Property RemotePort = new Property(6, int.class, decodeString(69, 79, 4592), false, decodeString(79, 90, 5881));
        public final static Property Time = new Property(7, long.class, decodeString(90, 94, 278), false, decodeString(94, 98, 7727));
        public final static Property CachePath = new Property(8, String.class, decodeString(98, 107, 4400), false, decodeString(107, 117, 7957));
        /**
         * Ordinal 9 matches bind slot 10 and cursor offset + 9, stored as 1 or 0.
         */
        public final static Property Injected = new Property(9, boolean.class, decodeString(117, 125, 1254), false, decodeString(125, 133, 4060));

        // Decodes a range of the property name table.
        private static String decodeString(int start, int end, int key) {
            char[] result = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                result[i] = (char) (encodedStrings[start + i] ^ key);
            }
            return new String(result);
        }
    }


    /**
     * Constructor without a session, for use outside a DaoSession.
     */
    public WebSocketCaptureRecordDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Session-aware constructor, which lets greenDAO link this DAO to daoSession.
     */
    public WebSocketCaptureRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, the constraint is the empty string and the statement fails if
        // the table already exists.
        String constraint = ifNotExists? decodeString(25, 39, -926): "";
        // The statement is a fixed prefix, then the optional constraint, then the column
        // definitions from slice 52-292.
        db.execSQL(decodeString(39, 52, -13878) + constraint + decodeString(52, 292, -13488));
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Same pattern for dropping: prefix, optional existence fragment, then the table part from
        // slice 313-340.
        String sql = decodeString(292, 303, 5991) + (ifExists ? decodeString(303, 313, 1299) : "") + decodeString(313, 340, 2790);
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, WebSocketCaptureRecord entity) {
        // Cleared first because greenDAO reuses statements. Slots skipped for null fields then
        // stay NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        String sessionId = entity.getSessionId();
        if (sessionId != null) {
            stmt.bindString(1, sessionId);
        }
 
        String httpId = entity.getHttpId();
        if (httpId != null) {
            stmt.bindString(2, httpId);
        }
 
        String app = entity.getApp();
        if (app != null) {
            stmt.bindString(3, app);
        }
 
        String host = entity.getHost();
        if (host != null) {
            stmt.bindString(4, host);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(5, url);
        }
 
        String remoteIp = entity.getRemoteIp();
        if (remoteIp != null) {
            stmt.bindString(6, remoteIp);
        }
        // Primitive fields are always bound, so remotePort and time store 0 when unset, never
        // NULL.
        stmt.bindLong(7, entity.getRemotePort());
        stmt.bindLong(8, entity.getTime());
 
        String cachePath = entity.getCachePath();
        if (cachePath != null) {
            stmt.bindString(9, cachePath);
        }
        // The boolean is stored as 1 or 0, and readEntity turns it back with getShort != 0.
        stmt.bindLong(10, entity.getInjected() ? 1L: 0L);
    }

    /**
     * Same binding for the Android SQLiteStatement path. Any change to one overload must be made
     * to the other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, WebSocketCaptureRecord entity) {
        stmt.clearBindings();
 
        String sessionId = entity.getSessionId();
        if (sessionId != null) {
            stmt.bindString(1, sessionId);
        }
 
        String httpId = entity.getHttpId();
        if (httpId != null) {
            stmt.bindString(2, httpId);
        }
 
        String app = entity.getApp();
        if (app != null) {
            stmt.bindString(3, app);
        }
 
        String host = entity.getHost();
        if (host != null) {
            stmt.bindString(4, host);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(5, url);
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
    protected final String updateKeyAfterInsert(WebSocketCaptureRecord entity, long rowId) {
        // The key is the entity's own string id. The SQLite rowId is ignored and nothing on the
        // entity changes.
        return entity.getSessionId();
    }
    
    @Override
    public String getKey(WebSocketCaptureRecord entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getSessionId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(WebSocketCaptureRecord entity) {
        // Unlike getKey, this dereferences entity, so a null argument throws NullPointerException.
        return entity.getSessionId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets greenDAO update stored rows from changed entities.
        return true;
    }
    
    @Override
    public WebSocketCaptureRecord readEntity(Cursor cursor, int offset) {
        // offset shifts every column read, so this works when the entity's columns start partway
        // through a wider cursor row.
        WebSocketCaptureRecord entity = new WebSocketCaptureRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // sessionId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // httpId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // app
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // host
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // url
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // remoteIp
            cursor.getInt(offset + 6), // remotePort
            cursor.getLong(offset + 7), // time
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // cachePath
            cursor.getShort(offset + 9) != 0 // injected
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, WebSocketCaptureRecord entity, int offset) {
        // Refreshes an existing instance in place through its setters, with the same column order
        // and null handling as the constructor path.
        entity.setSessionId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setHttpId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setApp(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setHost(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRemoteIp(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRemotePort(cursor.getInt(offset + 6));
        entity.setTime(cursor.getLong(offset + 7));
        entity.setCachePath(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        // A nonzero stored value becomes true, so a value other than 1 also reads as injected.
        entity.setInjected(cursor.getShort(offset + 9) != 0);
     }
    
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Returns the primary-key column at offset + 0, or null if that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    
}
