/*
 * Entity holding an id, a timestamp and an SSLCertificate that is loaded on demand, plus delete,
 * update and refresh methods that forward to its DAO. __setDaoSession supplies the session and
 * DAO. Without them, delete, update and refresh throw DaoException, and so does getCertificate
 * when it needs a load; the messages are decoded from encodedStrings. The entity's own id is also
 * the key used to load the certificate, and setCertificate copies the certificate's id into id, so
 * the two stay linked.
 */
package com.torrorio.httpcanary.db;

import org.greenrobot.greendao.DaoException;

public class SSLServerCertificate {

    /**
     * Nullable so an unsaved entity has no key; getCertificate also uses this value as the
     * certificate's key.
     */
    private Long id;
    private long timestamp;
    /**
     * Cached certificate, valid while certificate__resolvedKey equals id.
     */
    private SSLCertificate certificate;
    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SSLServerCertificateDao myDao;


    public SSLServerCertificate() {
    }

    /**
     * Leaves the certificate unresolved; the first getCertificate call loads it.
     */
    public SSLServerCertificate(Long id, long timestamp) {
        this.id = id;
        this.timestamp = timestamp;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // A null session clears both references, after which delete, update and refresh throw.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getSSLServerCertificateDao() : null;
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

    /**
     * The id for which certificate was last loaded or set; getCertificate compares it with id on
     * each call.
     */
    private transient Long certificate__resolvedKey;


    /** To-one relationship, resolved on first access. */
    public SSLCertificate getCertificate() {
        // A load happens when nothing has been resolved yet or id has changed since. For example,
        // after a resolve with id 5 followed by setId(7), the next call loads key 7.
        Long __key = this.id;
        if (certificate__resolvedKey == null || !certificate__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException(decodeString(35, 70, -21542));
            }
            // The load runs outside the lock; only storing the result and the key is synchronized.
            SSLCertificate certificateNew = daoSession.getSSLCertificateDao().load(__key);
            synchronized (this) {
                // Both fields are written under one lock, so the cached certificate and its key
                // change together.
                certificate = certificateNew;
            	certificate__resolvedKey = __key;
            }
        }
        return certificate;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setCertificate(SSLCertificate certificate) {
        // The id follows the certificate, and a null certificate clears it; setting resolvedKey to
        // the new id means a non-null certificate is then returned without a load.
        synchronized (this) {
            this.certificate = certificate;
            id = certificate == null ? null : certificate.getId();
            certificate__resolvedKey = id;
        }
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            // Each exception message is its own 35-character slice with its own key: 0–35 here,
            // 35–70 in getCertificate, 70–105 in refresh and 105–140 in update.
            throw new DaoException(decodeString(0, 35, -24982));
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException(decodeString(105, 140, 11125));
        }
        myDao.update(this);
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException(decodeString(70, 105, -27643));
        }
        myDao.refresh(this);
    }


    /**
     * Four consecutive 35-character slices, one for each DaoException message.
     */
    private static short[] encodedStrings = {(short) (-25041),(short) (-25084),(short) (-25058),(short) (-25085),(short) (-25058),(short) (-25069),(short) (-25014),(short) (-25085),(short) (-25063),(short) (-25014),(short) (-25074),(short) (-25073),(short) (-25058),(short) (-25077),(short) (-25079),(short) (-25086),(short) (-25073),(short) (-25074),(short) (-25014),(short) (-25076),(short) (-25064),(short) (-25083),(short) (-25081),(short) (-25014),(short) (-25042),(short) (-25045),(short) (-25051),(short) (-25014),(short) (-25079),(short) (-25083),(short) (-25084),(short) (-25058),(short) (-25073),(short) (-25070),(short) (-25058),(short) (-21601),(short) (-21580),(short) (-21586),(short) (-21581),(short) (-21586),(short) (-21597),(short) (-21510),(short) (-21581),(short) (-21591),(short) (-21510),(short) (-21570),(short) (-21569),(short) (-21586),(short) (-21573),(short) (-21575),(short) (-21582),(short) (-21569),(short) (-21570),(short) (-21510),(short) (-21572),(short) (-21592),(short) (-21579),(short) (-21577),(short) (-21510),(short) (-21602),(short) (-21605),(short) (-21611),(short) (-21510),(short) (-21575),(short) (-21579),(short) (-21580),(short) (-21586),(short) (-21569),(short) (-21598),(short) (-21586),(short) (-27584),(short) (-27541),(short) (-27535),(short) (-27540),(short) (-27535),(short) (-27524),(short) (-27611),(short) (-27540),(short) (-27530),(short) (-27611),(short) (-27551),(short) (-27552),(short) (-27535),(short) (-27548),(short) (-27546),(short) (-27539),(short) (-27552),(short) (-27551),(short) (-27611),(short) (-27549),(short) (-27529),(short) (-27542),(short) (-27544),(short) (-27611),(short) (-27583),(short) (-27580),(short) (-27574),(short) (-27611),(short) (-27546),(short) (-27542),(short) (-27541),(short) (-27535),(short) (-27552),(short) (-27523),(short) (-27535),(short) (11056),(short) (11035),(short) (11009),(short) (11036),(short) (11009),(short) (11020),(short) (11093),(short) (11036),(short) (11014),(short) (11093),(short) (11025),(short) (11024),(short) (11009),(short) (11028),(short) (11030),(short) (11037),(short) (11024),(short) (11025),(short) (11093),(short) (11027),(short) (11015),(short) (11034),(short) (11032),(short) (11093),(short) (11057),(short) (11060),(short) (11066),(short) (11093),(short) (11030),(short) (11034),(short) (11035),(short) (11009),(short) (11024),(short) (11021),(short) (11009)};

    /**
     * Builds stop - start characters, each entry XOR base; for example, (0, 35, -24982) gives the
     * 35-character delete message.
     */
    static private String decodeString(int start, int stop, int base) {
        char[] mystring = new char[stop - start];
        for (int i = 0; i < stop - start; i++) {
            mystring[i] = (char) (encodedStrings[start + i] ^ base);
        }
        return new String(mystring);
    }

}
