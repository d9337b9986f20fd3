/*
 * Plays a fixed list of songs in an activity that binds to AudioService and keeps the screen's
 * controls in step with it. The track list comes from string-array resources, either built
 * directly or loaded and expanded by Audio175915_PlaylistManager, which reports back through
 * broadcasts. mPlaylist and mAudioService are the shared state that nearly every method
 * reconciles, with the service's own playlist adopted whenever the two match. onStart binds the
 * service and registers the broadcast receivers, and onStop undoes each of these. Shuffle and
 * repeat modes persist in a shared preferences file. Setting a ringtone passes through a
 * write-settings step and then a storage-permission step before SetRingtoneService is started.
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
import android.content.res.AssetManager;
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
import android.support.v7.app.AlertDialog;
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
 * Audio player activity that shows a playlist of tracks with playback controls.
 */

public class Audio175915 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    /*
        Private constants
    */

    private static abstract interface PlayerType {
        /**
         * Sent as the PLAYER_TYPE extra in the start and play intents given to AudioService.
         */
        public static final int MEDIA_PLAYER = 0;
    }

    /**
     * Id for the managed dialog that displays fetched track details; onCreateDialog builds it and
     * onPrepareDialog fills it from the mTrackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id for the indeterminate progress dialog. Preparing this dialog in onPrepareDialog is what
     * starts the metadata task, so showing it is the only way a fetch begins.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;


    /*
        Private static fields
    */

    private static boolean sFirstRun = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from AppHelper.getThemeId, and the share
     * actions pass it to AppHelper.getAppName for the fallback text.
     */
    int themeIndex = -1;

    /**
     * Supplies the layout; onCreate later looks up the recycler, the music_controls stub and the
     * control buttons by id, so they are expected to exist in audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
        Instance fields and state
    */

    private int mToolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle. It is saved and restored across recreation, and the
     * Stopped and now-playing handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String mStatusText;

    /**
     * The list this screen shows. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace it, and
     * onServiceConnected swaps it for the service's own list object when the two match, so both
     * then share one current index and set of modes.
     */
    private Playlist mPlaylist;
    /**
     * True only after onServiceConnected; onServiceDisconnected and onStop clear it.
     */
    private boolean mServiceBound = false;
    /**
     * Set just before bindService so that onStart does not bind a second time while a connection
     * is in flight; onStop unbinds when either this or mServiceBound is set.
     */
    private boolean mServiceStarting = false;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy, so every use first
     * checks it for null.
     */
    private AudioService mAudioService;

    private boolean mCacheServiceBound = false;
    /**
     * Filled in by mCacheConnection; the context menu falls back to starting AudioCacheService
     * with an intent whenever this is null.
     */
    private AudioCacheService mAudioCacheService;

    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask mCacheSyncTask;

    private AudioCache mAudioCache;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and reused by onPrepareDialog and
     * onSaveInstanceState to reach the dialog's text views and scroll view.
     */
    private View mTrackInfoView;
    /**
     * Vertical scroll of the track-info text, read from the live view on save and reapplied after
     * layout in onPrepareDialog.
     */
    int mTrackInfoScrollY;
    /**
     * These texts are written by showTrackInfo, saved in onSaveInstanceState and restored in
     * onCreate, so a rotated screen can show the same dialog without fetching again.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Item whose details are being fetched; when it is non-null in saved state, onCreate treats
     * track info as pending.
     */
    AudioItem mTrackInfoItem;
    /**
     * Running metadata task; cancelling the progress dialog and onDestroy both cancel it with
     * interruption allowed.
     */
    TrackInfoTask mTrackInfoLoader;
    /**
     * Stream URI whose last metadata fetch failed. isNewStreamUri compares against it so the same
     * stream is not queried again. It is volatile so that a write made on any thread is seen by
     * the UI thread.
     */
    volatile String mLastFailedStreamUri;

    /**
     * True when the resource arrays describe a list that needs the playlist manager; it selects
     * between loading from disk and building in place, and gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean mPlaylistExpandable = false;
    /**
     * When true, updateTrackList or onServiceConnected starts track 0, and either one clears it;
     * onCreate resets it on every creation.
     */
    private boolean mAutoPlayPending = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean mRetainingConfig = false;
    protected RecyclerView mTrackList;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; the progress spinner is shown as this
     * item's action view, so it cannot appear before the menu exists.
     */
    private MenuItem mRefreshMenuItem;
    /**
     * Records a spinner request made while mRefreshMenuItem was null; onCreateOptionsMenu replays
     * it once the item exists.
     */
    private boolean mProgressPending = false;
    /**
     * Whether the options menu keeps the refresh item; set for expandable lists and saved across
     * recreation.
     */
    private boolean mRefreshActionNeeded = false;
    /**
     * True while the track-info dialog should be visible; cleared by its OK button, its cancel and
     * the error paths.
     */
    boolean mShowingTrackInfo = false;

    /**
     * Permission flow state. The code is 1 for ringtone, 2 for notification sound or 3 for alarm
     * sound, the same numbers as the context-menu groups, and -1 means nothing is pending. Both
     * values live across the write-settings screen, the rationale dialog and the permission
     * result.
     */
    private int mPendingRequestCode = -1;
    private int mPendingTrackIndex = -1;

    private com.privinor.kidssong.PlayerType mPlayerType = com.privinor.kidssong.PlayerType.STREAM;

    /**
     * One toast is reused, so a new message replaces the visible one instead of queuing behind it.
     */
    private Toast mToast = null;

    /**
     * Tint for enabled controls and text; applyColors recomputes both colors from the toolbar
     * theme or swatch.
     */
    private int mActiveColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat icons in their off state.
     */
    private int mInactiveColor = 0xDFFFFFFF;

    /**
     * The view fields below are looked up lazily and cached. onStop nulls the title and seek bar
     * references, and playTrack nulls the title so the next updateSeekBar reloads it from the
     * service.
     */
    private TextView mTrackTitleView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private SeekBar mSeekBar;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;

    /**
     * Ringtone, notification and alarm entries are added to the context menu only when their flag
     * is set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean mRingtoneMenuEnabled = false;
    private boolean mNotificationMenuEnabled = false;
    private boolean mAlarmMenuEnabled = false;
    private boolean mShareMenuEnabled = true;
    /**
     * Controls whether the share item stays in the options menu and is forced into the toolbar.
     */
    private boolean mShareActionVisible = true;
    /**
     * Toggled on each blink tick; the tick shows the time when this is true and hides it when
     * false.
     */
    private boolean mBlinkVisible = false;
    /**
     * Created with the thread that constructs the activity, so the Runnables posted by the
     * metadata callbacks run there and can touch dialogs.
     */
    private final Handler mHandler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int mLastRotation = -1;

    /*
        Data model
    */

    private String buildTrackLabel(AudioItem item) {
        // Builds the share text for a track. A non-empty title gets a parenthesised list of
        // whichever of artist, album and year are present, then a web URI if there is one; an
        // empty title falls back to the URI alone. For example title "Song", artist "Ann", album
        // empty, year "2001" and a web URI "u" give "Song (Ann, 2001) u", which is then put into
        // the listening_to format string. A null item formats an empty label.
        String label = "";
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    label += " (";
                    if (haveArtist) {
                        label += artist;
                        // Album and year are each added only when present, so no doubled
                        // separators appear.
                        if (haveAlbum) label += (", " + album);
                        if (haveYear) label += (", " + year);
                    } else if (haveAlbum) {
                        label += album;
                        if (haveYear) label += (", " + year);
                    } else if (haveYear) {
                        label += year;
                    }
                    label += ")";
                }
                // Only web URIs are appended; local or asset paths are left out of the text.
                if (item.hasWebUri()) {
                    if (label.length() > 0) label += " ";
                    label += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                } else {
                    label = "";
                }
            }
        }
        // The result always passes through the listening_to resource, even when label is empty.
        return getString(R.string.listening_to, label);
    }

    /**
     * The pending code and track are stored first because the rationale dialog and the permission
     * result read them back later, not the parameters.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        mPendingRequestCode = requestCode;
        mPendingTrackIndex = trackIndex;
        // Without the storage permission the ringtone is not set here; it is set later from
        // onRequestPermissionsResult once the request is answered.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, the confirm dialog is shown first, and only its OK
            // button issues the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener =
                        new DialogInterface.OnClickListener() {
                            /**
                             * @param dialog The dialog that received the click.
                             * @param which The button that was clicked (ex.
                             *              {@link DialogInterface#BUTTON_POSITIVE}) or the position
                             *              of the item clicked
                             */
                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // The same listener serves both buttons of showConfirmDialog, so
                                // the button id picks the outcome. Any outcome other than OK
                                // clears the pending state, so a later result cannot act on this
                                // track.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        mPendingRequestCode = -1;
                                        mPendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending code is used as the request code, so
                                        // onRequestPermissionsResult's switch maps it back to the
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio175915.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mPendingRequestCode);
                                        break;

                                    default:
                                        mPendingRequestCode = -1;
                                        mPendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                // Back or a tap outside the dialog also cancels the pending request.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                mPendingRequestCode = -1;
                                mPendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener,
                        cancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the sound is set right away. mPendingTrackIndex equals
            // trackIndex here because it was just assigned. For example code 2 with track 4 calls
            // setAsRingtoneOrSound(4, TYPE_NOTIFICATION).
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared once handled so onActivityResult will not re-enter this flow.
            mPendingRequestCode = -1;
            mPendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist. The age limit travels in
     * milliseconds, and callers pass 0 or 86400000, which is 24 hours. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the latter falls back
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxFileAgeMillis) {
        Intent intent = new Intent("com.privinor.kidssong.Audio175915.PlaylistManager.action.LOAD", null, this,
            Audio175915_PlaylistManager.class);
        intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", "Audio175915_playlist.json");
        intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
        startService(intent);
    }

    /**
     * Called from metadata task listeners. The loader and item are cleared at once so that a save
     * in onSaveInstanceState no longer records a fetch as pending; the dialog work itself is
     * posted to mHandler.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        mTrackInfoLoader = null;
        mTrackInfoItem = null;
        if (mHandler != null) {
            mHandler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // The progress dialog is removed, not just dismissed, so the next
                            // request rebuilds it through onCreateDialog and onPrepareDialog
                            // starts a new fetch.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String newLine = System.getProperty("line.separator");
                            // Null metadata, or the very object returned by TrackMetadata.empty(),
                            // gives a title-only dialog with the stream section blank and
                            // therefore hidden.
                            if (metadata == null || metadata == TrackMetadata.empty()) {
                                mTrackInfoTitle = item.title;
                                mTrackInfoShoutcast = "";
                            } else {
                                // A song title from the stream goes below the item title after two
                                // line separators.
                                if (metadata.getSongTitle().length() > 0) {
                                    mTrackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                                } else {
                                    mTrackInfoTitle = item.title;
                                }
                                // The stream section has five lines in order: online or offline,
                                // chosen by status being non-zero, then current and unique
                                // listeners, peak, maximum and bitrate.
                                mTrackInfoShoutcast = (
                                        (metadata.status != 0 ? getString(R.string.metadata_status_online) :
                                                getString(R.string.metadata_status_offline))
                                                + newLine
                                                + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)
                                                + newLine
                                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                                + newLine
                                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                                + newLine
                                                + getString(R.string.metadata_bitrate, metadata.bitrate));
                            }
                            // These three are always blanked, so onPrepareDialog hides the artist,
                            // album and year sections.
                            mTrackInfoArtist = "";
                            mTrackInfoAlbum = "";
                            mTrackInfoYear = "";
                            mTrackInfoDescription = item.description;
                            // A new dialog starts at the top, unlike a restored one, which keeps
                            // its saved offset.
                            mTrackInfoScrollY = 0;
                            mShowingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewStreamUri(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Shuffle on only changes the tint and keeps the current drawable; every other mode resets the
     * drawable and applies the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, then updates the icon,
     * stores the mode and optionally shows a toast. Turning shuffle on reshuffles the local list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (mAudioService != null) {
            servicePlaylist = mAudioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list may be the same object as mPlaylist after onServiceConnected adopted
        // it; in that case it was shuffled above.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle;
                if (mPlaylist != null) {
                    // The service list is reshuffled only when hasSameOrder(mPlaylist) is false, or
                    // when there is no local list.
                    shuffle = !servicePlaylist.hasSameOrder(mPlaylist);
                } else {
                    shuffle = true;
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Same preferences file that getPlaylistModeSetting and getRepeatModeSetting read; commit
        // writes synchronously, so a read right after sees the new mode.
        SharedPreferences prefs = getSharedPreferences("com.privinor.kidssong.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null and get no toast; the toolbar button passes a message.
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * ONE_TRACK is the only mode with its own drawable. OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only in tint, inactive versus active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local list, then updates the icon and
     * preferences. The service receives it through setRepeatMode rather than through the list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (mAudioService != null) mAudioService.setRepeatMode(repeatMode);
        if (mPlaylist != null) mPlaylist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.privinor.kidssong.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * One click listener handles both buttons and tells them apart by the button id; the cancel
     * listener covers back and outside taps, which trigger neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Pause is shown only while playing and the service holds this screen's playlist; otherwise
     * play is shown. For example, if the service is playing a different playlist, this screen
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean hasPlaylist = playing && isPlayingPlaylist();
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (hasPlaylist) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (hasPlaylist) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URI and for the URI that last failed, so a failed stream is not queried
     * again until another stream fails. For example, after "a" fails, "a" gives false and "b"
     * gives true.
     */
    private boolean isNewStreamUri(String url) {
        return url != null && !url.equals(mLastFailedStreamUri);
    }

    /**
     * Asks the user before opening the system screen that grants WRITE_SETTINGS. OK opens it with
     * request code 50, and onActivityResult then continues to ensureStoragePermission with the
     * pending values stored here.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        mPendingRequestCode = requestCode;
        mPendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener buttonListener =
                new DialogInterface.OnClickListener() {
                    /**
                     * @param dialog The dialog that received the click.
                     * @param which The button that was clicked (ex.
                     *              {@link DialogInterface#BUTTON_POSITIVE}) or the position
                     *              of the item clicked
                     */
                    @Override
                    public final void onClick(
                            DialogInterface dialog,
                            int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                mPendingRequestCode = -1;
                                mPendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this class's Java package, giving
                                // "package:com.privinor.kidssong", so the settings screen opens on
                                // this app.
                                intent.setData(Uri.parse("package:" + Audio175915.class.getPackage().getName()));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                mPendingRequestCode = -1;
                                mPendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        mPendingRequestCode = -1;
                        mPendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then
     * re-texted for each message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (mTotalTimeView == null) {
            mTotalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (mTotalTimeView != null) {
            mTotalTimeView.setText(totalTimeText);
        }
    }

    /**
     * A foreground of -1 means no swatch color: the active color then comes from the toolbar
     * theme's primary text color, or keeps its current value when there is no such theme. The
     * inactive color follows from the theme's secondary text color, with the active color passed
     * as its fallback. Play, pause, previous, next, title and times get the active tint, and
     * shuffle and repeat the inactive one.
     */
    private void applyColors(int fgColor) {
        if (fgColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                mActiveColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            mActiveColor = fgColor;
        }
        // Without a toolbar theme, both tints end up equal.
        mInactiveColor = mActiveColor; // default: same as active color
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            mInactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), mActiveColor);
        }
        ImageView buttonImage = (ImageView) findViewById(R.id.play);
        if (buttonImage != null) buttonImage.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        buttonImage = (ImageView) findViewById(R.id.pause);
        if (buttonImage != null) buttonImage.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(mActiveColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(mActiveColor);
        buttonImage = (ImageView) findViewById(R.id.prev);
        if (buttonImage != null) buttonImage.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        buttonImage = (ImageView) findViewById(R.id.next);
        if (buttonImage != null) buttonImage.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        buttonImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) buttonImage.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonImage != null) buttonImage.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(mActiveColor);
    }

    /**
     * Checks run in order, and the first failing check shows a long toast: storage not mounted, no
     * playlist, invalid index or null item, a live stream, or a ringtone on a device without
     * telephony. Only when all pass is SetRingtoneService started with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (mPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            // The index is checked before getItem, so a stale track index yields the
            // could-not-get-item toast.
            if (mPlaylist.isValidIndex(trackIndex)) {
                item = mPlaylist.getItem(trackIndex);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            } else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.privinor.kidssong.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.privinor.kidssong.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                intent.putExtra("com.privinor.kidssong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
    }

    /**
     * Looked up on first use and cached; onStop leaves this reference in place.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Marks the track current in mPlaylist, then, if both the adapter row and the service exist,
     * hands the list to the service and starts the play action with the track index. The item
     * comes from the adapter, so a position beyond the shown rows only moves the local index.
     */
    private void playTrack(int index) {
        if (mPlaylist != null) mPlaylist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) mTrackList.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            // Start position 0 and auto-resume off make the track start from its beginning.
            mAudioService.startPosition = 0;
            mAudioService.setAutoResume(false);
            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            intent.putExtra("com.privinor.kidssong.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar reload the title from the
            // service's now-playing text.
            mTrackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind it; the seek
            // bar then refreshes in onServiceConnected instead.
            if (!mServiceBound) {
                mServiceStarting = true;
                bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The text is stored even when the view is missing, so it survives playlist reloads and
     * rotation through onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        mStatusText = title;             // save title for playlist reloads or screen rotation
        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException. The callers here pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty
     * playlist carrying the fixed id, the stored modes and the owner class is registered as the
     * manager's current playlist before the service is started. The arrays, file name and
     * SAVE_AFTER_EXPANDING travel in the intent. The spinner stays up until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.privinor.kidssong.Audio175915.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio175915_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same id that onCreate gives the directly built list.
        playlistBuilder.id = "Audio175915/playlist_650584_652434_175915";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistModeSetting();
        playlistBuilder.repeatMode = getRepeatModeSetting();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio175915_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio175915_track_files);
        intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio175915_track_titles);
        intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio175915_track_descriptions);
        intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio175915_track_types);
        intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", "Audio175915_playlist.json");
        intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
     * keeps its adapter. The scroll position saved by savePlaybackState is then restored from this
     * activity's own preferences, with 0 when none was saved.
     */
    private void updateTrackList() {
        if (mTrackList != null) {
            if (mTrackList.getAdapter() == null) {
                mTrackList.setAdapter(
                        new PlaylistAdapter(this,
                                this,
                                this,
                                mPlaylist,
                                R.layout.audio_list_row_audio175915));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) mTrackList.getAdapter();
                if (adapter != null) adapter.setPlaylist(mPlaylist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int listIndex = prefs.getInt("listIndex", 0);
                if (mLayoutManager != null) mLayoutManager.scrollToPosition(listIndex);
            }
            if (mAutoPlayPending && mPlaylist != null && mAudioService != null) {
                boolean isSamePlaylist = mPlaylist.matches(mAudioService.getPlaylist());
                // Track 0 starts only when the service is stopped, or is paused on a different
                // playlist. The pending flag clears either way.
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                mAutoPlayPending = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, default OFF, from the shared file written by setRepeatMode.
     * Enum valueOf throws IllegalArgumentException for a name it does not know. The fallbacks to
     * the list, the service and OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.privinor.kidssong.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
                repeatMode = mAudioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatModeSetting for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistModeSetting() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.privinor.kidssong.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                shuffleMode = mAudioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, plus the player state and current index when a playlist
     * exists, in this activity's private preferences. onPause and the refresh action call it.
     */
    private void savePlaybackState() {
        if (mLayoutManager != null) {
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row was fully visible, 0 is stored instead, so restoring scrolls to the
            // top.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playerState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, a local list exists and the service's list matches it.
     * Controls, seek bar and broadcasts are acted on only in that case.
     */
    private boolean isPlayingPlaylist() {
        return mAudioService != null && mPlaylist != null &&
                (mPlaylist.matches(mAudioService.getPlaylist()));
    }

    /**
     * The WRITE_SETTINGS grant check exists only from Android M; earlier versions count as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a confirmed PHONE_TYPE_NONE
     * blocks ringtones.
     */
    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows the spinner in the refresh item's place, or remembers the request in mProgressPending
     * until onCreateOptionsMenu supplies the item.
     */
    private void showProgressIndicator() {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.setActionView(mRefreshMenuItem, R.layout.actionbar_indeterminate_progress);
            mProgressPending = false;
        } else {
            mProgressPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a stale request is not replayed later.
     */
    private void hideProgressIndicator() {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.setActionView(mRefreshMenuItem, (View) null);
        }
        mProgressPending = false;
    }

    /**
     * The seek bar is looked up anew on each call because onStop drops the reference. It is
     * enabled only while the service holds this playlist. Position and duration are shown only
     * once the service is prepared. While the service plays, mProgressUpdater is posted to start
     * one-second refreshes.
     */
    private void updateSeekBar() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mAudioService != null && isPlayingPlaylist()) {
                mSeekBar.setEnabled(true);
                if (mAudioService.isPrepared()) {
                    // Progress uses the same units as getDuration and getCurrentPosition, so a drag value
                    // is passed to seekTo unchanged.
                    mSeekBar.setMax(mAudioService.getDuration());
                    if (mTrackTitleView == null) {
                        setTrackTitle(mAudioService.getNowPlayingText());
                    }
                    int position = mAudioService.getCurrentPosition();
                    // -1 from getCurrentPosition means there is no position yet, shown as 0:00.
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        mSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows as 0:00, like an unknown position.
                    int duration = mAudioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (mAudioService.isPlaying()) mSeekBar.postDelayed(mProgressUpdater, 1000L);
                } else {
                    mSeekBar.setProgress(0);
                }
                // Only user drags seek the player; progress set in code arrives with fromUser
                // false and is ignored here.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && mAudioService != null) {
                            // The time label follows the drag even if the service has switched to
                            // another list, but seeking happens only for this playlist.
                            if (isPlayingPlaylist()) {
                                mAudioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(mAudioService.isPlaying());
            } else {
                mSeekBar.setEnabled(false);
            }
        }
    }

    /**
     * Registers mPlaylist as the manager's current playlist before starting the save, so the
     * manager writes this list to the same JSON file that loadPlaylist reads. PLAYLIST_SAVED
     * reports completion.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.privinor.kidssong.Audio175915.PlaylistManager.action.SAVE", null, this,
                Audio175915_PlaylistManager.class);
        intent.putExtra("com.privinor.kidssong.PlaylistManager.extra.FILENAME", "Audio175915_playlist.json");
        Audio175915_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Carries the service's current track over to the given playlist and hands the playlist
     * to the service.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Callers assign mPlaylist before calling, so the identity test against mPlaylist below
        // also tests the passed list. When the service already holds that same list, only the
        // player state is copied.
        if (mAudioService != null && playlist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                if (!servicePlaylist.isSameAs(mPlaylist)) {
                    // The service holds a different list that does not match the new one. It keeps
                    // its own list and nothing is handed over.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's own index is reused as is when it still points at the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by URI. For example, if the service plays an
                    // item that sits at index 5 of the new list, the new list's current index
                    // becomes 5. Not found leaves -1, and the new list's index is left unchanged.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            mAudioService.getCurrentItem())) {
                        AudioItem currentItem = mAudioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state, so the rows show the right
                // playing or paused mark.
                playlist.playerState = mAudioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet. startPosition restarts at 0 with
            // every hand-over.
            mAudioService.setPlaylist(playlist);
            mAudioService.startPosition = 0;
        }
    }

    /*
        Services, threads, and receivers
    */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.privinor.kidssong.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {

            } else if ("com.privinor.kidssong.SetRingtoneService.ERROR".equals(broadcastAction)) {

            }
        }
    }

    private ServiceConnection mPlayerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's reference, then the seek bar and the
            // blinking time are brought in line with the service's state.
            mAudioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            mServiceBound = true;
            updateSeekBar();
            if (mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (mBlinkTimer != null) mBlinkTimer.start();
            }
            // Reconciliation rule: a service with no list or an empty list receives ours; a
            // service with a matching list gives us its list object, and the adapter switches to
            // it; a service with a different list keeps it untouched.
            if (mPlaylist != null && mAudioService != null) {
                Playlist servicePlaylist = mAudioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startPosition = 0;
                    mAudioService.setAutoResume(false);
                } else if (mPlaylist.matches(servicePlaylist)) {
                    mPlaylist = servicePlaylist;
                    mAudioService.startPosition = 0;
                    mAudioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) mTrackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (mAutoPlayPending) {
                    playTrack(0);
                    mAutoPlayPending = false;
                }
            }
            // Icons come from the stored preferences, not from the service, so the toolbar shows
            // the user's last choice.
            updateShuffleIcon(getPlaylistModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; mAudioService keeps its reference until onDestroy.
            mServiceBound = false;
        }
    };

    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            mAudioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            mCacheServiceBound = true;
            // Once connected, the cache service is asked for this screen's cache file.
            mAudioCacheService.requestFile("Audio175915_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            mCacheServiceBound = false;
            // The cache reference is dropped together with the connection.
            mAudioCache = null;
        }
    };

    /**
     * Each tick flips the current-time label, so that with mBlinkVisible starting false the first
     * tick hides it, the second shows it, and so on. The timer is started while paused and stopped
     * on Preparing, Playing and Stopped, where the label is forced visible again.
     */
    private BlinkController mBlinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (mCurrentTimeView != null) {
                if (mBlinkVisible) {
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                } else {
                    mCurrentTimeView.setVisibility(View.INVISIBLE);
                }
                mBlinkVisible = (mBlinkVisible ? false : true);
            }
        }
    });

    /**
     * Updates the seek bar and the time label, then reposts itself one second later for as long as
     * the service reports playing. Once playback pauses or stops the chain ends, and updateSeekBar
     * starts a new one.
     */
    private Runnable mProgressUpdater = new Runnable () {
        @Override
        public final void run() {
            if (mAudioService != null && mSeekBar != null) {
                int position = mAudioService.getCurrentPosition();
                // -1 means no position yet, shown as 0:00.
                if (position != -1) {
                    mSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    mSeekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (mAudioService.isPlaying()) mSeekBar.postDelayed(mProgressUpdater, 1000);
            }
        }
    };

    /**
     * This class handles the broadcasts that the AudioService sends to this activity.
     */
    public class AudioServiceReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another playlist, so this screen
            // does not show another list's state.
            if (!isPlayingPlaylist()) return;
            if ("com.privinor.kidssong.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.privinor.kidssong.extra.STATE");
                intent.getIntExtra("com.privinor.kidssong.extra.PLAYER_TYPE", PlayerType.MEDIA_PLAYER);
                // The state arrives as the name of an AudioService.PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button, a steady time label and a
                    // reset bar before any position is known.
                    case Preparing:
                        if (mAudioService != null) setTrackTitle(mAudioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (mBlinkTimer != null && mCurrentTimeView != null) {
                            mBlinkTimer.stop();
                            mCurrentTimeView.setVisibility(View.VISIBLE);       // stop blinking
                        }
                        if (mSeekBar != null) mSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (mBlinkTimer != null  && mCurrentTimeView != null) {
                            mBlinkTimer.stop();
                            mCurrentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // start blinking playback time
                        if (mBlinkTimer != null) mBlinkTimer.start();
                        break;

                    // The seek bar may have been released by onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (mSeekBar == null) {
                            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (mSeekBar != null) mSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (mBlinkTimer != null && mCurrentTimeView != null) {
                            mBlinkTimer.stop();
                            mCurrentTimeView.setVisibility(View.VISIBLE);       // stop blinking
                        }
                        // clear the status text after the player stops
                        if (mStatusText != null &&
                                !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Each state change refreshes all rows so the playing marker in the list follows
                // the service.
                RecyclerView.Adapter adapter = mTrackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.privinor.kidssong.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    // The position extra defaults to 0 when it is missing.
                    int position = intent.getIntExtra("com.privinor.kidssong.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.privinor.kidssong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playText = intent.getStringExtra("com.privinor.kidssong.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track string; a non-empty one is
                // blanked while the player is stopped and the title shows something other than
                // no_track, so a stale title is not restored.
                if (playText == null || playText.length() == 0) {
                    playText = getString(R.string.no_track);
                } else if (mAudioService != null) {
                    // if player stopped, don't overwrite last track title with player status text
                    if (mAudioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            playText = "";
                        }
                    }
                }
                setTrackTitle(playText);
            } else if ("com.privinor.kidssong.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.privinor.kidssong.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.privinor.kidssong.extra.ERROR_MESSAGE");
                // Errors replace the title; a missing message leaves the title as it is.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each outcome of the playlist manager's load, expand, save and error steps arrives
            // here as a separate action.
            String broadcastAction = intent.getAction();
            if ("com.privinor.kidssong.Audio175915.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(broadcastAction)) {
                // Computed before mPlaylist is replaced, so it tests the old list: true when the
                // service has no list or holds one matching the list being replaced. Only then is
                // the new list also pushed to the service below.
                boolean handleServiceSync =
                        (mAudioService != null && (mAudioService.getPlaylist() == null ||
                                mAudioService.getPlaylist().matches(mPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getPlaylistModeSetting();
                Playlist playlist = Audio175915_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The loaded list adopts the stored repeat and shuffle modes, replacing
                    // whatever it was saved with.
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    updateTrackList();
                    updateShuffleIcon(getPlaylistModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    // The loaded list is written back straight away through savePlaylist.
                    savePlaylist();
                    if (handleServiceSync) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused service playing this list restarts the blinking time, as in
                    // onServiceConnected.
                    if (mAudioService != null && isPlayingPlaylist() &&
                            mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (mBlinkTimer != null) mBlinkTimer.start();
                    }
                }
            } else if ("com.privinor.kidssong.Audio175915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(broadcastAction)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.privinor.kidssong.Audio175915.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(broadcastAction)) {
                // Same handling as PLAYLIST_LOADED, except that savePlaylist is not called, since
                // expandPlaylist's intent already carries SAVE_AFTER_EXPANDING, and that the
                // spinner is hidden afterwards.
                boolean handleServiceSync =
                        (mAudioService != null && (mAudioService.getPlaylist() == null ||
                                mAudioService.getPlaylist().matches(mPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getPlaylistModeSetting();
                Playlist playlist = Audio175915_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    updateTrackList();
                    updateShuffleIcon(getPlaylistModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    if (handleServiceSync) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }
                }
                hideProgressIndicator();
            } else if ("com.privinor.kidssong.Audio175915.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(broadcastAction)) {
            } else if ("com.privinor.kidssong.Audio175915.PlaylistManager.broadcast.ERROR"
                    .equals(broadcastAction)) {
                String statusStr = intent.getStringExtra("com.privinor.kidssong.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra is the name of a PlaylistStatus constant; only
                    // ERROR_EXPANDING hides the spinner, and other statuses leave the UI as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    final class CacheSyncTask extends AsyncTask {

        /**
         * Has to be assigned before execute, since every step reads the playlist and both services
         * through it.
         */
        Audio175915 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.mPlaylist != null && activity.mAudioCacheService != null) {
                boolean keepDownloads = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownload();
                if (activity.mAudioService != null) {
                    // Statuses of the current track are touched only when the service plays this
                    // playlist. currentTrack matters only in that case, since isCurrentTrack is
                    // always tested together with isCurrentPlaylist.
                    boolean isCurrentPlaylist =
                            activity.mPlaylist.matches(activity.mAudioService.getPlaylist());
                    AudioItem currentTrack;
                    if (isCurrentPlaylist) {
                        currentTrack = activity.mAudioService.getCurrentItem();
                    } else {
                        // AudioItem.empty() stands in for no current track when the service plays
                        // another list, so item.matches fails for every row.
                        currentTrack = AudioItem.empty();
                    }
                    String url;
                    int count = activity.mPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);
                            if (activity.mAudioCacheService.containsItem(url)) {
                                CacheItem cacheItem =
                                        activity.mAudioCacheService.getItem(url);
                                if (cacheItem.completed) {
                                    // A completed entry stays marked only with keep-downloads on,
                                    // a non-empty URL and the file present at the cache path. For
                                    // example, keep-downloads on but the file deleted gives
                                    // setCompleted(url, false) and changed = true.
                                    boolean keepCompleted = keepDownloads &&
                                            (activity.mAudioCacheService != null &&
                                                    url != null && url.length() > 0 &&
                                                    new File(activity.mAudioCacheService.getFilePath(url)).exists());
                                    if (!keepCompleted) {
                                        activity.mAudioCacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Auto-download starts only entries still in QUEUED state, and
                                // never live streams or items that are not cacheable.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.mAudioCacheService.startDownload(item.uri,
                                                false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        // stale status, not actually playing
                                        activity.mAudioCacheService.setStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Applied whether or not the item had a cache entry, so the current
                            // track always gets a status while playing or paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        activity.mAudioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.mAudioCacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.mAudioService.isPaused()) {
                                    activity.mAudioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the completed-file check runs; playback statuses are
                    // left as they are.
                    String url;
                    int count = activity.mPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (activity.mAudioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.mAudioCacheService.getItem(url);
                                if (cacheItem.completed) {
                                    boolean keepCompleted = keepDownloads &&
                                            (activity.mAudioCacheService != null &&
                                                    url != null && url.length() > 0 &&
                                                    new File(activity.mAudioCacheService.getFilePath(url)).exists());
                                    if (!keepCompleted) {
                                        activity.mAudioCacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is refreshed only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.mTrackList != null) {
                        RecyclerView.Adapter adapter = activity.mTrackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() { }

    }

    /*
        Playlist adapter callbacks
    */

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its action as the group id and the track position as the item id;
        // onContextItemSelected decodes both. The track-info entry is added only when the item
        // itself exists, and the ringtone entry also needs telephony.
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            AudioItem item = mPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (mRingtoneMenuEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /*
        Lifecycle methods
    */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After super.onCreate, the controls stub is inflated, the buttons and recycler are wired,
        // saved dialog and status state is restored, and the playlist is either loaded, built
        // directly or left to a manager task already running. Colors are applied last, after all
        // views exist.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio175915_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id from the music_controls layout, which
            // onToolbarSwatchReady looks up as a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // hide the stub if nothing was inflated
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (mPlayButton == null) mPlayButton = (ImageButton) findViewById(R.id.play);
        if (mPlayButton != null) mPlayButton.setOnClickListener(this);
        if (mPauseButton == null) mPauseButton = (ImageButton) findViewById(R.id.pause);
        if (mPauseButton != null) mPauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        mTrackList = (RecyclerView) findViewById(R.id.recycler);
        mTrackList.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mTrackList.setLayoutManager(mLayoutManager);
        if (themeIndex == -1) {
            themeIndex = AppHelper.getThemeId(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            mTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or a visible dialog at save time both count as pending, and that
            // pending state makes the disk load below use an age limit of 0.
            trackInfoPending = mTrackInfoItem != null || mShowingTrackInfo;
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) setTrackTitle(mStatusText);
            mProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mRefreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restored so a screen recreated during a manager task still knows whether the list is
            // expandable.
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        mAutoPlayPending = false;
        // The manager is asked to load only when it is not already loading or expanding; otherwise
        // its pending broadcast supplies the list.
        if (!Audio175915_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistExpandable = Playlist.isExpandable(this,
                    R.array.Audio175915_track_types, R.array.Audio175915_track_files);
            if (mPlaylistExpandable) {
                mRefreshActionNeeded = true;
                // reload from disk right away while track info is pending
                loadPlaylist(mShowingTrackInfo || trackInfoPending ? 0L : 86400000L);
            } else {
                // Non-expandable lists are built straight from the four resource arrays with the
                // stored modes, and shown at once without a service round trip.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio175915/playlist_650584_652434_175915";
                playlistBuilder = playlistBuilder.fromResources(
                        this,
                        R.array.Audio175915_track_files,
                        R.array.Audio175915_track_titles,
                        R.array.Audio175915_track_descriptions,
                        R.array.Audio175915_track_types
                );
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistModeSetting();
                playlistBuilder.repeatMode = getRepeatModeSetting();
                playlistBuilder.ownerClassName = getClass().getName();
                mPlaylist = playlistBuilder.build();
                updateTrackList();
            }
        } else {
            // On a fresh start during a running task, expandability was not restored, so it is
            // computed again here.
            if (savedInstanceState == null) {
                mPlaylistExpandable = Playlist.isExpandable(this,
                        R.array.Audio175915_track_types, R.array.Audio175915_track_files);
                mRefreshActionNeeded = mPlaylistExpandable;     // need to toggle refresh on/off
            }
            // A running expansion keeps the spinner up; it shows once the menu exists.
            if (Audio175915_PlaylistManager.isExpanding(this)) showProgressIndicator();
        }
        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // add ad view
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // get initial screen rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) mLastRotation = display.getRotation();
        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyColors(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The grant
        // is rechecked with canWriteSettings instead of trusting resultCode, and the flow
        // continues to the storage step only when both pending values are set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (mPendingRequestCode != -1 && mPendingTrackIndex != -1) {
                    ensureStoragePermission(mPendingRequestCode, mPendingTrackIndex);
                }
            } else {
                mPendingRequestCode = -1;
                mPendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play hands mPlaylist to the service before starting, so the service switches to this
        // list even if it held another one; the track index is the list's current index, or 0
        // without a list.
        if (view == null) return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (mAudioService != null) {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.startPosition = 0;
                Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                int trackIndex = (mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.privinor.kidssong.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.privinor.kidssong.extra.PLAYER_TYPE", PlayerType.MEDIA_PLAYER);
                startService(intent);
            }
        } else if (viewId == R.id.pause) {
            if (mAudioService != null) {
                Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (mAudioService != null) {
                Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service only when it plays this list; otherwise they
            // move the local current track and refresh the rows, with no playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
                startService(intent);
            } else if (mPlaylist != null) {
                mPlaylist.previous();
                RecyclerView.Adapter adapter = mTrackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
                startService(intent);
            } else if (mPlaylist != null) {
                mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = mTrackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles from the stored mode, not from the list, so the button always flips what the
            // preferences hold.
            Playlist.ShuffleMode shuffleMode = getPlaylistModeSetting();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position and the group id the action, as set in
        // onCreateItemContextMenu. Item id -1 and unknown groups go to the superclass.
        boolean result = true;
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int trackIndex = itemId;
            switch (menuItem.getGroupId()) {
                // For groups 1 to 3, write-settings access is secured first and storage permission
                // second; each step stores the pending code and track, so the flow can resume
                // after system screens.
                case 1:                                 // set ringtone
                    if (mRingtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:                                 // set notification sound
                    if (mNotificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:                                 // set alarm sound
                    if (mAlarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:                                 // share
                    if (mShareMenuEnabled) {
                        Intent intent = null;
                        if (mPlaylist != null) {
                            AudioItem item = mPlaylist.getItem(trackIndex);
                            if (item != null) {
                                String labelToShare = buildTrackLabel(item);
                                // Falls back to naming the app in the share text when the label is
                                // empty.
                                if (labelToShare.length() == 0) {
                                    labelToShare = getString(R.string.listening_to,
                                            AppHelper.getAppName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, labelToShare);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                // Records the item and shows the progress dialog; onPrepareDialog for that dialog
                // starts the actual fetch.
                case 6:                                 /* track info */
                    if (mPlaylist != null) {
                        AudioItem item = mPlaylist.getItem(trackIndex);
                        if (item != null ) {
                            item.type.isLiveStream();
                            mTrackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Group 11 downloads with autoplay and group 12 without. Live streams and items
                // that are not cacheable are skipped. The bound cache service is called directly,
                // otherwise an intent starts it.
                case 11:                                // download file
                    if (mPlaylist != null) {
                        AudioItem item = mPlaylist.getItem(trackIndex);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.startDownload(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.privinor.kidssong.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.kidssong.extra.FROM_URI", item.uri);
                                intent.putExtra("com.privinor.kidssong.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:                                // download file without playing
                    if (mPlaylist != null) {
                        AudioItem item = mPlaylist.getItem(trackIndex);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.startDownload(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.privinor.kidssong.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.kidssong.extra.FROM_URI", item.uri);
                                intent.putExtra("com.privinor.kidssong.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:                                // stop download
                    if (mPlaylist != null && mAudioCacheService != null) {
                        AudioItem item = mPlaylist.getItem(trackIndex);
                        if (item != null) {
                            mAudioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:                                // stream and pause playback
                    playTrack(trackIndex);
                    break;
                case 15:                                // stream and save playback position
                    playTrack(trackIndex);
                    break;
                case 16:                                // pause playback
                    // Pause, stop and rewind act only when the service holds this list and the
                    // selected row is its current track, so a menu on another row cannot control
                    // playback.
                    if (mAudioService != null && mPlaylist != null) {
                        // Acts only when the service holds this playlist and the position is its
                        // current track.
                        boolean sameTrackSelected =
                                (mPlaylist.matches(mAudioService.getPlaylist()) &&
                                        mPlaylist.isCurrentIndex(trackIndex));
                        if (sameTrackSelected) {
                            mAudioService.startPosition = 0;
                            mAudioService.setAutoResume(false);
                            Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:                                // stop playback
                    if (mAudioService != null && mPlaylist != null) {
                        boolean sameTrackSelected =
                                (mPlaylist.matches(mAudioService.getPlaylist()) &&
                                        mPlaylist.isCurrentIndex(trackIndex));
                        if (sameTrackSelected) {
                            mAudioService.startPosition = 0;
                            mAudioService.setAutoResume(false);
                            Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:                                // reset playback position to start
                    if (mAudioService != null && mPlaylist != null) {
                        boolean sameTrackSelected =
                                (mPlaylist.matches(mAudioService.getPlaylist()) &&
                                        mPlaylist.isCurrentIndex(trackIndex));
                        // Rewinding the current track seeks to 0 and also zeroes its cached size.
                        // Another track with a bound cache service only gets its size zeroed.
                        // Either way the rows refresh.
                        if (sameTrackSelected) {
                            mAudioService.startPosition = 0;
                            mAudioService.setAutoResume(false);
                            mAudioService.seekTo(0);
                            if (mAudioCacheService != null) {
                                mAudioCacheService.setSize(mPlaylist.getUri(trackIndex), 0);
                            }
                            sameTrackSelected = true;
                        } else if (mAudioCacheService != null) {
                            mAudioCacheService.setSize(mPlaylist.getUri(trackIndex), 0);
                            sameTrackSelected = true;
                        }
                        if (sameTrackSelected) {
                            RecyclerView.Adapter adapter = mTrackList.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:                                // delete downloaded file
                    if (mPlaylist != null) {
                        AudioItem item = mPlaylist.getItem(trackIndex);
                        if (item != null) {
                            // Deletes through the bound cache service when connected; otherwise a
                            // DELETE intent starts the service.
                            if (mAudioCacheService != null) {
                                mAudioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.privinor.kidssong.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.kidssong.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState read its children directly.
                mTrackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setView(mTrackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both end the showing state, so a later recreation
                                // does not bring the dialog back.
                                mShowingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        }
                );
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next request recreates it and prepares a new fetch. Without a running
                // loader the dialog stays.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (mTrackInfoLoader != null) {
                                    mTrackInfoLoader.cancel(true);
                                    mTrackInfoLoader = null;
                                    mTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (mShareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // set icon for share action
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (mRefreshActionNeeded) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mProgressPending) showProgressIndicator();
        } else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return
                super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Stops a running metadata fetch and drops the service reference; unbinding already
        // happened in onStop.
        super.onDestroy();
        if (mTrackInfoLoader != null) {
            mTrackInfoLoader.cancel(true);
            mTrackInfoLoader = null;
        }
        mTrackInfoItem = null;
        mAudioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; the shuffle items leave result false and so still reach
        // the superclass.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String label = "";
                // Share text prefers the service's now-playing text when it is prepared and not
                // no_track, followed by the current item's web URI. Without a prepared service it
                // uses the local list's current track, and with neither it names the app.
                if (mAudioService != null && mAudioService.isPrepared()) {
                    String title = mAudioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += currentItem.uri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    label = buildTrackLabel(mPlaylist.getCurrentItem());
                }

                if (label.length() == 0) {
                    label = getString(R.string.listening_to, AppHelper.getAppName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.stop:
                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // The scroll position is saved before expanding, so updateTrackList can restore it
            // when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices from the menu apply only when a list exists.
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                if (toast != null) toast.show();
                result = true;
                break;

            default:
                break;
        }

        return
                result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause.
        savePlaybackState();
        mRetainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            if (mShowingTrackInfo && mTrackInfoView != null) {
                final TextView titleText =
                        (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                        titleText.setText(mTrackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading =
                        mTrackInfoView.findViewById(R.id.artist_heading);
                View divider =
                        mTrackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(mTrackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                heading = mTrackInfoView.findViewById(R.id.album_heading);
                divider = mTrackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(mTrackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                heading = mTrackInfoView.findViewById(R.id.year_heading);
                divider = mTrackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(mTrackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                divider = mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(mTrackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                heading = mTrackInfoView.findViewById(R.id.description_heading);
                divider = mTrackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(mTrackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted Runnable, after the text
                        // has been laid out, because a scroll set before layout would not hold.
                        final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, mTrackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = mTrackInfoItem;
            if (item != null) {
                // Live streams are queried once per URI. A URI that last failed skips the network
                // and shows title-only info through empty metadata.
                if (item.type.isLiveStream()) {
                    // get metadata for live stream
                    if (isNewStreamUri(item.uri)) {
                        mTrackInfoItem = item;
                        MetadataFetchTask task =
                                new MetadataFetchTask(new TrackInfoTask.Listener() {
                                    @Override
                                    public final void onMetadataRetrieved(TrackMetadata metadata) {
                                        // show track info dialog with new metadata
                                        showTrackInfo(item, metadata);
                                    }
                                    @Override
                                    public final void onError() {
                                        // remember the stream that gave no metadata
                                        mLastFailedStreamUri = item.uri;
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                }
                                );
                        mTrackInfoLoader = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        // re-display last result
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // show dialog to get track info
                    mTrackInfoItem = item;
                    // Shared by the asset and file tasks; success shows the info dialog, and
                    // failure clears the fetch state and shows an error alert on the handler's
                    // thread.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        /**
                         * This method is run on the main/UI thread.
                         *
                         * @param metadata metadata from the background task
                         */
                        @Override
                        public final void onMetadataRetrieved(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                        @Override
                        public final void onError() {
                            Audio175915.this.mTrackInfoLoader = null;
                            mTrackInfoItem = null;
                            if (mHandler != null) {
                                mHandler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                // no track info to display
                                                mShowingTrackInfo = false;
                                                // show alert dialog
                                                AlertDialog.Builder builder = new AlertDialog.Builder(Audio175915.this);
                                                builder.setMessage(getString(R.string.error_could_not_get_selected_item));
                                                AlertDialog alertDialog = builder.create();
                                                alertDialog.show();
                                            }
                                        }
                                );
                            }
                        }
                    };
                    // Assets are opened relative to the playlist folder when one is set; for
                    // example folder "songs" and URI "a.mp3" open "songs/a.mp3".
                    if (item.isAsset()) {
                        AssetFetchTask task = new AssetFetchTask(listener);
                        mTrackInfoLoader = task;
                        try {
                            AssetManager assetManager = getAssets();
                            String itemFilePath = item.uri;
                            // mPlaylist is still null while a restored screen waits for its list.
                            String playlistFolder = (mPlaylist != null) ? mPlaylist.folder : null;
                            if (playlistFolder != null && ! "".equals(playlistFolder)) {
                                itemFilePath = playlistFolder + "/" + itemFilePath;
                            }
                            AssetFileDescriptor fd = assetManager.openFd(itemFilePath);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            mTrackInfoLoader = null;
                            mTrackInfoItem = null;
                            if (mHandler != null) {
                                mHandler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                // no track info to display
                                                mShowingTrackInfo = false;
                                                // show alert dialog
                                                AlertDialog.Builder builder = new AlertDialog.Builder(Audio175915.this);
                                                builder.setMessage(getString(R.string.error_could_not_get_selected_item));
                                                AlertDialog alertDialog = builder.create();
                                                alertDialog.show();
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        // Any other item is read from item.uri as a path.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        mTrackInfoLoader = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no item recorded, for example after state was lost, the progress dialog is
                // replaced by the error alert.
                if (mHandler != null) {
                    mHandler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // no track info to display
                                    mShowingTrackInfo = false;
                                    // show error dialog
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Audio175915.this);
                                    builder.setMessage(getString(R.string.error_could_not_get_selected_item));
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                            }
                    );
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
        // mirrors the preferences and not the list.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistModeSetting();
                MenuItem submenuItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    submenuItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    submenuItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int repeatModeId;
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem submenuItem = repeatMenu.findItem(repeatModeId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return
                super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from ensureStoragePermission; the sound is set only when the first
        // result is a grant. The pending state is cleared afterwards whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        mPendingRequestCode = -1;
        mPendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable list: an EXPANDED manager status leads to expanding again,
        // and a SAVED one leads to reloading the file with the one-day limit.
        if (mPlaylistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio175915_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // mark.
        mRetainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The fetched item is saved only while a fetch is running, and its presence in the
        // restored bundle marks track info as pending.
        if (mTrackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", mTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", mLastFailedStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise it is
        // not stored and restores as 0.
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        // save track info dialog contents
        savedInstanceState.putString("TrackInfoTitle", mTrackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", mTrackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", mTrackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", mTrackInfoDescription);
        // save variables controlling display buttons
        savedInstanceState.putBoolean("StartProgressWhenActionReady", mProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", mRefreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        savedInstanceState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the player type preference at each start.
        mPlayerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action unless a bind is already done or in flight;
        // onServiceConnected completes the setup.
        if (!mServiceBound && !mServiceStarting) {
            mServiceStarting = true;
            Intent intent = new Intent("com.privinor.kidssong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.privinor.kidssong.extra.PLAYER_TYPE", PlayerType.MEDIA_PLAYER);
            bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
        }

        // register audio service receiver
        if (mAudioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.privinor.kidssong.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.privinor.kidssong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.privinor.kidssong.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.privinor.kidssong.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.privinor.kidssong.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                registerReceiver(mAudioServiceReceiver, audioServiceFilter);
            }
        }

        // register set ringtone broadcast receiver
        if (mSetRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.privinor.kidssong.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.privinor.kidssong.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                registerReceiver(mSetRingtoneReceiver, ringtoneFilter);
            }
        }

        // register playlist manager broadcast receiver
        if (mPlaylistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.privinor.kidssong.Audio175915.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.privinor.kidssong.Audio175915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.privinor.kidssong.Audio175915.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.privinor.kidssong.Audio175915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.privinor.kidssong.Audio175915.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                registerReceiver(mPlaylistManagerReceiver, playlistManagerFilter);
            }
        }

        // Refreshes the seek bar for a service bound earlier; a new bind refreshes it again on
        // connection.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding, since a
        // save then would compete with that task.
        if (mPlaylistExpandable && ! Audio175915_PlaylistManager.isSavingOrExpanding(this)) {
            // save current playlist to disk
            savePlaylist();
        }
        if (mCacheSyncTask != null) {                       // AsyncTask
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }
        // Unbinds if a bind was made or pending, clearing both flags so the next onStart binds
        // again.
        if (mServiceBound || mServiceStarting) {
            unbindService(mPlayerConnection);     // AudioService
            mServiceBound = false;
            mServiceStarting = false;
        }
        if (mAudioServiceReceiver != null) {                // AudioService
            unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {                 // SetRingtoneService
            unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {             // Audio175915_PlaylistManager
            unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
        // remove UI references
        mTrackTitleView = null;
        mSeekBar = null;
        hideProgressIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means the swatch has no color, and the controls keep their
        // background. The foreground goes to applyColors, where -1 selects the theme colors.
        if (backgroundColor != -1) {
            mToolbarSwatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(mToolbarSwatchColor);
            }
        }
        applyColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() { }

    /*
        Overridden methods of AndromoActivity
    */

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns the class names of parent activities.
     *
     * @return String[] the array of parent class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns {@code false} because this activity is not a detail activity.
     *
     * @return {@code false}
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns {@code true} because this activity has a toolbar.
     *
     * @return {@code true}
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @return {@code false}
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Checks whether the parent activity can be reached from this "material" activity.
     */
    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" label.
        return parentChecker.isReachable(this, "material");
    }

}
