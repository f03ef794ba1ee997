/*
 * Parses a media-type header value into a lowercase type and subtype plus an ordered map of
 * parameters, and offers boundary, charset and MIME type lookups over them. parse matches a
 * type/subtype pattern at the start of the input. It then matches a parameter pattern from where
 * the previous match ended, until the input is used up or a match fails. The regexes and the
 * literal names come from the static table through decodeString. Fields are final, equality uses
 * the raw input, and the parcel holds the fields plus the parameter pairs.
 */
package com.torrorio.httpcanary.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.torrorio.httpcanary.utils.Logger;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaType implements Parcelable {

    public static final Parcelable.Creator<MediaType> CREATOR = new Parcelable.Creator<MediaType>() {
        public MediaType createFromParcel(Parcel source) {return new MediaType(source);}
        public MediaType[] newArray(int size) {return new MediaType[size];}
    };

    /**
     * The raw input to parse, unchanged; equals, hashCode and toString all use it.
     */
    private final String mediaType;
    private final String type;
    private final String subtype;
    /**
     * Keeps insertion order, and keys keep the case they had in the input, so lookups by name are
     * case-sensitive.
     */
    private final Map<String, String> parameters;

    private MediaType(String mediaType, String type, String subtype, Map<String, String> parameters) {
        this.mediaType = mediaType;
        this.type = type;
        this.subtype = subtype;
        this.parameters = parameters;
    }

    /**
     * Reads three strings, then a count, then that many pairs; Java evaluates put's arguments left
     * to right, so each key is read before its value, as writeToParcel wrote them.
     */
    protected MediaType(Parcel source) {
        mediaType = source.readString();
        type = source.readString();
        subtype = source.readString();
        int size = source.readInt();
        parameters = new LinkedHashMap<>(size);
        for (int i = 0; i < size; i++) {
            parameters.put(source.readString(), source.readString());
        }
    }

    public static MediaType parse(String input) {
        if (TextUtils.isEmpty(input)) {
            return null;
        }
        // Parse the type/subtype.
        Matcher typeSubtype = TYPE_SUBTYPE.matcher(input);
        // lookingAt needs a match only at the start, leaving the rest for the parameter loop; on
        // failure the input is logged and null is returned.
        if (!typeSubtype.lookingAt()) {
            Logger.info(decodeString(189, 212, 367) + input + "\"");
            return null;
        }

        String type = typeSubtype.group(1);
        if (type != null) {
            // Locale.US keeps the lowercasing independent of the device locale.
            type = type.toLowerCase(Locale.US);
        }
        String subtype = typeSubtype.group(2);
        if (subtype != null) {
            subtype = subtype.toLowerCase(Locale.US);
        }

        // Parse the parameters.
        Map<String, String> parameters = new LinkedHashMap<>();
        Matcher parameter = PARAMETER.matcher(input);
        // Each pass starts where the previous match ended; the update also runs after continue, so
        // a skipped match still advances.
        for (int s = typeSubtype.end(); s < input.length(); s = parameter.end()) {
            // Restricting the region makes lookingAt anchor at s instead of at the start of the
            // input.
            parameter.region(s, input.length());
            // Parsing stops at the first piece that does not match, but the parameters already
            // collected are kept and a MediaType is still returned.
            if (!parameter.lookingAt()) {
                Logger.info(decodeString(212, 251, 75) + input.substring(s)
                        + decodeString(251, 259, 15928) + input + "\"");
                break;
            }
            String name = parameter.group(1);
            // A match without a name group adds nothing to the map.
            if (name == null) {
                continue;
            }

            String token = parameter.group(2);
            String value;
            if (token != null) {
                // Strip the enclosing characters from a wrapped token.
                if (token.startsWith(decodeString(259, 260, 1499)) && token.endsWith(decodeString(260, 261, 1175))
                        && token.length() > 2) {
                    token = token.substring(1, token.length() - 1);
                }
                value = token;
            } else {
                // Used when group 2 did not take part in the match.
                value = parameter.group(3);
            }
            // A repeated name overwrites the earlier value but keeps its first position in the
            // LinkedHashMap.
            parameters.put(name, value);
        }
        return new MediaType(input, type, subtype, parameters);
    }

    public String boundary() {
        // Exact-case lookup in the parameter map; null when the parameter is absent.
        return parameters.get(decodeString(261, 269, -4876));
    }

    public Charset charset() {
        String charsetName = parameters.get(decodeString(269, 276, 28997));
        // Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException for
        // bad or unknown names; both extend IllegalArgumentException, so either one yields null.
        try {
            return charsetName != null ? Charset.forName(charsetName) : null;
        }
        catch (IllegalArgumentException ignored) {return null;}
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Inputs that parse to the same type, subtype and parameters but differ in case or spacing
        // are not equal.
        return o instanceof MediaType && ((MediaType) o).mediaType.equals(mediaType);
    }

    @Override
    public int hashCode() {
        return mediaType.hashCode();
    }

    public MimeType mimeType() {
        // Joins the lowercased type and subtype with a table character and drops the parameters
        // before calling MimeType.parse.
        return MimeType.parse(type + decodeString(276, 277, -8120) + subtype);
    }

    public String subtype() {
        return subtype;
    }

    @Override
    public String toString() {
        return mediaType;
    }

    public String type() {
        return type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mediaType);
        dest.writeString(type);
        dest.writeString(subtype);
        // The count written first tells the parcel constructor how many key-value pairs follow.
        dest.writeInt(parameters.size());
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    private static short[] encodedStrings = {3424, 3347, 3369, 3429, 3378, 3337, 3429, 3346, 3448, 3429, 3441, 3429, 3433, 3435,
            3436, 3437, 3438, 3439, 3426, 3427, 3430, 3350, 3351, 3368, 3379, 3380, 3381, 3382, 3349, 3427, 3425, 8120,
            8114, 8129, 8132, 8120, 8135, 8112, 8115, 8120, 6310, 6357, 6383, 6307, 6388, 6351, 6307, 6356, 6334, 6307,
            6327, 6307, 6319, 6317, 6314, 6315, 6312, 6313, 6308, 6309, 6304, 6352, 6353, 6382, 6389, 6386, 6387, 6384,
            6355, 6309, 6311, 6305, 6310, 6357, 6383, 6307, 6388, 6351, 6307, 6356, 6334, 6307, 6327, 6307, 6319, 6317,
            6314, 6315, 6312, 6313, 6308, 6309, 6304, 6352, 6353, 6382, 6389, 6386, 6387, 6384, 6355, 6309, 6311, 3969,
            4070, 4041, 3984, 3986, 3973, 3968, 3986, 4065, 4059, 3991, 4032, 4091, 3991, 4064, 3978, 3991, 3971, 3991,
            3995, 3993, 3998, 3999, 3996, 3997, 3984, 3985, 3988, 4068, 4069, 4058, 4033, 4038, 4039, 4036, 4071, 3985,
            3987, 3975, 3986, 3973, 3968, 3986, 4065, 4059, 3991, 4032, 4091, 3991, 4064, 3978, 3991, 3971, 3991, 3995,
            3993, 3998, 3999, 3996, 3997, 3984, 3985, 3988, 4068, 4069, 4058, 4033, 4038, 4039, 4036, 4071, 3985, 3987,
            4038, 3992, 3986, 4065, 4068, 3992, 4071, 3984, 3987, 3992, 3987, 3987, 3973, 289, 256, 335, 284, 282, 269,
            283, 278, 287, 266, 335, 265, 256, 282, 257, 267, 335, 265, 256, 285, 341, 335, 333, 27, 42, 57, 42, 38, 46,
            63, 46, 57, 107, 34, 56, 107, 37, 36, 63, 107, 45, 36, 57, 38, 42, 63, 63, 46, 47, 107, 40, 36, 57, 57, 46,
            40, 63, 39, 50, 113, 107, 105, 15898, 15896, 15966, 15959, 15946, 15874, 15896, 15898, 1532, 1200, -4970,
            -4965, -4991, -4966, -4976, -4971, -4986, -4979, 28966, 28973, 28964, 28983, 28982, 28960, 28977, -8089};

    /**
     * Static initializers run in textual order, so encodedStrings must stay declared above these
     * fields or decodeString would read a null table.
     */
    private static final String TOKEN = decodeString(0, 31, 3400);
    private static final String QUOTED = decodeString(31, 40, 8090);
    /**
     * The patterns are compiled once and shared, while parse makes new Matchers on each call.
     */
    private static final Pattern TYPE_SUBTYPE = Pattern.compile(decodeString(40, 103, 6286));
    private static final Pattern PARAMETER = Pattern.compile(decodeString(103, 189, 4026));

    // Decodes an XOR-masked string from the table.
    private static String decodeString(int startOffset, int endOffset, int mask) {
        // The result has endOffset minus startOffset chars, and a negative mask works because only
        // the low 16 bits survive the cast.
        char[] chars = new char[endOffset - startOffset];
        for (int i = 0; i < endOffset - startOffset; i++)
            chars[i] = (char) (encodedStrings[startOffset + i] ^ mask);
        return new String(chars);
    }
}
