/*
 * Helpers for a file-sharing app that keep Android's media database in step with file deletes and
 * renames, classify files as image, video or audio by the MIME type mapped from their extension,
 * read app details from APK archives or installed packages, and format sizes, paths and ordinals.
 * Every member is static and none holds state, except a fixed projection array, so calls need no
 * set-up or order. deleteMedia and renameFile choose a media table through the isImage, isVideo
 * and isAudio checks, then call the delete, insert, update or scan helpers. Stored preferences are
 * read and written through one private SharedPreferences file named "fileshare_prefs".
 */
package com.cyvalor.fileshare;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FileUtils2 {
	
	/**
	 * Plain holder. getApkInfo fills every field, but getInstalledAppInfo sets only the two version
	 * fields and leaves the rest null or 0.
	 */
	public static class AppInfo {
        public Drawable icon;
        public String label;
        public String versionName;
        public int versionCode;
        public String packageName;
    }
	
	/**
	 * Returns null when either intrinsic dimension is zero or negative, because there would be no
	 * size to draw into.
	 */
	public static Bitmap toBitmap(Drawable drawable) {
		Bitmap bitmap = null;
		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return bitmap;
		}
		
	    if (drawable instanceof BitmapDrawable) {
	        // A BitmapDrawable hands back its own backing bitmap rather than a new one.
	        bitmap = ((BitmapDrawable)drawable).getBitmap();
	    } else {
	    	// Any other drawable is drawn at its intrinsic size onto a new ARGB_8888 bitmap.
	    	bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(bitmap);
		    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		    drawable.draw(canvas);
	    }

	    return bitmap;
	}
	
	/**
	 * 往媒体文件数据库插入一条记录
	 * @param cr
	 * @param source
	 * @param fileSize
	 * @return
	 */
	public static Uri insertImage(ContentResolver cr, String source, long fileSize) {
		// A file that cannot be read as EXIF gives orientation 0.
		int orientation = getExifOrientation(source);
        long now = System.currentTimeMillis();

        String name = getFileName(source);
        String title = getBaseName(name);
        // The MIME type is looked up from the extension alone, so an unknown extension stores a
        // null MIME type.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(source));
        ContentValues values = new ContentValues(7);
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // DATE_TAKEN records the time of insertion, not any capture time inside the file.
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        values.put(MediaStore.Images.Media.DATA, source);
        values.put(MediaStore.Images.Media.SIZE, fileSize);
        // Returns the Uri of the new row, which callers may ignore.
        return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
	
	public static File getSdcardDir() {
		return Environment.getExternalStorageDirectory();
	}
	
	
	/**
	 * Picks the suffix from the last digit, with 11, 12 and 13 as exceptions checked on the last
	 * two digits. For example, 21 gives "st", 112 gives "th" and 103 gives "rd". A negative n
	 * always gets "th", because n % 10 is then zero or negative.
	 */
	public static String getOrdinalSuffix(int n) {
	    switch (n % 10) {
	        case 1:  return (n % 100 == 11) ? "th" : "st";
	        case 2:  return (n % 100 == 12) ? "th" : "nd";
	        case 3:  return (n % 100 == 13) ? "th" : "rd";
	        default: return "th";
	    }
	}
	
	/**
	 * Uses binary units, so 1024 bytes make one KB. Values below 1024, including negative ones,
	 * are printed as whole bytes.
	 */
	public static String formatFileSize(long size) {
	    long KB = 1024;
	    long MB = KB * 1024;
	    long GB = MB * 1024;
	    double result;
	    if (size >= GB) {
	        result = size / (double) GB;
	        // Keeps at most two decimals. For example, 1536 bytes gives 1.5 in the KB branch, and
	        // Math.round(150) / 100.0 prints "1.5 KB", while 2097152 prints "2.0 MB".
	        return Math.round(result * 100) / 100.0 + " GB";
	    } else
	        if (size >= MB) {
	            result = size / (double) MB;
	            return Math.round(result * 100) / 100.0 + " MB";
	        } else
	            if (size >= KB) {
	                result = size / (double) KB;
	                return Math.round(result * 100) / 100.0 + " KB";
	            } else
	                return size + " bytes";
	}
	
	
	/**
	 * 通过图片文件名，从媒体管理数据库删除此文件的记录
	 * @param cr
	 * @param source
	 */
	public static void deleteImage(ContentResolver cr, String source) {
		// Matches the stored path exactly, so the caller must pass the same absolute path the
		// record was stored with.
		final String sql = "_data=?";
		cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, sql, new String[] { source });
    }
	
	/**
	 * The pattern dir + "/%" matches every entry below dir at any depth, but not a row whose path
	 * is dir itself.
	 */
	private static void deleteMediaInDir(Context context, Uri uri, String dir) {
		final String sql = "_data like ?";
		ContentResolver cr = context.getContentResolver(); 
		cr.delete(uri, sql, new String[] { dir + "/%" });
	}
	
	/**
	 * updateMediaPath reads these columns by position, so index 0 must stay the id and index 1 the
	 * stored path.
	 */
	private final static String[] PROJECTION = 
    {
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DATA,
    };
	
	/**
	 * Rewrites every stored path under oldDir so it points under newDir. Errors are logged and
	 * swallowed, and the cursor is closed on every path.
	 */
	private static void updateMediaPath(Context context, Uri uri, String oldDir, String newDir) {
		final String sql = "_data like ?";
		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		try {
			c = cr.query(uri, PROJECTION, sql, new String[] { oldDir + "/%" }, null);
			// No matching rows, or a null cursor, means nothing needs rewriting.
			if (c == null || !c.moveToFirst()) {
				return;
			}
			
			do {
				int id = c.getInt(0);
				String oldFile = c.getString(1);
				// For example, with oldDir "/a/old" and newDir "/a/new", the path "/a/old/x.jpg"
				// becomes "/a/new/x.jpg".
				String newFile = oldFile.replace(oldDir, newDir);	
				ContentValues values = new ContentValues(1);
				values.put(MediaStore.MediaColumns.DATA, newFile);
				// Each row is updated on its own, keyed by its id.
				cr.update(uri, values, "_id=?", new String[] { String.valueOf(id) });
			} while (c.moveToNext());
			
		} catch (Exception e) {
			Log.e("Utility", "e " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
	}
	
	/**
	 * A directory clears the image, video and audio tables by path prefix. A single file is
	 * removed from at most one table, picked by its extension, and files of any other type leave
	 * the database untouched.
	 */
	public static void deleteMedia(Context context, File file) {
		if (file.isDirectory()) {
			deleteMediaInDir(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file.getAbsolutePath());
			deleteMediaInDir(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file.getAbsolutePath());
			deleteMediaInDir(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file.getAbsolutePath());	
		} else {
			if (isImage(file)) {
				FileUtils2.deleteImage(context.getContentResolver(), file.getAbsolutePath());
			} else if (isVideo(file)) {
				FileUtils2.deleteVideo(context.getContentResolver(), file.getAbsolutePath());
			} else if (isAudio(file)) {
				FileUtils2.deleteAudio(context.getContentResolver(), file.getAbsolutePath());
			}
		}
	}
	
	
	/**
	 * Only media database records change here; the method does not move the file on disk. newName
	 * is joined to the parent directory of file to form the new path.
	 */
	public static void renameFile(Context context, File file, boolean isDirectory, String newName) {
		// file must have a parent, since getParentFile() returns null for a path without one and
		// that would throw here.
		String newPath = file.getParentFile().getAbsolutePath() + File.separator + newName;
		File newFile = new File(newPath);
		// For a directory, stored paths under the old directory are rewritten in place in each of
		// the three tables.
		if (isDirectory) {
			updateMediaPath(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file.getAbsolutePath(), newPath);
			updateMediaPath(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file.getAbsolutePath(), newPath);
			updateMediaPath(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file.getAbsolutePath(), newPath);
		} else {
			// For a single file, the old record is deleted first, and a record for the new name is
			// then inserted or scanned.
			if (isImage(file)) {
				FileUtils2.deleteImage(context.getContentResolver(), file.getAbsolutePath());
			} else if (isVideo(file)) {
				FileUtils2.deleteVideo(context.getContentResolver(), file.getAbsolutePath());
			} else if (isAudio(file)) {
				FileUtils2.deleteAudio(context.getContentResolver(), file.getAbsolutePath());
			}	
			
			if (isImage(newFile)) {
				// newFile.length() is 0 when nothing exists at newPath yet, so the stored size is
				// only correct if the file is already there.
				FileUtils2.insertImage(context.getContentResolver(), newFile.getAbsolutePath(), newFile.length());
			} else if (isVideo(newFile)) {
				// Video and audio are added through the media scanner instead of a direct insert.
				FileUtils2.scanMediaFile(context, newFile.getAbsolutePath());
			} else if (isAudio(newFile)) {
				FileUtils2.scanMediaFile(context, newFile.getAbsolutePath());
			}
		}
	}
	
	/**
	 * commit() writes synchronously on the calling thread, and its boolean result is not checked.
	 */
	public static void putLongPref(Context context, String key, long value) {
		SharedPreferences prefs = context.getSharedPreferences("fileshare_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public static void putBooleanPref(Context context, String key, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences("fileshare_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * Reports true only when at least one activity answers the speech recognition intent. Any
	 * exception during the query reports false.
	 */
	public static boolean hasSpeechRecognizer(Context context) {
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

			PackageManager pm = context.getPackageManager();
			List activities = pm.queryIntentActivities(intent, 0);
			if (activities.size() == 0) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Gives false for a key that was never stored.
	 */
	public static boolean getBooleanPref(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences("fileshare_prefs", Context.MODE_PRIVATE);
		return prefs.getBoolean(key, false);
	}
	
	/**
	 * Checks the extension only; the file's contents and its existence are not looked at. A null
	 * file or an unknown extension gives false.
	 */
	public static boolean isAudio(File file) {
		boolean isAudio = false;
		if (file != null) {
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.getName()));
			if (mime != null) {
				isAudio = mime.toLowerCase().startsWith("audio/");
			}
		}
		return isAudio;
	}
	
	/**
	 * Same test on a raw path string, but a null path throws NullPointerException inside
	 * getExtension.
	 */
	public static boolean isAudioPath(String path) {
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(path));
		if (mime == null) {
			return false;
		}
		return mime.toLowerCase().startsWith("audio/");
	}
	
	/**
	 * Gives 0 for a key that was never stored.
	 */
	public static long getLongPref(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences("fileshare_prefs", Context.MODE_PRIVATE);
		return prefs.getLong(key, 0);
	}
	
	/**
	 * 通过视频文件名，从媒体管理数据库删除此文件的记录
	 * @param cr
	 * @param source
	 */
	public static void deleteVideo(ContentResolver cr, String source) {
		final String sql = "_data=?";
		cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, sql, new String[] { source });
	}
	
	/**
	 * Same extension-only test as isAudio, checking for a "video/" MIME prefix.
	 */
	public static boolean isVideo(File file) {
		boolean isVideo = false;
		if (file != null) {
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.getName()));
			if (mime != null) {
				isVideo = mime.toLowerCase().startsWith("video/");
			}
		}
		return isVideo;
	}
	
	/**
	 * Path variant of isVideo that does not accept a null path.
	 */
	public static boolean isVideoPath(String path) {
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(path));
		if (mime == null) {
			return false;
		}
		return mime.toLowerCase().startsWith("video/");
	}
	
	/**
	 * Parses an APK file that need not be installed. Returns null when the archive cannot be
	 * parsed, has no application info, or any step throws.
	 */
	public static AppInfo getApkInfo(Context context, String filepath) {
		PackageManager pm = context.getPackageManager();
		AppInfo appInfo = null;
		try {
	        PackageInfo pkgInfo = pm.getPackageArchiveInfo(filepath, PackageManager.GET_ACTIVITIES);
	        if (pkgInfo != null) {
	        	ApplicationInfo appinfo = pkgInfo.applicationInfo;
	            if (appinfo != null) {
	            
		            // Pointing both source paths at the archive lets getApplicationIcon and
		            // getApplicationLabel load resources from the file itself.
		            appinfo.sourceDir = filepath;
		            appinfo.publicSourceDir = filepath;
		            
		            Drawable icon = pm.getApplicationIcon(appinfo);
		            appInfo = new AppInfo();
		        	appInfo.icon = icon;
		        	appInfo.label = (String) pm.getApplicationLabel(appinfo);
		        	appInfo.versionName = pkgInfo.versionName;
		        	appInfo.versionCode = pkgInfo.versionCode;
		        	appInfo.packageName = appinfo.packageName;
		            
	            }
	        }
        } catch (Exception e) {
        	// The error is only printed, and the method still returns appInfo, which is null
        	// unless every field was set first.
        	e.printStackTrace();
        }
		
		return appInfo;
	}
	
	/**
	 * 通过音频文件名，从媒体管理数据库删除此文件的记录
	 * @param cr
	 * @param source
	 */
	public static void deleteAudio(ContentResolver cr, String source) {
		final String sql = "_data=?";
		cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, sql, new String[] { source });
	}
	
	/**
	 * Same extension-only test as isAudio, checking for an "image/" MIME prefix.
	 */
	public static boolean isImage(File file) {
		boolean isImage = false;
		if (file != null) {
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.getName()));
			if (mime != null) {
				isImage = mime.toLowerCase().startsWith("image/");
			}
		}
		return isImage;
	}

	/**
	 * Path variant of isImage that does not accept a null path.
	 */
	public static boolean isImagePath(String path) {
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(path));
		if (mime == null) {
			return false;
		}
		return mime.toLowerCase().startsWith("image/");
	}
	
	/**
	 * Parses the archive the same way as getApkInfo but returns only the label, or null on any
	 * failure.
	 */
	public static String getApkLabel(Context context, String filepath) {
		PackageManager pm = context.getPackageManager();
		String label = null;
		try {
	        PackageInfo pkgInfo = pm.getPackageArchiveInfo(filepath, PackageManager.GET_ACTIVITIES);
	        if (pkgInfo != null) {
	        	ApplicationInfo appinfo = pkgInfo.applicationInfo;
	            if (appinfo != null) {
	            
		            appinfo.sourceDir = filepath;
		            appinfo.publicSourceDir = filepath;
		            
		            label = (String) pm.getApplicationLabel(appinfo);
	            }
	        }
	        
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
		return label;
	}
	
	/**
	 * Replaces every occurrence of the external storage root with "/sdcard". For example, if the
	 * root were "/storage/x", then "/storage/x/DCIM" would become "/sdcard/DCIM".
	 */
	public static String replaceSdcardPath(String path) {
		return path.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "/sdcard");
	}
	
	/**
	 * Compares absolute path strings exactly, without resolving links.
	 */
	public static boolean isSdcardRoot(File file) {
		return file.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath());
	}
	
	/**
	 * Returns null when the package is not installed, because getPackageInfo then throws and the
	 * exception is caught. Only versionName and versionCode are filled.
	 */
	public static AppInfo getInstalledAppInfo(Context context, String packageName) {
		AppInfo appInfo = null;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			if (pi != null) {
				appInfo = new AppInfo();
				appInfo.versionName = pi.versionName;
				appInfo.versionCode = pi.versionCode;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appInfo;
	}
	
	/**
	 * For example, "/a/b/photo.jpg" gives "photo" and "/a/b.c/README" gives "README".
	 */
	public static String getBaseName(String source) {
		int pos1 = source.lastIndexOf('.');
		int pos2 = source.lastIndexOf('/');
		String title = null;
		// A dot only counts when it lies in the last segment. For example, ".bashrc" has its dot
		// at 0 and its last slash at -1, so it gives "".
		if (pos1 > pos2) {	
			title = source.substring(pos2+1, pos1);
		} else {
			title = source.substring(pos2+1, source.length());
		}
		
		return title;
	}
	
	
	
	/**
	 * Returns the text after the last dot without the dot, so "a.tar.gz" gives "gz". Without a dot
	 * in the last path segment it returns "".
	 */
	public static String getExtension(String source) {
		// For example, ".bashrc" gives "bashrc" and "/a.b/c" gives "".
		int pos1 = source.lastIndexOf('.');
		
		String ext = "";
		if (pos1 > source.lastIndexOf('/')) {	
			ext = source.substring(pos1+1, source.length());
		}
		
		return ext;
	}
	
	/**
	 * Hands the path to the media scanner, which runs asynchronously and guesses the type because
	 * the MIME array is null. The completion callback does nothing. On versions before FROYO no
	 * scan happens at all.
	 */
	public static void scanMediaFile(Context context, String path) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
	        MediaScannerConnection.scanFile(context, new String[] { path }, null, new MediaScannerConnection.OnScanCompletedListener()
	        {
	            @Override
	            public void onScanCompleted(String path, Uri uri)
	            {
	
	            }
	        });
		}
	}
	
	/**
	 * Unlike getBaseName, this cuts at the last dot anywhere in the string and keeps any
	 * directories. For example, "/a/photo.jpg" gives "/a/photo" and "/a.b/README" gives "/a".
	 */
	public static String stripExtension(String s) {
		int pos = s.lastIndexOf('.');
		if (pos != -1) {	
			return s.substring(0, pos);
		}
		return s;
	}
	
	/**
	 * With no slash, lastIndexOf gives -1 and the whole string is returned. A path ending in "/"
	 * gives "".
	 */
	public static String getFileName(String path) {
		int slash = path.lastIndexOf('/');
		return path.substring(slash + 1, path.length());
	}
	
	/**
     * Reads the EXIF orientation tag of an image file
     * @param source path of the image file
     * @return the rotation in degrees (0, 90, 180 or 270)
     */
    public static int getExifOrientation(String source)
    {
    	int orientation = 0;
        int exifOrientation = ExifInterface.ORIENTATION_UNDEFINED;
        ExifInterface ei = null;
        try
        {   
        	ei = new ExifInterface(source);
        }
        catch (IOException e) 
        { 
        	return orientation;
        }
        
        if (ei != null)
        {
        	
        	 // -1 is used here as the "tag absent" default, so a file without the tag keeps
        	 // orientation 0.
        	 exifOrientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        	 if (exifOrientation != -1)
        	 {
	             // Tag values not listed, such as mirrored orientations, also leave 0.
	             switch(exifOrientation)
	             {
		            case ExifInterface.ORIENTATION_ROTATE_90:
		               orientation = 90;
		               break;
	
		            case ExifInterface.ORIENTATION_ROTATE_180:
		               orientation = 180;
		               break;
	
		            case ExifInterface.ORIENTATION_ROTATE_270:
		               orientation = 270;
		               break;
	
		            case ExifInterface.ORIENTATION_UNDEFINED:
		               orientation = 0;
		               break;
		            case ExifInterface.ORIENTATION_NORMAL:
		            	orientation = 0;
		            	break;
	            }
        	 }
         	
        }
        
        return orientation;
    }
    
    /**
     * Doubles every single quote for use inside a quoted SQL literal, so "it's" becomes "it''s".
     * Null or empty input is returned unchanged.
     */
    public static String escapeQuotes(String arg)
    {
      if (!TextUtils.isEmpty(arg))
      {
        arg = arg.replace("'", "''");
      }
      return arg;
    }
}
