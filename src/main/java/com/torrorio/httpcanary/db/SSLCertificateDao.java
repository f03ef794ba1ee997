/*
 * Maps SSLCertificate entities to rows of one SQLite table through greenDAO. Static helpers create
 * and drop the table. The two bindValues methods write an entity's ten fields into a statement,
 * and readKey and the two readEntity methods rebuild keys and entities from a cursor. Both
 * directions share one column order: bind index n+1 pairs with cursor column offset + n, and both
 * match the ordinal of the Property with that position. The table name, property names, column
 * names and SQL text are held as short arrays and turned back into strings by XOR in decodeString.
 */
package com.torrorio.httpcanary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * The key type is Long, read from the id column; an entity whose id is null receives its key after
 * insert through updateKeyAfterInsert.
 */
public class SSLCertificateDao extends AbstractDao<SSLCertificate, Long> {

    /**
     * Character table for the outer decodeString. Each string is a contiguous slice, and each
     * slice is unmasked with its own key, so an offset, an end and a key must always be changed
     * together.
     */
    private static short[] encodedChars = new short[]{
            4569, 4569, 4550, 4553, 4559, 4568, 4574, 4547, 4556, 4547, 4553, 4555, 4574, 4559,
            -4545, -4560, -4522, -4552, -4551, -4574, -4522, -4557, -4562, -4545, -4571, -4574, -4571, -4522,
            -3909, -3926, -3907, -3911, -3924, -3907, -3880, -3924, -3911, -3910, -3916, -3907, -3880,
            -5706, -5689, -5689, -5672, -5673, -5679, -5690, -5696, -5667, -5678, -5667, -5673, -5675, -5696, -5679,
            -5706, -5708, -5700, -5706, -5685, -5635, -5648, -5706, -5708, -5667, -5670, -5696, -5679,
            -5677, -5679, -5690, -5708, -5692, -5690, -5667, -5671, -5675, -5690, -5683, -5708, -5665,
            -5679, -5683, -5708, -5704, -5706, -5696, -5683, -5692, -5679, -5706, -5708, -5667, -5670,
            -5696, -5679, -5677, -5679, -5690, -5708, -5670, -5669, -5696, -5708, -5670, -5695, -5672, -5672,
            -5708, -5704, -5706, -5678, -5669, -5690, -5671, -5675, -5696, -5706, -5708, -5696, -5679, -5684,
            -5696, -5704, -5706, -5689, -5696, -5675, -5696, -5695, -5689, -5706, -5708, -5667, -5670, -5696,
            -5679, -5677, -5679, -5690, -5708, -5670, -5669, -5696, -5708, -5670, -5695, -5672, -5672, -5708,
            -5704, -5706, -5675, -5672, -5667, -5675, -5689, -5706, -5708, -5696, -5679, -5684, -5696, -5704,
            -5706, -5692, -5675, -5696, -5668, -5706, -5708, -5696, -5679, -5684, -5696, -5704, -5706, -5668,
            -5669, -5689, -5696, -5706, -5708, -5696, -5679, -5684, -5696, -5704, -5706, -5692, -5675, -5689,
            -5689, -5693, -5669, -5690, -5680, -5706, -5708, -5696, -5679, -5684, -5696, -5704, -5706, -5689,
            -5696, -5675, -5690, -5696, -5685, -5680, -5675, -5696, -5679, -5706, -5708, -5667, -5670, -5696,
            -5679, -5677, -5679, -5690, -5708, -5670, -5669, -5696, -5708, -5670, -5695, -5672, -5672, -5708,
            -5704, -5706, -5679, -5670, -5680, -5685, -5680, -5675, -5696, -5679, -5706, -5708, -5667, -5670,
            -5696, -5679, -5677, -5679, -5690, -5708, -5670, -5669, -5696, -5708, -5670, -5695, -5672,
            -5672, -5708, -5699, -5713, 357, 371, 366, 369, 257, 373, 352, 355, 365, 356, 257,
            5513, 5510, 5600, 5509, 5528, 5513, 5523, 5524, 5523, 5600, 7617, 7600, 7600, 7599,
            7584, 7590, 7601, 7607, 7594, 7589, 7594, 7584, 7586, 7607, 7590, 7617
    };

    /**
     * Builds a string of end minus offset chars. Each char is encodedChars[offset + i] XOR value,
     * cut to 16 bits, so negative keys work. For example, offset 0 and end 14 give 14 chars. An
     * end past the array throws ArrayIndexOutOfBoundsException.
     */
    private static String decodeString(int offset, int end, int value) {
        char[] tempChars = new char[end - offset];
        for (int i = 0; i < end - offset; i++) {
            tempChars[i] = (char) (encodedChars[offset + i] ^ value);
        }
        return new String(tempChars);
    }

    /**
     * Computed once at class initialization from entries 0 up to 14 with a single key.
     */
    public static final String TABLENAME = decodeString(0, 14, 4490);

    /**
     * Properties of entity SSLCertificate.
    */
    public static class Properties {
       /**
        * A separate table from the outer class's. Properties.decodeString reads only this one, so
        * its slice offsets start again from 0.
        */
       private static short[] encodedChars = new short[]{
               6509, 6496, 6462, 6408, 6405, 6087, 6090, 6083, 6102, 1528, 1525, 1532, 1513, 10931,
               10938, 10919, 10936, 10932, 10913, 5234, 5243, 5222, 5241, 5237, 5216, 11602, 11605, 11584, 11605,
               11604, 11602, 11903, 11896, 11885, 11896, 11897, 11903, 173, 160, 165, 173, 191, 1467, 1462, 1459, 1467,
               1449, 2352, 2337, 2356, 2344, 6634, 6651, 6638, 6642, 1517, 1514, 1526, 1521, 6375, 6368, 6396, 6395,
               4994, 5011, 4993, 4993, 4997, 5021, 4992, 5014, 12066, 12083, 12065, 12065, 12069, 12093, 12064, 12086,
               1291, 1292, 1305, 1290, 1292, 1340, 1305, 1292, 1309, 2869, 2866, 2855, 2868, 2866, 2873, 2850, 2855,
               2866, 2851, 10839, 10844, 10838, 10870, 10835, 10822, 10839, 3498, 3489, 3499, 3504, 3499, 3502, 3515,
               3498
       };

       /**
        * Each Property takes an ordinal, a Java type, a property name, a primary-key flag and a
        * column name, the two names being decoded from this table. The ordinal must equal the
        * cursor offset used in readEntity and be one less than the bind index in bindValues. Id is
        * the only Property flagged as primary key.
        */
       public static final Property Id = new Property(0, Long.class, Properties.decodeString(0, 2, 6404), true, Properties.decodeString(2, 5, 6497));
       public static final Property Type = new Property(1, int.class, Properties.decodeString(5, 9, 6067), false, Properties.decodeString(9, 13, 1452));
       public static final Property Format = new Property(2, String.class, Properties.decodeString(13, 19, 10965), false, Properties.decodeString(19, 25, 5172));
       public static final Property Status = new Property(3, int.class, Properties.decodeString(25, 31, 11553), false, Properties.decodeString(31, 37, 11820));
       public static final Property Alias = new Property(4, String.class, Properties.decodeString(37, 42, 204), false, Properties.decodeString(42, 47, 1530));
       public static final Property Path = new Property(5, String.class, Properties.decodeString(47, 51, 2368), false, Properties.decodeString(51, 55, 6586));
       public static final Property Host = new Property(6, String.class, Properties.decodeString(55, 59, 1413), false, Properties.decodeString(59, 63, 6319));
       public static final Property Password = new Property(7, String.class, Properties.decodeString(63, 71, 5106), false, Properties.decodeString(71, 79, 12146));
       /**
        * StartDate and EndDate are primitive long. readEntity reads them with no null check, and
        * bindValues binds them unconditionally.
        */
       public static final Property StartDate = new Property(8, long.class, Properties.decodeString(79, 88, 1400), false, Properties.decodeString(88, 98, 2918));
       public static final Property EndDate = new Property(9, long.class, Properties.decodeString(98, 105, 10802), false, Properties.decodeString(105, 113, 3567));

       /**
        * Same XOR routine as the outer decodeString, but it reads the nested encodedChars, which
        * shadows the outer field inside this class.
        */
       private static String decodeString(int offset, int end, int value) {
           char[] tempChars = new char[end - offset];
           for (int i = 0; i < end - offset; i++) {
               tempChars[i] = (char) (encodedChars[offset + i] ^ value);
           }
           return new String(tempChars);
       }
    }


    public SSLCertificateDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }
    
    public SSLCertificateDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // When ifNotExists is true, a decoded clause goes between the leading and trailing
        // fragments; when false, the two fragments are joined directly.
        String constraint = ifNotExists? decodeString(14, 28, -4490): "";
        // The statement is joined from slice 28 to 41, the optional clause, then the long slice 41
        // to 266. Each slice uses its own key.
        db.execSQL(decodeString(28, 41, -3848) + constraint + decodeString(41, 266, -5740));
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // Same assembly as createTable: slice 266 to 277, then slice 277 to 287 only when ifExists
        // is true, then slice 287 to 303.
        String sql = decodeString(266, 277, 289) + (ifExists ? decodeString(277, 287, 5568) : "") + decodeString(287, 303, 7651);
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SSLCertificate entity) {
        // Clearing first matters when a statement is reused. Null fields are skipped rather than
        // bound, so without the clear they would keep the previous entity's value instead of
        // becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound, so the id column is NULL in the insert; updateKeyAfterInsert
        // then stores the returned row id on the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Type, status, start date and end date are primitives, so they are bound with no null
        // check.
        stmt.bindLong(2, entity.getType());
 
        String format = entity.getFormat();
        if (format != null) {
            stmt.bindString(3, format);
        }
        stmt.bindLong(4, entity.getStatus());
 
        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(5, alias);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(6, path);
        }
 
        String host = entity.getHost();
        if (host != null) {
            stmt.bindString(7, host);
        }
 
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(8, password);
        }
        stmt.bindLong(9, entity.getStartDate());
        stmt.bindLong(10, entity.getEndDate());
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SSLCertificate entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getType());
 
        String format = entity.getFormat();
        if (format != null) {
            stmt.bindString(3, format);
        }
        stmt.bindLong(4, entity.getStatus());
 
        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(5, alias);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(6, path);
        }
 
        String host = entity.getHost();
        if (host != null) {
            stmt.bindString(7, host);
        }
 
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(8, password);
        }
        stmt.bindLong(9, entity.getStartDate());
        stmt.bindLong(10, entity.getEndDate());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the id column at offset and returns null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SSLCertificate readEntity(Cursor cursor, int offset) {
        // offset lets this entity's columns start partway through a wider cursor row. Each
        // argument reads column offset + ordinal; for example, with offset 3 the password comes
        // from column 10.
        SSLCertificate entity = new SSLCertificate( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // format
            cursor.getInt(offset + 3), // status
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // alias
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // path
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // host
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // password
            cursor.getLong(offset + 8), // startDate
            cursor.getLong(offset + 9) // endDate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SSLCertificate entity, int offset) {
        // Refills an existing entity in place, using the same column mapping as the
        // constructor-based readEntity; any change must be made in both.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.getInt(offset + 1));
        entity.setFormat(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStatus(cursor.getInt(offset + 3));
        entity.setAlias(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPath(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setHost(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPassword(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setStartDate(cursor.getLong(offset + 8));
        entity.setEndDate(cursor.getLong(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(SSLCertificate entity, long rowId) {
        // Receives the row id produced by the insert, so the entity now carries its key, and
        // returns the same value as the DAO key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SSLCertificate entity) {
        // Returns null both for a null entity and for an entity whose id is not yet set.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(SSLCertificate entity) {
        // Unlike getKey, this dereferences entity with no null check. It returns true once an id
        // is set, for example after updateKeyAfterInsert.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO's update path be used for these entities.
        return true;
    }
    
}
