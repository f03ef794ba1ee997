/*
 * Maps SSLHostMapping entities to rows of one SQLite table through greenDAO, with four properties
 * in ordinal order: Id, Timestamp, Host and Ip. Writes go through bindValues, which binds slot 2
 * every time and slots 1, 3 and 4 only when their values are non-null. Reads go through readKey
 * and readEntity, which take the same columns at offset+0 to offset+3. Table and column names and
 * the table SQL come from XOR-encoded character tables, decoded at class load or on each
 * createTable and dropTable call. The session passed in goes only to the superclass.
 */
package com.torrorio.httpcanary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class SSLHostMappingDao extends AbstractDao<SSLHostMapping, Long> {

    /**
     * Character table for the outer decodeString: TABLENAME reads entries 0–15, createTable reads
     * 15–141 and dropTable reads 141–179.
     */
    private static short[] encodedStrings = {(short) (5851),(short) (5851),(short) (5828),(short) (5824),(short) (5831),(short) (5851),(short) (5852),(short) (5847),(short) (5829),(short) (5833),(short) (5848),(short) (5848),(short) (5825),(short) (5830),(short) (5839),(short) (-6081),(short) (-6096),(short) (-6058),(short) (-6088),(short) (-6087),(short) (-6110),(short) (-6058),(short) (-6093),(short) (-6098),(short) (-6081),(short) (-6107),(short) (-6110),(short) (-6107),(short) (-6058),(short) (-6569),(short) (-6586),(short) (-6575),(short) (-6571),(short) (-6592),(short) (-6575),(short) (-6604),(short) (-6592),(short) (-6571),(short) (-6570),(short) (-6568),(short) (-6575),(short) (-6604),(short) (-1704),(short) (-1751),(short) (-1751),(short) (-1738),(short) (-1742),(short) (-1739),(short) (-1751),(short) (-1746),(short) (-1755),(short) (-1737),(short) (-1733),(short) (-1750),(short) (-1750),(short) (-1741),(short) (-1740),(short) (-1731),(short) (-1704),(short) (-1702),(short) (-1710),(short) (-1704),(short) (-1755),(short) (-1773),(short) (-1762),(short) (-1704),(short) (-1702),(short) (-1741),(short) (-1740),(short) (-1746),(short) (-1729),(short) (-1731),(short) (-1729),(short) (-1752),(short) (-1702),(short) (-1750),(short) (-1752),(short) (-1741),(short) (-1737),(short) (-1733),(short) (-1752),(short) (-1757),(short) (-1702),(short) (-1743),(short) (-1729),(short) (-1757),(short) (-1702),(short) (-1706),(short) (-1704),(short) (-1746),(short) (-1741),(short) (-1737),(short) (-1729),(short) (-1751),(short) (-1746),(short) (-1733),(short) (-1737),(short) (-1750),(short) (-1704),(short) (-1702),(short) (-1741),(short) (-1740),(short) (-1746),(short) (-1729),(short) (-1731),(short) (-1729),(short) (-1752),(short) (-1702),(short) (-1740),(short) (-1739),(short) (-1746),(short) (-1702),(short) (-1740),(short) (-1745),(short) (-1738),(short) (-1738),(short) (-1702),(short) (-1706),(short) (-1704),(short) (-1742),(short) (-1739),(short) (-1751),(short) (-1746),(short) (-1704),(short) (-1702),(short) (-1746),(short) (-1729),(short) (-1758),(short) (-1746),(short) (-1706),(short) (-1704),(short) (-1741),(short) (-1750),(short) (-1704),(short) (-1702),(short) (-1746),(short) (-1729),(short) (-1758),(short) (-1746),(short) (-1709),(short) (-1727),(short) (2394),(short) (2380),(short) (2385),(short) (2382),(short) (2366),(short) (2378),(short) (2399),(short) (2396),(short) (2386),(short) (2395),(short) (2366),(short) (14791),(short) (14792),(short) (14766),(short) (14795),(short) (14806),(short) (14791),(short) (14813),(short) (14810),(short) (14813),(short) (14766),(short) (2189),(short) (2300),(short) (2300),(short) (2275),(short) (2279),(short) (2272),(short) (2300),(short) (2299),(short) (2288),(short) (2274),(short) (2286),(short) (2303),(short) (2303),(short) (2278),(short) (2273),(short) (2280),(short) (2189)};

    /**
     * Entries 0 to 14 give 15 characters, each XORed with 5768.
     */
    public static final String TABLENAME = decodeString((int) (0), (int) (15), (int) (5768));

    /**
     * Ordinals 0–3 match cursor offsets offset+0 to offset+3 and bind slots 1–4.
     */
    public static class Properties{
        /**
         * Read only by the nested decodeString; each Property takes two consecutive slices, the
         * property name and then the column name.
         */
        private static short[] encodedStrings = {(short) (3531),(short) (3526),(short) (7199),(short) (7209),(short) (7204),(short) (2262),(short) (2251),(short) (2255),(short) (2247),(short) (2257),(short) (2262),(short) (2243),(short) (2255),(short) (2258),(short) (7227),(short) (7206),(short) (7202),(short) (7210),(short) (7228),(short) (7227),(short) (7214),(short) (7202),(short) (7231),(short) (4700),(short) (4699),(short) (4679),(short) (4672),(short) (3424),(short) (3431),(short) (3451),(short) (3452),(short) (8155),(short) (8130),(short) (2185),(short) (2192)};
        
        public static final Property Id = new Property(0, Long.class, decodeString(0, 2, 3490), true, decodeString(2, 5, 7232));
        public static final Property Timestamp = new Property(1, long.class, decodeString(5, 14, 2210), false, decodeString(14, 23, 7279));
        /**
         * Host and Ip are nullable Strings: a null value is left unbound on write and read back as
         * null.
         */
        public static final Property Host = new Property(2, String.class, decodeString(23, 27, 4660), false, decodeString(27, 31, 3368));
        /**
         * Ip's two names are 2-character slices (31–33 and 33–35).
         */
        public static final Property Ip = new Property(3, String.class, decodeString(31, 33, 8114), false, decodeString(33, 35, 2240));

        /**
         * Builds stop - start characters, each an entry XOR base; for example, (23, 27, 4660)
         * gives the four-character property name for Host.
         */
        static private String decodeString(int start, int stop, int base) {
            char[] mystring = new char[stop - start];
            for (int i = 0; i < stop - start; i++) {
                mystring[i] = (char) (encodedStrings[start + i] ^ base);
            }
            return new String(mystring);
        }
    }

    /**
     * Same scheme as the nested method, but over the outer table; (0, 15, 5768) gives the
     * 15-character TABLENAME.
     */
    static private String decodeString(int start, int stop, int base) {
        char[] mystring = new char[stop - start];
        for (int i = 0; i < stop - start; i++) {
            mystring[i] = (char) (encodedStrings[start + i] ^ base);
        }
        return new String(mystring);
    }

    public SSLHostMappingDao(DaoConfig config) {
        super(config);
    }
    
    public SSLHostMappingDao(DaoConfig config, DaoSession daoSession) {
        // The session is only passed up; no field keeps it, and no attachEntity override hands it
        // to entities.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is set, the optional piece is the 14-character slice 15–29; otherwise
        // it is the range 0–0, which spans no entries.
        String constraint = ifNotExists? decodeString((int)(15), (int)(29), (int)(-6026)): decodeString((int)(0), (int)(0), (int)(0));
        // The lead (29–42, 13 characters), the optional piece and the tail (42–141, 99 characters)
        // are joined in that order.
        db.execSQL(decodeString((int)(29), (int)(42), (int)(-6636)) + constraint + decodeString((int)(42), (int)(141), (int)(-1670)));
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // An 11-character lead (141–152), the 10-character piece (152–162) only when ifExists is
        // set, then a 17-character tail (162–179).
        String sql = decodeString((int)(141), (int)(152), (int)(2334)) + (ifExists ? decodeString((int)(152), (int)(162), (int)(14734)) : decodeString((int)(0), (int)(0), (int)(0))) + decodeString((int)(162), (int)(179), (int)(2223));
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, SSLHostMapping entity) {
        // Clearing first matters because a null id, host or ip leaves its slot unbound; a reused
        // statement would otherwise keep the previous entity's value there.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Slot 2 is bound every time because timestamp is a primitive long.
        stmt.bindLong(2, entity.getTimestamp());
 
        String host = entity.getHost();
        if (host != null) {
            // Slot 3 is for ordinal 2; a null host is not bound, so the column receives NULL.
            stmt.bindString(3, host);
        }
 
        String ip = entity.getIp();
        if (ip != null) {
            stmt.bindString(4, ip);
        }
    }
    
    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement sqlite, SSLHostMapping entity) {
        // Binds the same slots as the SQLiteStatement overload; a change to column order has to be
        // made in both.
        sqlite.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            sqlite.bindLong(1, id);
        }
        sqlite.bindLong(2, entity.getTimestamp());
 
        String host = entity.getHost();
        if (host != null) {
            sqlite.bindString(3, host);
        }
 
        String ip = entity.getIp();
        if (ip != null) {
            sqlite.bindString(4, ip);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The id sits at offset+0, and a NULL column gives null rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SSLHostMapping readEntity(Cursor cursor, int offset) {
        // Arguments follow the column ordinals id, timestamp, host, ip; only the primitive
        // timestamp is read without a null check.
        SSLHostMapping entity = new SSLHostMapping( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // timestamp
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // host
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // ip
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SSLHostMapping entity, int offset) {
        // Refreshes an existing instance in place from the same four offsets.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTimestamp(cursor.getLong(offset + 1));
        entity.setHost(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIp(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(SSLHostMapping entity, long rowId) {
        // The row id assigned on insert becomes the entity's id, so hasKey is true afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SSLHostMapping entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(SSLHostMapping entity) {
        // True once an id is set, by the caller or by updateKeyAfterInsert.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
