/*
 * Reads the block count and block size of a storage path through StatFs and renders their byte
 * product as GB, MB or KB text.
 */
package com.allavel.common;

import android.os.StatFs;

import java.text.DecimalFormat;

/**
 * Free and total space of a storage path, as readable text.
 */
public class MemoryStatus {

	public static String getAvailableExternalMemorySizeText(String path) {
		StatFs stat = new StatFs(path);
		return formatSize(stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
	}

	public static String getTotalExternalMemorySizeText(String path) {
		StatFs stat = new StatFs(path);
		return formatSize(stat.getBlockCountLong() * stat.getBlockSizeLong());
	}

	/**
	 * For example, 1610612736 bytes gives "1.5GB". 5,500,000 bytes gives "5MB", because the MB and
	 * KB branches use integer division.
	 */
	private static String formatSize(long size) {
		if (size >= 1024L * 1024 * 1024) {
			return new DecimalFormat("0.#").format(size / (1024.0 * 1024 * 1024)) + "GB";
		}
		if (size >= 1024L * 1024) {
			return (size / (1024 * 1024)) + "MB";
		}
		return (size / 1024) + "KB";
	}
}
