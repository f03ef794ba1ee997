/*
 * Writes the body of a captured HTTP message from its capture file into a target directory.
 * exportContent is the entry point: it checks the file, returns early for empty bodies, and then
 * takes one of two paths. Plain bodies are streamed through EncodedBodyInputStream into one file
 * by saveFile and saveStream; multipart bodies with a boundary are split by MultiPartReader, with
 * one file per part. fileNameFor picks every output name. IOExceptions are logged and turned into
 * a false result rather than thrown.
 */
package com.torrorio.httpcanary.ui.export.task;

import android.text.TextUtils;

import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.torrorio.common.util.IoUtils;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.body.EncodedBodyInputStream;
import com.torrorio.httpcanary.body.MultiPartReader;
import com.torrorio.httpcanary.model.ContentInfo;
import com.torrorio.httpcanary.model.MimeType;
import com.torrorio.httpcanary.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ContentSaver {
    /**
     * Character table read only through decode; each caller selects a slice by start and end index
     * together with its own key.
     */
    private static short[] encodedChars = {-6326, -6394, -6387, -6390, -9592, -9532, -9521, -9528, -6427, -6422, -6417, -6426, -6493, -6422, -6416, -6493, -6422, -6419, -6411, -6430, -6417, -6422, -6425, -6483, -1282, -1295, -1292, -1283, -1352, -1304, -1287, -1300, -1296, -1352, -1295, -1301, -1352, -1290, -1299, -1292, -1292, -1354, -401, -394, -405, -247, -241, -256, -243, -234, -188, -240, -247, -236, -188, -254, -251, -243, -248, -255, -256, -182};

    /**
     * Builds a string from entries pos up to but not including cnt, XORing each with key and
     * casting to char, so cnt is an end index, not a length.
     */
    private static String decode(int pos, int cnt, int key) {
        final char[] chars = new char[cnt - pos];
        for (int i = 0; i < cnt - pos; i++) {
            chars[i] = (char) (encodedChars[pos + i] ^ key);
        }
        return new String(chars);
    }

    /**
     * Picks the output name in up to three steps: the base name from Content-Disposition, then
     * defName plus the MIME type's extension (or a fixed suffix when that is empty), then defName
     * plus another fixed suffix when info is null.
     */
    private static String fileNameFor(final ContentInfo info, final String defName) {
        String name = null;
        if (info != null && info.contentDisposition != null) {
            // Only the last path segment of the declared file name is kept, so the output is
            // created directly inside the target directory.
            name = baseName(info.contentDisposition.fileName);
        }

        if (name == null && info != null) {
            final MimeType mimeType = info != null ? info.mimeType() : null;
            final String ext = mimeType == null ? "" : mimeType.extension();
            name = defName + (TextUtils.isEmpty(ext) ? decode(0, 4, -6300) : ext);
        }

        if (name == null) {
            name = defName + decode(4, 8, -9562);
        }
        return name;
    }

    private static String baseName(final String fileName) {
        if (fileName == null) {
            return null;
        }
        // The later of the two separators wins, so both styles are handled; for "a/b\c.txt" the
        // indexes are 1 and 3, giving "c.txt", and with no separator sep is -1 and the whole
        // string is kept.
        final int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        final String name = fileName.substring(sep + 1);
        // Returning null here makes fileNameFor fall back to a name built from defName.
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return null;
        }
        return name;
    }

    private static void saveFile(final ContentInfo info, final File file, final File directory, final int bodyOffset, final String defName) throws IOException {
        saveStream(info, new FileInputStream(file), directory, bodyOffset, defName);
    }

    /**
     * Closes the output, the decoding wrapper and the source stream in finally, so the caller
     * hands over ownership of is even when opening the output fails.
     */
    private static void saveStream(final ContentInfo info, final InputStream is, final File directory, final int bodyOffset, final String defName) throws IOException {
        FileOutputStream fos = null;
        EncodedBodyInputStream bis = null;
        try {
            fos = new FileOutputStream(new File(directory, fileNameFor(info, defName)));
            bis = new EncodedBodyInputStream(is, info, bodyOffset);
            IoUtils.copy(bis, fos);
        } finally {
            IoUtils.closeQuietly(fos);
            IoUtils.closeQuietly(bis);
            IoUtils.closeQuietly(is);
        }
    }

    /**
     * Returns true whenever nothing needs writing, so true does not mean a file was created; false
     * only follows an IOException.
     */
    public static boolean exportContent(final File directory, final String filePath, final int bodyOffset, final ContentInfo info, final String defName) {
        try {
            if (filePath == null) {
                throw new IOException(decode(24, 42, -1384));
            }
            final File file = new File(filePath);
            // A missing path, missing file or zero-length file is reported as an error and ends as
            // false.
            if (!file.exists() || file.length() == 0L) {
                throw new IOException(decode(8, 24, -6525));
            }
            // The file holds only headers when its length does not exceed the offset; for example
            // 200 bytes with bodyOffset 200 returns true with no output.
            if (file.length() <= bodyOffset) {
                return true;
            }
            // A declared content length of zero means there is no body to save.
            if (info != null && info.length == 0L) {
                return true;
            }
            if (info != null && info.isMultiPart()) {
                saveMultiPart(info, file, directory, bodyOffset, defName);
            } else {
                saveFile(info, file, directory, bodyOffset, defName);
            }
            return true;
        } catch (IOException e) {
            Logger.logError(e);
            return false;
        }
    }

    /**
     * Splits a multipart body into parts, naming the first part defName and later ones defName
     * plus their index.
     */
    private static void saveMultiPart(final ContentInfo info, final File file, final File directory, final int bodyOffset, final String defName) throws IOException {
        final String boundary = info.boundary();
        // Without a boundary the body cannot be split, so it is saved whole.
        if (boundary == null) {
            saveFile(info, file, directory, bodyOffset, defName);
            return;
        }

        FileOutputStream fos = null;
        EncodedBodyInputStream ebis = null;
        try {
            final InputStream is = new FileInputStream(file);
            ebis = new EncodedBodyInputStream(is, info, bodyOffset);
            final MultiPartReader reader = new MultiPartReader(ebis, boundary.getBytes(), (byte) 0);
            // If the body does not open with the boundary, it is copied to one file as a
            // non-multipart body.
            if (!reader.startsWithBoundary()) {
                fos = new FileOutputStream(new File(directory, fileNameFor(info, defName)));
                IoUtils.copy(ebis, fos);
                return;
            }

            int partIndex = 0;
            // partInfo stays null when a part has no header text.
            while (reader.nextPart()) {
                final String rawHeaders = reader.readPartHeaders();
                ContentInfo partInfo = null;
                if (!TextUtils.isEmpty(rawHeaders)) {
                    partInfo = ContentInfo.parse(HttpHeader.parse(rawHeaders));
                }

                // Parts declared empty are skipped before the index is incremented, so numbering
                // counts only parts that are written.
                if (partInfo != null && partInfo.length == 0L) {
                    continue;
                }

                // Parts with a known length under 1 MiB (1048576 bytes) are buffered in memory;
                // all others, including parts without parsed headers, go through a cache file.
                if (partInfo != null && partInfo.length > 0L && partInfo.length < 1048576L) {
                    partIndex += 1;
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    reader.writePart(baos);
                    // Offset 0 because the buffer starts at the part's own body; with defName "x"
                    // the parts are named "x", "x2", "x3" before any extension is added.
                    saveStream(partInfo, new ByteArrayInputStream(baos.toByteArray()), directory, 0, partIndex == 1 ? defName : defName + partIndex);
                } else {
                    partIndex += 1;
                    // Scratch directory under the app's external cache directory, created on
                    // demand.
                    final File cacheDir = new File(App.getInstance().getExternalCacheDir(), decode(42, 45, -485));
                    if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                        throw new IOException(decode(45, 62, -156));
                    }

                    // Cache file named after the current time in milliseconds.
                    final File cacheFile = new File(cacheDir, String.valueOf(System.currentTimeMillis()));
                    FileOutputStream partFos = null;
                    try {
                        partFos = new FileOutputStream(cacheFile);
                        reader.writePart(partFos);
                    } finally {
                        // The part must be fully written and closed before saveFile reopens the
                        // cache file for reading.
                        IoUtils.closeQuietly(partFos);
                    }
                    saveFile(partInfo, cacheFile, directory, 0, partIndex == 1 ? defName : defName + partIndex);
                    //noinspection ResultOfMethodCallIgnored
                    cacheFile.delete();
                }
            }
        } finally {
            IoUtils.closeQuietly(fos);
            IoUtils.closeQuietly(ebis);
        }
    }
}
