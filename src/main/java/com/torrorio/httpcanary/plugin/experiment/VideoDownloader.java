/*
 * A media-sniffing plugin for video responses. It supplies a map from nine video mime types to
 * decoded file extensions, and it uses its simple class name as name(), which also names its save
 * folder.
 */
package com.torrorio.httpcanary.plugin.experiment;

import com.torrorio.httpcanary.model.MimeType;

import java.util.HashMap;
import java.util.Map;

public class VideoDownloader extends MediaSniffingPlugin {
    /**
     * Character table read only through decode, with each char XORed by the caller's key.
     */
    private static short[] sEncoded = {6719, 6713, 6692, 8390, 8409, 8386, 8406, 1339, 1324, 1331, 7010, 7039, 6971, 882, 879,
            811, 5270, 5260, 5271, 1609, 1611, 1618, 1086, 1076, 1070, 2360, 2346, 2349, 2338};

    // Decodes a string stored XOR-masked in sEncoded.
    private static String decode(final int start, final int end, final int key) {
        final char[] value = new char[end - start];
        for (int i = 0; i < end - start; ++i) {
            value[i] = (char)(sEncoded[start + i] ^ key);
        }
        return new String(value);
    }

    public VideoDownloader(final String s) {
        // createTypes is static, so the map is built before the superclass constructor stores it.
        super(s, createTypes());
    }

    private static Map<MimeType, String> createTypes() {
        // With initial capacity 9, HashMap rounds the table to 16, so the nine entries fit without
        // a resize.
        final HashMap<MimeType, String> hashMap = new HashMap<MimeType, String>(9);
        hashMap.put(MimeType.MKV, decode(0, 3, 6738));
        hashMap.put(MimeType.RMVB, decode(3, 7, 8372));
        hashMap.put(MimeType.AVI, decode(7, 10, 1370));
        hashMap.put(MimeType.MPEG_VIDEO, decode(10, 13, 6927));
        hashMap.put(MimeType.MP4, decode(13, 16, 799));
        hashMap.put(MimeType.WMV, decode(16, 19, 5345));
        hashMap.put(MimeType.MOV, decode(19, 22, 1572));
        hashMap.put(MimeType.FLV, decode(22, 25, 1112));
        hashMap.put(MimeType.WEBM_VIDEO, decode(25, 29, 2383));
        return hashMap;
    }

    @Override
    public String name() {
        // Uses the runtime class's simple name, so it also works during the superclass
        // constructor, since it reads no instance fields.
        return this.getClass().getSimpleName();
    }
}
