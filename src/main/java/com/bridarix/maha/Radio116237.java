package com.bridarix.maha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;

/**
 * Lists the radio stations and plays the one clicked as a live stream through AudioService. The
 * stations come from Radio116237_PlaylistManager, which loads the saved list or expands it from
 * the R.array.Radio116237_track_* arrays. Both services are bound from onStart (the audio
 * service once the stations are there) and unbound in onStop, and the broadcast receivers have
 * the same lifetime.
 */
public class Radio116237 extends SherlockListActivity {
	private static final String PLAYLIST_ID = "Radio116237/radio_playlist_116237";
	private static final String PLAYLIST_FILENAME = "Radio116237_playlist.json";
	/**
	 * Heading, line and text of each optional section of the track info dialog, in the order of
	 * trackInfoTexts().
	 */
	private static final int[][] TRACK_INFO_SECTIONS = {
		{ R.id.artist_heading, R.id.artist_line, R.id.artist_text },
		{ R.id.album_heading, R.id.album_line, R.id.album_text },
		{ R.id.year_heading, R.id.year_line, R.id.year_text },
		{ R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
		{ R.id.description_heading, R.id.description_line, R.id.description_text } };

	AudioService audioService;
	boolean serviceBound;
	/**
	 * Set from the bind request until onStop unbinds, so the service is bound only once.
	 */
	private boolean serviceBinding;
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;
	Playlist playlist;
	/**
	 * Set in onCreate, so the list scrolls to the service's station once, when the service is bound.
	 */
	boolean autoScrollPending;

	TextView timeCurrentView;
	SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Whether the blinking time view is hidden at the moment.
	 */
	boolean hidden;
	Runnable positionUpdater = new ProgressUpdater(this);
	private ProgressTimer blinkTimer = new ProgressTimer(new BlinkRunnable(this));

	AudioItem pendingInfoItem;
	StreamInfoTask infoTask;
	private View trackInfoView;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoUrl;

	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radio_list);

		// The title is this screen's entry in the app's section list.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			int index = Arrays.asList(getResources().getStringArray(R.array.activity_000_classes)).indexOf("Radio116237");
			ThemeHelper.setActionBarTitle(actionBar, ThemeHelper.getActivityTitle(this, index));
		}
		timeCurrentView = (TextView) findViewById(R.id.time_current);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		autoScrollPending = true;

		// While the playlist manager is already loading or expanding, no new request is sent; its
		// broadcast will deliver the stations.
		if (!Radio116237_PlaylistManager.isLoading(this)) {
			loadPlaylist();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onStart() {
		super.onStart();
		bindAudioService();
		if (!cacheServiceBound) {
			bindService(new Intent("com.bridarix.maha.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bridarix.maha.broadcast.STATE_CHANGED");
			filter.addAction("com.bridarix.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bridarix.maha.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			registerReceiver(audioServiceReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(Radio116237_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			filter.addAction(Radio116237_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(Radio116237_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(this);
			registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		blinkTimer.stop();
		seekBar.removeCallbacks(positionUpdater);
		if (serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBinding = false;
			serviceBound = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * A click on the station that is playing pauses it; any other click plays the station, and
	 * on a paused station that resumes it.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (audioService != null && playlist != null) {
			if (isServicePlayingPlaylist() && playlist.isCurrentIndex(position) && audioService.isPlaying()) {
				startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
			} else {
				playlist.setCurrentIndex(position);
				audioService.setPlaylist(playlist);
				audioService.setPlaybackOption(getPlaybackOption());
				audioService.setStartedByUser(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
				intent.putExtra("com.bridarix.maha.extra.TRACK_INDEX", position);
				startService(intent);
			}
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_options_menu, menu);
		ThemeHelper.inflateCommonMenu(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Track info is asked for the current station; items of the common menu go to ThemeHelper.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.track_info) {
			AudioItem station = (playlist != null) ? playlist.getCurrentItem() : null;
			if (station != null) {
				pendingInfoItem = station;
				showDialog(3);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			return true;
		}
		return ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Dialog 3 shows while the station's listener stats are read; dialog 2 shows the track info.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 3: // Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			return progressDialog;
		case 2: // Track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			updateTrackInfo(this);
			prepareTrackInfo(this);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Each showing of dialog 3 starts the lookup; MetadataResultHandler ends it with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 3 && pendingInfoItem != null) {
			infoTask = new StreamInfoTask(new MetadataResultHandler(this, pendingInfoItem));
			infoTask.execute(pendingInfoItem.getUri());
		}
	}

	/**
	 * Stations are live streams, so they are always streamed, never downloaded first.
	 */
	static PlayMode getPlaybackOption() {
		return PlayMode.STREAM;
	}

	/**
	 * The time view blinks once a second until refreshPlaybackUi stops it.
	 */
	static void showPausedState(Radio116237 activity) {
		activity.blinkTimer.start();
	}

	static void scrollToCurrentTrack(Radio116237 activity) {
		if (activity.playlist.getCurrentIndex() != -1) {
			activity.getListView().setSelection(activity.playlist.getCurrentIndex());
		}
	}

	static void clearAutoScroll(Radio116237 activity) {
		activity.autoScrollPending = false;
	}

	static void onCacheServiceDisconnected(Radio116237 activity) {
		activity.audioCacheService = null;
	}

	static void finishMetadataRequest(Radio116237 activity) {
		activity.infoTask = null;
		activity.pendingInfoItem = null;
	}

	/**
	 * Writes the track info fields into the dialog's view once the dialog exists; an empty title
	 * reads track_has_no_title.
	 */
	static void updateTrackInfo(Radio116237 activity) {
		if (activity.trackInfoView != null) {
			TextView title = (TextView) activity.trackInfoView.findViewById(R.id.title_text);
			title.setText((activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0)
					? activity.trackInfoTitle : activity.getString(R.string.track_has_no_title));
			String[] texts = activity.trackInfoTexts();
			for (int i = 0; i < texts.length; i++) {
				((TextView) activity.trackInfoView.findViewById(TRACK_INFO_SECTIONS[i][2])).setText(texts[i]);
			}
		}
	}

	/**
	 * While track info is showing, a section with text is shown and an empty one is hidden with
	 * its heading and line.
	 */
	static void prepareTrackInfo(Radio116237 activity) {
		if (activity.showingTrackInfo && activity.trackInfoView != null) {
			String[] texts = activity.trackInfoTexts();
			for (int i = 0; i < texts.length; i++) {
				int visibility = (texts[i] != null && texts[i].length() > 0) ? View.VISIBLE : View.GONE;
				for (int viewId : TRACK_INFO_SECTIONS[i]) {
					activity.trackInfoView.findViewById(viewId).setVisibility(visibility);
				}
			}
		}
	}

	static void setCurrentTimeText(Radio116237 activity, String text) {
		if (activity.timeCurrentView != null) {
			activity.timeCurrentView.setText(text);
		}
	}

	private String[] trackInfoTexts() {
		return new String[] { trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoUrl };
	}

	/**
	 * Brings the list's markers, the title, the time and the seek bar in step with the service,
	 * and ends the blinking of a pause; a paused service is then shown by showPausedState.
	 */
	final void refreshPlaybackUi() {
		blinkTimer.stop();
		hidden = false;
		timeCurrentView.setVisibility(View.VISIBLE);
		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (isServicePlayingPlaylist()) {
			showTrackTitle(audioService.getNowPlayingText());
			seekBar.setMax(audioService.getDuration());
			seekBar.removeCallbacks(positionUpdater);
			// The updater shows the position now and reposts itself while the station plays.
			positionUpdater.run();
		}
	}

	final boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The audio service is bound once the stations are there, so that AudioServiceConnection
	 * can match them with the service's playlist.
	 */
	final void bindAudioService() {
		if (!serviceBinding && playlist != null) {
			serviceBinding = true;
			bindService(new Intent("com.bridarix.maha.audio.action.START", null, this, AudioService.class),
					audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void showTrackTitle(String text) {
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		trackTitleView.setText(text);
	}

	private void refreshList() {
		PlaylistRowAdapter adapter = (PlaylistRowAdapter) getListAdapter();
		if (adapter == null) {
			setListAdapter(new PlaylistRowAdapter(this, playlist, null));
		} else {
			adapter.setPlaylist(playlist);
		}
	}

	/**
	 * A saved station list up to 24 hours old is used; otherwise the manager reports
	 * PLAYLIST_NOT_LOADED and the list is expanded anew.
	 */
	private void loadPlaylist() {
		Intent intent = new Intent(Radio116237_PlaylistManager.ACTION_LOAD, null, this, Radio116237_PlaylistManager.class);
		intent.putExtra(Radio116237_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(Radio116237_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Radio116237_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
		startService(intent);
	}

	/**
	 * Publishes an empty playlist through the manager and asks it to expand it from the station
	 * arrays, then save it to the file loadPlaylist reads.
	 */
	final void expandPlaylist() {
		Radio116237_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(this)
				.setId(PLAYLIST_ID)
				.setSource(PlaylistSource.MANUAL)
				.build());
		Intent intent = new Intent(Radio116237_PlaylistManager.ACTION_EXPAND, null, this, Radio116237_PlaylistManager.class);
		intent.putExtra(Radio116237_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Radio116237_track_files);
		intent.putExtra(Radio116237_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Radio116237_track_titles);
		intent.putExtra(Radio116237_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio116237_track_descriptions);
		intent.putExtra(Radio116237_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Radio116237_track_types);
		intent.putExtra(Radio116237_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(Radio116237_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		final Radio116237 activity;

		public AudioServiceReceiver(Radio116237 activity) {
			super();
			this.activity = activity;
		}

		/**
		 * Broadcasts are ignored unless the service is playing this screen's stations.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (activity.isServicePlayingPlaylist()) {
				if ("com.bridarix.maha.broadcast.STATE_CHANGED".equals(action)) {
					activity.refreshPlaybackUi();
					if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
						Radio116237.showPausedState(activity);
					}
				} else if ("com.bridarix.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					activity.showTrackTitle(activity.audioService.getNowPlayingText());
				} else if ("com.bridarix.maha.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.bridarix.maha.extra.ERROR_MESSAGE");
					if (error != null) {
						activity.showTrackTitle(error);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		final Radio116237 activity;

		public PlaylistManagerReceiver(Radio116237 activity) {
			super();
			this.activity = activity;
		}

		/**
		 * A loaded or expanded station list is shown; when none could be loaded it is expanded.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Radio116237_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
					|| Radio116237_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				Playlist newPlaylist = Radio116237_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.refreshList();
					activity.bindAudioService();
				}
			} else if (Radio116237_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				activity.expandPlaylist();
			}
		}
	}
}
