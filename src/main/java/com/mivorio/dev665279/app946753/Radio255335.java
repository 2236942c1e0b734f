/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService. Commands go to the
 * service as start-service intents, and player, ringtone-service and playlist-manager news comes
 * back as local broadcasts. onCreate either builds the playlist at once from resource arrays or
 * asks Radio255335_PlaylistManager to load or expand it, and the manager's broadcasts later swap
 * in the result. onStart binds the player and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters them. The playlist field, the audioService reference and the
 * pending-request and track-info fields are state shared across lifecycle callbacks, dialogs and
 * receivers.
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
 * Serves as the click listener for the transport buttons and as the row-click and row-context-menu
 * listener for AudioListAdapter. Every command it sends to the player carries player type 3.
 */
public class Radio255335 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio255335_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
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

	/**
	 * -1 until onCreate looks the label up through ThemeHelper. The share paths use it for their
	 * fallback text, built from the app's display name.
	 */
	int appLabelId = -1;

	private static boolean initialized = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Hold a ringtone request across the permission dialogs and the write-settings screen: the
	 * request code (1 ringtone, 2 notification sound, 3 alarm sound) and the track index. -1 means
	 * nothing is pending, and each outcome, granted, denied or cancelled, resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private LocalBroadcastManager localBroadcastManager;

	private Toast toast = null;

	/**
	 * Starting values, kept until applyToolbarTheme replaces them. The text color tints the play,
	 * pause and stop buttons and the title and time text.
	 */
	private int toolbarTextColor = -536870913;

	private int toolbarAccentColor = -536870913;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. While it is null, player commands from
	 * buttons and menus are skipped.
	 */
	private AudioService audioService;

	/**
	 * When this is null, cache actions go to AudioCacheService as start-service intents instead of
	 * direct calls.
	 */
	private AudioCacheService audioCacheService;

	private CacheSyncTask cacheSyncTask;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * serviceBound turns true in onServiceConnected. bindRequested is set before bindService so
	 * that onStart does not bind a second time while a connection is still pending. onStop clears
	 * both when it unbinds.
	 */
	private boolean serviceBound = false;

	private boolean cacheBound;

	private boolean bindRequested = false;

	/**
	 * Decide which context-menu entries are offered and acted on. The three tone flags start
	 * false, so those entries are not added unless the flags are changed.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;

	private boolean shareAllowed = true;
	private boolean shareInActionBar = true;

	private SeekBar seekBar;

	private TextView trackTitleView;

	private TextView currentTimeView;

	/**
	 * Each run of the blink runnable flips the current-time view between visible and invisible, so
	 * the time flashes while paused. stopBlinking ends the cycle and leaves the view visible.
	 */
	private boolean blinkVisible = false;

	private BlinkController blinkHandler = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Used to post dialog work from the track-info paths to the main thread so it runs after the
	 * current callback returns.
	 */
	private final Handler mainHandler = new Handler();

	private View trackInfoView;
	/**
	 * True while the info dialog (id 2) is meant to be on screen. It is saved with the instance
	 * state and cleared by the dialog's OK button or by cancelling it.
	 */
	boolean showingTrackInfo;

	/**
	 * Contents of the info dialog. They are saved and restored with the instance state so a
	 * recreated dialog can be refilled. trackInfoScrollY is the scroll offset of the dialog's
	 * scroll view.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	// The item whose info is being fetched and the running task, kept so both
	// can be dropped when the progress dialog is cancelled or the activity is destroyed.
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Read by hasNewHtml, and saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * playlistExpandable is true when the playlist goes through the manager service (load, expand,
	 * save) rather than being built in place. autoPlayOnStart is true only for a fresh launch that
	 * did not come from a notification. retainingInstance is true from
	 * onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;
	private boolean retainingInstance;

	private Playlist playlist;

	protected RecyclerView recycler;

	protected LinearLayoutManager layoutManager;

	/**
	 * refreshMenuItem is null whenever the menu has no refresh action. progressStartPending
	 * records a spinner request made before the item existed, so onCreateOptionsMenu can start it.
	 * refreshNeeded decides whether the refresh action is kept in the menu at all.
	 */
	private MenuItem refreshMenuItem;

	private boolean progressStartPending;
	private boolean refreshNeeded;

	/**
	 * Mirrors the last text passed to setTrackTitle. It is saved so the title survives recreation,
	 * and it lets error text outlive a later now-playing update while the player is stopped.
	 */
	private String statusText;

	/**
	 * Builds the share text for one item: the title with its metadata in parentheses, then the
	 * item's uri when the item marks it shareable. A null item, or one with neither title nor uri,
	 * formats the listening_to string with an empty string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		do
		{
			if (item == null) break;

			String title = item.title;
			if (title == null || title.length() <= 0)
			{
				// Without a title, the uri stands alone, with no metadata and no second copy of
				// the uri.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlayingText = item.uri;
				}
				break;
			}

			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);

			// Parts are joined with ", " in album, artist, year order. For example, title "Song",
			// artist "A" and year "1999" give "Song (A, 1999)".
			if (hasArtist || hasAlbum || hasYear)
			{
				String fullTitle = title + " (";
				// With an album, the album leads. Title "Song", album "B", artist "A" and year
				// "1999" give "Song (B, A, 1999)". With only a year, the result is "Song (1999)".
				if (hasAlbum)
				{
					fullTitle += album;

					if (hasArtist)
					{
						fullTitle += ", ";
						fullTitle += artist;
					}
					if (hasYear)
					{
						fullTitle += ", ";
						fullTitle += year;
					}
				}
				else if (hasArtist)
				{
					fullTitle += artist;
					if (hasYear)
					{
						fullTitle += ", ";
						fullTitle += year;
					}
				}
				else if (hasYear)
				{
					fullTitle += year;
				}
				fullTitle += ")";
				title = fullTitle;
			}

			// For "Song (A)" with a shareable uri, the result is "Song (A)", a space, then the
			// uri.
			if (item.hasShareableUri())
			{
				if (title.length() > 0)
				{
					title += " ";
				}
				title += item.uri;
			}
			nowPlayingText = title;

		} while (false);

		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 comes back from the system write-settings screen opened by
		// requestWriteSettingsPermission. If the permission is now granted, the saved ringtone
		// request resumes through startSetRingtone. Otherwise it is dropped.
		switch (requestCode)
		{
			case 50: // write settings
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 &&
							pendingTrackIndex != -1)
					{
						startSetRingtone(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v == null) return;

		int id = v.getId();

		// Hands this activity's playlist to the player and starts at the playlist's current index,
		// or at 0 when there is no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int startIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev665279.app946753.extra.TRACK_INDEX", startIndex);
				intent.putExtra("com.mivorio.dev665279.app946753.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the player is on this playlist, the service changes track. Otherwise only the
			// list's current index moves and the rows are redrawn, without starting playback.
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two shuffle modes. setPlaylistMode applies the new mode to both
			// playlists, saves it and shows the toast.
			Playlist.ShuffleMode mode = currentPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist counts as
			// OFF, so the first tap picks ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				}
				break;

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				}
				break;

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				}
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean itemHandled = false;

		do
		{
			// Item ids carry the track index and group ids carry the action, as added in
			// onCreateItemContextMenu. An id of -1 is never a track, so it goes to the
			// superclass.
			int index = item.getItemId();
			if (index == -1) break;

			int groupId = item.getGroupId();
			switch (groupId)
			{
				// Tone actions need write-settings permission first. If it is already granted,
				// startSetRingtone continues, which may still ask for storage permission. If not,
				// the request is saved and the user is asked to open the settings screen.
				case 1: // ringtone
				{
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							startSetRingtone(1, index);
						}
						else
						{
							requestWriteSettingsPermission(1, index);
						}
					}
					itemHandled = true;
					break;
				}

				case 2: // notification sound
				{
					if (notificationSoundAllowed)
					{
						if (canWriteSettings())
						{
							startSetRingtone(2, index);
						}
						else
						{
							requestWriteSettingsPermission(2, index);
						}
					}
					itemHandled = true;
					break;
				}

				case 3: // alarm sound
				{
					if (alarmSoundAllowed)
					{
						if (canWriteSettings())
						{
							startSetRingtone(3, index);
						}
						else
						{
							requestWriteSettingsPermission(3, index);
						}
					}
					itemHandled = true;
					break;
				}

				// Shares the selected row's text, not the player's. Error cases show a toast and
				// send no intent.
				case 4: // share
				{
					if (shareAllowed)
					{
						int errorStringId = 0;
						Intent intent = null;

						do
						{
							if (playlist == null)
							{
								errorStringId = R.string.error_no_playlist;
								break;
							}

							AudioItem audioItem = playlist.getItem(index);
							if (audioItem == null)
							{
								errorStringId = R.string.error_could_not_get_selected_item;
								break;
							}

							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, appLabelId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} while (false);

						if (errorStringId != 0) Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
						if (intent != null) startActivity(intent);
					}

					itemHandled = true;
					break;
				}

				// Builds the play intent that the cache service fires after the download finishes.
				// It carries the track index, the playlist id and the manager's action prefix. A
				// second pending intent, which reloads the saved playlist file, lets the player
				// rebuild the list when it starts. Each PendingIntent gets a fresh request code
				// from RequestCodeGenerator so that an earlier one is not reused.
				case 11: // download and play
				{
					do
					{
						if (playlist == null)
						{
							break;
						}

						// Only cacheable, non-live items can be downloaded.
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem == null ||
								!audioItem.isDownloadable() ||
								audioItem.type.isLiveStream())
						{
							break;
						}

						int cachePendingIntentRequestCode = RequestCodeGenerator.next();
						String title = audioItem.title;

						Intent cacheIntent = new Intent("com.mivorio.dev665279.app946753.audio.action.PLAY", null, this, AudioService.class);
						cacheIntent.putExtra("com.mivorio.dev665279.app946753.extra.TRACK_INDEX", index);
						cacheIntent.putExtra("com.mivorio.dev665279.app946753.extra.PLAYER_TYPE", 3);
						if (playlist != null)
						{
							cacheIntent.putExtra("com.mivorio.dev665279.app946753.extra.PLAYLIST_ID", playlist.id);
						}
						cacheIntent.putExtra("com.mivorio.dev665279.app946753.extra.PLAYLIST_MANAGER_PREFIX", Radio255335_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							cacheIntent.putExtra("com.mivorio.dev665279.app946753.extra.TITLE", title);
						}

						Intent fileIntent = Radio255335_PlaylistManager.createLoadIntent(this, "Radio255335_playlist.json");
						PendingIntent pendingFileIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), fileIntent, 0);
						cacheIntent.putExtra("com.mivorio.dev665279.app946753.extra.PLAYLIST_LOAD_INTENT", pendingFileIntent);

						PendingIntent cachePendingIntent = PendingIntent.getService(this, cachePendingIntentRequestCode, cacheIntent, 0);

						if (cachePendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}

						// A bound cache service queues the download directly. Otherwise the
						// download intent asks the service to autoplay, using the same pending
						// intent.
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(audioItem.uri, false, true, cachePendingIntent);
						}
						else
						{
							Intent serviceIntent = new Intent("com.mivorio.dev665279.app946753.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev665279.app946753.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.mivorio.dev665279.app946753.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.mivorio.dev665279.app946753.extra.AUTOPLAY_INTENT", cachePendingIntent);
							startService(serviceIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} while (false);

					itemHandled = true;
					break;
				}

				// Same checks as download-and-play, but the file is only cached: AUTOPLAY is false
				// and no play intent is attached.
				case 12: // download
				{
					do
					{
						if (playlist == null)
						{
							break;
						}

						AudioItem audioItem = playlist.getItem(index);
						if (audioItem == null ||
								!audioItem.isDownloadable() ||
								audioItem.type.isLiveStream())
						{
							break;
						}

						if (audioCacheService == null)
						{
							Intent serviceIntent = new Intent("com.mivorio.dev665279.app946753.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev665279.app946753.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.mivorio.dev665279.app946753.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
						else
						{
							audioCacheService.download(audioItem.uri);
						}
					} while (false);

					itemHandled = true;
					break;
				}

				// Cancelling goes only through a bound cache service. When it is not bound, this
				// action does nothing.
				case 13: // cancel download
				{
					do
					{
						if (playlist == null)
						{
							break;
						}

						if (audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem == null) break;
							audioCacheService.cancelDownload(audioItem.uri);
						}

					} while (false);

					itemHandled = true;
					break;
				}

				// Both group ids start the selected track.
				case 14: // play track
				case 15:
				{
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					itemHandled = true;
					break;
				}

				// Pause and stop act only when the selected row is the current track of this same
				// playlist in the player. Resume is switched off so that the pause or stop holds.
				case 16: // pause
				{
					do
					{
						boolean isCurrentTrack = false;

						if (audioService == null || playlist == null)
						{
							break;
						}

						isCurrentTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (!isCurrentTrack) break;

						audioService.playerType = 3;
						audioService.setResumeRequested(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					} while (false);

					itemHandled = true;
					break;
				}

				case 17: // stop
				{
					do
					{
						boolean isCurrentTrack = false;

						if (audioService == null || playlist == null)
						{
							break;
						}

						isCurrentTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (!isCurrentTrack) break;

						audioService.playerType = 3;
						audioService.setResumeRequested(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					} while (false);

					itemHandled = true;
					break;
				}

				// Unlike pause and stop, reload does not require the current track. For other rows
				// it only resets the cache value.
				case 18: // reload
				{
					do
					{
						boolean isCurrentTrack = false;
						boolean needRefresh = false;

						if (audioService == null || playlist == null)
						{
							break;
						}

						// Reload rewinds the player only for the current track. The cached item's
						// saved value is reset to 0 in either case, and rows are repainted only when
						// the cache service took the reset.
						isCurrentTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (isCurrentTrack)
						{
							audioService.playerType = 3;
							audioService.setResumeRequested(false);
							audioService.clearCurrentTrack();
							if (audioCacheService != null)
							{
								audioCacheService.setItemValue(playlist.getUrl(index), 0);
								needRefresh = true;
							}
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.setItemValue(playlist.getUrl(index), 0);
								needRefresh = true;
							}
						}

						if (needRefresh)
						{
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					} while (false);

					itemHandled = true;
					break;
				}

				// Deletes the item's cached file, either directly through the bound cache service
				// or through a DELETE intent.
				case 19: // delete
				{
					do
					{
						if (playlist == null) break;

						AudioItem audioItem = playlist.getItem(index);
						if (audioItem == null) break;

						if (audioCacheService == null)
						{
							Intent serviceIntent = new Intent("com.mivorio.dev665279.app946753.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev665279.app946753.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
						else
						{
							audioCacheService.deleteFile(audioItem.uri);
						}
					} while (false);

					itemHandled = true;
					break;
				}

				// Stores the item and shows the progress dialog. onPrepareDialog then starts the
				// matching fetch for it.
				case 6: // track info
				{
					do
					{
						if (playlist == null)
						{
							break;
						}

						AudioItem audioItem = playlist.getItem(index);
						if (audioItem == null) break;

						pendingTrackInfoItem = audioItem;
						showDialog(3);
					} while (false);
					itemHandled = true;
					break;
				}
			}
		} while (false);

		// Unrecognised groups, and the -1 id, are passed to the superclass.
		if (!itemHandled)
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio255335_activity_title);

		// The music-controls stub is replaced by the radio_controls layout. NO_ID lets the
		// inflated root keep the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		do
		{
			if (stub == null) break;

			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		} while (false);

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appLabelId == -1)
		{
			appLabelId = ThemeHelper.getAppLabelId(this);
		}

		boolean trackInfoRequested = false;
		// Restores the info-dialog and title state that onSaveInstanceState wrote, using the same
		// keys.
		if (bundle != null)
		{
			trackInfoRequested = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;

			lastBadHtml = bundle.getString("LastBad7Html");

			// A saved pending item means the progress dialog was up, so it also counts as an info
			// request when the playlist's maximum age is chosen below.
			pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				trackInfoRequested = true;
			}

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			statusText = bundle.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressStartPending = bundle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean notificationInvoked = false;
		if (intent != null)
		{
			// AutoPlayTrack names a track to play once, when the player and playlist are both
			// ready. -1 means none.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			notificationInvoked = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = (bundle == null && !notificationInvoked);

		// When the manager is not already loading, a manager-backed playlist is loaded from its
		// saved file, accepted only if younger than 86400000 ms (24 × 60 × 60 × 1000, one day).
		// The age limit is 0 while track info is shown or requested. A resource-only playlist is
		// built here at once and listed.
		if (!Radio255335_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio255335_track_types, R.array.Radio255335_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;

				long maxAgeMillis = (!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
				loadPlaylistFromManager(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio255335/radio_playlist_2";
				Playlist.PlaylistExpander resourceExpander = expander.loadTracks(this, R.array.Radio255335_track_files, R.array.Radio255335_track_titles, R.array.Radio255335_track_descriptions, R.array.Radio255335_track_types);
				resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				resourceExpander.shuffleMode = currentPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.activityClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshList();
			}
		}
		else
		{
			// While the manager is busy, its broadcast delivers the playlist later. A fresh launch
			// still works out whether the refresh action is needed, and an expansion already in
			// progress shows the spinner.
			if (bundle == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio255335_track_types, R.array.Radio255335_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio255335_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take the text color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			// The info dialog's view is kept in trackInfoView so updateTrackInfoViews can fill it
			// and onSaveInstanceState can read its scroll offset.
			case 2: // track info
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case 3: // track info progress
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling stops the running fetch and removes dialog 3, so the next
				// showDialog(3) builds it again and onPrepareDialog starts a new fetch. Nothing is
				// cleared when no task is running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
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
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * The share action is either pinned to the action bar or removed. The refresh action stays
	 * only while refreshNeeded is set, and a spinner request that arrived before the menu existed
	 * starts here.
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
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Stops the running info task and forgets the pending item, so a recreated activity's
		// saved state does not carry a dead request.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		int id = item.getItemId();
		boolean itemHandled = true;

		switch (id)
		{
			// The repeat entries need a playlist. Without one, the item is treated as unhandled
			// and goes to the superclass.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					itemHandled = false;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					itemHandled = false;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					itemHandled = false;
				}
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = false;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			// Saves the list position first, then asks the manager to rebuild the playlist from
			// resources. The spinner runs until the EXPANDED or ERROR broadcast arrives.
			case R.id.refresh:
			{
				saveListState();

				loadPlaylistFromResources();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.share:
			{
				String shareText = "";
				// The player's title is used unless it is the no-track placeholder, and the uri is
				// added when the item asks for it. Without an active player, the list's current
				// item is used, and with neither, the app's name.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null &&
							title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					do
					{
						if (currentItem == null) break;

						if (!currentItem.hasShareableUri()) break;

						if (shareText.length() > 0) shareText += " ";

						shareText += currentItem.uri;
					} while (false);
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(currentItem);
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, appLabelId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}

			default:
				itemHandled = false;
		}

		// Handled items return true. Everything else goes to the superclass.
		return itemHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the scroll position and playlist state on every pause, so restoreListScroll can
		// return to the same row.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Fills the info dialog only while it is meant to show.
			if (showingTrackInfo) updateTrackInfoViews();
		}
		else if (id == 3)
		{
			// The fetch starts here, each time the progress dialog (id 3) is shown. A live stream
			// is queried only when its uri differs from the one kept after the last failed status.
			// Otherwise the dialog opens with an empty StreamInfo, which gives the title and
			// description only.
			AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (hasNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						StreamInfoCallback callback = new StreamInfoCallback(this, item);
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
						return;
					}

					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				pendingTrackInfoItem = item;
				FileInfoCallback callback = new FileInfoCallback(this, item);
				// Assets are opened from the playlist's folder. For example, folder "radio" and
				// uri "a.mp3" give "radio/a.mp3", and an empty or null folder uses the uri alone.
				// When opening fails, the posted runnable shows the item's own title and
				// description instead.
				if (item.isAsset())
				{
					AssetTagReadTask assetInfoTask = new AssetTagReadTask(callback);
					trackInfoTask = assetInfoTask;
					try
					{
						String uri = item.uri;
						String folder = playlist.folder;
						String assetPath = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (mainHandler != null)
						{
							mainHandler.post(new AssetOpenFailedRunnable(this, item));
						}
						return;
					}
				}

				// Any other item has its tags read from its uri in the background.
				// FileInfoCallback fills and shows the dialog with the result.
				UrlTagReadTask fileInfoTask = new UrlTagReadTask(callback);
				trackInfoTask = fileInfoTask;
				fileInfoTask.execute(new String[]{item.uri});
				return;
			}

			// With no pending item, the posted runnable closes the progress dialog and shows a
			// toast, after onPrepareDialog has returned.
			if (mainHandler != null)
			{
				mainHandler.post(new NoPendingItemRunnable(this));
			}
		}
	}

	private void updateTrackInfoViews()
	{
		do
		{
			// Each section with an empty value is hidden together with its heading and divider.
			if (trackInfoView == null) break;

			TextView textView;
			View heading;
			View line;

			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				// An empty or missing title shows the track_has_no_title text, because the title
				// section is never hidden.
				String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				textView.setText(title);
			}

			heading = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// The saved scroll offset is applied from a posted runnable, so it runs on a
					// later pass of the main loop, after the new text has been set.
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

					if (scroll != null)
					{
						scroll.post(new Runnable()
						{
							@Override
							public void run()
							{
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
					break;
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
		} while (false);
	}

	/**
	 * Called once a result or failure arrives, so that a later cancel or save finds no task in
	 * progress.
	 */
	private void clearTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * New info starts at the top of the scroll view.
	 */
	private void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 are the storage-permission requests made by startSetRingtone. For example,
		// code 2 granted gives TYPE_NOTIFICATION and sets the saved track. A denial sets nothing,
		// and other codes go to the superclass.
		int toneType = -1;

		switch (requestCode)
		{
			case 1: // ringtone
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					toneType = RingtoneManager.TYPE_RINGTONE;
				}
				break;
			}

			case 2: // notification sound
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					toneType = RingtoneManager.TYPE_NOTIFICATION;
				}
				break;
			}

			case 3: // alarm sound
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					toneType = RingtoneManager.TYPE_ALARM;
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		if (toneType != -1)
		{
			setRingtoneFromItem(pendingTrackIndex, toneType);
		}

		// Both pending values are cleared after every result, whether granted, denied or for
		// another request code.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-backed playlists are reloaded. EXPANDED triggers a fresh expansion from
		// resources, SAVED loads the file if it is under a day old, and any other status leaves
		// the list as it is.
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Radio255335_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				loadPlaylistFromResources();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFromManager(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated rather than left. onPause clears the flag
		// again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle toSave)
	{
		super.onSaveInstanceState(toSave);

		if (pendingTrackInfoItem != null)
		{
			toSave.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		toSave.putString("LastBad7Html", lastBadHtml);

		toSave.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is showing and its scroll view can
		// be found. Otherwise the key is absent and onCreate falls back to 0.
		do
		{
			if (!showingTrackInfo) break;
			if (trackInfoView == null) break;

			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView == null) break;

			trackInfoScrollY = scrollView.getScrollY();
			toSave.putInt("TrackInfoScrollY", trackInfoScrollY);
		} while (false);

		toSave.putString("TrackInfoTitle", trackInfoTitle);
		toSave.putString("TrackInfoAlbum", trackInfoAlbum);
		toSave.putString("TrackInfoArtist", trackInfoArtist);
		toSave.putString("TrackInfoYear", trackInfoYear);
		toSave.putString("TrackInfoShoutcast", trackInfoShoutcast);
		toSave.putString("TrackInfoDescription", trackInfoDescription);
		toSave.putBoolean("StartProgressWhenActionReady", progressStartPending);
		toSave.putBoolean("NeedRefreshAction", refreshNeeded);
		toSave.putBoolean("PlaylistIsExpandable", playlistExpandable);
		toSave.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The player binding is requested once per start. Because of the guard, a bind already in
		// flight is not repeated.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev665279.app946753.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev665279.app946753.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop nulls the field
		// after unregistering it, so registrations stay paired across start and stop cycles.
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
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app946753.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev665279.app946753.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app946753.Radio255335.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev665279.app946753.Radio255335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev665279.app946753.Radio255335.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev665279.app946753.Radio255335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev665279.app946753.Radio255335.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls from whatever service is already known. If the bind is still
		// pending, onServiceConnected runs the refresh again.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Saves a manager-backed playlist unless the manager is already saving one.
		if (playlistExpandable && !Radio255335_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even when only the bind request is outstanding, and resets both flags so the
		// next onStart binds again.
		if (serviceBound || bindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached view references are dropped so they are looked up again, and a title refresh runs
		// on the next update.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onItemClick(int track)
	{
		// Negative positions are ignored.
		if (track < 0) return;
		playTrack(track);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Each entry's item id is the track index and its group id is the action that
		// onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification sound, 3 alarm
		// sound, 4 share. Info is offered only when the item exists. The ringtone entry also needs
		// phone hardware.
		do
		{
			if (playlist == null) break;
			if (!playlist.isValidIndex(index)) break;

			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasCellularPhone())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundAllowed)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundAllowed)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		} while (false);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
	{
		// -1 means no swatch color, so the controls keep their background and only the text colors
		// are reapplied.
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;

			LinearLayout mediaLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (mediaLayout != null)
			{
				mediaLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarTheme(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private static String getAnalyticsEventName()
	{
		// Gives "radio_event": "Radio".toLowerCase() is "radio", and "_event" is appended.
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
	 * answer returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter starts
	 * an expansion.
	 */
	private void loadPlaylistFromManager(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev665279.app946753.Radio255335.PlaylistManager.action.LOAD", null, this, Radio255335_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.FILENAME", "Radio255335_playlist.json");
		intent.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist built from the expander's path, modes and activity name,
	 * then sends EXPAND with the four resource-array ids. SAVE_AFTER_EXPANDING asks the manager to
	 * write the result to the same file that LOAD reads.
	 */
	private void loadPlaylistFromResources()
	{
		Intent intent = new Intent("com.mivorio.dev665279.app946753.Radio255335.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio255335_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio255335/radio_playlist_2";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = currentPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = getClass().getName();

		Radio255335_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.FILES_RES_ID", R.array.Radio255335_track_files);
		intent.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio255335_track_titles);
		intent.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio255335_track_descriptions);
		intent.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio255335_track_types);
		intent.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.FILENAME", "Radio255335_playlist.json");
		intent.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter with this activity as context, click listener and
	 * context-menu listener. Later calls only swap in the current playlist.
	 */
	private void refreshList()
	{
		if (recycler == null) return;

		if (recycler.getAdapter() == null)
		{
			AudioListAdapter adapter = new AudioListAdapter(
					this, this, this,
					playlist,
					R.layout.audio_list_row_radio255335
			);
			recycler.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		// Auto-play waits until both the playlist and the player exist. Until then the flags stay
		// set, and onServiceConnected can act on them instead.
		if (playlist == null || audioService == null) return;

		boolean sameAsPlayer;
		// A requested track plays only when the player is stopped, or paused on another list. For
		// example, a player paused on this same playlist is left alone. The requested index is
		// used at most once.
		if (autoPlayTrackIndex >= 0)
		{
			sameAsPlayer = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !sameAsPlayer))
			{
				playTrack(autoPlayTrackIndex);
			}

			autoPlayTrackIndex = -1;
		}
		else
		{
			if (!autoPlayOnStart) return;
			sameAsPlayer = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !sameAsPlayer))
			{
				playTrack(0);
			}
		}

		autoPlayOnStart = false;
	}

	/**
	 * Shared, under a fixed name, for the saved shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev665279.app946753.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved PLAYLIST_MODE wins and must name a ShuffleMode constant, since valueOf throws for
	 * any other name. Without a saved mode, the order is the playlist's mode, then the player's,
	 * then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentPlaylistMode()
	{
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode playMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (playMode == null)
		{
			if (playlist != null)
			{
				playMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playMode = audioService.getShuffleMode();
			}
			else
			{
				playMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playMode;
	}

	/**
	 * Scrolls to the row that saveListState recorded, or to 0 when nothing was saved.
	 */
	private void restoreListScroll()
	{
		int index;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		do
		{
			if (prefs == null) break;

			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}

		} while (false);
	}

	private void saveListState()
	{
		if (layoutManager == null) return;

		// NO_POSITION, when no row is fully visible or the list is empty, is stored as 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
		{
			index = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		do
		{
			if (prefs == null) break;
			SharedPreferences.Editor ed = prefs.edit();
			if (ed == null) break;

			ed.putInt("listIndex", index);
			if (playlist != null)
			{
				ed.putString("playerState", playlist.state.name());
				ed.putInt("currentTrack", playlist.getCurrentIndex());
			}

			// commit writes synchronously, so the values are stored before the pause continues.
			ed.commit();
		} while (false);
	}

	private void stopBlinking()
	{
		// Does nothing when the time view was never found, which leaves the blink running.
		if (blinkHandler != null && currentTimeView != null)
		{
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkHandler != null)
		{
			blinkHandler.start();
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Defaults to true when the telephony service is unavailable. It is false only when the phone
	 * type is NONE.
	 */
	private boolean hasCellularPhone()
	{
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		do
		{
			if (telephonyManager == null) break;

			result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		} while (false);

		return result;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh item's action view shows the progress spinner. Without the item, the
	 * request stays pending for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		progressStartPending = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * Updates the controls only when the player is bound and on this playlist. The title is
	 * re-read only when the title view reference was dropped, for example by onStop or playTrack.
	 */
	private void updatePlaybackUi()
	{
		do
		{
			if (audioService == null) break;
			if (!isCurrentPlaylistPlaying()) break;

			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}

				int position = audioService.getCurrentPosition();
				// A position of -1 means none is known, and it shows as "0:00". While playing, the
				// progress runnable is scheduled to start one second later.
				String currentTimeText = (position != -1 ? TimeFormatter.format(position) : "0:00");
				setCurrentTimeText(currentTimeText);

				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		} while (false);
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playing counts only for this activity's playlist, and exactly one of play and pause is
		// visible.
		isPlaying = (isPlaying && isCurrentPlaylistPlaying());

		// Update the play button.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Update the pause button.
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hands the playlist to the manager through its static setter before starting SAVE, so the
	 * service saves this list.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev665279.app946753.Radio255335.PlaylistManager.action.SAVE", null, this, Radio255335_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.FILENAME", "Radio255335_playlist.json");
		Radio255335_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Ticks once every 1000 ms while the player is playing and stops scheduling itself once it is
	 * not. It reposts on the seek bar when there is one, otherwise on the time view. A position of
	 * -1 shows as "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null) return;

			int position;

			if (seekBar != null)
			{
				position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
				return;
			}

			position = audioService.getCurrentPosition();
			if (position != -1)
			{
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else setCurrentTimeText("0:00");

			if (audioService.isPlaying())
			{
				currentTimeView.postDelayed(progressRunnable, 1000);
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			do
			{
				// Only broadcasts about this activity's own playlist are handled.
				if (!isCurrentPlaylistPlaying()) break;

				// For every state change, the rows are redrawn after the controls are updated.
				// Preparing shows the new title and the pause button with the time at zero.
				// Stopped resets the progress and clears the title unless it is the no_track text.
				// Playing refreshes the whole panel. Paused shows the play button and starts the
				// time blinking.
				if ("com.mivorio.dev665279.app946753.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.STATE");
					intent.getIntExtra("com.mivorio.dev665279.app946753.extra.PLAYER_TYPE", 0);

					// STATE must hold an AudioService.State constant name; a missing or unknown
					// name makes valueOf throw.
					AudioService.State state = AudioService.State.valueOf(stateName);
					switch (state)
					{
						case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}

						case Stopped:
						{
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						}

						case Playing:
						{
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						}

						case Paused:
						{
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						}

						default:
							break;
					}

					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev665279.app946753.broadcast.POSITION_CHANGED".equals(action))
				{
					do
					{
						if (seekBar != null)
						{
							// SEEK_POSITION defaults to 0 when it is absent.
							int position = intent.getIntExtra("com.mivorio.dev665279.app946753.extra.SEEK_POSITION", 0);
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
							break;
						}

						int position = intent.getIntExtra("com.mivorio.dev665279.app946753.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(position));
					} while (false);
				}
				else if ("com.mivorio.dev665279.app946753.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// An empty or missing text shows the no_track string.
					String text = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					// Don't clobber error text while stopped
					else if (audioService != null
							&& audioService.getState() == AudioService.State.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						text = statusText;
					}
					setTrackTitle(text);
				}
				else if ("com.mivorio.dev665279.app946753.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev665279.app946753.broadcast.ERROR".equals(action))
				{
					// The error message becomes the title, and therefore the statusText that the
					// stopped-state rule keeps.
					String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			} while (false);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app946753.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.mivorio.dev665279.app946753.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			do
			{
				String action = intent.getAction();

				// Whether the player should take the new list is decided before the field is
				// swapped. It holds when a player is bound and either has no playlist or has one
				// matching the old list. The loaded list gets repeat OFF and the saved shuffle
				// mode, is listed and is saved straight back. A null result ends handling, and no
				// spinner is stopped.
				if ("com.mivorio.dev665279.app946753.Radio255335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
					boolean playerAndListMatched = !(audioService == null ||
							(audioService.getPlaylist() != null &&
									!audioService.getPlaylist().matches(playlist)));

					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					Playlist.ShuffleMode playMode = currentPlaylistMode();

					Playlist loadedPlaylist = Radio255335_PlaylistManager.getCurrentPlaylist();
					if (loadedPlaylist == null) break;

					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playMode;
					syncServicePlaylist(playlist);

					refreshList();
					savePlaylist();

					if (playerAndListMatched)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					do
					{
						if (audioService == null) break;

						if (!isCurrentPlaylistPlaying()) break;

						if (audioService.getState() != AudioService.State.Paused) break;

						startBlinking();
					} while (false);
					break;
				}

				// No usable saved file: rebuild from resources instead.
				if ("com.mivorio.dev665279.app946753.Radio255335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
					loadPlaylistFromResources();
					break;
				}

				// Same as a load, but without saving, and the spinner stops even when no playlist
				// was produced.
				if ("com.mivorio.dev665279.app946753.Radio255335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
					boolean playerAndListMatched = !(audioService == null ||
							(audioService.getPlaylist() != null &&
									!audioService.getPlaylist().matches(playlist)));

					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					Playlist.ShuffleMode playMode = currentPlaylistMode();

					Playlist loadedPlaylist = Radio255335_PlaylistManager.getCurrentPlaylist();
					if (loadedPlaylist != null)
					{
						playlist = loadedPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = playMode;
						syncServicePlaylist(playlist);

						refreshList();

						if (playerAndListMatched)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}

					stopRefreshAnimation();
					break;
				}

				if ("com.mivorio.dev665279.app946753.Radio255335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{
					break;
				}

				if ("com.mivorio.dev665279.app946753.Radio255335.PlaylistManager.broadcast.ERROR".equals(action))
				{
					// The status string must name a PlaylistStatus constant. Only an expansion
					// error stops the spinner.
					String statusString = intent.getStringExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.STATUS");
					if (statusString != null)
					{
						PlaylistStatus status = PlaylistStatus.valueOf(statusString);
						switch (status)
						{
							case ERROR_EXPANDING:
							{
								stopRefreshAnimation();
								break;
							}

							default:
								break;
						}
					}
				}
			} while (false);
		}
	}

	// Hands the freshly loaded playlist to the player, carrying over the player's current track and state.
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Does nothing without a player or a loaded list.
		if (audioService == null || loadedPlaylist == null) return;

		Playlist playerPlaylist = audioService.getPlaylist();
		if (playerPlaylist != null)
		{
			Playlist.ensureInitialized();

			// When the player's list differs from this.playlist but matches the loaded one, the
			// player's current track is looked up in the loaded list. The player's own index is
			// kept only if its item is the item actually playing. Otherwise the item is searched
			// for, first as an item and then by uri. For example, an item that moved from index 4
			// to 6 gives 6. Player lists that do not match return before anything is handed over.
			if (!playerPlaylist.sameAs(playlist))
			{
				if (!playerPlaylist.matches(loadedPlaylist))
				{
					return;
				}

				int currentTrack = playerPlaylist.getCurrentIndex();
				if (currentTrack == -1 || !AudioItem.areSame(playerPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
				{
					AudioItem playerItem = audioService.getCurrentItem();
					if (playerItem != null)
					{
						currentTrack = loadedPlaylist.indexOf(playerItem);
						if (currentTrack == -1)
						{
							currentTrack = loadedPlaylist.indexOfUrl(playerItem.uri);
						}
					}
					else
					{
						currentTrack = -1;
					}
				}

				if (loadedPlaylist.isValidIndex(currentTrack))
				{
					loadedPlaylist.setCurrentIndex(currentTrack);
				}
			}

			// The loaded list takes over the player's state before the player receives it.
			loadedPlaylist.state = audioService.getState();
		}

		audioService.setPlaylist(loadedPlaylist);
		audioService.playerType = 3;
	}

	private boolean isCachedFileAvailable(String uri)
	{
		// False without a bound cache service or a non-empty uri.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getItemPath(uri)).exists();
	}

	/**
	 * Only the three RingtoneManager types used here are valid. Any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		int typeNameId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeNameId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeNameId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				typeNameId = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(typeNameId);
	}

	/**
	 * The request is recorded first so that each permission path can finish it. With storage
	 * permission, the tone is set at once and the pending values are cleared.
	 */
	private void startSetRingtone(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch (requestCode)
			{
				case 1:
				{
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
		else
		{
			// When a rationale is due, OK sends the permission request with the saved code, whose
			// result arrives in onRequestPermissionsResult. Cancel clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE: // ok to continue
							{
								ActivityCompat.requestPermissions(Radio255335.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							}

							default: // cancel
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, okListener, cancelListener);
			}
			else
			{
				// Permission has not been granted. request it directly.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult handles. Any other button, or cancelling, drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE: // ok to continue
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev665279.app946753"));
						startActivityForResult(intent, 50);
						break;
					}

					default: // cancel
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, okListener, cancelListener);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id it receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Before Android M, write-settings permission needs no runtime grant, so this reports true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		else
		{
			// system is always writable
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
	 * phone hardware for a ringtone. The first failure shows a toast and stops. On success,
	 * SetRingtoneService receives the item, the playlist folder and the tone type.
	 */
	private void setRingtoneFromItem(int index, int ringtoneType)
	{
		do
		{
			if (!isExternalStorageMounted())
			{
				String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				break;
			}

			if (playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			}

			AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
			if (item == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				break;
			}
			if (item.type.isLiveStream())
			{
				String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				break;
			}

			if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				break;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev665279.app946753.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev665279.app946753.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev665279.app946753.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		} while (false);
	}

	/**
	 * Clears the task state at once, then fills the dialog on the main thread. A non-empty
	 * StreamInfo adds the song title after a blank line: "Station" plus two line separators plus
	 * the song. It also builds the stream block, where a non-zero status reads online and zero
	 * reads offline.
	 */
	private void showTrackInfo(final AudioItem track, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					trackInfoShoutcast = "";
					String newline = System.getProperty("line.separator");
					if (info != null && info != StreamInfo.empty())
					{
						// A stream summary is appended to the title after a blank line. The stream
						// block lists status, current against unique listeners, peak, maximum and
						// bitrate, one per line.
						trackInfoTitle = (info.getSongTitle().length() > 0 ? (track.title + newline + newline + info.getSongTitle()) : track.title);
						trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = track.title;
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null value that differs from the kept value. Before any failure the kept
	 * value is null, so every non-null uri counts as new.
	 */
	private boolean hasNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded even when the view cannot be found, so the title can still be saved
	 * and shown later.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Applies the mode to this list and to the player's list, which may be a separate object, then
	 * saves it under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage)
	{
		do
		{
			if (playlist != null)
			{
				playlist.shuffleMode = playlistMode;
			}

			final Playlist servicePlaylist;
			if (audioService != null)
			{
				servicePlaylist = audioService.getPlaylist();
			}
			else
			{
				servicePlaylist = null;
			}

			if (servicePlaylist != null)
			{
				servicePlaylist.shuffleMode = playlistMode;
			}

			SharedPreferences prefs = getAudioPreferences();
			if (prefs == null) break;

			SharedPreferences.Editor ed = prefs.edit();
			if (ed == null) break;

			ed.putString("PLAYLIST_MODE", playlistMode.name());
			ed.commit();
		} while (false);

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Sets repeat on the player through its setter and on this list, then saves it under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		do
		{
			if (audioService != null)
			{
				audioService.setRepeatMode(repeatMode);
			}

			if (playlist != null)
			{
				playlist.repeatMode = repeatMode;
			}

			SharedPreferences prefs = getAudioPreferences();
			if (prefs == null) break;

			SharedPreferences.Editor ed = prefs.edit();
			if (ed == null) break;

			ed.putString("REPEAT_MODE", repeatMode.name());
			ed.commit();
		} while (false);

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * True whenever the player's list matches this one, whether it is playing, paused or stopped.
	 * Most player-driven updates here check this first.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private void applyToolbarTheme(int bodyTextColor)
	{
		do
		{
			// -1 means the text color is taken from the toolbar theme. If the theme attribute is
			// missing, toolbarTextColor keeps its previous value.
			if (bodyTextColor == -1)
			{
				int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
				if (themeId != 0)
				{
					toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemeContext(this, themeId));
					break;
				}
			}
			else
			{
				toolbarTextColor = bodyTextColor;
				break;
			}
			break;

		} while (false);

		// The accent defaults to the text color and is replaced by the toolbar theme's accent when
		// the theme attribute exists.
		toolbarAccentColor = toolbarTextColor;

		do
		{
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId == 0) break;

			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.createThemeContext(this, themeId), toolbarTextColor);
		} while (false);

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null)
		{
			playImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null)
		{
			pauseImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null)
		{
			titleTextView.setTextColor(toolbarTextColor);
		}

		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null)
		{
			timeTextView.setTextColor(toolbarTextColor);
		}

		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null)
		{
			stopImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The list's current index moves first. Without an adapter item or a player, nothing else
	 * happens.
	 */
	private void playTrack(int index)
	{
		do
		{
			if (playlist != null)
			{
				playlist.setCurrentIndex(index);
			}

			AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();

			AudioItem item = (adapter != null ? adapter.getItem(index) : null);
			if (item == null) break;
			if (audioService == null) break;

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setResumeRequested(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev665279.app946753.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the title view makes updatePlaybackUi re-read the now-playing text. If the
			// service is not bound, it is bound with the play intent, and the UI update waits for
			// the connection.
			trackTitleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				break;
			}

			updatePlaybackUi();
		} while (false);
	}

	/**
	 * One Toast is reused, so rapid mode changes replace its text instead of queueing new toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private int toolbarSwatchColor;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * Set from the launching intent's AutoPlayTrack extra and reset to -1 once it has been acted
	 * on.
	 */
	private int autoPlayTrackIndex = -1;

	private int displayRotation = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared. The service reference is kept until onDestroy.
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The binder exposes the service through serviceRef. The UI refresh and the blink
			// check run before the playlists are reconciled.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			do
			{
				if (audioService == null)
				{
					break;
				}

				if (!isCurrentPlaylistPlaying())
				{
					break;
				}

				if (audioService.getState() != AudioService.State.Paused)
				{
					break;
				}

				startBlinking();
			} while (false);

			do
			{
				if (playlist == null || audioService == null)
				{
					break;
				}

				// A player with no list, or an empty one, takes this list. A player whose list
				// matches this one keeps its list, and the activity adopts that same object, so
				// both sides share the current index and state. Any other list in the player is
				// left as it is.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumeRequested(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setResumeRequested(false);

					AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play runs once. Both the requested index and the start flag are cleared
				// after use, so a later rebind does not restart playback. As in refreshList, it
				// starts only while the player is stopped, or paused on some other list.
				boolean autoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying());
				if (autoPlayTrackIndex >= 0)
				{
					if (autoPlay)
						playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (autoPlay)
						playTrack(0);
					autoPlayOnStart = false;
				}
			} while (false);
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Points the cache service at its data file and asks it to load this activity's cache
			// file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.sendLoadRequest("Radio255335_cache.dat");
		}
	};

	/**
	 * The activity field must be set before the task runs. onPostExecute redraws the rows only
	 * when something changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio255335 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recycler != null)
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		// Brings the cache entries of the playlist's items in line with the files on disk and the player's state.
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean connected = NetworkState.isAvailable();
				// With a bound player, every entry is reconciled with the player's state. Without
				// one, only the cached and downloaded flags are checked.
				if (activity.audioService != null)
				{
					boolean sameAsPlayer = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the player is on another list, an empty item is used, so no row counts
					// as current.
					AudioItem currentItem = sameAsPlayer ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// Cancellation is checked before each item, so a cancelled run stops partway
					// through.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;

						String uri = audioItem.uri;
						boolean isCurrent = audioItem.isSameTrack(currentItem);
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A cached entry stays cached only with storage available and its file
							// present. A downloaded entry becomes cached under the same test, and
							// otherwise drops to NONE.
							if (cacheItem.cached)
							{
								if (!(storageAvailable && activity.isCachedFileAvailable(uri)))
								{
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								if (storageAvailable && activity.isCachedFileAvailable(uri))
								{
									activity.audioCacheService.setItemFlag(uri, true);
								}
								else
								{
									activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
								}
								changed = true;
							}

							// A queued entry starts downloading when the network is available and
							// the item is downloadable and not live. A PLAYING or STREAMING entry
							// that is not the player's current track is reset to STOPPED.
							CacheItem.Status state = cacheItem.status;
							if (connected && state == CacheItem.Status.QUEUED)
							{
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
									activity.audioCacheService.download(audioItem.uri);
								}
							}
							else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!sameAsPlayer || !isCurrent))
							{
								activity.audioCacheService.setItemState(uri, CacheItem.Status.STOPPED);
								changed = true;
							}
						}

						// The current track mirrors the player: STREAMING or PLAYING while
						// playing, PAUSED when paused. Any other player state leaves the entry
						// unchanged.
						if (sameAsPlayer && isCurrent)
						{
							CacheItem.Status newState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									newState = CacheItem.Status.STREAMING;
								}
								else
								{
									newState = CacheItem.Status.PLAYING;
								}
							}
							else
							{
								if (!activity.audioService.isPaused())
								{
									continue;
								}
								newState = CacheItem.Status.PAUSED;
							}
							activity.audioCacheService.setItemState(uri, newState);
							changed = true;
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;

						String uri = audioItem.uri;
						if (!activity.audioCacheService.hasItem(uri)) continue;

						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						if (cacheItem.cached)
						{
							if (storageAvailable && activity.isCachedFileAvailable(uri))
							{
								continue;
							}
							activity.audioCacheService.setItemFlag(uri, false);
						}
						else
						{
							if (cacheItem.status != CacheItem.Status.DOWNLOADED)
							{
								continue;
							}
							if (storageAvailable && activity.isCachedFileAvailable(uri))
							{
								activity.audioCacheService.setItemFlag(uri, true);
							}
							else
							{
								activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
							}
						}
						changed = true;
					}
				}
			}
			return changed;
		}
	}

	/**
	 * Static nested helpers hold the activity explicitly. This one shows the track info dialog with
	 * only the item's own title and description when an asset could not be opened.
	 */
	private static final class AssetOpenFailedRunnable implements Runnable
	{
		final Radio255335 owner;
		final AudioItem item;

		AssetOpenFailedRunnable(Radio255335 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public void run()
		{
			// The steps run in order: close the progress dialog, clear the task, reset the scroll,
			// fill the fields and views, then show the info dialog.
			owner.removeDialog(3);
			owner.clearTrackInfo();
			owner.prepareTrackInfoDialog();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.updateTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}

	/**
	 * Closes the info progress dialog when there was no pending item, and reports that no track
	 * info could be retrieved.
	 */
	private static final class NoPendingItemRunnable implements Runnable
	{
		final Radio255335 owner;

		NoPendingItemRunnable(Radio255335 owner)
		{
			this.owner = owner;
		}

		@Override
		public void run()
		{
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fills in the track info dialog from the received track info; a failed read shows it too,
	 * with artist, album and year empty.
	 */
	private static final class FileInfoCallback implements TagReadTask.TagItem
	{
		final Radio255335 owner;
		final AudioItem item;

		FileInfoCallback(Radio255335 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public void onTaskCompleted(AudioItem trackInfo)
		{
			owner.removeDialog(3);
			owner.clearTrackInfo();

			// The title always comes from the playlist item. Artist, album and year come from the
			// read tags, or are empty when there are none.
			owner.trackInfoTitle = item.title;
			if (trackInfo != null)
			{
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			}
			else
			{
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}

			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			owner.updateTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.prepareTrackInfoDialog();
			owner.showDialog(2);
		}

		@Override
		public void onTagReadFailed(AudioItem track, Exception e)
		{
			onTaskCompleted(null);
		}
	}

	/**
	 * Stream results are passed through to the info dialog as received. The status of a failed
	 * lookup is kept so the next info request for that stream does not ask again.
	 */
	private static final class StreamInfoCallback implements StreamInfoTask.Callback
	{
		final Radio255335 owner;
		final AudioItem item;

		StreamInfoCallback(Radio255335 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public void onStreamInfoLoaded(StreamInfo loadResult)
		{
			owner.showTrackInfo(item, loadResult);
		}

		@Override
		public void onStatus(String streamUrl, int statusCode)
		{
			// Keep the stream url only for these two status codes
			if (statusCode == -3 || statusCode == -1)
			{
				owner.lastBadHtml = streamUrl;
			}
		}
	}
}
