/*
 * Writes a list of files and directories into a new zip file at a given path. zip opens one
 * ZipOutputStream and hands each list item to a helper. Directories go to addDirectory, which
 * recurses and names entries by their path under the top directory. Existing plain files go to
 * addFile, which stores them under their bare name. Both helpers copy bytes through a 4096-byte
 * buffer and close each entry before the next one.
 */
package com.torrorio.httpcanary.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

    private static short[] encodedStrings = {-4484, -7440};

    private static String decodeString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encodedStrings[start + index] ^ key);
        }
        return new String(chars);
    }

    /**
     * Only files produce entries, so empty directories don't appear. A file c inside subdirectory
     * b of top directory a is named a, separator, b, separator, c, using the one-character
     * separators built here.
     */
    private static void addDirectory(File file, String prefix, ZipOutputStream zipOutputStream) throws IOException {
        for (File child : file.listFiles()) {
            if (child.isDirectory()) {
                addDirectory(child, prefix + decodeString(0, 1, -4525) + child.getName(), zipOutputStream);
            } else {
                ZipEntry zipEntry = new ZipEntry(prefix + decodeString(1, 2, -7457) + child.getName());
                // The entry time comes from the file's last-modified time; addFile doesn't set it.
                zipEntry.setTime(child.lastModified());
                zipOutputStream.putNextEntry(zipEntry);
                BufferedInputStream bufferedInputStream = null;
                try {
                    bufferedInputStream = new BufferedInputStream(new FileInputStream(child));
                    byte[] buffer = new byte[4096];
                    while (true) {
                        int read = bufferedInputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        zipOutputStream.write(buffer, 0, read);
                    }
                    // closeEntry runs only after the full copy, and the input stream is closed in
                    // finally even when reading fails.
                    zipOutputStream.closeEntry();
                } finally {
                    if (bufferedInputStream != null) {
                        bufferedInputStream.close();
                    }
                }
            }
        }
    }

    private static void addFile(File file, ZipOutputStream zipOutputStream) throws IOException {
        // Two list files with the same name in different folders make putNextEntry throw
        // ZipException, which stops the whole zip.
        zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[4096];
            while (true) {
                int read = bufferedInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                zipOutputStream.write(buffer, 0, read);
            }
            zipOutputStream.closeEntry();
        } finally {
            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
        }
    }

    public static void zip(List<File> list, String path) throws IOException {
        ZipOutputStream zipOutputStream = null;
        try {
            zipOutputStream = new ZipOutputStream(new FileOutputStream(path));
            // Items that are neither directories nor existing files are skipped without an error.
            for (File file : list) {
                if (file.isDirectory()) {
                    addDirectory(file, file.getName(), zipOutputStream);
                } else if (file.exists()) {
                    addFile(file, zipOutputStream);
                }
            }
        } finally {
            if (zipOutputStream != null) {
                try {
                    // close runs in the inner finally even when flush throws, so the output file
                    // is released.
                    zipOutputStream.flush();
                } finally {
                    zipOutputStream.close();
                }
            }
        }
    }
}
