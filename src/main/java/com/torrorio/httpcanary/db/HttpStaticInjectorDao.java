/*
 * Maps HttpStaticInjector entities to and from one SQLite table for greenDAO's AbstractDao, keyed
 * by a Long id. Writes go through bindValues, which copies the thirteen fields into statement
 * slots 1 to 13. Reads go through readEntity, which pulls the same fields from cursor columns
 * offset+0 to offset+12, so the slot order, the cursor order and the Properties ordinals must stay
 * in step. Five list fields pass through converter instances held by each DAO, which turn them
 * into strings for storage and back again on read. The table name, the column names and the table
 * SQL text are rebuilt at class load by decodeString from short arrays.
 */
package com.torrorio.httpcanary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.torrorio.httpcanary.ui.action.RewriteKeyValue;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The key type is Long, matching the nullable id that an entity carries until an insert assigns
 * one.
 */
public class HttpStaticInjectorDao extends AbstractDao<HttpStaticInjector, Long> {

    /**
     * Each slice of this array, XORed with a key, yields one string; this class uses slices 0-20,
     * 20-34, 34-47, 47-365, 365-376, 376-386 and 386-408, taken back to back. It must be declared
     * above TABLENAME because static fields initialise in textual order, and decodeString would
     * otherwise read a null array.
     */
    private static short[] encodedStrings = {3739, 3719, 3719, 3715, 3724, 3712, 3719, 3730, 3719, 3738, 3728, 3724, 3738, 3741,
            3737, 3734, 3728, 3719, 3740, 3713, -6023, -6026, -6128, -6018, -6017, -6044, -6128, -6027, -6040, -6023,
            -6045, -6044, -6045, -6128, -6456, -6439, -6450, -6454, -6433, -6450, -6485, -6433, -6454, -6455, -6457,
            -6450, -6485, -1406, -1304, -1292, -1292, -1296, -1281, -1293, -1292, -1311, -1292, -1303, -1309, -1281,
            -1303, -1298, -1302, -1307, -1309, -1292, -1297, -1294, -1406, -1408, -1400, -1406, -1281, -1335, -1340,
            -1406, -1408, -1303, -1298, -1292, -1307, -1305, -1307, -1294, -1408, -1296, -1294, -1303, -1299, -1311,
            -1294, -1287, -1408, -1301, -1307, -1287, -1408, -1311, -1291, -1292, -1297, -1303, -1298, -1309, -1294,
            -1307, -1299, -1307, -1298, -1292, -1408, -1396, -1406, -1293, -1307, -1293, -1293, -1303, -1297, -1298,
            -1281, -1303, -1308, -1406, -1408, -1292, -1307, -1288, -1292, -1396, -1406, -1298, -1311, -1299, -1307,
            -1406, -1408, -1292, -1307, -1288, -1292, -1408, -1291, -1298, -1303, -1295, -1291, -1307, -1408, -1396,
            -1406, -1293, -1309, -1304, -1307, -1299, -1311, -1406, -1408, -1292, -1307, -1288, -1292, -1396, -1406,
            -1293, -1292, -1311, -1292, -1291, -1293, -1281, -1300, -1303, -1298, -1307, -1406, -1408, -1292, -1307,
            -1288, -1292, -1396, -1406, -1295, -1291, -1307, -1294, -1287, -1281, -1296, -1311, -1294, -1311, -1299,
            -1307, -1292, -1307, -1294, -1293, -1406, -1408, -1292, -1307, -1288, -1292, -1396, -1406, -1294, -1307,
            -1295, -1281, -1304, -1307, -1311, -1308, -1307, -1294, -1293, -1406, -1408, -1292, -1307, -1288, -1292,
            -1396, -1406, -1294, -1307, -1293, -1281, -1304, -1307, -1311, -1308, -1307, -1294, -1293, -1406, -1408,
            -1292, -1307, -1288, -1292, -1396, -1406, -1294, -1307, -1295, -1281, -1310, -1297, -1308, -1287, -1281,
            -1306, -1303, -1300, -1307, -1406, -1408, -1292, -1307, -1288, -1292, -1396, -1406, -1294, -1307, -1293,
            -1281, -1310, -1297, -1308, -1287, -1281, -1306, -1303, -1300, -1307, -1406, -1408, -1292, -1307, -1288,
            -1292, -1396, -1406, -1294, -1307, -1295, -1281, -1310, -1297, -1308, -1287, -1281, -1294, -1307, -1305,
            -1291, -1300, -1311, -1294, -1293, -1406, -1408, -1292, -1307, -1288, -1292, -1396, -1406, -1294, -1307,
            -1293, -1281, -1310, -1297, -1308, -1287, -1281, -1294, -1307, -1305, -1291, -1300, -1311, -1294, -1293,
            -1406, -1408, -1292, -1307, -1288, -1292, -1396, -1406, -1293, -1297, -1291, -1294, -1309, -1307, -1406,
            -1408, -1303, -1298, -1292, -1307, -1305, -1307, -1294, -1408, -1298, -1297, -1292, -1408, -1298, -1291,
            -1300, -1300, -1408, -1399, -1381, 5570, 5588, 5577, 5590, 5542, 5586, 5575, 5572, 5578, 5571, 5542, 953,
            950, 976, 949, 936, 953, 931, 932, 931, 976, 6264, 6162, 6158, 6158, 6154, 6149, 6153, 6158, 6171, 6158,
            6163, 6169, 6149, 6163, 6164, 6160, 6175, 6169, 6158, 6165, 6152, 6264};
    /**
     * Built once at class load from the first 20 entries, so it is a 20-character string.
     */
    public static final String TABLENAME = decodeString(0, 20, 3795);

    /**
     * Column metadata for queries; each Property's ordinal is the cursor column offset used in
     * readEntity and one less than its bind slot in bindValues.
     */
    public static class Properties {
        /**
         * Inside this class the simple name encodedStrings resolves to this field, so
         * Properties.decodeString slices only these values. It sits above the Property fields for
         * the same textual-order reason as the outer array.
         */
        private static short[] encodedStrings = {6916, 6921, 11233, 11223, 11226, 4064, 4086, 4064, 4064, 4090, 4092, 4093, 4058, 4087, 6141, 6123, 6141, 6141, 6119, 6113, 6112, 6129, 6119, 6122, 3851, 3844, 3848, 3840, 12264, 12263, 12267, 12259, 5486, 5502, 5493, 5496, 5488, 5500, 4325, 4341, 4350, 4339, 4347, 4343, 738, 741, 752, 741, 740, 738, 733, 760, 767, 756, 5372, 5371, 5358, 5371, 5370, 5372, 5360, 5347, 5350, 5345, 5354, 1188, 1184, 1200, 1191, 1196, 1157, 1204, 1191, 1204, 1208, 1200, 1185, 1200, 1191, 1190, 5623, 5619, 5603, 5620, 5631, 5625, 5622, 5607, 5620, 5607, 5611, 5603, 5618, 5603, 5620, 5621, 7498, 7517, 7497, 7536, 7517, 7513, 7516, 7517, 7498, 7499, 7502, 7513, 7501, 7491, 7508, 7513, 7517, 7512, 7513, 7502, 7503, 4720, 4711, 4721, 4682, 4711, 4707, 4710, 4711, 4720, 4721, 3116, 3131, 3117, 3105, 3126, 3131, 3135, 3130, 3131, 3116, 3117, 4844, 4859, 4847, 4828, 4849, 4858, 4839, 4824, 4855, 4850, 4859, 492, 507, 495, 481, 508, 497, 506, 487, 481, 504, 503, 498, 507, 6544, 6535, 6545, 6560, 6541, 6534, 6555, 6564, 6539, 6542, 6535, 11021, 11034, 11020, 11008, 11037, 11024, 11035, 11014, 11008, 11033, 11030, 11027, 11034, 6282, 6301, 6281, 6330, 6295, 6300, 6273, 6314, 6301, 6303, 6285, 6292, 6297, 6282, 6283, 4466, 4453, 4465, 4479, 4450, 4463, 4452, 4473, 4479, 4466, 4453, 4455, 4469, 4460, 4449, 4466, 4467, 2385, 2374, 2384, 2401, 2380, 2375, 2394, 2417, 2374, 2372, 2390, 2383, 2370, 2385, 2384, 1484, 1499, 1485, 1473, 1500, 1489, 1498, 1479, 1473, 1484, 1499, 1497, 1483, 1490, 1503, 1484, 1485, 5526, 5514, 5520, 5527, 5510, 5504, 11732, 11720, 11730, 11733, 11716, 11714};
        /**
         * Returns the chars at positions [i, i2) of this class's array, each XORed with i3; the
         * length is i2 minus i, so decodeString(0, 2, 7021) returns two chars.
         */
        private static String decodeString(int i, int i2, int i3) {
            char[] cArr = new char[i2 - i];
            int i4 = 0;
            while (i4 < i2 - i) {
                // The short is widened to int and XORed with the int key, and the cast to char
                // keeps only the low 16 bits, so negative keys and negative entries are handled
                // the same way.
                cArr[i4] = (char) (encodedStrings[i + i4] ^ i3);
                i4++;
            }
            return new String(cArr);
        }
        /**
         * The Property arguments are ordinal, Java type, property name, primary-key flag and
         * column name; only Id passes true, which makes it the table key.
         */
        public static final Property Id = new Property(0, Long.class, decodeString(0, 2, 7021), true, decodeString(2, 5, 11198));
        public static final Property SessionId = new Property(1, String.class, decodeString(5, 14, 3987), false, decodeString(14, 24, 6062));
        public static final Property Name = new Property(2, String.class, decodeString(24, 28, 3941), false, decodeString(28, 32, 12198));
        public static final Property Schema = new Property(3, String.class, decodeString(32, 38, 5405), false, decodeString(38, 44, 4278));
        public static final Property StatusLine = new Property(4, String.class, decodeString(44, 54, 657), false, decodeString(54, 65, 5295));
        public static final Property QueryParameters = new Property(5, String.class, decodeString(65, 80, 1237), false, decodeString(80, 96, 5542));
        public static final Property ReqHeaders = new Property(6, String.class, decodeString(96, 106, 7480), false, decodeString(106, 117, 7452));
        public static final Property ResHeaders = new Property(7, String.class, decodeString(117, 127, 4610), false, decodeString(127, 138, 3198));
        public static final Property ReqBodyFile = new Property(8, String.class, decodeString(138, 149, 4766), false, decodeString(149, 162, 446));
        public static final Property ResBodyFile = new Property(9, String.class, decodeString(162, 173, 6626), false, decodeString(173, 186, 11103));
        public static final Property ReqBodyRegulars = new Property(10, String.class, decodeString(186, 201, 6392), false, decodeString(201, 218, 4384));
        public static final Property ResBodyRegulars = new Property(11, String.class, decodeString(218, 233, 2339), false, decodeString(233, 250, 1438));
        /**
         * Integer.TYPE is primitive int, matching getSource and the unchecked getInt in
         * readEntity; every other property is boxed or a String and may be null.
         */
        public static final Property Source = new Property(12, Integer.TYPE, decodeString(250, 256, 5605), false, decodeString(256, 262, 11655));
    }

    
    /**
     * Each list column gets its own converter instance; the three key-value columns share one
     * converter type and the two Regular columns share another. The same instance serves both
     * writes in bindValues and reads in readEntity.
     */
    private final HttpStaticInjector.RewriteKeyValueConverter queryParametersConverter = new HttpStaticInjector.RewriteKeyValueConverter();
    private final HttpStaticInjector.RewriteKeyValueConverter reqHeadersConverter = new HttpStaticInjector.RewriteKeyValueConverter();
    private final HttpStaticInjector.RewriteKeyValueConverter resHeadersConverter = new HttpStaticInjector.RewriteKeyValueConverter();
    private final HttpStaticInjector.BodyPatternConverter reqBodyRegularsConverter = new HttpStaticInjector.BodyPatternConverter();
    private final HttpStaticInjector.BodyPatternConverter resBodyRegularsConverter = new HttpStaticInjector.BodyPatternConverter();

    /**
     * Uses the same XOR slicing as Properties.decodeString, but over the outer array; with i2 - i
     * chars, decodeString(47, 365, -1376) yields 318 chars.
     */
    private static String decodeString(int i, int i2, int i3) {
        char[] cArr = new char[i2 - i];
        int i4 = 0;
        while (i4 < i2 - i) {
            cArr[i4] = (char) (encodedStrings[i + i4] ^ i3);
            i4++;
        }
        return new String(cArr);
    }

    /**
     * Builds the DAO from its config alone, without a session.
     */
    public HttpStaticInjectorDao(DaoConfig daoConfig) {
        super(daoConfig);
    }
    
    /**
     * Builds the DAO bound to a DaoSession, which is handed to AbstractDao together with the
     * config.
     */
    public HttpStaticInjectorDao(DaoConfig daoConfig, DaoSession daoSession) {
        super(daoConfig, daoSession);
    }

    
    /**
     * Runs a single statement assembled from three decoded slices, with an optional clause placed
     * between the first slice and the rest.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // The middle piece is decoded only when ifNotExists is true; otherwise an empty string is
        // inserted, so the two forms differ by that clause alone.
        String constraint = ifNotExists ? decodeString(20, 34, -6096) : "";
        db.execSQL(decodeString(34, 47, -6517) + constraint + decodeString(47, 365, -1376));
    }

    
    public static void dropTable(Database db, boolean ifExists) {
        // Follows the same pattern as createTable: a leading piece, an optional 10-char clause
        // when ifExists is true, and a trailing piece.
        String sql = decodeString(365, 376, 5510) + (ifExists ? decodeString(376, 386, 1008) : "") + decodeString(386, 408, 6234);
        db.execSQL(sql);
    }

    /**
     * Binding path for Android's SQLiteStatement; it must stay identical to the DatabaseStatement
     * overload below, because greenDAO may call either one.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, HttpStaticInjector entity) {
        // The statement is reused across entities, so old values are cleared first. A null field
        // below skips its bind, and its slot then stays NULL instead of keeping the previous row's
        // value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Slot 1 is the id; it stays unbound when null, so SQLite assigns the row id on
            // insert.
            stmt.bindLong(1, id);
        }
 
        String sessionId = entity.getSessionId();
        if (sessionId != null) {
            stmt.bindString(2, sessionId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String schema = entity.getSchema();
        if (schema != null) {
            stmt.bindString(4, schema);
        }
 
        String statusLine = entity.getStatusLine();
        if (statusLine != null) {
            stmt.bindString(5, statusLine);
        }
 
        List<RewriteKeyValue> queryParameters = entity.getQueryParameters();
        if (queryParameters != null) {
            // A list is stored as its converter's string. A null list leaves NULL in the slot,
            // while an empty list is still non-null and goes through the converter.
            stmt.bindString(6, queryParametersConverter.convertToDatabaseValue(queryParameters));
        }
 
        List<RewriteKeyValue> reqHeaders = entity.getReqHeaders();
        if (reqHeaders != null) {
            stmt.bindString(7, reqHeadersConverter.convertToDatabaseValue(reqHeaders));
        }
 
        List<RewriteKeyValue> resHeaders = entity.getResHeaders();
        if (resHeaders != null) {
            stmt.bindString(8, resHeadersConverter.convertToDatabaseValue(resHeaders));
        }
 
        String reqBodyFile = entity.getReqBodyFile();
        if (reqBodyFile != null) {
            stmt.bindString(9, reqBodyFile);
        }
 
        String resBodyFile = entity.getResBodyFile();
        if (resBodyFile != null) {
            stmt.bindString(10, resBodyFile);
        }
 
        List<Regular> reqBodyRegulars = entity.getReqBodyRegulars();
        if (reqBodyRegulars != null) {
            stmt.bindString(11, reqBodyRegularsConverter.convertToDatabaseValue(reqBodyRegulars));
        }
 
        List<Regular> resBodyRegulars = entity.getResBodyRegulars();
        if (resBodyRegulars != null) {
            stmt.bindString(12, resBodyRegularsConverter.convertToDatabaseValue(resBodyRegulars));
        }
        // Source is a primitive int, so slot 13 is always bound, widened to long.
        stmt.bindLong(13, (long) entity.getSource());
    }

    /**
     * Mirror of the overload above for greenDAO's DatabaseStatement wrapper; any change to the
     * slot order must be made in both.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, HttpStaticInjector entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }
 
        String sessionId = entity.getSessionId();
        if (sessionId != null) {
            stmt.bindString(2, sessionId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String schema = entity.getSchema();
        if (schema != null) {
            stmt.bindString(4, schema);
        }
 
        String statusLine = entity.getStatusLine();
        if (statusLine != null) {
            stmt.bindString(5, statusLine);
        }
 
        List<RewriteKeyValue> queryParameters = entity.getQueryParameters();
        if (queryParameters != null) {
            stmt.bindString(6, queryParametersConverter.convertToDatabaseValue(queryParameters));
        }
 
        List<RewriteKeyValue> reqHeaders = entity.getReqHeaders();
        if (reqHeaders != null) {
            stmt.bindString(7, reqHeadersConverter.convertToDatabaseValue(reqHeaders));
        }
 
        List<RewriteKeyValue> resHeaders = entity.getResHeaders();
        if (resHeaders != null) {
            stmt.bindString(8, resHeadersConverter.convertToDatabaseValue(resHeaders));
        }
 
        String reqBodyFile = entity.getReqBodyFile();
        if (reqBodyFile != null) {
            stmt.bindString(9, reqBodyFile);
        }
 
        String resBodyFile = entity.getResBodyFile();
        if (resBodyFile != null) {
            stmt.bindString(10, resBodyFile);
        }
 
        List<Regular> reqBodyRegulars = entity.getReqBodyRegulars();
        if (reqBodyRegulars != null) {
            stmt.bindString(11, reqBodyRegularsConverter.convertToDatabaseValue(reqBodyRegulars));
        }
 
        List<Regular> resBodyRegulars = entity.getResBodyRegulars();
        if (resBodyRegulars != null) {
            stmt.bindString(12, resBodyRegularsConverter.convertToDatabaseValue(resBodyRegulars));
        }
        stmt.bindLong(13, (long) entity.getSource());
    }

    /**
     * Returns null both for a null entity and for an entity not yet inserted.
     */
    @Override
    public Long getKey(HttpStaticInjector entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(HttpStaticInjector entity) {
        // True once an id has been assigned, either by the caller or by updateKeyAfterInsert.
        return entity.getId() != null;
    }

    /**
     * Returning true lets greenDAO update rows and refresh entities in place, which uses the
     * readEntity overload that fills an existing object.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /**
     * Reads one row into a new entity. The offset lets this table's columns start partway into a
     * wider cursor row; with offset 5, id is read from column 5 and source from column 17.
     */
    @Override
    public HttpStaticInjector readEntity(Cursor cursor, int offset) {
        // Each nullable column is checked with isNull before it is read, so SQL NULL becomes Java
        // null, and list columns are decoded through the converter that wrote them.
        HttpStaticInjector entity = new HttpStaticInjector(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // sessionId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // schema
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // statusLine
            cursor.isNull(offset + 5) ? null : queryParametersConverter.convertToEntityProperty(cursor.getString(offset + 5)), // queryParameters
            cursor.isNull(offset + 6) ? null : reqHeadersConverter.convertToEntityProperty(cursor.getString(offset + 6)), // reqHeaders
            cursor.isNull(offset + 7) ? null : resHeadersConverter.convertToEntityProperty(cursor.getString(offset + 7)), // resHeaders
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // reqBodyFile
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // resBodyFile
            cursor.isNull(offset + 10) ? null : reqBodyRegularsConverter.convertToEntityProperty(cursor.getString(offset + 10)), // reqBodyRegulars
            cursor.isNull(offset + 11) ? null : resBodyRegularsConverter.convertToEntityProperty(cursor.getString(offset + 11)), // resBodyRegulars
            cursor.getInt(offset + 12) // source
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing entity from the row, in the same column order as the
     * constructor path above.
     */
    @Override
    public void readEntity(Cursor cursor, HttpStaticInjector entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSessionId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSchema(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStatusLine(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setQueryParameters(cursor.isNull(offset + 5) ? null : queryParametersConverter.convertToEntityProperty(cursor.getString(offset + 5)));
        entity.setReqHeaders(cursor.isNull(offset + 6) ? null : reqHeadersConverter.convertToEntityProperty(cursor.getString(offset + 6)));
        entity.setResHeaders(cursor.isNull(offset + 7) ? null : resHeadersConverter.convertToEntityProperty(cursor.getString(offset + 7)));
        entity.setReqBodyFile(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setResBodyFile(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setReqBodyRegulars(cursor.isNull(offset + 10) ? null : reqBodyRegularsConverter.convertToEntityProperty(cursor.getString(offset + 10)));
        entity.setResBodyRegulars(cursor.isNull(offset + 11) ? null : resBodyRegularsConverter.convertToEntityProperty(cursor.getString(offset + 11)));
        // There is no isNull check here, matching the primitive int field.
        entity.setSource(cursor.getInt(offset + 12));
    }
    
    /**
     * After an insert, SQLite's row id becomes the entity's id, so later updates and deletes by
     * key target the row just written.
     */
    @Override
    protected final Long updateKeyAfterInsert(HttpStaticInjector entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Reads only the key column at offset+0, returning null when that column is SQL NULL.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
}
