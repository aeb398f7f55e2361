/*
 * Debug helpers that log to logcat and also append timestamped lines to a text file in a fixed
 * directory on external storage; logSource dumps raw bytes to a file there. logError and logDebug
 * write to logcat, using "null" for a null message, and then call log. Exceptions are caught and
 * reported to logcat instead of being thrown.
 */
package com.melritra.audio;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 调试工具类
 */
public class DebugUtil {
	public static final String TAG = DebugUtil.class.getSimpleName();
	
	public static final boolean DEBUG = true;

	public static final String DEBUG_PATH = "/sdcard/examplevendor";
	
	/**
	 * 记录二进制文件
	 * @param source 二进制数据
	 * @param path 文件路径
	 */
	public static void logSource(byte[] source, String path) {
		File file = new File(DEBUG_PATH);
		
		// mkdir creates only the last directory of the path; if that fails, the file open below
		// throws and the exception is caught.
		if(!file.exists())
			file.mkdir();
		
		try {
			// path is joined directly to the directory, so it needs a leading separator, such as
			// "/dump.bin".
			OutputStream os = new FileOutputStream(DEBUG_PATH+path);
			
			try {
				os.write(source, 0, source.length);
			} finally {
				os.close();
			}
		} catch (Exception e) {
			log(TAG, e.getMessage());
		}
	}
	
	/**
	 * 记录错误信息
	 * @param tag 标签
	 * @param msg 信息
	 */
	public static void logError(String tag, String msg) {
		Log.e(tag, msg == null ? "null" : msg);
		
		log(tag, msg);
	}
	
	/**
	 * 记录调试信息
	 * @param tag 标签
	 * @param msg 信息
	 */
	public static void logDebug(String tag, String msg) {
		Log.d(tag, msg == null ? "null" : msg);
		
		log(tag, msg);
	}
	
	public static void log(String tag, String msg) {
		File file = new File(DEBUG_PATH);
		
		if(!file.exists())
			file.mkdir();
		
		try {
			StringBuilder builder = new StringBuilder();
			
			// The format has no year, so lines carry only month, day and time.
			builder.append(new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date()));
			
			builder.append("  |  ");
			
			builder.append(tag);
			
			builder.append("  |  ");
			
			// A null message is appended as the text "null".
			builder.append(msg);
			
			builder.append("\n");
			
			byte[] buffer = builder.toString().getBytes();
			
			// Opened in append mode, so each call adds one line to the existing file.
			OutputStream os = new FileOutputStream(DEBUG_PATH+"/debugLog", true);
			
			try {
				os.write(buffer, 0, buffer.length);
			} finally {
				os.close();
			}
		} catch (Exception e) {
			
			Log.e(tag,e.getMessage());
		}
	}
}
