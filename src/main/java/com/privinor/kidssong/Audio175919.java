/*
 * Runs a playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback by sending intents to AudioService while also holding a
 * bound reference to that service for queries and direct setters. Expandable playlists are loaded,
 * expanded and saved by Audio175919_PlaylistManager, which answers through broadcasts that
 * PlaylistManagerReceiver handles; playback state, position and now-playing text arrive through
 * AudioServiceReceiver. onStart binds the service and registers the receivers, and onStop undoes
 * both, so live updates only arrive between those two calls. The per-track context menu also sets
 * ringtones through a chain of permission checks, fetches track metadata with background tasks
 * shown in managed dialogs 2 and 3, and starts or deletes cached downloads.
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

// Activity which plays audio
public class Audio175919 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Track list. Its adapter is the PlaylistAdapter created in refreshPlaylistView, and several
   * methods cast getAdapter() to that type, so another adapter class here would fail those casts.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Set by showProgressSpinner when refreshItem does not exist yet. onCreateOptionsMenu shows the
   * spinner once the item is found, and the flag is carried across recreation in the saved state.
   */
  private boolean progressPending;                // track progress visibility requests while menu is created
  private boolean playlistExpandable;             // true if playlist is expandable
  /**
   * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
   */
  private boolean configChanging;                 // set while the activity is retained for a configuration change
  /**
   * Always reset to false in onCreate. refreshPlaylistView and onServiceConnected each check it
   * and clear it after acting, so at most one of them starts track 0.
   */
  private boolean autoStartPending;               // true if the first track should be started once the playlist is ready
  private boolean refreshNeeded;                  // true if refresh action should be present in menu

  /**
   * A value of -1 means nothing is pending. The two fields are set together when a ringtone action
   * starts, and reset together when the user declines or cancels, or when a permission result
   * arrives.
   */
  private int pendingPermTrack = -1;              // index of track for pending permission request
  private int pendingPermRequest = -1;            // pending permission request id

  /**
   * -1 means the theme has not been resolved yet; onCreate then fills it from AppHelper.
   * describeTrack and the share fallback use it to get the app name.
   */
  int themeStyle = -1;                            // theme style
  private Playlist playlist;                      // the current playlist
  private String statusText;                      // display text of current status
  private MenuItem refreshItem;                   // menu item to refresh playlist
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioService audioService;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioServiceReceiver audioServiceReceiver;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Both colors are replaced by applyColorTheme. The primary color tints the transport buttons and
   * time texts, and the secondary color tints shuffle and repeat when they are inactive.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;

  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  private CacheSyncTask cacheTask;           // task to sync playlist to cache service
  private AudioCache audioCache;
  private boolean ringtoneEnabled = false;                // true if ringtone is enabled
  private boolean notificationEnabled = false;            // true if notification sound is enabled
  private boolean alarmEnabled = false;                   // true if alarm sound is enabled
  private boolean shareEnabled = true;                    // true if share is enabled for list items
  private boolean shareMenuEnabled = true;                // true if menu option is enabled

  /**
   * Cleared by the info dialog's OK and cancel listeners. It is saved across recreation, and in
   * onCreate it forces the saved playlist to be reloaded with a max age of zero.
   */
  boolean showingTrackInfo;                               // true if dialog to show track info is visible
  private View trackInfoView;                             // view displaying track info
  /**
   * Toggled on each blink tick, so the time view alternates between visible and invisible.
   */
  private boolean blinkVisible = false;                   // next visibility of the blinking time view

  /**
   * Created while the activity is constructed, on the main thread, so runnables posted here run on
   * the UI thread. The dialog swaps that follow a metadata fetch depend on this.
   */
  private final Handler handler = new Handler();

  /**
   * Static, so one checker is shared by every instance of this activity.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean initialFlag = true;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int rotation = -1;                            // current window rotation, if known
  private int toolbarSwatchColor;
  /**
   * Contents of track info dialog 2. They are filled by fillTrackInfo or by the tag listener,
   * saved and restored with the instance state, and read back in onPrepareDialog so the dialog can
   * be rebuilt after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Written into the saved state as a Parcelable. A non-null restored value makes onCreate treat a
   * track info request as still in progress.
   */
  AudioItem pendingTrackItem;                     // audio item for which track info is being gotten
  TrackInfoTask trackInfoTask;               // task which gets track info
  /**
   * volatile so that a write made from the metadata listener is visible to later reads on other
   * threads. isNewStreamUri compares against it.
   */
  volatile String lastFailedStreamUri;            // stream whose status last failed to be read

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public void onItemClick(int position)
  {
    if (position >= 0) {
      playTrack(position);
    }
  }

  /**
   * Each entry's item id is the track position and its group id the action (1 ringtone, 2
   * notification, 3 alarm, 4 share, 6 info); onContextItemSelected decodes both. An invalid
   * position or a null playlist adds nothing.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also requires a device with a phone radio, as reported by hasTelephony.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Before API 23 (M) no runtime write-settings grant exists, so the check passes there
   * unconditionally.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
      ? Settings.System.canWrite(this) : true;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // The candidate parent activities are read from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio175919_activity_title);

    // Inflates the music controls into the stub. Using View.NO_ID keeps the id from the inflated
    // layout, so later lookups of R.id.music_controls find the inflated layout. If inflation
    // yields nothing, the stub is hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Any of these buttons can be missing when the controls layout is absent, so each listener is
    // attached only to a button that was found.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The recycler view is dereferenced without a null check; the layout must provide
    // R.id.recycler.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeStyle == -1) {
      themeStyle = AppHelper.getThemeId(this);
    }

    boolean trackInfoPending;
    // Restores the fields that onSaveInstanceState wrote, under the same keys.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A track info request counts as pending when a fetch was in progress or the info dialog was
      // open.
      trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Puts the restored status text back into the title view right away.
      if (statusText != null) {
        setStatusText(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    autoStartPending = false;

    // There are three paths. If the manager is idle and the playlist is expandable, the saved file
    // is loaded. If the manager is idle and the playlist is not expandable, the playlist is built
    // from resources here. If the manager is busy, the activity waits for its broadcast.
    if (!Audio175919_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio175919_track_types,
                                                 R.array.Audio175919_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // The max age passed is 86400000 ms (one day) normally, and zero when a track info dialog
        // is open or pending.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        // Builds a fixed playlist straight from the four resource arrays, using the saved shuffle
        // and repeat modes, and shows it without involving the manager.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio175919/playlist_650584_652434_175919";
        Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this, R.array.Audio175919_track_files,
                                                                       R.array.Audio175919_track_titles,
                                                                       R.array.Audio175919_track_descriptions,
                                                                       R.array.Audio175919_track_types);
        filledBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        filledBuilder.shuffleMode = getShuffleMode();
        filledBuilder.repeatMode = getRepeatMode();
        filledBuilder.ownerClassName = getClass().getName();
        playlist = filledBuilder.build();
        refreshPlaylistView();
      }
    } else {
      // After recreation these two flags already came from the bundle; they are computed only on a
      // fresh start.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio175919_track_types,
                                                                   R.array.Audio175919_track_files);
      }
      // An expansion still running from before gets its spinner back; the PLAYLIST_EXPANDED or
      // ERROR broadcast hides it.
      if (Audio175919_PlaylistManager.isExpanding(this)) {
        showProgressSpinner();
      }
    }

    // Makes the hardware volume keys adjust music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      rotation = defaultDisplay.getRotation();
    }

    // -1 makes applyColorTheme derive its colors from the toolbar theme until onToolbarSwatchReady
    // supplies a real color.
    applyColorTheme(-1);
  }

  /**
   * Share is pinned to the action bar when enabled and removed otherwise. Refresh is kept only
   * when refreshNeeded is true, and the item found becomes refreshItem, which the progress spinner
   * is drawn into.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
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
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      // Delivers a spinner request made before the menu existed.
      if (progressPending) {
        showProgressSpinner();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled;

    // The item id carries the track position set in onCreateItemContextMenu, and the group id selects
    // the action. An id of -1 is not one of these items and goes to the superclass.
    int index = item.getItemId();
    if (index != -1) {
      switch (item.getGroupId()) {
        // Groups 1 to 3 share one chain. If write-settings is allowed, the storage permission
        // check comes next. Otherwise the user is first sent to grant write-settings, and
        // onActivityResult resumes at the storage check.
        case 1: // Ringtone
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              handleStoragePermission(1, index);
            } else {
              requestWriteSettingsPermission(1, index);
            }
          }
          break;

        case 2: // Notification sound
          if (notificationEnabled) {
            if (canWriteSettings()) {
              handleStoragePermission(2, index);
            } else {
              requestWriteSettingsPermission(2, index);
            }
          }
          break;

        case 3: // Alarm sound
          if (alarmEnabled) {
            if (canWriteSettings()) {
              handleStoragePermission(3, index);
            } else {
              requestWriteSettingsPermission(3, index);
            }
          }
          break;

        // The share text is the track description. If that came back empty, a "listening to" line
        // with the app name is used instead.
        case 4: // Share
          if (shareEnabled) {
            Intent intent;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                String text = describeTrack(audioItem);
                if (text.length() == 0) {
                   text = getString(R.string.listening_to, AppHelper.getAppName(this, themeStyle));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                intent = null;
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              intent = null;
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;

        // Only stores the item and opens progress dialog 3. The fetch itself starts in
        // onPrepareDialog for id 3.
        case 6: // Track info
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              pendingTrackItem = audioItem;
              showDialog(3);
            }
          }
          break;

        // Downloads only cacheable, non-live items. With a bound cache service the download starts
        // directly; otherwise the same request goes to AudioCacheService as an intent, with
        // AUTOPLAY true.
        case 11: // Cache and play
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, true);
              } else {
                Intent intent = new Intent("com.privinor.kidssong.AudioCache.action.DOWNLOAD", null,
                                           getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.privinor.kidssong.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.privinor.kidssong.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
          break;

        // Same as group 11, but AUTOPLAY is false, so the download is not played when it finishes.
        case 12: // Cache
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, false);
              } else {
                Intent intent = new Intent("com.privinor.kidssong.AudioCache.action.DOWNLOAD", null,
                                           getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.privinor.kidssong.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.privinor.kidssong.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;

        // Cancelling needs the bound cache service; there is no intent fallback.
        case 13: // Cancel downloading
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        case 14: // Play
        case 15:
          playTrack(index);
          break;

        // Acts only when the service is playing this playlist and the chosen row is its current
        // track, so pausing another row does nothing.
        case 16: // Pause
          if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;

        case 17: // Stop
          if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;

        // For the current track the service also seeks to 0. The cached size is zeroed whenever a
        // cache service is bound. The list redraws only if something changed.
        case 18: // Reset playback position
          if (audioService != null && playlist != null) {
            boolean updated;
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setSize(playlist.getUri(index), 0);
              }
              updated = true;
            } else if (cacheService != null) {
              cacheService.setSize(playlist.getUri(index), 0);
              updated = true;
            } else {
              updated = false;
            }

            if (updated) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Deletes directly through the bound cache service, or otherwise through a DELETE intent
        // to AudioCacheService.
        case 19: // Delete downloaded file
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent intent = new Intent("com.privinor.kidssong.AudioCache.action.DELETE", null,
                                           getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.privinor.kidssong.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;

        // Unknown groups go to the superclass. Every handled group reports true even when its
        // guard skipped the action.
        default:
          return super.onContextItemSelected(item);
      }
      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  @Override
  public void onClick(View v)
  {
    if (v != null) {
      int id = v.getId();
      // Hands this playlist to the service before the play intent, so the service starts from the
      // activity's current index, or from 0 when there is no playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                     audioService.getClass());
          intent.putExtra("com.privinor.kidssong.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.privinor.kidssong.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                     audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
                                     audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                     audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this,
                                     audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step shows a toast.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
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

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    // Dialog 2 inflates its view once and keeps it in trackInfoView for onPrepareDialog to fill.
    // Dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch.
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          })
          .create();
        break;

      case 3:  // GET_TRACK_INFO
        ProgressDialog pdialog = new ProgressDialog(this);
        dialog = pdialog;
        pdialog.setMessage(getString(R.string.getting_track_info));
        pdialog.setIndeterminate(true);
        pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // removeDialog discards the managed progress dialog, so the next showDialog(3) builds
            // a new one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              Audio175919.this.removeDialog(3);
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
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    // Each section (artist, album, year, stream status, description) is shown only when its text
    // is non-empty. For example, a trackInfoYear of "" hides the year heading, its divider and its
    // text.
    if (id == 2) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          // Title falls back to the "no title" string when empty, so the dialog always shows a
          // title line.
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

          if (titleView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleView.setText(trackInfoTitle);
            } else {
              titleView.setText(getString(R.string.track_has_no_title));
            }
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView sectionView = (TextView) trackInfoView.findViewById(R.id.artist_text);

          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (sectionView != null) {
              sectionView.setText(trackInfoArtist);
              sectionView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (sectionView != null) {
              sectionView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          sectionView = (TextView) trackInfoView.findViewById(R.id.album_text);

          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (sectionView != null) {
              sectionView.setText(trackInfoAlbum);
              sectionView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (sectionView != null) {
              sectionView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          sectionView = (TextView) trackInfoView.findViewById(R.id.year_text);

          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (sectionView != null) {
              sectionView.setText(trackInfoYear);
              sectionView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (sectionView != null) {
              sectionView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          sectionView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (sectionView != null) {
              sectionView.setText(trackInfoShoutcast);
              sectionView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (sectionView != null) {
              sectionView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          sectionView = (TextView) trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (sectionView != null) {
              sectionView.setText(trackInfoDescription);
              sectionView.setVisibility(View.VISIBLE);

              // The scroll is posted so that it runs after the new text has been laid out; before
              // layout, scrollTo could not reach the saved offset.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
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
            if (sectionView != null) {
              sectionView.setVisibility(View.GONE);
            }
          }
        }
      }
    } else if (id == 3) {
      // Dialog 3 is prepared on each showDialog(3), so this is where the metadata fetch starts for
      // the item stored by the context menu.
      final AudioItem audioItem = pendingTrackItem;
      if (audioItem != null) {
        // Live streams are queried only when their path differs from lastFailedStreamUri. For a path equal
        // to it, the dialog opens with empty metadata and no query is made.
        if (audioItem.type.isLiveStream()) {
          if (isNewStreamUri(audioItem.uri)) {
            pendingTrackItem = audioItem;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
            {
              @Override
              public void onMetadataRetrieved(TrackMetadata metadata)
              {
                showTrackInfo(audioItem, metadata);
              }

              @Override
              public void onError()
              {
                // The stream is remembered by its uri, so the next request skips the fetch.
                lastFailedStreamUri = audioItem.uri;
                showTrackInfo(audioItem, TrackMetadata.empty());
              }
            };
            // The task is kept in trackInfoTask so that cancelling the progress dialog or
            // destroying the activity can stop it.
            MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[]{audioItem.uri});
          } else {
            showTrackInfo(audioItem, TrackMetadata.empty());
          }
        } else {
          // For files and assets, the tags come from the media itself. The listener swaps the
          // progress dialog for dialog 2 and fills the fields that fillTrackInfo would otherwise
          // fill.
          pendingTrackItem = audioItem;
          TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
            @Override
            public void onTagsRetrieved(String title, String artist, String album, String year)
            {
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
              hideProgressSpinner();
              // An empty or missing tag title falls back to the playlist item's title; stream
              // status is blanked for non-stream items.
              trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
              trackInfoArtist = artist;
              trackInfoAlbum = album;
              trackInfoYear = year;
              trackInfoShoutcast = "";
              trackInfoDescription = audioItem.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
            }
          };

          if (audioItem.isAsset()) {
            AssetFetchTask assetTask = new AssetFetchTask(listener);
            trackInfoTask = assetTask;
            try {
              String assetPath = audioItem.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              // Asset paths are relative to the playlist folder when one is set. For example,
              // folder "songs" and uri "a.mp3" give "songs/a.mp3"; a null or empty folder leaves
              // "a.mp3".
              String fullPath = (folder != null && !"".equals(folder)) ? folder + "/" + assetPath : assetPath;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run()
                  {
                    removeDialog(3);
                    hideProgressSpinner();
                    fillTrackInfo(audioItem, TrackMetadata.empty());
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
            fileTask.execute(new String[]{audioItem.uri});
          }
        }
      } else if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run()
          {
            removeDialog(3);
            Toast.makeText(Audio175919.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  /**
   * A null uri returns false, so a stream without a uri is never queried.
   */
  private boolean isNewStreamUri(String uri) {
    return (uri != null && !uri.equals(lastFailedStreamUri));
  }

  /**
   * Show the track info dialog for a stream once its metadata is known.
   */
  private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
  {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run()
        {
          Audio175919.this.removeDialog(3);
          fillTrackInfo(audioItem, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          Audio175919.this.showDialog(2);
          isNewStreamUri(audioItem.uri);
        }
      });
    }
  }

  /**
   * Metadata that is null, or is the object TrackMetadata.empty() returns, yields just the item
   * title and an empty status. Artist, album and year are always cleared, because stream metadata
   * does not supply them.
   */
  private void fillTrackInfo(AudioItem audioItem, TrackMetadata metadata)
  {
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String separator = System.getProperty("line.separator");
      // With a current song, the title becomes item title, two line separators, then the song. For
      // example, "Radio X", a blank line, then "Song Y".
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
      } else {
        trackInfoTitle = audioItem.title;
      }
      // Builds five lines: online or offline (status nonzero means online), current and unique
      // listeners, peak, maximum, and bitrate.
      trackInfoShoutcast = new StringBuilder()
        .append(metadata.status != 0 ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners,
                metadata.currentListeners, metadata.uniqueListeners))
        .append(separator)
        .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
        .append(separator)
        .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
        .append(separator)
        .append(getString(R.string.metadata_bitrate, metadata.bitrate))
        .toString();
    } else {
      trackInfoTitle = audioItem.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  /**
   * Checks the submenu entry that matches the saved shuffle and repeat modes each time the menu is
   * about to show.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      int id = R.id.shuffle_mode_on;
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          id = R.id.shuffle_mode_off;
        }
        item = sub.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      int id = R.id.repeat_mode_off;
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        item = sub.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Stores the first visible row and the playlist position, so refreshPlaylistView can scroll
    // back to them later.
    savePlaylistState();
    configChanging = false;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On return to the screen, an expandable playlist is refreshed: a status of EXPANDED triggers
    // a fresh expansion, and a status of SAVED reloads the file, accepting one that is up to a day
    // old.
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio175919_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Re-reads the player type preference each time the activity becomes visible.
    playerType = PodcastPreferences.getPlayerType(this);

    // The two flags keep a second onStart from binding again while a bind is pending or already
    // established.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent serviceIntent = new Intent("com.privinor.kidssong.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.privinor.kidssong.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null. onStop unregisters it and nulls the
    // field, so registrations stay paired.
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
      IntentFilter filter = new IntentFilter("com.privinor.kidssong.Audio175919.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.privinor.kidssong.Audio175919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.privinor.kidssong.Audio175919.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.privinor.kidssong.Audio175919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.privinor.kidssong.Audio175919.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Refreshes the seek bar from an already bound service; a new bind is refreshed again in
    // onServiceConnected.
    updateSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Saves the playlist unless the manager is already saving or expanding it.
    if (playlistExpandable && !Audio175919_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinds even while the bind is still pending, and resets both flags so the next onStart
    // binds afresh.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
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

    // Nulling these forces a fresh lookup. A null titleView also makes the next updateSeekBar
    // reapply the now-playing text.
    titleView = null;
    seekBar = null;

    hideProgressSpinner();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Stops any metadata fetch so that its callbacks do not show dialogs for a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastFailedStreamUri);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live dialog view only while the dialog is open; otherwise
    // the last stored value is not saved.
    if (showingTrackInfo && trackInfoView != null) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.share:
        String text = "";

        // With a prepared service, the share text is "listening to" plus the now-playing text,
        // unless that text is empty or is the "no track" string, followed by the current item's
        // web uri when it has one.
        if (audioService != null && audioService.isPrepared()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, nowPlaying);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasWebUri()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = describeTrack(playlist.getCurrentItem());
        }

        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppHelper.getAppName(this, themeStyle));
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);

        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
                                     audioService.getClass());
          startService(intent);
        }

        handled = true;
        break;

      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        handled = true;
        break;

      // The shuffle cases leave handled false, so the item is also passed to the superclass.
      case R.id.shuffle_mode_on:  // user chose "Shuffle"
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:  // user chose "Play sequentially"
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      // The repeat choices are applied only when a playlist exists; otherwise the superclass
      // receives the item.
      case R.id.repeat_mode_off:  // user chose "Repeat off"
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:  // user chose "Repeat single track"
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:  // user chose "Repeat all tracks"
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.goto_current_track:  // user chose "Goto current track"
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * The only request handled here is the one asking permission to
   * modify system settings.
   *
   * @param requestCode  the integer request code the activity originally supplied
   * @param resultCode   the integer result code returned from the child activity through its setResult()
   * @param data         an intent which can return result data to the caller
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 50 comes from requestWriteSettingsPermission. The result code is ignored and the
    // grant is checked again. When write-settings is allowed and a request is pending, the flow
    // continues to the storage permission check; otherwise the pending request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (Audio175919.this.pendingPermRequest != -1 && pendingPermTrack != -1) {
          handleStoragePermission(pendingPermRequest, pendingPermTrack);
        }
      } else {
        Audio175919.this.pendingPermRequest = -1;
        pendingPermTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // A swatch of -1 means no color was found, so the controls keep their background and only the
    // text color is applied.
    if (swatchColor != -1) {
      toolbarSwatchColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyColorTheme(textColor);
  }

  /**
   * Expand playlist in the service which creates it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.privinor.kidssong.Audio175919.PlaylistManager.action.EXPAND", null,
                               getApplicationContext(), Audio175919_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    builder.id = "Audio175919/playlist_650584_652434_175919";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = this.getClass().getName();

    Playlist emptyPlaylist = builder.build();

    Audio175919_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

    intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio175919_track_files);
    intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio175919_track_titles);
    intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio175919_track_descriptions);
    intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio175919_track_types);
    intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", "Audio175919_playlist.json");
    intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    showProgressSpinner();
  }

  /**
   * Test if the playlist is loaded and the audio service has the same playlist.
   *
   * @return true if playlist and service playlist are available and
   *         are the same playlist, false otherwise
   */
  private boolean isPlayingPlaylist() {
    return (audioService != null && playlist != null
      && playlist.matches(audioService.getPlaylist()));
  }

  private boolean hasTelephony()
  {
    // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void showProgressSpinner()
  {
    // With no refresh menu item yet, the request is remembered and onCreateOptionsMenu applies it.
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  private void hideProgressSpinner()
  {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    progressPending = false;
  }

  private void savePlaylistState()
  {
    if (layoutManager != null) {
      // If no row is completely visible (NO_POSITION), row 0 is saved instead.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION) {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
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
   * valueOf never returns null and getString falls back to OFF, so the fallbacks below only run
   * when prefs is null. A stored name that is not a RepeatMode constant makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.privinor.kidssong.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
   * Same scheme as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default; a
   * stored name that is not a ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.privinor.kidssong.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

  /**
   * Hand the given playlist to the audio service, positioned at the
   * track the service is currently on.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepareMerge();
        if (!servicePlaylist.isSameAs(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // An index of -1, or a service playlist whose current entry is not the item being
          // played, means the index cannot be trusted.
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
        // Copies the service's playback state so the list rows show whether the track is playing
        // or paused.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      // In every case with both a service and a new playlist, the service ends up holding the new
      // playlist with startPosition 0.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * True only with a bound cache service, a non-empty path, and a file at the cache service's
   * mapped path.
   */
  private boolean cachedFileExists(String path)
  {
    return cacheService != null && path != null && path.length() > 0
      && new File(cacheService.getFilePath(path)).exists();
  }

  /**
   * Reconciles the cache service's per-track states with the playlist and the player, off the main
   * thread. The activity field must be set before execute, because doInBackground dereferences it.
   * It returns true when a row may need redrawing.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio175919 activity;  // the playlist activity to which this task applies

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean notifyAdapter;

      if (activity.playlist != null && activity.cacheService != null) {
        boolean cacheEnabled = CachePrefs.isCacheEnabled();
        boolean autoDownload = CachePrefs.isAutoDownload();

        if (activity.audioService != null) {
          boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
          // For a playlist that is not playing, the current item is AudioItem.empty(), so no row
          // counts as the current track.
          AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int playlistSize = activity.playlist.size();
          notifyAdapter = false;
          for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String fromUri = item.uri;
              boolean isCurrentTrack = item.matches(currentItem);

              if (activity.cacheService.containsItem(fromUri)) {
                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                // A completed item whose local file is missing is marked as not complete.
                if (cacheItem.completed && !(cacheEnabled && activity.cachedFileExists(fromUri))) {
                  activity.cacheService.setCompleted(fromUri, false);
                  notifyAdapter = true;
                }

                CacheItem.CacheState status = cacheItem.state;
                // With auto download on, queued tracks start downloading, except items that are
                // not cacheable or are live streams.
                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.startDownload(item.uri, false, false);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                           && (!isPlaylistPlaying || !isCurrentTrack)) {
                  activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                  notifyAdapter = true;
                }
              }

              // The current track's state mirrors the player: STREAMING or PLAYING while playing,
              // PAUSED while paused.
              if (isPlaylistPlaying && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                    notifyAdapter = true;
                  } else {
                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                    notifyAdapter = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                  notifyAdapter = true;
                }
              }
            }
          }
        } else {
          // With no service bound, only the check for missing cached files runs.
          int playlistSize = activity.playlist.size();
          notifyAdapter = false;
          for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String fromUri = item.uri;
              if (activity.cacheService.containsItem(fromUri)
                  && activity.cacheService.getItem(fromUri).completed
                  && !(cacheEnabled && activity.cachedFileExists(fromUri))) {
                activity.cacheService.setCompleted(fromUri, false);
                notifyAdapter = true;
              }
            }
          }
        }
      } else {
        notifyAdapter = false;
      }

      return notifyAdapter;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean notifyAdapter = (Boolean) result;

      // A cancelled task does not touch the adapter, because the activity may already be stopped.
      if (!isCancelled() && notifyAdapter && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Attach the playlist to the list view and scroll to the saved position.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView != null)
    {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                    R.layout.audio_list_row_audio175919));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int firstVisible = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(firstVisible);
        }
      }

      if (autoStartPending && playlist != null && audioService != null) {
        boolean sameList = playlist.matches(audioService.getPlaylist());

        // Auto-start plays track 0 only when the service is stopped, or is paused on a different
        // playlist, so it does not interrupt this list's own playback.
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrack(0);
        }

        autoStartPending = false;
      }
    }
  }

  /**
   * The manager reuses the saved file only when it is younger than maxAge milliseconds. For
   * example, 0 forces a fresh load.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.privinor.kidssong.Audio175919.PlaylistManager.action.LOAD", null, this,
                               Audio175919_PlaylistManager.class);
    intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", "Audio175919_playlist.json");
    intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Update the shuffle button so the icon reflects
   * the given shuffle mode.
   *
   * @param mode the shuffle mode to display
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    // SHUFFLE only changes the tint to the primary color and keeps the drawable that is already
    // set; the other modes reset the drawable and use the secondary tint.
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Update the repeat button so the icon reflects
   * the given repeat mode.
   *
   * @param mode the repeat mode to display
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    // ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with the
    // primary color, OFF with the secondary color.
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:  // Repeat mode off
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Updates the service, then the playlist and icon, then stores the mode under REPEAT_MODE, where
   * getRepeatMode reads it. The toast appears only for a non-empty acknowledgement, which the menu
   * paths pass as null.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String acknowledgement) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences prefs = getSharedPreferences("com.privinor.kidssong.AudioActivity",
                            MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (acknowledgement != null && acknowledgement.length() > 0) {
      showToast(acknowledgement);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String acknowledgement)
  {
    // Shuffles the activity's playlist whenever SHUFFLE is chosen, even if it was already
    // shuffled.
    if (playlist != null) {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist audioServicePlaylist;

    if (audioService != null) {
      audioServicePlaylist = audioService.getPlaylist();
    } else {
      audioServicePlaylist = null;
    }

    // If the service holds the same object as this playlist, which onServiceConnected arranges
    // when they match, its order already equals the local one, so it is not shuffled twice.
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
          audioServicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);

    SharedPreferences prefs = getSharedPreferences("com.privinor.kidssong.AudioActivity",
                            MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored under PLAYLIST_MODE, the key getShuffleMode reads.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (acknowledgement != null && acknowledgement.length() > 0) {
      showToast(acknowledgement);
    }
  }

  /* If a toast already exists reuse it with
  * the new text. Otherwise, create one.
  */
  private void showToast(String msg) {
    // Reusing one Toast replaces the previous message instead of queuing another, for example when
    // the repeat button is tapped quickly.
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

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share one listener, which tells them apart by the which argument; dismissing
    // without a button goes to the cancel listener.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Apply a color theme to the music controls. If value is -1 then
   * derive a color from the toolbar theme.
   *
   * @param value  theme color value
   */
  private void applyColorTheme(int value) {
    // With -1, the primary color is the primary text color of the toolbar theme; if that theme
    // attribute is 0, the previous value stays.
    if (value == -1) {
      int curThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (curThemeId != 0) {
        primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, curThemeId));
      }
    } else {
      primaryColor = value;
    }

    // The secondary color starts equal to the primary color and is replaced by the theme's
    // secondary text color when a toolbar theme exists.
    secondaryColor = primaryColor;
    int curThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (curThemeId != 0) {
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, curThemeId), primaryColor);
    }
    ImageView button = (ImageView)findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView)findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    button = (ImageView)findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    button = (ImageView )findViewById(R.id.next);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    button = (ImageView)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    button = (ImageView)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  /**
   * The system has responded to a permission request made by this
   * activity. In either case, the permission request code and track
   * index, both of which were saved when the permission request was
   * made, are reset.
   *
   * @param requestCode  the request code passed to requestPermissions()
   * @param permissions  the requested permissions
   * @param grantResults the grant results for the requested permissions
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
  String permissions[], int[] grantResults)
  {
    // The request codes are the context menu group ids 1 to 3, passed by handleStoragePermission.
    // A grant sets the ringtone of that type from the pending track; a denial does nothing.
    switch (requestCode) {
      case 1: // request permission to set ringtone
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingPermTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2: // request permission to set notification sound
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingPermTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3: // request permission to set alarm sound
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingPermTrack, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    Audio175919.this.pendingPermRequest = -1;
    pendingPermTrack = -1;
  }

  /**
   * Set a ringtone, notification sound or alarm sound from a track,
   * first requesting permission to write to external storage if needed.
   *
   * @param request the request id (1 ringtone, 2 notification sound, 3 alarm sound)
   * @param index   the index of the track
   */
  private void handleStoragePermission(int request, int index)
  {
    // The request and track are stored first, because the grant can arrive later through a
    // rationale dialog or onRequestPermissionsResult.
    pendingPermRequest = request;
    pendingPermTrack = index;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
        != PackageManager.PERMISSION_GRANTED) {
      // When the system advises a rationale, the user confirms first. The permission is then
      // requested with pendingPermRequest as the code, so the result maps back to the same action.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio175919.this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    Audio175919.this.pendingPermRequest);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  Audio175919.this.pendingPermRequest = -1;
                  pendingPermTrack = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              Audio175919.this.pendingPermRequest = -1;
              pendingPermTrack = -1;
            }
          });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
      }
    } else {
      // With storage access already granted, the ringtone is set now and the pending state is
      // cleared.
      switch (request) {
        case 1:
          setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermRequest = -1;
      pendingPermTrack = -1;
    }
  }

  /**
   * Opens the system write-settings screen for this package with request code 50. onActivityResult
   * picks up the pending request when it returns.
   */
  private void requestWriteSettingsPermission(int request, int index)
  {
    pendingPermRequest = request;
    pendingPermTrack = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:com.privinor.kidssong"));
              Audio175919.this.startActivityForResult(intent, 50);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              Audio175919.this.pendingPermRequest = -1;
              pendingPermTrack = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          Audio175919.this.pendingPermRequest = -1;
          pendingPermTrack = -1;
        }
      });
  }

  private void setRingtoneFromItem(int index, int type)
  {
    // The checks run in order: mounted external storage, a playlist, a valid item, not a live
    // stream, and telephony for ringtones. Each failure shows its own toast.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem;
        if (playlist.isValidIndex(index)) {
          audioItem = playlist.getItem(index);
        } else {
          audioItem = null;
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // The actual write happens in SetRingtoneService, which receives the item, the
            // playlist folder and the ringtone type.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.privinor.kidssong.SetRingtoneService.AUDIO_ITEM", audioItem);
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Get the text name associated with a given ringtone type.
   *
   * @param type the ringtone type (RingtoneManager.TYPE_RINGTONE,
   * RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM)
   *
   * @return the name of the type
   */
  private String getTypeLabel(int type) {
    String label = "";

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        label = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        label = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        label = getString(R.string.alarm_sound);
        break;

      default:
        // Only the three RingtoneManager types are accepted; setRingtoneFromItem passes only
        // those.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return label;
  }

  /**
   * Set the shuffle and repeat icons according to current settings.
   */
  private void updateAllIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  private void startProgressBlink()
  {
    if (progressBlinker != null) {
      progressBlinker.start();
    }
  }

  private void stopProgressBlink()
  {
    // Forces the time view back to visible, so stopping never leaves it hidden halfway through a
    // blink.
    if (progressBlinker != null && currentTimeView != null) {
      progressBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    // Resets the seek bar and the elapsed time to the start.
    setCurrentTimeText("0:00");
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context  context, Intent intent)
    {
    }
  }  // class AudioCacheServiceReceiver

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.privinor.kidssong.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // nothing to do
      } else if ("com.privinor.kidssong.SetRingtoneService.ERROR".equals(action)) {
        // nothing to do
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // handToService is computed before playlist is replaced, so it compares the service with the
      // previous playlist. It is true when the service exists and either has no playlist or has
      // the same one.
      if ("com.privinor.kidssong.Audio175919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The service gets the new playlist only if it has none or already has this one.
        boolean handToService = !(audioService == null
                            || (audioService.getPlaylist() != null
                              && !audioService.getPlaylist().matches(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist managerPlaylist = Audio175919_PlaylistManager.getCurrentPlaylist();

        if (managerPlaylist != null) {
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          Audio175919.this.refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // A freshly loaded playlist is written back to the manager's file at once.
          savePlaylistFile();

          if (handToService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateSeekBar();

          // A service paused on this playlist gets its blinking elapsed time back after the
          // reload.
          if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startProgressBlink();
          }
        }

      } else if ("com.privinor.kidssong.Audio175919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the playlist is rebuilt by expansion.
        expandPlaylist();
      } else if ("com.privinor.kidssong.Audio175919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean handToService = !(audioService == null
                            || (audioService.getPlaylist() != null
                              && !audioService.getPlaylist().matches(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist managerPlaylist = Audio175919_PlaylistManager.getCurrentPlaylist();

        if (managerPlaylist != null) {
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          Audio175919.this.refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (handToService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // The spinner is hidden even when the manager had no playlist to hand over.
        hideProgressSpinner();
      } else if ("com.privinor.kidssong.Audio175919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to do
      } else if ("com.privinor.kidssong.Audio175919.PlaylistManager.broadcast.ERROR".equals(action)) {
        String stateName = intent.getStringExtra("com.privinor.kidssong.PlaylistManager.extra.STATUS");
        if (stateName != null) {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant. Only ERROR_EXPANDING has an effect here.
          PlaylistStatus state = PlaylistStatus.valueOf(stateName);

          switch (state) {
            case ERROR_EXPANDING:
              hideProgressSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }  // class PlaylistManagerReceiver

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Every service broadcast is ignored unless the service is playing this activity's playlist,
      // so playback of another list never changes this screen.
      if (isPlayingPlaylist()) {
        if ("com.privinor.kidssong.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.privinor.kidssong.extra.STATE");
          intent.getIntExtra("com.privinor.kidssong.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlaybackState.valueOf(stateName)) {
            // Preparing shows the new track's text, switches to the pause button and resets the
            // elapsed time to 0:00 before playback starts.
            case Preparing:
              if (audioService != null) {
                setStatusText(audioService.getNowPlayingText());
              }
              updatePlayPauseVisibility(true);
              stopProgressBlink();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            case Stopped:
              resetSeekBar();
              updatePlayPauseVisibility(false);
              stopProgressBlink();
              // Stopped blanks the status, unless it already reads "no track".
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setStatusText("");
              }
              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseVisibility(true);
              stopProgressBlink();
              break;
            // Paused shows the play button and blinks the elapsed time.
            case Paused:
              updatePlayPauseVisibility(false);
              startProgressBlink();
              break;
            default:
              break;
          }
          // Every state change redraws the rows so each row's play or pause marker follows the
          // service.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.privinor.kidssong.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int position = intent.getIntExtra("com.privinor.kidssong.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.privinor.kidssong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.privinor.kidssong.extra.NOW_PLAYING_TEXT");
          // An empty text becomes "no track". A non-empty text is blanked while the service is
          // stopped, unless the status already reads "no track".
          if (text != null && text.length() != 0) {
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          } else {
            text = getString(R.string.no_track);
          }
          setStatusText(text);
        } else if ("com.privinor.kidssong.broadcast.TRACK_CHANGED".equals(action)) {
          // nothing to do
        } else if ("com.privinor.kidssong.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.privinor.kidssong.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setStatusText(errorMessage);
          }
        }
      }
    }
  }  // class AudioServiceReceiver

  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder exposes the service through serviceRef. Both fields are set before anything
      // else in the callback reads them.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      updateSeekBar();

      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startProgressBlink();
      }

      if (playlist != null && audioService != null) {
        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null && audioPlaylist.size() != 0) {
          // A matching service playlist replaces the local one, so both share one object and later
          // changes are seen by both. A service with no tracks is handed the activity's playlist
          // instead.
          if (playlist.matches(audioPlaylist)) {
            playlist = audioPlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        // Auto-start happens here only when both playlist and service are ready at connect time;
        // otherwise refreshPlaylistView handles it.
        if (autoStartPending) {
          playTrack(0);
          autoStartPending = false;
        }
      }
      updateAllIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;

      // Asks the cache service to use this screen's own cache file.
      cacheService.requestFile("Audio175919_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      audioCache = null;
    }
  };

  /**
   * The time views are looked up lazily and cached, so these setters work no matter which runs
   * first.
   */
  private void setTotalTimeText(String timeStr)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(timeStr);
    }
  }

  private void setCurrentTimeText(String timeStr)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(timeStr);
    }
  }

  private void setStatusText(String text)
  {
    // The text is stored even when no title view exists, so onSaveInstanceState can save it.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run()
    {
      // Reschedules itself every 1000 ms only while the service is playing, so updates stop on
      // their own after pause or stop.
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getCurrentPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(Audio175919.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  // Blinks the current time while playback is paused.
  private BlinkController progressBlinker = new BlinkController(new Runnable()
  {
    @Override
    public void run()
    {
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

  private void playTrack(int position) {
    if (playlist != null) {
      // Sets the index before reading the adapter item, so the service starts at the chosen track.
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      Intent intent = new Intent(audioService.getPlayAction(), null,
                                   this, audioService.getClass());

      intent.putExtra("com.privinor.kidssong.extra.TRACK_INDEX", position);

      startService(intent);

      // Nulling titleView makes updateSeekBar reapply the now-playing text.
      titleView = null;

      // If the service is not bound yet, the play intent is reused to bind it, and
      // onServiceConnected refreshes the seek bar afterwards.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void updateSeekBar()
  {
    final int position;

    // Looked up on every call because onStop nulls the cached view.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        // Before preparation, the bar is enabled but held at 0; the maximum, times and timer are
        // set only once duration is known.
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          if (titleView == null) {
            setStatusText(audioService.getNowPlayingText());
          }

          position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Only user drags seek, and only while the service plays this playlist. The elapsed time
        // text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });

        // Shows pause while playing and play otherwise.
        updatePlayPauseVisibility(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }   // updateSeekBar()

  private void updatePlayPauseVisibility(boolean playing)
  {
    // Pause is shown only when playback is running and the service is on this playlist; in every
    // other case play is shown.
    boolean isCurrentPlaylist = playing && isPlayingPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (isCurrentPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (isCurrentPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }    // updatePlayPauseVisibility()

  private void savePlaylistFile()
  {
    Intent intent = new Intent("com.privinor.kidssong.Audio175919.PlaylistManager.action.SAVE", null, this,
                               Audio175919_PlaylistManager.class);
    intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", "Audio175919_playlist.json");
    // The manager saves whatever playlist is current, so this activity's playlist is set before
    // the SAVE intent goes out.
    Audio175919_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Generate a "listening to" description of the given audio item.
   * The title is followed by the artist, album and year enclosed in
   * parentheses when any of those are present, and by the path for
   * remote items. If no title is found then the path is used.
   *
   * @return the descriptor
   */
  private String describeTrack(AudioItem item) {
    String text = "";

    if (item != null) {
      String title = item.title;
      if (title == null || title.length() <= 0) {
        if (item.uri != null && item.uri.length() > 0) {
          title = item.uri;
        } else {
          title = "";
        }
      } else {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = false;
        boolean haveAlbum = false;
        boolean haveYear = false;

        if (artist != null && artist.length() > 0) {
          haveArtist = true;
        }
        if (album != null && album.length() > 0) {
          haveAlbum = true;
        }
        if (year != null && year.length() > 0) {
          haveYear = true;
        }
        if (haveArtist || haveAlbum || haveYear) {
          title += " (";
          if (haveArtist) {
            title += artist;
            if (haveAlbum) {
              title += ", " + album;
            }
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveAlbum) {
            title += album;
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveYear) {
            title += year;
          }
          title += ")";
        }

        // Remote items also include the track's path.

        if (item.hasWebUri()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
      }

      text = title;
    }

    return getString(R.string.listening_to, text);
  }
}
