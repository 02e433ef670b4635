/*
 * Searches a directory tree in parallel, starting one thread per subdirectory, and collects the
 * files a filter accepts into one list that all walkers share, with each add synchronized on that
 * list. An AtomicInteger counts walkers that are started but not finished. The calling thread
 * polls every 50 ms and returns a copy of the list once the count reads zero on three polls in a
 * row, or as soon as cancel() sets the shared flag. Folders named in AppStore, taken relative to
 * the external storage root, are skipped.
 */
package com.cyvalor.fileshare;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FileSearcher {
	/**
	 * Volatile so that every walker thread and the polling thread see a cancel. Only cancel()
	 * writes it, so once an instance is cancelled, each later search on it also stops at its first
	 * poll.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Walks one directory and shares the result list, counter, filter and exclusion list with
	 * every other walker of the same search.
	 */
	public class SearchTask implements Runnable {
		private List<File> results;
		private File directory;		
		private AtomicInteger activeCount;
		private FilenameFilter filter;
		private List<String> excludedPaths;

		public SearchTask(List<File> results, AtomicInteger activeCount,
				File directory, List<String> excludedPaths, FilenameFilter filter) {
			super();
			this.results = results;
			this.activeCount = activeCount;
			this.directory = directory;
			this.filter = filter;
			this.excludedPaths = excludedPaths;
		}
		
		private boolean isExcluded(File file) {
		    if (excludedPaths == null) return false;
		    if (file == null) return false;
		    
		    String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
		    for (int i = 0; i < excludedPaths.size(); i++) {
		        String excluded = excludedPaths.get(i);
		        // Exact path match only: with root /sdcard and name "Foo", only /sdcard/Foo is
		        // skipped, not /sdcard/Foo2 or /sdcard/x/Foo.
		        if (file.getAbsolutePath().equals(sd + "/" + excluded)) {
		            return true;
		        }
		    }
		    
		    return false;
		}

		@Override
		public void run() {
			// listFiles gives null for an unreadable path or a non-directory; the walker then just
			// decrements the counter.
			File[] files = directory.listFiles();
			if (files != null) {
				int length = files.length;
				for (int i = 0; i < length; i++) {
					// Stops this walker from scanning more entries or starting children; children
					// already started check the flag themselves.
					if (cancelled)
						break;
					if (files[i].isDirectory()) {
					    if (!isExcluded(files[i])) {
					        Runnable task = new SearchTask(results, activeCount,
	                                        files[i], excludedPaths, filter);
	                        // Counted before it starts, so the count never reads zero while a
	                        // walker is still to run.
	                        activeCount.getAndIncrement();
	                        new Thread(task).start();
					    }
					} else {
						if (filter.accept(files[i].getParentFile(), files[i].getName())) {
							synchronized (results) {
								results.add(files[i]);
							}
						}
					}
				}
			}

			// Runs on every path, including a null listing, so it balances the increment made by
			// whoever started this walker.
			activeCount.getAndDecrement();
		}

	}

	public List<File> findApks(final Context context, File directory, final String keyword) {
		ArrayList<File> results = new ArrayList<File>();
		AtomicInteger activeCount = new AtomicInteger(0);
		
		AppStore store = new AppStore(context);
		store.open();
		// Exclusions are read here and the store is closed before any walker starts; findApks
		// always applies them.
		List<String> excludedPaths = store.listNames();
		store.close();
		
		Runnable task = new SearchTask(results, activeCount, directory, excludedPaths,
				new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						// Accepts only names ending in ".apk" in any case whose label contains the
						// keyword, compared case-insensitively; a null label rejects the file.
						if (filename.toLowerCase().endsWith(".apk")) {
						    String label = FileUtils2.getApkLabel(context, dir.getAbsolutePath() + "/" + filename);
						    if (label != null && label.toLowerCase().indexOf(keyword.toLowerCase()) != -1) {
						        return true;
						    }
						}
						return false;
					}
		});
		// The root walker is counted the same way as every child walker.
		activeCount.getAndIncrement();
		new Thread(task).start();

		// Any nonzero read resets the streak. For example, reads of 2, 0, 0, 1, 0, 0, 0 end the
		// loop on the seventh poll, about 350 ms after the start.
		int timesWaited = 0;
		while (true) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Log.e("QucikFileSearch", "e " + e);
			}
			if (cancelled) {
				break;
			}
			if (activeCount.get() == 0) {
				timesWaited++;
				if (timesWaited == 3) {
					break;
				}
			} else {
				timesWaited = 0;
			}
		}

		// A copy, since walkers may still add to the list after a cancel.
		synchronized (results) {
			return new ArrayList<File>(results);
		}
	}
	
	/**
	 * When exceptAppFolder is false, the exclusion list stays null and isExcluded passes every
	 * folder.
	 */
	public List<File> findFiles(final Context context, File directory, final String keyword, 
			final List<String> types, boolean exceptAppFolder) {
		ArrayList<File> results = new ArrayList<File>();
		AtomicInteger activeCount = new AtomicInteger(0);
		
		List<String> excludedPaths = null;
		if (exceptAppFolder) {
		    AppStore store = new AppStore(context);
            store.open();
            excludedPaths = store.listNames();
            store.close();
		}
		
		Runnable task = new SearchTask(results, activeCount, directory, excludedPaths,
				new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						// Types are tried in order. A file that falls in the "image", "video" or
						// "audio" category is decided at that type by the keyword alone, and no
						// later type is tried. Any other type string is a suffix that must match
						// along with the keyword, and a miss moves on to the next type.
						if (keyword != null && types != null) {
							for (int i = 0; i < types.size(); i++) {
								if (types.get(i).equals("image")) {
									if (FileUtils2.isImagePath(filename.toLowerCase())) {
										if (filename.toLowerCase().indexOf(keyword.toLowerCase()) != -1) {
											return true;
										} else {
											return false;
										}
									}
								} else if (types.get(i).equals("video")) {
									if (FileUtils2.isVideoPath(filename.toLowerCase())) {
										if (filename.toLowerCase().indexOf(keyword.toLowerCase()) != -1) {
											return true;
										} else {
											return false;
										}
									}
								}else if (types.get(i).equals("audio")) {
									if (FileUtils2.isAudioPath(filename.toLowerCase())) {
										if (filename.toLowerCase().indexOf(keyword.toLowerCase()) != -1) {
											return true;
										} else {
											return false;
										}
									}
								} else if (filename.toLowerCase().endsWith(types.get(i).toLowerCase()) 
										&& filename.toLowerCase().indexOf(keyword.toLowerCase()) != -1) {
									return true;
								}
							}
							return false;
						} else if (keyword != null) {
							if (filename.toLowerCase().indexOf(keyword.toLowerCase()) != -1) {
								return true;
							} else {
								return false;
							}
						} else if (types != null) {
							for (int i = 0; i < types.size(); i++) {
								if (types.get(i).equals("image")) {
									if (FileUtils2.isImagePath(filename.toLowerCase())) {
										return true;
									}									
								}else if (types.get(i).equals("video")) {
									if (FileUtils2.isVideoPath(filename.toLowerCase())) {
										return true;
									}									
								}else if (types.get(i).equals("audio")) {
									if (FileUtils2.isAudioPath(filename.toLowerCase())) {
										return true;
									}									
								} else if (filename.toLowerCase().endsWith(types.get(i).toLowerCase())) {
									return true;
								}
							}
							return false;
						}
						// With neither a keyword nor types, every file is accepted.
						return true;
					}
				});
		activeCount.getAndIncrement();
		new Thread(task).start();

		int timesWaited = 0;
		while (true) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Log.e("QucikFileSearch", "e " + e);
			}
			if (cancelled) {
				break;
			}
			if (activeCount.get() == 0) {
				timesWaited++;
				if (timesWaited == 3) {
					break;
				}
			} else {
				timesWaited = 0;
			}
		}

		// A copy, since walkers may still add to the list after a cancel.
		synchronized (results) {
			return new ArrayList<File>(results);
		}
	}

	/**
	 * Affects every search on this instance, both the polling loop and all walkers, and is never
	 * undone.
	 */
	public void cancel() {
		cancelled = true;
	}
}
