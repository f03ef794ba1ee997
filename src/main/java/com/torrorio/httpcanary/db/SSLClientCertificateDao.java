/*
 * Maps SSLClientCertificate entities to rows of one SQLite table through greenDAO. Writes bind an
 * id and a timestamp, and reads rebuild entities from cursor columns. The table name, column names
 * and every SQL string come from decodeString, which XORs a slice of encodedStrings with a key
 * given per call. The "deep" methods build one SELECT that returns this table's columns followed
 * by SSLCertificateDao's columns. They then read both halves of each row, so the linked
 * certificate is set on the entity in the same pass. The deep path needs daoSession, which only
 * the two-argument constructor sets.
 */
package com.torrorio.httpcanary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.internal.SqlUtils;

public class SSLClientCertificateDao extends AbstractDao<SSLClientCertificate, Long> {

    /**
     * Character table for every decodeString call in this class. Each call reads the half-open
     * range [start, stop), so the slices for the table name and the SQL fragments sit back to back
     * here, each with its own XOR key.
     */
    private static short[] encodedStrings = {(short) (4234),(short) (4234),(short) (4245),(short) (4250),(short) (4245),(short) (4240),(short) (4252),(short) (4247),(short) (4237),(short) (4230),(short) (4250),(short) (4252),(short) (4235),(short) (4237),(short) (4240),(short) (4255),(short) (4240),(short) (4250),(short) (4248),(short) (4237),(short) (4252),(short) (-1977),(short) (-1976),(short) (-2002),(short) (-1984),(short) (-1983),(short) (-1958),(short) (-2002),(short) (-1973),(short) (-1962),(short) (-1977),(short) (-1955),(short) (-1958),(short) (-1955),(short) (-2002),(short) (-1696),(short) (-1679),(short) (-1690),(short) (-1694),(short) (-1673),(short) (-1690),(short) (-1789),(short) (-1673),(short) (-1694),(short) (-1695),(short) (-1681),(short) (-1690),(short) (-1789),(short) (-4722),(short) (-4609),(short) (-4609),(short) (-4640),(short) (-4625),(short) (-4640),(short) (-4635),(short) (-4631),(short) (-4638),(short) (-4616),(short) (-4621),(short) (-4625),(short) (-4631),(short) (-4610),(short) (-4616),(short) (-4635),(short) (-4630),(short) (-4635),(short) (-4625),(short) (-4627),(short) (-4616),(short) (-4631),(short) (-4722),(short) (-4724),(short) (-4732),(short) (-4722),(short) (-4621),(short) (-4667),(short) (-4664),(short) (-4722),(short) (-4724),(short) (-4635),(short) (-4638),(short) (-4616),(short) (-4631),(short) (-4629),(short) (-4631),(short) (-4610),(short) (-4724),(short) (-4612),(short) (-4610),(short) (-4635),(short) (-4639),(short) (-4627),(short) (-4610),(short) (-4619),(short) (-4724),(short) (-4633),(short) (-4631),(short) (-4619),(short) (-4724),(short) (-4736),(short) (-4722),(short) (-4616),(short) (-4635),(short) (-4639),(short) (-4631),(short) (-4609),(short) (-4616),(short) (-4627),(short) (-4639),(short) (-4612),(short) (-4722),(short) (-4724),(short) (-4635),(short) (-4638),(short) (-4616),(short) (-4631),(short) (-4629),(short) (-4631),(short) (-4610),(short) (-4724),(short) (-4638),(short) (-4637),(short) (-4616),(short) (-4724),(short) (-4638),(short) (-4615),(short) (-4640),(short) (-4640),(short) (-4724),(short) (-4731),(short) (-4713),(short) (3913),(short) (3935),(short) (3906),(short) (3933),(short) (3885),(short) (3929),(short) (3916),(short) (3919),(short) (3905),(short) (3912),(short) (3885),(short) (4075),(short) (4068),(short) (3970),(short) (4071),(short) (4090),(short) (4075),(short) (4081),(short) (4086),(short) (4081),(short) (3970),(short) (8113),(short) (8128),(short) (8128),(short) (8159),(short) (8144),(short) (8159),(short) (8154),(short) (8150),(short) (8157),(short) (8135),(short) (8140),(short) (8144),(short) (8150),(short) (8129),(short) (8135),(short) (8154),(short) (8149),(short) (8154),(short) (8144),(short) (8146),(short) (8135),(short) (8150),(short) (8113),(short) (26908),(short) (26890),(short) (26883),(short) (26890),(short) (26892),(short) (26907),(short) (26991),(short) (31466),(short) (26133),(short) (26225),(short) (31728),(short) (31638),(short) (31618),(short) (31647),(short) (31645),(short) (31728),(short) (31619),(short) (31619),(short) (31644),(short) (31635),(short) (31644),(short) (31641),(short) (31637),(short) (31646),(short) (31620),(short) (31631),(short) (31635),(short) (31637),(short) (31618),(short) (31620),(short) (31641),(short) (31638),(short) (31641),(short) (31635),(short) (31633),(short) (31620),(short) (31637),(short) (31728),(short) (31620),(short) (31842),(short) (31758),(short) (31751),(short) (31748),(short) (31766),(short) (31842),(short) (31752),(short) (31757),(short) (31755),(short) (31756),(short) (31842),(short) (31761),(short) (31761),(short) (31758),(short) (31745),(short) (31751),(short) (31760),(short) (31766),(short) (31755),(short) (31748),(short) (31755),(short) (31745),(short) (31747),(short) (31766),(short) (31751),(short) (31842),(short) (31766),(short) (31858),(short) (31842),(short) (31757),(short) (31756),(short) (31842),(short) (31766),(short) (31852),(short) (31840),(short) (31773),(short) (31787),(short) (31782),(short) (31840),(short) (31871),(short) (31766),(short) (31858),(short) (31852),(short) (31840),(short) (31773),(short) (31787),(short) (31782),(short) (31840),(short) (30307),(short) (30332),(short) (30321),(short) (30310),(short) (30321),(short) (30228),(short) (22223),(short) (24196),(short) (24249),(short) (24241),(short) (24228),(short) (24226),(short) (24245),(short) (24228),(short) (24229),(short) (24289),(short) (24244),(short) (24239),(short) (24232),(short) (24240),(short) (24244),(short) (24228),(short) (24289),(short) (24243),(short) (24228),(short) (24242),(short) (24244),(short) (24237),(short) (24245),(short) (24301),(short) (24289),(short) (24227),(short) (24244),(short) (24245),(short) (24289),(short) (24226),(short) (24238),(short) (24244),(short) (24239),(short) (24245),(short) (24289),(short) (24246),(short) (24224),(short) (24242),(short) (24289)};

    /**
     * Decoded once when the class initializes: entries 0 to 20 give 21 characters, each XORed with
     * 4313.
     */
    public static final String TABLENAME = decodeString(0, (int) (21), (int) (4313));

    /**
     * Column descriptors handed to greenDAO. Each Property's ordinal matches the cursor offset and
     * the bind slot used below: ordinal 0 is read at offset+0 and bound to slot 1, and ordinal 1
     * is read at offset+1 and bound to slot 2. Each also carries a Java type, a decoded property
     * name, a primary-key flag and a decoded column name.
     */
    public static class Properties{
        /**
         * A separate table from the outer class's and read only by the nested decodeString. Id
         * uses slices 0–2 and 2–5, and Timestamp uses 5–14 and 14–23.
         */
        private static short[] encodedStrings = {(short) (11146),(short) (11143),(short) (1403),(short) (1357),(short) (1344),(short) (4593),(short) (4588),(short) (4584),(short) (4576),(short) (4598),(short) (4593),(short) (4580),(short) (4584),(short) (4597),(short) (11841),(short) (11868),(short) (11864),(short) (11856),(short) (11846),(short) (11841),(short) (11860),(short) (11864),(short) (11845)};
        
        /**
         * Boxed Long, so an entity that has not been inserted can carry a null id; the true flag
         * marks this as the primary key.
         */
        public static final Property Id = new Property(0, Long.class, decodeString(0, 2, 11235), true, decodeString(2, 5, 1316));
        /**
         * A primitive long, so the entity side is never null and readEntity reads it with getLong
         * and no null check.
         */
        public static final Property Timestamp = new Property(1, long.class, decodeString(5, 14, 4485), false, decodeString(14, 23, 11797));

        /**
         * Builds a string of stop - start characters, where character i is encodedStrings[start +
         * i] XOR base cast to char. For example, (0, 2, 11235) yields two characters from entries
         * 0 and 1. An index past the array end throws ArrayIndexOutOfBoundsException, and stop
         * below start throws NegativeArraySizeException at the allocation.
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
     * Deep-select prefix, built on the first getSelectDeep call and reused after that, so the SQL
     * is assembled once per DAO instance.
     */
    private String selectDeep;

    /**
     * Same XOR scheme as the nested method, but over the outer table; TABLENAME's call (0, 21,
     * 4313) gives 21 characters.
     */
    static private String decodeString(int start, int stop, int base) {
        char[] mystring = new char[stop - start];
        for (int i = 0; i < stop - start; i++) {
            mystring[i] = (char) (encodedStrings[start + i] ^ base);
        }
        return new String(mystring);
    }

    /**
     * Given to entities by attachEntity and used by the deep methods to reach SSLCertificateDao;
     * it stays null with the one-argument constructor.
     */
    private DaoSession daoSession;

    /**
     * Leaves daoSession null, so getSelectDeep, loadCurrentDeep and the methods built on them
     * cannot reach SSLCertificateDao.
     */
    public SSLClientCertificateDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps the session as well as passing it up, because attachEntity and the deep methods use it
     * directly.
     */
    public SSLClientCertificateDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is set, the optional middle piece is the 14-character slice 21–35;
        // otherwise it is the range 0–0, which spans no entries.
        String constraint = ifNotExists? decodeString((int)(21), (int)(35), (int)(-2034)): decodeString((int)(0), (int)(0), (int)(0));
        // The statement is the 13-character lead (35–48), then the optional piece, then the
        // 83-character tail (48–131); the optional piece only fits between the other two.
        db.execSQL(decodeString((int)(35), (int)(48), (int)(-1757)) + constraint + decodeString((int)(48), (int)(131), (int)(-4692)));
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Same layout as createTable: an 11-character lead (131–142), the 10-character piece
        // (142–152) only when ifExists is set, then a 23-character tail (152–175).
        String sql = decodeString((int)(131), (int)(142), (int)(3853)) + (ifExists ? decodeString((int)(142), (int)(152), (int)(4002)) : decodeString((int)(0), (int)(0), (int)(0))) + decodeString((int)(152), (int)(175), (int)(8083));
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement sqlite, SSLClientCertificate entity) {
        // Clearing first matters because a null id leaves slot 1 unbound, and a reused statement
        // would otherwise keep the previous entity's id there; an unbound slot reads as NULL in
        // SQLite.
        sqlite.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound, so NULL is sent; after an insert, updateKeyAfterInsert writes
        // the assigned row id back to the entity.
        if (id != null) {
            sqlite.bindLong(1, id);
        }
        // Bind slots are 1-based while ordinals and cursor offsets are 0-based, so ordinal 1 goes
        // to slot 2.
        sqlite.bindLong(2, entity.getTimestamp());
    }
    
    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, SSLClientCertificate entity) {
        // Same slots as the DatabaseStatement overload, used on the Android SQLiteStatement path;
        // a change to column order has to be made in both.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTimestamp());
    }

    @Override
    protected final void attachEntity(SSLClientCertificate entity) {
        // The superclass registers the entity first; then the entity gets the session, which its
        // own relation and active-entity methods rely on.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the key be read from a wider row; the isNull check turns a NULL id into
        // null instead of a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SSLClientCertificate readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order: offset+0 holds the id and offset+1 the
        // timestamp.
        SSLClientCertificate entity = new SSLClientCertificate( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1) // timestamp
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SSLClientCertificate entity, int offset) {
        // Refreshes an existing instance in place, from the same two offsets the constructing
        // overload reads.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTimestamp(cursor.getLong(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(SSLClientCertificate entity, long rowId) {
        // The row id from the insert becomes the entity's id, which makes hasKey true from then
        // on.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SSLClientCertificate entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(SSLClientCertificate entity) {
        // True once an id is present, whether the caller set it or updateKeyAfterInsert did.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /**
     * Builds the prefix in this order: a 7-character lead (175–182), then this DAO's columns
     * qualified by the 1-character slice 182–183. A comma follows, then SSLCertificateDao's
     * columns qualified by the 2-character slice 183–185. Last come a 29-character piece
     * (185–214), a 48-character piece (214–262) and a space. This column order fixes the cursor
     * layout that loadCurrentDeep reads.
     */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder(decodeString((int)(175), (int)(182), (int)(26959)));
            // This table's columns come first, so they take cursor indices from 0.
            SqlUtils.appendColumns(builder, decodeString((int)(182), (int)(183), (int)(31422)), getAllColumns());
            builder.append(',');
            // Needs a non-null daoSession; the certificate columns follow, starting at index
            // getAllColumns().length.
            SqlUtils.appendColumns(builder, decodeString((int)(183), (int)(185), (int)(26177)), daoSession.getSSLCertificateDao().getAllColumns());
            builder.append(decodeString((int)(185), (int)(214), (int)(31696)));
            // The trailing space lets loadDeep and queryDeep append their fragments directly.
            builder.append(decodeString((int)(214), (int)(262), (int)(31810))).append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    /**
     * Splits one combined row in two: the entity is read from index 0, and the certificate from
     * the index just past this table's columns. For example, if getAllColumns() lists the two
     * columns readEntity reads, offset is 2.
     */
    protected SSLClientCertificate loadCurrentDeep(Cursor cursor, boolean lock) {
        // The lock flag comes from the caller, which decides whether the identity scope is locked
        // per row or around a whole loop.
        SSLClientCertificate entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        SSLCertificate certificate = loadCurrentOther(daoSession.getSSLCertificateDao(), cursor, offset);
         // The certificate read from the second half of the row is attached, so the returned
         // entity already carries it.
         entity.setCertificate(certificate);

        return entity;    
    }

    /**
     * Loads one entity with its certificate by primary key. It returns null for a null key or when
     * no row matches.
     */
    public SSLClientCertificate loadDeep(Long key) {
        // The key is bound as a single argument, so the single-key check runs before any SQL is
        // built.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        // Appends a 6-character piece (262–268), then equality tests on the primary-key columns
        // qualified by the 1-character slice 268–269.
        builder.append(decodeString((int)(262), (int)(268), (int)(30260)));
        SqlUtils.appendColumnsEqValue(builder, decodeString((int)(268), (int)(269), (int)(22171)), getPkColumns());
        String sql = builder.toString();
        
        // The Long key is passed in its string form, which is the form rawQuery takes for its
        // arguments.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                // More than one row for a single key is an error: the message is the 38-character
                // slice 269–307 followed by the row count.
                throw new IllegalStateException(decodeString((int)(269), (int)(307), (int)(24257)) + cursor.getCount());
            }
            // Passes lock true, because unlike loadAllDeepFromCursor no outer identity-scope lock
            // is held here.
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closed in finally, so the null return and the exception path both release the
            // cursor.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new SSLClientCertificate objects. */
    public List<SSLClientCertificate> loadAllDeepFromCursor(Cursor cursor) {
        // The count sizes the list and the identity-scope reservation in advance.
        int count = cursor.getCount();
        List<SSLClientCertificate> list = new ArrayList<SSLClientCertificate>(count);
        
        if (cursor.moveToFirst()) {
            // The scope is locked once for the whole loop rather than per row, which is why
            // loadCurrentDeep gets lock false below.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally keeps an exception while reading a row from leaving the
                // scope locked.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        // An empty cursor skips the locking entirely and yields an empty list.
        return list;
    }
    
    /**
     * This method owns the cursor and closes it whether reading succeeds or throws.
     */
    protected List<SSLClientCertificate> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<SSLClientCertificate> queryDeep(String where, String... selectionArg) {
        // where is appended right after the prefix's trailing space, so it must be SQL that
        // continues that prefix; its placeholders are filled from selectionArg in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
    
}
