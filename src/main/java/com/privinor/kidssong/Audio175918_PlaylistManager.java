/*
 * Handles playlist load, expand and save requests one at a time on a background worker, keeping
 * one in-process playlist in a static field and announcing each outcome by broadcast. LOAD reads a
 * serialized file and makes it the current playlist, EXPAND rebuilds that playlist with tracks
 * taken from four string-array resources, and SAVE writes the current playlist to a file, so a
 * LOAD or setCurrentPlaylist must come before EXPAND or SAVE. Each step records its PlaylistStatus
 * in memory and in private shared preferences, which the static is-methods read from other
 * components. A CANCEL is intercepted in onStartCommand on the main thread, where it sets a flag
 * and cancels whatever storage object or builder the worker is using.
 */
package com.privinor.kidssong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio175918_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus; volatile because the worker thread writes it while
     * onDestroy reads it on the main thread, and broadcastError copies its name into the STATUS
     * extra.
     */
    private volatile PlaylistStatus status;
    /**
     * Storage object of the latest load or save, replaced each time; onStartCommand and onDestroy
     * reach it from the main thread to mark it CANCELLED.
     */
    private volatile Playlist.PlaylistStorage loader;
    /**
     * Builder from the latest EXPAND; it stays set after the expansion ends, so later cancels and
     * the LOAD cancel check still see it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Shared by every instance in the process: LOAD and EXPAND replace it, EXPAND and SAVE read
     * it. Nothing persists it, so it starts null in a new process.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this class, so once true every
     * later LOAD or EXPAND handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;

    public Audio175918_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio175918_PlaylistManager");
        // Only the in-memory copy starts as UNKNOWN; shared preferences keep whatever was last
        // written until setStatus runs again.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * @return current Playlist
     */
    static Playlist getCurrentPlaylist() {
        // The playlist is stored before PLAYLIST_LOADED or PLAYLIST_EXPANDED is broadcast, so a
        // receiver of either finds the new one here.
        return currentPlaylist;
    }

    /**
     * Reads a playlist file into memory
     *
     * @param filename       File containing serialized playlist
     * @param maxAgeMillisec playlists older than this will not be loaded
     * @return playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        // Returns null whenever the status is not FRESH. On a cancel the status is left
        // unchanged, so it stays LOADING; a reported failure is ERROR_LOADING.
        Playlist playlist = null;
        // A new storage object per load, kept in the field so a CANCEL arriving on the main thread
        // marks this very load.
        this.loader = new Playlist.PlaylistStorage();
        if (this.loader != null) {
            try {
                // Taken before reading, so the time spent loading does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // A non-positive maxAgeMillisec turns the check off. With the 86400000 ms
                    // default, a file stamped 90000000 ms ago has age 90000000 > 86400000 and is
                    // STALE; a stamp later than now gives a negative age and is STALE too.
                    if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Conversion happens only after the age check passes, so a stale file
                        // never becomes a Playlist.
                        playlist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * @param context used to access shared preferences
     * @return PlaylistStatus maintained in shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that setStatus writes, so another component sees the
        // worker's progress.
        SharedPreferences settings =
                context.getSharedPreferences(
                        "com.privinor.kidssong.Audio175918.PlaylistManager",
                        Context.MODE_PRIVATE
                );
        // An absent key means no status was ever recorded, and UNKNOWN is returned.
        if (settings != null && settings.contains("STATUS")) {
            String statusName = settings.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()
            );
            // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * @param playlist new current Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Serializes a playlist to a file
     *
     * @param playlist playlist to serialize
     * @param filename file to receive serialized data
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Stays false for a null playlist, a null or empty filename or an IOException, each ending
        // in ERROR_SAVING below.
        boolean saved = false;

        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            // Also covers a save chained after EXPAND, where the status would otherwise still read
            // EXPANDED during the write.
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel during the save reaches this object;
            // onDestroy leaves it alone while the status is SAVING.
            this.loader = new Playlist.PlaylistStorage(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    saved = true;
                    // SAVED is recorded before the broadcast, so a receiver that polls readStatus
                    // already sees it.
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(
                            "com.privinor.kidssong.Audio175918.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    );
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(
                            "com.privinor.kidssong.PlaylistManager.extra.FILENAME", filename
                    );
                    this.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // broadcastError reads this.status, so ERROR_SAVING has to be set first; a null filename
        // is left out of the broadcast.
        if (!saved) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * @param status the new status to record
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first, then the persisted copy read by the static helpers.
        this.status = status;

        SharedPreferences settings = this.getSharedPreferences(
                "com.privinor.kidssong.Audio175918.PlaylistManager", Context.MODE_PRIVATE
        );
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before the caller goes on
                // to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * @param filename   possible filename causing error
     * @param playlistId possible playlist id causing error
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.privinor.kidssong.Audio175918.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must set the failing status before calling; the other extras appear only when
        // non-null, so an EXPAND with no current playlist sends STATUS alone.
        intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra(
                    "com.privinor.kidssong.PlaylistManager.extra.FILENAME", filename
            );
        }
        if (playlistId != null) {
            intent.putExtra(
                    "com.privinor.kidssong.PlaylistManager.extra.PLAYLIST_ID", playlistId
            );
        }
        this.sendBroadcast(intent);
    }

    /**
     * @param context context for shared preferences
     * @return boolean indicating expanding is in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        // Compares the last persisted status, which holds until the next setStatus call by any
        // instance.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context context for shared preferences
     * @return boolean indicating loading or expanding is in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // One read, so both comparisons test the same value.
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * @param context context for shared preferences
     * @return boolean indicating saving or expanding is in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // Also true during a save chained after EXPAND, since savePlaylist sets SAVING.
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Storage is not cancelled while a save is underway, so a file being written is left to
        // finish.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                // Only an active load or save is marked; an idle storage object keeps its state.
                if (this.loader.isLoading() || this.loader.isSaving()) {
                    this.loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            // A builder that already finished is left as it is.
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        // For an IntentService this also stops the worker's message loop, so it comes last.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.privinor.kidssong.Audio175918.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so pollers see a load even
                // when it fails at once.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.privinor.kidssong.PlaylistManager.extra.FILENAME"
                );
                // Defaults to 86400000 ms, one day, when the extra is absent; a value of 0 or less
                // accepts any age.
                final long maxAgeMillisec = intent.getLongExtra(
                        "com.privinor.kidssong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L
                );
                if (filename == null ||
                        "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillisec);
                    // Checked after loading, so a cancel overrides whatever status loadPlaylist
                    // set, even FRESH, and the loaded playlist is dropped without becoming
                    // current.
                    if (this.cancelled ||
                            (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(
                                    "com.privinor.kidssong.Audio175918.PlaylistManager.broadcast.PLAYLIST_LOADED"
                            );
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Installed before the broadcast so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(
                                    "com.privinor.kidssong.PlaylistManager.extra.FILENAME",
                                    filename
                            );
                            this.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(
                                "com.privinor.kidssong.Audio175918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        );
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(
                                "com.privinor.kidssong.PlaylistManager.extra.STATUS",
                                this.status.name()
                        );
                        notLoadedIntent.putExtra(
                                "com.privinor.kidssong.PlaylistManager.extra.FILENAME",
                                filename
                        );
                        this.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.privinor.kidssong.Audio175918.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is recorded before the current playlist is even checked.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist originalPlaylist = getCurrentPlaylist();
                boolean saveAfterExpanding = false;
                // With no current playlist there is nothing to expand; the error broadcast then
                // carries neither id nor filename.
                if (originalPlaylist != null) {
                    String id = originalPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // A missing extra leaves id 0, which getStringArray cannot resolve, so it
                    // throws Resources.NotFoundException, not caught here.
                    final int filesId = intent.getIntExtra(
                            "com.privinor.kidssong.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra(
                            "com.privinor.kidssong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra(
                            "com.privinor.kidssong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0
                    );
                    final int trackTypesId = intent.getIntExtra(
                            "com.privinor.kidssong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0
                    );
                    final String filename = intent.getStringExtra(
                            "com.privinor.kidssong.PlaylistManager.extra.FILENAME"
                    );
                    // A null filename passes this test, so the flag is still read and savePlaylist
                    // later reports ERROR_SAVING; only an empty string turns saving off.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.privinor.kidssong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false
                        );
                    }
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, originalPlaylist.id);
                    } else if (originalPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder keeps the original id and name, so PLAYLIST_EXPANDED
                            // carries the id of the playlist it replaces.
                            this.expander = new Playlist.PlaylistBuilder(
                                    originalPlaylist.id, originalPlaylist.name
                            );
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(
                                        descriptionsId
                                );
                                final String[] trackTypes = resources.getStringArray(
                                        trackTypesId
                                );
                                // Description, artwork, category and language come from the
                                // original; its tracks are not handed to the builder.
                                this.expander.description = originalPlaylist.description;
                                this.expander.artwork = originalPlaylist.artwork;
                                this.expander.category = originalPlaylist.category;
                                this.expander.language = originalPlaylist.language;
                                expandedPlaylist = this.expander.addTracks(
                                        files, titles, descriptions, trackTypes
                                ).build();
                            }
                        }
                    }
                    // A cancel that arrived while the builder ran is caught here and reported with
                    // the original id.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(
                                    "com.privinor.kidssong.Audio175918.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            );
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the original as current before the
                            // broadcast.
                            setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra(
                                    "com.privinor.kidssong.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id
                            );
                            this.sendBroadcast(expandedIntent);
                        }
                        // Runs after the broadcast and moves the status on to SAVING, then SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!this.cancelled) {
                        // A cancel seen before building was reported above.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.privinor.kidssong.Audio175918.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(
                        "com.privinor.kidssong.PlaylistManager.extra.FILENAME"
                );
                this.savePlaylist(playlist, filename);
            } else if (
                    "com.privinor.kidssong.Audio175918.PlaylistManager.action.CANCEL".equals(action)
                    ) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request before the intent is queued, so a CANCEL
        // acts while the worker is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (
                    "com.privinor.kidssong.Audio175918.PlaylistManager.action.CANCEL".equals(action)
                    ) {
                this.cancelled = true;
                if (this.loader != null) {
                    // Marks the storage object the worker is using, the same way onDestroy does.
                    this.loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Asks the service to stop, after which onDestroy cancels a builder still pending
                // or running.
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
