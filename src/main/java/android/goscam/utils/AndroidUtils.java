/*
 * Groups Android helpers. They build timestamped file names and create files under working
 * directories resolved by AppImpl. They save raw RGB video frames as JPEG files and announce them
 * to the media scanner. They also read manifest meta-data and load JSON or XML assets from another
 * installed package. storeVideoFrame runs rgbToArgb, storeBitmap and scanFile in turn, and the
 * touch overloads chain down to the two-argument form, which does the disk work.
 */
package android.goscam.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.goscam.app.AppImpl;
import android.goscam.dbg.dbg;
import android.goscam.media.VoutFrame;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AndroidUtils {
	
	/**
	 * Gives name-yyyyMMdd-HHmmss followed by a random 0–999 suffix padded to three digits, so
	 * random 42 ends in "042"; Time.month is 0-based, hence the +1.
	 */
	public static String randomFileName(String name) {
		Time t = new Time();
		t.setToNow();

		String tmp = String.format("%s-%d%02d%02d-%02d%02d%02d%03d", name, t.year, t.month + 1,
				t.monthDay, t.hour, t.minute, t.second, (int) (Math.random() * 1000));
		return tmp;
	}
	
	/**
	 * The resolved working dir and the name are joined with no separator added, so the directory
	 * string is used as a prefix as is.
	 */
	public static String getFilePath(String workDir, String name, String ext) {
		return String.format("%s%s.%s", AppImpl.getWorkingDir(workDir), name, ext);
	}
	
	public static String getFilePath(String workDir, String nameAndExt) {
		return String.format("%s%s", AppImpl.getWorkingDir(workDir), nameAndExt);
	}
	
	public static File touchWithTs(String workDir, String name, String ext) {
		return touch(workDir, randomFileName(name), ext);
	}
	
	public static File touch(String workDir, String name, String ext) {
		return touch(AppImpl.getWorkingDir(workDir), String.format("%s.%s", name, ext));
	}
	
	/**
	 * Unlike the three-argument overload, workDir here is used as a literal path without AppImpl
	 * resolution. A regular file sitting at that path is deleted so the directory can be created.
	 */
	public static File touch(String workDir, String nameAndExt) {
		dbg.d("touch:" +workDir, nameAndExt);
		File file = null;
		try {
			File root = new File(workDir);
			if (!root.exists()) {
				root.mkdirs();
			} else if (root.isFile()) {
				root.delete();
				root.mkdirs();
			}

			file = new File(root, nameAndExt);
			// createNewFile leaves an existing file untouched, and the File is returned whether or
			// not creation succeeded; only an exception before the File is built gives null.
			file.createNewFile();
		} catch (FileNotFoundException e) {
			dbg.w("FileNotFoundException!", e);
			e.printStackTrace();
		} catch (Exception e) {
			dbg.w("exception!", e);
			e.printStackTrace();
		}
		return file;
	}
	
	public static void storeVideoFrame(final Context ctx, final VoutFrame frame, final File file) {
		storeVideoFrame(ctx, frame, file, null);
	}
	
	/**
	 * The media-scanner broadcast is sent even when conversion failed and nothing was written.
	 */
	public static void storeVideoFrame(final Context ctx, final VoutFrame frame, final File file, final ImageCallback cb) {
		Bitmap bmp = rgbToArgb(frame.data, frame.resolution);
		if(bmp != null) {
			storeBitmap(bmp, file, cb);
		}
		scanFile(ctx, file);
	}
	
	/**
	 * Expects 3 bytes per pixel in r, g, b order, with pixel count data.length / 3; a 640x480
	 * frame needs 921600 bytes for 307200 pixels. A length that is not a multiple of 3 indexes
	 * past the end and, like running out of memory, yields null.
	 */
	public static Bitmap rgbToArgb(byte[] data, int[] resolutiona) {
		try {
			int size = data.length;
			int pixel[] = new int[size / 3];
			int r; int g; int b; int idx = 0;
			for (int i = 0; i < data.length; i+=3) {
				r = data[i];
				g = data[i + 1];
				b = data[i + 2]; 
				// mask each signed byte to its unsigned channel value
				pixel[idx++] = 0xff000000 | (r << 16) & 0xff0000 | (g << 8) & 0xff00 | b & 0xff;
			}
			dbg.i("out.len=" +data.length, "res.len=" +resolutiona.length, "res=" +resolutiona[0] +"x" +resolutiona[1], 
					"size1=" +size/3, "size2=" +resolutiona[0]*resolutiona[1]);
			Bitmap bmp = Bitmap.createBitmap(pixel, resolutiona[0], resolutiona[1], Bitmap.Config.ARGB_8888);
			return bmp;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			dbg.e(e);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			dbg.e(e);
		}
		return null;
	}
	
	/**
	 * The bitmap is recycled after writing, so callers must not use bmp afterwards; cb fires only
	 * after a successful write, and failures are only printed.
	 */
	public static void storeBitmap(Bitmap bmp, File file, ImageCallback cb) {
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);	//默认压缩质量为100
			fos.flush();
			fos.close();
			bmp.recycle();
			if(cb != null) {
				cb.onImageLoaded(file.getAbsolutePath());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Posts to the main looper a broadcast asking the media scanner to index the file; does
	 * nothing when ctx is null.
	 */
	public static void scanFile(final Context ctx, final File file) {
		if(ctx != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
				}
			});
		}
	}
	
	/**
	 * Returns null if the package lookup fails or the manifest declares no meta-data.
	 */
	public static Bundle getAppMetaData(Context context){
		Bundle bundle = null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			bundle = info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			dbg.e(e);
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * Same lookup as getAppMetaData, for the activity cls.
	 */
	public static Bundle getActivityMetaData(Context context, Class<?> cls){
		Bundle bundle = null;
		try {
			ActivityInfo info = context.getPackageManager().getActivityInfo(
					new ComponentName(context, cls), PackageManager.GET_META_DATA);
			bundle = info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			dbg.e(e);
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * Receivers are described by ActivityInfo, hence the type here.
	 */
	public static Bundle getReceiverMetaData(Context context, Class<?> cls){
		Bundle bundle = null;
		try {
			ActivityInfo info = context.getPackageManager().getReceiverInfo(
					new ComponentName(context, cls), PackageManager.GET_META_DATA);
			bundle = info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			dbg.e(e);
			e.printStackTrace();
		}
		return bundle;
	}
	
	public static Bundle getServiceMetaData(Context context, Class<?> cls){
		Bundle bundle = null;
		try {
			ServiceInfo info = context.getPackageManager().getServiceInfo(
					new ComponentName(context, cls), PackageManager.GET_META_DATA);
			bundle = info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			dbg.e(e);
			e.printStackTrace();
		}
		return bundle;
	}
	
	/**
	 * Opens packageName's assets through a package context and reads the whole file in one read
	 * sized by available(). It then parses the bytes as UTF-8 JSON, and any failure returns null.
	 */
	public static JSONObject getAssetJson(Context context, String packageName, String path) {
		JSONObject obj = null;
		try {
			Context othercontext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
			AssetManager assetManager = othercontext.getAssets(); 
			InputStream is = assetManager.open(path);
			int size = is.available();

			// Read the entire asset into a local byte buffer.
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			// Convert the buffer into a string.
			String text = new String(buffer, "utf-8");

			obj = new JSONObject(text);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Scans pull-parser events and returns the text of the first testName element whose text is
	 * non-null. Returns null when no such element is found or when opening or parsing fails.
	 */
	public static String getAssetXml(Context context, String packageName, String path) {
		try {
			Context othercontext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
			AssetManager assetManager = othercontext.getAssets();
			try {
				InputStream is = assetManager.open(path);
				XmlPullParser parser = Xml.newPullParser();
	            try {
					parser.setInput(is, "utf-8");
					int eventType = parser.getEventType();
	                while (eventType!= XmlPullParser.END_DOCUMENT) { //如果没到xml文档的最后
	                	switch (eventType) {
						case XmlPullParser.START_TAG:
							String name = parser.getName();
							if ("testName".equals(name)) {
								// nextText also moves the parser past this element's end tag.
								String content = parser.nextText();
								parser.getAttributeValue(null, "Background");
								if(content != null)
									return content;
							}
							break;
						}
	                	eventType = parser.next();
	                }
					is.close();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}				
		
		return null;
	}
	
	/**
	 * Receives the absolute path of an image that storeBitmap wrote.
	 */
	public interface ImageCallback {
		void onImageLoaded(String pathName);
	}
	
}
