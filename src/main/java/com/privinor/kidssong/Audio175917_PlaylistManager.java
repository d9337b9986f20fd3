/*
 * An IntentService that loads a saved playlist from a file, rebuilds the tracks of the current
 * playlist from string-array resources, and writes a playlist back to a file, reporting each
 * outcome by broadcast. Each intent first passes through onStartCommand on the main thread, where
 * a CANCEL action sets flags at once, and is then queued to onHandleIntent on a worker thread.
 * LOAD and EXPAND leave their result in the static currentPlaylist, which a later EXPAND or SAVE
 * reads, so LOAD must run before EXPAND, and one of them before SAVE. Each status change is also
 * written to shared preferences, so the static helpers can read progress without a service
 * instance.
 */
package com.privinor.kidssong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The manager to load, expand and write saved playlists.
 */
public class Audio175917_PlaylistManager extends IntentService {

	/**
	 * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistStorage storage;
	/**
	 * Mirrors the last value stored under STATUS by setStatus.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives the service instance and is shared by the LOAD, EXPAND and SAVE runs
	 * and the static accessors.
	 */
	private static Playlist currentPlaylist;

	public Audio175917_PlaylistManager() {
		super("Audio175917_PlaylistManager");
	}

	@Override
  public void onCreate() {
		super.onCreate();
	}
	
	@Override
  public void onDestroy() {
		// A running save is left to finish, while a load in progress is marked cancelled.
		if(status!=PlaylistStatus.SAVING) {
			if((storage!=null) && (storage.isLoading() || storage.isSaving())) {
				storage.state=Playlist.PlaylistStorage.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status.
		if((expander!=null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
  public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a CANCEL takes effect while an earlier intent is still being
		// handled on the worker thread.
		if(intent!=null) {
			String act=intent.getAction();
			if("com.privinor.kidssong.Audio175917.PlaylistManager.action.CANCEL".equals(act)) {
				cancelled=true;
				if(storage!=null) {
					storage.state=Playlist.PlaylistStorage.LoaderState.CANCELLED;
				}
				if(expander!=null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
  protected void onHandleIntent(Intent intent) {
		if(intent!=null) {
			String act=intent.getAction();
			if("com.privinor.kidssong.Audio175917.PlaylistManager.action.LOAD".equals(act)) {
				setStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours.
				long max_age=
								intent.getLongExtra(
												"com.privinor.kidssong.PlaylistManager.extra.MAX_AGE_MILLISECS",
												86400000L);
				if((filename!=null) && !"".equals(filename)) {
					Playlist playlist=loadPlaylist(filename, max_age);
					// Cancellation is checked before the result, so a cancelled load is reported
					// as an error even if a playlist came back.
					if(cancelled
										|| (storage!=null && storage.isCancelled())
										|| (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist!=null) {
						if(playlist!=null) {
							Intent broadcast=
											new Intent();
							broadcast
											.setAction("com.privinor.kidssong.Audio175917.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist=playlist;
							broadcast.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(broadcast);
						}
					} else {
						// A null playlist without a cancel carries the status that loadPlaylist
						// set, such as NOT_FOUND, STALE or ERROR_LOADING.
						Intent broadcast=
										new Intent();
						broadcast
										.setAction("com.privinor.kidssong.Audio175917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.privinor.kidssong.PlaylistManager.extra.STATUS",
										status.name());
						broadcast.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if("com.privinor.kidssong.Audio175917.PlaylistManager.action.EXPAND".equals(act)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist=currentPlaylist;
				Playlist expandedPlaylist=null;
				String playlistId=null;
				if(originalPlaylist!=null) {
					playlistId=originalPlaylist.id;
					int files_res_id=intent.getIntExtra(
									"com.privinor.kidssong.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id=intent.getIntExtra(
									"com.privinor.kidssong.PlaylistManager.extra.TITLES_RES_ID", 0);
					int desc_res_id=intent.getIntExtra(
									"com.privinor.kidssong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int tracktypes_res_id=intent.getIntExtra(
									"com.privinor.kidssong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String saveFile=intent
									.getStringExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a missing filename with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding=
									!"".equals(saveFile)
													&& intent
																	.getBooleanExtra(
																					"com.privinor.kidssong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
																					false);
					// A cancel seen here skips building entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else if(originalPlaylist!=null) {
						Resources resources=getResources();
						if(resources!=null) {
							expander=new Playlist.PlaylistBuilder(originalPlaylist.id,
											originalPlaylist.name);
							if(expander!=null) {
								String[] files=
												resources.getStringArray(files_res_id);
								String[] titles=
												resources.getStringArray(titles_res_id);
								String[] descriptions=
												resources.getStringArray(desc_res_id);
								String[] tracktypes=
												resources.getStringArray(tracktypes_res_id);
								// Title, author, description, info and image come from the original
								// playlist; only the tracks come from the resource arrays.
								Playlist.PlaylistBuilder builder=expander;
								builder.author=originalPlaylist.author;
								builder.description=originalPlaylist.description;
								builder.info=originalPlaylist.info;
								builder.artwork=originalPlaylist.artwork;
								expandedPlaylist=builder.addTracks(files, titles, descriptions,
												tracktypes).build();
							}
						}
					}
					// expander.cancel() may come from onStartCommand while the tracks are being
					// built, so this is checked after build returns.
					if((expander!=null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist!=null) {
							Intent broadcast=
											new Intent();
							broadcast
											.setAction("com.privinor.kidssong.Audio175917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before any save, so a
							// later SAVE intent writes the expanded version.
							currentPlaylist=expandedPlaylist;
							broadcast.putExtra(
											"com.privinor.kidssong.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFile);
						}
					} else if(!cancelled) {
						// A cancel seen before building was reported above.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, typically because no LOAD succeeded, the error has
					// neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.privinor.kidssong.Audio175917.PlaylistManager.action.SAVE".equals(act)) {
				setStatus(PlaylistStatus.SAVING);
				String filename=intent.getStringExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME");
				// Saves whatever LOAD or EXPAND last left in currentPlaylist; savePlaylist reports
				// an error if that is null.
				savePlaylist(currentPlaylist, filename);
			} else if("com.privinor.kidssong.Audio175917.PlaylistManager.action.CANCEL".equals(act)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Load a saved playlist.
	 * 
	 * @param filename
	 *          the name of the playlist file
	 * @param max_age_millis
	 *          the maximum age of the playlist file in milliseconds
	 * 
	 * @return the loaded playlist data
	 */
	private Playlist loadPlaylist(String filename, long max_age_millis) {
		Playlist playlist=null;
		// The new storage is kept in the field so onStartCommand and onDestroy can mark it
		// cancelled during load.
		storage=new Playlist.PlaylistStorage();
		if(storage!=null) {
			try {
				// The time is read before loading, so the time spent loading does not add to the
				// age.
				long now=System.currentTimeMillis();
				storage.load(this, filename);
				// A failed load sets ERROR_LOADING here, while a cancelled one returns null
				// without changing the status.
				if(storage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if(storage.isCancelled() || storage.hasFailed())
					return null; // loading was cancelled or failed
				long age=now-storage.timestamp;
				// With a 500 ms maximum, a file stamped 1000 ms ago gives age 1000 and is STALE. A
				// timestamp in the future gives a negative age and is also STALE. A maximum of
				// zero or less turns the check off.
				if((max_age_millis>0) && ((age<0) || (age>max_age_millis))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist=storage.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the stored status rather than the field, so any component holding a context can check
	 * progress.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs=
						context.getSharedPreferences(
										"com.privinor.kidssong.Audio175917.PlaylistManager",
										MODE_PRIVATE);
		// setStatus, the writer here, always stores name(), so valueOf gets a constant name.
		if((prefs!=null) && prefs.contains("STATUS")) {
			return PlaylistStatus
							.valueOf(prefs.getString(
											"STATUS",
											PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}

	/**
	 * True while a LOAD or EXPAND is in progress according to the stored status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		return ((status==PlaylistStatus.LOADING)
						|| (status==PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		return (status==PlaylistStatus.EXPANDING);
	}

	/**
	 * True while a SAVE or EXPAND is in progress according to the stored status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		return ((status==PlaylistStatus.SAVING)
						|| (status==PlaylistStatus.EXPANDING));
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved=false;
		if((playlist!=null) && (filename!=null) && !"".equals(filename)) {
			// Status is set again because this is also reached from EXPAND with
			// saveAfterExpanding, where the status was EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onDestroy see this storage; onDestroy skips cancelling it
			// while the status is SAVING.
			storage=new Playlist.PlaylistStorage(playlist);
			if(storage==null) {
				return;
			}
			try {
				storage.save(this, filename);
				saved=true;
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast=new Intent();
				broadcast
								.setAction("com.privinor.kidssong.Audio175917.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		// saved stays false for a null playlist, a null or empty filename, or an IOException, and
		// each case broadcasts ERROR_SAVING.
		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status=newStatus;
		SharedPreferences prefs=
						getSharedPreferences(
										"com.privinor.kidssong.Audio175917.PlaylistManager",
										MODE_PRIVATE);
		if(prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null) {
				editor.putString(
								"STATUS",
								newStatus.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast=new Intent();
		broadcast.setAction("com.privinor.kidssong.Audio175917.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra takes the current status field, so callers set the status before calling this.
		broadcast.putExtra("com.privinor.kidssong.PlaylistManager.extra.STATUS", status.name());
		if(filename!=null) {
			broadcast.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId!=null) {
			broadcast.putExtra("com.privinor.kidssong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
}
