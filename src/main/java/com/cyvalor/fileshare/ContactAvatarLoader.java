/*
 * Loads contact photos off the main thread and shows them in ImageViews, caching each decoded
 * bitmap by contact id behind a soft reference. display either shows a cached result at once or
 * records the view as pending and schedules a load. The main-thread handler then starts or reuses
 * one HandlerThread, which picks up wanted keys, decodes each photo into the cache and posts
 * message 2 back. On that message the main thread retries every pending view against the cache and
 * schedules another round if any remain. Entry state 0 means a load is wanted, 1 means the worker
 * has taken it, and 2 means the load finished, with or without a bitmap.
 */
package com.cyvalor.fileshare;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

/**
 * Contact avatar loader
 */
public class ContactAvatarLoader implements Handler.Callback {

	/**
	 * Per-id cache record; bitmap stays null when no photo stream was found or decoding ran out of
	 * memory.
	 */
	private static class CacheEntry {
		SoftReference<Bitmap> bitmap;
		int state;
	}

	private AvatarLoaderThread loader;
	private final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<String, CacheEntry>();
	/**
	 * Each view maps to the id it should show last, so putting a recycled view again replaces its
	 * earlier id.
	 */
	private final ConcurrentHashMap<ImageView, String> pendingViews = new ConcurrentHashMap<ImageView, String>();
	private final Handler handler = new Handler(this);
	private final int avatarSize;
	private final Context context;
	private boolean paused;
	/**
	 * Set while message 1 is queued so that repeated display calls post it only once; cleared when
	 * it is handled.
	 */
	private boolean loadScheduled;

	private class AvatarLoaderThread extends HandlerThread implements Handler.Callback {
		private final ArrayList<String> pendingKeys = new ArrayList<String>();
		private final ContentResolver resolver;
		private Handler workerHandler;

		public AvatarLoaderThread(ContentResolver resolver) {
			super("ContactAvarLoader");
			this.resolver = resolver;
		}

		/**
		 * Runs on the worker thread; the key list is reused between rounds and emptied after each
		 * one.
		 */
		private void loadPending() {
			collectPending(pendingKeys);
			int count = pendingKeys.size();
			for (int i = 0; i < count; i++) {
				loadAvatar(resolver, pendingKeys.get(i));
			}
			pendingKeys.clear();
		}

		public void requestLoad() {
			if (workerHandler == null) {
				// Created lazily on the first request, after start, because getLooper waits for
				// the thread's looper.
				workerHandler = new Handler(getLooper(), this);
			}
			workerHandler.sendEmptyMessage(0);
		}

		public boolean handleMessage(Message msg) {
			loadPending();
			handler.sendEmptyMessage(2);
			return true;
		}

	}

	public ContactAvatarLoader(Context context, int size) {
		this.avatarSize = size;
		this.context = context;
	}
	
	private void loadAvatar(ContentResolver resolver, String key) {
		if (paused) {
			return;
		}
		CacheEntry entry = new CacheEntry();
		// Marked done before decoding so that a missing photo or an OutOfMemoryError still leaves
		// a finished entry with a null bitmap, which showCachedIfPresent treats as nothing to show
		// rather than reloading.
		entry.state = 2;
		if (key != null) {
			// The key must be a decimal contact id, or Long.parseLong throws.
			long contactId = Long.parseLong(key);
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			InputStream input = null;
			try {
				input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri);
				 Log.d("TAG","input "+input);
				if (input != null) {
					Bitmap bitmap = BitmapFactory.decodeStream(input);
					entry.bitmap = new SoftReference<Bitmap>(bitmap);
				}
			} catch (OutOfMemoryError e) {
			} finally {
				IOUtils.closeQuietly(input);
			}
		}
		cache.put(key, entry);
	}

	private void collectPending(ArrayList<String> keys) {
		keys.clear();
		for (String key : pendingViews.values()) {
			CacheEntry entry = cache.get(key);
			// Only state 0 entries are taken, so several views waiting on one id cause a single
			// load.
			if (entry != null && entry.state == 0) {
				entry.state = 1;
				keys.add(key);
			}
		}
	}

	private void scheduleLoad() {
		if (!loadScheduled) {
			loadScheduled = true;
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Returns true when no load is needed: a bitmap was shown, or a finished load found no photo.
	 * Otherwise it makes sure an entry exists and sets it to 0 so the worker picks it up; a soft
	 * reference that was cleared also falls back to 0 and reloads.
	 */
	private boolean showCachedIfPresent(ImageView image, String key) {
		CacheEntry entry = cache.get(key);
		if (entry == null) {
			entry = new CacheEntry();
			cache.put(key, entry);
		} else if (entry.state == 2) {
			if (entry.bitmap == null) {
				return true;
			}
			Bitmap cached = entry.bitmap.get();
			if (cached != null) {
				image.setImageBitmap(cached);
				return true;
			}
			entry.bitmap = null;
		}
		entry.state = 0;
		return false;
	}

	private void dispatchPending() {
		// An explicit iterator allows removing views during the loop; displayed views leave the
		// pending map.
		for (Iterator<ImageView> iterator = pendingViews.keySet().iterator(); iterator.hasNext();) {
			ImageView image = iterator.next();
			String contactId = pendingViews.get(image);
			if (showCachedIfPresent(image, contactId)) {
				iterator.remove();
			}
		}
		if (!pendingViews.isEmpty()) {
			scheduleLoad();
		}
	}

	/**
	 * Stops loading and quits the worker thread, which otherwise outlives its adapter.
	 */
	public void shutdown() {
		paused = true;
		if (loader != null) {
			loader.quit();
			loader = null;
		}
	}

	public void clearAll() {
		pendingViews.clear();
		cache.clear();
	}

	public void display(ImageView image, String contactId) {
		if (contactId == null) {
			pendingViews.remove(image);
		} else if (showCachedIfPresent(image, contactId)) {
			pendingViews.remove(image);
		} else {
			pendingViews.put(image, contactId);
			if (!paused) {
				scheduleLoad();
			}
		}
	}

	public boolean handleMessage(Message msg) {
		boolean handled = true;
		// Message 1 starts the worker thread if needed and asks it to load; message 2 comes from
		// the worker after a round.
		switch (msg.what) {
		case 1:
			loadScheduled = false;
			if (!paused) {
				if (loader == null) {
					loader = new AvatarLoaderThread(context.getContentResolver());
					loader.start();
				}
				loader.requestLoad();
			}
			break;
		case 2:
			if (!paused) {
				dispatchPending();
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

}
