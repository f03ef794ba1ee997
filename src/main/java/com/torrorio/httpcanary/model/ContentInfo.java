/*
 * Gathers body-related facts from a list of HTTP headers into one parcelable object: media type,
 * content and transfer encodings, disposition and declared length. parse walks the headers once
 * and matches names case-insensitively against five table-decoded names. It hands the raw values
 * to MediaType, ContentDisposition, IntParser and the encoding parsers. The query methods then
 * derive boundary, charset, MIME type and whether a body is expected, with -1 marking an unknown
 * length.
 */
package com.torrorio.httpcanary.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.IntParser;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class ContentInfo implements Parcelable {
    public MediaType type;
    public List<ContentEncoding> contentEncodings;
    public List<TransferEncoding> transferEncodings;
    public ContentDisposition contentDisposition;
    /**
     * Declared body length; -1 means no length header was seen.
     */
    public long length;

    /**
     * The read order of type, content encodings, transfer encodings and then length mirrors
     * writeToParcel.
     */
    protected ContentInfo(Parcel source) {
        type = source.readParcelable(MediaType.class.getClassLoader());
        contentEncodings = new ArrayList<>();
        source.readList(contentEncodings, ContentEncoding.class.getClassLoader());
        transferEncodings = new ArrayList<>();
        source.readList(transferEncodings, TransferEncoding.class.getClassLoader());
        length = source.readLong();
    }

    /**
     * The encoding headers are kept as raw strings during the header scan and parsed only here,
     * once per parse call.
     */
    private ContentInfo(MediaType type, String forContentEncoding, String forTransferEncoding
            , ContentDisposition contentDisposition, long length) {
        this.type = type;
        this.contentEncodings = ContentEncoding.parse(forContentEncoding);
        this.transferEncodings = TransferEncoding.parse(forTransferEncoding);
        this.contentDisposition = contentDisposition;
        this.length = length;
    }

    public static ContentInfo parse(List<? extends HttpHeader> headers) {
        // Returns null rather than an empty object, so callers must null-check the result before
        // reading fields.
        if (CollectionUtils.isEmpty(headers)) {
            return null;
        }
        MediaType type = null;
        String contentEncoding = null, transferEncoding = null;
        ContentDisposition contentDisposition = null;
        // Stays -1 when no length header appears, which unknownLength reports and hasContent
        // counts as a possible body.
        long length = -1L;
        // When a header name repeats, the later value replaces the earlier one, because each
        // branch simply reassigns.
        for (HttpHeader header : headers) {
            if (header.name.equalsIgnoreCase(decodeString(0, 12, 6534))) {
                type = MediaType.parse(header.value);
            } else if (header.name.equalsIgnoreCase(decodeString(12, 28, 16322))) {
                contentEncoding = header.value;
            } else if (header.name.equalsIgnoreCase(decodeString(28, 45, 16204))) {
                transferEncoding = header.value;
            } else if (header.name.equalsIgnoreCase(decodeString(45, 59, 1904))) {
                // Whatever IntParser returns for the value becomes length as is.
                length = IntParser.parseLong(header.value);
            } else if (header.name.equalsIgnoreCase(decodeString(59, 78, 5080))) {
                contentDisposition = ContentDisposition.parse(header.value);
            }
        }
        return new ContentInfo(type, contentEncoding, transferEncoding, contentDisposition, length);
    }

    /**
     * Null when no media-type header was parsed; otherwise the value comes from
     * MediaType.boundary.
     */
    public String boundary() {
        return type != null ? type.boundary() : null;
    }

    /**
     * Null when there is no media type; otherwise MediaType.charset decides, including its null
     * for unknown charset names.
     */
    public Charset charset() {
        return type != null ? type.charset() : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Example: length 0 with no chunked encoding gives false, length 0 with chunked gives true,
     * and a missing length header (-1) gives true.
     */
    public boolean hasContent() {
        return length > 0 || implicitLength() || unknownLength();
    }

    public boolean implicitLength() {
        // 某些HTTP包不会显式指定长度，例如chunked传输编码。
        return !CollectionUtils.isEmpty(transferEncodings)
                && transferEncodings.contains(TransferEncoding.CHUNKED);
    }

    /**
     * True whenever the media type carries the parameter that MediaType.boundary reads, whatever
     * the type itself is.
     */
    public boolean isMultiPart() {
        return boundary() != null;
    }

    public MimeType mimeType() {
        return type != null ? type.mimeType() : null;
    }

    public boolean unknownLength() {
        return length == -1; // 长度未知
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(type, flags);
        dest.writeList(contentEncodings);
        dest.writeList(transferEncodings);
        dest.writeLong(length);
    }

    public static final Parcelable.Creator<ContentInfo> CREATOR = new Parcelable.Creator<ContentInfo>() {
        @Override
        public ContentInfo createFromParcel(Parcel source) {return new ContentInfo(source);}
        @Override
        public ContentInfo[] newArray(int size) {return new ContentInfo[size];}
    };

    private static short[] encodedStrings = {6597, 6633, 6632, 6642, 6627, 6632, 6642, 6571, 6610, 6655, 6646, 6627, 16257, 16301, 16300, 16310, 16295, 16300, 16310, 16367, 16263, 16300, 16289, 16301, 16294, 16299, 16300, 16293, 16152, 16190, 16173, 16162, 16191, 16170, 16169, 16190, 16225, 16137, 16162, 16175, 16163, 16168, 16165, 16162, 16171, 1843, 1823, 1822, 1796, 1813, 1822, 1796, 1885, 1852, 1813, 1822, 1815, 1796, 1816, 5019, 5047, 5046, 5036, 5053, 5046, 5036, 5109, 5020, 5041, 5035, 5032, 5047, 5035, 5041, 5036, 5041, 5047, 5046};
    // Decodes an XOR-masked string from the table.
    private static String decodeString(int startOffset, int endOffset, int mask) {
        // Each output char is the table entry at the same position XORed with mask, so the length
        // is endOffset minus startOffset.
        char[] chars = new char[endOffset - startOffset];
        for (int i = 0; i < endOffset - startOffset; i++)
            chars[i] = (char) (encodedStrings[startOffset + i] ^ mask);
        return new String(chars);
    }
}
