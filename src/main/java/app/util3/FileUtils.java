/*
 * Lists a directory's entries newest first, optionally filters them by size, and formats byte
 * counts for display.
 */
package app.util3;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 文件管理类
 * 
 * */
public class FileUtils {


	/**
	 * Returns -1 for null, missing or non-regular files, so callers can tell them apart from an
	 * empty file's 0.
	 */
	public static long getFileSize(File file) {
		if (!isValidFile(file)) {
			return -1;
		}
		return file.length();
	}

	/**
	 * With dropSmaller true, only files of at least sizeLimit bytes are kept; with false, only files
	 * of at most sizeLimit. Directories are kept unless their name starts with a dot.
	 */
	public static List<File> listFilesFiltered(String path, FileFilter filter, boolean dropSmaller, long sizeLimit) {
		List<File> list = listFilesNewestFirst(path, filter);
		Iterator<File> i = list.iterator();
		// Removes entries through the iterator, which keeps the newest-first order without a
		// ConcurrentModificationException; with dropSmaller and a limit of 1024, a 500-byte file
		// is removed.
		while (i.hasNext()) {
			File file = i.next();
			if (file.isFile()) {
				long size = getFileSize(file);
				if (dropSmaller) {
					if (size < sizeLimit) {
						i.remove();
					}
				} else {
					if (size > sizeLimit) {
						i.remove();
					}
				}
			} else {
				String name = file.getName();
				if (name.startsWith(".")) {
					i.remove();
				}
			}
		}

		return list;
	}
	
	public static List<File> listFilesNewestFirst(String path, FileFilter filter) {
		File file = new File(path);
		File[] files = file.listFiles(filter);
		List<File> list = new ArrayList<File>();

		// listFiles returns null when the path is not a readable directory; an empty list is
		// returned instead.
		if (files == null) {
			return new ArrayList<>();
		}
		for (int i = 0; i < files.length; i++) {
			list.add(files[i]);
		}
		// If sorting throws, the list stays in listing order.
		try {
			Collections.sort(list, new FileAgeComparator());
		} catch (Exception e) {

		}

		return list;
	}

	public static String formatSize(long bytes) {
		if (bytes <= 0) {
			return "0";
		}
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// Picks the power of 1024: 1536 bytes gives a log ratio of 1.06, so group 1, and 1.5
		// rounds half-even to "2 KB".
		int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
		return new DecimalFormat("#").format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];

	}

	public static boolean isValidFile(File file) {
		return file != null && file.exists() && file.isFile();
	}

}
