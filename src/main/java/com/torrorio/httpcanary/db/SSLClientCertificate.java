/*
 * Entity with an id and a timestamp, plus a lazily loaded to-one link to SSLCertificate. Its
 * delete, update and refresh methods go through a DAO that __setDaoSession attaches. The link uses
 * this entity's own id as the certificate key: setCertificate rewrites id, and getCertificate
 * loads the certificate whose id equals it. Each DaoException message for use without a session is
 * decoded by XOR from a private short table.
 */
package com.torrorio.httpcanary.db;

import org.greenrobot.greendao.DaoException;

public class SSLClientCertificate {

    /**
     * Primary key, and also the key used to look up the linked SSLCertificate.
     */
    private Long id;
    private long timestamp;
    private SSLCertificate certificate;
    /** Used to resolve relations */
    private transient DaoSession daoSession;
    /** Used for active entity operations. */
    private transient SSLClientCertificateDao myDao;
    /**
     * The id for which certificate was last resolved. While it is null, each getCertificate call
     * loads again.
     */
    private transient Long certificate__resolvedKey;

    /**
     * Holds the DaoException messages. Slices 0–35, 35–70, 70–105 and 105–140 each decode with
     * their own key.
     */
    private static short[] encodedChars = new short[]{
            -30073, -30036, -30026, -30037, -30026, -30021, -29982, -30037, -30031, -29982, -30042, -30041, -30026, -30045,
            -30047, -30038, -30041, -30042, -29982, -30044, -30032, -30035, -30033, -29982, -30074, -30077, -30067, -29982,
            -30047, -30035, -30036, -30026, -30041, -30022, -30026, -22125, -22088, -22110, -22081, -22110, -22097, -22026,
            -22081, -22107, -22026, -22094, -22093, -22110, -22089, -22091, -22082, -22093, -22094, -22026, -22096, -22108,
            -22087, -22085, -22026, -22126, -22121, -22119, -22026, -22091, -22087, -22088, -22110, -22093, -22098, -22110,
            -28639, -28662, -28656, -28659, -28656, -28643, -28604, -28659, -28649, -28604, -28672, -28671, -28656, -28667,
            -28665, -28660, -28671, -28672, -28604, -28670, -28650, -28661, -28663, -28604, -28640, -28635, -28629, -28604,
            -28665, -28661, -28662, -28656, -28671, -28644, -28656, 12111, 12132, 12158, 12131, 12158, 12147,
            12074, 12131, 12153, 12074, 12142, 12143, 12158, 12139, 12137, 12130, 12143, 12142, 12074,
            12140, 12152, 12133, 12135, 12074, 12110, 12107, 12101, 12074, 12137, 12133, 12132, 12158,
            12143, 12146, 12158};

    /**
     * Same XOR routine as in SSLCertificateDao, reading this class's own table.
     */
    private static String decodeString(int offset, int end, int value) {
        char[] tempChars = new char[end - offset];
        for (int i = 0; i < end - offset; i++) {
            tempChars[i] = (char) (encodedChars[offset + i] ^ value);
        }
        return new String(tempChars);
    }

    public SSLClientCertificate() {
    }

    public SSLClientCertificate(Long id, long timestamp) {
        this.id = id;
        this.timestamp = timestamp;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: myDao becomes null, and delete, update and refresh
        // then throw.
        myDao = daoSession != null ? daoSession.getSSLClientCertificateDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** To-one relationship, loaded again whenever the key has changed. */
    public SSLCertificate getCertificate() {
        Long __key = this.id;
        // Loads again when nothing has been resolved yet or when id has changed since the last
        // load. For example, after setId(5), a certificate cached for id 4 is replaced by load(5).
        // A null id is passed to load as it is.
        if (certificate__resolvedKey == null || !certificate__resolvedKey.equals(__key)) {
            if (daoSession != null) {
                SSLCertificateDao targetDao = daoSession.getSSLCertificateDao();
                // The load runs outside the lock. Only the two field writes are synchronized, so
                // certificate and its resolved key change together.
                SSLCertificate certificateNew = targetDao.load(__key);
                synchronized (this) {
                    certificate = certificateNew;
                    certificate__resolvedKey = __key;
                }
            } else {
                // Without a session the link cannot be resolved, so this throws instead of
                // returning whatever is cached.
                throw new DaoException(decodeString(35, 70, -22058));
            }
        }
        return certificate;
    }

    public void setCertificate(SSLCertificate certificate) {
        synchronized (this) {
            this.certificate = certificate;
            // Keeps the shared key consistent: this entity's id is set to the certificate's id, or
            // to null when clearing. The cache is then marked resolved, so getCertificate does not
            // load again.
            id = certificate == null ? null : certificate.getId();
            certificate__resolvedKey = id;
        }
    }

    /** Deletes this entity through its DAO; the entity must be attached to a session. */
    public void delete() {
        // The DAO exists only after __setDaoSession has been given a non-null session.
        if (myDao == null) {
            throw new DaoException(decodeString(0, 35, -30014));
        }
        myDao.delete(this);
    }

    /** Updates this entity through its DAO; the entity must be attached to a session. */
    public void update() {
        if (myDao == null) {
            throw new DaoException(decodeString(105, 140, 12042));
        }
        myDao.update(this);
    }

    /** Reloads this entity through its DAO; the entity must be attached to a session. */
    public void refresh() {
        // refresh re-reads this entity's columns from the database through the attached DAO.
        if (myDao == null) {
            throw new DaoException(decodeString(70, 105, -28572));
        }
        myDao.refresh(this);
    }

}
