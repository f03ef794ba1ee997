/*
 * Holds one stored certificate or key record: its type, file format, status, alias, file path,
 * host, password, validity bounds and a nullable id. It can be passed between Android components
 * as a Parcelable. The Parcel constructor and writeToParcel must list fields in the same order,
 * because the parcel carries no field names. The nested DN pulls ten common attribute values out
 * of a BouncyCastle X500Name into plain strings and is parcelable in the same way. The format
 * constants are decoded once at class load from encodedStrings.
 */
package com.torrorio.httpcanary.db;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;

public class SSLCertificate implements Parcelable {

    /**
     * Values for the type field; nothing in this class checks that type holds one of them.
     */
    public static final int TYPE_PRIVATE = 0;
    public static final int TYPE_PUBLIC = 1;

    /**
     * Values for the status field; status is stored as given and is never derived from startDate
     * or endDate here.
     */
    public static final int STATUS_ENABLED = 0;
    public static final int STATUS_DISABLED = 1;
    public static final int STATUS_EXPIRED = 2;

    /**
     * Must stay declared above the FORMAT constants, which read it while static fields initialise
     * in textual order.
     */
    private static short[] encodedStrings = {5154, 5177, 5169, 5153, 5187, 5184, 5405, 5396, 5388, 12280, 12269, 12261, 12279, 12259, 12269, 12273, 391, 402, 410, 392, 404, 402, 389, 387, 2892, 2890, 2909, 5590, 5575, 5569};

    /**
     * The six slices are consecutive, ending at 6, 9, 16, 24, 27 and 30; 30 is the table's length,
     * so a new constant needs new entries appended.
     */
    public static final String FORMAT_PKCS12 = decodeString(0, 6, 5234);
    public static final String FORMAT_BKS = decodeString(6, 9, 5471);
    public static final String FORMAT_PEM_KEY = decodeString(9, 16, 12200);
    public static final String FORMAT_PEM_CERT = decodeString(16, 24, 471);
    public static final String FORMAT_CER = decodeString(24, 27, 2831);
    public static final String FORMAT_CRT = decodeString(27, 30, 5525);

    /**
     * {@link #TYPE_PRIVATE}, {@link #TYPE_PUBLIC}
     */
    private int type;
    /**
     * {@link #FORMAT_PKCS12}, {@link #FORMAT_BKS},
     * {@link #FORMAT_PEM_KEY}, {@link #FORMAT_PEM_CERT},
     * {@link #FORMAT_CER}, {@link #FORMAT_CRT}.
     */
    private String format;
    /**
     * {@link #STATUS_ENABLED}, {@link #STATUS_DISABLED}, {@link #STATUS_EXPIRED}
     */
    private int status;
    private String alias;
    private String path;
    private String host;
    private String password;
    private long startDate;
    private long endDate;
    /**
     * Boxed so a record can exist with no id yet; it is parcelled with writeValue and readValue,
     * which carry a null through.
     */
    private Long id;

    public SSLCertificate() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other misaligns every later field.
     */
    protected SSLCertificate(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        type = in.readInt();
        format = in.readString();
        status = in.readInt();
        alias = in.readString();
        path = in.readString();
        host = in.readString();
        password = in.readString();
        startDate = in.readLong();
        endDate = in.readLong();
    }

    /**
     * Parameter order here, with id first, differs from the field declaration order, so callers
     * must follow this signature.
     */
    public SSLCertificate(Long id, int type, String format, int status, String alias, String path, String host, String password, long startDate, long endDate) {
        this.id = id;
        this.type = type;
        this.format = format;
        this.status = status;
        this.alias = alias;
        this.path = path;
        this.host = host;
        this.password = password;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Each field is the string value of one attribute type, or null when the name lacks it.
     * Instances come only from parse or CREATOR, since both constructors are private.
     */
    public static class DN implements Parcelable {
        public String businessCategory;
        public String countryCode;
        public String organization;
        public String organizationalUnitName;
        public String title;
        public String commonName;
        public String street;
        public String localityName;
        public String stateName;
        public String email;

        private DN() {
        }

        /**
         * Order must match DN.writeToParcel.
         */
        private DN(Parcel in) {
            businessCategory = in.readString();
            countryCode = in.readString();
            organization = in.readString();
            organizationalUnitName = in.readString();
            title = in.readString();
            commonName = in.readString();
            street = in.readString();
            localityName = in.readString();
            stateName = in.readString();
            email = in.readString();
        }

        /**
         * Collects every RDN that contains the attribute type id, then returns the first matching
         * value in that RDN's string form, or null when none matches.
         */
        private static String get(X500Name subject, ASN1ObjectIdentifier id) {
            // Sized to the total RDN count, the most that can match, and trimmed to count further
            // down.
            RDN[] st = new RDN[subject.getRDNs().length];
            int count = 0;

            for (int i = 0; i != subject.getRDNs().length; i++) {
                RDN rdn = subject.getRDNs()[i];

                // A multi-valued RDN is added once if any of its attributes matches; the break
                // stops a second match from adding it again.
                if (rdn.isMultiValued()) {
                    AttributeTypeAndValue[] attributes = rdn.getTypesAndValues();

                    for (int j = 0; j != attributes.length; j++) {
                        if (attributes[j].getType().equals(id)) {
                            st[count++] = rdn;
                            break;
                        }
                    }
                } else if (rdn.getFirst().getType().equals(id)) {
                    st[count++] = rdn;
                }
            }

            RDN[] res = new RDN[count];
            System.arraycopy(st, 0, res, 0, res.length);
            // No RDN carries this type, so the field stays null.
            if (res.length == 0) {
                return null;
            }
            // A multi-valued RDN holds other types too, so the matching attribute is picked out.
            AttributeTypeAndValue attribute = null;
            // Only the first matching RDN is used: a name with two OU RDNs yields the first one's
            // value.
            for (AttributeTypeAndValue candidate : res[0].getTypesAndValues()) {
                if (candidate.getType().equals(id)) {
                    attribute = candidate;
                    break;
                }
            }
            if (attribute == null) {
                return null;
            }
            // IETFUtils renders the ASN.1 value as text in the library's DN string form.
            return org.bouncycastle.asn1.x500.style.IETFUtils.valueToString(attribute.getValue());
        }

        /**
         * Runs ten independent lookups, each scanning all RDNs of name; any attribute that is
         * absent is left null.
         */
        public static DN parse(X500Name name) {
            DN dn = new DN();
            dn.businessCategory = get(name, org.bouncycastle.asn1.x500.style.BCStyle.BUSINESS_CATEGORY);
            dn.countryCode = get(name, org.bouncycastle.asn1.x500.style.BCStyle.C);
            dn.organization = get(name, org.bouncycastle.asn1.x500.style.BCStyle.O);
            dn.organizationalUnitName = get(name, org.bouncycastle.asn1.x500.style.BCStyle.OU);
            dn.title = get(name, org.bouncycastle.asn1.x500.style.BCStyle.T);
            dn.commonName = get(name, org.bouncycastle.asn1.x500.style.BCStyle.CN);
            dn.street = get(name, org.bouncycastle.asn1.x500.style.BCStyle.STREET);
            dn.localityName = get(name, org.bouncycastle.asn1.x500.style.BCStyle.L);
            dn.stateName = get(name, org.bouncycastle.asn1.x500.style.BCStyle.ST);
            dn.email = get(name, org.bouncycastle.asn1.x500.style.BCStyle.E);
            return dn;
        }

        /**
         * Rebuilds a DN from a parcel through the private Parcel constructor.
         */
        public static final Creator<DN> CREATOR = new Creator<DN>() {
            @Override
            public DN createFromParcel(Parcel in) {
                return new DN(in);
            }

            @Override
            public DN[] newArray(int size) {
                return new DN[size];
            }
        };

        /**
         * Zero because no file descriptors are written.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(businessCategory);
            dest.writeString(countryCode);
            dest.writeString(organization);
            dest.writeString(organizationalUnitName);
            dest.writeString(title);
            dest.writeString(commonName);
            dest.writeString(street);
            dest.writeString(localityName);
            dest.writeString(stateName);
            dest.writeString(email);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used for id because it is a nullable Long; the other fields use typed
        // writes.
        dest.writeValue(id);
        dest.writeInt(type);
        dest.writeString(format);
        dest.writeInt(status);
        dest.writeString(alias);
        dest.writeString(path);
        dest.writeString(host);
        dest.writeString(password);
        dest.writeLong(startDate);
        dest.writeLong(endDate);
    }

    /**
     * Lets Android rebuild an SSLCertificate from a parcel through the protected Parcel
     * constructor.
     */
    public static final Creator<SSLCertificate> CREATOR = new Creator<SSLCertificate>() {
        @Override
        public SSLCertificate createFromParcel(Parcel in) {
            return new SSLCertificate(in);
        }

        @Override
        public SSLCertificate[] newArray(int size) {
            return new SSLCertificate[size];
        }
    };

    /**
     * Like FORMAT and STATUS, it has SOURCE retention and no members, so it is dropped at compile
     * time and checks nothing on its own.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FORMAT {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface STATUS {
    }

    /**
     * Builds end - start chars by XORing each entry of SSLCertificate.encodedStrings in [start,
     * end) with key and keeping the low 16 bits.
     */
    private static String decodeString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; ++i) {
            chars[i] = (char)(SSLCertificate.encodedStrings[start + i] ^ key);
        }
        return new String(chars);
    }

}
