/*
 * Shows a podcast's tracks as a list and lets the user play, stream, download, delete, rewind and
 * share each track, and view its details. The playlist comes from one of two places. It is built
 * directly from resource arrays, or, when expandable, it is loaded or expanded by the
 * Podcast13942_PlaylistManager service, and PlaylistManagerReceiver installs the result. onStart
 * binds AudioService and AudioCacheService and registers four broadcast receivers, and onStop
 * releases all of them. The inner connection and receiver classes write straight into shared
 * fields such as playlist, audioService and audioCacheService, which the menus and list rows then
 * read. Track details use two managed dialogs: id 3 shows progress while a loader task runs, and
 * id 2 shows the fields that loader filled in.
 */
package com.bridarix.maha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Also serves as the click listener for the transport and indicator views; onClick dispatches on
 * view id to play, pause, stop, previous, next and the repeat indicator.
 */
public class Podcast13942 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Static, so every instance shares it; when false, onCreateContextMenu offers neither the
	 * download nor the download-and-play entry.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Supplies the "list" setting that onCreate passes to ThemeHelper.setupActionBar.
	 */
	private static SettingsHelper settingsHelper = new SettingsHelper();
	
	/**
	 * -1 means not yet resolved; onCreate replaces it with the id from ThemeHelper, and the share
	 * text and action bar theme use it afterwards.
	 */
	int themeId = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayMode defaultPlayMode = PlayMode.STREAM;
	/**
	 * One toast is created lazily and reused by setRepeatMode, so repeated taps on the repeat
	 * indicator replace its text instead of queuing several toasts.
	 */
	private Toast toast = null;
	
	/**
	 * True once onServiceConnected has run; together with serviceBinding it keeps bindService from
	 * being called twice for the same connection.
	 */
	boolean serviceBound = false;
	/**
	 * True from the bindService call until the connection arrives; onStop unbinds when either flag
	 * is set, so a binding still in flight is released too.
	 */
	private boolean serviceBinding = false;
	
	/**
	 * These three flags gate context groups 1 to 3 in onContextItemSelected; with a flag false,
	 * the matching selection is accepted but does nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Controls both the Share entry in the context menu and the handling of group 4.
	 */
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action item instead of attaching a
	 * ShareActionProvider.
	 */
	private boolean shareMenuEnabled = false;
	
	boolean autoPlayPending = false;
	
	/**
	 * Created with the activity on the UI thread; onPrepareDialog uses it to post error reports so
	 * they run after dialog preparation has returned.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
	
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);

	/**
	 * Started in onStart and stopped in onStop, so the runnable only ticks while the activity is
	 * visible.
	 */
	private ProgressTimer progressTimer = new ProgressTimer(new ProgressRunnable(this));
	
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configRetained;
	/**
	 * Holds the list's scroll state between onRestoreInstanceState and the next onResume, which
	 * applies it once and then drops it.
	 */
	private Parcelable listState;
	/**
	 * Records a request to show the refresh spinner made before refreshMenuItem existed;
	 * onCreateOptionsMenu honours it once the item is found.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Null until the options menu is built, and also null when the refresh item has been removed.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Added to every list position to get a playlist index; with offset 0, list position 3 is
	 * playlist index 3.
	 */
	private int listOffset;
	
	private ImageView backgroundImage;
	
	/**
	 * The last text passed to showTrackTitle; it is saved with the instance state and shown again
	 * in onCreate.
	 */
	private String statusText;
	
	/**
	 * When set, refreshList starts track 0 once a playlist and the audio service are both present,
	 * then clears the flag.
	 */
	boolean playFirstTrackPending;
	
	private TextView trackTitleView;
	/**
	 * True while the track-info dialog (id 2) is meant to be showing; it decides whether
	 * onPrepareDialog fills that dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose details the progress dialog (id 3) is loading; it is saved across rotation so
	 * the load can be started again.
	 */
	AudioItem pendingInfoItem;
	private View trackInfoView;
	TextView currentTimeView;
	/**
	 * Only updated by AudioServiceReceiver when not null; onStop clears it.
	 */
	SeekBar seekBar;
	
	AudioService audioService;
	AudioCacheService audioCacheService;
	boolean audioCacheBound;
	private boolean audioCacheBinding;
	/**
	 * Kept so onStop can cancel a running cache load.
	 */
	LoadCacheTask loadCacheTask;
	/**
	 * The running info loader; kept so onDestroy can cancel it.
	 */
	TrackInfoLoader infoLoadTask;

	CacheStore listDataObserver;
	Playlist playlist;

	/**
	 * These hold the fetched track details; they are written to and read from the instance state
	 * and shown by onPrepareDialog for dialog 2.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Each receiver field is null while unregistered; onStart registers only null ones and onStop
	 * unregisters and nulls them, so the two calls stay paired.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	Runnable updateRunnable = new UpdateRunnable(this);

	/**
	 * Builds the views, restores saved state, then chooses how to get the playlist: build it at
	 * once from resources, ask the playlist manager to load a saved copy, or wait for a load or
	 * expansion already under way.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// True when the restored state shows the info dialog open or an info load pending; it
		// forces the saved playlist to be loaded regardless of age.
		boolean currentlyGettingInfo;
		
		super.onCreate(savedInstanceState);
        // Must come before every findViewById and getListView call below, which look inside this
        // layout.
        setContentView(R.layout.audio_list);

		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, settingsHelper.getSetting(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}
        
        ListView listView = getListView();
        // Long presses on list rows now call onCreateContextMenu.
        registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.setImage(backgroundImage, getResources(), R.drawable.podcast13942_background_image);
		}
		
		// Set the frosting to layer over the background image
		View frosting = findViewById(R.id.background_frosting);
		// The colour is ARGB with alpha 0x7f, about half transparent, so the background image
		// shows through the gray layer.
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}
		
		// Keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			currentlyGettingInfo = pendingInfoItem != null || showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// 0 is used when no scroll offset was saved, which happens when the dialog was not
			// showing.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// showTrackTitle also puts the text back into statusText and the title view.
			if (statusText != null) {
				showTrackTitle(statusText);
			}

			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			currentlyGettingInfo = false;
		}

		// A recreated activity never inherits a pending autoplay of the first track.
		playFirstTrackPending = false;

		// When the manager is idle, this activity decides for itself whether the playlist is
		// expandable; when it is busy, the result will arrive later as a broadcast.
		if (!Podcast13942_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast13942_track_types,
					R.array.Podcast13942_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// A day is passed as the maximum age of the saved playlist file.
				// While the track info dialog is showing or pending, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !currentlyGettingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A non-expandable playlist is built here synchronously from the resource arrays,
				// so the list can be filled straight away.
				playlist = new PlaylistBuilder(this)
				.setId("Podcast13942/podcast_playlist_494267_495624_13942")
				.setTracks(this,
						R.array.Podcast13942_track_files,
						R.array.Podcast13942_track_titles,
						R.array.Podcast13942_track_descriptions,
						R.array.Podcast13942_track_types)
						.setSource(PlaylistSource.MANUAL)
						.setPlayOrder(getPlayOrder())
						.setRepeatMode(RepeatMode.OFF)
						.setDetailActivity("com.bridarix.maha.Podcast13942_Episode")
						.build();
				
				refreshList(listView);
			}
		} else {
			// After a rotation these flags were already restored from the bundle, so they are only
			// computed on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast13942_track_types,
						R.array.Podcast13942_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// Shows the spinner now, or flags it for onCreateOptionsMenu if the refresh item does
			// not exist yet.
			if (Podcast13942_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Volume buttons control the media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks.setupContentLayout(this, (LinearLayout) findViewById(R.id.contentLayout));

		ScreenHelper.applySettings(this);
		
		// Save the rotation that we had when we started the activity
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// getDefaultDisplay can give null, in which case the rotation stays at -1.
		Display disp = wm.getDefaultDisplay();
		if (disp != null) {
			displayRotation = disp.getRotation();
		}
	}

	/**
	 * Builds per-track entries. Each entry's item id is the list position and its group id names
	 * the action, which onContextItemSelected later decodes. An index outside the playlist gives a
	 * menu with no title and no entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because the ListView registered in onCreate is the only view with a
		// context menu.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		AudioItem audioItem;
		CacheStatus cacheStatus;
		String trackUri;
		
		int itemIndex = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			audioItem = playlist.getItem(itemIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Without a bound cache service, no download, stream, playback or delete entries are
			// offered; only Share and Track info can appear.
			if (audioCacheService != null) {
				// If the file can be downloaded and it isn't cached, present download options
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile()
						&& !audioCacheService.isCached(audioItem.getUri())) {
					// Reached only for remote, downloadable items that are not yet cached; cached,
					// local or non-downloadable items go to the else branch, which offers Play and
					// Delete instead.
					if (downloadEnabled) {
						cacheStatus = audioCacheService.getStatus(audioItem.getUri());
						// For example, a QUEUED track shows neither download entry, while an idle,
						// uncached track shows both.
						if (cacheStatus != CacheStatus.QUEUED
								&& cacheStatus != CacheStatus.DOWNLOADING
								&& cacheStatus != CacheStatus.DOWNLOADED
								&& cacheStatus != CacheStatus.PLAYING) {
							// Download-and-play is also hidden while the track is streaming; plain
							// Download is still offered then.
							if (audioCacheService.getStatus(audioItem.getUri()) != CacheStatus.STREAMING) {
								menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, info.position, 0, R.string.audio_context_menu_download);
						}
					}

					trackUri = audioItem.getUri();
					// Cancel appears only while the status is exactly DOWNLOADING, not while
					// QUEUED.
					boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(trackUri) == CacheStatus.DOWNLOADING;
					if (isDownloading) {
						menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
					}

					// Stream is still offered for a QUEUED track, because only STREAMING,
					// DOWNLOADING, DOWNLOADED and PLAYING hide it.
					cacheStatus = audioCacheService.getStatus(audioItem.getUri());
					if (cacheStatus != CacheStatus.STREAMING
							&& cacheStatus != CacheStatus.DOWNLOADING
							&& cacheStatus != CacheStatus.DOWNLOADED
							&& cacheStatus != CacheStatus.PLAYING) {
						menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
					}
					
					// If we're actively playing the current playlist, add Pause/Stop options
					boolean isCurrentTrack = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(itemIndex);
					// isCurrentTrack needs both checks: the service holds this same playlist, and
					// this row is the playlist's current index.
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
					}
					// Stop appears while playing or paused, and Rewind only when the service's
					// position is above zero.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						
						if (audioService != null && audioService.getPosition() > 0) {
							// If playback position is nonzero, add a Rewind option
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.getUri()) > 0) {
						// Not the current track, but it has a saved playback position: add a Rewind option
						menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// For cached or local items, the playlist's own playback state decides the
					// entries, instead of the service's isPlaying and isPaused.
					boolean isCurrentTrack = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(itemIndex);
					PlaybackState playbackState = playlist.getPlaybackState();
					
					// For example, the current track while Paused gets Play and Stop, but not
					// Pause.
					if (!isCurrentTrack || playbackState != PlaybackState.Playing) {
						// Either not currently playing this playlist, or the player state is not Playing. Add a Play option
						menu.add(15, info.position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						// Currently playing this playlist.
						if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
							// If the same track is playing, add a Pause option.
							menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
						}
						// Preparing, Playing and Paused all differ from Stopped, so any of them
						// adds Stop.
						if (playbackState != PlaybackState.Stopped) {
							// Status is not stopped, so add a Stop option
							menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						}
						
						if (audioService != null && audioService.getPosition() > 0) {
							// If playback position is nonzero, add a Rewind option
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.getUri()) > 0) {
						// Not the current track, but it has a saved playback position: add a Rewind option
						menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only when the cache service reports the file as cached.
					if (audioItem != null && audioCacheService.isCached(audioItem.getUri())) {
						menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			
			// Share and Track info need only a valid index, so they appear even when the cache
			// service is not bound.
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, info.position, 0, R.string.track_info_dialog_title);
		}
	}

	/**
	 * Makes index the playlist's current track and asks the audio service to play it from the
	 * saved position. It does nothing when audioService is not yet connected, and binds the
	 * service if no binding exists.
	 */
	final void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
		
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.setPlayerType(2);
				
				// Tell the service to start playing the selected track
				audioService.setStartedByUser(true);
				// The action and target class both come from the connected service, so the intent
				// reaches that same service.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.bridarix.maha.extra.TRACK_INDEX", index);
				if (audioCacheService != null) {
					// Only a non-negative saved position is sent; for example, a saved 90000
					// starts playback 90000 into the track.
					int seekPos = audioCacheService.getProgress(audioItem.getUri());
					if (seekPos >= 0) {
						intent.putExtra("com.bridarix.maha.extra.SEEK_TO", seekPos);
					}
				}
				startService(intent);
				// Clearing the cached view makes showTrackTitle look the view up again the next
				// time it runs.
				trackTitleView = null;
				// Binding reuses the play intent; serviceBinding is set first so bindAudioService
				// does not bind a second time meanwhile.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * gives an item and that the item is not a live stream. The first check that fails shows its
	 * own toast; if all pass, the work goes to SetRingtoneService.
	 */
	private void setRingtone(int index, final int ringtoneType) {
		AudioItem audioItem = null;
		String extStorageState = Environment.getExternalStorageState();
		boolean rightNetwork;
		
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					// A live stream has no fixed file, so it is refused with a message naming the
					// sound type.
					if (!audioItem.getType().isLiveStream()) {
						TelephonyManager tm = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
						rightNetwork = true;
						if (tm != null) {
							// A device whose phone type is NONE has no telephony radio; only the
							// phone ringtone type is refused there, while notification and alarm
							// sounds go ahead.
							if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
								rightNetwork = false;
							}
						}
						// If we have the right network, or the user isn't
						// trying to make the content the default ringtone,
						// continue.
						if (rightNetwork || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							// The service receives the item, the playlist folder and the type; its
							// result arrives as a broadcast to SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.bridarix.maha.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.bridarix.maha.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.bridarix.maha.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings; any other value throws
	 * IllegalArgumentException, so callers must pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String result;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Turns a context entry back into an action: the group id picks the action and the item id,
	 * plus listOffset, gives the playlist index. Every known group returns true even when its
	 * action was skipped; unknown groups fall through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		Intent intent = null;
		boolean result = false;
		AudioItem audioItem;
		final Intent cacheIntent;
		boolean needsRefresh;
		
		int itemId = item.getItemId();
		
		// -1 is passed to the superclass unchanged, without adding the offset.
		if (itemId != -1) {
			itemId += listOffset;

			switch (item.getGroupId()) {
			case 15: // Play
				playTrack(itemId);
				result = true;
				break;
				
			case 16: // Pause
				// Pause and Stop act only when the chosen row is the track the service is on; for
				// other rows the selection is consumed silently.
				if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
					audioService.setPlayerType(2);
					audioService.setStartedByUser(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
				
			case 17: // Stop
				if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
					audioService.setPlayerType(2);
					audioService.setStartedByUser(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
				
			case 18: // Rewind
				// Rewinding the current track seeks the service to 0 and clears its saved
				// progress; any other track only has its saved progress cleared, which needs the
				// cache service.
				if (audioService != null && playlist != null) {
					needsRefresh = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.setPlayerType(2);
						audioService.setStartedByUser(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
						}
						needsRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
						needsRefresh = true;
					}
					// The rows are redrawn so their progress display drops to zero.
					if (needsRefresh) {
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				result = true;
				break;
				
			case 1: // Set as ringtone
				if (ringtoneAllowed) {
					setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				}
				result = true;
				break;
				
			case 2: // Set as notification sound
				if (notificationAllowed) {
					setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				result = true;
				break;
				
			case 3: // Set as alarm sound
				if (alarmAllowed) {
					setRingtone(itemId, RingtoneManager.TYPE_ALARM);
				}
				result = true;
				break;
				
			// Without an item or a playlist, a toast is shown and intent stays null, so no chooser
			// starts.
			case 4: // Share
				if (shareEnabled) {
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						String messageBody;
						if (audioItem != null) {
							messageBody = describeTrack(audioItem);
							if (messageBody.length() == 0) {
								messageBody = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, messageBody);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);
					}
				}
				result = true;
				break;
				
			// Uses the bound cache service when available; otherwise the DOWNLOAD action is sent
			// as a started service, so a download still works before binding completes.
			case 12: // Download
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
						// The third argument differs from the one in case 11 the same way the
						// AUTOPLAY extra does in the fallback intent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							cacheIntent = new Intent("com.bridarix.maha.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.bridarix.maha.extra.FROM_URI", audioItem.getUri());
							cacheIntent.putExtra("com.bridarix.maha.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				result = true;
				break;
				
			// When the download finishes, the cache broadcast carries the AUTOPLAY flag, and
			// AudioCacheServiceReceiver then starts playback.
			case 11: // Download and play
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							cacheIntent = new Intent("com.bridarix.maha.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.bridarix.maha.extra.FROM_URI", audioItem.getUri());
							cacheIntent.putExtra("com.bridarix.maha.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
					}
				}
				result = true;
				break;
				
			case 13: // Cancel download
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				result = true;
				break;
				
			// Streaming goes through playTrack exactly like Play.
			case 14: // Stream
				playTrack(itemId);
				result = true;
				break;
				
			case 6: // Track info
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						// The item is stored before showDialog so that onPrepareDialog for dialog
						// 3 can start the matching loader.
						pendingInfoItem = audioItem;
						showDialog(3);
					}
				}
				result = true;
				break;
				
			// Like Download, this falls back to a started-service intent when the cache service is
			// not bound.
			case 19: // Delete downloaded file
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.getUri());
						} else {
							cacheIntent = new Intent("com.bridarix.maha.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.bridarix.maha.extra.FROM_URI", audioItem.getUri());
							startService(cacheIntent);
						}
					}
				}
				result = true;
				break;
			}
		}
		if (!result) {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		// Dialog 3 is an indeterminate spinner; its cancel listener is tied to this activity.
		case 3: // Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));
			break;
		case 2: // Track info
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field because onPrepareDialog fills and onSaveInstanceState reads this
			// same view; a managed dialog is created once and then only prepared again.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
				.setOnCancelListener(new TrackInfoCancelListener(this))
				.create();
			break;
		// Dialog 0 is built entirely by DialogFactory.
		case 0:
			dialog = DialogFactory.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ShareActionProvider shareProvider;
		
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// With the share menu enabled, the provider gets a fresh share intent each time the menu
		// is built.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		ThemeHelper.inflateCommonMenu(inflater, menu, true);
		
		// The refresh item is kept only for expandable playlists; otherwise it is removed and the
		// field is nulled, so showRefreshProgress will only set its pending flag.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now.
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		
		// Cancelling the loader and dropping the pending item stop a late result from filling in a
		// dialog for this destroyed instance.
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingInfoItem = null;

		audioService = null;
		
		// Clear backgroundImage to ensure that resources are collected ASAP.
		if (backgroundImage != null) {
			// Both the image and the background drawable are cleared before the reference is
			// dropped.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Opens the episode screen for the tapped row. The playlist is handed over through
	 * Podcast13942_PlaylistManager's static current playlist, and FLAG_ACTIVITY_CLEAR_TOP reuses
	 * an episode screen already on the back stack.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int trackIndex;
		Intent intent;
		
		// Get the click position
		trackIndex = position + listOffset;

		// With listOffset above zero, a header position could give a negative index; such clicks
		// only reach the superclass.
		if (trackIndex >= 0) {
			intent = new Intent(this, Podcast13942_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex);
			Podcast13942_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityHooks.launch(this, new LaunchRunnable(this, intent));
		}
		
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Unhandled items, and repeat items chosen while there is no playlist, are offered to
	 * ThemeHelper and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		Intent intent;
		boolean isServicePlaylist;
		int index;
		
		switch (item.getItemId()) {
			// The list position is saved first so that refreshList can restore it once the
			// expanded playlist arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				result = true;
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.shuffle_mode_on:
				break;
				
			case R.id.shuffle_mode_off:
				break;
				
			case R.id.share:
				intent = buildShareIntent();
				startActivity(intent);
				result = true;
				break;
				
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
				
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					isServicePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
					index = playlist.getCurrentIndex();
					if (isServicePlaylist && index != -1) {
						intent = new Intent(this, Podcast13942_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast13942_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
				
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				result = true;
				break;
		}
		// Short-circuits, so ThemeHelper and the superclass see only items not handled here.
		return (result || ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item));
	}

	/**
	 * The list position and playback state go to preferences on every pause, so a later
	 * refreshList can restore the scroll.
	 */
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();

		saveListPosition();
		configRetained = false;
	}

	/**
	 * For dialog 2, writes the stored track details into the dialog view. For dialog 3, starts the
	 * loader suited to the pending item; its callback later delivers the result.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: // Track info
			// Runs only when the info view exists and the dialog is meant to be showing; otherwise
			// the view keeps whatever it last held.
			if (showingTrackInfo && trackInfoView != null) {
				TextView shout;
				
				// Hide lines we aren't displaying.
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				// The title row is always visible; an empty or null title shows the placeholder
				// string instead.
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				// Artist, album, year, shoutcast and description each follow the same rule: a null
				// or empty value hides the heading, the separator line and the text together.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				shout = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shout != null) {
						shout.setText(trackInfoShoutcast);
						shout.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shout != null) {
						shout.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restoring the scroll is posted to the scroll view's queue so it runs
						// after the new text has been laid out; the saved offset is in
						// trackInfoScrollY.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new RestoreScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
			
		case 3: // Getting track info
			if (pendingInfoItem != null) {
				// Live streams get StreamInfoTask on the URI; assets get AssetInfoTask on a file
				// descriptor; all other items get UriInfoTask on the URI.
				if (pendingInfoItem.getType().isLiveStream()) {
					AudioItem item = pendingInfoItem;
					StreamInfoCallback streamCallback = new StreamInfoCallback(this, item);
					StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
					infoLoadTask = streamTask;
					streamTask.execute(item.getUri());
					
				} else {
					AudioItem item = pendingInfoItem;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					// The task is stored in infoLoadTask before it starts, so onDestroy can cancel
					// it.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoLoadTask = assetTask;
						try {
							String uri = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// Assets of a playlist with a folder live under that folder. For
							// example, folder "talks" and uri "ep1.mp3" open "talks/ep1.mp3"; a
							// null or empty folder, or no playlist yet (after a rotation it is
							// loaded again), leaves the uri unchanged.
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}

							assetTask.execute(getAssets().openFd(uri));
						} catch (IOException e) {
							// A missing asset clears both the task and the pending item, then
							// posts the error report instead of showing it during preparation.
							e.printStackTrace();
							infoLoadTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new ReportLoadErrorRunnable(this, item));
							}
						}
					} else {
						UriInfoTask uriTask = new UriInfoTask(callback);
						infoLoadTask = uriTask;
						uriTask.execute(item.getUri());
					}
				}
			} else {
				// Showing dialog 3 with no pending item, as after a restore without one, posts a
				// no-track report.
				if (handler != null) {
					handler.post(new ReportNoTrackRunnable(this));
				}
			}
			break;
		}
	}

	/**
	 * Shows "go to current track" only when the service is on this same playlist and the playlist
	 * has a current index; onOptionsItemSelected repeats the same test.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean isServicePlaylist;
		int index;
		MenuItem goToMenuItem = menu.findItem(R.id.goto_current_track);
		if (goToMenuItem != null) {
			if (playlist != null && audioService != null) {
				isServicePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
				index = playlist.getCurrentIndex();
				goToMenuItem.setVisible((isServicePlaylist && index != -1));
			} else {
				goToMenuItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are reloaded on restart. An expanded one is expanded again; a
		// saved one is loaded with a maximum age of a day.
		if (playlistExpandable) {
			// Lets the hooks run before the playlist is reloaded or expanded.
			ActivityHooks.onRestart();
			PlaylistStatus status = Podcast13942_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onRestoreInstanceState runs after onStart and before onResume, so the state is held here
		// and applied in onResume.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHooks.onResume(this);
	}

	/**
	 * Flags that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back; the string extras may be null, which onCreate
	 * handles.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Also stores the state in the field, so onResume re-applies it if the activity resumes
		// without being recreated.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		
		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; otherwise the key
		// is left out and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Pairs with onStop. It binds the audio and cache services, starts the progress timer and
	 * registers four receivers, each guarded so a second call before onStop does not bind or
	 * register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityHooks.onStart(this);
		
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		
		// Re-read on each start so changes made in the preferences screen take effect.
		defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
		
		bindAudioService();
		progressTimer.start();
		
		// The binding flag is set before bindService so another call here waits for this
		// connection.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent intent = new Intent("com.bridarix.maha.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Cache broadcasts report download progress, deletions, the cache file loading and errors.
		if (audioCacheReceiver == null) {
			IntentFilter locFilter = new IntentFilter("com.bridarix.maha.AudioCache.broadcast.DOWNLOADED");
			locFilter.addAction("com.bridarix.maha.AudioCache.broadcast.STATUS_CHANGE");
			locFilter.addAction("com.bridarix.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
			locFilter.addAction("com.bridarix.maha.AudioCache.broadcast.DELETED");
			locFilter.addAction("com.bridarix.maha.AudioCache.broadcast.LOADED");
			locFilter.addAction("com.bridarix.maha.AudioCache.broadcast.CANCELLED");
			locFilter.addAction("com.bridarix.maha.AudioCache.broadcast.ERROR");
			locFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, locFilter);
			}
		}
		// Only the state, position and error actions have handling in AudioServiceReceiver.
		if (audioServiceReceiver == null) {
			IntentFilter locFilter = new IntentFilter("com.bridarix.maha.broadcast.STATE_CHANGED");
			locFilter.addAction("com.bridarix.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			locFilter.addAction("com.bridarix.maha.broadcast.POSITION_CHANGED");
			locFilter.addAction("com.bridarix.maha.broadcast.TRACK_CHANGED");
			locFilter.addAction("com.bridarix.maha.broadcast.ERROR");
			locFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, locFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter locFilter = new IntentFilter("com.bridarix.maha.SetRingtoneService.RINGTONE_SET");
			locFilter.addAction("com.bridarix.maha.SetRingtoneService.ERROR");
			locFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, locFilter);
			}
		}
		// Playlist manager broadcasts deliver loaded or expanded playlists and errors.
		if (playlistReceiver == null) {
			IntentFilter locFilter = new IntentFilter("com.bridarix.maha.Podcast13942.PlaylistManager.broadcast.PLAYLIST_LOADED");
			locFilter.addAction("com.bridarix.maha.Podcast13942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			locFilter.addAction("com.bridarix.maha.Podcast13942.PlaylistManager.broadcast.PLAYLIST_SAVED");
			locFilter.addAction("com.bridarix.maha.Podcast13942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			locFilter.addAction("com.bridarix.maha.Podcast13942.PlaylistManager.broadcast.ERROR");
			locFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, locFilter);
			}
		}
	}

	/**
	 * Undoes onStart in this order: save an expandable playlist, cancel cache loading, unbind both
	 * services, detach the adapter from the cache service, unregister the receivers, then clear
	 * views and the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		progressTimer.stop();
		
		// The save is skipped while the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Podcast13942_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (loadCacheTask != null) {
			loadCacheTask.cancel(true);
			loadCacheTask = null;
		}
		
		// A binding still waiting for its connection is unbound too.
		if (serviceBound || serviceBinding) {
			// Both flags are cleared here because no connection callback is guaranteed to arrive
			// after unbinding.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// With no status source, the adapter stops reading the cache service that is being
		// unbound; refreshList attaches it again when the service is available.
		PlaylistRowAdapter listAdapter = (PlaylistRowAdapter) getListAdapter();
		if (listAdapter != null) {
			listAdapter.setStatusSource(null);
		}
		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		// This also clears refreshProgressPending, so a refresh still running is not shown as in
		// progress after a restart.
		hideRefreshProgress();
		ActivityHooks.onActivityStop(this);
	}

	/**
	 * Plain taps on the transport controls. Play and Stop only need audioService, while Previous
	 * and Next fall back to moving the playlist's own cursor when the service is on another
	 * playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.setPlayerType(2);
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int position;
					// With no playlist, play starts from index 0.
					if (playlist != null) {
						position = playlist.getCurrentIndex();
					} else {
						position = 0;
					}
					intent.putExtra("com.bridarix.maha.extra.TRACK_INDEX", position);
					intent.putExtra("com.bridarix.maha.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
				break;
				
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
				
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
				
			case R.id.prev:
				// When the service plays this playlist it moves the track itself; otherwise only
				// the highlighted row changes and nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
				
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceReason.MANUAL);
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle_box:
				if (getPlayOrder() == PlaylistMode.SEQUENTIAL) {
					getString(R.string.audio_shuffle_is_on);
				} else {
					getString(R.string.audio_shuffle_is_off);
				}
				break;
				
			case R.id.indicator_repeat_box:
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
				// naming each new mode; no playlist counts as OFF.
				RepeatMode mode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;

				// Based on the current repeat mode, switch to the next setting
				switch (mode) {
				case OFF: setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK: setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS: setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
		}
	}

	final PlaylistMode getPlayOrder() {
		PlaylistMode order = PlaylistMode.SEQUENTIAL;
		
		// Without an order, fall back to the playlist's, then the audio service's
		if (order == null) {
			if (playlist != null) {
				order = playlist.getPlayOrder();
			} else if (audioService != null) {
				order = audioService.getPlayOrder();
			} else {
				order = PlaylistMode.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Applies the mode to the service and to the playlist, stores its enum name in preferences and
	 * shows message if one is given. The menu paths pass null and so show no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// Set the repeat mode in the current audio service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		// Save the repeat mode in the preferences
		SharedPreferences prefs;
		// The named preferences file is shared with other activities, unlike the per-activity
		// getPreferences used for the list position.
		SharedPreferences.Editor prefs_editor;
		prefs = getSharedPreferences("com.bridarix.maha.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			prefs_editor = prefs.edit();
			if (prefs_editor != null) {
				prefs_editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the mode is stored before this method returns.
				prefs_editor.commit();
			}
		}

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
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. The manager
	 * first gets a bare playlist carrying only the id, order, repeat mode and detail activity; the
	 * result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.bridarix.maha.Podcast13942.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast13942_PlaylistManager.class);
		
		Playlist defaultPlaylist = new PlaylistBuilder(this)
		.setId("Podcast13942/podcast_playlist_494267_495624_13942")
		.setSource(PlaylistSource.MANUAL)
		.setPlayOrder(getPlayOrder())
		.setRepeatMode(RepeatMode.OFF)
		.setDetailActivity("com.bridarix.maha.Podcast13942_Episode")
		.build();
		// If the builder gives null, the user is told and the list is redrawn with the playlist it
		// already has.
		if (defaultPlaylist != null) {
			Podcast13942_PlaylistManager.setCurrentPlaylist(defaultPlaylist);
			intent.putExtra("com.bridarix.maha.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast13942_track_files);
			intent.putExtra("com.bridarix.maha.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast13942_track_titles);
			intent.putExtra("com.bridarix.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast13942_track_descriptions);
			intent.putExtra("com.bridarix.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast13942_track_types);
			intent.putExtra("com.bridarix.maha.PlaylistManager.extra.FILENAME", "Podcast13942_playlist.json");
			// The manager saves the expanded playlist itself, so the PLAYLIST_EXPANDED handler
			// does not request a save.
			intent.putExtra("com.bridarix.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			
			// The spinner stays until PlaylistManagerReceiver hides it on expansion or on an
			// expansion error.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Binds with the START action unless a binding exists or is pending; the connection then sets
	 * audioService.
	 */
	final void bindAudioService() {
		if (!serviceBound && !serviceBinding) {
			Intent intent;
			
			serviceBinding = true;
			intent = new Intent("com.bridarix.maha.audio.action.START", null,
					this, AudioService.class);
			// Uses the same player type 2 that every play request from this activity sends.
			intent.putExtra("com.bridarix.maha.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Caches the view lookup; onStop and playTrack clear the cache so the view is found again.
	 */
	private void showTrackTitle(String text) {
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Before the menu exists there is no refresh item to spin, so the request is recorded and
	 * replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	/**
	 * Clears the pending flag even without a menu item, so a stale request is not replayed later.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshProgressPending = false;
	}

	/**
	 * Builds the share text in order of preference: what an active service is playing plus its
	 * URI, then this playlist's current track, then a line naming the app. For example,
	 * now-playing "Ep 1" and URI "ep1.mp3" give the listening_to string for "Ep 1", a space, then
	 * "ep1.mp3".
	 */
	private Intent buildShareIntent() {
		String shareText = "";

		if (audioService != null && audioService.isActive()) {
			String nowPlayingText = audioService.getNowPlayingText();
			// The service's "no track" placeholder is not shared as a title.
			if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, nowPlayingText);				
			}

			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (shareText.length() > 0) {
					shareText = shareText + " ";
				}
				shareText = shareText + audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// describeTrack already wraps its text in the listening_to string.
			shareText = describeTrack(playlist.getCurrentItem());
		}
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		}

		Intent result = new Intent(android.content.Intent.ACTION_SEND);
		result.setType("text/plain");
		result.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		
		return result;
	}

	/**
	 * Compares playlist identity only; it is true even when the service is stopped on this
	 * playlist.
	 */
	final boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean isDownloaded(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
 
	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved copy
	 * younger than maxAge exists, which leads to expandPlaylist; a maxAge of 0 is passed through
	 * unchanged.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.bridarix.maha.Podcast13942.PlaylistManager.action.LOAD", null,
				this, Podcast13942_PlaylistManager.class);
		intent.putExtra("com.bridarix.maha.PlaylistManager.extra.FILENAME", "Podcast13942_playlist.json");
		intent.putExtra("com.bridarix.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist is published through the manager's static field before SAVE is sent, so the
	 * service saves this instance.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.bridarix.maha.Podcast13942.PlaylistManager.action.SAVE", null,
				this, Podcast13942_PlaylistManager.class);
		intent.putExtra("com.bridarix.maha.PlaylistManager.extra.FILENAME", "Podcast13942_playlist.json");
		Podcast13942_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Records the first visible row and its pixel top; for example, row 5 scrolled up by 20 pixels
	 * saves index 5 and top -20, which refreshList restores with setSelectionFromTop.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int listTop = (view == null) ? 0 : view.getTop();

		// Put the list position and player state into preferences, to retain on
		// resume
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Save each of the list position items
				prefsEditor.putInt("listIndex", listIndex);
				prefsEditor.putInt("listTop", listTop);
				if (playlist != null) {
					// Playback state and current track are written only when a playlist exists;
					// otherwise the previous values stay.
					prefsEditor.putString("playerState", playlist.getPlaybackState().name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				prefsEditor.commit();
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise points it at the current playlist, restores
	 * the saved scroll position, then runs any pending autoplay of the first track; a null list
	 * view skips all of it.
	 */
	private void refreshList(ListView listView) {
		if (listView != null) {
			PlaylistRowAdapter adapter;
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistRowAdapter(this, playlist, audioCacheService));
			} else {
				// The status source is attached only while the cache service is bound; onStop
				// detaches it.
				adapter = (PlaylistRowAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setStatusSource(audioCacheService);
					}
				}
			}

			// Restore the saved list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// Missing keys default to index 0 and top 0, the top of the list.
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			if (playFirstTrackPending && playlist != null && audioService != null) {
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Track 0 starts when the service is stopped, or paused on another playlist; a
				// pause on this same playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
					playTrack(0);
				}
				playFirstTrackPending = false;
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the track it is playing
	private void syncAudioServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist neither matches the activity's playlist nor is the same as the
		// new one, the service is left alone. Otherwise the new playlist's current index is moved
		// to the service's playing item and it takes over the service's playback state.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Get the ID of the item we had play in the old playlist
					int playingIndex = oldPlaylist.getCurrentIndex();
					// The old current index is trusted only when it still holds the item the
					// service is playing; otherwise the item is searched for in the new playlist,
					// first as an item and then by URI.
					if (playingIndex == -1 || !AudioItem.sameItem(oldPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							// First try to find the item itself
							playingIndex = newPlaylist.indexOfItem(playingItem);
							
							// If that didn't work, try its URI
							if (playingIndex == -1) {
								// For example, the playing episode at old index 4 that sits at
								// index 6 in the new list becomes current index 6.
								playingIndex = newPlaylist.indexOfUri(playingItem.getUri());
							}
						} else {
							playingIndex = -1;
						}
					}
					
					// Select the track we had playing in the old playlist
					if (newPlaylist.isValidIndex(playingIndex)) {
						// A -1 left by a failed search is not a valid index, so the new playlist
						// keeps its own current index.
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}
				// Copied whenever the service had a playlist, even when no index was moved.
				newPlaylist.setPlaybackState(audioService.getPlaybackState());
			}

			// Connect the new playlist to the AudioService
			audioService.setPlaylist(newPlaylist);
			// Uses the same player type 2 as the other playlist hand-overs here.
			audioService.setPlayerType(2);
		}
	}

	/**
	 * Builds "title (album, artist, date) uri" and wraps it in the listening_to string. Empty
	 * parts and their commas are left out, and the parentheses only appear when at least one part
	 * exists. For example, title "Ep 1", artist "Host", no album or year and URI "ep1.mp3" give
	 * "Ep 1 (Host) ep1.mp3". With no title only the URI is used, and a null item gives the string
	 * wrapped around "".
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				boolean hasAlbum, hasArtist, hasYear;
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				hasAlbum = (album != null && album.length() > 0);
				hasArtist = (artist != null && artist.length() > 0);
				hasYear = (year != null && year.length() > 0);

				description = title;
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";

					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							// The year text is parsed by DateParser and shown as an abbreviated
							// date, not as the raw string.
							description += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						description += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
					}
					description += ")";
				}

				// Always true here, since a non-empty title was put in first.
				if (description.length() > 0) {
					description += " ";
				}
				description += item.getUri();
			} else {
				// An empty or null URI leaves the description empty.
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					description = item.getUri();
				}
			}
		}
		description = getString(R.string.listening_to, description);
		return description;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		// The hooks run before the superclass finishes the activity.
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Holds the binding to the audio service and brings the list in step once it is there.
	 */
	public class AudioServiceConnection implements ServiceConnection {
		/**
		 * The activity whose fields the callbacks update.
		 */
		final Podcast13942 activity;
		
		public AudioServiceConnection(Podcast13942 activity) {
			this.activity = activity;
		}
		
		/**
		 * Stores the bound service and marks the binding done. If a playlist is ready, it also
		 * redraws the list, which attaches the service and runs any pending autoplay.
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			activity.audioService = (AudioService) ((ServiceBinder) service).getService();
			activity.serviceBound = true;
			activity.serviceBinding = false;
			if (activity.playlist != null) {
				activity.refreshList(activity.getListView());
			}
		}
		
		/**
		 * Both flags are cleared so that bindAudioService may bind again.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.serviceBound = false;
			activity.serviceBinding = false;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast13942 activity;
		
		public AudioServiceReceiver(Podcast13942 activity) {
			super();
			this.activity = activity;
		}
		
		/**
		 * Acts on audio broadcasts only while the service is on this activity's playlist.
		 * STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time, and ERROR
		 * shows the message as the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String error;
			BaseAdapter listAdapter;

			String action = intent.getAction();
			boolean isCurrentPlaylist = activity.isPlayingCurrentPlaylist(); 
			
			if (isCurrentPlaylist) {
				if ("com.bridarix.maha.broadcast.STATE_CHANGED".equals(action)) {
					listAdapter = (BaseAdapter) activity.getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if ("com.bridarix.maha.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates are dropped while the seek bar is null, for example after
					// onStop.
					if (activity.seekBar != null) {
						int position = intent.getIntExtra("com.bridarix.maha.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						if (activity.currentTimeView == null) {
							activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
						}
						if (activity.currentTimeView != null) {
							activity.currentTimeView.setText(TimeFormat.formatMillis(position));
						}
					}
				} else if ("com.bridarix.maha.broadcast.ERROR".equals(action)) {
					// A null message leaves the title unchanged.
					error = intent.getStringExtra("com.bridarix.maha.extra.ERROR_MESSAGE");
					if (error != null) {
						activity.showTrackTitle(error);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast13942 activity;
		
		public AudioCacheServiceReceiver(Podcast13942 activity) {
			super();
			this.activity = activity;
		}
		
		/**
		 * Redraws rows on status changes and starts playback of a finished download that asked for
		 * autoplay. It reports deletions of this playlist's tracks, starts LoadCacheTask when this
		 * podcast's cache file loads, and shows cache errors as toasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String error;
			int index;
			BaseAdapter listAdapter;
			
			if ("com.bridarix.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				listAdapter = (BaseAdapter) activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.bridarix.maha.AudioCache.broadcast.DOWNLOADED".equals(action)
			|| "com.bridarix.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// The URI must be found in the current playlist; downloads for other playlists are
				// ignored.
				final String uri = intent.getStringExtra("com.bridarix.maha.extra.FROM_URI");	
				if (uri != null && uri.length() > 0) {
					index = -1;
					if (activity.playlist != null) {
						index = activity.playlist.indexOfUri(uri);
					}
					if (index != -1) {
						if (intent.getBooleanExtra("com.bridarix.maha.extra.AUTOPLAY", false) == true) {
							// Start playing the downloaded track
							if (activity.audioService != null) {
								activity.audioService.setPlaylist(activity.playlist);
								activity.audioService.setPlayerType(2);
								activity.audioService.setStartedByUser(true);
							}
							// The play request is sent as a started service even when audioService
							// is not connected yet; bindAudioService then connects it.
							Intent playIntent = new Intent("com.bridarix.maha.audio.action.PLAY", null,
									this.activity, AudioService.class);
							playIntent.putExtra("com.bridarix.maha.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.bridarix.maha.extra.PLAYER_TYPE", 2);
							activity.startService(playIntent);
							activity.bindAudioService();
						}
					}
				}
			} else if ("com.bridarix.maha.AudioCache.broadcast.DELETED".equals(action)) {
				// The toast appears only for URIs in this playlist.
				String fromUri = intent.getStringExtra("com.bridarix.maha.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && activity.playlist != null
						&& activity.playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(this.activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.bridarix.maha.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the cache file named for this podcast triggers the load; loads of other
				// files are ignored.
				String cacheName = intent.getStringExtra("com.bridarix.maha.extra.FILENAME");
				String cacheFileName = "Podcast13942_cache.dat";
				if (cacheName != null && cacheName.equals(cacheFileName)) {
					// Kept in the activity so onStop can cancel it.
					activity.loadCacheTask = new LoadCacheTask(this.activity);
					if (activity.loadCacheTask != null) {
						activity.loadCacheTask.execute();
					}
					listAdapter = (BaseAdapter) activity.getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			} else if ("com.bridarix.maha.AudioCache.broadcast.ERROR".equals(action)) {
				// Null or empty messages are ignored.
				error = intent.getStringExtra("com.bridarix.maha.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0) {
					Toast.makeText(this.activity, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		final Podcast13942 activity;
		
		public SetRingtoneReceiver(Podcast13942 activity) {
			super();
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if ("com.bridarix.maha.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				// Do nothing
			} else if ("com.bridarix.maha.SetRingtoneService.ERROR".equals(intentAction)) {
				// Do nothing
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		final Podcast13942 activity;
		
		public PlaylistManagerReceiver(Podcast13942 activity) {
			super();
			this.activity = activity;
		}
		
		/**
		 * Installs playlists delivered by the manager. LOADED and EXPANDED both replace the
		 * activity's playlist, reset its repeat mode to OFF and its play order, sync it with the
		 * audio service and redraw the list. NOT_LOADED starts an expansion instead, and an
		 * expansion error hides the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean syncAudio;
			String statusName;
			PlaylistStatus status;
			RepeatMode repeatMode;
			PlaylistMode playMode;
			
			Playlist newPlaylist;
			
			if ("com.bridarix.maha.Podcast13942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {			
				// Computed before the playlist is replaced, so it compares the service's playlist
				// with the old one: true when the service had none or had this activity's previous
				// playlist.
				syncAudio = ((this.activity.audioService != null) ? (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSameAs(this.activity.playlist)) : false);

				repeatMode = RepeatMode.OFF;
				playMode = activity.getPlayOrder();

				// The loaded playlist is passed through the manager's static field, not the
				// intent.
				newPlaylist = Podcast13942_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;

					// Sync the playlist with the activity's repeat/shuffle preferences
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playMode);
					
					activity.syncAudioServicePlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
					// Saves the freshly loaded playlist back through the manager.
					activity.savePlaylist();
					
					// syncAudioServicePlaylist may have returned early, so the service also gets
					// the new playlist here when it was idle or held the previous one.
					if (syncAudio) {
						// Hand the new playlist to the audio service
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.setPlayerType(2);
					}
					// Makes the menu be prepared again, so "go to current track" reflects the new
					// playlist.
					activity.invalidateOptionsMenu();
				}
			} else if ("com.bridarix.maha.Podcast13942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or expired saved copy falls back to rebuilding from the resource
				// arrays.
				activity.expandPlaylist();
			} else if ("com.bridarix.maha.Podcast13942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				syncAudio = ((this.activity.audioService != null) ? (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSameAs(this.activity.playlist)) : false);

				repeatMode = RepeatMode.OFF;
				playMode = activity.getPlayOrder();

				newPlaylist = Podcast13942_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;

					// Sync the playlist with the activity's repeat/shuffle preferences
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playMode);
					
					// No save follows here, because the expansion request already asked the
					// manager to save afterwards.
					activity.syncAudioServicePlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
					
					if (syncAudio) {
						// Hand the new playlist to the audio service
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.setPlayerType(2);
					}
					activity.invalidateOptionsMenu();
				}
				// Hidden whether or not a playlist arrived.
				activity.hideRefreshProgress();
			} else if ("com.bridarix.maha.Podcast13942.PlaylistManager.broadcast.ERROR".equals(action)) {
				statusName = intent.getStringExtra("com.bridarix.maha.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					status = PlaylistStatus.valueOf(statusName);
					// Only an expansion error changes the UI; other error statuses are ignored.
					switch (status) {
						case ERROR_EXPANDING:
							activity.hideRefreshProgress();
							break;
							
						default:
							break;
					}
				}
			}
		}
	}
}
