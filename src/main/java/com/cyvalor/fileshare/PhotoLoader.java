/*
 * Loads thumbnails and metadata for file list rows on a background HandlerThread and binds them to
 * view holders. request() first tries to bind from a path-keyed cache. On a miss it records the
 * holder in pendingViews and posts message 1 to a handler on the constructing thread's looper.
 * Message 1 starts the loader thread lazily and asks it to load. That thread claims STATE_NONE
 * entries, loads each one by file type (apk, image, audio, otherwise video), stores STATE_END
 * entries and then posts message 2. Message 2 rebinds the waiting holders and schedules another
 * round while any remain. Bitmaps are held by soft references, so one reclaimed by the garbage
 * collector is loaded again on the next bind.
 */
package com.cyvalor.fileshare;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Video;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class PhotoLoader implements Callback {	
	private final int limit;
	private final Context context;
	/**
	 * Written by the loader thread and read on the main thread, hence a concurrent map; keyed by
	 * file path.
	 */
	private final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<String, CacheEntry>();
	/**
	 * Holds one path per holder, so a recycled holder requested again replaces its earlier path.
	 */
	private final ConcurrentHashMap<FileListAdapter.FileViewHolder, String> pendingViews = new ConcurrentHashMap<FileListAdapter.FileViewHolder, String>();
	/**
	 * Handler(this) binds to the looper of the thread that builds this object; it handles messages
	 * 1 and 2.
	 */
	private final Handler handler = new Handler(this);
	private int thumbSize = 50;
	/**
	 * Only stop() writes it, so once set it stays set for this instance.
	 */
	private boolean stopped;
	/**
	 * Coalesces message 1, so only one dispatch request is queued at a time.
	 */
	private boolean scheduled;
	private LoadThread thread;
	public PhotoLoader(Context context, int limit) {
		this.limit = limit;
		this.context = context;
		
		final float density = this.context.getResources().getDisplayMetrics().density;
		// Converts 50 dp to pixels; for example, density 2.0 gives 100 px.
		thumbSize = (int)(thumbSize * density);
	}
	
	private int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	     // Raw height and width of image
	     final int height = options.outHeight;
	     final int width = options.outWidth;
	     // Example: a 4000x3000 image with a 100 px request halves to 2000x1500. The loop then
	     // steps 2, 4, 8, 16 and stops when 1500/32 falls below 100. An image already within the
	     // request keeps 1.
	     int inSampleSize = 1;

	     if (height > reqHeight || width > reqWidth) {
	          final int halfHeight = height / 2;
	          final int halfWidth = width / 2;

	          // Largest power of two that keeps both halved dimensions above the requested size
	          while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
	               inSampleSize *= 2;
	          }
	     }

	     return inSampleSize;
    }
	
	/**
	 * The first pass reads only the dimensions and the second decodes the subsampled bitmap. The
	 * entry is stored as STATE_END, without a bitmap when decoding fails or runs out of memory, so
	 * a failed image is not retried until the cache is cleared.
	 */
	private void loadImage(String path) {
		// When stopped, nothing is stored, so the entry keeps whatever state collectPending gave
		// it.
		if (!stopped) {
			CacheEntry entry = new CacheEntry();
			entry.state = CacheEntry.STATE_END;
			BitmapFactory.Options options;			
			try {				
				if(null != path) {
					options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, options);					
					options.inJustDecodeBounds = false;
					options.inSampleSize = calculateSampleSize(options, thumbSize, thumbSize);
					Bitmap bm = BitmapFactory.decodeFile(path, options);
					if (null != bm) {
						entry.bitmap = new SoftReference<Bitmap>(bm);
					}
				}
			} catch (OutOfMemoryError e) {				
			}
			// Replaces the claimed entry with a new STATE_END object.
			cache.put(path, entry);
		}
	}

	/**
	 * Claims each pending path whose entry is in STATE_NONE by moving it to STATE_LOADING. A path
	 * shared by two holders, or already loading or done, is queued only once. Paths with no entry
	 * are skipped, since bindView creates the entry before a holder is queued.
	 */
	private void collectPending(ArrayList<String> batch) {
        batch.clear();
        for (String path : pendingViews.values()) {
        	CacheEntry entry = cache.get(path);
        	if (entry != null && entry.state == CacheEntry.STATE_NONE) {
        		entry.state = CacheEntry.STATE_LOADING;
        		batch.add(path);
        	}
        }
    }
	
	private void loadAudio(String path) {
		if (!stopped) {
			CacheEntry entry = new CacheEntry();
			entry.state = CacheEntry.STATE_END;
			
			if (null != path) {
				// audio_meta
				String sel = "is_music=1 and _data='" + FileUtils2.escapeQuotes(path) + "'";
				Cursor cursor = context.getContentResolver().query(
						Media.EXTERNAL_CONTENT_URI, null, sel, null, null);
				if (null != cursor) {
					// If several rows match, the last one's fields win; each row sets a bitmap,
					// either the album art or the default drawable.
					while (cursor.moveToNext()) {
						entry.title = cursor.getString(cursor.getColumnIndexOrThrow(Media.TITLE));
                        // Milliseconds become whole seconds, clamped to at least 1: a 400 ms clip
                        // gives 0 and is then shown as 1 second.
                        long duration = cursor.getInt(cursor
                                .getColumnIndex(Media.DURATION)) / 1000;
                        if (duration <= 0) {
                            duration = 1L;
                        }
                        entry.durationText = context.getString(R.string.duration,
                        		MediaUtils.formatDuration(context, duration));
						entry.artist = cursor.getString(cursor.getColumnIndex(Media.ARTIST));
						long albumId = cursor.getLong(cursor.getColumnIndex(Media.ALBUM_ID));
						long id = cursor.getLong(cursor.getColumnIndex(Media._ID));
                        Bitmap bm = MediaUtils.getAlbumArt(context, id, albumId);
                        if (null == bm) {
                        	bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_defaul_album_art);
                        }
                        entry.bitmap = new SoftReference<Bitmap>(bm); 
                    }
					cursor.close();
				}
				
				// The retriever is a fallback used only when MediaStore gave no bitmap, and only
				// on API 10 and above.
				if (null == entry.bitmap) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
						MediaMetadataRetriever retriever = new MediaMetadataRetriever();
						try {
							retriever.setDataSource(path);
							String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
							String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
							// A missing duration makes parseLong throw. The catch below then keeps
							// whatever fields were already set, and the entry may be left without
							// a bitmap.
							long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
							if (duration <= 0) {
                            	duration = 1L;
                        	}
	                        entry.durationText = context.getString(R.string.duration,
	                        		MediaUtils.formatDuration(context, duration));
							entry.artist = artist;
							if(!TextUtils.isEmpty(title)) {
								entry.title = title;
							}
							byte art[] = retriever.getEmbeddedPicture();
							
							Bitmap bm = null;
	    					if (null != art) {
	    	        			bm = BitmapFactory.decodeByteArray(art, 0, art.length);
	    	        		}
	    	        		
	    	        		if (null == bm) {
	    	        			bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_defaul_album_art);
	    	        		}	    	        		
	    	        		entry.bitmap = new SoftReference<Bitmap>(bm); 
						} catch (Exception e) {
							Log.e("PhotoLoader", "e "+e);
						} finally {
			                try {
                                // Released in finally, so the retriever is freed whether
                                // extraction succeeded or failed.
                                retriever.release();
                            } catch (Exception ex) {
                            }
						}
					}
				}
			}
			// Stored as STATE_END even when nothing was found, so the path is not loaded again
			// until the cache is cleared or the entry is reset.
			cache.put(path, entry);			
		}
	}
	
	/**
	 * Returns true when the holder needs nothing more, either because it was bound or because the
	 * loaded entry has no bitmap. Returns false when it must wait for a load.
	 */
	private boolean bindView(FileListAdapter.FileViewHolder view, String path) {	
		CacheEntry entry = cache.get(path);
		if (null == entry) {
			entry = new CacheEntry();
			cache.put(path, entry);
		} else if (entry.state == CacheEntry.STATE_END) {
			if (null == entry.bitmap) {
				// A finished entry with no bitmap counts as done; the holder keeps its current
				// icon.
				return true;
			}			
			Bitmap bitmap = entry.bitmap.get();
			if(null != bitmap) {
				if(FileUtils2.isVideoPath(path)) {
					view.iconView.setImageBitmap(bitmap);	
					view.videoIcon.setVisibility(View.VISIBLE);
				} else {
					view.iconView.setImageBitmap(bitmap);
				}
				if (null != entry.durationText) {
					view.extraInfo3.setText(entry.durationText);
				}
				if(null != entry.artist) {
					view.extraInfo1.setText(entry.artist);
				}
				if(null != entry.title) {					
					String title = entry.title.toLowerCase();					
					// Occurrences are searched in the lowercased title. The index advances by one,
					// so overlapping matches each get a span: title "Aaa" with highlight "aa"
					// colours [0,2) and [1,3).
					if(TextUtils.isEmpty(view.highlightText) || title.indexOf(view.highlightText) == -1) {
						view.nameView.setText(entry.title);
					} else {
						SpannableStringBuilder sb = new SpannableStringBuilder(entry.title);
						int index = 0;
						while((index = title.indexOf(view.highlightText, index)) != -1) {
							ForegroundColorSpan fcs =  new ForegroundColorSpan(Color.GREEN);
							sb.setSpan(fcs, index, index + view.highlightText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
							index = index + 1 ;
						}
						view.nameView.setText(sb);						
						
						return true;						
					}
				}				
				
				return true;			
			} else {
				// The soft reference was cleared by the garbage collector, so the entry falls
				// through to a reload.
				entry.bitmap = null;
			}
		}
		
		// Reaching here leaves the entry in STATE_NONE, whether it is new, reclaimed or still
		// loading, so the next collectPending pass can claim it.
		entry.state = CacheEntry.STATE_NONE;
		return false;
	}
	
	private void loadVideo(String path) {
		if (!stopped) {
			// Takes title and duration from the MediaStore video row with this exact _data. The
			// thumbnail comes from the Thumbnails table by video_id. The retriever is the fallback
			// when no bitmap resulted.
			CacheEntry entry = new CacheEntry();
			entry.state = CacheEntry.STATE_END;
			
			if (null != path) {
				// video_meta
				ContentResolver cr = context.getContentResolver();
				String sel = "_data='" + FileUtils2.escapeQuotes(path) + "'";
				Cursor cursor = cr.query(
						Video.Media.EXTERNAL_CONTENT_URI, null, sel, null, null);
				if (null != cursor) {
					if (cursor.moveToFirst()) {
						entry.title = cursor.getString(cursor.getColumnIndexOrThrow(Video.Media.TITLE));
                        
                        long duration = cursor.getInt(cursor
                                .getColumnIndex(Media.DURATION)) / 1000;
                        if (duration <= 0) {
                            duration = 1L;
                        }
                        entry.durationText = context.getString(R.string.duration,
                        		MediaUtils.formatDuration(context, duration));
						
						
					    int videoId = cursor.getInt(cursor.getColumnIndexOrThrow(Video.Media._ID));
						
						Cursor thumbCursor = cr.query(
								Video.Thumbnails.EXTERNAL_CONTENT_URI, null, "video_id=" + videoId, null, null);
						
						if (null != thumbCursor) {
							if (thumbCursor.moveToFirst()) {
		                        String filePath = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(Video.Thumbnails.DATA));
		                        if (!TextUtils.isEmpty(filePath)) {
		                        	try {
										BitmapFactory.Options opt = new BitmapFactory.Options();
					                    opt.inJustDecodeBounds = false;
					                    // Decodes at a quarter of each dimension; for example,
					                    // 512x384 becomes 128x96.
					                    opt.inSampleSize = 4;
					                    Bitmap bitmap = BitmapFactory.decodeFile(filePath, opt);
					                    if (null != bitmap) {
					                    	// copy returns a new mutable ARGB_8888 bitmap, and
					                    	// only that copy is kept in the entry.
					                    	bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
					                    	entry.bitmap = new SoftReference<Bitmap>(bitmap);					                    	
					                    }
									} catch (Exception e) {
									}
		                        }
							}
							
							thumbCursor.close();
						}
					}
					cursor.close();
				}
				
				if (null == entry.bitmap) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
						MediaMetadataRetriever retriever = new MediaMetadataRetriever();
						try {
							retriever.setDataSource(path);
							String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
							String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
							long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
							if (duration <= 0) {
								duration = 1L;
							}
		                	entry.durationText = context.getString(R.string.duration,
		                			MediaUtils.formatDuration(context, duration));
							entry.artist = artist;
							if(!TextUtils.isEmpty(title)) {
								entry.title = title;
							}
							// Takes a frame the retriever picks itself, since no time is given.
							Bitmap bm = retriever.getFrameAtTime();							
					
							if (null != bm) {
								entry.bitmap = new SoftReference<Bitmap>(bm);
							}
						} catch (Exception e) {
							Log.e("PhotoLoader", "e " + e);
						} finally {
			                try {
                                retriever.release();
                            } catch (Exception ex) {
                            }
						}
					}
				}
			}
			cache.put(path, entry);			
		}
	}
	/**
	 * Runs the loading work off the main thread. Its handler is created on the first requestLoad,
	 * once start() has run, because getLooper() waits for the thread's looper.
	 */
	private class LoadThread extends HandlerThread implements Handler.Callback {		
		private final ArrayList<String> pending = new ArrayList<String>();

		private final ContentResolver resolver;		
		private Handler handler;

		public LoadThread(ContentResolver contentResolver) {
			super("PhotoLoader");
			resolver = contentResolver;			
		}
		
		public void requestLoad() {
			if (null == handler) {
				handler = new Handler(getLooper(), this);
			}

			// Each request queues another message 0. Every one runs a full pass over whatever
			// STATE_NONE entries exist at that moment.
			handler.sendEmptyMessage(0);
		}
		
        public boolean handleMessage(Message msg) {
			processPending();
			
			// Posted after every pass, even an empty one, so the main thread rebinds the waiting
			// holders.
			PhotoLoader.this.handler.sendEmptyMessage(2);
			
			return true;
        }
        
		private void processPending() {
			collectPending(pending);
			
			int loadCount = pending.size();
			for (int i = 0; i < loadCount; i++) {
				// "apk" is checked first, then image and audio; every other path, including
				// unknown types, goes to loadVideo.
				if(FileUtils2.getExtension(pending.get(i)).equalsIgnoreCase("apk")){
					loadApk(pending.get(i));
				} else if (FileUtils2.isImagePath(pending.get(i))) {					
					loadImage(pending.get(i));
				} else if (FileUtils2.isAudioPath(pending.get(i))) {
					loadAudio(pending.get(i));
				} else {
					loadVideo(pending.get(i));
				}				
			}
			
			pending.clear();
		}
	}
	
	/**
	 * State moves from NONE to LOADING in collectPending. It reaches END when a loader stores a
	 * fresh entry, and bindView sets it back to NONE. For APKs, artist holds the version name and
	 * durationText holds the install status text.
	 */
	private static class CacheEntry {
		public static final int STATE_NONE = 0;
		public static final int STATE_LOADING = 1;
		public static final int STATE_END = 2;
		
		int state;
		SoftReference<Bitmap> bitmap;
		String title;
        String artist;		
		String durationText;
		
		boolean installed;
	}
	
	/**
	 * Title, version and status are filled only when the APK yields an icon; otherwise the entry
	 * ends with no bitmap.
	 */
	private void loadApk(String path){
		if (!stopped) {
			CacheEntry entry = new CacheEntry();
			entry.state = CacheEntry.STATE_END;
			if(null != path){
				FileUtils2.AppInfo info = FileUtils2.getApkInfo(context, path);				
				if(null != info){
					if(null != info.icon) {
						Bitmap bitmap = FileUtils2.toBitmap(info.icon);
						entry.bitmap = new SoftReference<Bitmap>(bitmap);
										
						entry.title = info.label;
							if(info.versionName != null) {
								entry.artist = info.versionName;
							}
							
							FileUtils2.AppInfo pkInfo = FileUtils2.getInstalledAppInfo(context, info.packageName);
							if (pkInfo != null) {
								entry.installed = true;
								// Compares this APK's versionCode with the installed package's:
								// equal picks install_apk, lower picks higher_verison_install_apk
								// with the installed versionName, and higher picks upgate_apk. A
								// package that is not installed gets uninstall_apk.
								if (info.versionCode == pkInfo.versionCode) {
									entry.durationText = context.getString(R.string.install_apk);
								} else if (info.versionCode < pkInfo.versionCode) {
									entry.durationText = context.getString(R.string.higher_verison_install_apk, pkInfo.versionName);
								} else {
									entry.durationText = context.getString(R.string.upgate_apk);
								}
							} else {
								entry.installed = false;
								entry.durationText = context.getString(R.string.uninstall_apk);
							}			
		            }
				}
				
			}
			cache.put(path, entry);			
		}
	}
	/**
	 * Runs on the main thread for message 2. The iterator of a ConcurrentHashMap key set supports
	 * remove during the walk. Holders still unbound start another round of message 1, a load and
	 * message 2, until every holder binds.
	 */
	private void dispatchPending() {
        Iterator<FileListAdapter.FileViewHolder> iterator = pendingViews.keySet().iterator();
        while (iterator.hasNext()) {
        	FileListAdapter.FileViewHolder view = iterator.next();
			if (bindView(view, pendingViews.get(view))) {
				iterator.remove();
			}
		}
        if (!pendingViews.isEmpty()) {
        	scheduleDispatch();
        }
    }
	
	public void shutdown() {
		stop();
		
		if (null != thread) {
			// quit() drops any queued load messages and ends the loader's looper; a later message
			// 1 would not recreate it, because stopped is set.
			thread.quit();
			thread = null;
		}
		
		pendingViews.clear();
		cache.clear();
	}
	
	/**
	 * A bound holder is removed from pendingViews so that a stale pending path cannot later
	 * overwrite it when dispatchPending binds it.
	 */
	public void request(FileListAdapter.FileViewHolder view, String path) {
		if(path == null){
			pendingViews.remove(view);
		} else if (bindView(view, path)) {
			pendingViews.remove(view);
		} else {
			pendingViews.put(view, path);
				if (!stopped) {
					scheduleDispatch();
				}
		}
	}
	
	/**
	 * Unlike shutdown(), this keeps the loader thread and the stopped flag, so the next requests
	 * reload everything from scratch.
	 */
	public void clearAll(){
		pendingViews.clear();
		cache.clear();
	}
	
	private void scheduleDispatch() {
		if (!scheduled) {
			// Reset when message 1 is handled, so calls made before then send only one message.
			scheduled = true;
			handler.sendEmptyMessage(1);
		}
	}
	
	public void stop() {
        stopped = true;
    }

	/**
	 * Message 1 starts the loader thread if needed and requests a pass, and message 2 rebinds the
	 * waiting holders. Neither acts after stop(), and any other message is reported as unhandled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = true;
        switch (msg.what) {
            case 1: {
                scheduled = false;
                if (!stopped) {
                	if (null == thread) {
                        thread = new LoadThread(context.getContentResolver());
                        thread.start();
                    }
                	thread.requestLoad();
                }
                break;
            }				

            case 2: {
                if (!stopped) {
                    dispatchPending();
                }
                break;
            }

            default:
                handled = false;
        }
        return handled;
	}
}
