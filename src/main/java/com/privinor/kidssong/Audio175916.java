/*
 * Shows a playlist of audio tracks defined in resource arrays and drives playback by sending play,
 * pause, stop, next and previous intents to a bound AudioService. When the track list is
 * expandable, Audio175916_PlaylistManager loads, expands and saves it, handing the playlist over
 * through a static field and answering with broadcasts that PlaylistManagerReceiver turns into
 * list refreshes and service syncs. The service binding and the three receivers are set up in
 * onStart and released in onStop, so code touching audioService must allow it to be null. Context
 * menu entries lead to ringtone setting behind permission prompts, sharing, cache actions and a
 * track info dialog fed by background fetch tasks.
 */
package com.privinor.kidssong;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio175916 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean ready = true;

    /**
     * Static, so one checker instance serves every instance of this activity; isParentReachable
     * delegates to it with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. It is replaced wholesale when the playlist manager
     * broadcasts a loaded or expanded list, and after onServiceConnected it may be the very object
     * the service holds, so changes such as the current index then affect both.
     */
    private Playlist playlist;
    private AudioCache audioCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Visibility the blink runnable applies on its next run; the runnable flips it after each run
     * so the time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation captured at the end of onCreate from the default display; it stays -1 if no
     * display is returned.
     */
    private int lastRotation = -1;
    /**
     * Menu group (1, 2 or 3) and row index of a ringtone request that is waiting on a permission
     * dialog or on the system write-settings page; -1 in both means nothing is pending. The two
     * are always set together and reset together once the request is carried out, refused or
     * cancelled.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private int toolbarColor;
    /**
     * Tints for the enabled and disabled look of the control icons. Both start at the same fixed
     * value and are replaced in applyToolbarColors once theme or swatch colors are known, which
     * happens at the end of onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open. Both close paths of that dialog clear it, it is
     * saved across recreation, and in onCreate it forces the saved playlist to be loaded with a
     * max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * progressActive remembers a refresh spinner requested before the refresh menu item existed;
     * needRefreshAction keeps the refresh item in the options menu; playlistExpandable selects the
     * playlist-manager path in onCreate, onRestart and onStop. All three are written to and
     * restored from the saved instance state.
     */
    private boolean progressActive, needRefreshAction, playlistExpandable;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so the
     * Stopped handler, the now-playing handler and the saved state all see the latest title.
     */
    private String statusText;
    /**
     * Texts the track info dialog shows, written by fillTrackInfo or by the tags callback and
     * saved in onSaveInstanceState so the dialog can be rebuilt with the same content after
     * recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * URI of the last live stream whose metadata fetch failed; isNewStreamUri compares against it
     * so that stream is shown without a second fetch. Declared volatile so a write on one thread
     * is visible on others.
     */
    volatile String lastFailedStreamUri;
    /**
     * Item whose info the progress dialog (id 3) should fetch. onPrepareDialog reads it to start
     * the fetch, and it is cleared when results arrive, when the fetch is cancelled or in
     * onDestroy; onSaveInstanceState stores it as a Parcelable only when it is non-null.
     */
    AudioItem gettingTrackItem;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it from the live
     * view, onPrepareDialog reapplies it after setting the description, and every new info display
     * resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Fetch currently running for the info dialog, kept so the progress dialog's cancel listener
     * and onDestroy can cancel it; each completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Reloaded from PodcastPreferences at the start of every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * bindRequested is set as soon as bindService is called and serviceBound only once the
     * connection callback arrives, so onStop unbinds when either is set and a bind still in flight
     * is released too. retainingInstance is set in onRetainCustomNonConfigurationInstance and
     * cleared in onPause.
     */
    private boolean bindRequested = false, serviceBound = false, cacheServiceBound, pendingAutoplay, retainingInstance;
    /**
     * Refresh entry of the options menu, or null before the menu exists or when needRefreshAction
     * removed it; the spinner helpers test it before touching its action view.
     */
    private MenuItem refreshItem;
    /**
     * A single Toast created on first use by showToast and reused, so quick successive mode
     * changes replace the shown text instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Created with the looper of the thread that constructs the activity, which is the main
     * thread, so posting to it moves fetch-task results back onto the UI thread before dialogs are
     * touched.
     */
    private final Handler handler = new Handler();
    /**
     * Theme id looked up in onCreate while it is still -1; the share paths pass it to
     * AppHelper.getAppName when no track text is available.
     */
    int sourceId = -1;

    /**
     * Feature switches for the row context menu and the toolbar share action. The menu flags are
     * checked both when the menu is built and again when an entry is chosen, so turning one off
     * also disables its handler.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop; onPostExecute checks isCancelled, so a cancelled run never
     * redraws the list.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Binding callback for AudioService. On connect it stores the service, syncs the controls,
     * reconciles the two playlists and refreshes the mode indicators; on disconnect only the bound
     * flag drops.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder svc) {
            audioService = (AudioService) ((ServiceBinder) svc).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so it shows progress and enables the
            // bar only when the service's playlist already matches this screen's.
            updateSeekBar();
            // A service that is already paused restarts the blinking time label, the same reaction
            // AudioServiceReceiver has to a Paused broadcast.
            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // Reconciliation: if the service holds a non-empty playlist that matches this one, the
            // activity adopts the service's object and points the adapter at it; if the service
            // has no playlist or an empty one, it is given this activity's playlist. A non-empty
            // service playlist that does not match is left untouched. Where a playlist is shared,
            // the start position is zeroed and auto-resume turned off.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // pendingAutoplay asks for playback of the first track as soon as both the playlist
                // and the service are available. Whichever of this callback and refreshList sees
                // both first starts it, then clears the flag so it runs only once.
                if(pendingAutoplay) {
                    playTrack(0);
                    pendingAutoplay = false;
                }
            }

            // The indicators are driven by the stored preferences, which getShuffleMode and
            // getRepeatMode read first, not by whichever playlist won the reconciliation above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. Once connected it asks the service for this screen's
     * cache data file; a disconnect clears the bound flag and drops the local audioCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder svc) {
            cacheService = (AudioCacheService) ((ServiceBinder) svc).serviceRef.get();
            cacheServiceBound = true;

            cacheService.requestFile("Audio175916_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCache = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Shows or hides the label according to blinkVisible, then flips the flag so the next
            // run does the opposite; while the label has not been looked up yet, nothing changes
            // and the flag keeps its value.
            boolean nextVisible = false;
            if(currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                if(!blinkVisible) {
                    nextVisible = true;
                }
                blinkVisible = nextVisible;
            }
        }
    });

    /**
     * Polls the service while it plays: each run copies the current position into the seek bar and
     * time label and reposts itself after 1000 ms only if isPlaying is still true, so the loop
     * ends on its own once playback pauses or stops. updateSeekBar is what starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // When the service reports -1 the label reads 0:00 instead of a formatted
                    // time; any other value is formatted by TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Finds the label on first use and keeps the reference; when the layout has no such view the
     * text is dropped silently. setTotalTimeText and setTrackTitle follow the same lazy lookup.
     */
    private void setCurrentTimeText(String positionDisplay) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(positionDisplay);
        }
    }

    private void setTotalTimeText(String durationDisplay) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(durationDisplay);
        }
    }

    /**
     * statusText is updated before the view lookup, so it holds the latest title even when the
     * view cannot be found; onStop clears titleView, forcing a fresh lookup on the next call.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Negative positions are ignored; any other tapped row is handed straight to playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if(position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds the per-row menu. The row position becomes each entry's item id and the group id
     * selects the action, which onContextItemSelected decodes: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. For an index outside the playlist nothing is
     * added at all; a null item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; hasTelephony counts a missing
            // TelephonyManager as telephony present.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Formats share text as the title followed by the non-empty ones of album, artist and year, in
     * that order, inside parentheses, and then the URI for web items. Example: title Rain with
     * artist Choir and year Y but no album gives Rain (Choir, Y). Without a title the bare URI is
     * used, and the inner text is always passed through the listening_to format, even when it is
     * empty or the item is null.
     */
    private String buildNowPlayingText(AudioItem currentTrack) {
        String textBeforeUri, trackTitle, artistText, albumText, yearText;
        String nowPlayingText = "";
        if(currentTrack != null) {
            trackTitle = currentTrack.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                albumText = currentTrack.album;
                artistText = currentTrack.artist;
                yearText = currentTrack.year;
                String nowPlayingTitle = currentTrack.title;
                boolean hasAlbum;
                if (albumText != null && albumText.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                boolean hasArtist;
                if (artistText != null && artistText.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                boolean hasYear;
                if (yearText != null && yearText.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // The separators depend on which part comes first: only parts after the first get
                // a leading comma and space, so album-less or artist-less items never start with a
                // comma.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingTitle = nowPlayingTitle + " (";
                    if (hasAlbum) {
                        nowPlayingTitle = nowPlayingTitle + albumText;
                        if (hasArtist) {
                            nowPlayingTitle = nowPlayingTitle + ", " + artistText;
                        }
                        if (hasYear) {
                            nowPlayingTitle = nowPlayingTitle + ", " + yearText;
                        }
                    } else if (hasArtist) {
                        nowPlayingTitle = nowPlayingTitle + artistText;
                        if (hasYear) {
                            nowPlayingTitle = nowPlayingTitle + ", " + yearText;
                        }
                    } else if (hasYear) {
                        nowPlayingTitle = nowPlayingTitle + yearText;
                    }
                    nowPlayingTitle = nowPlayingTitle + ")";
                }
                nowPlayingText = nowPlayingTitle;
                if (currentTrack.hasWebUri()) {
                    textBeforeUri = nowPlayingText;
                    if (textBeforeUri.length() > 0) {
                        textBeforeUri = textBeforeUri + " ";
                    }
                    nowPlayingText = textBeforeUri + currentTrack.uri;
                }
            } else {
                // Without a title the bare URI is the whole text; a null or empty URI leaves the
                // text empty.
                trackTitle = currentTrack.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    nowPlayingText = currentTrack.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The playlist is passed to the manager through a static field. setCurrentPlaylist must run before
     * startService so that the manager finds the playlist when it handles SAVE.
     */
    private void savePlaylist() {
        Intent pmIntent = new Intent("com.privinor.kidssong.Audio175916.PlaylistManager.action.SAVE", null, this, Audio175916_PlaylistManager.class);
        pmIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", "Audio175916_playlist.json");
        Audio175916_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays. A playlist built with this
     * screen's id and the current shuffle and repeat modes is parked in the manager's static
     * field, the four resource array ids and the file name go in the intent, and the manager is
     * told to save after expanding. The refresh spinner stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent pmIntent = new Intent("com.privinor.kidssong.Audio175916.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio175916_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio175916/playlist_650584_652434_175916";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio175916_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        pmIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio175916_track_files);
        pmIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio175916_track_titles);
        pmIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio175916_track_descriptions);
        pmIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio175916_track_types);
        pmIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", "Audio175916_playlist.json");
        pmIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved playlist file, passing a maximum age in milliseconds. The
     * answer arrives as a broadcast: PLAYLIST_LOADED adopts the file's list, while
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist. onCreate passes 0 when a track info dialog
     * was open or being fetched.
     */
    private void loadPlaylistService(long maxAgeMS) {
        Intent pmIntent = new Intent("com.privinor.kidssong.Audio175916.PlaylistManager.action.LOAD", null, this, Audio175916_PlaylistManager.class);
        pmIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", "Audio175916_playlist.json");
        pmIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(pmIntent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different playlist object that still matches the new one, the
        // current track is carried over: the service list's own index is used if it still points
        // at the item being played, otherwise the playing item is looked up in the new list first
        // by item and then by URI. Example: the service index is 3 but its current item is now
        // found at 5 in the new list, so index 5 is selected. A non-matching service playlist
        // returns early and the service keeps its list.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepareMerge();
                if(!servicePlaylist.isSameAs(playlist)) {
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // An index of -1, or one whose item is not the item the service is playing,
                    // means the service list's position cannot be trusted and the item is searched
                    // for instead.
                    if(servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem audioPlayerCurrentTrack = audioService.getCurrentItem();
                        if(audioPlayerCurrentTrack != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(audioPlayerCurrentTrack);
                            if(servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOf(audioPlayerCurrentTrack.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // Playback state is copied whenever the service has a playlist, including when it
                // already holds this very list, so saveListPosition later stores the player's real
                // state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
     * playlist, reapply the stored modes, sync the service and rebuild the list and indicators;
     * LOADED also saves the list again and refreshes the seek bar and blink state, while EXPANDED
     * hides the refresh spinner. NOT_LOADED falls back to expanding, SAVED needs no action, and
     * ERROR hides the spinner only for an ERROR_EXPANDING status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // switchService must be worked out before playlist is replaced below. It records whether
            // the service was empty or was playing the old copy of this activity's playlist, and
            // only in that case is the service switched to the reloaded copy afterwards.
            boolean switchService = false;
            String action = intent.getAction();
            if("com.privinor.kidssong.Audio175916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if(audioService != null) {
                    if(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        switchService = true;
                    }
                }
                // The modes stored in the loaded file are overwritten with the current
                // preferences, so reloading a list never changes the user's shuffle or repeat
                // choice.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio175916_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writing the list back right after loading stores it with the modes just
                    // applied.
                    savePlaylist();
                    // switchService can only be true when audioService was non-null above, so the
                    // service is known to exist here.
                    if(switchService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            } else {
                if("com.privinor.kidssong.Audio175916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    if("com.privinor.kidssong.Audio175916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        if(audioService != null) {
                            if(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                                switchService = true;
                            }
                        }
                        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                        Playlist expandedPlaylist = Audio175916_PlaylistManager.getCurrentPlaylist();
                        if(expandedPlaylist != null) {
                            playlist = expandedPlaylist;
                            playlist.repeatMode = currentRepeatMode;
                            playlist.shuffleMode = currentShuffleMode;
                            syncServicePlaylist(playlist);
                            refreshList();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if(switchService) {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                            }
                        }
                        // The spinner is hidden even when the manager handed back no playlist, so
                        // a failed expansion does not leave it spinning.
                        hideRefreshProgress();
                    } else if("com.privinor.kidssong.Audio175916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    } else {
                        if("com.privinor.kidssong.Audio175916.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String status = intent.getStringExtra("com.privinor.kidssong.PlaylistManager.extra.STATUS");
                            if(status != null) {
                                // PlaylistStatus.valueOf throws for a status name that is not an
                                // enum constant; of the valid ones only ERROR_EXPANDING has an
                                // effect.
                                switch(PlaylistStatus.valueOf(status)) {
                                    case ERROR_EXPANDING:
                                        hideRefreshProgress();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row stored under listIndex by saveListPosition, or row 0 when nothing was stored.
     * Nothing at all happens while recyclerView is null.
     */
    private void refreshList() {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio175916));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // These are this activity's own preferences, separate from the shared file that holds
            // the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Here autoplay starts track 0 only if the service is stopped, or paused while holding
            // some other playlist; a service paused on this list keeps its position. The flag is
            // cleared either way once a playlist and a service exist.
            if(pendingAutoplay && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
                pendingAutoplay = false;
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, and 0 is
     * stored instead. commit writes synchronously, so the values are on disk before the activity
     * pauses.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if(prefsEditor != null) {
                    // listIndex is what refreshList scrolls back to; the current track and player
                    // state are written only when a playlist exists.
                    prefsEditor.putInt("listIndex", index);
                    if(playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True only when the service is bound and its playlist matches this screen's. The seek bar,
     * the prev and next buttons, the pause and stop context entries and every AudioServiceReceiver
     * update are gated on it, so broadcasts about another playlist are ignored here.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = false;
        if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
            isPlayingCurrentPlaylist = true;
        }
        return isPlayingCurrentPlaylist;
    }

    /**
     * The stored preference is read from the com.privinor.kidssong.AudioActivity preferences file,
     * not this activity's own, with OFF as the stored default; since valueOf never returns null,
     * the fallbacks to the playlist, then the service, then OFF apply only when prefs is null. A
     * stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.privinor.kidssong.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, using key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("com.privinor.kidssong.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(playlistMode == null) {
            if(playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if(audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Before Android M there is no runtime write-settings grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no telephony; a null TelephonyManager is treated as
     * telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index with an
     * item, not a live stream, and for type 1 a telephony device; each failure ends in a long
     * toast. Only when all pass is SetRingtoneService started with the item, the playlist folder
     * and the type, which is 1, 2 or 4 as named by getRingtoneTypeName.
     */
    private void setRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // getRingtoneTypeName throws for any type other than 1, 2 or 4; every
                        // caller in this class passes only those values.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.privinor.kidssong.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.privinor.kidssong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.privinor.kidssong.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes the row index from the item id and the action from the group id set in
     * onCreateItemContextMenu. Groups 1 to 3 check write-settings access first and go either
     * straight to the storage check or to the settings prompt; groups 11 to 19 drive cache
     * downloads, playback and cache deletion for that row. Unknown groups, and an item id of -1,
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        boolean handled;
        if (trackIndex != -1) {
            switch(item.getGroupId()) {
                case 1:
                    // Groups 1 and 2 keep their number as the request type; group 3 passes 3,
                    // which ensureStoragePermission and onRequestPermissionsResult both turn into
                    // ringtone type 4.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;
                case 4:
                    if (showShareMenu) {
                        Intent shareIntent;
                        if (playlist != null) {
                            // Shares the chosen row's details rather than the track being played;
                            // when the formatted text is empty the app name is shared instead.
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String nowPlayingText = buildNowPlayingText(selectedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppHelper.getAppName(this, sourceId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // The item goes into gettingTrackItem before showDialog(3) because
                            // onPrepareDialog reads it from there to start the fetch.
                            selectedItem.type.isLiveStream();
                            gettingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        // Only cacheable items that are not live streams are downloaded. With the
                        // cache service bound the download starts directly; otherwise an intent to
                        // AudioCacheService carries the URI and an autoplay flag, true here and
                        // false for group 12.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.privinor.kidssong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.privinor.kidssong.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.privinor.kidssong.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.privinor.kidssong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.privinor.kidssong.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.privinor.kidssong.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(trackIndex);
                    break;
                case 15:
                    playTrack(trackIndex);
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; otherwise the choice is consumed without effect.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case 18:
                    // When the row is the service's current track it restarts from position 0; in
                    // that case and whenever the cache service is bound, the row's cached size is
                    // reset to 0. The list redraws only if one of these changes was made.
                    if (audioService != null && playlist != null) {
                        boolean needUpdate;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(trackIndex), 0);
                            }
                            needUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(trackIndex), 0);
                            needUpdate = true;
                        } else {
                            needUpdate = false;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                                break;
                            }
                            Intent deleteCacheIntent = new Intent("com.privinor.kidssong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteCacheIntent.putExtra("com.privinor.kidssong.extra.FROM_URI", selectedItem.uri);
                            startService(deleteCacheIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group that reaches this point returns true, even when a guard inside its case
            // skipped the action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Marks the index as current in the playlist, then, only if the adapter has an item there and
     * the service is present, gives the service this playlist and starts a play intent carrying
     * the index. Clearing titleView makes updateSeekBar fetch the title from the service again. If
     * serviceBound is false at this point the same intent is used to bind; otherwise the seek bar
     * is refreshed straight away.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Requires recyclerView from onCreate; the item is read through the adapter rather than
        // from the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if(selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.privinor.kidssong.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            titleView = null;
            if(!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Stores the request first. With storage permission already granted it calls setRingtone at
     * once, turning request type 3 into ringtone type 4, and clears the pending values. Without it
     * the system is asked, after a rationale dialog when the platform says one should be shown;
     * the request type doubles as the permission request code, which onRequestPermissionsResult
     * maps the same way.
     */
    private void ensureStoragePermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The callback reads the pending field rather than the method's
                                // parameter; the two are equal unless the request was cleared
                                // meanwhile.
                                ActivityCompat.requestPermissions(Audio175916.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then on OK opens the system page for this package's write-settings access
     * with request code 50; onActivityResult resumes the stored request from there. Cancel, or the
     * dialog being cancelled, clears the stored request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.privinor.kidssong"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * For request 50 it re-checks canWriteSettings instead of reading the result code; if access
     * is now granted and a request is stored, it continues to the storage permission step,
     * otherwise the stored request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener handles the dialog being cancelled without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the menu groups passed by ensureStoragePermission; a grant calls
     * setRingtone with the stored row, group 3 again becoming type 4, and an empty grantResults
     * array counts as refused. The pending values are cleared for every code, including those
     * passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privinor.kidssong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.privinor.kidssong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Maps ringtone types to the names used in toasts; there is no case for 3, because menu group
     * 3 is turned into 4 before any call reaches here.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Looks the seek bar up on every call. For the service's current playlist it enables the bar
     * and, once the player is prepared, sets the max to the duration, fills both time labels (0:00
     * for -1), restores the title if the cached view was cleared, starts the once-a-second updater
     * while playing and installs a listener that seeks on user drags; play/pause buttons are then
     * updated. For any other playlist the bar is disabled and the buttons are left as they are.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    int duration;
                    seekBar.setMax(audioService.getDuration());
                    if(titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the current playlist is playing;
                        // setProgress calls from the updater arrive with fromUser false and are
                        // ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * plays this screen's playlist, so a service busy with another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentPlaylist = false;
        if(isPlaying && isPlayingCurrentPlaylist()) {
            isPlayingCurrentPlaylist = true;
        }
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play hands this playlist to the service and plays its current index, but unlike playTrack it
     * leaves auto-resume alone. Prev and next go to the service when it plays this playlist;
     * otherwise they only move the list's current index and redraw. The shuffle button toggles
     * between two modes and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            switch(view.getId()) {
                case R.id.play:
                    if(audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist, track 0 is requested.
                        int trackIndex = 0;
                        if(playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        serviceIntent.putExtra("com.privinor.kidssong.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.privinor.kidssong.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        break;
                    }
                    break;
                case R.id.pause:
                    if(audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        break;
                    }
                    break;
                case R.id.stop:
                    if(audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        break;
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        // isPlayingCurrentPlaylist being true implies audioService is non-null, so
                        // the service calls here need no separate check.
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so one click always switches
                    // between the two.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and any unknown mode reset the icon and tint it inactive; SHUFFLE only changes
     * the tint to active and keeps the icon already shown.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch(playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and, separately, to the service's. Turning
     * shuffle on shuffles the local list, and the service list is shuffled as well unless
     * hasSameOrder reports it already has the local order. The indicator then updates, the mode is
     * stored under PLAYLIST_MODE with a synchronous commit, and a non-empty toast text is shown;
     * the options menu passes null, so no toast appears from there.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastText) {
        Playlist servicePlaylist;
        if(playlist != null) {
            playlist.shuffleMode = playlistMode;
            if(playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if(playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleServicePlaylist = true;
                // Without a local playlist the service list is always shuffled.
                if(playlist != null && servicePlaylist.hasSameOrder(playlist)) {
                    shuffleServicePlaylist = false;
                }
                if(shuffleServicePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getSharedPreferences("com.privinor.kidssong.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", playlistMode.name()); //$NON-NLS-1$
                prefsEditor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * A null or empty message is ignored; otherwise the one reused Toast gets the new text, so a
     * newer message replaces the one on screen.
     */
    private void showToast(final String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon tinted inactive; ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS to the plain icon, both ending tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            switch(repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike setPlaylistMode, the service gets the mode through its own setter rather than through
     * its playlist; the local playlist, the indicator and the REPEAT_MODE preference follow, and a
     * null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.privinor.kidssong.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reacts to service broadcasts only while the service plays this screen's playlist.
     * STATE_CHANGED drives the buttons, seek bar, title and blinking label and then redraws the
     * list; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows
     * its message as the title; TRACK_CHANGED is received but changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.privinor.kidssong.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.privinor.kidssong.extra.STATE");
                    intent.getIntExtra("com.privinor.kidssong.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(stateText)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            // Blinking stops for Preparing, Playing and Stopped, and the label is
                            // forced visible because the blink may have left it hidden; only
                            // Paused starts the blink.
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is blanked, unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if ("com.privinor.kidssong.broadcast.POSITION_CHANGED".equals(action)) {
                        if(seekBar != null) {
                            int position = intent.getIntExtra("com.privinor.kidssong.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    } else {
                        if("com.privinor.kidssong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String nowPlayingText = intent.getStringExtra("com.privinor.kidssong.extra.NOW_PLAYING_TEXT");
                            if(nowPlayingText != null && nowPlayingText.length() != 0) {
                                // A non-empty text is blanked while the service is stopped, unless
                                // the title already shows no_track; a missing or empty text
                                // becomes no_track.
                                if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            } else {
                                nowPlayingText = getString(R.string.no_track);
                            }
                            setTrackTitle(nowPlayingText);
                        } else {
                            if(!"com.privinor.kidssong.broadcast.TRACK_CHANGED".equals(action)) {
                                if("com.privinor.kidssong.broadcast.ERROR".equals(action)) {
                                    String message = intent.getStringExtra("com.privinor.kidssong.extra.ERROR_MESSAGE");
                                    if(message != null) {
                                        setTrackTitle(message);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * With the refresh item present the spinner is installed at once and no request is remembered;
     * without it, progressActive records the request so onCreateOptionsMenu installs the spinner
     * once the item exists.
     */
    private void showRefreshProgress() {
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Removes the spinner if the item exists and always drops any remembered request, so a later
     * menu creation does not show a stale spinner.
     */
    private void hideRefreshProgress() {
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View)null);
        }
        progressActive = false;
    }

    /**
     * A textColor of 0xFFFFFFFF is taken as the signal to use the toolbar theme's primary text
     * color; if the theme attribute is missing, activeColor keeps its previous value. The inactive
     * color is the theme's secondary text color derived from activeColor, or activeColor itself
     * without a theme. Transport buttons and time labels get the active color; shuffle and repeat
     * start inactive until their indicator methods retint them.
     */
    private void applyToolbarColors(int textColor) {
        if(textColor == 0xFFFFFFFF) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timePositionView = (TextView)findViewById(R.id.time_current);
        if(timePositionView != null) {
            timePositionView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeDurationView = (TextView)findViewById(R.id.time_total);
        if(timeDurationView != null) {
            timeDurationView.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * A title color of 0xFFFFFFFF leaves the controls' background as it is; any other color is
     * stored and painted behind the music controls. The body text color then goes to
     * applyToolbarColors, where that same value again selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyTextColor) {
        if(titleColor != 0xFFFFFFFF) {
            toolbarColor = titleColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if(controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyTextColor);
    }

    /**
     * Wires up the views first, then settles where the playlist comes from. When the manager is
     * idle, an expandable list is loaded from its saved file, with results arriving by broadcast,
     * while a fixed list is built straight from the resource arrays and shown. When the manager is
     * already busy, only the flags are set and the spinner shown for an expansion in progress.
     * Saved state restores the info dialog fields, title and menu flags beforehand.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio175916_activity_title);
        // setInflatedId(NO_ID) makes the inflated controls keep whatever id their own layout gives
        // them; if inflation returns null the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View controlsView = controlsStub.inflate();
            if(controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(sourceId == -1) {
            sourceId = AppHelper.getThemeId(this);
        }

        boolean wereGettingTrackInfo = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key matches the one onSaveInstanceState writes, which holds null when no stream
            // has failed.
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An open info dialog counts as an interrupted fetch too; either one makes the
            // playlist load below use a max age of 0 instead of the usual one.
            wereGettingTrackInfo = gettingTrackItem != null;
            if(showingTrackInfo) {
                wereGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoplay = false;
        boolean isExpanding;
        // Skips starting another load or expansion while the manager is still working on one, for
        // example after recreation during a refresh.
        if(!Audio175916_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio175916_track_types, R.array.Audio175916_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                if(!showingTrackInfo && !wereGettingTrackInfo) {
                    maxAgeMillis = 86400000L; // 24 hours
                } else {
                    maxAgeMillis = 0L;
                }
                loadPlaylistService(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio175916/playlist_650584_652434_175916";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio175916_track_files, R.array.Audio175916_track_titles, R.array.Audio175916_track_descriptions, R.array.Audio175916_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The flags are recomputed only on a fresh start; after recreation they were already
            // restored from the saved state.
            if(savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this, R.array.Audio175916_track_types, R.array.Audio175916_track_files);
                playlistExpandable = isExpandable;
                needRefreshAction = isExpandable;
            }
            if(Audio175916_PlaylistManager.isExpanding(this)) {
                isExpanding = true;
            } else {
                isExpanding = false;
            }
            if(isExpanding) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
        // Starts from the theme colors; onToolbarSwatchReady can replace them later with swatch
        // colors.
        applyToolbarColors(0xFFFFFFFF);
    }

    // Fills the track info dialog texts from the item and its stream metadata.
    private void fillTrackInfo(AudioItem item, TrackMetadata metaData) {
        // When stream metadata is present, the stream title follows the item title after a blank
        // line, and the server block lists status (online when status is non-zero),
        // listeners, peak, max and bitrate. Artist, album and year are always emptied here, so
        // onPrepareDialog hides those sections.
        if (metaData != null && metaData != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if(metaData.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metaData.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (metaData.status != 0?getString(R.string.metadata_status_online):getString(R.string.metadata_status_offline)) + lineSeparator +
                    getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, metaData.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, metaData.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, metaData.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch-task listeners. It clears the task and item at once, then posts the
     * dialog swap to the main-thread handler: the progress dialog (3) is removed, the spinner
     * hidden, the info fields filled, the scroll reset to 0 and the info dialog (2) shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metaData) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    hideRefreshProgress();
                    fillTrackInfo(item, metaData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from the last failed stream; while lastFailedStreamUri
     * is null, every non-null URI counts as new.
     */
    private boolean isNewStreamUri(String url) {
        return url != null && !url.equals(lastFailedStreamUri);
    }

    /**
     * False without a bound cache service or with a null or empty URI; otherwise checks whether a
     * file exists at the path the cache service gives for that URI.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Dialog 2 is the info view with an OK button, and both its close paths clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it cancels the
     * recorded fetch and removes the dialog from the managed dialogs, so the next showDialog(3)
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog androidDialog;
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                androidDialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                androidDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // If no task has been recorded yet, cancelling only closes the dialog and
                        // gettingTrackItem stays set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                androidDialog = super.onCreateDialog(id);
                break;
        }
        return androidDialog;
    }

    /**
     * Dialog 2 is filled from the fields on every showing rather than at creation, so the same
     * view shows new data after each fetch and after recreation. Each section, artist, album,
     * year, shoutcast and description, shows its heading, rule and text only for a non-empty
     * value; an empty title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once could use the previous content height and clamp the
                        // offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Preparing dialog 3 starts the fetch for gettingTrackItem. A live stream whose URI
            // equals lastFailedStreamUri is shown without metadata rather than fetched again. An error
            // records the URI in lastFailedStreamUri, and a successful fetch clears it.
            final AudioItem trackItem = gettingTrackItem;
            if(trackItem != null) {
                if(trackItem.type.isLiveStream()) {
                    if(isNewStreamUri(trackItem.uri)) {
                        gettingTrackItem = trackItem;
                        TrackInfoTask.Listener metadataTaskListener = new TrackInfoTask.Listener() {
                            public final void onError() {
                                lastFailedStreamUri = trackItem.uri;
                                showTrackInfo(trackItem, TrackMetadata.empty());
                            }

                            public final void onMetadataRetrieved(TrackMetadata metaData) {
                                lastFailedStreamUri = null;
                                showTrackInfo(trackItem, metaData);
                            }
                        };
                        // The task is recorded before execute so the progress dialog's cancel
                        // listener and onDestroy can reach it.
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataTaskListener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    // Files and assets go through tag readers instead; the listener handles
                    // metadata callbacks as well as onTagsRetrieved.
                    gettingTrackItem = trackItem;
                    final AudioItem item = trackItem;
                    TrackInfoTask.Listener tagsTaskListener = new TrackInfoTask.Listener() {
                        public final void onError() {
                            showTrackInfo(item, TrackMetadata.empty());
                        }

                        public final void onMetadataRetrieved(TrackMetadata metaData) {
                            showTrackInfo(item, metaData);
                        }

                        // The file's or asset's tags fill artist, album and year ("" for a
                        // missing tag). Title and description still come from the item.
                        @Override
                        public final void onTagsRetrieved(String title, final String artist, final String album, final String year) {
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    hideRefreshProgress();
                                    // fillTrackInfo with empty metadata empties artist, album and
                                    // year, so it must run before those three are set from the
                                    // tags.
                                    fillTrackInfo(item, TrackMetadata.empty());
                                    trackInfoArtist = artist != null ? artist : "";
                                    trackInfoAlbum = album != null ? album : "";
                                    trackInfoYear = year != null ? year : "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };
                    // Asset URIs are relative; with a non-empty playlist folder the asset name
                    // becomes folder/uri. Example: folder songs and uri a.mp3 open songs/a.mp3. If
                    // the asset cannot be opened, the dialog is still shown with empty metadata
                    // from the main-thread handler.
                    if(item.isAsset()) {
                        AssetFetchTask assetFetchTask = new AssetFetchTask(tagsTaskListener);
                        trackInfoTask = assetFetchTask;
                        try {
                            String internalUri = item.uri;
                            String filename = internalUri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                filename = folder + "/" + internalUri;
                            }
                            assetFetchTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch(IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(tagsTaskListener);
                        trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{item.uri});
                    }
                }
            } else if(handler != null) {
                // Without an item to fetch, the progress dialog is removed and an error toast is
                // shown instead.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio175916.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * On return from the background an expandable list is refreshed according to the manager's
     * last status: EXPANDED runs the expansion again and SAVED reloads the file with the same max
     * age onCreate uses by default; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio175916_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L); // 24 hours
            }
        }
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed; the service is started
     * explicitly only by the control intents. Receivers are registered here and unregistered in
     * onStop, so broadcasts sent while the screen is stopped are not seen, and updateSeekBar
     * resyncs from the service instead.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.privinor.kidssong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.privinor.kidssong.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privinor.kidssong.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.privinor.kidssong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.privinor.kidssong.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.privinor.kidssong.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.privinor.kidssong.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privinor.kidssong.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.privinor.kidssong.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privinor.kidssong.Audio175916.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.privinor.kidssong.Audio175916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.privinor.kidssong.Audio175916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.privinor.kidssong.Audio175916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.privinor.kidssong.Audio175916.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // On a first start the binding has not completed yet, so this only takes effect with a
        // service that is already connected; onServiceConnected runs it again.
        updateSeekBar();
    }

    /**
     * Order: an expandable playlist is saved unless the manager is already saving or expanding,
     * the cache sync is cancelled, the service is unbound if bound or still binding, and the three
     * receivers are dropped. The cached title view and seek bar are cleared so later lookups find
     * the views again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio175916_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested covers a bind whose callback has not arrived yet; that connection must be
        // unbound as well.
        if(serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running info fetch and drops the item and service references; the connection
     * itself was released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    /**
     * Saves the scroll row, current track and player state on every pause, so refreshList can
     * restore the row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Saves the info dialog state and texts, the menu flags and the title under the keys onCreate
     * reads back. The scroll offset is captured from the live view only while the dialog shows;
     * otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        // Written even when null, so onCreate then restores null.
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keeps the share item as an always-visible action when showShareAction is set and removes it
     * otherwise. The refresh item is kept only while needRefreshAction is true, and a spinner
     * request that arrived before the menu existed is installed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is only assigned here, so the spinner helpers work on the item of the latest
        // menu.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share prefers the service's now-playing text plus web URI when the player is prepared,
     * otherwise formats the playlist's current track, and falls back to the app name. Refresh
     * saves the list position and expands again. The shuffle entries leave processed false even
     * after acting, so the superclass also receives them; the repeat entries act only with a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch(item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                if(audioService != null && audioService.isPrepared()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    // The no_track text is never shared as a title.
                    if(serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null) {
                        if(currentItem.hasWebUri()) {
                            if(nowPlayingText.length() > 0) {
                                nowPlayingText = nowPlayingText + " ";
                            }
                            nowPlayingText = nowPlayingText + currentItem.uri;
                        }
                    }
                } else if(playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if(nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppHelper.getAppName(this, sourceId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(shareIntent);
                processed = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                processed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
        }
        if(!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if(shuffleSubMenu != null) {
                int menuResourceId;
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if(playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuResourceId = R.id.shuffle_mode_off;
                } else {
                    menuResourceId = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = shuffleSubMenu.findItem(menuResourceId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if(repeatSubMenu != null) {
                int menuResourceId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                    default:
                        menuResourceId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuResourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuResourceId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(menuResourceId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Brings the cache states of the playlist's tracks in line with the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground and onPostExecute dereference it without a
         * check.
         */
        Audio175916 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the main thread and returns whether any row changed. A track whose cache entry
         * is marked completed is marked incomplete unless caching is enabled and its file exists.
         * With the audio service bound, the service's current track is then set to STREAMING,
         * PLAYING or PAUSED from the player's state. The loop stops early once the task is
         * cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needRefresh;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceTrack;
                    if (isCurrentPlaylist) {
                        serviceTrack = activity.audioService.getCurrentItem();
                    } else {
                        serviceTrack = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    needRefresh = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String cacheKey = track.uri;
                            boolean isServiceTrack = track.matches(serviceTrack);
                            if (activity.cacheService.containsItem(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
                                if (cacheItem.completed && !(cachingEnabled && activity.cachedFileExists(cacheKey))) {
                                    activity.cacheService.setCompleted(cacheKey, false);
                                    needRefresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a download left in the QUEUED state is
                                // queued again, but only for cacheable tracks that are not live
                                // streams. Separately, a track shown as PLAYING or STREAMING that
                                // is not the service's current track in the current playlist is
                                // reset to STOPPED, so only one row ever shows as active.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.startDownload(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isServiceTrack)) {
                                    activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                            if (isCurrentPlaylist && isServiceTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    } else {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the completed flags are checked; the play
                    // states are left as they are.
                    int trackCount = activity.playlist.size();
                    needRefresh = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String cacheKey = track.uri;
                            if (activity.cacheService.containsItem(cacheKey) && activity.cacheService.getItem(cacheKey).completed && !(cachingEnabled && activity.cachedFileExists(cacheKey))) {
                                activity.cacheService.setCompleted(cacheKey, false);
                                needRefresh = true;
                            }
                        }
                    }
                }
            } else {
                needRefresh = false;
            }
            return needRefresh;
        }

        /**
         * Runs on the main thread; the list redraws only when the task was not cancelled and some
         * row changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
