/*
 * Copies, deletes, writes, reads and sizes files with java.io. copyFile checks the source, the
 * target and the parent directory before copyWithChannels moves the data in bounded channel
 * transfers. deletePath first renames the target to a timestamped name, then removes it with
 * deleteFileOnly or the recursive deleteDirectory. Reads go through openInputStream, which returns
 * null for absent or unreadable files, so readText and readBytes return null in that case.
 */
package com.torrorio.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

@SuppressWarnings("unused")
public final class FileUtils {

	/**
	 * Code units for the pieces of copyFile's exception messages; each piece is a range decoded
	 * with its own key.
	 */
	private static short[] encoded = {-6662, -6693, -6707, -6710, -6697, -6704, -6689, -6710, -6697, -6703, -6704, -6754, -6759, -341, -340, -279, -268, -283, -257, -264, -257, -340, -274, -263, -264, -340, -283, -257, -340, -258, -279, -275, -280, -351, -285, -286, -288, -267, -8614, -8581, -8595, -8598, -8585, -8592, -8577, -8598, -8585, -8591, -8592, -8642, -8647, -7398, -7395, -7335, -7340, -7345, -7336, -7330, -7351, -7342, -7345, -7356, -7395, -7330, -7332, -7341, -7341, -7342, -7351, -7395, -7329, -7336, -7395, -7330, -7345, -7336, -7332, -7351, -7336, -7335, -8419, -8415, -8389, -8388, -8403, -8405, -8338, -8343, -8293, -8292, -8232, -8237, -8231, -8241, -8292, -8238, -8237, -8248, -8292, -8231, -8252, -8235, -8241, -8248};

	private static String decode(int start, int end, int key) {
		char[] arr = new char[end - start];
		for (int i = 0; i < end - start; ++i) {
			arr[i] = (char) (encoded[start + i] ^ key);
		}
		return new String(arr);
	}

	/**
	 * Throws FileNotFoundException for a missing source and IOException for an existing unwritable
	 * target or an uncreatable parent; otherwise an existing target is overwritten.
	 */
	public static void copyFile(File fromFile, File toFile) throws IOException {
		if (!fromFile.exists()) {
			throw new FileNotFoundException(decode(80, 88, -8370) + fromFile + decode(88, 104, -8260));
		}
		if (toFile.exists() && !toFile.canWrite()) {
			throw new IOException(decode(0, 13, -6722) + toFile + decode(13, 38, -372));
		}
		File parentFile = toFile.getParentFile();
		// mkdirs returns false when the directory already exists, so isDirectory is checked as
		// well and only both failing is an error; a null parent skips the check.
		if (parentFile != null && !parentFile.mkdirs() && !parentFile.isDirectory()) {
			throw new IOException(decode(38, 51, -8674) + parentFile + decode(51, 80, -7363));
		}
		copyWithChannels(fromFile, toFile);
	}

	/**
	 * Returns false when nothing exists at path.
	 */
	public static boolean deletePath(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return false;
		}
		// A trailing separator is stripped so the timestamp joins the name itself: "a/b/" with
		// millis 123 becomes "a/b123" rather than a child path.
		if (path.endsWith(File.separator)) {
			path = path.substring(0, path.lastIndexOf(File.separator));
		}
		File renamed = new File(path + System.currentTimeMillis());
		// The rename result is not checked; if no file exists under the new name, isFile is false
		// and deleteDirectory returns false for the missing directory.
		new File(path).renameTo(renamed);
		return renamed.isFile() ? deleteFileOnly(renamed.getAbsolutePath()) : deleteDirectory(renamed.getAbsolutePath());
	}

	public static boolean writeText(String absolutePath, String content) {
		// getBytes uses the platform default charset, and append false replaces any existing
		// content.
		return writeBytes(absolutePath, content.getBytes(), false);
	}

	public static boolean writeBytes(String absolutePath, byte[] content, boolean append) {
		File file = new File(absolutePath);
		File parentFile = file.getParentFile();
		if (!parentFile.exists() && !parentFile.mkdirs()) {
			return false;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file, append);
			fos.write(content);
			fos.flush();
		} catch (IOException ignore) {
			return false;
		} finally {
			IoUtils.closeQuietly(fos);
		}
		return true;
	}

	/**
	 * Sums file lengths recursively. A missing path or an unlistable directory counts as 0, and
	 * once the running long total wraps negative the loop stops and that negative value is
	 * returned.
	 */
	public static long computeSize(File file) {
		if (!file.exists()) {
			return 0;
		}
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null) {
				return 0;
			}
			long result = 0L;
			for (File child : files) {
				result += computeSize(child);
				if (result < 0) {
					break;
				}
			}
			return result;
		}
		return file.length();
	}

	public static String readText(String absolutePath, Charset charset) throws IOException {
		FileInputStream fis = null;
		InputStreamReader reader = null;
		try {
			fis = openInputStream(absolutePath);
			if (fis == null) {
				return null;
			}
			// A null charset hands the stream to IoUtils.readString; otherwise text is decoded
			// through an InputStreamReader into a StringSink.
			if (charset == null) {
				return IoUtils.readString(fis);
			}

			reader = new InputStreamReader(fis, charset);
			StringSink sink = new StringSink();
			IoUtils.copy(reader, sink);
			return sink.toString();
		} finally {
			IoUtils.closeQuietly(fis);
			IoUtils.closeQuietly(reader);
		}
	}

	public static byte[] readBytes(String absolutePath) throws IOException {
		FileInputStream fis = null;
		try {
			fis = openInputStream(absolutePath);
			if (fis == null) {
				return null;
			}
			return IoUtils.readBytes(fis);
		} finally {
			IoUtils.closeQuietly(fis);
		}
	}

	private static boolean deleteFileOnly(String path) {
		File file = new File(path);
		// isFile is checked first, so directories are never removed here.
		return file.isFile() && file.exists() && file.delete();
	}

	private static boolean deleteDirectory(String dirPath) {
		if (!dirPath.endsWith(File.separator)) {
			dirPath += File.separator;
		}
		File dirFile = new File(dirPath);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		File[] files = dirFile.listFiles();
		// listFiles gives null on an I/O error, and then the directory itself is deleted directly.
		if (files == null) {
			return dirFile.delete();
		}
		boolean flag = true;
		// Depth-first: children go before their directory, and the first failure stops the walk,
		// leaving the remaining entries in place.
		for (File file : files) {
			if (file.isFile()) {
				flag = deleteFileOnly(file.getAbsolutePath());
			} else {
				flag = deleteDirectory(file.getAbsolutePath());
			}
			if (!flag) {
				return false;
			}
		}
		return flag && dirFile.delete();
	}

	private static void copyWithChannels(File fromFile, File toFile) throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			fis = new FileInputStream(fromFile);
			fos = new FileOutputStream(toFile);
			inChannel = fis.getChannel();
			outChannel = fos.getChannel();
			long size = inChannel.size();
			long position = 0L;
			// Caps each transferFrom call at 32 MiB; a 70 MiB file takes chunks of 32, 32 and 6
			// MiB when each call moves its full chunk.
			int maxCount = 1048576 * 32;
			while (position < size) {
				long left = size - position;
				long chunk = left > maxCount ? maxCount : left;
				long count = outChannel.transferFrom(inChannel, position, chunk);
				// position advances by the count actually transferred, so a short transfer
				// continues from where it stopped.
				position += count;
			}
		} finally {
			// Channels and streams are closed in reverse order of opening.
			if (outChannel != null) {
				outChannel.close();
			}
			if (fos != null) {
				fos.close();
			}
			if (inChannel != null) {
				inChannel.close();
			}
			if (fis != null) {
				fis.close();
			}
		}
	}

	private static FileInputStream openInputStream(String absolutePath) throws FileNotFoundException {
		File file = new File(absolutePath);
		// Returns null instead of throwing when the file is missing or unreadable; the constructor
		// can still throw FileNotFoundException, for example for a directory.
		if (!file.exists() || !file.canRead()) {
			return null;
		}
		return new FileInputStream(file);
	}

}
