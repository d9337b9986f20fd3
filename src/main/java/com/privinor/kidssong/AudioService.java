/*
 * Plays the tracks of a shared Playlist with one reused MediaPlayer. Commands arrive as start
 * intents and go through play, pause, stop and the playlist's previous and advance. play either
 * resumes a paused track or calls prepare, which sets the data source and prepares asynchronously
 * until onPrepared starts playback. Each state change goes first into state and the playlist's
 * playerState, then out as STATE_CHANGED, alongside NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED and ERROR broadcasts. stop remembers the last prepared track and position for
 * autoResume, and the service runs in the foreground while preparing or playing.
 */
package com.privinor.kidssong;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays a screen's playlist with a MediaPlayer. The screens bind it to query it and hand over their
 * playlist, and start it with the actions of its getters to control it; it answers with
 * broadcasts. The playlist is shared, not copied: the service keeps its current index and player
 * state up to date, and reads its repeat and shuffle modes each time a track ends.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/** Sent by name in STATE_CHANGED and read back with valueOf: the names are fixed. */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/**
	 * The screens get these strings through the getters below rather than repeating them.
	 */
	private static final String ACTION_PLAY = "com.privinor.kidssong.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.privinor.kidssong.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.privinor.kidssong.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.privinor.kidssong.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.privinor.kidssong.audio.action.NEXT";
	/**
	 * A missing index reads as -1, which play turns into the playlist's current item.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.privinor.kidssong.extra.TRACK_INDEX";
	/**
	 * Read from each PLAY and echoed in every STATE_CHANGED.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.privinor.kidssong.extra.PLAYER_TYPE";
	private static final String CHANNEL_ID = "com.privinor.kidssong.audio";
	/**
	 * One fixed id, so each startForeground replaces the previous notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Start offset (ms) of the track the next PLAY prepares. The screens write 0 before every
	 * hand-over and command; a PLAY uses it once.
	 */
	int startPosition;
	/** When true, a PLAY of the track that was stopped last goes on where it was stopped. */
	private boolean autoResume;
	/**
	 * Set only by stop, and only while a track is prepared. idle leaves both fields as they are,
	 * so they outlast errors and later tracks.
	 */
	private AudioItem stoppedItem;
	private int stoppedPosition;

	private Playlist playlist;
	/** The repeat mode while no playlist is handed over; a playlist carries its own. */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * The value from the latest PLAY, 0 before any.
	 */
	private int playerType;
	private MediaPlayer player;
	private AudioItem currentItem;
	/** The playlist currentItem came from: every screen's folder has its own tone1.wav. */
	private Playlist currentPlaylist;
	/** Position to seek to once the current track is prepared. */
	private int pendingOffset;
	/**
	 * True from onPrepared until the next prepare or idle. The position and duration getters,
	 * seekTo and stop touch the player only while it is true.
	 */
	private boolean prepared;
	private boolean streaming;
	/** Null while idle: getNowPlayingText then gives the no_track text. */
	private String nowPlayingText;
	/**
	 * stop passes this to stopSelf, which leaves the service running if a newer start command has
	 * arrived since.
	 */
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		// A null intent or an unknown action does nothing beyond recording the start id.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// With repeat off there is nothing before the first track or after the last.
			if ((playlist != null) && playlist.previous()) {
				playMoved();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				playMoved();
			}
		}
		// If the process is killed, the system does not recreate the service to replay commands.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			// Frees the player's native resources.
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Keeps the very instance (or null): the screens change its modes and index and redraw from it.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return (state == PlaybackState.Playing);
	}

	public boolean isPaused() {
		return (state == PlaybackState.Paused);
	}

	public boolean isStopped() {
		return (state == PlaybackState.Stopped);
	}

	/** True while the playing or paused track comes from the network. */
	public boolean isStreaming() {
		return streaming && (state != PlaybackState.Stopped);
	}

	/** True while a track is prepared: its duration, position and title are valid. */
	public boolean isPrepared() {
		return prepared;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return (nowPlayingText != null) ? nowPlayingText : getString(R.string.no_track);
	}

	/** In ms; -1 while no track is prepared. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 while no track is prepared or the length is unknown (live streams). */
	public int getDuration() {
		// MediaPlayer can report an unknown length as a negative value; anything below -1 is
		// clamped to -1.
		return prepared ? Math.max(player.getDuration(), -1) : -1;
	}

	public void seekTo(int millis) {
		if (prepared) {
			player.seekTo(millis);
			// The broadcast carries the requested position at once, before the seek completes.
			sendPosition(millis);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Also kept here, so getRepeatMode still answers after the playlist is set to null.
		this.repeatMode = repeatMode;
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Without a playlist, the shuffle mode always reads SEQUENTIAL.
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Plays the moved-to track; a stopped player only tells the screens to redraw the index. */
	private void playMoved() {
		if (state == PlaybackState.Stopped) {
			// The playlist's index has already moved, so the screens can redraw it without a track
			// starting.
			sendState();
		} else {
			play(playlist.getCurrentIndex());
		}
	}

	/**
	 * Plays the item at index, or the playlist's current item (else the first) when index is not
	 * valid. The track that is paused there, of the same playlist, is resumed instead of started again.
	 */
	private void play(int index) {
		// No playlist, or an empty one, stops the service instead of playing.
		if ((playlist == null) || (playlist.size() == 0)) {
			stop();
			return;
		}
		if (playlist.getItem(index) == null) {
			// Index -1 from a PLAY without an index, or any index for which getItem gives null,
			// falls back to the current index, and to 0 when that gives no item either.
			index = (playlist.getItem(playlist.getCurrentIndex()) != null) ? playlist.getCurrentIndex() : 0;
		}
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		// On this path the paused player simply restarts, and startPosition is not cleared.
		if ((state == PlaybackState.Paused) && playlist.matches(currentPlaylist) && AudioItem.areSame(item, currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		int offset = startPosition;
		// Cleared right after reading, so a start offset applies to one PLAY only.
		startPosition = 0;
		// autoResume wins over startPosition: replaying the stopped track that was stopped at
		// 42000 ms begins there, even when startPosition is 0.
		if (autoResume && AudioItem.areSame(item, stoppedItem)) {
			offset = stoppedPosition;
		}
		prepare(item, offset);
	}

	/**
	 * Sets the item's text and Preparing (the screens read the text on that broadcast), then
	 * prepares the item: an asset under the playlist's folder, or a file path or web address.
	 */
	private void prepare(AudioItem item, int offset) {
		// Worked out before currentItem and currentPlaylist are replaced. TRACK_CHANGED goes out
		// only when the playlist or the track differs.
		boolean trackChanged = !playlist.matches(currentPlaylist) || !AudioItem.areSame(item, currentItem);
		currentItem = item;
		currentPlaylist = playlist;
		prepared = false;
		pendingOffset = offset;
		// Assets never count as streaming; STREAM items always do, and other kinds only for http
		// or https uris.
		streaming = !item.isAsset() && (item.type.isLiveStream()
				|| ((item.uri != null) && (item.uri.startsWith("http://") || item.uri.startsWith("https://"))));
		// Set before updateState, so the foreground notification built there already shows the new
		// title; an empty title falls back to the uri.
		nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
		updateState(PlaybackState.Preparing);
		sendNowPlayingText(nowPlayingText);
		if (trackChanged) {
			sendBroadcast(newBroadcast("com.privinor.kidssong.broadcast.TRACK_CHANGED"));
		}
		sendState();
		try {
			// Created once and reused; the listeners are attached only at creation.
			if (player == null) {
				player = new MediaPlayer();
				player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
				player.setOnPreparedListener(this);
				player.setOnCompletionListener(this);
				player.setOnErrorListener(this);
			}
			// reset returns the player to the idle state that setDataSource requires, whatever the
			// previous track left it in.
			player.reset();
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Folder "songs" and uri "tone1.wav" give "songs/tone1.wav"; with no folder, the
				// uri alone is the asset path.
				String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// MediaPlayer allows the descriptor to be closed as soon as setDataSource
					// returns.
					fd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			// Returns at once; onPrepared or onError follows later through the listeners.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A missing asset, a bad path or a player in the wrong state all end in fail.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// An offset of 0 starts from the beginning without a seek.
		if (pendingOffset > 0) {
			mp.seekTo(pendingOffset);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * Moves on by the playlist's repeat and shuffle modes as they are now: the same track again
	 * (ONE_TRACK), the next one in play order, or stop after the last one (OFF).
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error handled, so MediaPlayer does not call onCompletion
		// afterwards.
		return true;
	}

	private void pause() {
		// A pause is ignored while Preparing, Paused or Stopped.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		if (prepared) {
			stoppedItem = currentItem;
			// The position is read before idle resets the player, since reset loses it.
			stoppedPosition = player.getCurrentPosition();
		}
		idle();
		setState(PlaybackState.Stopped);
		// Position 0 and an empty text clear the screens' progress and title.
		sendPosition(0);
		sendNowPlayingText("");
		stopSelf(lastStartId);
	}

	/**
	 * A track that cannot be played leaves the service Stopped, with ERROR naming the track.
	 */
	private void fail() {
		// Captured before idle clears nowPlayingText, so the message names the failed track's
		// title or uri.
		String track = (nowPlayingText != null) ? nowPlayingText : "";
		// Unlike stop, this path neither records a resume position nor calls stopSelf.
		idle();
		setState(PlaybackState.Stopped);
		Intent intent = newBroadcast("com.privinor.kidssong.broadcast.ERROR");
		intent.putExtra("com.privinor.kidssong.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, track));
		sendBroadcast(intent);
	}

	private void idle() {
		if (player != null) {
			player.reset();
		}
		prepared = false;
		// stoppedItem and stoppedPosition are left alone here.
		currentItem = null;
		nowPlayingText = null;
	}

	/**
	 * Updates the state (and the playlist's copy of it) before STATE_CHANGED goes out, as the
	 * receivers query the service at once. The service is in the foreground while it plays.
	 */
	private void setState(PlaybackState newState) {
		updateState(newState);
		sendState();
	}

	private void updateState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The shared playlist mirrors the state, alongside the field.
			playlist.playerState = newState;
		}
		// Kept through Preparing, so the next track can start while the screens are in the background.
		if ((newState == PlaybackState.Playing) || (newState == PlaybackState.Preparing)) {
			startForeground(NOTIFICATION_ID, buildNotification());
		} else {
			// true also removes the notification when pausing or stopping.
			stopForeground(true);
		}
	}

	private void sendState() {
		Intent intent = newBroadcast("com.privinor.kidssong.broadcast.STATE_CHANGED");
		intent.putExtra("com.privinor.kidssong.extra.STATE", state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		sendBroadcast(intent);
	}

	private android.app.Notification buildNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from Android O on; creating one again with an existing id does not
		// duplicate it.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (manager != null)) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// The title comes from getNowPlayingText, so it shows the no_track text while idle.
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setOngoing(true)
				.build();
	}

	private void sendPosition(int millis) {
		Intent intent = newBroadcast("com.privinor.kidssong.broadcast.POSITION_CHANGED");
		intent.putExtra("com.privinor.kidssong.extra.SEEK_POSITION", millis);
		sendBroadcast(intent);
	}

	private void sendNowPlayingText(String text) {
		Intent intent = newBroadcast("com.privinor.kidssong.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.privinor.kidssong.extra.NOW_PLAYING_TEXT", text);
		sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action) {
		// No package is set here, unlike the replies of the cache services.
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
