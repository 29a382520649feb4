package com.tool.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public class BitmapUtils {

	/**
	 * 解码图片数据，按2的倍数缩小采样，缩小后宽高仍不小于给定大小
	 * 
	 * @param data 图片数据
	 * @param width 宽度
	 * @param height 高度
	 * @return 图片，数据无法解码时为null
	 */
	public static Bitmap decodeBitmap(byte[] data, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	/**
	 * 保存图片数据到文件，已有的同名文件被覆盖
	 * 
	 * @param data 图片数据
	 * @param dir 目录
	 * @param fileName 文件名
	 */
	public static void saveImageData(byte[] data, String dir, String fileName) throws IOException {
		FileOutputStream fos = new FileOutputStream(new File(dir, fileName));
		try {
			fos.write(data);
			fos.flush();
		} finally {
			fos.close();
		}
	}
}
