package com.bridarix.maha;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * An {@link AudioService} for the soundboard, controlled through the
 * soundboard's start actions.
 */
public class SoundboardService extends AudioService {

	/**
	 * constant for the {@link Intent#getAction()} sent to play the sounds.
	 */
	private static final String PLAY_ACTION = "com.bridarix.maha.soundboard.action.PLAY";
	/**
	 * constant for the {@link Intent#getAction()} sent to pause the sounds.
	 */
	private static final String PAUSE_ACTION = "com.bridarix.maha.soundboard.action.PAUSE";
	/**
	 * constant for the {@link Intent#getAction()} sent to stop the sounds.
	 */
	private static final String STOP_ACTION = "com.bridarix.maha.soundboard.action.STOP";
	/**
	 * constant for the {@link Intent#getAction()} sent to skip to the next
	 * sound.
	 */
	private static final String SKIP_ACTION = "com.bridarix.maha.soundboard.action.SKIP";
	/**
	 * constant for the {@link Intent#getAction()} sent to rewind the sounds.
	 */
	private static final String REWIND_ACTION = "com.bridarix.maha.soundboard.action.REWIND";
	private static final String URL_ACTION = "com.bridarix.maha.soundboard.action.URL";
	private static final String PLAY_IF_PAUSED_ACTION = "com.bridarix.maha.soundboard.action.PLAY_IF_PAUSED";
	private static final String PAUSE_IF_PLAYING_ACTION = "com.bridarix.maha.soundboard.action.PAUSE_IF_PLAYING";

	/**
	 * Restarts the current sound from the beginning if it is already
	 * playing, then plays as requested.
	 *
	 * @param intent The intent with action and extras passed to
	 *               {@link #onStartCommand(android.content.Intent, int, int)}.
	 */
	@Override
	final void play(Intent intent) {
		// Pressing play while a sound is playing restarts it from 0, but only when the player can
		// seek; otherwise play proceeds from the current position.
		if (playbackState == PlaybackState.Playing
				&& player != null
				&& player.supportsAction(MediaAction.SEEK_TO)) {
			player.seekTo(0);
		}
		super.play(intent);
	}

	@Override
	final int getNotificationId() {
		// The same constant id is returned on every call.
		return 1;
	}

	@Override
	protected final void processCode(String code) {
		// no op
	}

	/**
	 * Resume positions are not stored for the soundboard.
	 */
	@Override
	protected final void saveResumePosition(String url, long seek) {
		// no op
	}

	@Override
	final int getStartMode() {
		return START_NOT_STICKY;
	}

	@Override
	public final String getPlayAction() {
		return PLAY_ACTION;
	}

	@Override
	public final String getPauseAction() {
		return PAUSE_ACTION;
	}

	@Override
	public final String getStopAction() {
		return STOP_ACTION;
	}

	@Override
	public final String getSkipAction() {
		return SKIP_ACTION;
	}

	@Override
	public final String getRewindAction() {
		return REWIND_ACTION;
	}

	/**
	 * Do nothing.
	 */
	@Override
	protected final void onPlayStarted() {
	}

	/**
	 * Do nothing.
	 */
	@Override
	protected final void onPaused() {

	}

	/**
	 * Do nothing.
	 */
	@Override
	protected final void onStopped() {
	}

	/**
	 * Do nothing.
	 */
	@Override
	protected final void onCompleted() {

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder(this);
	}

	/**
	 * Starts playback once the {@link MediaPlayer} is prepared.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The state is set to Playing and the notification is updated before the player starts.
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTitle() + " (" + getString(
				R.string.audio_notification_playing) +")");
		startPlayer();
	}


	/**
	 * Dispatches the soundboard's start actions.
	 *
	 * @param intent  The Intent supplied to
	 *                {@link android.content.Context#startService}.
	 * @param flags   Additional data about this start request.
	 * @param startId A unique integer representing this specific request to
	 *                start.
	 * @return {@link #START_NOT_STICKY}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent and unknown actions are ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAY_ACTION.equals(action)) {
				play(intent);
			} else if (PAUSE_ACTION.equals(action)) {
				pause(true);
			} else if (SKIP_ACTION.equals(action)) {
				skip();
			} else if (STOP_ACTION.equals(action)) {
				stop();
			} else if (REWIND_ACTION.equals(action)) {
				rewind();
			} else if (URL_ACTION.equals(action)) {
				playUrl(intent);
			} else if (PLAY_IF_PAUSED_ACTION.equals(action)) {
				playIfPaused(intent);
			} else if (PAUSE_IF_PLAYING_ACTION.equals(action)) {
				pauseIfPlaying();
			}
		}
		// START_NOT_STICKY: if the system kills the service, it is not restarted until a new start
		// request arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Marks audio focus as held once it has been granted for the music
	 * stream.
	 */
	@Override
	final void requestAudioFocus() {
		// Focus is requested only when it is not already held. A denied request, or a null
		// audioFocus, leaves focusState unchanged.
		if (focusState != FocusState.Focused
				&& audioFocus != null
				&& audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
			focusState = FocusState.Focused;
		}
	}


}
