/*
 * Maps Favorite entities to a three-column SQLite table for greenDAO, keyed by a session id string
 * rather than a generated row id. bindValues fills statement positions 1 to 3 for writes, and
 * readEntity and readKey read the same columns back from a cursor at a given offset. The table
 * statements and column names are built when the class loads, from slices of short arrays through
 * decodeString.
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
 * The key is a String supplied by the caller, so an insert never assigns it; the row id SQLite
 * returns is ignored in updateKeyAfterInsert.
 */
public class FavoriteDao extends AbstractDao<Favorite, String> {

    /**
     * The slices read by the calls below run consecutively from 0 to 174. The array must stay
     * above TABLENAME so it is initialized before that field's decodeString call.
     */
    private static short[] encodedChars = {6313, 6318, 6329, 6304, 6333, 6310, 6331, 6314, -13976, -13977, -14079, -13969, -13970, -13963, -14079, -13980, -13959, -13976, -13966, -13963, -13966, -14079, -7597, -7614, -7595, -7599, -7612, -7595, -7632, -7612, -7599, -7598, -7588, -7595, -7632, -5396, -5496, -5489, -5480, -5503, -5476, -5497, -5478, -5493, -5396, -5394, -5402, -5396, -5475, -5493, -5475, -5475, -5497, -5503, -5504, -5487, -5497, -5494, -5396, -5394, -5478, -5493, -5482, -5478, -5394, -5474, -5476, -5497, -5501, -5489, -5476, -5481, -5394, -5499, -5493, -5481, -5394, -5504, -5503, -5478, -5394, -5504, -5477, -5502, -5502, -5394, -5406, -5396, -5478, -5481, -5474, -5493, -5396, -5394, -5497, -5504, -5478, -5493, -5495, -5493, -5476, -5394, -5504, -5503, -5478, -5394, -5504, -5477, -5502, -5502, -5394, -5406, -5396, -5478, -5497, -5501, -5493, -5475, -5478, -5489, -5501, -5474, -5396, -5394, -5497, -5504, -5478, -5493, -5495, -5493, -5476, -5394, -5504, -5503, -5478, -5394, -5504, -5477, -5502, -5502, -5394, -5401, -5387, 14766, 14776, 14757, 14778, 14794, 14782, 14763, 14760, 14758, 14767, 14794, 16159, 16144, 16246, 16147, 16142, 16159, 16133, 16130, 16133, 16246, 6634, 6542, 6537, 6558, 6535, 6554, 6529, 6556, 6541, 6634};
    public static final String TABLENAME = decodeString(0, 8, 6383);
    /**
     * length is the exclusive end index, so decodeString(8, 22, k) yields 14 characters from
     * indices 8 to 21, each the short XORed with key.
     */
    private static String decodeString(int start, int length, int key) {
        char[] res = new char[length - start];
        for (int i = 0; i < length - start; i++) {
            res[i] = (char)(encodedChars[start + i] ^ key);
        }
        return new String(res);
    }


    public FavoriteDao(DaoConfig config) {
        super(config);
    }
    
    public FavoriteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The middle fragment is used only when ifNotExists is true; otherwise the empty string
        // joins the other two.
        String constraint = ifNotExists? decodeString(8, 22, -14047): "";
        db.execSQL(decodeString(22, 35, -7664) + constraint + decodeString(35, 143, -5426));
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Same three-part pattern: the middle fragment is used only when ifExists is true.
        String sql = decodeString(143, 154, 14826) + (ifExists ? decodeString(154, 164, 16214) : "") + decodeString(164, 174, 6600);
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Favorite entity) {
        // Bindings are cleared first, so on a reused statement a null session id leaves position 1
        // NULL rather than the value bound for an earlier favorite.
        stmt.clearBindings();
 
        String sessionId = entity.getSessionId();
        if (sessionId != null) {
            stmt.bindString(1, sessionId);
        }
        // type goes through bindLong, while readEntity reads it back with getInt and Properties
        // declares it as int.
        stmt.bindLong(2, entity.getType());
        stmt.bindLong(3, entity.getTimestamp());
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Favorite entity) {
        // Mirrors the SQLiteStatement overload for greenDAO's abstraction; its positions must
        // match that overload and readEntity.
        stmt.clearBindings();
 
        String sessionId = entity.getSessionId();
        if (sessionId != null) {
            stmt.bindString(1, sessionId);
        }
        stmt.bindLong(2, entity.getType());
        stmt.bindLong(3, entity.getTimestamp());
    }

    @Override
    public String getKey(Favorite entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getSessionId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Favorite entity) {
        // A favorite counts as keyed as soon as its session id is set, since nothing assigns the
        // key on insert.
        return entity.getSessionId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    @Override
    public Favorite readEntity(Cursor cursor, int offset) {
        // Reads columns offset + 0 to offset + 2 in bind order; with offset 3, the session id is
        // column 3 and the timestamp is column 5. Only the session id is checked for NULL.
        Favorite entity = new Favorite( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // sessionId
            cursor.getInt(offset + 1), // type
            cursor.getLong(offset + 2) // timestamp
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Favorite entity, int offset) {
        // Refreshes an existing object in place from the same three columns.
        entity.setSessionId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setType(cursor.getInt(offset + 1));
        entity.setTimestamp(cursor.getLong(offset + 2));
     }
    
    @Override
    protected final String updateKeyAfterInsert(Favorite entity, long rowId) {
        // The string key is already on the entity, so the SQLite rowId is not used.
        return entity.getSessionId();
    }
    
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column, returning null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /**
     * Query metadata: positions 0 to 2 match readEntity's offsets, and SessionId is the only
     * property flagged as primary key. Each property name and column name is decoded from this
     * class's array.
     */
    public static class Properties {

        /**
         * Must stay above the Property fields so it is filled before their static initializers
         * run.
         */
        private static short[] encodedChars = {6208, 6230, 6208, 6208, 6234, 6236, 6237, 6266, 6231, 1112, 1102, 1112, 1112, 1090, 1092, 1093, 1108, 1090, 1103, 765, 752, 761, 748, 4503, 4506, 4499, 4486, 298, 311, 307, 315, 301, 298, 319, 307, 302, 5402, 5383, 5379, 5387, 5405, 5402, 5391, 5379, 5406};
        public static final Property SessionId = new Property(0, String.class, decodeString(0, 9, 6195), true, decodeString(9, 19, 1035));
        public static final Property Type = new Property(1, int.class, decodeString(19, 23, 649), false, decodeString(23, 27, 4547));
        public static final Property Timestamp = new Property(2, long.class, decodeString(27, 36, 350), false, decodeString(36, 45, 5454));

        /**
         * Uses the same decoding rule as the outer class; the slices here run from 0 to 45.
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
