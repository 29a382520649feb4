/*
 * Collects file and view helpers. recycleBitmap detaches an ImageView's drawable, clearDir prunes
 * old files by modification time, and zipFile writes one file as a single-entry zip. closeQuietly
 * closes a stream while ignoring errors. The version code lookup is a pass-through to AppAlert.
 */
package com.tool.util;

import android.content.Context;
import android.widget.ImageView;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 杂项工具
 */
public class ToolUtils {

	/**
	 * 释放ImageView上的图片<br>
	 * 只解除引用、不调用Bitmap.recycle()：图片可能来自资源缓存或图片缓存，还会被其他界面使用，由GC回收
	 */
	public static void recycleBitmap(ImageView view) {
		view.setImageDrawable(null);
	}

	/**
	 * 删除目录（含子目录）中修改时间早于 time 毫秒前的文件，目录本身保留
	 * 
	 * @param dir 目录
	 * @param time 文件保留时长，毫秒
	 */
	public static void clearDir(String dir, long time) {
		File[] files = new File(dir).listFiles();
		// listFiles returns null when the path is missing or is not a directory, so such input
		// does nothing.
		if (files == null) {
			return;
		}
		// For example, a time of 604800000 (7 days) deletes files last modified more than 7 days
		// ago. Each recursive call computes its own deadline.
		long deadline = System.currentTimeMillis() - time;
		for (File f : files) {
			if (f.isDirectory()) {
				// Subdirectories are recursed into but never deleted, even when they end up empty.
				clearDir(f.getAbsolutePath(), time);
			} else if (f.lastModified() < deadline) {
				// The result of delete is ignored, so a file that cannot be removed is silently
				// kept.
				f.delete();
			}
		}
	}

	/**
	 * 把文件压缩成zip
	 * 
	 * @param src 要压缩的文件
	 * @param zip 生成的zip文件
	 * @param rootPath 条目在zip中的路径前缀，""表示放在根目录
	 */
	public static void zipFile(File src, File zip, String rootPath) throws IOException {
		// FileOutputStream truncates an existing zip file, so any previous contents are replaced.
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		try {
			// For example, a rootPath of "logs/" with a.txt gives the entry "logs/a.txt", and ""
			// gives "a.txt".
			zos.putNextEntry(new ZipEntry(rootPath + src.getName()));
			InputStream is = new FileInputStream(src);
			try {
				byte[] b = new byte[8192];
				int len;
				while ((len = is.read(b)) != -1) {
					zos.write(b, 0, len);
				}
			} finally {
				// The inner finally closes the source even if a write fails. The outer finally
				// then closes the zip.
				is.close();
			}
			zos.closeEntry();
		} finally {
			zos.close();
		}
	}

	/**
	 * 已安装应用的版本号，未安装为0
	 */
	public static int getApplicationVersionCode(Context context, String packageName) {
		return AppAlert.getApplicationVersionCode(context, packageName);
	}

	/**
	 * Closes a stream that may be null, ignoring a failed close.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
