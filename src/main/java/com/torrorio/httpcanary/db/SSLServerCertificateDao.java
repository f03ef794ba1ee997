/*
 * Maps SSLServerCertificate entities to and from a SQLite table for greenDAO, binding the id and
 * timestamp into statements and reading them back from a cursor at a given column offset. Table,
 * column and SQL text come from decodeClassName, which XORs a range of a short array with a key.
 * Deep loading builds one select that lists this table's columns followed by those of the
 * SSLCertificate DAO. That lets loadCurrentDeep read the entity and then its certificate from the
 * same row. Deep loading needs the DaoSession passed to the two-argument constructor.
 */
package com.torrorio.httpcanary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.SqlUtils;
import org.greenrobot.greendao.Property;

public class SSLServerCertificateDao extends AbstractDao<SSLServerCertificate, Long> {

    /**
     * Stays null when the one-argument constructor is used. getSelectDeep, loadCurrentDeep and
     * attachEntity all read it, so deep loading needs the two-argument constructor.
     */
    private DaoSession daoSession;
    /**
     * Lazily built select text, cached after the first call to getSelectDeep.
     */
    private String selectDeep;

    /**
     * Properties of entity SSLServerCertificate.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each property's field name and column name are slices of this array, decoded by the
         * nested decodeClassName rather than the outer one.
         */
        private static short[] encodedStrings = new short[]{11308, 11297, 6692, 6674, 6687, 12105, 12116, 12112, 12120, 12110, 12105, 12124,
                12112, 12109, 3763, 3758, 3754, 3746, 3764, 3763, 3750, 3754, 3767};

        /**
         * Ordinal 0, boxed Long so the id can be null before insert, and flagged as the primary
         * key. Its names come from elements 0–1 and 2–4.
         */
        public final static Property Id = new Property(0, Long.class, decodeClassName(0, 2, 11333), true, decodeClassName(2, 5, 6779));
        /**
         * Ordinal 1 with a primitive long, so the timestamp always has a value.
         */
        public final static Property Timestamp = new Property(1, long.class, decodeClassName(5, 14, 12093), false, decodeClassName(14, 23, 3815));

        /**
         * For example, decodeClassName(5, 14, key) builds a 9-character string from elements 5
         * through 13, each XORed with key and cast to char. A range whose start equals its end
         * gives a zero-length string.
         */
        private static String decodeClassName(int start, int end, int key) {
            char buffer[] = new char[end - start];
            for (int i=0; i < end - start; i++)
                buffer[i] = (char)(encodedStrings[start + i] ^ key);
            return new String(buffer);
        }
    };

    /**
     * Every range passed to the outer decodeClassName indexes this array, not the one inside
     * Properties.
     */
    private static short[] encodedStrings = new short[]{6984, 6984, 6999, 6984, 7006, 6985, 6989, 7006, 6985, 6980, 7000, 7006, 6985, 6991,
            6994, 7005, 6994, 7000, 7002, 6991, 7006, -2741, -2748, -2782, -2740, -2739, -2730, -2782, -2745, -2726,
            -2741, -2735, -2730, -2735, -2782, -5721, -5706, -5727, -5723, -5712, -5727, -5692, -5712, -5723, -5722,
            -5720, -5727, -5692, -5862, -5781, -5781, -5772, -5781, -5763, -5782, -5778, -5763, -5782, -5785, -5765,
            -5763, -5782, -5780, -5775, -5762, -5775, -5765, -5767, -5780, -5763, -5862, -5864, -5872, -5862, -5785,
            -5807, -5796, -5862, -5864, -5775, -5770, -5780, -5763, -5761, -5763, -5782, -5864, -5784, -5782, -5775,
            -5771, -5767, -5782, -5791, -5864, -5773, -5763, -5791, -5864, -5868, -5862, -5780, -5775, -5771, -5763,
            -5781, -5780, -5767, -5771, -5784, -5862, -5864, -5775, -5770, -5780, -5763, -5761, -5763, -5782, -5864,
            -5770, -5769, -5780, -5864, -5770, -5779, -5772, -5772, -5864, -5871, -5885, 2925, 2939, 2918, 2937, 2825,
            2941, 2920, 2923, 2917, 2924, 2825, 6875, 6868, 6834, 6871, 6858, 6875, 6849, 6854, 6849, 6834, 16222,
            16175, 16175, 16176, 16175, 16185, 16174, 16170, 16185, 16174, 16163, 16191, 16185, 16174, 16168, 16181,
            16186, 16181, 16191, 16189, 16168, 16185, 16222, 26825, 26847, 26838, 26847, 26841, 26830, 26810, 23768,
            31136, 31172, 28118, 28080, 28068, 28089, 28091, 28118, 28069, 28069, 28090, 28069, 28083, 28068, 28064,
            28083, 28068, 28073, 28085, 28083, 28068, 28066, 28095, 28080, 28095, 28085, 28087, 28066, 28083, 28118,
            28066, 31721, 31621, 31628, 31631, 31645, 31721, 31619, 31622, 31616, 31623, 31721, 31642, 31642, 31621,
            31626, 31628, 31643, 31645, 31616, 31631, 31616, 31626, 31624, 31645, 31628, 31721, 31645, 31737, 31721,
            31622, 31623, 31721, 31645, 31719, 31723, 31638, 31648, 31661, 31723, 31732, 31645, 31737, 31719, 31723,
            31638, 31648, 31661, 31723, 18902, 18889, 18884, 18899, 18884, 18849, 18706, 29350, 29339, 29331, 29318,
            29312, 29335, 29318, 29319, 29379, 29334, 29325, 29322, 29330, 29334, 29318, 29379, 29329, 29318, 29328,
            29334, 29327, 29335, 29391, 29379, 29313, 29334, 29335, 29379, 29312, 29324, 29334, 29325, 29335, 29379,
            29332, 29314, 29328, 29379};

    private static String decodeClassName(int start, int end, int key) {
        char buffer[] = new char[end - start];
        for (int i=0; i < end - start; i++)
            buffer[i] = (char)(encodedStrings[start + i] ^ key);
        return new String(buffer);
    }

    /**
     * Built from the first 21 elements of the outer array.
     */
    public static final String TABLENAME = decodeClassName(0, 21, 6939);

    public SSLServerCertificateDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }
    
    public SSLServerCertificateDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // The middle piece is added only when ifNotExists is true. Otherwise the zero-length range
        // (0, 0) adds nothing between the two outer pieces.
        String constraint = ifNotExists? decodeClassName(21, 35, -2814): decodeClassName(0, 0, 0);
        db.execSQL(decodeClassName(35, 48, -5660) + constraint + decodeClassName(48, 131, -5832));
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // The middle piece from elements 142–151 is included only when ifExists is true.
        String sql = decodeClassName(131, 142, 2857) + (ifExists ? decodeClassName(142, 152, 6802) : decodeClassName(0, 0, 0)) + decodeClassName(152, 175, 16252);
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SSLServerCertificate entity) {
        // Clearing first means a null id leaves position 1 empty rather than holding a value from
        // earlier use of the statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Statement positions are the property ordinal plus one, so timestamp (ordinal 1) goes to
        // position 2.
        stmt.bindLong(2, entity.getTimestamp());
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SSLServerCertificate entity) {
        // Same binding order as the SQLiteStatement overload, for greenDAO's DatabaseStatement
        // type.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTimestamp());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row, which lets the same reader work
        // inside a joined row. The key is the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    @Override
    public SSLServerCertificate readEntity(Cursor cursor, int offset) {
        // A null id column becomes a null Long. The timestamp is read without a null check.
        SSLServerCertificate entity = new SSLServerCertificate( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1) // timestamp
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, SSLServerCertificate entity, int offset) {
        // Refills an existing entity in place from the same two columns used by the constructing
        // overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTimestamp(cursor.getLong(offset + 1));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(SSLServerCertificate entity, long rowId) {
        // The row id returned by the insert becomes the entity's id, so later key-based operations
        // find the new row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(SSLServerCertificate entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SSLServerCertificate entity) {
        // Unlike getKey, this dereferences the entity directly, so callers must pass a non-null
        // entity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    @Override
    protected final void attachEntity(SSLServerCertificate entity) {
        super.attachEntity(entity);
        // After the base attach, gives the entity the session stored by the two-argument
        // constructor.
        entity.__setDaoSession(daoSession);
    }
    
    /** Builds and caches the select statement with the own columns plus those of the certificate. */
    protected String getSelectDeep() {
        // Built only on the first call and reused afterwards.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder(decodeClassName(175, 182, 26778));
            // This DAO's columns go first under a one-character alias, then a comma, then the
            // certificate DAO's columns under a two-character alias. loadCurrentDeep relies on
            // this order for its offsets.
            SqlUtils.appendColumns(builder, decodeClassName(182, 183, 23692), getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, decodeClassName(183, 185, 31220), daoSession.getSSLCertificateDao().getAllColumns());
            // Two further pieces are appended, plus a trailing space, so queryDeep and loadDeep
            // can append their clauses directly.
            selectDeep = builder.append(decodeClassName(185, 214, 28150)).append(decodeClassName(214, 262, 31689)).append(' ').toString();
        }
        return selectDeep;
    }

    public List<SSLServerCertificate> loadAllDeepFromCursor(Cursor cursor) {
        // The list is presized to the cursor's row count.
        int count = cursor.getCount();
        List<SSLServerCertificate> list = new ArrayList<SSLServerCertificate>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole loop and given room for count
            // entries. That is why loadCurrentDeep is called with lock false inside the loop.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            boolean hasNext;
            do {
                try {
                    list.add(loadCurrentDeep(cursor, false));
                    hasNext = cursor.moveToNext();
                } catch (Throwable e) {
                    // release the identity scope before passing the failure on
                    if (identityScope != null) {
                        identityScope.unlock();
                    }
                    throw e;
                }
            } while (hasNext);
            // Normal-path unlock. An empty cursor fails moveToFirst, never locks, and yields an
            // empty list.
            if (identityScope != null) {
                identityScope.unlock();
            }
        }
        return list;
    }
    
    protected SSLServerCertificate loadCurrentDeep(Cursor cursor, boolean lock) {
        // This entity's own columns start at index 0 of the joined row.
        SSLServerCertificate entity = loadCurrent(cursor, 0, lock);
        // The certificate's columns begin right after this DAO's own columns. With the Id and
        // Timestamp columns, the offset is 2.
        int offset = getAllColumns().length;

        SSLCertificate certificate = loadCurrentOther(daoSession.getSSLCertificateDao(), cursor, offset);
        entity.setCertificate(certificate);

        return entity;    
    }

    public SSLServerCertificate loadDeep(Long key) {
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        // Adds a clause piece, then compares each primary-key column, under the one-character
        // alias, with a placeholder.
        builder.append(decodeClassName(262, 268, 18817));
        SqlUtils.appendColumnsEqValue(builder, decodeClassName(268, 269, 18758), getPkColumns());
        
        String sql = builder.toString();
        
        // The key is passed as a string selection argument bound to that placeholder.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No matching row returns null. More than one row throws, with the row count appended
            // to the message; for example, 3 rows ends the message with 3.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException(decodeClassName(269, 307, 29411) + cursor.getCount());
            }
            // Passes lock true, since no outer lock is held here, unlike in loadAllDeepFromCursor.
            return loadCurrentDeep(cursor, true);
        } finally {
            // Runs on every path, including the null return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new SSLServerCertificate objects. */
    protected List<SSLServerCertificate> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            // The cursor is closed even when loading throws.
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<SSLServerCertificate> queryDeep(String where, String... selectionArg) {
        // where is appended as given after the cached select, which already ends with a space.
        // selectionArg values bind to its placeholders.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
    
}
