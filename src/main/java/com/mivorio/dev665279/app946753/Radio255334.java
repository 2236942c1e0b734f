/*
 * Runs a radio playlist screen: it obtains a playlist from the playlist manager service or from
 * resource arrays, shows it in a RecyclerView, and controls playback by binding to AudioService
 * and sending it play, pause, stop, previous and next intents. Three local broadcast receivers are
 * registered in onStart and removed in onStop. Playlist manager events replace the list, and audio
 * service events update the control bar. When the service connects, the activity either hands its
 * playlist to the service or adopts the service's matching one, then uses up any one-time
 * auto-play request. Context menu actions set ringtones through a permission flow whose pending
 * type and track live in fields across dialogs and results, and they also share tracks and drive
 * the download cache. Track details are fetched by background tasks behind progress dialog 3 and
 * shown in dialog 2, and their texts survive recreation through the saved instance state.
 */
package com.mivorio.dev665279.app946753;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio255334 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
	/**
	 * Shared by every instance of the activity; isParentReachable asks it with the fixed key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean enabled = true;

	/**
	 * Lowercases the activity type and appends a suffix, giving "radio_event".
	 */
	private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

	/**
	 * Set only when onToolbarSwatchReady receives a swatch other than -1, and then painted onto
	 * the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * -1 means not looked up yet; onCreate fills it from ThemeHelper, and both share paths use it
	 * for the fallback text that names the app.
	 */
	int appLabelId = -1;
	/**
	 * -1 means no request is pending. Values 1, 2 and 3 stand for ringtone, notification and alarm
	 * sound, and also serve as the storage permission request code.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist position of the track waiting for a permission grant, or -1. It is read back in
	 * onActivityResult and onRequestPermissionsResult.
	 */
	private int pendingPermissionTrack = -1;
	/**
	 * Last text put in the track title bar, including error messages. setTrackTitle keeps it even
	 * when no view is found, and it is saved in the instance state.
	 */
	private String statusText;
	/**
	 * Read from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing behind it.
	 */
	private Toast statusToast = null;
	/**
	 * Starting value until applyToolbarColors receives a color from its argument or from the
	 * toolbar theme. It tints the play, pause and stop icons and both control texts.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarAccentColor = -536870913;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog; onSaveInstanceState reads it from the live view, and
	 * onPrepareDialog scrolls back to it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * These texts feed dialog 2 through onPrepareDialog. showTrackInfo or the tag reader fills
	 * them before each showDialog(2), and they are saved and restored by key so the dialog can be
	 * rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched while progress dialog 3 is up. It is saved as
	 * "GettingTrackInfo", and a restored non-null value counts as a pending info dialog in
	 * onCreate.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running tag or stream info task. It is cancelled by onDestroy and by cancelling the
	 * progress dialog, and cleared when results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * hasNewHtml returns false for a uri equal to this value, so a live stream with that uri gets
	 * its info dialog without a stream info fetch. It is saved and restored with the instance
	 * state.
	 */
	volatile String lastBadHtml;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources.
	 * It governs the save in onStop and the status check in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only for a fresh launch that did not come from a notification. Whichever of
	 * refreshList and onServiceConnected first sees both a playlist and a service uses it up and
	 * clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configRetained;
	/**
	 * Null until the options menu exists, and stays null when the menu has no refresh action; the
	 * refresh animation methods check it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers an animation request made before the menu existed. onCreateOptionsMenu replays it,
	 * and it is saved in the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 should be on screen. The dialog's OK and cancel handlers clear it, and
	 * onPrepareDialog shows nothing while it is false.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	/**
	 * serviceBound becomes true in onServiceConnected. bindRequested prevents a second bindService
	 * while a bind is still pending. onStop resets both flags together.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Only when these flags are true do the ringtone, notification and alarm entries appear in the
	 * context menu, and onContextItemSelected checks them again before acting. Only sharing starts
	 * enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true, the share item is pinned to the action bar with an icon; otherwise it is removed
	 * from the menu.
	 */
	private boolean shareInActionBar = true;
	/**
	 * Flipped on every blinker tick so the time text alternates between visible and invisible
	 * while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the looper of the thread building the activity, which is the UI thread.
	 * Background task callbacks post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int rotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes priority over
	 * autoPlayPending and is used at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Records the pending type and track first, because the dialog callbacks and the permission
	 * result read them later. Without storage write permission it either shows a rationale dialog
	 * or asks directly, and then returns with the request still pending. With permission it maps
	 * type 1, 2 or 3 to a RingtoneManager type, sets the sound at once and clears the pending
	 * request. For example, type 2 with permission granted calls setRingtone(track,
	 * TYPE_NOTIFICATION).
	 */
	private void setRingtoneWithPermission(int ringtoneType, final int track)
	{
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = track;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Read when the button is pressed, not when the dialog was built, so it
						// sees the field as it stands then.
						int type = pendingPermissionType;

						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The ringtone type serves as the request code, so
								// onRequestPermissionsResult cases 1 to 3 know which sound to set.
								ActivityCompat.requestPermissions(Radio255334.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
								return;
							}
							default:
							{
								// The negative button shares this listener, so any button other
								// than OK abandons the pending request.
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});

				// Returns without clearing the pending fields; the dialog or the permission result
				// finishes or abandons the request.
				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);

				return;
			}
		}
		else
		{
			// A type other than 1 to 3 sets nothing and only clears the pending request below.
			switch (ringtoneType)
			{
				case 1:
				setRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;
				case 2:
				setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
				case 3:
				setRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Asks the playlist manager service to LOAD the saved JSON playlist, passing minAge as the
	 * maximum age in milliseconds. The answer comes back as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from resources.
	 */
	private void loadPlaylist(long minAge)
	{
		// Load expanded playlist from file
		Intent playlistManagerIntent = new Intent("com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.action.LOAD",
				null, this, Radio255334_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.FILENAME", "Radio255334_playlist.json");
		playlistManagerIntent.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
		startService(playlistManagerIntent);
	}

	/**
	 * Called from background task callbacks. It clears the task fields at once, then posts the
	 * dialog work to the handler so it runs on the handler's thread. There it closes the progress
	 * dialog, fills the info texts and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog, not dismiss, so the next showDialog(3) builds a new progress
					// dialog and runs onPrepareDialog again.
					removeDialog(3);

					String listenerCounts = "";
					// The comparison with StreamInfo.empty() is by identity; the empty instance
					// means no stream data, so only the item title is shown.
					if (info != null && info != StreamInfo.empty())
					{
						String lineSep = System.getProperty("line.separator");

						// With a song title the dialog title becomes the item title, two line
						// separators and the song. For example "Station" and "Tune" give
						// "Station", a blank line, then "Tune".
						trackInfoTitle = (info.getSongTitle().length() > 0) ?
								item.title + lineSep + lineSep + info.getSongTitle() :
								item.title;

						// A nonzero streamStatus selects the online text. Listener counts, peak,
						// maximum and bitrate follow, one per line.
						listenerCounts = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								lineSep +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
								getString(R.string.metadata_bitrate, info.bitrate);

					} else
						trackInfoTitle = item.title;

					trackInfoShoutcast = listenerCounts;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The fields above must be set first, because onPrepareDialog case 2 reads
					// them when this call shows the dialog.
					showDialog(2);

					hasNewHtml(item.uri);
				}
			});
	}

	private void showConfirmDialog(String confirmText, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(confirmText)
				.setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	/**
	 * Builds the share text. The title comes first, then any of album, artist and year in
	 * parentheses joined by ", ", then the uri if it can be shared, all placed into the
	 * listening_to string. For example, title "Song" with only artist "Band" and year "1999" gives
	 * "Song (Band, 1999)". An item without a title falls back to its uri, or to an empty text.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// See if there is any useful information to show

		String nowPlayingText = "";
		if (item != null && item.title != null && item.title.length() > 0)
		{
			nowPlayingText = item.title;

			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveYear = year != null && year.length() > 0;

			// Album, artist and year fill the parentheses in that order, and missing ones are
			// skipped without leaving extra commas.
			if (haveAlbum || haveArtist || haveYear)
			{
				nowPlayingText += " (";

				if (haveAlbum)
				{
					nowPlayingText += album;
					if (haveArtist)
						nowPlayingText += ", " + artist;
					if (haveYear)
						nowPlayingText += ", " + year;
				} else if (haveArtist)
				{
					nowPlayingText += artist;
					if (haveYear)
						nowPlayingText += ", " + year;
				} else if (haveYear)
					nowPlayingText += year;

				nowPlayingText += ")";
			}

			// Append the stream address

			if (item.hasShareableUri())
			{
				// The space is added only after other text, so an item whose text is empty gets no
				// leading space.
				if (nowPlayingText.length() > 0)
					nowPlayingText += " ";
				nowPlayingText += item.uri;
			}
		} else
		{
			String url = item != null ? item.uri : null;
			if (url != null && url.length() > 0)
			{
				nowPlayingText = item.uri;
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * False for a null uri and for the uri recorded in lastBadHtml, so a stream info fetch runs
	 * only for other uris.
	 */
	private boolean hasNewHtml(String htmlFile)
	{
		return htmlFile != null && !htmlFile.equals(lastBadHtml);
	}

	/**
	 * Needs a bound cache service and a non-empty uri, and then checks that a file exists at the
	 * cache's path for that uri.
	 */
	private boolean cachedFileExists(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getItemPath(uri)).exists();
	}

	/**
	 * Forces the not-playing look when the service is busy with another playlist, so this screen
	 * offers Play. Each button is looked up lazily, and play and pause are always shown as
	 * opposites.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlaybackOfPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False until the service has connected and the activity has a playlist. AudioServiceReceiver
	 * ignores every broadcast while this is false.
	 */
	private boolean isPlaybackOfPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * From API 23, changing system sounds needs the special WRITE_SETTINGS grant that
	 * Settings.System.canWrite reports. Older versions report true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		} else
			return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone. A false result hides the ringtone menu
	 * entry and blocks ringtone setting in setRingtone.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Keeps the type and track pending, then on OK opens the system screen for writing settings
	 * with request code 50. onActivityResult resumes the flow from there.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int track)
	{
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = track;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.mivorio.dev665279.app946753"));
						startActivityForResult(intent, 50);
						return;
					}
					default:
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Only the fully mounted state counts; read-only or removed storage makes setRingtone show the
	 * no-storage toast.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Null or empty text is ignored. The single toast is created on first use and then only has
	 * its text replaced.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null)
			{
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	/**
	 * Expands the refresh item's action view, which acts as the progress indicator. Before the
	 * menu exists it only sets the flag that onCreateOptionsMenu replays.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	/**
	 * Clears the replay flag even when there is no menu item, so a stale request does not start
	 * the animation later.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Hands newPlaylist to the service. If the service already holds a different playlist object,
	 * newPlaylist is passed on only when the two match, and it takes over the service's current
	 * track position first. Callers assign the field before calling, so playlist and newPlaylist
	 * are the same object here. With no service playlist it goes straight to setPlaylist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentServicePlaylist = audioService.getPlaylist();
			if (currentServicePlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!currentServicePlaylist.sameAs(playlist))
				{
					// Returns before the hand-over, so the service keeps an unrelated playlist
					// untouched.
					if (!currentServicePlaylist.matches(newPlaylist))
						return;

					// The service's index is used only when it still points at the item being
					// played. Otherwise the item is looked up in the new list, first as an item
					// and then by uri. For example, if the playing item now sits at position 2 of
					// the new list, index 2 becomes current.
					int serviceIndex = currentServicePlaylist.getCurrentIndex();
					if (serviceIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null)
						{
							serviceIndex = newPlaylist.indexOf(audioItem);
							if (serviceIndex == -1)
								serviceIndex = newPlaylist.indexOfUrl(audioItem.uri);
						} else
							serviceIndex = -1;
					}
					if (newPlaylist.isValidIndex(serviceIndex))
						newPlaylist.setCurrentIndex(serviceIndex);
				}

				// Copies the service's playback state so the list shows the same state as the
				// player.
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			// Every hand-over in this activity sets player type 3, the same value the play intents
			// carry as PLAYER_TYPE.
			audioService.playerType = 3;
		}
	}

	/**
	 * Handles the playlist manager's result broadcasts: loaded or expanded playlists replace the
	 * current one, a failed load starts an expansion, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist is replaced, so it compares the service with the
				// old list. It is also true when the service holds no playlist yet.
				boolean playlistIsPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Each loaded playlist starts with repeat off, while the shuffle mode comes from
				// the saved preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio255334_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					// Sends the loaded playlist straight back to the manager to be written out.
					savePlaylist();

					if (playlistIsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					// Restarts the blinking time when the service is paused on this playlist.
					if (audioService != null && isPlaybackOfPlaylist() &&
							audioService.getState() == AudioService.State.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}

				return;
			} else if ("com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was usable, so it is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			} else if ("com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load except there is no save; the expand request itself asked
				// the manager to save afterwards.
				boolean playlistIsPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio255334_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (playlistIsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when the manager has no current playlist, so the animation always ends
				// on this broadcast.
				stopRefreshAnimation();
				return;
			} else if ("com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// No action required here
				return;
			} else if ("com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Only ERROR_EXPANDING is acted on; other statuses are parsed and ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
					}
					return;
				}
			}
		}
	}

	/**
	 * Mirrors AudioService broadcasts in the control bar, but only while the service is playing
	 * this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaybackOfPlaylist())
				return;

			if ("com.mivorio.dev665279.app946753.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.STATE");
				intent.getIntExtra("com.mivorio.dev665279.app946753.extra.PLAYER_TYPE", 0);
				AudioService.State state = AudioService.State.valueOf(stateName);
				switch (state)
				{
					// The title, a reset position of 0:00 and the pause button appear before any
					// audio, and blinking from an earlier pause stops with the time made visible.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}

					case Stopped:
					{
						// The seek bar may have been dropped in onStop, so it is looked up again
						// before being reset.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Clears any title other than the no-track text, including an earlier
						// error message.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					case Playing:
					{
						// Playing refreshes title and time from the service, which also schedules
						// the once-a-second progress updates.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}

					// Pause keeps the last time on screen and makes it blink.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					}
				}

				// Every state change redraws all rows, whatever the state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			} else if ("com.mivorio.dev665279.app946753.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0 and is shown as text whether or not the seek
				// bar exists.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev665279.app946753.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else
				{
					int position = intent.getIntExtra("com.mivorio.dev665279.app946753.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(position));
				}
				return;
			} else if ("com.mivorio.dev665279.app946753.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Set the status and update the screen
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track". Non-empty text that arrives after playback stopped
				// keeps what the bar shows, such as an error, unless it shows "no track".
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = statusText;
				}

				setTrackTitle(nowPlayingText);
				return;
			} else if ("com.mivorio.dev665279.app946753.broadcast.TRACK_CHANGED".equals(action))
			{
				// No action required here
				return;
			} else if ("com.mivorio.dev665279.app946753.broadcast.ERROR".equals(action))
			{
				// An error text replaces the title, and a later NOW_PLAYING_TEXT_CHANGED received
				// while stopped keeps it.
				String errorMsg = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.ERROR_MESSAGE");
				if (errorMsg != null)
					setTrackTitle(errorMsg);
				return;
			}
		}
	}

	/**
	 * Registered for the ringtone service's success and error broadcasts; neither outcome changes
	 * the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev665279.app946753.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				return;
			} else if ("com.mivorio.dev665279.app946753.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Brings the cache service's records into line with the files on disk and with the player, off
	 * the UI thread, and returns whether anything changed. The activity field must be set before
	 * execute. With a bound audio service it also starts queued downloads and copies play status
	 * onto the current track; without one it only fixes the cached flags.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio255334 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean networkAvailable = NetworkState.isAvailable();
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, the empty item is used, so no track here
					// counts as current.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// Checks for cancellation on every item, so the cancel from onStop ends the
					// scan early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameTrack(currentItem);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									// A cached flag is cleared when storage is unavailable or the
									// file has gone.
									if (!(storageAvailable && activity.cachedFileExists(uri)))
									{
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									if (storageAvailable && activity.cachedFileExists(uri))
									{
										activity.audioCacheService.setItemFlag(uri, true);
									} else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued items start downloading only while the network is up, and
								// only if they are downloadable and not live streams.
								if (networkAvailable && status == CacheItem.Status.QUEUED)
								{
									if (track.isDownloadable() && !track.type.isLiveStream())
									{
										activity.audioCacheService.download(track.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThisPlaylist || !isCurrentTrack))
								{
									activity.audioCacheService.setItemState(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. Any other player state leaves
							// the record as it is.
							if (playingThisPlaylist && isCurrentTrack)
							{
								CacheItem.Status newStatus;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newStatus = CacheItem.Status.STREAMING;
									} else
									{
										newStatus = CacheItem.Status.PLAYING;
									}
								} else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newStatus = CacheItem.Status.PAUSED;
								}
								activity.audioCacheService.setItemState(uri, newStatus);
								changed = true;
							}
						}
					}
				} else
				{
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									if (storageAvailable && activity.cachedFileExists(uri))
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else
								{
									if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(uri))
									{
										activity.audioCacheService.setItemFlag(uri, true);
									} else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The boolean is boxed into the Object result that onPostExecute casts back.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// A cancelled task, or one that changed nothing, leaves the list alone.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Connection to AudioService. On connect it refreshes the control bar and restarts blinking if
	 * paused on this playlist, then syncs playlists with the service and uses up any auto-play
	 * request.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder)
		{
			// The service comes from the binder's reference and is checked for null before the
			// playlist steps below.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlaybackOfPlaylist() &&
					audioService.getState() == AudioService.State.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this activity's playlist with resume switched off.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Load the current playlist into the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumeRequested(false);
				} else if (playlist.matches(servicePlaylist))
				{
					// Update the activity's playlist to the one in the service
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setResumeRequested(false);

					// Re-display the list
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit AutoPlayTrack from the intent wins over the default of playing the
				// first track. Either request is used once, and as in refreshList only while the
				// service is stopped, or paused on another playlist.
				boolean autoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaybackOfPlaylist());
				if (autoPlayTrack >= 0)
				{
					if (autoPlay)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending)
				{
					if (autoPlay)
						playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. Once connected it points the service at its working file
	 * and asks it to load this screen's cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// The working file is set before the load request is sent.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.sendLoadRequest("Radio255334_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
		}
	};

	// Toggles the visibility of the time display while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the time text between visible and invisible. Other player states
			// stop the blinker and leave the text visible.
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Shows the service's position every 1000 ms. It posts itself again only while the service is
	 * playing, so a pause or stop ends the chain after one more run. It posts on the seek bar, or
	 * on the time view when there is no seek bar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int timeCurrent = audioService.getCurrentPosition();

					// -1 means the player has no position yet, which is shown as 0:00.
					if (timeCurrent != -1)
					{
						seekBar.setProgress(timeCurrent);
						setTimeText(TimeFormatter.format(timeCurrent));
					} else
					{
						seekBar.setProgress(timeCurrent);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				} else
				{
					int timeCurrent = audioService.getCurrentPosition();

					if (timeCurrent != -1)
					{
						setTimeText(TimeFormatter.format(timeCurrent));
					} else
						setTimeText("0:00");

					if (audioService.isPlaying())
						timeCurrentView.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Looks the time view up lazily, because onStop and onCreate leave it unresolved.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Records statusText before touching the view, so the text is kept even when the view cannot
	 * be found.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is taken from the
	 * service only when the cached title view is null, which playTrackAt and onStop force, so a
	 * title set by a broadcast is not overwritten.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlaybackOfPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int timeCurrent = audioService.getCurrentPosition();
				setTimeText(timeCurrent != -1 ?
						TimeFormatter.format(timeCurrent) : "0:00");

				if (audioService.isPlaying())
				{
					// Starts the progress chain one second from now, but only while playing.
					if (timeCurrentView != null)
						timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else
				setTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Dispatches the control bar buttons by view id. Play gives the service this playlist and
	 * starts the current index, or 0 with no playlist. Previous and next go to the service while
	 * it plays this playlist and otherwise just move the local selection and redraw.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev665279.app946753.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev665279.app946753.extra.PLAYER_TYPE",
							3);
					startService(playIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev)
			{
				if (isPlaybackOfPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next)
			{
				if (isPlaybackOfPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle)
			{
				// Reads the mode through getPlaylistMode, so the saved preference decides, and
				// flips between SEQUENTIAL and SHUFFLE.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
				// mode counts as OFF, so a tap gives ONE_TRACK.
				Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeNameId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			typeNameId = R.string.ringtone;
			break;
			case RingtoneManager.TYPE_ALARM:
			typeNameId = R.string.alarm_sound;
			break;
			case RingtoneManager.TYPE_NOTIFICATION:
			typeNameId = R.string.notification_sound;
			break;
			default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(typeNameId);
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
	 * not a live stream, and the device has a phone unless the type is not a ringtone. It then
	 * hands the item, playlist folder and type to SetRingtoneService. For example, a ringtone
	 * request on a device without telephony shows the wifi message.
	 */
	private void setRingtone(int track, int type)
	{
		int message;

		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;

				if (item != null)
				{
					String warning = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));

					if (item.type.isLiveStream())
					{
						Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
					} else if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE)
					{
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev665279.app946753.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.mivorio.dev665279.app946753.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev665279.app946753.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					} else
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					// Returns here, so only the missing-item and missing-playlist paths reach the
					// shared toast below.
					return;
				} else
				{
					message = R.string.error_could_not_get_selected_item;
				}
			} else
			{
				message = R.string.error_no_playlist;
			}

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the selection first, then takes the item from the adapter. Nothing starts unless both
	 * the item and the service exist. The play intent starts the service, and the same intent
	 * binds to it when no binding exists yet.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setResumeRequested(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev665279.app946753.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the view reference lets updatePlaybackUi take the new title from the
			// service.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else
				updatePlaybackUi();
		}
	}

	/**
	 * Each entry's item id carries the track position and its group id names the action (1
	 * ringtone, 2 notification, 3 alarm, 4 share, 6 info), which onContextItemSelected decodes.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);
			if (track != null)
			{
				contextMenu.setHeaderTitle(track.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs a phone, matching the check in setRingtone.
			if (ringtoneAllowed && hasCellularPhone())
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Negative positions, such as a row no longer in the adapter, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;
		playTrackAt(position);

		getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

	/**
	 * The position comes from the item id and the action from the group id. Recognised groups
	 * return true even if nothing could be done, and other groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int position = menuItem.getItemId();

		if (position != AdapterView.INVALID_POSITION)
		{
			switch (menuItem.getGroupId())
			{
				case 1:
				{
					// Sound setting needs two grants: WRITE_SETTINGS first, then storage write;
					// each missing grant is requested and resumed from its result callback.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
							setRingtoneWithPermission(1, position);
						else
							requestWriteSettingsPermission(1, position);
					}
					break;
				}
				case 2:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
							setRingtoneWithPermission(2, position);
						else
							requestWriteSettingsPermission(2, position);
					}
					break;
				}
				case 3:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
							setRingtoneWithPermission(3, position);
						else
							requestWriteSettingsPermission(3, position);
					}
					break;
				}
				case 4:
				{
					if (shareAllowed)
					{
						Intent sendIntent = null;
						int message;

						if (playlist != null)
						{
							AudioItem track = playlist.getItem(position);
							if (track != null)
							{
								String nowPlayingText = buildNowPlayingText(track);
								// An empty text falls back to listening to the app's display name.
								if (nowPlayingText.length() == 0)
								{
									nowPlayingText = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, appLabelId));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else
							{
								message = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							}
						} else
						{
							message = R.string.error_no_playlist;
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null)
							startActivity(sendIntent);
					}
					break;
				}
				case 6:
				{
					// Look up the track item and show it in a dialog so we can see full details

					AudioItem track = playlist != null ? playlist.getItem(position) : null;

					if (track != null)
					{
						// Stored before showDialog(3) because onPrepareDialog case 3 reads it to
						// start the fetch.
						pendingTrackInfoItem = track;
						showDialog(3);
					}
					break;
				}
				case 11:
				{
					AudioItem track = playlist != null ? playlist.getItem(position) : null;
					boolean ok = (track != null) && track.isDownloadable() && !track.type.isLiveStream();

					if (ok)
					{
						// Taken separately from the load intent's code, so the two PendingIntents
						// get different request codes and are not merged.
						int requestCode = RequestCodeGenerator.next();
						String title = track.title;

						// Start caching the track; the pending intent starts playback of it once it is downloaded

						Intent intent = new Intent("com.mivorio.dev665279.app946753.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev665279.app946753.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev665279.app946753.extra.PLAYER_TYPE", 3);
						if (playlist != null)
							intent.putExtra("com.mivorio.dev665279.app946753.extra.PLAYLIST_ID", playlist.id);
						intent.putExtra("com.mivorio.dev665279.app946753.extra.PLAYLIST_MANAGER_PREFIX", Radio255334_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							intent.putExtra("com.mivorio.dev665279.app946753.extra.TITLE", title);

						Intent loadIntent = Radio255334_PlaylistManager.createLoadIntent(this, "Radio255334_playlist.json");
						intent.putExtra("com.mivorio.dev665279.app946753.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (autoplayIntent != null)
						{
							// A bound cache service queues the download directly; otherwise a
							// DOWNLOAD intent with the autoplay extras starts the cache service.
							if (audioCacheService != null)
							{
								audioCacheService.queueDownload(track.uri, false, true, autoplayIntent);
							} else
							{
								intent = new Intent("com.mivorio.dev665279.app946753.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev665279.app946753.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev665279.app946753.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev665279.app946753.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case 12:
				{
					AudioItem track = playlist != null ? playlist.getItem(position) : null;
					boolean ok = (track != null) && track.isDownloadable() && !track.type.isLiveStream();
					// Same checks as the auto-play download, but the download runs without
					// autoplay.
					if (ok)
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(track.uri);
						} else
						{
							Intent intent = new Intent("com.mivorio.dev665279.app946753.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev665279.app946753.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev665279.app946753.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				}
				case 13:
				{
					// Cancelling needs a bound cache service; otherwise nothing happens.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem track = playlist.getItem(position);
						if (track != null)
						{
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				}
				case 14:
				case 15:
				{
					playTrackAt(position);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				}
				case 16:
				{
					if (audioService != null)
					{
						// Pause and stop act only when this row is the service's current track of
						// this playlist.
						if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setResumeRequested(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}
				case 17:
				{
					if (audioService != null)
					{
						if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setResumeRequested(false);
							Intent stopIntent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean needRefresh = false;
						// For the current track the service also drops its current track. In both
						// branches the cache value for the url is reset to 0 and the list is
						// redrawn.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setResumeRequested(false);
							audioService.clearCurrentTrack();
							if (audioCacheService != null)
							{
								String url = playlist.getUrl(position);
								audioCacheService.setItemValue(url, 0);
							}
							needRefresh = true;
						} else if (audioCacheService != null)
						{
							String url = playlist.getUrl(position);
							audioCacheService.setItemValue(url, 0);
							needRefresh = true;
						}
						if (needRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				{
					AudioItem track = playlist != null ? playlist.getItem(position) : null;

					if (track != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteFile(track.uri);
						} else
						{
							Intent intent = new Intent("com.mivorio.dev665279.app946753.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev665279.app946753.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected(menuItem);
				}
			}
		} else
		{
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
	 * scroll. It also uses up the auto-play request under the same stopped-or-paused-elsewhere
	 * rule as onServiceConnected.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this,
					this, playlist, R.layout.audio_list_row_radio255334));
		} else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the list position that was saved when the activity was backgrounded
		restoreListScroll();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending)
			{
				boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
					playTrackAt(0);

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Sets a playlist built without tracks as the manager's current playlist, then asks the
	 * manager to EXPAND it from the four resource arrays and save it. The result comes back as
	 * PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
	 */
	private void expandPlaylist()
	{
		// Expand playlist if necessary
		Intent playlistManagerIntent = new Intent("com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio255334_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio255334/radio_playlist_1";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = getClass().getName();
		Radio255334_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistManagerIntent.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.FILES_RES_ID", R.array.Radio255334_track_files);
		playlistManagerIntent.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio255334_track_titles);
		playlistManagerIntent.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio255334_track_descriptions);
		playlistManagerIntent.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio255334_track_types);
		playlistManagerIntent.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.FILENAME", "Radio255334_playlist.json");
		playlistManagerIntent.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManagerIntent);

		startRefreshAnimation();
	}

	/**
	 * The saved "PLAYLIST_MODE" preference wins. Without it the mode comes from the playlist, then
	 * the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist, which may be the same
	 * object, and commits it synchronously to the shared preferences.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the mode on the service and the playlist, then stores it under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The manager reads its static current playlist, so that is set before the SAVE intent starts
	 * the service.
	 */
	private void savePlaylist()
	{
		Intent playlistManagerIntent = new Intent("com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.action.SAVE",
				null, this, Radio255334_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.FILENAME", "Radio255334_playlist.json");
		Radio255334_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistManagerIntent);
	}

	/**
	 * Uses the activity's own preferences, not getPrefs; with nothing saved it scrolls to the top.
	 */
	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int currentPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(currentPosition);
		}
	}

	/**
	 * The first fully visible row is saved, or 0 when no row is fully visible, together with the
	 * playlist's state and current track.
	 */
	private void saveListScroll()
	{
		if (layoutManager != null)
		{
			int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (currentPosition == -1)
				currentPosition = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();

				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", currentPosition);
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.state.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * A named shared file, so the shuffle and repeat modes are read and written in the same place
	 * by every caller.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev665279.app946753.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Inflates the controls and wires the buttons, restores dialog and status fields, and reads
	 * the auto-play extras. Then, unless the manager is already loading, it either asks the
	 * manager for the saved playlist or builds one directly from resources. If the manager is busy
	 * it only restores the refresh animation state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio255334_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated layout with the id it declares.
			stub.setInflatedId(View.NO_ID);

			View musicControlsView = stub.inflate();
			if (musicControlsView == null)
				stub.setVisibility(View.GONE);
		}

		// The controls stub must be inflated first, because these buttons live in its layout.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
		{
			appLabelId = ThemeHelper.getAppLabelId(this);
		}

		boolean trackInfoPending = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			// These keys must match the ones onSaveInstanceState writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean startedFromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			startedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A restored activity or a launch from a notification must not start playback by itself.
		autoPlayPending = savedInstanceState == null && !startedFromNotification;

		if (!Radio255334_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio255334_track_types,
					R.array.Radio255334_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. The value is 0 when an info dialog
				// is showing or pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 1000L * 60L * 60L * 24L : 0);
			} else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio255334/radio_playlist_1";
				expander = expander.loadTracks(this, R.array.Radio255334_track_files,
						R.array.Radio255334_track_titles,
						R.array.Radio255334_track_descriptions,
						R.array.Radio255334_track_types);
				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else
		{
			// After recreation the restored flags are kept; a fresh start works them out from the
			// resource arrays.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio255334_track_types,
						R.array.Radio255334_track_files);
			}
			if (Radio255334_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any tag or stream info fetch and drops the item and service references before the
	 * base teardown.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Binds to the audio service unless a binding exists or is pending, and registers the three
	 * receivers, each only if onStop has cleared it. Then it refreshes the control bar, which does
	 * nothing until the service has connected.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev665279.app946753.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev665279.app946753.extra.PLAYER_TYPE", 3);

			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app946753.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev665279.app946753.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev665279.app946753.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev665279.app946753.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev665279.app946753.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app946753.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev665279.app946753.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving it, cancels the cache
	 * scan, unbinds, unregisters the receivers and drops cached views. onStart reverses each of
	 * these steps.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist unless the playlist manager is already saving it
		if (playlistExpandable && !Radio255334_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding, also of a bind still pending, resets bindRequested so the next onStart binds
		// again.
		if (serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are looked up again on next use.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Pins the share item to the action bar when shareInActionBar is set. The refresh item is kept
	 * only for expandable playlists, and a refresh animation requested earlier is started once the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareInActionBar)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The refresh item saves the scroll position and then asks the manager to expand the playlist
	 * again. Shuffle items set the mode but still report unhandled, so the base class also
	 * receives them. Repeat items report unhandled when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		String message;

		switch (item.getItemId())
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			case R.id.share:
			{
				message = "";
				// The live track's now-playing text is used unless it is the no-track text, and a
				// shareable uri is appended after a space. Without a live track the playlist's
				// current item is described instead.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, trackTitle);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (message.length() > 0)
							message += " ";
						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (message.length() == 0)
					message = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, appLabelId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;
			}
			case R.id.refresh:
			{
				saveListScroll();
				expandPlaylist();

				getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
			case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
			case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else
				handled = false;
			break;
			case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else
				handled = false;
			break;
			case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else
				handled = false;
			break;
			default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request 50 comes back from the write-settings screen. If the grant now exists the pending
	 * request goes on to the storage step; otherwise it is abandoned.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
					setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
			} else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types passed as request codes. setRingtone runs with
	 * the pending track before the pending fields are cleared on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			break;
			case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			break;
			case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			break;
			default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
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
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio255334_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause clears it.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause()
	{
		// Saving on every pause lets refreshList scroll back to the same row later.
		super.onPause();

		// store the current scroll position
		saveListScroll();

		configRetained = false;
	}

	/**
	 * Runs only for expandable playlists. If the manager reports EXPANDED, the expansion is
	 * requested again; if it reports SAVED, the saved file is reloaded if it is at most a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.reset();

			// Check whether the playlist manager expanded or saved the playlist while this activity was stopped

			PlaylistStatus status = Radio255334_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000L * 60L * 60L * 24L);
			}
		}
	}

	/**
	 * The info dialog's scroll offset is read from its live view; the texts and flags are stored
	 * under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		if (pendingTrackInfoItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
	{
		// A swatch of -1 means no color, so the controls keep their background and only the text
		// colors are refreshed.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(bodyTextColor);
	}

	/**
	 * A bodyTextColor of -1 means the color is taken from the toolbar theme, and the old text
	 * color stays if the theme attribute is missing. The accent color is worked out from the text
	 * color, and the text color tints the control icons and texts.
	 */
	private void applyToolbarColors(int bodyTextColor)
	{
		if (bodyTextColor == -1)
		{
			int toolbarThemeResource = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResource != 0)
			{
				bodyTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemeContext(this, toolbarThemeResource));
				toolbarTextColor = bodyTextColor;
			}
		} else
			toolbarTextColor = bodyTextColor;

		toolbarAccentColor = toolbarTextColor;
		int toolbarThemeResource = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResource != 0)
		{
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.createThemeContext(this, toolbarThemeResource), toolbarTextColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(toolbarTextColor);
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(toolbarTextColor);

		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null)
			stopImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Builds dialog 2, the track info view, whose OK and cancel handlers clear showingTrackInfo,
	 * and dialog 3, an indeterminate progress dialog whose cancel also cancels the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface arg0)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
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
	 * Runs on every showDialog. Case 2 copies the stored texts into the info view and hides each
	 * section whose text is empty. Case 3 starts the fetch for pendingTrackInfoItem, and the
	 * results close the progress dialog and open dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Nothing is filled while the flag is false or before the view exists.
				if (!showingTrackInfo || trackInfoView == null)
					return;

				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the saved scroll is applied after the dialog content has
							// been laid out.
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				break;
			}
			case 3:
			{
				final AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					// Live streams get stream info unless their uri is the one recorded in
					// lastBadHtml. Other items have their tags read from an asset or from their
					// uri.
					if (item.type.isLiveStream())
					{
						if (hasNewHtml(item.uri))
						{
							pendingTrackInfoItem = item;
							StreamInfoTask.Callback callback = new StreamInfoTask.Callback()
							{
								@Override
								public void onStreamInfoLoaded(StreamInfo info)
								{
									showTrackInfo(item, info);
								}
							};

							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else
						{
							showTrackInfo(item, StreamInfo.empty());
						}
					} else
					{
						pendingTrackInfoItem = item;

						TagReadTask.TagItem tagItem =
								new TagReadTask.TagItem()
								{
									@Override
									public void onTaskCompleted(final AudioItem track)
									{
										// Clears the task fields on the calling thread, then fills
										// the dialog texts through the handler, with no listener
										// data for tag results.
										trackInfoTask = null;
										pendingTrackInfoItem = null;

										if (handler != null)
											handler.post(new Runnable()
											{
												public void run()
												{
													removeDialog(3);

													trackInfoTitle = track.title;
													trackInfoAlbum = track.album;
													trackInfoArtist = track.artist;
													trackInfoYear = track.year;
													trackInfoShoutcast = "";
													trackInfoDescription = track.description;
													trackInfoScrollY = 0;
													showingTrackInfo = true;

													showDialog(2);
												}
											});
									}

									@Override
									public void onTagReadFailed(final AudioItem track, Exception e)
									{
										// A failed tag read still shows the basic item details
										// through showTrackInfo.
										trackInfoTask = null;
										pendingTrackInfoItem = null;
										if (handler != null)
											handler.post(new Runnable()
											{
												public void run()
												{
													removeDialog(3);
													showTrackInfo(track, StreamInfo.empty());
												}
											});
									}
								};

						if (item.isAsset())
						{
							AssetTagReadTask task = new AssetTagReadTask(tagItem);
							trackInfoTask = task;
							try
							{
								// Asset paths are relative to the playlist folder when there is
								// one. For example, folder "music" and uri "a.mp3" open
								// "music/a.mp3".
								String fileName = item.uri;
								String albumDir = playlist.folder;
								if (albumDir != null && !"".equals(albumDir))
									fileName = albumDir + "/" + fileName;
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e)
							{
								// If the asset cannot be opened, the basic details are shown
								// without tag data.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
									handler.post(new Runnable()
									{
										public void run()
										{
											showTrackInfo(item, StreamInfo.empty());
										}
									});
							}
						} else
						{
							UrlTagReadTask task = new UrlTagReadTask(tagItem);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else
				{
					// With no item to fetch, the progress dialog is removed on the handler's
					// thread.
					if (handler != null)
						handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(3);
							}
						});
				}

				break;
			}
		}
	}
}
