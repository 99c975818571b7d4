/*
 * Provides file-system helpers for the app's folder tree under external storage, plus
 * storage-space checks, byte-size formatting and file copy and read routines. The path getters
 * share one pattern: check that the card is mounted through hasSdcard, then create the
 * expresshelper base and the subfolder one level at a time with createPath. Several routines catch
 * their own I/O errors and report them as "", false, -1, 0 or null. copyFile instead lets
 * IOException reach the caller.
 */
package com.syvobex.express.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.text.DecimalFormat;

public class FileUtils {

	public static String getPath() {
		String path = "";
		// Returns "" when the card is not mounted, so callers must check before appending file
		// names.
		if (hasSdcard()) {
			path = Environment.getExternalStorageDirectory() + "/expresshelper";
			createPath(path);
		}
		return path;
	}

	public static String getDBPath() {
		String path = "";
		if (hasSdcard()) {
			String basepath = Environment.getExternalStorageDirectory()
					+ "/expresshelper";
			// createPath makes only one directory level, so the base must exist before its
			// subfolder is made.
			createPath(basepath);
			path = basepath + "/data";
			createPath(path);
		}
		return path;
	}

	public static String getCachePath() {
		String path = "";
		if (hasSdcard()) {
			String basepath = Environment.getExternalStorageDirectory()
					+ "/expresshelper";
			createPath(basepath);
			path = basepath + "/cache";
			createPath(path);
		}
		return path;
	}

	public static String getSoundCachePath() {
		String path = "";
		if (hasSdcard()) {
			String basepath = Environment.getExternalStorageDirectory()
					+ "/expresshelper";
			createPath(basepath);
			path = basepath + "/soundcache";
			createPath(path);
		}
		return path;
	}

	/**
	 * Empties root recursively but leaves root itself in place. For a plain file, the recursive
	 * call gets no listing and does nothing before the delete.
	 */
	public static void deleteAllFiles(File root) {
		File files[] = root.listFiles();
		if (files != null)
			for (File f : files) {
				if (f.isDirectory()) { // 判断是否为文件夹
					deleteAllFiles(f);
					try {
						f.delete();
					} catch (Exception e) {
					}
				} else {
					if (f.exists()) { // 判断是否存在
						deleteAllFiles(f);
						try {
							f.delete();
						} catch (Exception e) {
						}
					}
				}
			}
	}

	public static String getAppCachePath() {
		String path = "";
		if (hasSdcard()) {
			String basepath = Environment.getExternalStorageDirectory()
					+ "/expresshelper";
			createPath(basepath);
			path = basepath + "/app";
			createPath(path);
		}
		// The file name is appended even without a card, so the result is then just "/client.apk".
		return path + "/client.apk";
	}

	/**
	 * Shows a warning dialog when less than 10 MB (10,485,760 bytes) is free, or when no card is
	 * mounted; the dialog uses the Activity as its window context.
	 */
	public static void choseExternalStorageDirectory(Activity activiy) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File path = Environment.getExternalStorageDirectory();
			StatFs sst = new StatFs(path.getPath());
			long blocSize = sst.getBlockSize();
			long totalBlocks = sst.getBlockCount();
			long availaBlock = sst.getAvailableBlocks();

			// Both figures pass through filesize, so the message shows them already scaled to KB
			// or MB with their units.
			String[] total = filesize(blocSize * totalBlocks);
			String[] availale = filesize(blocSize * availaBlock);

			if (availaBlock * blocSize < 10 * 1024 * 1024) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activiy);
				builder.setMessage("您的内存卡空间不足,可能影响正常使用.\n总空间:"
						+ total[0] + total[1] + ",剩余空间:" + availale[0]
						+ availale[1] + ".\n\n请尽快清理内存卡!");
				builder.setTitle("空间不足提示");
				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activiy);
			builder.setMessage("没有sdcard或者sdcard挂载失败.");
			builder.setTitle("空间不足提示");
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

	/**
	 * Scales by 1024 at most twice with integer division and returns the number and unit
	 * separately. For example, 500 gives ["500",""], while 5,500,000 becomes 5371 KB and then
	 * ["5","MB"]. Larger values stay in MB, so 3 GB shows as "3,072" MB, with grouping symbols
	 * from the default locale.
	 */
	public static String[] filesize(long n) {
		String[] result = new String[2];
		String unit = "";
		if (n >= 1024) {
			unit = "KB";
			n /= 1024;
			if (n >= 1024) {
				unit = "MB";
				n /= 1024;
			}
		}
		DecimalFormat formatter = new DecimalFormat();// 字符格式化，千分位
		formatter.setGroupingSize(3);
		result[0] = formatter.format(n);
		result[1] = unit;
		return result;
	}

	public static void checkSdcard(final Activity activiy) {
	}

	public static boolean hasSdcard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * mkdir creates only the last path element and its result is ignored, so a missing parent
	 * leaves the path absent.
	 */
	public static void createPath(String path) {
		File p = new File(path);
		if (!p.exists()) {
			p.mkdir();
		}
	}

	/**
	 * Returns true only for an existing regular file, not for a directory.
	 */
	public static boolean isExistOfFile(String path) {
		File f = new File(path);
		return f.isFile() && f.exists();
	}

	/**
	 * Copies the asset in 1 KB chunks over targetFile, whose parent directory must already exist;
	 * any IOException gives false.
	 */
	public static boolean retrieveFileFromAssets(Context context , String assetsFile , String targetFile){
		boolean bRet = false;
		
		try {
			InputStream is = context.getAssets().open(assetsFile);
            File file = new File( targetFile );
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file); 
            byte[] temp = new byte[1024];
            
            int len = 0;
            while((len = is.read(temp)) > 0){
                fos.write(temp, 0, len);
            }
            fos.close();
            is.close();
            return true;
            
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	 // 取得文件中行数
    public static int getFileLineCount(File file) {
        // After reading to the end, getLineNumber equals the number of lines, including a last
        // line without a terminator. An empty file gives 0, and a read failure leaves -1.
        LineNumberReader reader = null;
        int cnt = -1;
        try {
            reader = new LineNumberReader(new FileReader(file));
            while (reader.readLine() != null);
            cnt = reader.getLineNumber();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cnt;
    }
    
    /**
     * Overwrites targetFile through a 5 KB buffer; I/O errors propagate, and both streams are
     * closed in finally either way.
     */
    public static void copyFile(File sourceFile, File targetFile)
			throws IOException {
		BufferedInputStream inBuff = null;
		BufferedOutputStream outBuff = null;
		try {
			inBuff = new BufferedInputStream(new FileInputStream(sourceFile));
			outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));

			byte[] b = new byte[1024 * 5];
			int len;
			while ((len = inBuff.read(b)) != -1) {
				outBuff.write(b, 0, len);
			}

			outBuff.flush();
		} finally {
			if (inBuff != null) {
				inBuff.close();
			}
			if (outBuff != null) {
				outBuff.close();
			}
		}
	}
    
    /**
     * On API 9 and up this uses File.getUsableSpace, and on older releases the StatFs product of
     * block size and available blocks; any failure gives 0.
     */
    @TargetApi(9)
	public static long getUsableSpace(File path) {

		long space = 0;
		try {
			if (VersionUtils.hasGingerbread()) {
				space = path.getUsableSpace();
			} else {
				final StatFs stats = new StatFs(path.getPath());
				// Both factors are cast to long before multiplying so the product cannot overflow
				// int on large cards.
				space = (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
			}
		} catch (Exception e) {
		}
		return space;
	}
    
    /**
     * Reads the whole file into memory; returns null for a null file or on IOException.
     */
    public static byte[] getByte(File f){
    	if (f != null) {
    		try {
    			FileInputStream in = new FileInputStream(f);
    			ByteArrayOutputStream out = new ByteArrayOutputStream();
    			byte[] b = new byte[1024];
    			int len = 0;
    			while ((len = in.read(b)) != -1) {
    				out.write(b, 0, len);
    			}
    			in.close();
    			out.close();
    			return out.toByteArray();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	return null;
    }
}
