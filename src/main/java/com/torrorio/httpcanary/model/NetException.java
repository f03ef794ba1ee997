/*
 * Records one failed connection (app uid, protocol, address, exception, creation time) and sorts
 * it into one of the TYPE_ codes so it can be reported. getType classifies on first call by
 * parsing the exception message, asking the app's SSL config, Capture's uid-to-package lookup and
 * the PackageManager, and caches the result in type. Records cross process or component boundaries
 * as Parcelables, and writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.torrorio.httpcanary.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.github.valrelia.netbare.ip.Protocol;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.capture.Capture;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NetException implements Parcelable {
    /**
     * Encoded text read only through decode; each call takes its own slice and key.
     */
    private static short[] encoded = {29248, 29194, 29211, 29196, 29248, 29212, 29194, 29196, 29210, 29213, 29190, 29211, 29206, 29248, 29196, 29198, 29196, 29194, 29213, 29211, 29212, 29248, 29169, 29167, -24269, -24274, -24261, -24206, -24271, -24269, -24282, -24267, -24272, -24272, -24259, -24206, -24262, -24267, -24274, -24263, -24262, -24269, -24284, 25160, 26763, 26763, 26772, 26766, 26859, 26759, 26777, 26772, 26781, 26762, 26764, 26759, 26779, 26781, 26762, 26764, 26769, 26782, 26769, 26779, 26777, 26764, 26781, 26759, 26765, 26774, 26771, 26774, 26775, 26767, 26774, 16930, 16930, 16957, 16935, 16962, 16942, 16944, 16957, 16948, 16931, 16933, 16942, 16946, 16948, 16931, 16933, 16952, 16951, 16952, 16946, 16944, 16933, 16948, 16942, 16932, 16959, 16954, 16959, 16958, 16934, 16959, 26309, 26333, 26306, 26311, 26272, 26318, 26320, 26333, 26324, 26307, 26309, 26318, 26308, 26335, 26330, 26335, 26334, 26310, 26335, 26318, 26322, 26320, 25312, 25336, 25319, 25314, 25221, 25323, 25333, 25336, 25329, 25318, 25312, 25323, 25313, 25338, 25343, 25338, 25339, 25315, 25338, 25323, 25335, 25333, 29840, 29878, 29873, 29879, 29872, 29924, 29861, 29866, 29863, 29868, 29867, 29878, 29924, 29858, 29867, 29878, 29924, 29863, 29857, 29878, 29872, 29869, 29858, 29869, 29863, 29861, 29872, 29869, 29867, 29866, 29924, 29876, 29861, 29872, 29868, 29924, 29866, 29867, 29872, 29924, 29858, 29867, 29873, 29866, 29856, 29930, 31598, 31599, 31615, 31602, 31589, 31598, 31589, 31591, 31599, 31604, 31593, 31585, 31604, 31593, 31599, 31598};

    // XOR-decodes the chars of the encoded table in [start, end) with the given key.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int j = 0; j < end - start; j++) {
            // The XOR result is cut to 16 bits by the char cast; end must not exceed the table
            // length or indexing throws.
            chars[j] = (char) (NetException.encoded[start + j] ^ key);
        }
        return new String(chars);
    }

    public final int uid;
    public final Protocol protocol;
    public final String address;
    public final Exception exception;
    public final long timestamp;
    /**
     * Zero means not yet classified; every TYPE_ constant is 1 to 7, so zero never stands for a
     * real result.
     */
    private int type;

    public NetException(int uid, Protocol protocol, String address, Exception exception) {
        this.uid = uid;
        this.protocol = protocol;
        this.address = address;
        this.exception = exception;
        // The time this record was created, in epoch milliseconds.
        this.timestamp = System.currentTimeMillis();
    }

    private NetException(Parcel in) {
        uid = in.readInt();
        int index = in.readInt();
        // -1 is the null marker written by writeToParcel; other values are enum ordinals, so both
        // sides need the same Protocol order.
        protocol = index == -1 ? null : Protocol.values()[index];
        address = in.readString();
        exception = (Exception) in.readSerializable();
        timestamp = in.readLong();
        // A type already worked out before parceling is kept; if it was zero, getType classifies
        // again in the receiving process.
        type = in.readInt();
    }

    private boolean isCertificateUnTrusted() {
        // Before N the method always answers false, so parseExceptionType picks the pinning type
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        // The path joins two decoded slices around the SSL config's file name; if that file
        // exists, the answer is false.
        File customConfig = new File(decode(0, 22, 29295) + App.getInstance().sslConfig.getFileName() + decode(22, 24, 29151));
        if (customConfig.exists()) {
            return false;
        }
        PackageManager pm = App.getInstance().getPackageManager();
        // If the uid maps to no package, the target check is skipped and the result is true.
        String pkgName = Capture.getInstance().getAppPackage(uid);
        if (pkgName != null) {
            try {
                PackageInfo info = pm.getPackageInfo(pkgName, 0);
                if (info != null && info.applicationInfo.targetSdkVersion < Build.VERSION_CODES.N) {
                    return false;
                }
            } catch (PackageManager.NameNotFoundException ignore) {
            }
        }
        return true;
    }

    private boolean isFirefox() {
        String pkgName = Capture.getInstance().getAppPackage(uid);
        // Calling equals on the decoded string makes a null package name give false rather than
        // throw.
        return decode(24, 43, -24228).equals(pkgName);
    }

    @TYPE
    private int parseExceptionType() {
        if (exception == null) {
            return TYPE_UNKNOWN;
        }
        String msg = exception.getMessage();
        if (TextUtils.isEmpty(msg)) {
            return TYPE_UNKNOWN;
        }
        // The name is taken as the text after the last separator, so for a separator at index 5 in
        // a 12-character message, characters 6 to 11 are used after trimming.
        int whitespace = msg.lastIndexOf(decode(43, 44, 25202));
        if (whitespace == -1) {
            return TYPE_UNKNOWN;
        }
        String exceptionName = msg.substring(whitespace + 1).trim();
        if (TextUtils.isEmpty(exceptionName)) {
            return TYPE_UNKNOWN;
        }
        // Either an exact name match or a substring of the whole message qualifies;
        // isCertificateUnTrusted then chooses UNTRUSTED when true and PINNING when false.
        if (exceptionName.equals(decode(44, 75, 26840)) || msg.contains(decode(75, 106, 17009))) {
            if (isCertificateUnTrusted()) {
                return TYPE_SSL_CERTIFICATE_UNTRUSTED;
            } else {
                return TYPE_SSL_CERTIFICATE_PINNING;
            }
        } else if (exceptionName.equals(decode(106, 128, 26257)) || msg.contains(decode(128, 150, 25268))) {
            if (isFirefox()) {
                return TYPE_SSL_FIREFOX;
            } else {
                return TYPE_SSL_CERTIFICATE_UNKNOWN_CA;
            }
        }
        // The hash only narrows the choice and equals confirms it, because two strings can share a
        // hash; anything else ends as TYPE_UNKNOWN.
        switch (exceptionName.hashCode()) {
            case 414551924:
                if (exceptionName.equals(decode(150, 196, 29892))) {
                    return TYPE_SSL_CERTIFICATE_SELF_SIGNED;
                }
                break;
            case -31920720:
                if (exceptionName.equals(decode(196, 212, 31520))) {
                    return TYPE_SSL_RENEGOTIATION;
                }
                break;
            default:
                break;
        }
        return TYPE_UNKNOWN;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @TYPE
    public int getType() {
        // The result, TYPE_UNKNOWN included, is stored so parsing runs once; later changes to the
        // SSL config or installed packages are not picked up.
        if (type == 0) {
            type = parseExceptionType();
        }
        return type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the exact order the Parcel constructor reads.
        dest.writeInt(uid);
        dest.writeInt(protocol == null ? -1 : protocol.ordinal());
        dest.writeString(address);
        dest.writeSerializable(exception);
        dest.writeLong(timestamp);
        dest.writeInt(type);
    }

    public static final Creator<NetException> CREATOR = new Creator<NetException>() {
        @Override
        public NetException createFromParcel(Parcel in) {
            return new NetException(in);
        }

        @Override
        public NetException[] newArray(int size) {
            return new NetException[size];
        }
    };

    /**
     * Marks ints meant to hold a TYPE_ constant; SOURCE retention keeps nothing at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {
    }

    /**
     * Numbering starts at 1 so that 0 in type can mean "not parsed yet".
     */
    public static final int TYPE_SSL_CERTIFICATE_UNTRUSTED = 1;
    public static final int TYPE_SSL_CERTIFICATE_PINNING = 2;
    public static final int TYPE_SSL_CERTIFICATE_SELF_SIGNED = 3;
    public static final int TYPE_SSL_CERTIFICATE_UNKNOWN_CA = 4;
    public static final int TYPE_SSL_RENEGOTIATION = 5;
    public static final int TYPE_SSL_FIREFOX = 6;
    public static final int TYPE_UNKNOWN = 7;
}
