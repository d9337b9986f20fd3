/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through broadcasts. LOAD reads a stored playlist through PlaylistStorage
 * and, if it is fresh, makes it the static current playlist. EXPAND rebuilds that playlist with
 * tracks from four string-array resources through PlaylistBuilder and can then save it. SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus in a volatile field
 * and in private SharedPreferences, so the static query methods can read progress. A CANCEL is
 * acted on in onStartCommand, which flags the service and cancels the live storage or builder, and
 * the worker checks this once loading or building returns.
 */
package com.privinor.kidssong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.privinor.kidssong.Playlist.PlaylistBuilder;
import com.privinor.kidssong.Playlist.PlaylistStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio175915_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives each service instance and is shared with getCurrentPlaylist
	 * and setCurrentPlaylist callers; it stays null until a LOAD succeeds or setCurrentPlaylist is
	 * called.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread, so
	 * a CANCEL can reach the running storage or builder; volatile makes the latest instance
	 * visible across threads.
	 */
	private volatile PlaylistStorage storage;
	private volatile PlaylistBuilder builder;
	/**
	 * Holds the last value setStatus wrote; broadcastError and the not-loaded broadcast read it,
	 * so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class.
	 */
	private volatile boolean cancelled;
	
	
	public Audio175915_PlaylistManager() {
		super("Audio175915_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Returns a playlist only when the file is read and is fresh enough. On a stale, missing or
	 * unreadable file it returns null and sets STALE, NOT_FOUND or ERROR_LOADING, also for a read
	 * that failed with no exception. After a cancelled read the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newCurrentPlaylist = null;
		
		// Kept in the field rather than a local so onStartCommand can mark it CANCELLED while load
		// runs.
		storage = new PlaylistStorage();
		if (storage != null) {
			try {
				// Taken before load, so the time the load itself takes does not count toward the
				// age.
				long nowMillis = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long ageMillis = (nowMillis - storage.timestamp);
					// Example: maxAgeMillis 86400000 and a timestamp 3600000 ms before now gives
					// an age of 3600000, in range, so the result is FRESH. A timestamp ahead of
					// now gives a negative age, which is STALE. A maxAgeMillis of 0 or less
					// accepts any age.
					if ((maxAgeMillis <= 0)
							|| ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						newCurrentPlaylist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
					
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException fnfx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newCurrentPlaylist;
	}
	
	/**
	 * Static so other components can read progress through any ContextWrapper. Returns UNKNOWN
	 * when no status is stored yet. The stored name must match a PlaylistStatus constant, because
	 * valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.privinor.kidssong.Audio175915.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Works from one getStatus reading; EXPANDING counts as both loading and saving in these
	 * helpers.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * Replaces the shared playlist that a later EXPAND or SAVE acts on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING and an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a CANCEL can mark it; onDestroy leaves it alone while the
			// status is SAVING.
			storage = new PlaylistStorage(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					// Reached only when save returns without throwing, so SAVED and its broadcast
					// follow a completed write.
					saved = true;

					setStatus(PlaylistStatus.SAVED);
					
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.privinor.kidssong.Audio175915.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(savedIntent);

				} catch (IOException iox) {
					iox.printStackTrace();
				}
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field and the preferences together, so this instance and the static getStatus
	 * readers agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPrefs = this.getSharedPreferences("com.privinor.kidssong.Audio175915.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the new status is stored before the next step or
				// broadcast.
				sharedPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so callers set the failing status first; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.privinor.kidssong.Audio175915.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(errorIntent);
	}

	@Override
	public void onDestroy() {
		// Unless the status is SAVING, a storage still loading or saving is marked CANCELLED; a
		// pending or running builder is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if ((storage != null) && (storage.isLoading() || storage.isSaving())) {
				storage.state = PlaylistStorage.LoaderState.CANCELLED;
			}
		}
		if ((builder != null) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time, and dispatches on the action. Each
	 * branch writes an in-progress status before doing any work.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.privinor.kidssong.Audio175915.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME");
				// With no extra, the maximum age is 86400000 ms, one day; a file stamped 25 hours
				// earlier is then STALE.
				final long maxAgeMillis = intent.getLongExtra("com.privinor.kidssong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel can show through the flag, the storage state set by onStartCommand,
					// or a builder kept from an earlier EXPAND; any of these gives
					// CANCELLED_LOADING even when loadPlaylist returned a playlist.
					if (cancelled || ((storage != null) && storage.isCancelled()) || ((builder != null) && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadIntent = new Intent();
								loadIntent.setAction("com.privinor.kidssong.Audio175915.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stored before the broadcast, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								loadIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(loadIntent);
							}
						} else {
							Intent playlistNotLoadedIntent = new Intent();
							
							playlistNotLoadedIntent.setAction("com.privinor.kidssong.Audio175915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							playlistNotLoadedIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoadedIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", filename);
							
							this.sendBroadcast(playlistNotLoadedIntent);
						}
					}
				}
			} else if ("com.privinor.kidssong.Audio175915.PlaylistManager.action.EXPAND".equals(action)) {
				// Written before the null check, so isExpanding reports true briefly even for a
				// request that fails at once.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					// The four ids name string-array resources that addTracks reads side by side;
					// 0 is used when an extra is missing.
					final int filesResId = intent.getIntExtra("com.privinor.kidssong.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.privinor.kidssong.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.privinor.kidssong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.privinor.kidssong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String modifiedFilename = intent.getStringExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME");
					// A missing filename still gives true when the flag is set, because
					// "".equals(null) is false; savePlaylist then rejects it with ERROR_SAVING.
					final boolean shouldSave = !("".equals(modifiedFilename)) && intent.getBooleanExtra("com.privinor.kidssong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist modifiedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							String[] titles;
							String[] descriptions;
							String[] trackTypes;
							
							// Assigned to the field before building so a CANCEL on the main thread
							// can reach it during addTracks and build.
							builder = new PlaylistBuilder(playlist.id, playlist.name);
							if (builder != null) {
								String[] filenames;

								filenames = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								// Copies the playback state of the current playlist, so the
								// expanded one keeps its position, repeat and shuffle settings.
								builder.loadedMillis = playlist.loadedMillis;
								builder.repeatMode = playlist.repeatMode;
								builder.currentIndex = playlist.getCurrentIndex();
								builder.shuffleMode = playlist.shuffleMode;

								modifiedPlaylist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after building because a cancel can arrive while the builder runs;
					// it overrides a built playlist.
					if ((builder != null) && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (modifiedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (modifiedPlaylist != null) {
							Intent expandIntent = new Intent();
							expandIntent.setAction("com.privinor.kidssong.Audio175915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = modifiedPlaylist;
							expandIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.PLAYLIST_ID", modifiedPlaylist.id);
							this.sendBroadcast(expandIntent);
						}

						// Runs after the EXPANDED broadcast and replaces that status with SAVING,
						// then SAVED or ERROR_SAVING.
						if (shouldSave) {
							savePlaylist(modifiedPlaylist, modifiedFilename);
						}
					} else if (!cancelled) {
						// A cancel seen before building was reported above.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.privinor.kidssong.Audio175915.PlaylistManager.action.SAVE".equals(action)) {
				// Set here as well because savePlaylist goes straight to ERROR_SAVING, skipping
				// its own SAVING step, when the playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.privinor.kidssong.Audio175915.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect during a long
	 * load or build instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.privinor.kidssong.Audio175915.PlaylistManager.action.CANCEL".equals(action)) {
				// Raised first, so onHandleIntent sees the cancel even if no storage or builder
				// has been assigned yet.
				cancelled = true;
				if (storage != null) {
					storage.state = PlaylistStorage.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here; if it reaches onHandleIntent, that branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
