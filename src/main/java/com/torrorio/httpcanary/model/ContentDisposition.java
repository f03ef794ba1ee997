/*
 * Splits a header value into a leading type plus an optional name and file name, and carries the
 * result across Android parcels. parse splits the trimmed value on a delimiter from the static
 * table and takes the first piece as the type. It then tests only the second and third pieces
 * against prefixes that also come from decodeString. The parcel constructor must read the four
 * strings in the same order that writeToParcel writes them.
 */
package com.torrorio.httpcanary.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ContentDisposition implements Parcelable {

    public static final Parcelable.Creator<ContentDisposition> CREATOR = new Parcelable.Creator() {
        public ContentDisposition createFromParcel(Parcel source) {
            return new ContentDisposition(source);
        }
        public ContentDisposition[] newArray(int size) {
            return new ContentDisposition[size];
        }
    };

    /**
     * Holds the untrimmed header string that was passed to parse.
     */
    public String disposition;
    public String name;
    public String fileName;
    public String type;

    /**
     * Reads disposition, type, name and fileName in exactly the order that writeToParcel writes
     * them; changing one order without the other scrambles the fields.
     */
    private ContentDisposition(Parcel source) {
        disposition = source.readString();
        type = source.readString();
        name = source.readString();
        fileName = source.readString();
    }

    private ContentDisposition(String disposition, String type, String name, String fileName) {
        this.disposition = disposition;
        this.type = type;
        this.name = name;
        this.fileName = fileName;
    }

    public static ContentDisposition parse(String header) {
        if (TextUtils.isEmpty(header)) {
            return null;
        }
        // A header with no delimiter gives one piece, so type is the whole trimmed value and name
        // and fileName stay null.
        String[] parts = header.trim().split(decodeString(0, 1, 1269));
        String type = parts[0].trim(), name = null, fileName = null;
        if (parts.length > 1) {
            String str = parts[1].trim();
            // replace removes every occurrence of each table string, not only the leading prefix.
            if (str.startsWith(decodeString(1, 6, 14751))) {
                name = str
                        .replace(decodeString(6, 11, 14489), "")
                        .replace(decodeString(11, 12, 4970), "");
            }
            // This test is independent of the one above, so the same piece could set both fields.
            if (str.startsWith(decodeString(12, 21, 2835))) {
                fileName = str
                        .replace(decodeString(21, 30, 15995), "")
                        .replace(decodeString(30, 31, 4823), "");
            }
        }
        // Only the file-name prefix is tested on the third piece, and a match overwrites any file
        // name taken from the second piece; pieces past the third are ignored.
        if (parts.length > 2) {
            String str = parts[2].trim();
            if (str.startsWith(decodeString(31, 40, 882))) {
                fileName = str
                        .replace(decodeString(40, 49, 6681), "")
                        .replace(decodeString(49, 50, 7250), "");
            }
        }
        return new ContentDisposition(header, type, name, fileName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(disposition);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(fileName);
    }

    private static short[] encodedStrings = {1230, 14833, 14846, 14834, 14842, 14754, 14583, 14584, 14580, 14588, 14500, 4936, 2933, 2938, 2943, 2934, 2941, 2930, 2942, 2934, 2862, 15901, 15890, 15895, 15902, 15893, 15898, 15894, 15902, 15942, 4853, 788, 795, 798, 791, 796, 787, 799, 791, 847, 6783, 6768, 6773, 6780, 6775, 6776, 6772, 6780, 6692, 7280};
    // Decodes an XOR-masked string from the table.
    private static String decodeString(int startOffset, int endOffset, int mask) {
        // endOffset is exclusive: decodeString(1, 6, m) builds a five-char string from entries 1
        // to 5, each XORed with m and cut to 16 bits.
        char[] chars = new char[endOffset - startOffset];
        for (int i = 0; i < endOffset - startOffset; i++)
            chars[i] = (char) (encodedStrings[startOffset + i] ^ mask);
        return new String(chars);
    }
}
