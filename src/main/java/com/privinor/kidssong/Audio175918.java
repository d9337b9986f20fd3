/*
 * Drives an audio playlist screen: it lists tracks in a RecyclerView, shows play, pause, seek and
 * mode controls, and sends playback to a bound AudioService while AudioCacheService tracks
 * downloaded copies. The playlist is built from resource arrays in onCreate. When it is
 * expandable, it is requested instead from Audio175918_PlaylistManager, whose PLAYLIST_LOADED,
 * PLAYLIST_EXPANDED and ERROR broadcasts hand it back through the manager's static
 * current-playlist slot. Service broadcasts update the seek bar, title and buttons, but only while
 * the service plays a playlist matching this one. Shuffle and repeat modes are stored in shared
 * preferences and copied into both the local and the service playlist. onStart binds and registers
 * receivers; onStop saves, unbinds and unregisters, so the service keeps playing after the screen
 * stops.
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
import android.media.RingtoneManager;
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

/**
 * The three listener interfaces route taps on the control buttons to onClick, row taps to
 * onItemClick, and row long-presses to onCreateItemContextMenu. The entry chosen from that context
 * menu comes back through onContextItemSelected.
 */
public class Audio175918 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Set true only inside onRetainCustomNonConfigurationInstance and reset to false in onPause.
   */
  private boolean retainingConfig;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * -1 means the theme has not been looked up yet. onCreate fills it from AppHelper, and both
   * share actions pass it when building the fallback text that names the app.
   */
  int themeId = -1;
  /**
   * These two fields hold a tone request across asynchronous steps: the write-settings screen and
   * the storage permission prompt. The code is 1, 2 or 3 for ringtone, notification and alarm, as
   * mapped in ensureStorageAndSetTone. -1 in either field means nothing is pending. Every
   * finishing or declining path resets both to -1, so a permission granted later cannot replay an
   * old request.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is created lazily and reused, so rapid mode toggles replace its text instead of
   * queuing one toast per tap.
   */
  private Toast toast = null;
  /**
   * Both start at the same value and are replaced by applyToolbarColors. The active color tints
   * the player controls and the indicators of enabled modes; the inactive color marks disabled
   * shuffle or repeat.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  private int swatchColor;
  /**
   * Holds the visibility the next blink tick applies before flipping it, so consecutive ticks
   * alternate between VISIBLE and INVISIBLE.
   */
  private boolean blinkVisible = false;

  /**
   * Created while the activity is constructed, so posted runnables run on that thread's looper.
   * Track-info results are posted here before any dialog is touched.
   */
  private final Handler handler = new Handler();

  // Track info metadata
  boolean showingTrackInfo;
  /**
   * The trackInfo fields feed the track info dialog (id 2). showTrackInfo or the tag listener
   * fills them, onPrepareDialog copies them into the views, and onSaveInstanceState stores them so
   * a recreated activity can rebuild the same dialog. showingTrackInfo is cleared by the dialog's
   * OK and cancel handlers.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the dialog's ScrollView. It is captured on save, re-applied by a
   * posted scrollTo when the description is shown, and reset to 0 whenever new info is loaded.
   */
  int trackInfoScrollY;
  private View trackInfoView;

  // Track info being fetched
  AudioItem pendingTrackInfoItem;
  /**
   * trackInfoTask is the running fetch; cancelling the spinner or destroying the activity cancels
   * it. pendingTrackInfoItem is set before the spinner dialog opens and is the item that
   * onPrepareDialog fetches. It is parceled on save, and a non-null value makes onCreate call
   * loadPlaylist with a maximum age of 0 instead of a day.
   */
  TrackInfoTask trackInfoTask;

  /**
   * URI of the last stream whose metadata fetch failed. isNewStreamUri returns false for it, so
   * the next info request for that stream shows an empty result without fetching again. volatile
   * makes a write from any thread visible to other threads. The value is saved under the
   * LastBad7Html key.
   */
  volatile String lastFailedStreamUri;

  // JSON resource loading
  private boolean playlistIsExpandable;
  /**
   * When true, the next refreshPlaylistView or service connection starts track 0 and clears the
   * flag; onCreate resets it to false.
   */
  private boolean refreshPending;

  // Audio service
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Null until playbackConnection connects, and set back to null in onDestroy. Every use is
   * therefore guarded by a null check or by isPlayingThisPlaylist.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private AudioCache audioCache;
  /**
   * Holds the cache-state reconciliation task; onStop cancels it and drops the reference.
   */
  private CacheStateTask cacheStateTask;

  /**
   * Set when showProgressIndicator runs before the options menu exists. onCreateOptionsMenu then
   * shows the spinner once refreshItem has been found.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh menu item is kept. It is true when the playlist is expandable and
   * is saved across recreation.
   */
  private boolean needRefreshAction;
  private MenuItem refreshItem;
  private Playlist playlist;
  /**
   * Last text given to setTrackTitle. It is kept even when the title view is missing, so it
   * survives recreation. Comparing it with the no_track string decides whether a stopped player
   * blanks the title or keeps the no-track message.
   */
  private String statusText;
  /**
   * serviceBinding is true from the bindService call onward, and serviceBound once
   * onServiceConnected runs. onStart binds only when both are false, and onStop unbinds when
   * either is true, so each bind is paired with one unbind.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Feature switches read by the context menu and the options menu. With these initial values only
   * the share entries appear; the ringtone, notification and alarm entries are not added.
   */
  private boolean showRingtoneOption = false;
  private boolean showNotificationOption = false;
  private boolean showAlarmOption = false;
  private boolean showShareOption = true;
  private boolean showShareAction = true;

  private static boolean defaultEnabled = true;
  /**
   * Used by isParentReachable with the "material" key.
   */
  private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

  /**
   * Screen rotation recorded in onCreate from the default display; it stays -1 if no display is
   * returned.
   */
  private int displayRotation = -1;

  /**
   * Connection for the playback service. The binder is a ServiceBinder whose serviceRef yields the
   * AudioService instance.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      // Initialize playlist controls
      refreshPlayerControls();

      // Start blinking the current time while paused
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) blinker.start();
      }

      // Reconciles playlists on connect. A service with an empty playlist gets this screen's
      // playlist. A service already holding a matching playlist lends its own instance, so the
      // screen and the service share the current index and state. A service playing a different
      // playlist is left untouched. In the first two cases startPosition goes to 0 and auto-resume
      // is turned off.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) { // need to copy playlist into service
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        } else {
          if (playlist.matches(servicePlaylist)) { // is this the service's playlist?
            // Adopt the playlist that the service is using
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // refreshPending asks for playback from the first track once the playlist is in place. The
        // flag is cleared so a later reconnection does not restart playback.
        if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }

      // Initialize modes and indicators
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    } // onServiceConnected

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  }; // ServiceConnection

  /**
   * Connection for the cache service. On connect it asks the service for this screen's cache file;
   * on disconnect it drops the bound flag and the AudioCache reference.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.requestFile("Audio175918_cache.dat");
    } // onServiceConnected

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      audioCache = null;
    }
  };

  // Blink text view
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      // Toggle current time text view's visibility
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Timer to update seekbar
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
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

  // Audio service broadcast receiver
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist()) {
        if ("com.privinor.kidssong.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.privinor.kidssong.extra.STATE");
          intent.getIntExtra("com.privinor.kidssong.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // onStop nulls seekBar, so it is looked up again before being reset.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // Blanks the title unless it holds the no_track message, which stays visible after
            // stopping.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlayerControls();
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          default:
            break;
          }
          // Update playlist
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.privinor.kidssong.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int thisSeekPosition = intent.getIntExtra("com.privinor.kidssong.extra.SEEK_POSITION", 0);
            seekBar.setProgress(thisSeekPosition);
            setCurrentTimeText(TimeFormatter.format(thisSeekPosition));
          }
        } else if ("com.privinor.kidssong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.privinor.kidssong.extra.NOW_PLAYING_TEXT");
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          } else {
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                nowPlayingText = "";
              }
            }
          }
          setTrackTitle(nowPlayingText);
        } else if (!"com.privinor.kidssong.broadcast.TRACK_CHANGED".equals(action)
            && "com.privinor.kidssong.broadcast.ERROR".equals(action)) {
          // Error messages replace the title text. TRACK_CHANGED broadcasts reach this receiver
          // but change nothing here.
          String errorMessage = intent.getStringExtra("com.privinor.kidssong.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    } // onReceive
  } // AudioServiceReceiver

  // Audio cache broadcast receiver
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
  }

  // Ringtone-setting broadcast receiver
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.privinor.kidssong.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.privinor.kidssong.SetRingtoneService.ERROR".equals(action);
      }
    }
  } // SetRingtoneReceiver

  // Playlist broadcast receiver
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // copyIntoService is computed before the field is replaced, so it compares the service
      // playlist with the old local one. The service therefore receives the new playlist only when
      // it had none or was playing the old version. The stored modes carry over to the loaded
      // playlist, the playlist is saved again, and blinking resumes if this playlist is paused.
      if ("com.privinor.kidssong.Audio175918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean copyIntoService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio175918_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          adoptServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (copyIntoService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlayerControls();
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.privinor.kidssong.Audio175918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Couldn't load the playlist, so expand it
        expandPlaylist();
      } else if ("com.privinor.kidssong.Audio175918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as PLAYLIST_LOADED, without saving again and without resuming the blink. The
        // spinner started by expandPlaylist is hidden even when no playlist came back.
        boolean copyIntoService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio175918_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          adoptServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (copyIntoService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        hideProgressIndicator();
      } else if (!"com.privinor.kidssong.Audio175918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.privinor.kidssong.Audio175918.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has an effect
        // here: it closes the spinner.
        String status = intent.getStringExtra("com.privinor.kidssong.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
          case ERROR_EXPANDING:
            hideProgressIndicator();
            break;
          default:
            break;
          }
        }
      }
    } // onReceive
  } // PlaylistManagerReceiver

  // Brings cache item states in line with the playlist and the player
  final class CacheStateTask extends AsyncTask<String, Void, Object> {
    /**
     * The task runs on a background thread and returns a Boolean telling onPostExecute whether the
     * list must be redrawn. This field must be assigned before execute, because doInBackground
     * reads the playlist and both services through it. The loops stop early once the task is
     * cancelled.
     */
    Audio175918 activity;

    @Override
    protected final Object doInBackground(String... params) {
      boolean playlistChanged;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean cacheEnabled = CachePrefs.isCacheEnabled();
        boolean autoDownload = CachePrefs.isAutoDownload();
        if (activity.audioService != null) {
          // Item states are compared with the service's current item only when the service plays
          // this playlist; otherwise the comparison uses AudioItem.empty().
          boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem audioServiceItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          playlistChanged = false;
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean itemPlaying = item.matches(audioServiceItem);
              // See if item is in cache
              if (activity.audioCacheService.containsItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // A completed entry stays completed only if caching is enabled and its file still
                // exists. With caching disabled, every completed entry is marked incomplete.
                if (cacheItem.completed) {
                  // Verify that the cached file still exists
                  boolean cached = false;
                  if (cacheEnabled) {
                    cached = activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists();
                  }
                  if (!cached) {
                    activity.audioCacheService.setCompleted(url, false);
                    playlistChanged = true;
                  }
                }
                // Queued downloads restart only with auto-download on, and only for cacheable
                // items that are not live streams. The two false flags match the plain download
                // menu action.
                CacheItem.CacheState status = cacheItem.state;
                // Auto-resume download
                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.startDownload(item.uri, false, false);
                  }
                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                  if (!isServicePlaylist || !itemPlaying) {
                    // Fix items wrongly marked as playing
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                    playlistChanged = true;
                  }
                }
              }
              // Make sure playing item is marked as playing
              if (isServicePlaylist && itemPlaying) {
                // The current item is set to STREAMING, PLAYING or PAUSED from the live player
                // state. A stopped player leaves its status as set above.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    playlistChanged = true;
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    playlistChanged = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  playlistChanged = true;
                }
              }
            }
          }
        } else {
          // No audio service - only verify completed items
          int trackCount = activity.playlist.size();
          // Without a playback service, only the on-disk check for completed entries runs; play
          // states are left alone.
          playlistChanged = false;
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.containsItem(url) && activity.audioCacheService.getItem(url).completed) {
                boolean cached = false;
                if (cacheEnabled) {
                  cached = activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists();
                }
                if (!cached) {
                  activity.audioCacheService.setCompleted(url, false);
                  playlistChanged = true;
                }
              }
            }
          }
        }
      } else {
        playlistChanged = false;
      }
      return playlistChanged;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The list is redrawn only if the task was not cancelled and some state changed; the
      // recycler may already be gone.
      Boolean playlistChanged = (Boolean) result;
      if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
        // Update playlist adapter
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  // Set ringtone stuff

  private void ensureStorageAndSetTone(int requestCode, int trackIndex) {
    // Store details for others who need to know what's requested
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    // Sets a track as ringtone, notification or alarm sound once writing to external storage is
    // permitted. The request code doubles as the permission request code, so
    // onRequestPermissionsResult can map 1, 2 or 3 back to a tone type. The pending values are
    // stored first, because the permission and rationale paths finish later in callbacks. On the
    // direct path they are cleared right after the tone is set.
    if (ContextCompat.checkSelfPermission(Audio175918.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio175918.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The rationale dialog wires OK and Cancel to one listener. Only the positive button
        // continues to the system prompt, using the stored request code.
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio175918.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              // Ignore by clearing pending values
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            // Ignore by clearing pending values
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(Audio175918.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Proceed with request
      switch (requestCode) {
      case 1:
        setTrackAsTone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setTrackAsTone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setTrackAsTone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }
      // Clear pending values
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  // JSON resource loading
  private void loadPlaylist(long maxAge) {
    // Asks the playlist manager service to read the saved JSON playlist if it is at most maxAge
    // milliseconds old. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
    // latter triggers expandPlaylist.
    Intent intent = new Intent("com.privinor.kidssong.Audio175918.PlaylistManager.action.LOAD", null, Audio175918.this, Audio175918_PlaylistManager.class);
    intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", "Audio175918_playlist.json");
    intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Fills the track info fields from a stream's metadata and swaps the spinner dialog for the info
   * dialog. Clearing the task and the pending item first marks the fetch as finished. The dialog
   * work is posted to the handler because the callers are fetch callbacks. With metadata, a song
   * title is added after a blank line: item "Radio" and song "Tune" give "Radio", two line
   * separators, then "Tune". Missing or empty metadata gives just the item title and no stream
   * section.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    // Show track info
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            // A nonzero status is shown as online.
            sb.append((metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            sb.append(lineSeparator)
              .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
              .append(lineSeparator)
              .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
              .append(lineSeparator)
              .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
              .append(lineSeparator)
              .append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoShoutcast = sb.toString();
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "" ;
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewStreamUri(item.uri);
        } // run
      }); // post runnable to handler
    } // if handler
  } // showTrackInfo()

  // Audio playlist control

  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    // SEQUENTIAL and any other mode reset the icon and dim it; SHUFFLE only recolors whichever
    // icon is showing.
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (mode) {
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Sets the shuffle mode on the local playlist and on the service's playlist, shuffling each when
   * shuffle is turned on. When the service already holds the same instance, or one in the same
   * order, hasSameOrder is true and it is not shuffled a second time. The mode is committed under
   * PLAYLIST_MODE, which getShuffleMode reads, and a toast appears only for a non-empty message.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastString) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle(); // reshuffle
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getSharedPreferences("com.privinor.kidssong.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastString != null && toastString.length() > 0) {
      showToast(toastString);
    }
  }

  // Audio control buttons

  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (mode) {
      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Pushes the repeat mode to the service and the local playlist, repaints the indicator, and
   * commits the mode under REPEAT_MODE so getRepeatMode returns it. The menu variants pass null to
   * skip the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getSharedPreferences("com.privinor.kidssong.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastString != null && toastString.length() > 0) {
      showToast(toastString);
    }
  }

  // Confirm dialogs

  private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share clickListener, so the listener must tell them apart by the which
    // argument. A back press or an outside touch reaches cancelListener instead.
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio175918.this);
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener);
    android.support.v7.app.AlertDialog dialog = builder.create();
    dialog.show();
  }

  // Audio service controls

  private void updatePlayPauseButtons(boolean playing) {
    // Exactly one of play and pause is visible. Pause shows only when the caller reports playing
    // and the service plays this playlist; play shows otherwise. The buttons are looked up lazily
    // because the views may not have been found yet.
    boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playingThisPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playingThisPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False for a null URI and for the URI last recorded in lastFailedStreamUri.
   */
  private boolean isNewStreamUri(String uri) {
    return (uri != null && !uri.equals(lastFailedStreamUri));
  }

  // Set ringtone/notification/alarm sound

  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    // Store details for others who need to know what's requested
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

      // After the user confirms, opens the system screen that grants write-settings permission to
      // this package, using request code 50. onActivityResult picks up the stored pending values
      // from there.
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.privinor.kidssong"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            // Ignore by clearing pending values
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        public final void onCancel(DialogInterface dialog) {
          // Ignore by clearing pending values
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  // Hands a freshly loaded playlist to the service, keeping the service's current track
  private void adoptServicePlaylist(Playlist newPlaylist) {
    // Callers assign the playlist field before calling, so the field and newPlaylist are the same
    // object here. When the service's playlist is a different object but matches, the service's
    // current track is carried over. Its index is reused if it still points at the service's
    // current item; otherwise the item is searched in the new list, first by item and then by URI,
    // and an invalid index is skipped. A non-matching service playlist returns early and keeps
    // playing untouched.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepareMerge();
        if (!servicePlaylist.isSameAs(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state, so row indicators stay correct
        // after the swap.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  // Show toast with no delay

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(Audio175918.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  // Text to share for a track
  private String getNowListeningText(AudioItem item) {
    // Builds the share sentence for one item. The title is followed by whichever of artist, album
    // and year exist, in parentheses, comma-separated in that order: title "Song", artist "A" and
    // album "B" give "Song (A, B)". A web URI is then appended after a space. Without a title the
    // URI alone is used, or an empty string. The result always passes through the listening_to
    // format.
    String text;
    if (item != null) {
      text = item.title;
      if (text != null && text.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = text + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasAlbum) {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasYear) {
            details = details + year;
          }
          text = details + ")";
        }
        if (item.hasWebUri()) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        } else {
          text = "";
        }
      }
    } else {
      text = "";
    }
    return getString(R.string.listening_to, text);
  }

  // Current time, total time text views

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  // Toolbar icons color

  private void applyToolbarColors(int newColor) {
    // -1 asks for the toolbar theme's primary text color; any other value is used as given. The
    // inactive color comes from the theme's secondary text color, or equals the active one when
    // there is no toolbar theme. Controls and time labels take the active color while both
    // indicators start inactive, so updateShuffleIndicator and updateRepeatIndicator must run
    // afterwards to show active modes.
    if (newColor == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      activeColor = newColor;
    }
    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
    }
    ImageView image = (ImageView)findViewById(R.id.play);
    if (image != null) {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    image = (ImageView)findViewById(R.id.prev);
    if (image != null) {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.next);
    if (image != null) {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.indicator_shuffle);
    if (image != null) {
      image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.indicator_repeat);
    if (image != null) {
      image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  // Set track as ringtone/notification/alarm sound

  private void setTrackAsTone(int trackIndex, int ringtoneType) {
    // Checks run in this order: mounted external storage, a playlist, a valid index, a non-live
    // item, then telephony for ringtones only. Each failure shows its own long toast. The work
    // itself goes to SetRingtoneService with the item, the playlist folder and the tone type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            // Can't set live audio stream as a tone
            Toast.makeText(Audio175918.this, getString(R.string.unable_to_set_live_stream, getToneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else {
            // Send a message to the SetRingtoneService
            if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(Audio175918.this, SetRingtoneService.class);
              intent.putExtra("com.privinor.kidssong.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.privinor.kidssong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.privinor.kidssong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            } else {
              // Can't set ringtone on a device without telephony
              Toast.makeText(Audio175918.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(Audio175918.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio175918.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio175918.this, getString(R.string.unable_to_set_no_external_storage, getToneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  // Current time text view

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  // Audio playback stuff

  private void playTrack(int trackIndex) {
    // Moves the playlist cursor, fetches the item through the adapter, which must hold the same
    // playlist, and starts the service's play action for that index with the playlist copied in.
    // Nothing plays while audioService is null. trackTitleView is nulled so it is looked up again
    // later. A bind is requested if the connection was lost; otherwise the controls refresh at
    // once.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioItem audioItem = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      audioItem = adapter.getItem(trackIndex);
    }
    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, Audio175918.this, audioService.getClass());
        intent.putExtra("com.privinor.kidssong.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        } else {
          refreshPlayerControls();
        }
      }
    }
  }

  /**
   * Only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException.
   */
  private String getToneTypeName(int type) {
    String typeString;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      typeString = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      typeString = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      typeString = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeString;
  }

  /**
   * Registers an empty playlist shell as the manager's current playlist, with the stored modes and
   * the same id and owner as the one built in onCreate. It then asks the manager to fill the shell
   * from the resource arrays and save the JSON file. The result arrives as PLAYLIST_EXPANDED or
   * ERROR, and the spinner shown here stays until one of them arrives.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.privinor.kidssong.Audio175918.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio175918_PlaylistManager.class);
    // Create playlist to expand
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio175918/" + "playlist_650584_652434" + "_" + "175918";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio175918_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio175918_track_files);
    expandIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio175918_track_titles);
    expandIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio175918_track_descriptions);
    expandIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio175918_track_types);
    expandIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", "Audio175918_playlist.json");
    expandIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); // save playlist after expanding
    startService(expandIntent);
    showProgressIndicator();
  }

  // Track title text view

  private void setTrackTitle(final String text) {
    // statusText is updated first so it is saved even when the title view cannot be found.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Creates the adapter once and later only swaps its playlist, then scrolls to the row saved by
   * savePlaylistState (default 0). With refreshPending, playback starts at track 0 only if the
   * service is stopped or is paused on another playlist, so active playback of this list is not
   * interrupted.
   */
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio175918));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        int index = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      if (refreshPending && playlist != null && audioService != null) {
        boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
          playTrack(0);
        }
        refreshPending = false;
      }
    }
  }

  /**
   * The preference lookup defaults to OFF, so the mode comes from preferences whenever they exist.
   * The fallbacks apply only if getSharedPreferences returns null. A stored name that is not a
   * RepeatMode constant makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences preferences = getSharedPreferences("com.privinor.kidssong.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeName);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same pattern as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences preferences = getSharedPreferences("com.privinor.kidssong.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeName);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  // Helper stuff

  private void savePlaylistState() {
    // Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
    // player state and current index. Nothing is saved before the layout manager exists.
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * False when either side is missing; otherwise it delegates to Playlist.matches.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
  }

  /**
   * Settings.System.canWrite exists from API 23 (M). Older versions grant this permission at
   * install time, so the method returns true.
   */
  private boolean canWriteSettings() {
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Reports telephony unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager also
   * counts as telephony.
   */
  private boolean hasTelephony()
  {
    boolean retVal = true;
    TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telMan != null && telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) { // no telephony
      retVal = false;
    }
    return retVal;
  }

  /**
   * Swaps the refresh menu item for an indeterminate progress view. Before the menu exists, it
   * only records the request for onCreateOptionsMenu.
   */
  private void showProgressIndicator() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideProgressIndicator() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Looks up the seek bar afresh on each call, since onStop drops it. The bar is enabled only
   * while the service plays this playlist. With a prepared player, its maximum is the duration,
   * the progress and time labels come from the service, and the one-second updater starts when
   * playing. A duration or position of -1 means unknown and shows 0:00. The listener seeks only
   * for user drags, so code-driven progress updates never seek.
   */
  private void refreshPlayerControls() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          // Initialize progress bar and time indicator, and run a timer to update seekbar
          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int totalDuration = audioService.getDuration();
          if (totalDuration != -1) {
            setTotalTimeText(TimeFormatter.format(totalDuration));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  // JSON resource loading

  private void savePlaylist() {
    // The manager takes the playlist from its static slot, so it is set there before the SAVE
    // intent is sent.
    Intent intent = new Intent("com.privinor.kidssong.Audio175918.PlaylistManager.action.SAVE", null, Audio175918.this, Audio175918_PlaylistManager.class);
    intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", "Audio175918_playlist.json");
    Audio175918_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Configuration-change save/restore

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being kept for a configuration change.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The keys written here are the ones onCreate reads back. The scroll offset is read from the
    // live dialog view only while the info dialog is showing; otherwise no offset is written.
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastFailedStreamUri);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    outState.putString("StatusText", statusText);
  } // onSaveInstanceState

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Order matters here. The controls stub is inflated before the buttons are looked up. The
    // recycler and its layout manager exist before any playlist view refresh. Saved fields are
    // restored before deciding how to load the playlist, because pendingTrackInfoItem and
    // showingTrackInfo change the load age.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio175918_activity_title);

    // Music controls view stub
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id set in the inflated layout instead of replacing it with one from the
      // stub.
      stub.setInflatedId(ViewStub.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // Set up RecyclerView
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeId == -1) {
      themeId = AppHelper.getThemeId(this);
    }

    // Restore settings from previous state
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    refreshPending = false;

    if (!Audio175918_PlaylistManager.isLoadingOrExpanding(this)) { // don't load or expand playlist if the playlist service is doing one or the other
      // An expandable playlist is loaded through the manager and gets a refresh action. Otherwise
      // the playlist is built at once from the four resource arrays with the stored modes and
      // shown immediately.
      playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio175918_track_types, R.array.Audio175918_track_files);
      if (playlistIsExpandable) {
        needRefreshAction = true;
        loadPlaylist((showingTrackInfo || pendingTrackInfoItem != null) ? 0L : 86400000L); // load saved JSON file if not older than a day
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio175918/" + "playlist_650584_652434" + "_" + "175918";
        builder = builder.fromResources(this, R.array.Audio175918_track_files, R.array.Audio175918_track_titles, R.array.Audio175918_track_descriptions, R.array.Audio175918_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    } else { // loading or expanding already in progress
      // After recreation these flags were already restored from the bundle; only a fresh start
      // recomputes them.
      if (savedInstanceState == null) {
        playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio175918_track_types, R.array.Audio175918_track_files);
        needRefreshAction = playlistIsExpandable;
      }
      // If already expanding, need to get the progress indicator back
      if (Audio175918_PlaylistManager.isExpanding(this)) {
        showProgressIndicator();
      }
    }

    // Make this activity's audio volume keys adjust playback volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // AdLayout
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);

    WindowManager mgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = mgr.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Set up colors
    applyToolbarColors(-1);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the write-settings screen. If the permission is now granted and a request
    // is still pending, it continues to the storage check; otherwise the pending request is
    // discarded.
    switch (requestCode) {
    case 50:
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          // Set ringtone/notification/alarm
          ensureStorageAndSetTone(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        // Not permitted - ignore action by clearing pending values
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
      break;
    default:
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {

    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    // Play sends the playlist's current index, or 0 without a playlist, to the service. Previous
    // and next go to the service only when it plays this playlist; otherwise they only move the
    // local cursor and redraw the list. Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back
    // to OFF.
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          // Play current track
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, Audio175918.this, audioService.getClass());
          int trackIndex = 0;
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }
          intent.putExtra("com.privinor.kidssong.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.privinor.kidssong.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      } else if (viewId == R.id.pause) {
        // Pause
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, Audio175918.this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        // Stop
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Audio175918.this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        // Previous
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, Audio175918.this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist == null) {
            Toast.makeText(Audio175918.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          } else {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } else if (viewId == R.id.next) {
        // Next
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, Audio175918.this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist == null) {
            Toast.makeText(Audio175918.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          } else {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Toggle shuffle
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // Cycle through repeat modes
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        default:
          break;
        }
      }
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored; any other position starts that track.
    int trackIndex = position;
    if(trackIndex >= 0) {
      playTrack(trackIndex);
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Each entry's group id names the action and its item id carries the track index, which
    // onContextItemSelected reads back. Here only track info (6) and groups 1 to 4 are added, each
    // guarded by its option flag. An invalid position adds nothing.
    int trackIndex = -1;
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        trackIndex = position;
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneOption && hasTelephony()) {
          menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
          menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
          menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
          menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Item id -1 is not handled here. Every recognized group reports the event as consumed, even
    // when its guard skips the action; unknown groups fall through to the superclass.
    int id = item.getItemId();
    boolean consumed = false;

    if (id != -1) {
      int category = item.getGroupId();
      switch (category) {
      // Opening spinner dialog 3 starts the fetch, because onPrepareDialog for that id reads
      // pendingTrackInfoItem.
      case 6: { // track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingTrackInfoItem = audioItem;
            // Show progress dialog while fetching the track info
            showDialog(3);
          }
        }
        consumed = true;
        break;
      }
      case 1: // set as ringtone
        if (showRingtoneOption) {
          if (canWriteSettings()) {
            ensureStorageAndSetTone(1, id);
          } else {
            requestWriteSettingsPermission(1, id);
          }
        }
        consumed = true;
        break;
      case 2: // set as notification sound
        if (showNotificationOption) {
          if (canWriteSettings()) {
            ensureStorageAndSetTone(2, id);
          } else {
            requestWriteSettingsPermission(2, id);
          }
        }
        consumed = true;
        break;
      case 3: // set as alarm sound
        if (showAlarmOption) {
          if (canWriteSettings()) {
            ensureStorageAndSetTone(3, id);
          } else {
            requestWriteSettingsPermission(3, id);
          }
        }
        consumed = true;
        break;
      case 4: { // share
        if (showShareOption) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              String listeningTo = getNowListeningText(audioItem);
              if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, AppHelper.getAppName(this, themeId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            } else {
              Toast.makeText(Audio175918.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(Audio175918.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        consumed = true;
        break;
      }
      // Groups 11 and 12 download a cacheable, non-live item, with autoplay for 11. The bound
      // cache service is called directly when available; otherwise an intent starts
      // AudioCacheService with the same URI and flag.
      case 11: { // download and play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.startDownload(audioItem.uri, false, true);
            } else {
              Intent intent = new Intent("com.privinor.kidssong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.privinor.kidssong.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.privinor.kidssong.extra.AUTOPLAY", true);
              startService(intent);
            }
          }
        }
        consumed = true;
        break;
      }
      case 12: { // download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.startDownload(audioItem.uri, false, false);
            } else {
              Intent intent = new Intent("com.privinor.kidssong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.privinor.kidssong.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.privinor.kidssong.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        consumed = true;
        break;
      }
      case 13: { // cancel download
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        consumed = true;
        break;
      }
      case 14:
        playTrack(id);
        consumed = true;
        break;
      case 15:
        playTrack(id);
        consumed = true;
        break;
      // Pause, stop and rewind act on the player only for the track currently playing from this
      // playlist. Setting startPosition to 0 and turning auto-resume off keep the service from
      // resuming afterwards.
      case 16: // pause
        if(audioService != null && playlist != null) {
          if(isPlayingThisPlaylist() && playlist.isCurrentIndex(id)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, Audio175918.this, audioService.getClass());
            startService(intent);
          }
        }
        consumed = true;
        break;
      case 17: // stop
        if(audioService != null && playlist != null) {
          if (isPlayingThisPlaylist() && playlist.isCurrentIndex(id)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getStopAction(), null, Audio175918.this, audioService.getClass());
            startService(intent);
          }
        }
        consumed = true;
        break;
      // For the playing track, rewind seeks to 0 and resets the cached size. For any other track
      // it only resets the cached size, which needs the bound cache service.
      case 18: // rewind
        if(audioService != null && playlist != null) {
          if (isPlayingThisPlaylist() && playlist.isCurrentIndex(id)) {
            // Same as stop, except scrub to the start
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setSize(playlist.getUri(id), 0);
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
          } else if(audioCacheService != null) {
            audioCacheService.setSize(playlist.getUri(id), 0);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        consumed = true;
        break;
      case 19: { // delete cached file
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent intent = new Intent("com.privinor.kidssong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.privinor.kidssong.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        consumed = true;
        break;
      }
      default:
        break;
      } // switch category
    }
    return consumed || super.onContextItemSelected(item);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // These are managed dialogs. onCreateDialog builds each id once, onPrepareDialog refreshes it
    // before each showing, and removeDialog discards it so the next showDialog builds a new one.
    // Id 2 is the info dialog; id 3 is the fetch spinner, whose cancel stops the running task.
    Dialog dialog = null;
    switch (id) {
    case 2:
      // Track Info dialog
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          });
      dialog = builder.create();
      break;
    case 3:
      // Progress dialog while track info is fetched
      ProgressDialog spinner = new ProgressDialog(this);
      dialog = spinner;
      spinner.setMessage(getString(R.string.getting_track_info));
      spinner.setIndeterminate(true);
      spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public final void onCancel(DialogInterface dialog) {
          // Cancel track info download
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            removeDialog(3); // remove spinner
          }
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // refreshItem is kept only when the refresh action is needed. A spinner requested before the
    // menu existed is shown here.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showProgressIndicator();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    // The fetch work is cancelled and the service reference dropped; unbinding already happened in
    // onStop.
    super.onDestroy();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The share text prefers the service's now-playing text, followed by a web URI, when the
    // player is prepared and the text is not the no_track message. Otherwise it uses the
    // playlist's current item. The app name fills in when both give nothing.
    boolean consumed = false;
    switch (item.getItemId()) {
    case R.id.share:
      String listeningTo = "";
      if (audioService != null && audioService.isPrepared()) {
        String trackTitle = audioService.getNowPlayingText();
        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
          listeningTo = getString(R.string.listening_to, trackTitle);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null) {
          if (currentItem.hasWebUri()) {
            if (listeningTo.length() > 0) {
              listeningTo += " ";
            }
            listeningTo += currentItem.uri;
          }
        }
      } else if (playlist != null) {
        if (playlist.getCurrentIndex() != -1) {
          listeningTo = getNowListeningText(playlist.getCurrentItem());
        }
      }
      if (listeningTo.length() == 0) {
        listeningTo = getString(R.string.listening_to, AppHelper.getAppName(this, themeId));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
      startActivity(intent);
      consumed = true;
      break;
    case R.id.stop:
      // Stop
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio175918.this, audioService.getClass());
        startService(stopIntent);
      }
      consumed = true;
      break;
    case R.id.refresh:
      // The list position and play state are saved before the playlist is rebuilt.
      savePlaylistState(); // remember what's playing
      expandPlaylist();
      consumed = true;
      break;
    case R.id.shuffle_mode_on:
      // Shuffle on
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
      // Shuffle off
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.repeat_mode_off:
      // Repeat off
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        consumed = true;
      }
      break;
    case R.id.repeat_mode_single:
      // Repeat single
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        consumed = true;
      }
      break;
    case R.id.repeat_mode_all:
      // Repeat all
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        consumed = true;
      }
      break;

    case R.id.goto_current_track:
      Toast.makeText(Audio175918.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      consumed = true;
      break;

    default:
      break;
    }
    return consumed || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    // Saving here keeps the scroll row and the current track for the next refreshPlaylistView.
    super.onPause();

    savePlaylistState();
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog (int id, Dialog dialog) {
    // For id 2, each optional section (artist, album, year, stream, description) shows its
    // heading, divider and text only when its value is non-empty, and a missing title shows
    // track_has_no_title. For id 3, it starts the fetch for pendingTrackInfoItem.
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Show or hide each section of the track info
      if (showingTrackInfo && trackInfoView != null) {
        TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (view != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            view.setText(trackInfoTitle);
          } else {
            view.setText(getString(R.string.track_has_no_title));
          }
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        view = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(trackInfoArtist);
            view.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        view = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(trackInfoAlbum);
            view.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        view = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(trackInfoYear);
            view.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(trackInfoShoutcast);
            view.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        view = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(trackInfoDescription);
            view.setVisibility(View.VISIBLE);
            // Restore scroll position
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posting defers the scroll until the dialog has laid out its content, so the saved
              // offset is applied to the measured view.
              scrollView.post(new Runnable() {
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Fetch the track info
      final AudioItem itemToFetch = pendingTrackInfoItem;
      // Live streams whose URI is not marked as failed get a MetadataFetchTask; a failed URI shows
      // the info at once with empty metadata. Other items have their tags read: assets through an
      // AssetFetchTask on an opened file descriptor, anything else through a FileMetadataTask on
      // the URI. A null item removes the spinner and shows a toast.
      if (itemToFetch != null) {
        if (itemToFetch.type.isLiveStream()) {
          // Live stream: query the stream's metadata
          if (isNewStreamUri(itemToFetch.uri)) {
            pendingTrackInfoItem = itemToFetch;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onMetadataRetrieved(TrackMetadata metadata) {
                showTrackInfo(itemToFetch, metadata);
              }

              @Override
              public void onError() {
                // The stream's address is remembered, so the next request skips the fetch.
                lastFailedStreamUri = itemToFetch.uri;
                showTrackInfo(itemToFetch, TrackMetadata.empty());
              }
            };
            MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[]{itemToFetch.uri});
          } else {
            showTrackInfo(itemToFetch, TrackMetadata.empty());
          }
        } else {
          // Local file: read the track's tags
          pendingTrackInfoItem = itemToFetch;
          TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
            @Override
            public void onTagsRetrieved(final String title, final String artist, final String album, final String year) {
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    hideProgressIndicator();
                    trackInfoTitle = (title != null && title.length() > 0) ? title : itemToFetch.title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = itemToFetch.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          };
          if (itemToFetch.isAsset()) {
            AssetFetchTask assetTask = new AssetFetchTask(listener);
            trackInfoTask = assetTask;
            try {
              String fileName = itemToFetch.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              // A non-empty folder prefixes the asset name: folder "songs" and uri "a.mp3" give
              // "songs/a.mp3".
              String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
            } catch (IOException e) {
              // If the asset cannot be opened, the info dialog still appears, with the item's own
              // title and description and empty tag fields.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    hideProgressIndicator();
                    trackInfoTitle = itemToFetch.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = itemToFetch.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          } else {
            FileMetadataTask fileTask = new FileMetadataTask(listener);
            trackInfoTask = fileTask;
            fileTask.execute(new String[]{itemToFetch.uri});
          }
        }
      } else if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3);
            Toast.makeText(Audio175918.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Each time the menu is shown, checks the submenu entries matching the stored shuffle and
    // repeat modes.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        // Check the item matching the shuffle mode
        int checkedID;
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          checkedID = R.id.shuffle_mode_off;
        } else {
          checkedID = R.id.shuffle_mode_on;
        }
        MenuItem checkedMenuItem = subMenu.findItem(checkedID);
        if (checkedMenuItem != null) {
          checkedMenuItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        // Check the item matching the repeat mode
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedID = R.id.repeat_mode_off;
        switch (repeatMode) {
        case OFF:
          // already set
          break;
        case ONE_TRACK:
          checkedID = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedID = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedMenuItem = subMenu.findItem(checkedID);
        if (checkedMenuItem != null) {
          checkedMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Request codes 1 to 3 match those passed by ensureStorageAndSetTone. A grant sets the pending
    // track as that tone type; a denial does nothing. The pending values are cleared on every
    // result.
    switch (requestCode) {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setTrackAsTone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;

    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setTrackAsTone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setTrackAsTone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // Clear originally-requested action to prevent automatic actions if permission later granted
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    // On returning, an expandable playlist re-reads the manager's status. An EXPANDED status runs
    // expansion again; a SAVED status loads the file if it is less than a day old.
    super.onRestart();
    if (playlistIsExpandable) {
      AdManager.resume();
      PlaylistStatus playlistStatus = Audio175918_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    // Binds with the START action and registers three receivers, each guarded so a second onStart
    // does not register it twice; onStop releases all of them. refreshPlayerControls runs last so
    // the controls match any service still known.
    super.onStart();

    // Load player type preference
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the playback service
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent serviceIntent = new Intent("com.privinor.kidssong.audio.action.START", null, Audio175918.this, AudioService.class);
      serviceIntent.putExtra("com.privinor.kidssong.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
    }

    // Listen to broadcasts from service
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.privinor.kidssong.broadcast.STATE_CHANGED");
      filter.addAction("com.privinor.kidssong.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.privinor.kidssong.broadcast.POSITION_CHANGED");
      filter.addAction("com.privinor.kidssong.broadcast.TRACK_CHANGED");
      filter.addAction("com.privinor.kidssong.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.privinor.kidssong.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.privinor.kidssong.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    // Listen for when playlist is ready
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.privinor.kidssong.Audio175918.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.privinor.kidssong.Audio175918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.privinor.kidssong.Audio175918.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.privinor.kidssong.Audio175918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.privinor.kidssong.Audio175918.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    refreshPlayerControls();
  }

  @Override
  protected void onStop() {
    // The playlist is saved unless the manager is already saving or expanding. The service is only
    // unbound, so it keeps playing. View references are nulled so they are looked up again after
    // the next start.
    super.onStop();

    if (playlistIsExpandable) {
      if (!Audio175918_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    // Cancel cache state task if running
    if (cacheStateTask != null) {
      cacheStateTask.cancel(true);
      cacheStateTask = null;
    }

    // Only unbind service, so that it keeps running in the background
    if (serviceBound || serviceBinding) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    // Stop listening to broadcasts
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideProgressIndicator();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    // A swatch color of -1 leaves the controls background unchanged. The toolbar colors are always
    // applied with the given title color, where -1 again means the theme's color.
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.swatchColor);
      }
    }
    applyToolbarColors(titleColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
}
