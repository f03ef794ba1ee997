/*
 * Maps CaptureSession entities to and from one SQLite table for the greenDAO framework, which
 * calls the overridden hooks when it inserts, updates, loads or keys entities. Writes go through
 * bindValues, which fills statement positions 1 to 4. Reads go through readEntity and readKey,
 * which take the same four columns from a cursor starting at a given offset. A records converter
 * turns the entity's string list into one column value and back. The table statements and column
 * names are built when the class loads, by decodeString reading slices of short arrays.
 */
package com.torrorio.httpcanary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Entities are keyed by a nullable Long id that is filled from the SQLite row id after an insert,
 * through updateKeyAfterInsert.
 */
public class CaptureSessionDao extends AbstractDao<CaptureSession, Long> {

    /**
     * Each decodeString call below reads its own consecutive slice of this array with its own key;
     * together the calls cover indices 0 to 216.
     */
    private static short[] encodedChars = {5562, 5560, 5545, 5549, 5548, 5547, 5564, 5542, 5546, 5564, 5546, 5546, 5552, 5558, 5559, -14141, -14132, -14166, -14140, -14139, -14114, -14166, -14129, -14126, -14141, -14119, -14114, -14119, -14166, -5005, -5022, -5003, -5007, -5020, -5003, -5104, -5020, -5007, -5006, -4996, -5003, -5104, -4099, -4196, -4194, -4209, -4213, -4214, -4211, -4198, -4224, -4212, -4198, -4212, -4212, -4202, -4208, -4207, -4099, -4097, -4105, -4099, -4224, -4170, -4165, -4099, -4097, -4202, -4207, -4213, -4198, -4200, -4198, -4211, -4097, -4209, -4211, -4202, -4206, -4194, -4211, -4218, -4097, -4204, -4198, -4218, -4097, -4194, -4214, -4213, -4208, -4202, -4207, -4196, -4211, -4198, -4206, -4198, -4207, -4213, -4097, -4109, -4099, -4212, -4213, -4194, -4211, -4213, -4224, -4213, -4202, -4206, -4198, -4099, -4097, -4202, -4207, -4213, -4198, -4200, -4198, -4211, -4097, -4207, -4208, -4213, -4097, -4207, -4214, -4205, -4205, -4097, -4109, -4099, -4212, -4213, -4208, -4209, -4224, -4213, -4202, -4206, -4198, -4099, -4097, -4202, -4207, -4213, -4198, -4200, -4198, -4211, -4097, -4207, -4208, -4213, -4097, -4207, -4214, -4205, -4205, -4097, -4109, -4099, -4211, -4198, -4196, -4208, -4211, -4197, -4212, -4099, -4097, -4213, -4198, -4217, -4213, -4106, -4124, 5376, 5398, 5387, 5396, 5476, 5392, 5381, 5382, 5384, 5377, 5476, 7407, 7392, 7302, 7395, 7422, 7407, 7413, 7410, 7413, 7302, 66, 35, 33, 48, 52, 53, 50, 37, 63, 51, 37, 51, 51, 41, 47, 46, 66};
    /**
     * This field must stay below encodedChars, because static fields initialize in text order and
     * decodeString would otherwise read a null array.
     */
    public static final String TABLENAME = decodeString(0, 15, 5625);
    /**
     * Despite its name, length is an exclusive end index, so decodeString(15, 29, k) returns 14
     * characters taken from indices 15 to 28. Each character is the short XORed with key, keeping
     * the low 16 bits.
     */
    private static String decodeString(int start, int length, int key) {
        char[] res = new char[length - start];
        for (int i = 0; i < length - start; i++) {
            res[i] = (char)(encodedChars[start + i] ^ key);
        }
        return new String(res);
    }

    /**
     * One converter serves both binding and reading records, so both directions use the same
     * string form of the list.
     */
    private final CaptureSession.RecordsConverter recordsConverter = new CaptureSession.RecordsConverter();

    public CaptureSessionDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Links this DAO to the given session as well as to its configuration.
     */
    public CaptureSessionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The middle fragment is included only when ifNotExists is true; with false it is the
        // empty string, and the statement is just the other two fragments joined.
        String constraint = ifNotExists? decodeString(15, 29, -14198): "";
        db.execSQL(decodeString(29, 42, -5072) + constraint + decodeString(42, 179, -4129));
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Same three-part pattern as createTable: the middle fragment is added only when ifExists
        // is true.
        String sql = decodeString(179, 190, 5444) + (ifExists ? decodeString(190, 200, 7334) : "") + decodeString(200, 217, 96);
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CaptureSession entity) {
        // A statement may be reused for many entities, so bindings are cleared first. Otherwise a
        // position skipped below, such as a null id or null records, would keep the value bound
        // for the previous entity instead of becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves position 1 unbound, which SQLite treats as NULL; a set id is written
        // unchanged.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Start and stop times are primitives, so they are always bound, even when zero.
        stmt.bindLong(2, entity.getStartTime());
        stmt.bindLong(3, entity.getStopTime());
 
        List<String> records = entity.getRecords();
        // Null records leave position 4 NULL, and readEntity maps a NULL column back to null, so
        // null survives the round trip. An empty list is still converted and bound.
        if (records != null) {
            stmt.bindString(4, recordsConverter.convertToDatabaseValue(records));
        }
    }

    /**
     * This overload binds the same way as the SQLiteStatement one, but against greenDAO's database
     * abstraction. The two must keep identical positions, or readEntity would pick up the wrong
     * columns.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, CaptureSession entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getStartTime());
        stmt.bindLong(3, entity.getStopTime());
 
        List<String> records = entity.getRecords();
        if (records != null) {
            stmt.bindString(4, recordsConverter.convertToDatabaseValue(records));
        }
    }

    @Override
    public Long getKey(CaptureSession entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CaptureSession entity) {
        // Turns true once the id is set, either by the caller or by updateKeyAfterInsert after an
        // insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    @Override
    public CaptureSession readEntity(Cursor cursor, int offset) {
        // Columns are read at offset + 0 to offset + 3, in bind order minus one; with offset 5,
        // the id comes from column 5 and the records from column 8. Only id and records are
        // checked for NULL.
        CaptureSession entity = new CaptureSession( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // startTime
            cursor.getLong(offset + 2), // stopTime
            cursor.isNull(offset + 3) ? null : recordsConverter.convertToEntityProperty(cursor.getString(offset + 3)) // records
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, CaptureSession entity, int offset) {
        // Overwrites every field of an existing object from the same four columns, so a caller can
        // refresh an instance without allocating a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStartTime(cursor.getLong(offset + 1));
        entity.setStopTime(cursor.getLong(offset + 2));
        entity.setRecords(cursor.isNull(offset + 3) ? null : recordsConverter.convertToEntityProperty(cursor.getString(offset + 3)));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(CaptureSession entity, long rowId) {
        // Copies the SQLite row id into the entity, so hasKey turns true and later updates target
        // the same row. For example, a session with a null id inserted at row 42 gets id 42.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset, for callers that need the key without building the
        // entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Column metadata for queries. Each Property carries its position, which matches readEntity's
     * offsets (Id 0, StartTime 1, StopTime 2, Records 3), plus its Java type, a decoded property
     * name, a primary-key flag set only on Id, and a decoded column name. Records is declared as
     * String, the form the converter stores.
     */
    public static class Properties {

        /**
         * This class keeps its own array, which must stay above the Property fields so it is
         * initialized before their decodeString calls run.
         */
        private static short[] encodedChars = {6674, 6687, 2770, 2788, 2793, 6531, 6532, 6545, 6530, 6532, 6564, 6553, 6557, 6549, 6583, 6576, 6565, 6582, 6576, 6587, 6576, 6573, 6569, 6561, 2901, 2898, 2889, 2902, 2930, 2895, 2891, 2883, 1709, 1706, 1713, 1710, 1697, 1706, 1719, 1715, 1723, 5645, 5658, 5660, 5648, 5645, 5659, 5644, 11112, 11135, 11129, 11125, 11112, 11134, 11113};
        public static final Property Id = new Property(0, Long.class, decodeString(0, 2, 6779), true, decodeString(2, 5, 2701));
        public static final Property StartTime = new Property(1, long.class, decodeString(5, 14, 6640), false, decodeString(14, 24, 6628));
        public static final Property StopTime = new Property(2, long.class, decodeString(24, 32, 2854), false, decodeString(32, 41, 1790));
        public static final Property Records = new Property(3, String.class, decodeString(41, 48, 5759), false, decodeString(48, 55, 11066));

        /**
         * Uses the same decoding rule as the outer class, applied to this array; the slices run
         * from 0 to 55.
         */
        private static String decodeString(int start, int length, int key) {
            char[] res = new char[length - start];
            for (int i = 0; i < length - start; i++) {
                res[i] = (char)(encodedChars[start + i] ^ key);
            }
            return new String(res);
        }
    }

}
