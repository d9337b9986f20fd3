/*
 * Plays an app-defined audio playlist through a bound AudioService and shows it in a RecyclerView
 * with play/pause, previous/next, seek, shuffle and repeat controls. The playlist is built
 * straight from resource arrays or, when expandable, loaded and expanded by
 * Audio175921_PlaylistManager, whose results arrive as broadcasts; shuffle and repeat modes are
 * kept in SharedPreferences and override what a loaded playlist carries. Binding and three
 * broadcast receivers are set up in onStart and undone in onStop, and most controls command the
 * service only when isActivePlaylist shows it is playing this same playlist. A row's context menu
 * uses the group id to pick the action and the item id to carry the row position, driving
 * track-info dialogs, sharing, cache requests and a ringtone flow that asks first for
 * write-settings and then for storage permission. Dialog, track-info and refresh-spinner state
 * survive recreation through the saved instance Bundle.
 */
package com.privinor.kidssong;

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
 * Acts as its own click, row-click and row context-menu listener; refreshPlaylistView passes this
 * for all three adapter roles.
 */
public class Audio175921 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  /**
   * Preferences file holding the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE as
   * enum names, written by setShuffleMode/setRepeatMode and turned back into enums with valueOf by
   * loadShuffleMode/loadRepeatMode. savePosition writes to getPreferences instead, which is a
   * different file.
   */
  private static final String PREFS_NAME = "com.privinor.kidssong.AudioActivity";
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String REPEAT_MODE = "REPEAT_MODE";

  private static boolean autoStartEnabled = true;

  /**
   * Ids for the managed showDialog mechanism: DIALOG_METADATA is a progress dialog whose
   * preparation starts the metadata fetch, and DIALOG_TRACK_INFO is the result dialog opened once
   * the fetch reports back.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_METADATA = 3;

  /**
   * Bundle keys written by onSaveInstanceState and read back in onCreate; the strings are only
   * keys and need not match field names, but each must stay identical on both sides for state to
   * be restored.
   */
  private static final String SIS_PENDING_METADATA_TRACK = "GettingTrackInfo";
  private static final String SIS_LAST_FAILED_STREAM_URI = "LastBad7Html";
  private static final String SIS_IS_TRACK_INFO_SHOWN = "ShowingTrackInfo";
  private static final String SIS_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String SIS_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String SIS_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String SIS_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String SIS_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String SIS_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String SIS_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String SIS_PROGRESS_PENDING = "StartProgressWhenActionReady";
  private static final String SIS_NEED_REFRESH = "NeedRefreshAction";
  private static final String SIS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String SIS_STATUS_TEXT = "StatusText";

  /**
   * Static, so every instance of this activity shares one checker; isParentReachable asks it about
   * the "material" parent.
   */
  private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
  /**
   * Last text given to setTrackTitleText, kept even when the title view is missing so it can be
   * saved and restored across recreation.
   */
  private String statusText;
  /**
   * -1 means the theme ID has not been looked up yet; onCreate fills it in.
   */
  int themeId = -1;

  /**
   * Request code and playlist position of a ringtone, notification or alarm request in progress;
   * -1 in both means none. They are set before any dialog or permission prompt and cleared when
   * the flow completes, is declined or is cancelled.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isParentReachable() {
    return themeChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Set from the binder in onServiceConnected and nulled in onDestroy; most code null-checks it
   * because the connection may not have arrived yet.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;

  /**
   * Reached through cacheConnection and null until that connection reports in; several
   * context-menu actions fall back to sending an AudioCacheService intent while it is null.
   */
  private AudioCacheService audioCacheService;

  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Background pass that reconciles cache flags with playback; onStop cancels it and drops the
   * reference.
   */
  private CacheRefreshTask cacheRefreshTask;
  private ImageButton playButton;
  private ImageButton pauseButton;

  // Track info
  private View trackInfoView;

  /**
   * Contents of the track info dialog. showTrackInfo and the tag callback fill them before
   * showDialog, onPrepareDialog reads them, and they round-trip through the Bundle so the dialog
   * can be rebuilt after rotation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; onPrepareDialog for DIALOG_METADATA reads it, and it is
   * cleared once a result arrives or the fetch is cancelled.
   */
  AudioItem pendingTrack;
  /**
   * Fetch in progress, kept so the progress dialog's cancel listener and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose metadata fetch failed; volatile so a write made on any
   * thread is seen by the next read on the main thread.
   */
  volatile String lastFailedStreamUri;

  /**
   * playlistExpandable means the resource playlist is expanded by the manager service rather than
   * built here; pendingAutoPlay asks for track 0 to start once both the playlist and the service
   * are ready.
   */
  private boolean playlistExpandable;
  private boolean pendingAutoPlay;
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private int toolbarColor;
  private MenuItem refreshMenuItem;
  /**
   * progressPending records that a refresh spinner was requested before the options menu existed,
   * so onCreateOptionsMenu can replay it; needRefreshAction decides whether the refresh item stays
   * in the menu.
   */
  private boolean progressPending;
  private boolean needRefreshAction;

  /**
   * Created on the main thread, so posted runnables run there; fetch callbacks post through it
   * before touching views, fields shown in dialogs, or dialogs.
   */
  private final Handler handler = new Handler();

  /**
   * Builds share text for a track. With a title, whichever of artist, album and year are present
   * follow in parentheses, comma-separated in that order, then the uri if hasWebUri. Title "Song",
   * artist "A", no album, year "1999" gives "Song (A, 1999)". Without a title the uri alone is
   * used, and a null track gives an empty string; the result is always wrapped by the listening_to
   * format.
   */
  private String describeTrack(AudioItem track) {
    String msg;

    if (track != null) {
      msg = track.title;
      if (msg != null && msg.length() > 0) {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;

        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        // Only present fields are joined, so no empty slots or stray commas appear: album "B"
        // alone gives "Song (B)".
        if (hasArtist || hasAlbum || hasYear) {
          msg += " (";
          if (hasArtist) {
            msg += artist;
            if (hasAlbum) {
              msg += ", ";
              msg += album;
            }
            if (hasYear) {
              msg += ", ";
              msg += year;
            }
          }
          else if (hasAlbum) {
            msg += album;
            if (hasYear) {
              msg += ", ";
              msg += year;
            }
          }
          else if (hasYear) {
            msg += year;
          }

          msg += ")";
        }

        // The uri is appended only in the titled case; the else branch below already uses the uri
        // as the whole text.
        if (track.hasWebUri()) {
          if (msg.length() > 0) {
            msg += " ";
          }
          msg += track.uri;
        }
      }
      else {
        String url = track.uri;
        if (url != null && url.length() > 0) {
          msg = track.uri;
        }
        else {
          msg = "";
        }
      }
    }
    else {
      msg = "";
    }

    return getString(R.string.listening_to, msg);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * playerType is refreshed from PodcastPreferences in onStart. playlist is this activity's copy;
   * after a connection to a service with a matching playlist it becomes the very object the
   * service holds.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Playlist playlist;

  /**
   * Request permission to write to external storage
   */
  private void requestWritePermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
        "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

      // Android returns true here after an earlier denial without "don't ask again", so the
      // explanation dialog comes first and only its OK button issues the system request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Uses the stored code rather than the parameter so onRequestPermissionsResult
                    // maps it to the right sound type.
                    ActivityCompat.requestPermissions(Audio175921.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      }
      else {
        ActivityCompat.requestPermissions(this,
            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }
    }
    else {
      // pendingRequestCode equals requestCode as set above; a code outside the three cases does
      // nothing but still clears the pending state.
      switch (pendingRequestCode) {
        case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, no older than maxAge
   * milliseconds; callers pass 86400000 (24 hours), or 0 from onCreate when track info is shown or
   * pending. startService returns at once, so playlist is not yet replaced when this returns.
   */
  private void startPlaylistLoad(long maxAge) {
    Intent playlistTask =
        new Intent("com.privinor.kidssong.Audio175921.PlaylistManager.action.LOAD", null, this,
            Audio175921_PlaylistManager.class);
    playlistTask.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", "Audio175921_playlist.json");
    playlistTask.putExtra("com.privinor.kidssong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(playlistTask);
  }

  /**
   * Called from fetch callbacks that may run off the main thread, so only the task and pending
   * references are cleared here and every field, dialog and view update is posted to the handler.
   * Null metadata and TrackMetadata.empty() both give a title-only dialog without listener
   * statistics.
   */
  private void showTrackInfo(final AudioItem pendingTrack, final TrackMetadata metadata) {
    trackInfoTask = null;
    this.pendingTrack = null;

    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(DIALOG_METADATA);

          // The second test is reference identity: only the exact object TrackMetadata.empty()
          // returns counts as empty.
          if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");

            // With a song title the dialog title stacks the track title, a blank line and the
            // song, e.g. "Radio", blank line, "Tune".
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = pendingTrack.title + separator + separator + metadata.getSongTitle();
            }
            else {
              trackInfoTitle = pendingTrack.title;
            }

            // Builds five lines joined by the platform line separator: online or offline by
            // whether status is non-zero, then current/unique, peak and max listeners and the
            // bitrate, each through a formatted string resource.
            trackInfoShoutcast = (metadata.status != 0) ? (getString(R.string.metadata_status_online)) : (getString(R.string.metadata_status_offline));
            trackInfoShoutcast += separator;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            trackInfoShoutcast += separator;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            trackInfoShoutcast += separator;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            trackInfoShoutcast += separator;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);

          }
          else {
            trackInfoTitle = pendingTrack.title;
            trackInfoShoutcast = "";
          }
          // This path has no artist, album or year, so they are blanked to keep values from an
          // earlier track out of the dialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = pendingTrack.description;
          trackInfoScrollY = 0;

          // Set before showDialog because onPrepareDialog fills the view only while this is true.
          showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);
          isNewStreamUri(pendingTrack.uri);
        }
      });
    }
  }

  /**
   * True only when the cache service is connected, the url is non-empty and a file exists at the
   * path the service maps that url to.
   */
  private boolean hasCachedFile(String url) {
    return audioCacheService != null && url != null && url.length() > 0
        && new File(audioCacheService.getFilePath(url)).exists();
  }

  /**
   * Reconciles the cache service's per-track state with current playback. The activity field must
   * be assigned before execute, since doInBackground dereferences it without a check.
   */
  final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

    Audio175921 activity;

    @Override
    protected void onCancelled() {
    }

    /**
     * Runs off the main thread and returns whether any cache entry changed, so onPostExecute
     * redraws only when needed; cancellation is checked on every loop pass.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
      boolean changed = false;

      if (activity.playlist != null && activity.audioCacheService != null) {

        boolean offlineEnabled = CachePrefs.isCacheEnabled();
        boolean preloadEnabled = CachePrefs.isAutoDownload();

        // With a service, isPlaying means the service holds this playlist, and currentTrack is the
        // service's item or AudioItem.empty(), so no row matches while another playlist plays.
        if (activity.audioService != null) {
          boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem currentTrack = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String url = track.uri;
              boolean isTrackPlaying = track.matches(currentTrack);

              // Update the state of items in the cache
              if (activity.audioCacheService.containsItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                // Clear the cached flag when offline files are off or the cached file is missing
                if (cacheItem.completed && !(offlineEnabled && activity.hasCachedFile(url))) {
                  activity.audioCacheService.setCompleted(url, false);
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued tracks are started here only with auto-download on, and never for
                // non-cacheable tracks or live streams; starting a download does not set changed.
                if (preloadEnabled && state == CacheItem.CacheState.QUEUED) {
                  if (track.isCacheable() && !track.type.isLiveStream()) {
                    activity.audioCacheService.startDownload(track.uri, false, false);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING
                         || state == CacheItem.CacheState.STREAMING) {
                  if (!isPlaying || !isTrackPlaying) {
                    // Turn off playing state if items are no longer playing
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // Runs whether or not the url was already in the cache, so the current track follows
              // the service: STREAMING or PLAYING while playing, PAUSED while paused, and left
              // alone when stopped.
              if (isPlaying && isTrackPlaying) {
                // Update the playing/streaming icons
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService
                        .setStatus(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else {
                    activity.audioCacheService
                        .setStatus(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService
                      .setStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without a service there is no playback to mirror, so only stale completed flags are
          // cleared.
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String url = track.uri;

              // Clear the cached flag when offline files are off or the cached file is missing
              if (activity.audioCacheService.containsItem(url)
                  && activity.audioCacheService.getItem(url).completed
                  && !(offlineEnabled && activity.hasCachedFile(url))) {
                activity.audioCacheService.setCompleted(url, false);
                changed = true;
              }
            }
          }
        }
      }

      return changed;
    }

    @Override
    protected void onPostExecute(Boolean changed) {
      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  // Options menu state
  private int highlightColor = 0xDFFFFFFF; // 87%
  private int dimColor = 0xDFFFFFFF; // 87%

  /**
   * Unknown modes are drawn like SEQUENTIAL. SHUFFLE only recolors, keeping whatever drawable is
   * already set.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {

      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Applies the mode to the local and the service playlist, redraws the indicator, saves the mode
   * name with a synchronous commit, and toasts toastMsg when non-empty; menu items pass null, the
   * indicator button passes text.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
    // Set the shuffle mode
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    // The service playlist may be a separate object from playlist, so it gets the mode too and its
    // next track follows the new setting.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;

      // Only shuffle if the playlists do not match
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // When hasSameOrder reports the service copy already in the local order it is left as is,
        // so both show one sequence; otherwise it is shuffled on its own.
        if (playlist != null && servicePlaylist.hasSameOrder(playlist)) {
          // The shuffled playlist and playlist match, use the same shuffle order
        }
        else {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }

    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * OFF and unknown modes show the plain repeat icon dimmed, ONE_TRACK the repeat-one icon
   * highlighted and ALL_TRACKS the plain icon highlighted, so ALL_TRACKS and OFF differ only by
   * color.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {

      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Same pattern as setShuffleMode: the service gets the mode first, then the local playlist, the
   * indicator, the preferences and the optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
    // Set the repeat mode
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * One listener serves both OK and Cancel and tells them apart by its which argument;
   * cancelListener covers dismissal by back or an outside touch.
   */
  private void showConfirmDialog(String msg,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(msg)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);
    android.support.v7.app.AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Serve both as permission request codes and as pendingRequestCode, and map one-to-one to
   * RingtoneManager types in requestWritePermission and onRequestPermissionsResult.
   */
  static final private int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
  static final private int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
  static final private int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

  /**
   * Activity-result code for the system write-settings screen opened by
   * requestWriteSettingsPermission; handled in onActivityResult.
   */
  static final private int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 50;

  /**
   * Below API 23 the write-settings permission comes with installation, so this returns true; from
   * API 23 Settings.System.canWrite decides.
   */
  private boolean hasWriteSettingsPermission() {
    boolean allow = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      allow = Settings.System.canWrite(this);
    }
    return allow;
  }

  /**
   * False only when the telephony service reports PHONE_TYPE_NONE; a missing service counts as a
   * phone. Used to hide the ringtone item and to refuse TYPE_RINGTONE.
   */
  private boolean checkPhoneType() {
    TelephonyManager telephonyService = (TelephonyManager)(getSystemService(Context.TELEPHONY_SERVICE));

    return (telephonyService == null ||
        telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Exactly one of play and pause is visible: pause only when isPlaying is true and the service is
   * on this playlist, so playback of another playlist still shows play here. Buttons are looked up
   * lazily and cached.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPause = isPlaying && isActivePlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True for any non-null URI that differs from lastFailedStreamUri. A null URI always gives false.
   */
  private boolean isNewStreamUri(String uri) {
    return (uri != null && !uri.equals(lastFailedStreamUri));
  }

  /**
   * Write-settings step of the ringtone flow: asks the user to open the system write-settings
   * screen for this package. The result arrives in onActivityResult, which resumes with
   * requestWritePermission from the stored pending fields; Cancel or dismissal clears them.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent writeSettingIntent =
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                writeSettingIntent.setData(Uri.parse("package:com.privinor.kidssong"));
                startActivityForResult(writeSettingIntent,
                    REQUEST_WRITE_SETTINGS_FOR_RINGTONE);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  private Toast toast = null;

  /**
   * Reuses one Toast so a new message replaces the one on screen instead of queuing behind it;
   * null or empty messages are ignored.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;

  /**
   * Looked up lazily and cached; onStop does not clear these two, unlike titleView and seekBar.
   */
  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * A buttonColor of -1 derives highlightColor from the toolbar theme's primary text color, and
   * with no toolbar theme keeps the previous value. dimColor starts as highlightColor and becomes
   * the theme's secondary text color when a toolbar theme exists. Transport buttons, title and
   * times take highlightColor; the shuffle and repeat indicators take dimColor until their
   * updaters recolor them.
   */
  private void applyColors(int buttonColor) {
    if (buttonColor == -1) {
      // If we have a toolbar theme, extract the color from the theme
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        highlightColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else {
      highlightColor = buttonColor;
    }

    dimColor = highlightColor;

    // With a toolbar theme, the indicator color is dimmed against the theme
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), highlightColor);
    }

    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView)findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(highlightColor);
    }
    TextView current = (TextView)findViewById(R.id.time_current);
    if (current != null) {
      current.setTextColor(highlightColor);
    }
    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    TextView total = (TextView)findViewById(R.id.time_total);
    if (total != null) {
      total.setTextColor(highlightColor);
    }
  }

  /**
   * A swatch of -1 leaves the controls' background as is; button colors are applied either way,
   * and -1 there falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int buttonColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(buttonColor);
  }

  // Activity lifecycle --------------------------------------------------------------

  @Override
  public void onCreate(Bundle instanceState) {
    super.onCreate(instanceState);

    setToolbarTitle(R.string.Audio175921_activity_title);

    // Inflate music controls
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      // The inflated root keeps the ID from its layout instead of being given a new one.
      musicControls.setInflatedId(View.NO_ID);
      if (musicControls.inflate() == null) {
        musicControls.setVisibility(View.GONE);
      }
    }
    // Listeners attach only to buttons present in the layout; every click reaches onClick, which
    // dispatches on the view id.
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

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // recyclerView is used without a null check here and in several handlers, so the layout must
    // contain R.id.recycler; fixed size lets it skip re-measuring itself when items change.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The theme ID is looked up only once; any value other than -1 is kept.
    if (themeId == -1) {
      themeId = AppHelper.getThemeId(this);
    }

    // True when the previous instance showed track info or had a fetch pending; the saved playlist
    // is then loaded with max age 0 instead of 24 hours.
    boolean shouldLoadTrackInfo;

    if (instanceState != null) {
      showingTrackInfo = instanceState.getBoolean(SIS_IS_TRACK_INFO_SHOWN);
      lastFailedStreamUri = instanceState.getString(SIS_LAST_FAILED_STREAM_URI);
      pendingTrack = instanceState.getParcelable(SIS_PENDING_METADATA_TRACK);
      shouldLoadTrackInfo = (pendingTrack != null) ? true : showingTrackInfo;

      trackInfoTitle = instanceState.getString(SIS_TRACK_INFO_TITLE);
      trackInfoAlbum = instanceState.getString(SIS_TRACK_INFO_ALBUM);
      trackInfoArtist = instanceState.getString(SIS_TRACK_INFO_ARTIST);
      trackInfoYear = instanceState.getString(SIS_TRACK_INFO_YEAR);
      trackInfoShoutcast = instanceState.getString(SIS_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = instanceState.getString(SIS_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = instanceState.getInt(SIS_TRACK_INFO_SCROLL_Y, 0);

      // A restored status is shown at once, before the service reconnects and can supply fresh
      // text.
      statusText = instanceState.getString(SIS_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitleText(statusText);
      }

      progressPending = instanceState.getBoolean(SIS_PROGRESS_PENDING);
      needRefreshAction = instanceState.getBoolean(SIS_NEED_REFRESH);
      playlistExpandable = instanceState.getBoolean(SIS_EXPANDABLE);
    }
    else {
      shouldLoadTrackInfo = false;
    }

    // Load the serialized playlist if it's available
    pendingAutoPlay = false;
    // When the manager is already loading or expanding, no second request starts here and playlist
    // stays null for now.
    if (!Audio175921_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio175921_track_types,
          R.array.Audio175921_track_files);
      if (playlistExpandable) {
        // This will allow the menu to display the refresh menu
        needRefreshAction = true;

        startPlaylistLoad((!showingTrackInfo && !shouldLoadTrackInfo) ? 86400000L : 0L);
      }
      else {
        // Static resources only
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // Static path: the playlist is built directly from the resource arrays under a fixed id,
        // with the persisted shuffle and repeat modes, and shown at once.
        builder.id = "Audio175921/playlist_650584_652434_175921";
        builder = builder.fromResources(this,
            R.array.Audio175921_track_files,
            R.array.Audio175921_track_titles,
            R.array.Audio175921_track_descriptions,
            R.array.Audio175921_track_types);

        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

        // Get shuffle/repeat modes
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();

        playlist = builder.build();
        refreshPlaylistView();
      }
    }
    else {
      // On a fresh launch with the manager busy, expandability is recomputed because no Bundle
      // holds it; a restored instance took it from the Bundle above.
      if (instanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio175921_track_types,
            R.array.Audio175921_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Only an expansion shows the spinner; startRefreshProgress defers it through
      // progressPending while the menu does not exist yet.
      if (Audio175921_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    // Volume keys then adjust media volume while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Advertising
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Setup initial color values
    applyColors(-1);
  }

  // Options Menu --------------------------------------------------------------

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Share is pinned as an always-shown action with an icon when showShareAction is set, and
    // removed otherwise.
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
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // refreshMenuItem is kept only when refresh applies; a spinner requested before the menu
    // existed is replayed now that the item is available.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        startRefreshProgress();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }


  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Check marks come from the persisted modes each time the menu is prepared, not from the
    // playlist object.
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu subMenu = shuffleMenu.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem((loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu subMenu = repeatMenu.getSubMenu();
      if (subMenu != null) {
        int modeId;
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        switch (repeatMode) {
          case OFF:
            modeId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            modeId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            modeId = R.id.repeat_mode_all;
            break;
          default:
            modeId = R.id.repeat_mode_off;
            break;
        }

        MenuItem checkedItem = subMenu.findItem(modeId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Saves list position, playback state and current index to the activity's own preferences;
   * refreshPlaylistView reads listIndex back to scroll there.
   */
  private void savePosition() {
    if (layoutManager != null) {
      // Remember the list position so that it can be restored when we come back
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // When no row is fully visible, for example in an empty list, 0 is stored instead.
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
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

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // handled starts true; cases that set it false fall through to super.onOptionsItemSelected.
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.share: {
        String shareText = "";
        // The share text prefers the service's now-playing text plus a shareable link, then the
        // selected playlist track, then the app name.
        if (audioService != null && audioService.isPrepared()) {
          // Handle the special case of the current track
          String trackTitle = audioService.getNowPlayingText();
          // The no_track placeholder is left out of shared text.
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentTrack = audioService.getCurrentItem();
          if (currentTrack != null && currentTrack.hasWebUri()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += currentTrack.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Otherwise, use the currently selected track from the playlist
          shareText = describeTrack(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppHelper.getAppName(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);

        startActivity(intent);
      }
      break;
      // Service commands go out as intents carrying the service's own action strings to its class,
      // not as direct calls.
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, Audio175921.this, audioService.getClass()));
        }
      }
      break;
      // The list position is saved first so refreshPlaylistView can scroll back to it once the
      // expanded playlist arrives.
      case R.id.refresh: {
        savePosition();
        expandPlaylist();
      }
      break;

      // Shuffle mode
      case R.id.shuffle_mode_on:
        // handled is set false so super.onOptionsItemSelected also receives the item.
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      // Repeat mode
      case R.id.repeat_mode_off:
        // Repeat items count as handled only with a playlist loaded; without one nothing changes
        // and super receives the item.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Transport and indicator buttons. Play, pause and stop always target the service; previous and
   * next target it only while it plays this playlist.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // The service is handed this playlist before the play intent, which starts at the
          // selected row (0 without a playlist); PLAYER_TYPE 0 matches the value onStart binds
          // with.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.privinor.kidssong.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.privinor.kidssong.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // While the service is on another playlist, previous only moves this list's selection and
        // redraws it, without starting playback.
        if (isActivePlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isActivePlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // The toggle reads the persisted mode rather than the playlist, so it agrees with the menu
        // check marks.
        if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
        // the new mode.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        switch (repeatMode) {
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
      }
    }
  }

  /**
   * Each entry's group id names the action and its item id is the row position, read back with
   * getItemId in onContextItemSelected. With the allow* defaults only the info and share entries
   * are added, and invalid positions give an empty menu.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    AudioItem track;
    if (playlist != null) {
      // Add context menu details here
      if (playlist.isValidIndex(position)) {
        track = playlist.getItem(position);
        if (track != null) {
          menu.setHeaderTitle(track.title);
          menu.add(MENU_ITEM_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (allowRingtone && checkPhoneType()) {
          // Do not add ringtone menu items if there is no phone
          menu.add(MENU_ITEM_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotificationSound) {
          menu.add(MENU_ITEM_NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarmSound) {
          menu.add(MENU_ITEM_ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
          menu.add(MENU_ITEM_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * Selects the row in the local playlist, then, if the adapter has that item and the service
   * exists, hands the service this playlist and starts the position from the beginning with
   * auto-resume off; without a service nothing plays.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());

    AudioItem track = (adapter != null) ? adapter.getItem(position) : null;
    if (track != null) {
      if (audioService != null) {
        // Make sure we use the same playlist that was used to restore the
        // list view position
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        // Autoplay the track to start playing
        Intent intent = new Intent(
            audioService.getPlayAction(), null,
            Audio175921.this,
            audioService.getClass());
        intent.putExtra("com.privinor.kidssong.extra.TRACK_INDEX", position);
        startService(intent);

        // Clearing titleView makes setupSeekBar refresh the title from the service's now-playing
        // text, since it does so only while titleView is null.
        titleView = null;

        // If not yet bound, binding with the play intent leads to onServiceConnected, which calls
        // setupSeekBar; when already bound the seek bar is set up now.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          setupSeekBar();
        }
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position >= 0) {
      playTrack(position);
    }
  }

  /**
   * On return from the write-settings screen the permission is checked again rather than trusting
   * resultCode; if granted with a request pending, the flow moves on to the storage permission
   * step, otherwise the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS_FOR_RINGTONE:
        if (hasWriteSettingsPermission()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            requestWritePermission(pendingRequestCode, pendingTrackIndex);
          }
        }
        else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * grantResults can be empty when the request is interrupted, so its length is checked first.
   * setAsRingtone runs before the pending fields are cleared at the end because it reads
   * pendingTrackIndex; the fields are cleared for every request code, including those passed to
   * super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * The item id is the row position set in onCreateItemContextMenu; -1 and unknown groups go to
   * super. For sound-type entries, a missing write-settings grant routes through
   * requestWriteSettingsPermission first, otherwise straight to the storage permission step.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        case MENU_ITEM_RINGTONE_GROUP:
          if (allowRingtone) {
            if (hasWriteSettingsPermission()) {
              requestWritePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
            }
            else {
              requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
            }
          }
          break;
        case MENU_ITEM_NOTIFICATION_SOUND_GROUP:
          if (allowNotificationSound) {
            if (hasWriteSettingsPermission()) {
              requestWritePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
            }
            else {
              requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
            }
          }
          break;
        case MENU_ITEM_ALARM_SOUND_GROUP:
          if (allowAlarmSound) {
            if (hasWriteSettingsPermission()) {
              requestWritePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
            }
            else {
              requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
            }
          }
          break;
        // Builds the same text as the share option: describeTrack, or the app name when that is
        // empty.
        case MENU_ITEM_SHARE_GROUP:
          if (allowShare) {
            String shareText;
            Intent intent = null;
            if (playlist != null) {
              AudioItem track = playlist.getItem(position);
              if (track != null) {
                shareText = describeTrack(track);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, AppHelper.getAppName(this, themeId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // pendingTrack must be set before showDialog, because onPrepareDialog for DIALOG_METADATA
        // reads it to start the fetch.
        case MENU_ITEM_INFO_GROUP: {
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              track.type.isLiveStream();
              pendingTrack = track;
              showDialog(DIALOG_METADATA);
            }
          }
        }
        break;
        // Cache and preload differ in the third startDownload argument and the AUTOPLAY extra;
        // live streams and non-cacheable tracks are skipped, and without a bound cache service the
        // request is sent to AudioCacheService as a DOWNLOAD intent.
        case MENU_ITEM_CACHE_GROUP:
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null
                && track.isCacheable()
                && !track.type.isLiveStream()) {

              if (audioCacheService != null) {
                audioCacheService.startDownload(track.uri, false, true);
              }
              else {
                Intent intent = new Intent("com.privinor.kidssong.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.privinor.kidssong.extra.FROM_URI", track.uri);
                intent.putExtra("com.privinor.kidssong.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
          break;
        case MENU_ITEM_PRELOAD_GROUP:
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null
                && track.isCacheable()
                && !track.type.isLiveStream()) {

              if (audioCacheService != null) {
                audioCacheService.startDownload(track.uri, false, false);
              }
              else {
                Intent intent = new Intent("com.privinor.kidssong.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.privinor.kidssong.extra.FROM_URI", track.uri);
                intent.putExtra("com.privinor.kidssong.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case MENU_ITEM_CANCEL_DOWNLOAD_GROUP:
          if (playlist != null && audioCacheService != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              audioCacheService.cancelDownload(track.uri);
            }
          }
          break;
        case MENU_ITEM_PLAY_GROUP:
          playTrack(position);
          break;
        case MENU_ITEM_RESUME_GROUP:
          playTrack(position);
          break;
        // Pause and stop act only on the row that is the current track of the playlist the service
        // is playing; other rows do nothing.
        case MENU_ITEM_PAUSE_GROUP: {
          if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            startService(new Intent(audioService.getPauseAction(),
                null, Audio175921.this, audioService.getClass()));
          }
        }
        break;
        case MENU_ITEM_STOP_GROUP: {
          if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            startService(new Intent(audioService.getStopAction(),
                null, Audio175921.this, audioService.getClass()));
          }
        }
        break;
        // For the current track of the active playlist the service also seeks to 0; otherwise only
        // the cache entry's size is zeroed, which needs the cache service. The list redraws only
        // when something changed.
        case MENU_ITEM_RESET_POSITION_GROUP: {
          if (audioService != null && playlist != null) {
            boolean changed;
            boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
            if (isActivePlaylist && playlist.isCurrentIndex(position)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);

              if (audioCacheService != null) {
                audioCacheService.setSize(playlist.getUri(position), 0);
              }
              changed = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setSize(playlist.getUri(position), 0);
              changed = true;
            }
            else {
              changed = false;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;
        // Deletes through the bound cache service, or sends a DELETE intent to it when not bound.
        case MENU_ITEM_DELETE_GROUP:
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(track.uri);
              }
              else {
                Intent intent = new Intent("com.privinor.kidssong.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.privinor.kidssong.extra.FROM_URI", track.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    }
    else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
   * True while the track info dialog should be shown: showTrackInfo and the tag callback set it,
   * OK and cancel clear it, and it is saved so a recreated activity knows the dialog was open.
   */
  boolean showingTrackInfo;

  /**
   * Called once per dialog id until removeDialog; later showDialog calls reuse the dialog and pass
   * only through onPrepareDialog, which is where contents are filled.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's child views.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
        break;
      case DIALOG_METADATA: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
        // request builds a fresh one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;

              removeDialog(DIALOG_METADATA);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Runs on every showDialog, which is why the fetch for DIALOG_METADATA is started here rather
   * than in onCreateDialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Each section's heading, divider and text are shown only when its field is non-empty, so
        // a track with just a title shows the title alone.
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
              if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                titleText.setText(trackInfoTitle);
              }
              else {
                titleText.setText(getString(R.string.track_has_no_title));
              }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
              }
              if (artistDivider != null) {
                artistDivider.setVisibility(View.VISIBLE);
              }
              if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
              }
              if (artistDivider != null) {
                artistDivider.setVisibility(View.GONE);
              }
              if (artistText != null) {
                artistText.setVisibility(View.GONE);
              }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumDivider = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
              }
              if (albumDivider != null) {
                albumDivider.setVisibility(View.VISIBLE);
              }
              if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
              }
              if (albumDivider != null) {
                albumDivider.setVisibility(View.GONE);
              }
              if (albumText != null) {
                albumText.setVisibility(View.GONE);
              }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearDivider = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
              }
              if (yearDivider != null) {
                yearDivider.setVisibility(View.VISIBLE);
              }
              if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
              }
              if (yearDivider != null) {
                yearDivider.setVisibility(View.GONE);
              }
              if (yearText != null) {
                yearText.setVisibility(View.GONE);
              }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (shoutcastDivider != null) {
                shoutcastDivider.setVisibility(View.VISIBLE);
              }
              if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
              }
              if (shoutcastDivider != null) {
                shoutcastDivider.setVisibility(View.GONE);
              }
              if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
              }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
              }
              if (descriptionDivider != null) {
                descriptionDivider.setVisibility(View.VISIBLE);
              }
              if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);

                // use a handler to allow the scrollview to render before we scroll
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  // Posted so the scroll runs after layout; a freshly opened dialog has
                  // trackInfoScrollY 0.
                  scrollView.post(new Runnable() {
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            }
            else {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
              }
              if (descriptionDivider != null) {
                descriptionDivider.setVisibility(View.GONE);
              }
              if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      case DIALOG_METADATA:
        // Copied to a final local so the callbacks keep referring to this track even if
        // pendingTrack changes before they fire.
        final AudioItem trackRef = pendingTrack;
        if (trackRef != null) {
          // Live streams fetch stream metadata only when the URI differs from lastFailedStreamUri. Otherwise
          // the info opens at once with empty metadata.
          if (trackRef.type.isLiveStream()) {
            if (isNewStreamUri(trackRef.uri)) {
              pendingTrack = trackRef;
              TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
                @Override
                public void onMetadataRetrieved(TrackMetadata metadata) {
                  showTrackInfo(trackRef, metadata);
                }

                @Override
                public void onError() {
                  // The stream is remembered by its URI, so the next request skips the fetch.
                  lastFailedStreamUri = trackRef.uri;
                  showTrackInfo(trackRef, TrackMetadata.empty());
                }
              };
              MetadataFetchTask metadataTask = new MetadataFetchTask(trackInfoCallback);
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{trackRef.uri});
            }
            else {
              showTrackInfo(trackRef, TrackMetadata.empty());
            }
          }
          else {
            pendingTrack = trackRef;
            // Non-live tracks read their tags from an asset or a file; onTagsRetrieved fills
            // artist, album and year, which the metadata path leaves empty.
            final TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
              @Override
              public void onMetadataRetrieved(TrackMetadata metadata) {
                showTrackInfo(trackRef, metadata);
              }

              @Override
              public void onTagsRetrieved(final String title, final String artist, final String album, final String year) {
                trackInfoTask = null;
                pendingTrack = null;
                // As in showTrackInfo, task references are cleared at once and all UI work is
                // posted to the main thread.
                if (handler != null) {
                  handler.post(new Runnable() {
                    public void run() {
                      // DIALOG_METADATA is closed before DIALOG_TRACK_INFO is opened at the end.
                      removeDialog(DIALOG_METADATA);
                      stopRefreshProgress();
                      trackInfoTitle = trackRef.title;
                      // A missing tag is blank, so values from an earlier track never carry over.
                      trackInfoArtist = (artist != null) ? artist : "";
                      trackInfoAlbum = (album != null) ? album : "";
                      trackInfoYear = (year != null) ? year : "";
                      trackInfoShoutcast = "";
                      trackInfoDescription = trackRef.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
                }
              }
            };
            if (trackRef.isAsset()) {
              AssetFetchTask assetTask = new AssetFetchTask(trackInfoCallback);
              trackInfoTask = assetTask;
              try {
                // Assets live under the playlist folder when one is set: folder "songs" and uri
                // "a.mp3" open "songs/a.mp3"; an empty or missing folder uses the uri as is.
                String assetName = trackRef.uri;
                String assetFolder = (playlist != null) ? playlist.folder : null;
                if (assetFolder != null && !"".equals(assetFolder)) {
                  assetName = assetFolder + "/" + trackRef.uri;
                }

                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
              }
              catch (IOException ioe) {
                ioe.printStackTrace();
                trackInfoTask = null;
                pendingTrack = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    public void run() {
                      stopRefreshProgress();
                      trackInfoCallback.onMetadataRetrieved(null);
                    }
                  });
                }
              }
            }
            else {
              // Any track that is not an asset goes to FileMetadataTask by its uri.
              FileMetadataTask fileTask = new FileMetadataTask(trackInfoCallback);
              trackInfoTask = fileTask;
              fileTask.execute(new String[]{trackRef.uri});
            }
          }
        }
        else {
          // No track is pending, close the dialog
          if (handler != null) {
            // Posted so the progress dialog is removed after showDialog has finished showing it.
            handler.post(new Runnable() {
              public void run() {
                removeDialog(DIALOG_METADATA);
                Toast.makeText(Audio175921.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
              }
            });
          }
        }
        break;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // The running fetch is cancelled, and the pending track and service references are dropped
    // along with the activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;
    audioService = null;
  }

  /**
   * Saves what onCreate needs to rebuild the dialogs, title and refresh state. The scroll offset
   * is read from the live view only while the info dialog is shown; otherwise its key is absent
   * and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrack != null) {
      outState.putParcelable(SIS_PENDING_METADATA_TRACK, pendingTrack);
    }
    outState.putString(SIS_LAST_FAILED_STREAM_URI, lastFailedStreamUri);
    outState.putBoolean(SIS_IS_TRACK_INFO_SHOWN, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(SIS_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }

    outState.putString(SIS_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(SIS_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(SIS_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(SIS_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(SIS_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(SIS_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(SIS_PROGRESS_PENDING, progressPending);
    outState.putBoolean(SIS_NEED_REFRESH, needRefreshAction);
    outState.putBoolean(SIS_EXPANDABLE, playlistExpandable);
    outState.putString(SIS_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * serviceBinding marks a bindService call whose connection has not arrived, so onStart does not
   * bind again and onStop still unbinds before the connection completes.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Bind to the audio playback service if available
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    // Takes the service from the binder, sets up the seek bar, starts blinking if paused,
    // reconciles the playlists and syncs the indicators from the persisted modes.
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;

      setupSeekBar();

      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkToggle != null) {
          blinkToggle.start();
        }
      }

      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        // A matching service playlist replaces the local one, so both refer to one object and the
        // list shows the service's current track and order. A service with no or an empty playlist
        // receives this one instead; one holding a different non-empty playlist is left alone.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Attach to the audio service playlist if both playlists match
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // Setup the audio service with the loaded playlist
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }

        // With pendingAutoPlay set, track 0 plays now that the service is connected, and the flag
        // is cleared so refreshPlaylistView does not play it again.
        if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }

      // Sync up the shuffle and repeat indicators
      updateShuffleIcon(loadShuffleMode());
      updateRepeatIcon(loadRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Cache state is read from this activity's own cache file as soon as the service connects.
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.loadCache("Audio175921_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;

      audioCache = null;
    }
  };

  /**
   * Registered in onStart and unregistered in onStop, so it sees broadcasts only while the
   * activity is started, and ignores all of them unless the service is playing this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (isActivePlaylist()) {
        if ("com.privinor.kidssong.broadcast.STATE_CHANGED".equals(action)) {
          String playbackStateText = intent.getStringExtra("com.privinor.kidssong.extra.STATE");
          intent.getIntExtra("com.privinor.kidssong.extra.PLAYER_TYPE", 0);

          // The extra carries a PlaybackState name, turned back into the enum with valueOf.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateText);

          switch (playbackState) {
            // Preparing shows pause, stops the blink so the time stays visible, and resets
            // progress to 0:00.
            case Preparing:
              if (audioService != null) {
                setTrackTitleText(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);

              if (blinkToggle != null && currentTimeView != null) {
                blinkToggle.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            // Stopped resets progress, shows play and clears a shown track title, leaving the
            // no_track text in place.
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");

              updatePlayPauseButtons(false);

              if (blinkToggle != null && currentTimeView != null) {
                blinkToggle.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText("");
              }
              break;
            // setupSeekBar rereads duration and position and, while playing, schedules the
            // one-second progress updater.
            case Playing:
              setupSeekBar();

              updatePlayPauseButtons(true);

              if (blinkToggle != null && currentTimeView != null) {
                blinkToggle.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            // Paused shows play and starts blinking the current time.
            case Paused:
              updatePlayPauseButtons(false);

              if (blinkToggle != null) {
                blinkToggle.start();
              }
              break;
            default:
              break;
          }
          // Update view holders
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          // The list is redrawn after each state change so row icons follow playback.
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.privinor.kidssong.broadcast.POSITION_CHANGED".equals(action)) {
          // The position is in the same unit as the seek bar maximum taken from getDuration, and
          // TimeFormatter formats it for display.
          if (seekBar != null) {
            int position = intent.getIntExtra("com.privinor.kidssong.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.privinor.kidssong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // This local hides the statusText field, which is reached below as
          // Audio175921.this.statusText.
          String statusText = intent.getStringExtra("com.privinor.kidssong.extra.NOW_PLAYING_TEXT");
          if (statusText == null || statusText.length() == 0) {
            statusText = getString(R.string.no_track);
          }
          else {
            boolean skipUpdate = false;

            // While stopped, a shown track status is cleared instead of replaced
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              if (Audio175921.this.statusText != null
                  && !Audio175921.this.statusText.equals(getString(R.string.no_track))) {
                skipUpdate = true;
              }
            }
            if (skipUpdate) {
              statusText = "";
            }
          }
          setTrackTitleText(statusText);
        }
        else if ("com.privinor.kidssong.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.privinor.kidssong.broadcast.ERROR".equals(action)) {
          // Errors appear in the title area; a null message leaves the title unchanged.
          String errorMessage = intent.getStringExtra("com.privinor.kidssong.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitleText(errorMessage);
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

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Catches the set ringtone broadcast
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.privinor.kidssong.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.privinor.kidssong.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Catches the playlist loaded and expanded broadcasts
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * A loaded or expanded playlist replaces the local one, a failed load starts an expansion, and
     * an expansion error stops the spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.privinor.kidssong.Audio175921.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, since it compares the service's playlist with the
        // old one; also true when the service holds none.
        boolean serviceUsesPlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        // Use the playlist to set the shuffle/repeat mode for this activity
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        Playlist newPlaylist = Audio175921_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // updatePlaylist runs before refreshPlaylistView so the current index it carries over
          // from the service is shown in the list.
          updatePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(loadShuffleMode());
          updateRepeatIcon(loadRepeatMode());

          // The loaded playlist is written straight back through the manager.
          savePlaylist();

          // If the audio service was using the previous playlist,
          // update the internal cached copy in the audio service
          if (serviceUsesPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          setupSeekBar();

          if (audioService != null && isActivePlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkToggle != null) {
              blinkToggle.start();
            }
          }
        }
      }
      else if ("com.privinor.kidssong.Audio175921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved copy was loaded, so the playlist is rebuilt from resources by expansion.
        expandPlaylist();
      }
      else if ("com.privinor.kidssong.Audio175921.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same as PLAYLIST_LOADED except there is no save here, since expandPlaylist sets
        // SAVE_AFTER_EXPANDING, and the spinner stops at the end.
        boolean serviceUsesPlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        // Use the playlist to set the shuffle/repeat mode for this activity
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        Playlist newPlaylist = Audio175921_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          updatePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(loadShuffleMode());
          updateRepeatIcon(loadRepeatMode());

          // If the audio service was using the previous playlist,
          // update the internal cached copy in the audio service
          if (serviceUsesPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshProgress();
      }
      else if ("com.privinor.kidssong.Audio175921.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.privinor.kidssong.Audio175921.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra is a PlaylistStatus name; only ERROR_EXPANDING affects this screen.
        String statusStr = intent.getStringExtra("com.privinor.kidssong.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Binds the playback service unless a binding exists or is in flight, registers each receiver
   * once, and refreshes the seek bar; onStop undoes each of these.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the music playback service if it isn't already bound
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      // BIND_AUTO_CREATE creates the service if it isn't running; the START action and PLAYER_TYPE
      // 0 travel in the bind intent.
      Intent playerService =
          new Intent("com.privinor.kidssong.audio.action.START", null, Audio175921.this, AudioService.class);
      playerService.putExtra("com.privinor.kidssong.extra.PLAYER_TYPE", 0);
      bindService(playerService, playbackConnection, Context.BIND_AUTO_CREATE);
    }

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

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.privinor.kidssong.Audio175921.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.privinor.kidssong.Audio175921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.privinor.kidssong.Audio175921.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.privinor.kidssong.Audio175921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.privinor.kidssong.Audio175921.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    setupSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Expandable playlists are saved on every stop unless the manager is already saving or
    // expanding, so the next start can load the last state.
    if (playlistExpandable) {
      // The playlist is dynamically expandable -- update the serialized
      // copy to the last known playlist state
      if (!Audio175921_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheRefreshTask != null) {
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
    }

    // Also covers a binding still in flight, because bindService has already been called.
    if (serviceBound || serviceBinding) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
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

    // Cached views are dropped so they are looked up again after a restart; a null seekBar also
    // keeps the progress updater from rescheduling itself.
    titleView = null;
    seekBar = null;

    // Also clears progressPending, so no spinner request is replayed after a restart.
    stopRefreshProgress();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set here when the framework retains state across a configuration change, and cleared in
    // onPause.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * On return from the background an expandable playlist is refreshed: EXPANDED status triggers a
   * new expansion and SAVED a reload with a 24-hour max age; other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    // Reload any data that can be dynamically updated
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio175921_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saves the list position each time the activity leaves the foreground.
    savePosition();

    retainingInstance = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Display rotation captured in onCreate; -1 until then.
   */
  private int lastRotation = -1;

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * statusText is updated even when no title view exists, so the text is still saved and restored.
   */
  private void setTrackTitleText(String titleText) {
    statusText = titleText;

    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(titleText);
    }
  }

  /**
   * Always looks the seek bar up again, since onStop nulls it. It is enabled only while the
   * service is on this playlist; when prepared, max becomes the duration, position and total are
   * shown, the title is refreshed if titleView is null, and the one-second updater is scheduled
   * while playing. An unprepared service leaves progress at 0.
   */
  private void setupSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isActivePlaylist()) {
        // Fully enabled
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          if (titleView == null) {
            setTrackTitleText(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          // -1 from getCurrentPosition means no position yet, shown as 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else { // No position -- start the track
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          }
          else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                // Only user drags seek the service; progress set from code also fires this
                // callback with fromUser false and must not turn into seeks.
                if (fromUser) {
                  if (audioService != null) {
                    if (isActivePlaylist()) {
                      audioService.seekTo(position);
                    }
                    setCurrentTimeText(TimeFormatter.format(position));
                  }
                }
              }

              @Override
              public void onStartTrackingTouch(SeekBar seekBar) {
              }

              @Override
              public void onStopTrackingTouch(SeekBar seekBar) {
              }
            }
        );
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        // Disabled
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * True only when the service is connected, a playlist is loaded and matches reports the service
   * playing it; controls use this to choose between commanding the service and acting locally.
   */
  private boolean isActivePlaylist() {
    return (audioService != null) && (playlist != null)
        && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Updates position and time, then reposts itself every 1000 ms while the service plays; it stops
   * when playback stops or seekBar is null.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };
  private SeekBar seekBar;

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Creates the adapter once, with this activity as its click and context-menu listener, and
   * afterwards swaps in the current playlist. It then scrolls to the listIndex saved by
   * savePosition, 0 if none, and handles pendingAutoPlay.
   */
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(
            new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio175921));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Restore the last known list position for this playlist
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }

      if (pendingAutoPlay) {
        if (playlist != null && audioService != null) {
          boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());

          // Track 0 starts only if the service is stopped, or paused on a different playlist, so
          // ongoing playback is not interrupted; the flag clears once playlist and service both
          // exist, even if nothing plays.
          if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
            playTrack(0);
          }
          pendingAutoPlay = false;
        }
      }
    }
  }

  /**
   * Context-menu group ids; each entry's item id is the row position, so the group alone
   * identifies the action in onContextItemSelected.
   */
  final private int MENU_ITEM_RINGTONE_GROUP = 1;
  final private int MENU_ITEM_NOTIFICATION_SOUND_GROUP = 2;
  final private int MENU_ITEM_ALARM_SOUND_GROUP = 3;
  final private int MENU_ITEM_SHARE_GROUP = 4;
  final private int MENU_ITEM_INFO_GROUP = 6;
  final private int MENU_ITEM_CACHE_GROUP = 11;
  final private int MENU_ITEM_PRELOAD_GROUP = 12;
  final private int MENU_ITEM_CANCEL_DOWNLOAD_GROUP = 13;
  final private int MENU_ITEM_PLAY_GROUP = 14;
  final private int MENU_ITEM_RESUME_GROUP = 15;
  final private int MENU_ITEM_PAUSE_GROUP = 16;
  final private int MENU_ITEM_STOP_GROUP = 17;
  final private int MENU_ITEM_RESET_POSITION_GROUP = 18;
  final private int MENU_ITEM_DELETE_GROUP = 19;

  /**
   * Each run flips the current time view between visible and invisible, with blinkVisible holding
   * the next state; it is started on pause and stopped on other playback states.
   */
  private BlinkController blinkToggle = new BlinkController(
      new Runnable() {
        public void run() {
          if (currentTimeView != null) {
            if (blinkVisible) {
              currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
              currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible;
          }
        }
      });
  private boolean blinkVisible = false;
  /**
   * Context-menu feature switches, checked both when the menu is built and again before acting;
   * with these values only share and track info appear.
   */
  private boolean allowRingtone = false;
  private boolean allowNotificationSound = false;
  private boolean allowAlarmSound = false;
  private boolean allowShare = true;
  private boolean showShareAction = true;

  /**
   * Label for a RingtoneManager type used in error toasts; any other type throws
   * IllegalArgumentException.
   */
  private String getTypeLabel(int type) {
    String typeText;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeText = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeText = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeText = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeText;
  }

  /**
   * Final step of the ringtone flow: requires mounted external storage, a valid index and a track
   * that is not a live stream, then sends the track, playlist folder and type to
   * SetRingtoneService. A device without telephony may still set notification and alarm sounds;
   * only TYPE_RINGTONE is refused. Each failure shows a toast.
   */
  private void setAsRingtone(int trackIndex, int type) {
    boolean isExternalStorageAvail;
    String externalStorageState = Environment.getExternalStorageState();
    isExternalStorageAvail = Environment.MEDIA_MOUNTED.equals(externalStorageState);
    if (isExternalStorageAvail) {
      if (playlist != null) {
        AudioItem track = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
        if (track != null) {
          if (track.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
          }
          else if (checkPhoneType() || type != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.privinor.kidssong.SetRingtoneService.AUDIO_ITEM", track);
            intent.putExtra("com.privinor.kidssong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.privinor.kidssong.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
          else { // Pop up a toast about not setting ringtone
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this,
            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getTypeLabel(type)), Toast.LENGTH_LONG)
          .show();
    }
  }


  /**
   * Publishes a bare playlist, holding only id, expand mode, persisted modes and owner class, as
   * the manager's current playlist, then starts an EXPAND request naming the four resource arrays
   * and asking for a save afterwards. The spinner starts here; PlaylistManagerReceiver stops it on
   * PLAYLIST_EXPANDED or ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent playlistTask =
        new Intent("com.privinor.kidssong.Audio175921.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio175921_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    builder.id = "Audio175921/playlist_650584_652434_175921";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

    // Get shuffle/repeat mode information and activity class information
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio175921_PlaylistManager.setCurrentPlaylist(builder.build());

    playlistTask.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio175921_track_files);
    playlistTask.putExtra("com.privinor.kidssong.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio175921_track_titles);
    playlistTask.putExtra("com.privinor.kidssong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio175921_track_descriptions);
    playlistTask.putExtra("com.privinor.kidssong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio175921_track_types);

    playlistTask.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME",
        "Audio175921_playlist.json");
    playlistTask.putExtra("com.privinor.kidssong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(playlistTask);

    startRefreshProgress();
  }

  /**
   * Reads the persisted repeat mode, OFF when none is stored; only if that yields null does it
   * fall back to the playlist, then the service, then OFF.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPreferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(
          sharedPreferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else {
        repeatMode = (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup for shuffle, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPreferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(
          sharedPreferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else {
        shuffleMode = (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Removes the spinner from the refresh item and drops any deferred request.
   */
  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View)null);
    }
    progressPending = false;
  }

  /**
   * Shows the spinner at once when the refresh item exists; otherwise records progressPending so
   * onCreateOptionsMenu can show it later.
   */
  private void startRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem,
          R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    }
    else {
      progressPending = true;
    }
  }

  /**
   * The playlist to save is passed through the manager's current-playlist slot, which must be set
   * before the SAVE intent is sent.
   */
  private void savePlaylist() {
    Intent playlistTask =
        new Intent("com.privinor.kidssong.Audio175921.PlaylistManager.action.SAVE",
            null, this, Audio175921_PlaylistManager.class);
    playlistTask.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", "Audio175921_playlist.json");

    Audio175921_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistTask);
  }

  private AudioCache audioCache;

  /**
   * Hands newPlaylist to the service while keeping the service's current track. If the service
   * playlist is a different object that doesn't match newPlaylist, it returns without touching the
   * service. Otherwise it uses the service's current index, or, when that is -1 or points at
   * another item, searches newPlaylist for the current item and then its uri. Example: the service
   * plays "b.mp3", found at index 5 in the new list, so index 5 becomes current.
   */
  private void updatePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Carry the current track over when the service playlist matches the new one
        Playlist.prepareMerge();
        // Both callers assign playlist to newPlaylist first, so this compares the service copy
        // with the incoming playlist.
        if (!servicePlaylist.isSameAs(playlist)) { // Do not copy the same playlist
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1
              || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
            // Search the new playlist for the track the service is playing
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              trackIndex = newPlaylist.indexOf(currentTrack);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOf(currentTrack.uri);
              }
            }
            else {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // Copied even when the index step is skipped, so the new playlist reports the same
        // playback state as the service.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Class names of possible parent activities, read from a string-array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
}
