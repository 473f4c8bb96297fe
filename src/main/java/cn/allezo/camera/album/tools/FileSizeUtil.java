/*
 * Turns a path's byte count, summed recursively for folders, into a B, KB, MB or GB text, and a
 * count of milliseconds into a minutes and seconds text.
 */
package cn.allezo.camera.album.tools;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Size and length texts for the file info shown before upload.
 */
public class FileSizeUtil {

	/**
	 * Size of a file, or of everything under a folder, as "1.20MB" style text.
	 */
	public static String getAutoFileOrFilesSize(String filePath) {
		File file = new File(filePath);
		// A missing path has length 0 and gives "0B".
		long blockSize = file.isDirectory() ? getFileSizes(file) : file.length();
		return FormetFileSize(blockSize);
	}

	private static long getFileSizes(File f) {
		long size = 0;
		File[] list = f.listFiles();
		// listFiles gives null for a folder it cannot list, which then counts as 0 bytes.
		if (list != null) {
			for (File child : list) {
				size += child.isDirectory() ? getFileSizes(child) : child.length();
			}
		}
		return size;
	}

	private static String FormetFileSize(long fileS) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (fileS < 1024) {
			return fileS + "B";
		} else if (fileS < 1048576) {
			return df.format((double) fileS / 1024) + "KB";
		} else if (fileS < 1073741824) {
			return df.format((double) fileS / 1048576) + "MB";
		}
		return df.format((double) fileS / 1073741824) + "GB";
	}

	/**
	 * Milliseconds as "mm:ss", e.g. 9500 gives "00:09".
	 */
	public static String getVideoTime(int ms) {
		int seconds = ms / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}
}
