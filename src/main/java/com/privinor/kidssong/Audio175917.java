/*
 * Runs a playlist screen: a Playlist is built from resource arrays or loaded and expanded by
 * Audio175917_PlaylistManager, shown through PlaylistAdapter, and handed to a bound AudioService
 * while a bound AudioCacheService keeps per-track download state. The manager is driven by
 * started-service intents and answers with broadcasts that PlaylistManagerReceiver applies;
 * AudioServiceReceiver broadcasts and a one-second progressUpdater loop bring playback state.
 * Shuffle and repeat modes live in shared preferences and are copied onto both the local and the
 * service playlist. onStart binds and registers receivers, onStop undoes both, and a per-track
 * context menu offers info, sharing and setting the track as a system sound.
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

/**
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu callback, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu with the row's playlist index.
 */
public class Audio175917 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Context menu groups.
	private static final int GROUP_RINGTONE = 1;
	/**
	 * GROUP_RINGTONE, this value and GROUP_ALARM_SOUND also serve as permission request codes in
	 * requestStoragePermission, and onRequestPermissionsResult switches on the same three values
	 * to know which sound type to set.
	 */
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	/**
	 * The groups from here down are decoded in onContextItemSelected; in every group the menu item
	 * id carries the playlist index of the track the menu was opened on.
	 */
	private static final int GROUP_STREAM_AFTER_DOWNLOAD = 11;
	private static final int GROUP_START_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY_NOW = 14;
	private static final int GROUP_PLAY_NEXT = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESTART = 18;
	private static final int GROUP_DELETE = 19;

	// Sound types passed to the ringtone service.
	private static final int SOUND_RINGTONE = 1;
	/**
	 * Passed as the RINGTONE_TYPE extra to SetRingtoneService and turned into a display name by
	 * getSoundTypeName, which throws for any value other than these three.
	 */
	private static final int SOUND_NOTIFICATION = 2;
	private static final int SOUND_ALARM = 4;

	/**
	 * Dialog ids for the managed-dialog calls: DIALOG_AUDIO_GETTING_TRACK_INFO is the spinner
	 * shown while metadata is fetched, and DIALOG_AUDIO_TRACK_INFO then shows the collected
	 * trackInfo fields.
	 */
	private static final int DIALOG_AUDIO_TRACK_INFO = 2;
	private static final int DIALOG_AUDIO_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue a
	 * pending sound action.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, passed as the maximum playlist
	 * age to the manager's LOAD action.
	 */
	private static final long CHECK_FOR_UPDATE_INTERVAL = 86400000L;

	/**
	 * Preferences file that holds only the shuffle and repeat mode names; the list scroll position
	 * and player state go to the activity's own getPreferences file instead.
	 */
	private static final String PREFS_FILENAME = "com.privinor.kidssong.AudioActivity";
	private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * File name the manager uses for LOAD, SAVE and EXPAND, so all three actions work on the same
	 * stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio175917_playlist.json";
	/**
	 * Id given to every Playlist this activity builds, both the resource-built one and the seed
	 * for expansion.
	 */
	private static final String PLAYLIST_SITE_ID = "Audio175917/playlist_650584_652434_175917";
	/**
	 * Cache file the cache service is asked to load as soon as it binds.
	 */
	private static final String CACHE_FILENAME = "Audio175917_cache.dat";
	private static final String EXTRA_TRACK_INDEX = "com.privinor.kidssong.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.privinor.kidssong.extra.PLAYER_TYPE";

	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about up-navigation.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private int toolbarColor;
	private TextView totalTimeView;
	private String statusText;
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBindRequested marks that
	 * bindService was called; together they keep onStart from binding twice while a connection is
	 * pending and let onStop unbind in either state.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	private boolean serviceBindRequested = false;
	private boolean retainingInstance;
	private int displayRotation = -1;
	/**
	 * Track whose info is being fetched; it is saved in the instance state, and a non-null value
	 * on restore makes onCreate treat track info as open.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch, cancelled by the spinner's cancel listener or onDestroy and cleared
	 * by each listener callback.
	 */
	TrackInfoTask trackInfoTask;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Sound action waiting on a permission: group id plus track index, with -1 in both meaning
	 * nothing is pending. Every deny, cancel and completed permission result resets them.
	 */
	private int pendingGroupId = -1;
	private int pendingItemId = -1;
	private UpdateCacheStateTask cacheStateTask;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and are rechecked in
	 * onContextItemSelected; as initialised only sharing is on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;

	private Toast toast = null;

	/**
	 * -1 until onCreate resolves it through AppHelper; the share text uses it to look up the app
	 * name.
	 */
	int themeId = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * ARGB white at alpha 0xdf; applyThemeColors replaces both colours from the toolbar theme or
	 * the swatch text colour.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * refreshItem is the toolbar refresh entry found in onCreateOptionsMenu; refreshActionNeeded
	 * decides whether that entry is kept at all.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;
	private boolean refreshActionNeeded;
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both a playlist and the service are ready; onCreate resets it
	 * to false, and onServiceConnected and refreshPlaylistView consume it.
	 */
	private boolean pendingPlayback;

	private Playlist playlist;
	private AudioCache audioCache;
	private boolean shareMenuShown = true;
	private boolean blinkOn = false;

	/**
	 * Snapshot shown by the track info dialog; these fields are written before showDialog and
	 * saved and restored across recreation so a reopened dialog shows the same text and scroll.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Stream URI whose metadata fetch last failed; isNewStreamUri compares against it, so asking
	 * again for that same stream opens the info dialog with empty metadata instead of fetching
	 * again.
	 */
	volatile String lastFailedStreamUri;

	/**
	 * Each tick flips the current-time label between visible and invisible; it is started while
	 * playback is paused and stopped, with the label forced visible, on preparing, playing and
	 * stopped.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Created on the thread that builds the activity, the main thread; fetch listeners post their
	 * dialog and toast work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reads the service position and reschedules itself every 1000 ms while the service is
	 * playing; a position of -1 shows "0:00". The chain ends on pause or stop and updateSeekBar
	 * restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			int position;

			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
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

	/**
	 * Builds the share line for one item from its fields and formats it into
	 * R.string.listening_to. For title "Song", artist "A" and year "1999" the inner text is "Song
	 * (A, 1999)", and an item with a web URI gets a space and that URI appended.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String result = "";
		String extras = "";
		String artist;
		String album;
		String year;
		boolean hasArtist;
		boolean hasAlbum;
		boolean hasYear;

		if (audioItem != null) {
			result = audioItem.title;
			// With no title the label is the URI alone, or "" without one; artist, album, year and
			// the URI suffix sit in the else branch and are skipped.
			if (result == null || result.length() <= 0) {
				result = audioItem.uri;
				if (result != null && result.length() > 0) {
					result = audioItem.uri;
				} else {
					result = "";
				}
			} else {
				artist = audioItem.artist;
				album = audioItem.album;
				year = audioItem.year;

				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;

				// Parts join with ", " in artist, album, year order, skipping empty ones: album
				// "Best" and year "2001" with no artist give "Song (Best, 2001)", a year alone
				// gives "Song (2001)".
				if (hasArtist || hasAlbum || hasYear) {
					extras = result + " (";
					if (hasArtist) {
						extras += artist;
						if (hasAlbum) {
							extras += ", " + album;
						}

						if (hasYear) {
							extras += ", " + year;
						}
					} else if (hasAlbum) {
						extras += album;
						if (hasYear) {
							extras += ", " + year;
						}
					} else if (hasYear) {
						extras += year;
					}

					extras += ")";
					result = extras;
				}

				if (audioItem.hasWebUri()) {
					if (result.length() > 0) {
						extras = result + " ";
					} else {
						extras = result;
					}

					extras += audioItem.uri;
					result = extras;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Stores the action in pendingGroupId and pendingItemId, then either runs it at once when
	 * storage write access is already granted, or asks for it with the group id as request code so
	 * onRequestPermissionsResult can resume it. Only the three sound groups do anything when
	 * granted.
	 */
	private void requestStoragePermission(int groupId, int itemId) {
		pendingGroupId = groupId;
		pendingItemId = itemId;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale path asks first through showConfirmDialog; only the positive
				// button goes on to the system request, every other outcome clears the pending
				// action.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						//What to do on accept
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGroupId = -1;
										pendingItemId = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission.
										ActivityCompat.requestPermissions(Audio175917.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingGroupId);
										break;
									default:
										pendingGroupId = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						//What to do on cancel
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingGroupId = -1;
								pendingItemId = -1;
							}
						}
				);
			} else {

				// Request the permission. The result will be received in onRequestPermissionResult().
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						groupId);
			}
		} else {
			//User has already granted this permission. Do the job now.
			switch (groupId) {
				case GROUP_RINGTONE:
					startSetSound(itemId, SOUND_RINGTONE);
					break;
				case GROUP_NOTIFICATION_SOUND:
					startSetSound(itemId, SOUND_NOTIFICATION);
					break;
				case GROUP_ALARM_SOUND:
					startSetSound(itemId, SOUND_ALARM);
					break;
				default:
					break;
			}

			// Cleared after the direct run so a later permission result or settings return does
			// not repeat the action.
			pendingGroupId = -1;
			pendingItemId = -1;
		}
	}

	// Ask the playlist manager to load the saved playlist.
	private void startLoadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the age limit is passed
		// through as given, 0 from onCreate when track info was open and one day otherwise.
		Intent serviceIntent
				= new Intent("com.privinor.kidssong.Audio175917.PlaylistManager.action.LOAD", null, this,
				Audio175917_PlaylistManager.class);

		serviceIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(serviceIntent);
	}

	//--------------------------------------------------------------------
	// Show the track info dialog.
	//--------------------------------------------------------------------
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// May be reached from a fetch listener callback, so the task and pending item are cleared
		// at once and the dialog work is posted to handler. Metadata that is null or the very
		// TrackMetadata.empty() instance gives a title-only dialog without the listener section.
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					String lineSeparator = System.getProperty("line.separator");

					removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
					hideRefreshProgress();

					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						if (metadata.getSongTitle().length() > 0) {
							// A non-empty song title is put under the item title after two line
							// separators, so the dialog shows the station name and the current
							// song on separate lines.
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Status non-zero picks the online text; the remaining lines report
						// current and unique listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast
								= (metadata.status != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + lineSeparator
								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_AUDIO_TRACK_INFO);

					isNewStreamUri(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the mode on the local playlist and, if the service has one, on its playlist, then
	 * updates the indicator, stores the mode name with a synchronous commit and shows the toast
	 * when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		boolean changePlaylist;

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service copy is reshuffled only when hasSameOrder says it differs from the
				// local playlist just shuffled above, or when there is no local playlist to
				// compare with.
				changePlaylist = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (changePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it active; every other mode resets the
	 * shuffle icon and tints it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// OFF and unknown modes show the plain repeat icon inactive, ALL_TRACKS the same icon
			// active, ONE_TRACK the repeat-one icon active.
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode first so a playing track follows it at once; the local playlist,
	 * indicator and stored preference follow, then the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener acceptClickListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		//Show confirmation for a permission request.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, acceptClickListener)
				.setNegativeButton(android.R.string.cancel, acceptClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the service is playing this screen's playlist, so a
		// service busy with another playlist leaves Play visible; exactly one of the two buttons
		// is visible afterwards.
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCachedFilePresent(String fromUri) {
		// Needs a bound cache service and a non-empty URI; it checks the file at the path the
		// service maps the URI to.
		return cacheService != null && fromUri != null && fromUri.length() > 0
				&& new File(cacheService.getFilePath(fromUri)).exists();
	}

	private boolean isNewStreamUri(String uri) {
		// False for a null URI or the last failed stream; for example after a failed fetch of
		// stream X, X yields false and the dialog shows empty metadata.
		if (uri != null
				&& !uri.equals(lastFailedStreamUri)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Stores the pending action and asks for confirmation; accepting opens the system
	 * write-settings page for this app's package, and onActivityResult continues with the storage
	 * permission if access was given.
	 */
	private void requestWriteSettingsPermission(int groupId, int itemId) {
		pendingGroupId = groupId;
		pendingItemId = itemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				//What to do on accept
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGroupId = -1;
								pendingItemId = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission from the user's current settings.
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

								Uri uri = Uri.parse("package:com.privinor.kidssong");
								settingsIntent.setData(uri);
								startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingGroupId = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				//What to do on cancel
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingGroupId = -1;
						pendingItemId = -1;
					}
				}
		);
	}

	// Point the service at the given playlist, keeping the track that is currently playing selected.
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Callers assign playlist before calling, so isSameAs compares the service's playlist with
		// the new one. If the service holds a different playlist that newPlaylist does not match,
		// the method returns and the service keeps it; otherwise the playing item's index is
		// carried over before the swap.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareMerge();
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when its item is the one playing; otherwise
					// the playing item is looked up in the new list by item and then by URI. For
					// example a playing track that moved from 3 to 5 ends up selected at 5.
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

					// An index of -1 or out of range leaves the new playlist's selection as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes over the service's playback state, and startPosition is
				// reset so playback of the new instance starts at 0.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is reused, so a second message replaces the first instead of queueing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A customColor of -1 takes the primary text colour of the toolbar theme, keeping the previous
	 * activeColor when the theme has no toolbar_theme attribute; any other value is used directly.
	 * inactiveColor is the theme's secondary text colour for that active colour, or activeColor
	 * itself.
	 */
	private void applyThemeColors(int customColor) {
		int themeResId;

		if (customColor == -1) {
			themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			activeColor = customColor;
		}

		inactiveColor = activeColor;
		themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}

		// Transport buttons, title and both time labels get the active colour; the shuffle and
		// repeat indicators get the inactive one, and their update methods retint them per mode
		// afterwards.
		ImageView playIndicator = (ImageView) findViewById(R.id.play);
		if (playIndicator != null) {
			playIndicator.setColorFilter(
					activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
		if (pauseIndicator != null) {
			pauseIndicator.setColorFilter(
					activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView trackTextIndicator = (TextView) findViewById(R.id.track_title);
		if (trackTextIndicator != null) {
			trackTextIndicator.setTextColor(activeColor);
		}

		TextView currentTextIndicator = (TextView) findViewById(R.id.time_current);
		if (currentTextIndicator != null) {
			currentTextIndicator.setTextColor(activeColor);
		}

		ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
		if (prevIndicator != null) {
			prevIndicator.setColorFilter(
					activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIndicator = (ImageView) findViewById(R.id.next);
		if (nextIndicator != null) {
			nextIndicator.setColorFilter(
					activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(
					inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(
					inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView totalTextIndicator = (TextView) findViewById(R.id.time_total);
		if (totalTextIndicator != null) {
			totalTextIndicator.setTextColor(activeColor);
		}
	}

	/**
	 * Goes through the checks in order: external storage mounted, a playlist, a valid index, not a
	 * live stream, and for ringtones a telephony device. Each failure shows a long toast; success
	 * starts SetRingtoneService with the item, playlist folder and sound type, and its broadcasts
	 * reach SetRingtoneReceiver.
	 */
	private void startSetSound(int position, int soundType) {
		AudioItem audioItem;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
					// Check for streaming audio.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& soundType == SOUND_RINGTONE) {
						// Ringtones are not available on phones without a telephone.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.privinor.kidssong.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("com.privinor.kidssong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.privinor.kidssong.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType) {
		// Callers in this class pass only the three SOUND constants; anything else throws
		// IllegalArgumentException.
		String name;

		switch (soundType) {
			case SOUND_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case SOUND_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case SOUND_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indices, such as a row without an adapter position, are ignored.
		if (index >= 0) {
			playTrack(index);
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		AudioItem audioItem;

		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);

				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed && hasTelephony()) {
					menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationSoundAllowed) {
					menu.add(GROUP_NOTIFICATION_SOUND, index, 0,
							R.string.audio_context_menu_notification_sound);
				}

				if (alarmSoundAllowed) {
					menu.add(GROUP_ALARM_SOUND, index, 0,
							R.string.audio_context_menu_alarm_sound);
				}

				if (shareAllowed) {
					menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	/**
	 * Selects the index locally and, only when a service reference exists, hands it this playlist,
	 * resets startPosition, turns off auto-resume and sends the play action with the index extra.
	 * The item comes from the adapter, so recyclerView must already be set up as onCreate does.
	 */
	private void playTrack(int index) {
		AudioItem selectedItem;
		Intent audioIntent;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		selectedItem = adapter != null ? adapter.getItem(index) : null;
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				audioService.setAutoResume(false);

				audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				audioIntent.putExtra(EXTRA_TRACK_INDEX, index);
				startService(audioIntent);

				// Clearing titleView makes the next updateSeekBar call load the service's
				// now-playing text into the title.
				titleView = null;

				// audioService is kept through onStop and onServiceDisconnected, so the reference
				// can exist while unbound; then a bind is requested and the connection callback
				// refreshes the bar.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void setCurrentTimeText(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	/**
	 * On connection the service is read from the binder's reference, the seek bar is refreshed and
	 * blinking starts if paused. An empty service playlist receives ours; a matching one replaces
	 * ours so both sides share one instance and its state; then a pending playback request runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			AudioService.PlaybackState playbackState = audioService.getPlaybackState();

			if (playbackState == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else
					//Switch to the service's copy when it holds the same playlist.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}

				if (pendingPlayback) {
					playTrack(0);
					pendingPlayback = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is asked for this screen's cache file; disconnection drops
	 * the cached AudioCache reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			cacheService.requestFile(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCache = null;
		}
	};

	/**
	 * Background pass that brings cache entries in line with the playlist and playback state and
	 * returns whether anything changed; onPostExecute then redraws the list. The activity field
	 * must be set before execute.
	 */
	final class UpdateCacheStateTask extends AsyncTask {
		Audio175917 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean playlistChanged;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean resumeDownloads = CachePrefs.isAutoDownload();

				if (activity.audioService != null) {
					boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays a different playlist the current item is
					// AudioItem.empty(), so no track counts as current in the loop below.
					AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					//Reset the status of any streaming/playing/queued tracks that aren't currently playing,
					//if no longer in the cache.
					int trackCount = activity.playlist.size();
					playlistChanged = false;
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);

						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean currentTrack = audioItem.matches(currentItem);

							if (activity.cacheService.containsItem(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);

								//Check for completed downloads that are no longer in the cache.
								if (cacheItem.completed && !(cacheEnabled && activity.isCachedFilePresent(fromUri))) {
									activity.cacheService.setCompleted(fromUri, false);
									playlistChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED entries restart only when auto-download is on and the
								// item is cacheable and not a live stream; PLAYING or STREAMING
								// left on any track that is not the one playing becomes STOPPED.
								if (resumeDownloads && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.startDownload(audioItem.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingCurrent || !currentTrack)) {
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							// The playing track gets STREAMING, PLAYING or PAUSED from the
							// service, and playlistChanged turns true even when the state was
							// already the same.
							if (playingCurrent && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										playlistChanged = true;
									} else {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										playlistChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					//Check for completed downloads that are no longer in the cache.
					int trackCount = activity.playlist.size();
					playlistChanged = false;
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String fromUri = audioItem.uri;

							if (activity.cacheService.containsItem(fromUri)
									&& activity.cacheService.getItem(fromUri).completed
									&& !(cacheEnabled && activity.isCachedFilePresent(fromUri))) {
								activity.cacheService.setCompleted(fromUri, false);
								playlistChanged = true;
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
			Boolean changed = (Boolean) result;

			// A cancelled task or a false result leaves the list untouched.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False while the service is unbound or there is no playlist; otherwise matches decides.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = false;

		if (audioService != null) {
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				result = playlist.matches(servicePlaylist);
			}
		}

		return result;
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) the write-settings right is granted at install time, so true is
		// returned without a check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
		// false.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the refresh item does not exist yet, the request is kept in progressPending and replayed
	 * by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		// Clearing progressPending keeps a later onCreateOptionsMenu from bringing the spinner
		// back.
		progressPending = false;
	}

	private void updateSeekBar() {
		// The bar is looked up again each call because onStop clears the field. It is enabled only
		// while the service plays this playlist; when prepared the max is the duration in ms, -1
		// positions or durations show "0:00", and the updater is restarted when playing.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int millis = audioService.getCurrentPosition();
					if (millis != -1) {
						seekBar.setProgress(millis);
						setCurrentTimeText(TimeFormatter.format(millis));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					millis = audioService.getDuration();
					if (millis != -1) {
						setTotalTimeText(TimeFormatter.format(millis));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service plays this playlist; the time
				// label follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Handles the manager's broadcasts. Both playlist-ready branches note, before replacing
	 * playlist, whether the service was on the old one or had none, then force-hand it the new
	 * playlist; stored shuffle and repeat modes override those carried by the new playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist oldPlaylist;
			Playlist newPlaylist;

			if ("com.privinor.kidssong.Audio175917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean serviceChanged = false;
				boolean wasPlayingPlaylist;

				if (audioService != null) {
					// A service with no playlist counts as playing this one, so it is given the
					// new playlist as well.
					wasPlayingPlaylist = true;
					oldPlaylist = audioService.getPlaylist();
					if (oldPlaylist != null) {
						wasPlayingPlaylist = oldPlaylist.matches(playlist);
					}

					serviceChanged = wasPlayingPlaylist;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				newPlaylist = Audio175917_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved straight back through the manager after the
					// stored modes are applied to it.
					savePlaylist();

					if (serviceChanged) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							AudioService.PlaybackState playbackState = audioService.getPlaybackState();
							if (playbackState == AudioService.PlaybackState.Paused) {
								if (blinkController != null) {
									blinkController.start();
								}
							}
						}
					}
				}
			} else if ("com.privinor.kidssong.Audio175917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				//If we can't find a saved playlist, request a new one.
				startPlaylistExpansion();
			} else if ("com.privinor.kidssong.Audio175917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceChanged = false;
				boolean wasPlayingPlaylist;

				if (audioService != null) {
					wasPlayingPlaylist = true;
					oldPlaylist = audioService.getPlaylist();
					if (oldPlaylist != null) {
						wasPlayingPlaylist = oldPlaylist.matches(playlist);
					}

					serviceChanged = wasPlayingPlaylist;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				newPlaylist = Audio175917_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceChanged) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Expansion was started with save-after-expanding, so this branch only hides the
				// refresh spinner.
				hideRefreshProgress();
			} else if ("com.privinor.kidssong.Audio175917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.privinor.kidssong.Audio175917.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.privinor.kidssong.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// Enum.valueOf throws if the status string is not a PlaylistStatus name; only
					// ERROR_EXPANDING changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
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

	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.privinor.kidssong.Audio175917.PlaylistManager.action.SAVE", null,
				this, Audio175917_PlaylistManager.class);
		serviceIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// The SAVE intent carries only the file name, so the playlist is handed to the manager's
		// static slot first.
		Audio175917_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

	private void startPlaylistExpansion() {
		Intent serviceIntent
				= new Intent("com.privinor.kidssong.Audio175917.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio175917_PlaylistManager.class);

		// The seed playlist carries only id, expand mode, modes and owner class; the tracks come
		// from the four resource array ids put in the intent.
		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);

		pb.id = PLAYLIST_SITE_ID;
		pb.expandMode = Playlist.ExpandMode.AUTOMATIC;

		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = getRepeatMode();
		pb.ownerClassName = getClass().getName();

		Playlist seedPlaylist = pb.build();

		Audio175917_PlaylistManager.setCurrentPlaylist(seedPlaylist);

		serviceIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio175917_track_files);
		serviceIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio175917_track_titles);
		serviceIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio175917_track_descriptions);
		serviceIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio175917_track_types);

		serviceIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		serviceIntent.putExtra("com.privinor.kidssong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		// The spinner waits in progressPending if the menu is not built yet, and is hidden by
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
		showRefreshProgress();
	}

	private void setTrackTitle(String status) {
		// statusText keeps the shown text for onSaveInstanceState and for the stopped-state checks
		// that compare it with the no_track string.
		this.statusText = status;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(status);
		}
	}

	/**
	 * Creates the adapter on first use and swaps the playlist afterwards, then scrolls to the
	 * listIndex saved by savePlaylistState (0 if none).
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio175917));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingPlayback && playlist != null && audioService != null) {
				boolean playingCurrent = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so track 0 starts when the service is stopped, or
				// paused on another playlist; a pause on this playlist is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !playingCurrent) {
					playTrack(0);
				}
				pendingPlayback = false;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		//Called when the BroadcastReceiver gets an Intent it's registered to receive
		//and passes the Intent to the BroadcastReceiver.
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only while the service plays this screen's playlist. STATE_CHANGED needs the
			// state extra to be a PlaybackState name, since valueOf throws otherwise, and every
			// state change redraws the list so row highlighting follows.
			int positionInMillis;
			String trackText;
			String errorMessage;

			String action = intent.getAction();

			//If this isn't the active playlist, do nothing.
			if (isPlayingCurrentPlaylist()) {
				if ("com.privinor.kidssong.broadcast.STATE_CHANGED".equals(action)) {
					AudioService.PlaybackState state;
					String playState = intent.getStringExtra("com.privinor.kidssong.extra.STATE");
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
					state = AudioService.PlaybackState.valueOf(playState);

					switch (state) {
						case Preparing:
							if (audioService != null) {
								trackText = audioService.getNowPlayingText();
								setTrackTitle(trackText);
							}

							updatePlayPauseButtons(true);

							// Blinking stops and the label is forced visible, as the blink may
							// have left it hidden.
							if (blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBar();

							updatePlayPauseButtons(true);

							if (blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);

							if (blinkController != null) {
								blinkController.start();
							}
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

							if (blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// On stop the title is blanked unless it already shows the no_track
							// text.
							if (statusText != null) {
								if (!statusText.equals(
										getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
						default:
							break;
					}

					//Might need to update selection status of playlist items.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.privinor.kidssong.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						positionInMillis = intent.getIntExtra("com.privinor.kidssong.extra.SEEK_POSITION", 0);
						seekBar.setProgress(positionInMillis);
						setCurrentTimeText(TimeFormatter.format(positionInMillis));
					}
				} else if ("com.privinor.kidssong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					trackText = intent.getStringExtra("com.privinor.kidssong.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string; while stopped, new text is blanked
					// unless the title already shows no_track, matching the Stopped case.
					if (trackText != null && trackText.length() != 0) {
						if (audioService != null) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null) {
									if (!statusText.equals(getString(R.string.no_track))) {
										trackText = "";
									}
								}
							}
						}
					} else {
						trackText = getString(R.string.no_track);
					}

					setTrackTitle(trackText);
				} else if ("com.privinor.kidssong.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.privinor.kidssong.broadcast.ERROR".equals(action)) {
					errorMessage = intent.getStringExtra("com.privinor.kidssong.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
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

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	//------------------------------------------------------------
	// Get the class names of the chain of up-navigation parents.
	//------------------------------------------------------------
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// Entered from requestWriteSettingsPermission. If access is now granted and an
				// action is pending, the chain continues to the storage permission; otherwise the
				// pending action is dropped. The case then falls into default, which only breaks.
				if (canWriteSettings()) {
					/*
					 * User allowed WRITE_SETTINGS.
					 * Now check for storage permission if necessary.
					 */

					//If we're awaiting a pending group ID and item ID and can write settings,
					//it's safe to try again.
					if (pendingGroupId != -1 && pendingItemId != -1) {
						requestStoragePermission(pendingGroupId, pendingItemId);
					}
				} else {
					pendingGroupId = -1;
					pendingItemId = -1;
				}

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	//------------------------------------------------------------
	// Handle hardware or gesture Back key.
	//------------------------------------------------------------
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		Intent serviceIntent;

		if (view != null) {
			int id = view.getId();
			// Play hands the service this playlist and its current index, 0 without a playlist;
			// Pause and Stop just send the service's action.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					serviceIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					serviceIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(serviceIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// With the service on this playlist Prev and Next are service commands; otherwise
				// only the local selection moves and the list is redrawn.
				if (isPlayingCurrentPlaylist()) {
					serviceIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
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
				if (isPlayingCurrentPlaylist()) {
					serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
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
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each press steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	//------------------------------------------------------------
	// Handle selection of a context menu item.
	//------------------------------------------------------------
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index from the menu builder; -1 and unknown groups go to the
		// superclass.
		int itemId;
		AudioItem audioItem;
		boolean playingTrack;
		boolean changePlaylist;
		boolean handled = false;

		itemId = item.getItemId();

		if (itemId != -1) {
			int groupId = item.getGroupId();

			switch (groupId) {
				case GROUP_TRACK_INFO:
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);

						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							// The spinner dialog is shown first; onPrepareDialog then starts the
							// fetch for pendingItem.
							showDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;
				case GROUP_PLAY_NOW:
					playTrack(itemId);
					handled = true;
					break;
				case GROUP_PLAY_NEXT:
					playTrack(itemId);
					handled = true;
					break;
				case GROUP_STREAM_AFTER_DOWNLOAD:
				case GROUP_START_DOWNLOAD:
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								// The third argument is true only for stream-after-download;
								// without a bound cache service the same request goes as a
								// DOWNLOAD intent with an AUTOPLAY extra.
								cacheService.startDownload(audioItem.uri,
										false, groupId == GROUP_STREAM_AFTER_DOWNLOAD);
							} else {
								Intent serviceIntent
										= new Intent("com.privinor.kidssong.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								serviceIntent.putExtra("com.privinor.kidssong.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.privinor.kidssong.extra.AUTOPLAY",
										groupId == GROUP_STREAM_AFTER_DOWNLOAD);
								startService(serviceIntent);
							}
						}
					}
					handled = true;
					break;
				case GROUP_PAUSE:
					// Pause and Stop act only on the track that is current in the playlist the
					// service is playing.
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					handled = true;
					break;
				case GROUP_STOP:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					handled = true;
					break;
				case GROUP_RESTART:
					//Rewind the track and reset its saved position.
					if (audioService != null && playlist != null) {
						// The playing track is also rewound; in both cases the cached size for its
						// URI is reset to 0 when the cache service is bound, and the list is
						// redrawn.
						playingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

						if (playingTrack) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setSize(playlist.getUri(itemId), 0);
							}

							changePlaylist = true;
						} else if (cacheService != null) {
							cacheService.setSize(playlist.getUri(itemId), 0);
							changePlaylist = true;
						} else {
							changePlaylist = false;
						}

						if (changePlaylist) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case GROUP_DELETE:
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent serviceIntent
										= new Intent("com.privinor.kidssong.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);

								serviceIntent.putExtra("com.privinor.kidssong.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
					handled = true;
					break;
				case GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				case GROUP_RINGTONE:
					// Each sound group first needs write-settings access, then storage access,
					// then runs startSetSound; the request methods keep the group and index
					// pending between steps.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(GROUP_RINGTONE, itemId);
						} else {
							requestWriteSettingsPermission(GROUP_RINGTONE, itemId);
						}
					}
					handled = true;
					break;
				case GROUP_NOTIFICATION_SOUND:
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(GROUP_NOTIFICATION_SOUND, itemId);
						} else {
							requestWriteSettingsPermission(GROUP_NOTIFICATION_SOUND, itemId);
						}
					}
					handled = true;
					break;
				case GROUP_ALARM_SOUND:
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(GROUP_ALARM_SOUND, itemId);
						} else {
							requestWriteSettingsPermission(GROUP_ALARM_SOUND, itemId);
						}
					}
					handled = true;
					break;
				case GROUP_SHARE:
					if (shareAllowed) {
						Intent sendIntent = null;

						if (playlist != null) {
							audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								// Construct content to be shared.
								String shareSubject = "";
								String shareMessage = "";

								// An empty label falls back to "listening to" plus the app name,
								// and the text is sent as a plain-text ACTION_SEND.
								shareSubject = buildTrackLabel(audioItem);
								if (shareSubject.length() == 0) {
									shareSubject = getString(R.string.listening_to,
											AppHelper.getAppName(this, themeId));
								}

								shareMessage = shareSubject;

								// Create intent to show chooser.
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean hadTrackInfo = false;

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio175917_activity_title);

		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// NO_ID keeps the inflated root's own id instead of giving it the stub's id.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppHelper.getThemeId(this);
		}

		if (savedInstanceState != null) {
			// Track info counts as open when the dialog was showing or a fetch was pending, so
			// onCreate reloads the playlist with a zero age limit.
			hadTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			hadTrackInfo = pendingItem != null ? true : hadTrackInfo;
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

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingPlayback = false;

		// When the manager is idle, an expandable playlist is loaded from its file with a 0 or
		// one-day age limit; otherwise it is built at once from the resource arrays and shown.
		if (!Audio175917_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio175917_track_types, R.array.Audio175917_track_files);

			if (playlistExpandable) {
				refreshActionNeeded = true;
				long maxAge = showingTrackInfo || hadTrackInfo ? 0 : CHECK_FOR_UPDATE_INTERVAL;
				startLoadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.id = PLAYLIST_SITE_ID;

				pb = pb.fromResources(this,
						R.array.Audio175917_track_files, R.array.Audio175917_track_titles,
						R.array.Audio175917_track_descriptions, R.array.Audio175917_track_types);

				pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
				pb.shuffleMode = getShuffleMode();
				pb.repeatMode = getRepeatMode();
				pb.ownerClassName = getClass().getName();

				playlist = pb.build();
				refreshPlaylistView();
			}
		} else {
			// A restored state already carries playlistExpandable and refreshActionNeeded.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio175917_track_types, R.array.Audio175917_track_files);
				refreshActionNeeded = playlistExpandable;
			}

			// With the manager already busy nothing new starts; only a running expansion shows the
			// spinner.
			if (Audio175917_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Theme colours apply until onToolbarSwatchReady passes the swatch text colour.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_AUDIO_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The track info view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						//What to do on accept.
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// OK and cancel clear showingTrackInfo so a recreated activity
								// does not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						//What to do on cancel.
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_AUDIO_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the spinner cancels the fetch and removes the dialog, so the
						// next request builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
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
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share entry is pinned as an action with its own icon.
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh entry stays only for expandable playlists, and a spinner requested before
		// the menu existed is shown now.
		if (refreshActionNeeded) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	//-------------------------------------------------------------
	// Clean up.
	//-------------------------------------------------------------
	@Override
	protected void onDestroy() {
		// Cancels any metadata fetch; unbinding and receiver cleanup already happened in onStop.
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;

		audioService = null;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Reads the stored name, SEQUENTIAL by default. Enum.valueOf never returns null, so the
		// fallback chain runs only if getSharedPreferences returns null, trying the local
		// playlist, then the service, then SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);

		if (prefs != null) {
			String modeString = prefs.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same pattern as getShuffleMode with OFF as the default and final fallback.
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);

		if (prefs != null) {
			String modeString = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	// Remember the list position and the playlist's state.
	private void savePlaylistState() {
		// findFirstCompletelyVisibleItemPosition gives the row refreshPlaylistView scrolls back
		// to; the player state name and current index are stored only when a playlist exists.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no
			// row is fully visible, so 0 is stored instead.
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

	//------------------------------------------------------------
	// Handle selection of an options menu item
	//------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle menu choices leave handled false, so the item still reaches the superclass;
		// repeat choices count as handled only with a playlist.
		Intent sendIntent;
		int itemId = item.getItemId();
		boolean handled = false;

		switch (itemId) {
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			// The list position is saved first so refreshPlaylistView can scroll back after the
			// expanded playlist arrives.
			case R.id.refresh:
				savePlaylistState();
				startPlaylistExpansion();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
				String shareSubject = "";
				String shareMessage = "";
				AudioItem audioItem;

				// Construct content to be shared.
				if (audioService != null && audioService.isPrepared()) {
					shareSubject = audioService.getNowPlayingText();
					if (shareSubject != null && shareSubject.length() > 0 &&
							!shareSubject.equals(getString(R.string.no_track))) {
						shareSubject = getString(R.string.listening_to, shareSubject);
					} else {
						shareSubject = "";
					}

					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasWebUri()) {
						if (shareSubject.length() > 0) {
							shareSubject += " ";
						}

						shareSubject += audioItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						shareSubject = buildTrackLabel(playlist.getCurrentItem());
					}
				}

				if (shareSubject.length() == 0) {
					shareSubject = getString(R.string.listening_to,
							AppHelper.getAppName(this, themeId));
				}

				shareMessage = shareSubject;

				// Create intent to show chooser.
				sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.goto_current_track:
				// This entry only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	//-------------------------------------------------------------
	// Save the list position and playlist state.
	//-------------------------------------------------------------
	@Override
	protected void onPause() {
		// Stores the list position and player state each time the screen leaves the foreground.
		super.onPause();
		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * Called on every showDialog. For the info dialog each section shows only when its text is
	 * non-empty; for the spinner it chooses the fetch: stream metadata, asset tags or file tags.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_AUDIO_TRACK_INFO) {
			// Set the info.
			if (showingTrackInfo && trackInfoView != null) {
				// Set the title.
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Get the artist heading and set visibility.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Get the album heading and set visibility.
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Get the year heading and set visibility.
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Get the shoutcast heading and set visibility.
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Get the description heading and set visibility.
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the description is laid out;
							// before that the scroll range would not be known.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_AUDIO_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;

			if (item != null) {
				// Get info for remote stream.
				if (item.type.isLiveStream()) {
					// A stream is fetched only when it is not the last failed URI; otherwise the
					// dialog opens with empty metadata.
					if (isNewStreamUri(item.uri)) {
						pendingItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public final void onMetadataRetrieved(final TrackMetadata metadata) {
								trackInfoTask = null;
								pendingItem = null;

								showTrackInfo(item, metadata);
							}

							@Override
							public final void onError() {
								// Recording the URI makes the next info request for this stream
								// skip the network.
								lastFailedStreamUri = item.uri;

								trackInfoTask = null;
								pendingItem = null;

								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);

										Toast.makeText(Audio175917.this,
												R.string.track_info_not_available, Toast.LENGTH_LONG).show();
									}
								});
							}
						};

						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					// Files and assets are read for tags; onMetadataRetrieved shows only title and
					// description because it passes null metadata.
					pendingItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public final void onMetadataRetrieved(final TrackMetadata metadata) {
							trackInfoTask = null;
							pendingItem = null;

							showTrackInfo(item, null);
						}

						/**
						 * Shows the tags of a file or asset: title and description come from the
						 * item, artist, album and year from the tags ("" when a tag is missing).
						 */
						@Override
						public final void onTagsRetrieved(String title, final String artist,
								final String album, final String year) {
							trackInfoTask = null;
							pendingItem = null;

							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
									hideRefreshProgress();

									trackInfoTitle = item.title;
									trackInfoArtist = artist != null ? artist : "";
									trackInfoAlbum = album != null ? album : "";
									trackInfoYear = year != null ? year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;

									showDialog(DIALOG_AUDIO_TRACK_INFO);
								}
							});
						}

						@Override
						public final void onError() {
							trackInfoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);

										Toast.makeText(Audio175917.this,
												R.string.track_info_not_available, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};

					if (item.isAsset()) {
						AssetFetchTask fetchTask = new AssetFetchTask(listener);
						trackInfoTask = fetchTask;
						try {
							String audioPath = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Assets live under the playlist folder when one is set: folder
							// "songs" and URI "a.mp3" give "songs/a.mp3".
							if (folder != null && !"".equals(folder)) {
								audioPath = folder + "/" + audioPath;
							}

							fetchTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioPath)});
						} catch (IOException ex) {
							// A failed openFd ends the fetch the same way the listener's onError
							// does: state cleared, spinner removed, toast shown.
							ex.printStackTrace();

							trackInfoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);

										Toast.makeText(Audio175917.this,
												R.string.track_info_not_available, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						FileMetadataTask fetchTask = new FileMetadataTask(listener);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, as after cancellation, the spinner is removed and the
				// toast shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);

							Toast.makeText(Audio175917.this,
									R.string.track_info_not_available, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	//-------------------------------------------------------------
	// Check the current shuffle and repeat modes in the menu.
	//-------------------------------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored modes each time the menu opens; unknown
		// repeat modes check the OFF entry.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffle = shuffleModeItem.getSubMenu();

			if (shuffle != null) {
				MenuItem shuffleItem = shuffle.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeat = repeatModeItem.getSubMenu();

			if (repeat != null) {
				int itemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem repeatItem = repeat.findItem(itemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the sound group ids; a grant runs the sound with pendingItemId, and an
		// empty grantResults from an interrupted request counts as refused. The pending action is
		// cleared in every case.
		switch (requestCode) {
			case GROUP_RINGTONE:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

					// permission was granted, try again
					startSetSound(pendingItemId, SOUND_RINGTONE);
				}
				break;

			case GROUP_NOTIFICATION_SOUND:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

					// permission was granted, try again
					startSetSound(pendingItemId, SOUND_NOTIFICATION);
				}
				break;

			case GROUP_ALARM_SOUND:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

					// permission was granted, try again
					startSetSound(pendingItemId, SOUND_ALARM);
				}
				break;

			default:
				//Other request codes can be checked here.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingGroupId = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists refresh on return: an EXPANDED status starts a new expansion
		// and SAVED reloads with the one-day age limit.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio175917_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpansion();
			} else if (status == PlaylistStatus.SAVED) {
				startLoadPlaylist(CHECK_FOR_UPDATE_INTERVAL);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change retains the instance; onPause resets the flag.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	//-------------------------------------------------------------------
	// Store anything we need to restore the activity state later. The
	// bundle stored here will be passed to onCreate() when the activity
	// is recreated.
	//-------------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle state) {
		// The info dialog's scroll position is read from its live view only while it is showing;
		// otherwise no scroll is stored and onCreate restores 0.
		super.onSaveInstanceState(state);

		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}

		state.putString("LastBad7Html", lastFailedStreamUri);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressPending);
		state.putBoolean("NeedRefreshAction", refreshActionNeeded);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Player type is reread on each start. Binding uses the START action, and each receiver is
		// registered only when its field is null, so a repeated onStart does not register twice.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		//Bind to the service unless already bound or a bind is pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent audioIntent
					= new Intent("com.privinor.kidssong.audio.action.START",
					null, this, AudioService.class);
			audioIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter
					= new IntentFilter("com.privinor.kidssong.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.privinor.kidssong.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.privinor.kidssong.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.privinor.kidssong.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.privinor.kidssong.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			//Register the BroadcastReceiver.
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter
					= new IntentFilter("com.privinor.kidssong.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.privinor.kidssong.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			//Register the BroadcastReceiver.
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter
					= new IntentFilter("com.privinor.kidssong.Audio175917.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.privinor.kidssong.Audio175917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.privinor.kidssong.Audio175917.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.privinor.kidssong.Audio175917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.privinor.kidssong.Audio175917.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	//--------------------------------------------------------------
	// Save the playlist, unbind from the service and unregister
	// the receivers.
	//--------------------------------------------------------------
	@Override
	protected void onStop() {
		// An expandable playlist is saved unless the manager is already saving or expanding; the
		// cache task is cancelled because its result would update views that are no longer shown.
		super.onStop();

		//Save the playlist if it's expandable and hasn't already been saved.
		if (playlistExpandable
				&& !Audio175917_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		//We can't interact with the UI anymore, so the update task should be done.
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Unbinding also covers a bind that was requested but has not connected yet.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing the cached views makes updateSeekBar look them up again and reload the title on
		// the next start.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// -1 means the swatch has no toolbar colour, leaving the controls background alone; the
		// text colour goes to applyThemeColors, where -1 again means theme colours.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
