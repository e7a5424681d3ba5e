package com.bridarix.maha;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of the playlist it is given with a MediaPlayer, one track at a time, and tells
 * the screens about it by broadcasts. The screens bind it to hand over the playlist and start it
 * with the actions of the get...Action() methods.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String ACTION_PLAY = "com.bridarix.maha.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.bridarix.maha.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.bridarix.maha.audio.action.STOP";
	private static final String ACTION_NEXT = "com.bridarix.maha.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.bridarix.maha.audio.action.PREVIOUS";
	private static final String ACTION_REWIND = "com.bridarix.maha.audio.action.REWIND";

	private static final String EXTRA_TRACK_INDEX = "com.bridarix.maha.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.bridarix.maha.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_TO = "com.bridarix.maha.extra.SEEK_TO";

	private static final String CHANNEL_ID = "playback";

	PlaybackState playbackState = PlaybackState.Stopped;
	FocusState focusState = FocusState.NoFocus;
	AudioPlayer player;
	AudioFocus audioFocus;

	private Playlist playlist;
	/**
	 * The item the player holds; it stays the current item after a stop.
	 */
	private AudioItem currentItem;
	private int trackIndex = -1;
	/**
	 * The player reads a file on this device (an asset, a cached or a local file), not a stream.
	 */
	private boolean localFile;
	/**
	 * The SEEK_TO of the last PLAY, applied when the player starts.
	 */
	private int pendingSeek;
	private int playerType;
	/**
	 * Settings the screens pass in; playback does not depend on them.
	 */
	private boolean startedByUser;
	private boolean active;
	private int playMode;
	private PlayMode playbackOption = PlayMode.STREAM;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String nowPlayingText;
	/**
	 * The audio cache, which knows the files of downloaded items; null until bound.
	 */
	private AudioCacheService cacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		audioFocus = new AudioFocus(this);
		nowPlayingText = getString(R.string.no_track);
		bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
				cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		stop();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	/**
	 * START only binds, so it never arrives here. A null intent (a sticky restart) does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getPreviousAction().equals(action)) {
				previous();
			} else if (getRewindAction().equals(action)) {
				rewind();
			}
		}
		return getStartMode();
	}

	int getStartMode() {
		return START_STICKY;
	}

	int getNotificationId() {
		return 2;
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

	/**
	 * Skipping is moving to the next track.
	 */
	public String getSkipAction() {
		return ACTION_NEXT;
	}

	public String getNextAction() {
		return getSkipAction();
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/**
	 * Rewinding goes back to the start of the track.
	 */
	public String getRewindAction() {
		return ACTION_REWIND;
	}

	/**
	 * Plays TRACK_INDEX of the playlist (the last track when absent) from SEEK_TO. The item the
	 * player already holds resumes from a pause and goes on when playing; any other is prepared
	 * anew.
	 */
	void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex);
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		pendingSeek = intent.getIntExtra(EXTRA_SEEK_TO, 0);
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if (item != null && item.isSameAs(currentItem) && isReady()) {
			trackIndex = index;
			if (playbackState == PlaybackState.Paused) {
				// Resuming does what the end of preparing does.
				onPrepared(player);
			} else {
				startPlayer();
			}
		} else {
			playTrack(index);
		}
	}

	/**
	 * Plays the url in the intent's data as a playlist of its own.
	 */
	void playUrl(Intent intent) {
		String url = intent.getDataString();
		Playlist urlPlaylist = new Playlist(url, url);
		urlPlaylist.items.add(new AudioItem(url, null, null, TrackType.FILE));
		setPlaylist(urlPlaylist);
		pendingSeek = 0;
		playTrack(0);
	}

	void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused) {
			play(intent);
		}
	}

	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing) {
			pause(true);
		}
	}

	/**
	 * Pauses a playing track and saves where. A pause by the user also gives up the audio focus;
	 * a pause for a lost focus has nothing to give up.
	 */
	void pause(boolean releaseFocus) {
		if (playbackState == PlaybackState.Playing && player != null) {
			player.pause();
			saveResumePosition(currentItem.getUri(), player.getCurrentPosition());
			setPlaybackState(PlaybackState.Paused);
			updateNotification(getTitle() + " (" + getString(R.string.cache_status_paused) + ")");
			if (releaseFocus) {
				abandonAudioFocus();
			}
			onPaused();
		}
	}

	/**
	 * Releases the player and its notification. The current item and track index stay.
	 */
	void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
		pendingSeek = 0;
		if (playbackState != PlaybackState.Stopped) {
			setPlaybackState(PlaybackState.Stopped);
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
		nowPlayingText = getString(R.string.no_track);
		sendBroadcast(newBroadcast("com.bridarix.maha.broadcast.NOW_PLAYING_TEXT_CHANGED"));
		abandonAudioFocus();
		onStopped();
	}

	/**
	 * Plays the next track; past the last one only when repeating all tracks.
	 */
	void skip() {
		int next = getNextIndex();
		if (next != -1) {
			playTrack(next);
		}
	}

	/**
	 * Plays the previous track; before the first one only when repeating all tracks.
	 */
	private void previous() {
		int index = getPlaylistIndex() - 1;
		if (index < 0 && repeatMode == RepeatMode.ALL_TRACKS && playlist != null) {
			index = playlist.getSize() - 1;
		}
		if (playlist != null && playlist.isValidIndex(index)) {
			playTrack(index);
		}
	}

	void rewind() {
		seekTo(0);
	}

	private int getNextIndex() {
		if (playlist == null) {
			return -1;
		}
		int next = getPlaylistIndex() + 1;
		if (playlist.isValidIndex(next)) {
			return next;
		}
		return (repeatMode == RepeatMode.ALL_TRACKS && playlist.getSize() > 0) ? 0 : -1;
	}

	/**
	 * Prepares the item at the index of the playlist: a bundled asset from the app's assets, a
	 * downloaded item from its file in the audio cache, a local file from its path, anything else
	 * streamed from its uri. Preparing ends in onPrepared or onError.
	 */
	private void playTrack(int index) {
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		if (player != null) {
			player.release();
		}
		boolean changed = (index != trackIndex);
		trackIndex = index;
		currentItem = item;
		playlist.setCurrentIndex(index);
		if (changed) {
			Intent intent = newBroadcast("com.bridarix.maha.broadcast.TRACK_CHANGED");
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			sendBroadcast(intent);
		}

		player = new AudioPlayer(this);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setPlaybackState(PlaybackState.Preparing);
		try {
			if (item.isAsset()) {
				// Assets of a playlist with a folder live under that folder.
				String path = item.getUri();
				String folder = playlist.getFolder();
				if (folder != null && !"".equals(folder)) {
					path = folder + "/" + path;
				}
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
				localFile = true;
			} else if (item.isDownloadable() && cacheService != null
					&& cacheService.isCached(item.getUri())) {
				player.setDataSource(cacheService.getFilePath(item.getUri()));
				localFile = true;
			} else {
				player.setDataSource(item.getUri());
				localFile = item.isLocalFile();
			}
			player.prepareAsync();
		} catch (IOException e) {
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	/**
	 * Starts playback once the player is prepared.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTitle() + " (" + getString(
				R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	/**
	 * Starts the prepared player from the pending SEEK_TO.
	 */
	void startPlayer() {
		requestAudioFocus();
		if (pendingSeek > 0) {
			seekTo(pendingSeek);
		}
		pendingSeek = 0;
		player.start();
		onPlayStarted();
	}

	/**
	 * At the end of a track the next one plays by the repeat mode: the same again for ONE_TRACK,
	 * the next wrapping for ALL_TRACKS, the next for OFF, stopping after the last.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		saveResumePosition(currentItem.getUri(), 0);
		onCompleted();
		int next = (repeatMode == RepeatMode.ONE_TRACK) ? getPlaylistIndex() : getNextIndex();
		if (next == -1) {
			stop();
		} else {
			playTrack(next);
		}
	}

	/**
	 * Stops, then broadcasts ERROR with a message naming the track.
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		String title = getTitle();
		stop();
		Intent intent = newBroadcast("com.bridarix.maha.broadcast.ERROR");
		intent.putExtra("com.bridarix.maha.extra.ERROR_MESSAGE",
				getString(R.string.error_unable_to_play, title));
		sendBroadcast(intent);
		// Handled: the player must not report a completion as well.
		return true;
	}

	void requestAudioFocus() {
		focusState = audioFocus.requestFocus(AudioManager.STREAM_MUSIC)
				? FocusState.Focused : FocusState.NoFocus;
	}

	private void abandonAudioFocus() {
		if (focusState == FocusState.Focused) {
			audioFocus.abandonFocus();
			focusState = FocusState.NoFocus;
		}
	}

	/**
	 * Keeps the playlist's state in step and broadcasts STATE_CHANGED.
	 */
	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.setPlaybackState(state);
		}
		Intent intent = newBroadcast("com.bridarix.maha.broadcast.STATE_CHANGED");
		intent.putExtra("com.bridarix.maha.extra.STATE", state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra("com.bridarix.maha.extra.CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	/**
	 * Shows the text in the service's notification and broadcasts NOW_PLAYING_TEXT_CHANGED.
	 */
	void updateNotification(String text) {
		nowPlayingText = text;
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.indicator_playing)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(playbackState == PlaybackState.Playing);
		manager.notify(getNotificationId(), builder.getNotification());
		sendBroadcast(newBroadcast("com.bridarix.maha.broadcast.NOW_PLAYING_TEXT_CHANGED"));
	}

	/**
	 * The screens keep resume positions in the audio cache from the POSITION_CHANGED broadcast.
	 */
	protected void saveResumePosition(String url, long seek) {
		Intent intent = newBroadcast("com.bridarix.maha.broadcast.POSITION_CHANGED");
		intent.putExtra("com.bridarix.maha.extra.SEEK_POSITION", (int) seek);
		intent.putExtra("com.bridarix.maha.extra.FILE", url);
		sendBroadcast(intent);
	}

	/**
	 * A code that comes with a track; the podcast player knows none.
	 */
	protected void processCode(String code) {
	}

	/**
	 * Hooks for subclasses, called after the player started, paused, stopped or completed.
	 */
	protected void onPlayStarted() {
	}

	protected void onPaused() {
	}

	protected void onStopped() {
	}

	protected void onCompleted() {
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * The title of the current item, its uri when it has none.
	 */
	String getTitle() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		return (currentItem.getTitle() != null) ? currentItem.getTitle() : currentItem.getUri();
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Where the current item is in the playlist, -1 when it is not there.
	 */
	public int getPlaylistIndex() {
		return (playlist != null && currentItem != null) ? playlist.indexOfUri(currentItem.getUri()) : -1;
	}

	/**
	 * The TRACK_INDEX the service was last asked to play.
	 */
	public int getTrackIndex() {
		return trackIndex;
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/**
	 * Prepared: playing or paused.
	 */
	public boolean isReady() {
		return player != null && (isPlaying() || isPaused());
	}

	public boolean isStreaming() {
		return !isStopped() && !localFile;
	}

	public boolean isPlayingLocalFile() {
		return !isStopped() && localFile;
	}

	/**
	 * The position in ms, -1 while not ready.
	 */
	public int getPosition() {
		return isReady() ? player.getCurrentPosition() : -1;
	}

	/**
	 * The duration in ms, 0 while not ready.
	 */
	public int getDuration() {
		return isReady() ? player.getDuration() : 0;
	}

	/**
	 * Seeks where the player can, and saves the position.
	 */
	public void seekTo(int position) {
		if (player != null && player.supportsAction(MediaAction.SEEK_TO)) {
			player.seekTo(position);
			saveResumePosition(currentItem.getUri(), position);
		}
	}

	public void setPlayerType(int playerType) {
		this.playerType = playerType;
	}

	public void setStartedByUser(boolean startedByUser) {
		this.startedByUser = startedByUser;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	public void setPlayMode(int playMode) {
		this.playMode = playMode;
	}

	public void setPlaybackOption(PlayMode option) {
		this.playbackOption = option;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public PlaylistMode getPlayOrder() {
		return (playlist != null) ? playlist.getPlayOrder() : PlaylistMode.SEQUENTIAL;
	}
}
