/*
 * Keeps one audio cache map in memory and hands the slow work to other services: loading and
 * saving the map go to AudioCacheLoader and AudioCacheSaver, and file downloads go to
 * FileDownloader. Results come back as broadcasts to three inner receivers that onCreate registers
 * and onDestroy unregisters. Switching to another cache file happens in two steps: the current map
 * is saved, and the saver receiver then loads the pending file. Each status change in the map is
 * sent out as a STATUS_CHANGE broadcast and also passed to one optional listener.
 */
package com.privinor.kidssong;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.privinor.kidssong.CacheItem.CacheState;
import com.privinor.kidssong.DeleteFileTask.DeleteFileCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that holds the audio cache map. The cache is loaded and saved through the
 * AudioCacheLoader and AudioCacheSaver services, and files are fetched through the
 * FileDownloader service. Progress and results are sent out as broadcasts.
 */
public class AudioCacheService extends Service implements AudioCache {
	/**
	 * Each receiver is created and registered once in onCreate, and unregistered and set back to
	 * null in onDestroy.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Holds an AudioCacheMap at every point where it is set here, which the cast in saveCache
	 * relies on. It is null only after onDestroy, and the AudioCache methods below then return
	 * defaults.
	 */
	private AudioCache cache = new AudioCacheMap();
	/**
	 * Name of the file the in-memory map was loaded from. It stays empty until the first LOADED
	 * result. requestFile compares new names against it, and onDestroy saves to it.
	 */
	private String cachedFileName = "";
	/**
	 * File to load once the running save has finished. It is cleared when that load starts or when
	 * a load for the same name arrives.
	 */
	private String pendingFileName = "";
	/**
	 * loadingFileName is checked against the FILENAME extra of loader results, so results for any
	 * other file are ignored. loadCache also uses it to avoid starting the same load twice.
	 */
	private boolean loading;
	private String loadingFileName;
	/**
	 * Works the same way as the loading pair, but for saver results and saveCache.
	 */
	private boolean saving;
	private String savingFileName;
	
	private final Handler handler = new Handler();
	/**
	 * Single outside listener. The map's own listener forwards each status change to it after
	 * broadcasting.
	 */
	private CacheChangeListener listener;
	
	
	/**
	 * Handles the results of AudioCacheLoader. Every outcome for the file being loaded clears the
	 * loading marks. Only LOADED replaces the map and cachedFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.privinor.kidssong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.privinor.kidssong.extra.FILENAME");
				// A late result for a file that is no longer being loaded is ignored, so it cannot
				// replace a newer map.
				if ((filename != null) && filename.equals(loadingFileName)) {
					cachedFileName = filename;
					// The whole map is swapped for the one sent back. The new map has no
					// forwarding listener yet, so one must be attached below, or status broadcasts
					// would stop.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.privinor.kidssong.extra.AUDIO_CACHE");
					// Clears a matching pending name, so a later save result does not load this
					// file a second time.
					if (filename.equals(pendingFileName)) pendingFileName = "";
					
					// Same forwarding as in onCreate: a STATUS_CHANGE broadcast, then the outside
					// listener if one is set.
					cache.setListener(new CacheChangeListener() {
						@Override
						public final void onStatusChanged(String uri, CacheState newState) {
							broadcastStatus(uri, newState);
							if (listener != null) listener.onStatusChanged(uri, newState);
						}						
					});
					
					broadcastLoaded(filename);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.privinor.kidssong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.privinor.kidssong.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.privinor.kidssong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.privinor.kidssong.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}		
	}

	/**
	 * Handles the results of AudioCacheSaver. All three outcomes end the save and then load any
	 * pending file, so a switch of file still goes ahead after a failed or cancelled save.
	 * Example: with "a.dat" active, requestFile("b.dat") saves "a.dat"; SAVED for "a.dat" then
	 * calls loadCache("b.dat").
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.privinor.kidssong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.privinor.kidssong.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFileName)) {
					broadcastSaved(filename);
					saving = false;
					savingFileName = "";
					if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
						// The saving marks are cleared before this call. loadCache already clears
						// a matching pending name, and the assignment after it clears the name
						// even when loadCache skipped.
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.privinor.kidssong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.privinor.kidssong.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					saving = false;
					savingFileName = "";
					if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.privinor.kidssong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.privinor.kidssong.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles FileDownloader events. Events are applied only to URIs that are already in the map,
	 * and others are ignored. DOWNLOADING is tested in its own if, but since each intent has one
	 * action, at most one branch runs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.privinor.kidssong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
		    	String fromUri = intent.getStringExtra("com.privinor.kidssong.extra.FROM_URI");
		    	if ((fromUri!=null) && (fromUri.length()>0) && cache.containsItem(fromUri)) {
		    		String toPath = intent.getStringExtra("com.privinor.kidssong.extra.TO_PATH");
		    		// Setting the status reaches the map's listener, which sends STATUS_CHANGE. A
		    		// DOWNLOADING broadcast with the target path follows.
		    		cache.setStatus(fromUri, CacheState.DOWNLOADING);
		    		broadcastDownloading(fromUri, toPath);
		    	}
			}
			if ("com.privinor.kidssong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
		    	String fromUri = intent.getStringExtra("com.privinor.kidssong.extra.FROM_URI");
		    	if ((fromUri!=null) && (fromUri.length()>0) && cache.containsItem(fromUri)) {
		    		String toPath = intent.getStringExtra("com.privinor.kidssong.extra.TO_PATH");
		    		// The item is marked completed and then set to DOWNLOADED. AUTOPLAY is passed
		    		// on to the DOWNLOADED broadcast and defaults to false.
		    		cache.setCompleted(fromUri, true);
		    		cache.setStatus(fromUri, CacheState.DOWNLOADED);
		    		boolean autoPlay = intent.getBooleanExtra("com.privinor.kidssong.extra.AUTOPLAY", false);
		    		broadcastDownloaded(fromUri, toPath, autoPlay);
		    	}
			} else if ("com.privinor.kidssong.FileDownloader.broadcast.CANCELLED".equals(action)) {
		    	String fromUri = intent.getStringExtra("com.privinor.kidssong.extra.FROM_URI");
		    	if ((fromUri!=null) && (fromUri.length()>0) && cache.containsItem(fromUri)) {
		    		// A cancel only changes the status. Any broadcast comes from the map's
		    		// listener.
		    		cache.setStatus(fromUri, CacheState.CANCELLED);
		    	}
			} else if ("com.privinor.kidssong.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.privinor.kidssong.extra.FROM_URI");
		    	if ((fromUri!=null) && (fromUri.length()>0) && cache.containsItem(fromUri)) {
		    		cache.setStatus(fromUri, CacheState.ERROR);
		    		// A non-empty message goes out as an ERROR broadcast for this URI; otherwise
		    		// the generic error with an empty FILE is sent.
		    		String errorMessage = intent.getStringExtra("com.privinor.kidssong.extra.ERROR_MESSAGE");
		    		if ((errorMessage!=null) && (errorMessage.length()>0)) {
		    			// The message is passed on in the FILE extra
		    			Intent broadcast = new Intent();
		    			broadcast.setAction("com.privinor.kidssong.AudioCache.broadcast.ERROR");
		    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    			broadcast.putExtra("com.privinor.kidssong.extra.FILE", errorMessage);
		    			sendBroadcast(broadcast);
		    		} else {
		    			broadcastError();
		    		}
		    	}
			}
		}		
	}
	
	
	/**
	 * Switch to the given cache file. If no cache is active yet it is loaded directly; otherwise
	 * the current cache is saved first and the requested one is loaded once saving has finished.
	 */
	public final void requestFile(String fileName) {
		// An empty name does nothing.
		if (fileName.length() > 0) {
			if ((cachedFileName == null) || (cachedFileName.length() == 0)) {
				// No cache is yet active, so load it
				loadCache(fileName);
			} else {
				// Asking again for the active file clears any pending switch. Example: with "a"
				// active, requestFile("b") and then requestFile("a") before the save ends means
				// the save result loads nothing.
				if (!fileName.equals(cachedFileName)) {
					// Setup to load the file after the current cache has been saved
					pendingFileName =  fileName;
					saveCache(cachedFileName);
				} else {
					pendingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Starts AudioCacheLoader for the file. It skips empty names, calls made after onDestroy
	 * (cache is null), and a file whose load is already running. The result comes back through
	 * AudioCacheLoaderReceiver.
	 */
	final void loadCache(String filename) {
		if ((filename != null) && (filename.length() > 0) && (cache != null)
				&& (!filename.equals(loadingFileName))) {
			// Load the cache through the AudioCacheLoader service
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.privinor.kidssong.extra.FILENAME", filename);
			loading = true;
			loadingFileName = filename;
			startService(loadIntent);
			
			// Clearing a matching pending name here stops the saver receiver from starting this
			// load again.
			if (filename.equals(pendingFileName)) pendingFileName = "";
		}
	}
	
	/**
	 * Starts AudioCacheSaver with the current map and the file name. Calls for an empty name,
	 * after onDestroy, or for the file already being saved do nothing. The result comes back
	 * through AudioCacheSaverReceiver.
	 */
	private void saveCache(String filename) {
		if ((filename != null) && (filename.length() > 0) && (cache != null)
				&& (!filename.equals(savingFileName))) {
			// Save the cache through the AudioCacheSaver service
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			saveIntent.putExtra("com.privinor.kidssong.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			saveIntent.putExtra("com.privinor.kidssong.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			startService(saveIntent);
		}
	}
	
	@Override
	public void onCreate() {
		// Makes sure the listener below is attached to a real map rather than nothing or the EMPTY
		// placeholder.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
			// Replace a missing or placeholder cache
			cache = new AudioCacheMap();
		}
		// Each status change in the map becomes a STATUS_CHANGE broadcast, then a call to the
		// outside listener if one is set.
		cache.setListener(new CacheChangeListener() {
			@Override
			public final void onStatusChanged(String uri, CacheState newState) {
				broadcastStatus(uri, newState);
				if (listener != null) listener.onStatusChanged(uri, newState);
			}
			
		});
		
		// Receive notifications of download progress, completions, cancels and errors from the File Downloader service
		if (downloaderReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("com.privinor.kidssong.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.privinor.kidssong.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.privinor.kidssong.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.privinor.kidssong.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, downloadFilter);
		}

		// Receive notifications of saves, cancels, and errors from the Audio Cache Saver service
		if (saverReceiver == null) { 
			IntentFilter saverFilter = new IntentFilter("com.privinor.kidssong.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.privinor.kidssong.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.privinor.kidssong.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);
				// Registration starts with no save running, so the first saveCache call is not
				// skipped by the same-name check.
				saving = false;
				savingFileName = "";
			}
		}
		
		// Receive notifications of loads, cancels, and errors from the Audio Cache Loader service
		if (loaderReceiver == null) { 
			IntentFilter loaderFilter = new IntentFilter("com.privinor.kidssong.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.privinor.kidssong.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.privinor.kidssong.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				// Likewise, registration starts with no load running.
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	/**
	 * From API 33 (TIRAMISU), receivers are registered as not exported, so broadcasts from other
	 * apps do not reach them. Older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent action. START and SET_ITEM only make sure the service is
		// running.
		String action = intent.getAction();
		if (action.equals("com.privinor.kidssong.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("com.privinor.kidssong.AudioCache.action.SAVE_CACHE")) { 
			String filename = intent.getStringExtra("com.privinor.kidssong.extra.FILENAME");
			if ((filename==null) || (filename.length()==0)) {
				// A missing or empty name falls back to the default cache file. LOAD_CACHE below
				// does the same.
				filename = "com.privinor.kidssong_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("com.privinor.kidssong.AudioCache.action.LOAD_CACHE")) { 
			String filename = intent.getStringExtra("com.privinor.kidssong.extra.FILENAME");
			if ((filename==null) || (filename.length()==0)) {
				filename = "com.privinor.kidssong_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("com.privinor.kidssong.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.privinor.kidssong.AudioCache.action.DOWNLOAD")) {
			// Queue up file to download 
			String uri = intent.getStringExtra("com.privinor.kidssong.extra.FROM_URI");
			// OVERWRITE and AUTOPLAY default to false when the extras are absent.
			boolean overwrite = intent.getBooleanExtra("com.privinor.kidssong.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.privinor.kidssong.extra.AUTOPLAY", false);
			startDownload(uri, overwrite, autoPlay);
		} else if (action.equals("com.privinor.kidssong.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.privinor.kidssong.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		// START_NOT_STICKY: if the system kills the service, it is not restarted until another
		// start request arrives.
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true means onRebind is called when clients bind again later.
		return true;
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so the result of the save below is not handled by this
		// instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// Must run before cache is set to null, because saveCache does nothing when cache is null.
		// With no file loaded, cachedFileName is empty and nothing is saved.
		saveCache(cachedFileName);
		
		if (cache != null) cache.setListener(null); 
		// From here on, the AudioCache methods below return their defaults and their setters do
		// nothing.
		cache = null;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returns a ServiceBinder built around this instance.
		return new ServiceBinder<>(this);
	}	
	
	/*
	 * AudioCache interface, backed by the cache
	 */
	@Override
	public final CacheItem getItem(String uri) {
		// Each read below passes to the map, or returns a default once cache is null:
		// CacheItem.empty(), false, NONE, or "". The setters after them do nothing in that case.
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final boolean containsItem(String uri) {
		return cache != null ? cache.containsItem(uri) : false;
	}

	@Override
	public final boolean isCached(String uri) {
		return cache != null ? cache.isCached(uri) : false;
	}

	@Override
	public final CacheState getStatus(String uri) {
		return cache != null ? cache.getStatus(uri) : CacheState.NONE;
	}

	@Override
	public final String getFilePath(String uri) {
		return cache != null ? cache.getFilePath(uri) : "";
	}

	@Override
	public final String getFileName(String uri) {
		return cache != null ? cache.getFileName(uri) : "";		
	}

	@Override
	public final String getCacheDirPath() {
		return cache != null ? cache.getCacheDirPath() : "";
	}

	@Override
	public final String generateFilePath(String uri) {
		return cache != null ? cache.generateFilePath(uri) : "";
	}

	@Override
	public final void setStatus(String uri, CacheState newStatus) {
		if (cache != null) cache.setStatus(uri, newStatus);	
	}

	@Override
	public final void setSize(String uri, int newSize) {
		if (cache != null) cache.setSize(uri, newSize);	
	}
		
	@Override
	public final void setSizeAndStatus(String uri, int newSize, CacheState newStatus) {
		if (cache != null) cache.setSizeAndStatus(uri, newSize, newStatus);	
	}

	@Override
	public final void setFilePath(String uri, String newPath) {
		if (cache != null) cache.setFilePath(uri, newPath);	
	}

	@Override
	public final void setCompleted(String uri, boolean completed) {
		if (cache != null) cache.setCompleted(uri, completed);	
	}

	@Override
	public final void setListener(CacheChangeListener listener) {
		// Only the outside listener is replaced. The map keeps its own forwarding listener.
		this.listener = listener; 
	}

	/*
	 * Separate, non-AudioCache methods
	 */
	
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay) {
	    // Returns true when the file is already present or a download was started. It returns
	    // false after onDestroy, for an empty URI, or when storage is unavailable.
	    if ((cache != null) && (fromUri!=null) && (fromUri.length() > 0)) {
	    	// With overwrite false, a cached entry whose file still exists only sets READY and
	    	// sends ALREADY_IN_CACHE. If the file has gone from disk, a fresh download starts.
	    	if (!overwrite && cache.isCached(fromUri)) {
	    		String toFilename = cache.getFilePath(fromUri);
				File toFile = new File(toFilename);
				// Check that file still exists
	    		if (toFile.exists()) {
	    			// Nothing to do, but set status to READY
	    		    cache.setStatus(fromUri, CacheState.READY);
    				Intent broadcast = new Intent();
    				broadcast.setAction("com.privinor.kidssong.AudioCache.broadcast.ALREADY_IN_CACHE");
    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    				broadcast.putExtra("com.privinor.kidssong.extra.FROM_URI", fromUri);
    				broadcast.putExtra("com.privinor.kidssong.extra.TO_PATH", toFilename);    				
    				broadcast.putExtra("com.privinor.kidssong.extra.AUTOPLAY", autoPlay);    				
    		        sendBroadcast(broadcast);
    		        return true;
	    		}
	    	}
	    	if (CachePrefs.isStorageAvailable()) {
    		    // The order matters: the item is queued, the cache directory is created, and a
    		    // path is generated and stored. TO_PATH below is then read back from the map.
    		    cache.setStatus(fromUri, CacheState.QUEUED);
		        new File(cache.getCacheDirPath()).mkdirs();
		        
		        String filename = cache.generateFilePath(fromUri);
		        cache.setFilePath(fromUri, filename);
		        
		    	Intent downloadIntent = new Intent(this, FileDownloader.class);
		    	downloadIntent.putExtra("com.privinor.kidssong.extra.FROM_URI", fromUri);
		    	downloadIntent.putExtra("com.privinor.kidssong.extra.TO_PATH", cache.getFilePath(fromUri));
		    	downloadIntent.putExtra("com.privinor.kidssong.extra.ACCEPT_HEADER", "audio/*");
		    	downloadIntent.putExtra("com.privinor.kidssong.extra.AUTOPLAY", autoPlay);
		        downloadIntent.putExtra("com.privinor.kidssong.extra.OVERWRITE", false);
		        ArrayList<String> unacceptables = new ArrayList<>();
		        unacceptables.add("text/html");
		        downloadIntent.putStringArrayListExtra("com.privinor.kidssong.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
		        startService(downloadIntent);
		        return true;		        
		    }
	    }
    	return false;
	}
	
	public final void cancelDownload(String fromUri) {
	    // Sends a CANCEL action for the URI to FileDownloader. The status changes only when
	    // FileDownloaderReceiver gets CANCELLED.
	    if ((cache!=null) && (fromUri!=null) && (fromUri.length() > 0)) {
	    	CacheState itemStatus = cache.getStatus(fromUri);
		    // The condition holds only for DOWNLOADING, so queued items are not cancelled here.
		    if (itemStatus != CacheState.QUEUED && itemStatus == CacheState.DOWNLOADING) {
			    // Cancel in-progress download
			    Intent cancelIntent = new Intent("com.privinor.kidssong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.privinor.kidssong.extra.FROM_URI", fromUri);
				startService(cancelIntent);
		    }
	    }
	}
	
	public final boolean deleteCachedFile(final String fromUri) {
	    // Returns false when storage is unavailable or the URI is not cached. A cached item
	    // returns true even with an empty path. Deletion runs in DeleteFileTask, and its outcome
	    // arrives in the callback.
	    if ((cache!=null) && (fromUri!=null) && (fromUri.length() > 0)) {
	    	if (!CachePrefs.isStorageAvailable()) return false;
	    	if (cache.isCached(fromUri)) {
				final String localPath = cache.getFilePath(fromUri);
				if ((localPath != null) && (localPath.length() > 0)) {
					File localFile = new File(localPath);
					if (localFile.exists()) {
						new DeleteFileTask(new DeleteFileCallback() {
							@Override
							public final void onDeleteResult(boolean deleteComplete) {
								if (deleteComplete) {
	    						    // The callback uses this service's setters, which check for a
	    						    // null cache before use. On success the item goes back to
	    						    // READY, not completed, and a DELETED broadcast follows.
	    						    setCompleted(fromUri, false);
	    						    setStatus(fromUri, CacheState.READY);
									// Let other controls know that the file is gone
									broadcastDeleted(fromUri, localPath);								
								} else {
									// On failure, an ERROR broadcast carries the URI in FILE and a
									// resource message naming the path.
									String errorText = getString(R.string.unable_to_delete_file, localPath);
								    broadcastError(fromUri, errorText);
								}
							}
					    }).execute(localPath);
					} else {
					    // If the file is already missing, the item is reset at once and no DELETED
					    // broadcast is sent.
					    cache.setCompleted(fromUri, false);
					    cache.setStatus(fromUri, CacheState.READY);
					}
				}
    		    return true;
	    	}
	    }
	    return false;
	}
	
	final void broadcastStatus(String uri, CacheState newStatus) {
		// Status change for one file
		Intent broadcast = new Intent();
		broadcast.setAction("com.privinor.kidssong.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name string.
		broadcast.putExtra("com.privinor.kidssong.extra.STATUS", newStatus.name());
		broadcast.putExtra("com.privinor.kidssong.extra.FILE", uri);
		sendBroadcast(broadcast);
	}
	
	final void broadcastDownloading(String fromUri, String toPath) {
		// Files are being downloaded
		Intent broadcast = new Intent();
		broadcast.setAction("com.privinor.kidssong.AudioCache.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.privinor.kidssong.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.privinor.kidssong.extra.TO_PATH", toPath); 
		sendBroadcast(broadcast);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
		// Something has been downloaded
		Intent broadcast = new Intent();
		broadcast.setAction("com.privinor.kidssong.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.privinor.kidssong.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.privinor.kidssong.extra.TO_PATH", toPath); 
		broadcast.putExtra("com.privinor.kidssong.extra.AUTOPLAY", autoPlay);
		sendBroadcast(broadcast);
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		// A cached file has been deleted
		Intent broadcast = new Intent();
		broadcast.setAction("com.privinor.kidssong.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.privinor.kidssong.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.privinor.kidssong.extra.TO_PATH", toPath); 
		sendBroadcast(broadcast);
	}
	
	final void broadcastCancelled(String filename) {
		// Loading or saving the cache was cancelled
		Intent broadcast = new Intent();
		// Shared by loader and saver results. FILENAME tells receivers which file it was.
		broadcast.setAction("com.privinor.kidssong.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.privinor.kidssong.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
	
	final void broadcastLoaded(String filename) {
		// The cache has been loaded
		Intent broadcast = new Intent();
		broadcast.setAction("com.privinor.kidssong.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.privinor.kidssong.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
	
	final void broadcastSaved(String filename) {
		// The cache has been saved
		Intent broadcast = new Intent();
		broadcast.setAction("com.privinor.kidssong.AudioCache.broadcast.SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.privinor.kidssong.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
	
	final void broadcastError() {
		// Something failed, without further details
		Intent broadcast = new Intent();
		broadcast.setAction("com.privinor.kidssong.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// ERROR broadcasts come in three shapes: this one with an empty FILE, the URI-and-message
		// form below, and the downloader form with the message in FILE.
		broadcast.putExtra("com.privinor.kidssong.extra.FILE", "");
		sendBroadcast(broadcast);
	}
	final void broadcastError(String uri, String message) {
		// Something failed for the given URI
		Intent broadcast = new Intent();
		broadcast.setAction("com.privinor.kidssong.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.privinor.kidssong.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("com.privinor.kidssong.extra.FILE", uri);
		sendBroadcast(broadcast);
	}
}
