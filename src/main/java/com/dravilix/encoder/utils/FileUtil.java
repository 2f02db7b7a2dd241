/*
 * Small file-system helpers: one makes sure a directory exists, one deletes a path and one writes
 * a byte array to a file, reporting failure through return values or printed stack traces.
 */
package com.dravilix.encoder.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtil {
	public static boolean ensureDirectory(String dir) {
		File file = new File(dir);
		if (!file.exists()) {
			return file.mkdirs();
		} else if (!file.isDirectory()) {
			if (file.delete()) {
				return file.mkdirs();
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
	
	/**
	 * Returns false for null, for a path that does not exist, and when deletion fails.
	 */
	public static boolean deleteFile(String path) {
		if (path != null) {
			File file = new File(path);
			if(file.exists()) {
				return file.delete();
			}
		}
		return false;
	}
	
	public static void writeBytesToFile(byte[] bytes, String fileName) {
		OutputStream out = null;
		try {
            File file = new File(fileName);
            Log.d("FileUtil","fileNmae:" + fileName);
            if (!file.exists()) {
                boolean result = file.createNewFile();
                Log.d("FileUtil","result:" + result);
            }
            // FileOutputStream without append truncates, so an existing file's contents are
            // replaced, not extended.
            out = new FileOutputStream(file.getPath());
            out.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}
}
