/*
 * Drives one radio station list screen. It shows a playlist in a RecyclerView and turns button
 * taps, row clicks and context menu picks into intents for AudioService, AudioCacheService,
 * SetRingtoneService and Radio255336_PlaylistManager. The list is either built at once from
 * resource arrays or requested from the playlist manager, whose PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast replaces `playlist`, hands it to the bound AudioService and
 * refreshes the adapter. AudioService broadcasts then drive the title line, the time text, the
 * play/pause buttons and the blinking of the time while paused. Track info runs in two dialog
 * steps: a loading dialog whose onPrepareDialog starts a tag or stream lookup, and callbacks that
 * fill the trackInfo fields and show the info dialog. onStart binds the player and registers the
 * receivers; onStop saves, unbinds and unregisters them, so they come as a pair.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio255336 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
  private static boolean firstLaunch = true;

  // Dialog ids.
  private static final int TRACK_INFO_DIALOG = 2;
  /**
   * Passed to showDialog. onCreateDialog builds the dialog for each id, and onPrepareDialog runs
   * the per-showing work, which for LOADING_METADATA means starting the metadata lookup.
   */
  private static final int LOADING_METADATA = 3;

  // Context menu group ids.
  private static final int SET_AS_RINGTONE = 1;
  /**
   * Context menu entries carry one of these as their group id and the list position as their item
   * id, and onContextItemSelected switches on the group. The three SET_AS_* values also serve as
   * runtime permission request codes in requestRingtonePermission and onRequestPermissionsResult,
   * so they must not collide with codes the base activity handles.
   */
  private static final int SET_AS_NOTIFICATION = 2;
  private static final int SET_AS_ALARM = 3;
  private static final int SHARE = 4;
  private static final int TRACK_INFO = 6;
  private static final int CACHE_PLAY = 11;
  private static final int CACHE_ENQUEUE = 12;
  private static final int CACHE_CANCEL = 13;
  private static final int PLAY_FROM_START = 14;
  private static final int PLAY_FROM_HERE = 15;
  private static final int PAUSE = 16;
  private static final int STOP = 17;
  private static final int CACHE_RESET = 18;
  private static final int CACHE_DELETE = 19;

  /**
   * Static, so every instance of this screen shares one checker; isParentReachable asks it whether
   * the parent screen can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Scroll offset of the track info dialog's scroll view. It is saved in onSaveInstanceState,
   * restored in onCreate and applied by updateTrackInfoViews only when a description is shown.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings hold what the info dialog shows. They survive recreation through the
   * saved state, so the dialog can be refilled without running the lookup again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is loading; non-null means a lookup is under way. It is saved as a
   * Parcelable, and on restore it marks track info as pending, which stops onCreate from passing
   * the one-day age limit when loading the playlist.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running metadata task. It is cancelled in onDestroy or when the loading dialog is
   * cancelled, and cleared when a result arrives.
   */
  TrackInfoTask infoTask;
  /**
   * The last stream url that StationInfoCallback reported with status -3 or -1. A live stream
   * whose uri equals it skips the network lookup and shows empty info. The field is volatile, so a
   * write from any thread is seen by the read in isDifferentFromLastBad.
   */
  volatile String lastBadHtml;

  private Toast toast;
  /**
   * Together with pendingPermissionItem, holds the menu action and list position across the
   * asynchronous permission and settings round trips; -1 means nothing is pending. Each outcome
   * path resets both.
   */
  private int pendingPermissionType;
  private int pendingPermissionItem;
  /**
   * Colour of the control icons and texts; applyToolbarColors replaces this starting value once
   * the toolbar theme or swatch is known.
   */
  private int toolbarTextColor;
  private int toolbarColor;
  private int toolbarAccentColor;

  /**
   * serviceBound is set in onServiceConnected; bindingPending is set whenever bindService is
   * called. onStart binds only when both are false, and onStop unbinds when either is true and
   * then clears both.
   */
  private boolean serviceBound;
  private boolean bindingPending;
  private boolean retainingInstance;

  /**
   * These flags gate both the entry added in onCreateItemContextMenu and the action taken in
   * onContextItemSelected, so a stale menu item cannot run a disabled action.
   */
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  private boolean shareAllowed;
  private boolean showShareMenu;
  /**
   * True when the list must come from the playlist manager service instead of being built from
   * resources. It decides whether onStop saves the list and whether onRestart reloads or
   * re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to start once, after both the playlist and the service are available. It is
   * set only on a fresh launch that did not come from a notification, and cleared once acted on.
   */
  private boolean autoPlayPending;

  /**
   * True while the track info dialog is up or being restored. The dialog's OK and cancel listeners
   * clear it, and onPrepareDialog refills the dialog only while it is set.
   */
  boolean showingTrackInfo;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private AudioService audioService;
  private boolean audioCacheBound;
  private AudioCacheService audioCacheService;

  private View trackInfoView;

  /**
   * The list this screen shows. After binding, or after a load, it may be the very same object as
   * the service's list, so index changes made here are seen by the service.
   */
  private Playlist playlist;
  private CacheSyncTask cacheTask;
  /**
   * The refresh menu item, or null before the options menu exists or when the menu has no refresh
   * entry.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh indicator was asked for before the menu item existed; onCreateOptionsMenu
   * expands the item once it is created. It is saved in the instance state.
   */
  private boolean progressWhenActionReady;
  private boolean needRefreshAction;

  /**
   * String resource id of the app label; -1 until onCreate looks it up. It names the app in share
   * text when no track text exists.
   */
  int appLabelId;
  /**
   * Last text passed to setTrackTitle, kept even when the view is missing. It is saved in the
   * instance state and compared with the "no track" string to decide whether an error text stays
   * on screen.
   */
  private String statusText;
  /**
   * The visibility the next blink tick applies to the time view.
   */
  private boolean blinkVisible;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. When set it wins
   * over autoPlayPending, and it is cleared once used.
   */
  private int autoPlayTrack;

  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;

  /**
   * Created in the constructor, so it posts to the thread that builds the activity. The track info
   * code uses it to run dialog work after the current callback returns.
   */
  final Handler handler;
  private PlayerType playerType;
  private LocalBroadcastManager broadcastManager;
  private int lastRotation;

  /**
   * Sets the defaults that the lifecycle methods rely on: no pending permission, no bindings, no
   * autoplay track, and sharing enabled while the three ringtone menu entries start disabled.
   */
  public Radio255336() {
    super();
    toolbarTextColor = 0xdfffffff;
    toolbarAccentColor = toolbarTextColor;
    pendingPermissionType = -1;
    pendingPermissionItem = -1;
    serviceBound = false;
    bindingPending = false;
    ringtoneAllowed = false;
    notificationAllowed = false;
    alarmAllowed = false;
    shareAllowed = true;
    showShareMenu = true;
    blinkVisible = false;
    appLabelId = -1;
    handler = new Handler();
    autoPlayTrack = -1;
    lastRotation = -1;
    toast = null;
    playerType = PlayerType.STREAM;
  }

  /**
   * Connection for AudioService. On connect it syncs the two playlists, updates the now-playing
   * controls and carries out any pending autoplay.
   */
  private class MivorioServiceConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the service object. audioService is null-checked below
      // before each use.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updateNowPlayingUi();

      if (audioService != null && isCurrentPlaylistPlaying()
          && audioService.getState() == AudioService.State.Paused) {
        startBlinking();
      }

      // If the service already holds a non-empty list that matches this one, the service's
      // instance is adopted so both sides share one object. If the service holds a different
      // non-empty list, nothing is handed over, so the other list keeps playing. Only an empty or
      // missing service list gets replaced by this screen's list.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.matches(servicePlaylist)) {
            // Playlists are identical, use the existing one
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setResumeRequested(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setResumeRequested(false);
        }
        // autoPlayTrack takes precedence over autoPlayPending. Both are cleared once used, so a
        // later rebind does not restart playback. When playlist or service is still null, they
        // stay set and refreshPlaylistAdapter acts on them after the list arrives. As there,
        // playback starts only if the service is stopped, or paused on a different list.
        boolean autoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying());
        if (autoPlayTrack >= 0) {
          if (autoPlay)
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (autoPlay)
            playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps pointing at the old object until onDestroy.
      serviceBound = false;
    }
  }

  // Called when the connection with the service is established
  private ServiceConnection playerConnection = new MivorioServiceConnection();

  /**
   * Connection for the cache service. On connect it names the service's current data file and asks
   * it to load this screen's cache list. Until then audioCacheService is null, and the cache menu
   * actions fall back to starting the service with an intent.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      audioCacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.sendLoadRequest("Radio255336_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      audioCacheBound = false;
    }
  };

  // Toggles the time display while playback is paused.
  private BlinkController blinkTimer = new BlinkController(new Runnable() {
    @Override
    public void run() {
      // Each tick shows or hides the time view and flips blinkVisible, so the view alternates
      // between visible and hidden; stopBlinking forces it back to visible.
      if (currentTimeView != null) {
        if (blinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Builds the share text for one item. A null item gives the template with an empty string. A
   * missing title falls back to the uri, with no suffix. Otherwise, for example, title "Song", no
   * album, artist "A" and year "1999" give "Song (A, 1999)", and a shareable uri is appended after
   * one space.
   */
  private String getNowPlayingText(AudioItem item) {
    String nowPlayingText = "";
    if (item == null)
      return getString(R.string.listening_to, nowPlayingText);
    String title = item.title;
    if (title == null || title.length() == 0) {
      String uri = item.uri;
      if (uri != null && uri.length() > 0)
        nowPlayingText = item.uri;
      return getString(R.string.listening_to, nowPlayingText);
    }
    String album = item.album;
    String artist = item.artist;
    String year = item.year;
    boolean haveAlbum = (album != null && album.length() > 0);
    boolean haveArtist = (artist != null && artist.length() > 0);
    boolean haveYear = (year != null && year.length() > 0);
    if (haveAlbum || haveArtist || haveYear) {
      nowPlayingText = title + " (";
      if (haveAlbum) {
        nowPlayingText += album;
        if (haveArtist)
          nowPlayingText += ", " + artist;
        if (haveYear)
          nowPlayingText += ", " + year;
      } else if (haveArtist) {
        nowPlayingText += artist;
        if (haveYear)
          nowPlayingText += ", " + year;
      } else if (haveYear) {
        nowPlayingText += year;
      }
      nowPlayingText += ")";
    } else {
      nowPlayingText = title;
    }
    if (item.hasShareableUri()) {
      if (nowPlayingText.length() > 0)
        nowPlayingText += " ";
      nowPlayingText += item.uri;
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  @Override
  public void onItemClick(final int position) {
    // Negative positions are ignored, so no track starts.
    if (position < 0)
      return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Final step of the ringtone chain, after the write-settings check. It records the pending
   * action, then either asks for storage permission, first through a rationale dialog when the
   * system asks for one, or acts at once when permission is already granted. The request code is
   * the action type, so onRequestPermissionsResult can map the answer back to the right ringtone
   * kind.
   */
  private void requestRingtonePermission(final int type, final int item) {
    pendingPermissionType = type;
    pendingPermissionItem = item;
    int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingPermissionType equals type here, since it was set on entry.
                    ActivityCompat.requestPermissions(Radio255336.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // Types other than the three SET_AS_* values do nothing here, and the pending fields are
      // still cleared.
      switch (type) {
        case SET_AS_RINGTONE:
          setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
          break;
        case SET_AS_NOTIFICATION:
          setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case SET_AS_ALARM:
          setAsRingtone(item, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionType = -1;
      pendingPermissionItem = -1;
    }
  }

  /**
   * Asks the user, through a dialog, to open the system write-settings screen for this package.
   * The request code 50 is what onActivityResult checks before it continues with the storage
   * permission step.
   */
  private void requestWriteSettingsPermission(final int type, final int item) {
    pendingPermissionType = type;
    pendingPermissionItem = item;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev665279.app946753"));
                startActivityForResult(intent, 50);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
          }
        });
  }

  /**
   * Pins the share item to the action bar, or removes it when sharing is off. The refresh item is
   * kept only when needRefreshAction is set, and a refresh indicator requested earlier is expanded
   * now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (showShareMenu) {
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
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenActionReady) {
        showRefreshButton();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * The info task is cancelled and the pending item cleared, so a late result is never delivered
   * and shows no dialog.
   */
  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // changed marks the item as handled here; anything left unhandled goes to the base activity.
    boolean changed = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        // No current track right now
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        changed = true;
        break;
      }
      // The shuffle cases leave changed false, so the base activity's onOptionsItemSelected also
      // sees these items.
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      // The repeat items count as handled only when a playlist exists; without one nothing is
      // stored and the base activity gets the item.
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          changed = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          changed = true;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          changed = true;
        }
        break;
      }
      // Saves the scroll position and player state first, then asks the playlist manager to
      // rebuild the list; the refresh indicator stays up until the expanded broadcast or an
      // expansion error arrives.
      case R.id.refresh: {
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        changed = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        changed = true;
        break;
      }
      // Share text priority: the service's now-playing text plus a shareable stream uri, then this
      // list's current item, then the app name. The literal "no track" text is never shared.
      case R.id.share: {
        String nowPlayingText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null) {
            if (title.length() > 0 && !title.equals(getString(R.string.no_track)))
              nowPlayingText = getString(R.string.listening_to, title);
          }
          AudioItem stream = audioService.getCurrentItem();
          if (stream != null && stream.hasShareableUri()) {
            if (nowPlayingText.length() > 0)
              nowPlayingText += " ";
            nowPlayingText += stream.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlayingText.length() == 0)
          nowPlayingText = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, appLabelId));
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        changed = true;
        break;
      }
    }
    if (!changed) {
      changed = super.onOptionsItemSelected(item);
    }
    return changed;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Keeps the first visible row and the player state, so restoreListScroll can return to them.
    saveListState();
    retainingInstance = false;
  }

  /**
   * Applies the mode to this list and to the service's list, which may be the same object. The
   * mode is stored by enum name under PLAYLIST_MODE, which getPlaybackMode reads back, and commit
   * writes it synchronously.
   */
  private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
    if (playlist != null)
      playlist.shuffleMode = mode;
    Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (audioPlaylist != null)
      audioPlaylist.shuffleMode = mode;
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Goes through the service's setter rather than assigning its list directly. The name stored
   * under REPEAT_MODE is written but not read anywhere in this activity.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Reuses one Toast, so quick repeated taps replace its text instead of queueing a new toast each
   * time.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the `which` value.
   */
  private void showPermissionDialog(final String message,
                                    final DialogInterface.OnClickListener listener,
                                    final DialogInterface.OnCancelListener cancelListener) {

    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();

  }

  @Override
  public void onClick(View view) {
    if (view == null)
      return;
    int id = view.getId();
    // Gives the service this list, then starts playback at its current index, or at 0 when there
    // is no list.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int lastTrack = playlist != null ? playlist.getCurrentIndex() : 0;
        startIntent.putExtra("com.mivorio.dev665279.app946753.extra.TRACK_INDEX", lastTrack);
        startIntent.putExtra("com.mivorio.dev665279.app946753.extra.PLAYER_TYPE", 3);
        startService(startIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (id == R.id.prev) {
      if (isCurrentPlaylistPlaying()) {
        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(prevIntent);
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
      if (isCurrentPlaylistPlaying()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist the mode
      // counts as OFF, so the first tap picks ONE_TRACK.
      Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          setRepeatMode(
              Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(
              Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(
              Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, final int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && isPhoneCapable())
        menu.add(SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationAllowed)
        menu.add(SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed)
        menu.add(SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed)
        menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem contextItem) {
    // The item id is the list position; -1 means the entry did not come from a row menu, so the
    // base activity handles it.
    int position = contextItem.getItemId();
    int type = contextItem.getGroupId();
    if (position == -1)
      return super.onContextItemSelected(contextItem);

    switch (type) {
      // The three sound actions first make sure system settings may be written; only then does
      // requestRingtonePermission check storage permission, so the user can face two prompts in
      // that order.
      case SET_AS_RINGTONE:
        if (ringtoneAllowed) {
          if (canWriteSettings())
            requestRingtonePermission(SET_AS_RINGTONE, position);
          else
            requestWriteSettingsPermission(SET_AS_RINGTONE, position);
        }
        break;
      case SET_AS_NOTIFICATION:
        if (notificationAllowed) {
          if (canWriteSettings())
            requestRingtonePermission(SET_AS_NOTIFICATION, position);
          else
            requestWriteSettingsPermission(SET_AS_NOTIFICATION, position);
        }
        break;
      case SET_AS_ALARM:
        if (alarmAllowed) {
          if (canWriteSettings())
            requestRingtonePermission(SET_AS_ALARM, position);
          else
            requestWriteSettingsPermission(SET_AS_ALARM, position);
        }
        break;
      case SHARE:
        if (shareAllowed) {
          Intent intent = null;
          if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
              String nowPlayingText = getNowPlayingText(item);
              if (nowPlayingText.length() == 0)
                nowPlayingText = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, appLabelId));

              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
            startActivity(intent);
        }
        break;
      // Cancel is sent only to a bound cache service; with none connected nothing happens.
      case CACHE_CANCEL:
        if (this.playlist != null && audioCacheService != null) {
          AudioItem item = this.playlist.getItem(position);
          if (item != null) {
            audioCacheService.cancelDownload(item.uri);
          }
        }
        break;
      case CACHE_ENQUEUE:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(position);
          // Only downloadable, non-live items are queued. The queueing goes to the connected
          // service, or through a DOWNLOAD intent that starts the service when it is not
          // connected.
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("com.mivorio.dev665279.app946753.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev665279.app946753.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.mivorio.dev665279.app946753.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              audioCacheService.download(item.uri);
            }
          }
        }
        break;
      case CACHE_DELETE:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(position);
          if (item != null) {
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("com.mivorio.dev665279.app946753.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev665279.app946753.extra.FROM_URI", item.uri);
              startService(deleteIntent);
            } else {
              audioCacheService.deleteFile(item.uri);
            }
          }
        }
        break;
      case CACHE_PLAY:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(position);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from RequestCodeGenerator.next().
            // Intents that differ only in extras would otherwise resolve to the same
            // PendingIntent and overwrite each other's extras.
            int uniqueId = RequestCodeGenerator.next();
            String title = item.title;
            // This intent, wrapped in a PendingIntent, is what the cache service fires after the
            // download completes, so AudioService plays this position from this list. The embedded
            // load intent lets the receiver reload the playlist from the manager's file.
            Intent autoPlayServiceIntent = new Intent("com.mivorio.dev665279.app946753.audio.action.PLAY", null, this, AudioService.class);
            autoPlayServiceIntent.putExtra("com.mivorio.dev665279.app946753.extra.TRACK_INDEX", position);
            autoPlayServiceIntent.putExtra("com.mivorio.dev665279.app946753.extra.PLAYER_TYPE", 3);
            if (playlist != null)
              autoPlayServiceIntent.putExtra("com.mivorio.dev665279.app946753.extra.PLAYLIST_ID", playlist.id);
            autoPlayServiceIntent.putExtra("com.mivorio.dev665279.app946753.extra.PLAYLIST_MANAGER_PREFIX", Radio255336_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
              autoPlayServiceIntent.putExtra("com.mivorio.dev665279.app946753.extra.TITLE", title);
            Intent playlistManagerLoadIntent = Radio255336_PlaylistManager.createLoadIntent(this, "Radio255336_playlist.json");
            autoPlayServiceIntent.putExtra("com.mivorio.dev665279.app946753.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodeGenerator.next(), playlistManagerLoadIntent, 0));
            // Flags 0 with a fresh request code yields a PendingIntent with this intent's extras.
            // A null result shows the unable-to-start toast and queues nothing.
            PendingIntent postDownloadIntent = PendingIntent.getService(this, uniqueId, autoPlayServiceIntent, 0);
            if (postDownloadIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.queueDownload(item.uri, false, true, postDownloadIntent);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev665279.app946753.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev665279.app946753.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.mivorio.dev665279.app946753.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev665279.app946753.extra.AUTOPLAY_INTENT", postDownloadIntent);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case PLAY_FROM_START:
      case PLAY_FROM_HERE:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case PAUSE:
        // Pause and stop act only when this list is the service's list and the row is its current
        // track, so another screen's playback is left alone.
        if (audioService != null && this.playlist != null
            && this.playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setResumeRequested(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case STOP:
        if (audioService != null && this.playlist != null
            && this.playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setResumeRequested(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case CACHE_RESET:
        // For the playing row the service first drops its current track; in every case with a
        // connected cache service the row's cache value is reset to 0 and the rows are redrawn.
        // Without a cache service a non-playing row is left unchanged.
        if (audioService != null && this.playlist != null) {
          boolean changed = false;
          boolean playlistIsPlaying = this.playlist.matches(audioService.getPlaylist());
          boolean isItemPlaying = playlistIsPlaying && this.playlist.isCurrentIndex(position);
          if (isItemPlaying) {
            audioService.playerType = 3;
            audioService.setResumeRequested(false);
            audioService.clearCurrentTrack();
            if (audioCacheService != null)
              audioCacheService.setItemValue(this.playlist.getUrl(position), 0);
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemValue(this.playlist.getUrl(position), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case TRACK_INFO:
        // Only records the item and shows the loading dialog; onPrepareDialog for LOADING_METADATA
        // picks the item up and starts the lookup.
        if (this.playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            pendingTrackInfoItem = item;
            showDialog(LOADING_METADATA);
          }
        }
        break;
      default:
        return super.onContextItemSelected(contextItem);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio255336_activity_title);
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      // setInflatedId(View.NO_ID) leaves the inflated controls with the id from their own layout.
      // The buttons are looked up after inflation because they live inside it.
      controlsStub.setLayoutResource(R.layout.radio_controls);
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null)
        controlsStub.setVisibility(View.GONE);
    }
    // The buttons are fetched only after the stub has been inflated, because they live inside it.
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
      appLabelId = ThemeHelper.getAppLabelId(this);

    // True when the track info dialog was showing or still loading.
    boolean trackInfoPending;
    // Any restored track info state marks the dialog as pending, which sets the age limit passed
    // to loadPlaylist below.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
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
      progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    } else {
      fromNotification = false;
    }
    // Autoplay of the first track happens only on a fresh start that did not come from a
    // notification, so rotation or reopening from the player notification does not restart
    // playback.
    autoPlayPending = savedInstanceState == null && !fromNotification;
    if (!Radio255336_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio255336_track_types,
          R.array.Radio255336_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Loads the saved list with a one-day age limit (86,400,000 ms, that is 24 × 60 × 60 ×
        // 1000); while track info is showing or pending, 0 is passed instead.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        // A list that does not need the manager is built here from the resource arrays, with
        // repeat off and the saved shuffle mode, and shown at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio255336/radio_playlist_3";
        Playlist.PlaylistExpander resourceBuilder = builder.loadTracks(this, R.array.Radio255336_track_files,
            R.array.Radio255336_track_titles,
            R.array.Radio255336_track_descriptions,
            R.array.Radio255336_track_types);
        resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaybackMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.activityClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistAdapter();
      }
    } else {
      // A load is already running, so the list will come by broadcast. On a fresh start the
      // expandable flag is computed now, and a running expansion shows the refresh indicator.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio255336_track_types,
            R.array.Radio255336_track_files);
      }
      if (Radio255336_PlaylistManager.isExpanding(this))
        showRefreshButton();
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null)
      lastRotation = defaultDisplay.getRotation();
    applyToolbarColors(-1);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Asks the playlist manager to load the saved file. The reply comes as PLAYLIST_LOADED, or
   * PLAYLIST_NOT_LOADED, which makes the receiver expand the list instead.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent load = new Intent(
        "com.mivorio.dev665279.app946753.Radio255336.PlaylistManager.action.LOAD",
        null, this, Radio255336_PlaylistManager.class);
    load.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.FILENAME", "Radio255336_playlist.json");
    load.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(load);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // The request code is the ringtone action type set by requestRingtonePermission. A denied or
    // empty result does nothing, and the pending fields are cleared for every request code,
    // including ones passed to super.
    switch (requestCode) {
      case SET_AS_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
        break;
      case SET_AS_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case SET_AS_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingPermissionItem = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Return from the write-settings screen opened with code 50. If writing is now allowed, the
    // chain goes on to the storage permission step with the saved action; otherwise the pending
    // action is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionItem != -1)
          requestRingtonePermission(pendingPermissionType, pendingPermissionItem);
      } else {
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio255336_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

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
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int rgb, int bodyTextRgb) {

    // -1 means no toolbar colour was found, so the controls keep their background; the text colour
    // is still applied.
    if (rgb != -1) {
      toolbarColor = rgb;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null)
        controlsLayout.setBackgroundColor(toolbarColor);
    }

    // Also set body text color for audio controls
    applyToolbarColors(bodyTextRgb);
  }

  /**
   * -1 asks for the text colour from the toolbar theme. If the theme attribute is missing,
   * toolbarTextColor keeps its previous value. The accent colour is derived from the text colour.
   */
  private void applyToolbarColors(int rgb) {

    if (rgb == -1) {
      int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        rgb = ThemeUtils.getTextColor(ThemeUtils.createThemeContext(this, toolbarTheme));
        toolbarTextColor = rgb;
      }
    } else {
      toolbarTextColor = rgb;
    }
    toolbarAccentColor = toolbarTextColor;
    // The accent colour starts equal to the text colour and is replaced only when a toolbar theme
    // is set.
    int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.createThemeContext(this, toolbarTheme), toolbarTextColor);
    }

    // The icons are tinted with SRC_IN, so each keeps its shape but takes the text colour.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(toolbarTextColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(toolbarTextColor);
    }
    ImageView stop = (ImageView) findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks run in this order: external storage mounted, a playlist, a valid index, not a live
   * stream, and phone service for the ringtone type. Only after all of them pass does
   * SetRingtoneService get the item, the list folder and the ringtone type; its result arrives as
   * a broadcast for SetRingtoneReceiver.
   */
  private void setAsRingtone(int position, int type) {
    if (!isExternalStorageMounted()) {
      String message = getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
    if (this.playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(position)) {
        item = playlist.getItem(position);
      }
      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
          if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // Set ringtone
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev665279.app946753.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev665279.app946753.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev665279.app946753.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types used here have names; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int formatResourceId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        formatResourceId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        formatResourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        formatResourceId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
    }
    return getString(formatResourceId);
  }

  /**
   * The view is looked up lazily and cached; onStop does not clear it.
   */
  private void setCurrentTimeText(String time) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(time);
  }

  /**
   * Hands a freshly loaded list to the service while keeping the track that is playing. If the
   * service's list is not the one this screen holds and does not match the new list either, the
   * method returns and the service keeps its list. Otherwise it finds the playing item in the new
   * list and copies the service state into it.
   */
  private void applyPlaylistToService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        if (!servicePlaylist.sameAs(this.playlist)) {
          if (!servicePlaylist.matches(newPlaylist))
            return;
          // The service's index is trusted only if it still points at the service's current item;
          // otherwise the item is searched in the new list, first as an item and then by uri. For
          // example, if the service says index 4 but its current item now sits at 2 in the new
          // list, the new list's index becomes 2.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUrl(currentItem.uri);
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        newPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * The index is set on this list before the service gets it, so the service starts from the same
   * position. Nothing plays when the adapter has no item at that position or the service is not
   * connected, though the list's index has still moved.
   */
  private void playTrack(int position) {
    if (playlist != null)
      playlist.setCurrentIndex(position);
    AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (audioAdapter != null)
      item = audioAdapter.getItem(position);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setResumeRequested(false);
      Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      startIntent.putExtra("com.mivorio.dev665279.app946753.extra.TRACK_INDEX", position);
      startService(startIntent);
      trackTitleView = null;         // Force update of status
      // When not yet bound, the same intent is used to bind, and onServiceConnected updates the
      // controls later.
      if (!serviceBound) {
        bindingPending = true;
        bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlayingUi();   // Show now playing track status
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindingPending) {
      bindingPending = true;
      Intent startIntent = new Intent("com.mivorio.dev665279.app946753.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev665279.app946753.extra.PLAYER_TYPE", 3);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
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
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app946753.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev665279.app946753.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app946753.Radio255336.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev665279.app946753.Radio255336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev665279.app946753.Radio255336.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev665279.app946753.Radio255336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev665279.app946753.Radio255336.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
    updateNowPlayingUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Radio255336_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        final long oneDay = 86400000;
        loadPlaylist(oneDay);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Radio255336_PlaylistManager.isSaving(this))
      savePlaylist();

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // An established binding is released, and so is a bind still pending.
    if (serviceBound || bindingPending) {
      unbindService(playerConnection);
      serviceBound = false;
      bindingPending = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshButton();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackInfoItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * statusText is recorded even when the view is missing, so the text can be restored after
   * recreation.
   */
  private void setTrackTitle(final String title) {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * Acts only when this list is the service's list. The title is written only when trackTitleView
   * is null, which playTrack and onStop force. A position of -1 shows "0:00", and while playing
   * the progress updater is scheduled one second later.
   */
  private void updateNowPlayingUi() {
    if (audioService != null && isCurrentPlaylistPlaying()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null)
          setTrackTitle(audioService.getNowPlayingText());
        int position = audioService.getCurrentPosition();
        String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
        setCurrentTimeText(timeText);
        if (audioService.isPlaying() && currentTimeView != null)
          currentTimeView.postDelayed(progressRunnable, 1000);
      } else {
        String timeText = "0:00";
        setCurrentTimeText(timeText);
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void startBlinking() {
    if (blinkTimer != null)
      blinkTimer.start();
  }

  private void stopBlinking() {
    // Stopping leaves the time view visible, whatever the last blink tick did.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The list travels to the manager through its static current-playlist holder, not in the intent,
   * so it must be set before startService.
   */
  private void savePlaylist() {
    Intent save = new Intent("com.mivorio.dev665279.app946753.Radio255336.PlaylistManager.action.SAVE",
        null, this, Radio255336_PlaylistManager.class);
    save.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.FILENAME", "Radio255336_playlist.json");
    Radio255336_PlaylistManager.setCurrentPlaylist(playlist);
    startService(save);
  }

  /**
   * getPreferences is this activity's own preferences file; "listIndex" is written by
   * saveListState.
   */
  private void restoreListScroll() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private void saveListState() {
    if (layoutManager != null) {
      // -1 means no row is completely visible, for example an empty list, so the top is saved
      // instead.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          // Save the player state along with the list position.
          if (playlist != null) {
            AudioService.State state = playlist.state;
            editor.putString("playerState", state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * A named shared file holding the shuffle and repeat modes, separate from the per-activity file
   * used for the scroll position.
   */
  private SharedPreferences getPrefs() {
    String PREFS_NAME = "com.mivorio.dev665279.app946753.AudioActivity";
    return getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
  }

  /**
   * If the menu item does not exist yet, the request is remembered in progressWhenActionReady and
   * carried out by onCreateOptionsMenu.
   */
  private void showRefreshButton() {
    boolean refreshPending = true;
    if (refreshMenuItem != null) {
      refreshPending = false;
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
    progressWhenActionReady = refreshPending;
  }

  private void hideRefreshButton() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    progressWhenActionReady = false;
  }

  /**
   * Builds an empty list with the screen's settings, passes it through the manager's static
   * holder, and asks the manager to fill it from the resource arrays and save it to the playlist
   * file. The refresh indicator stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
   */
  private void expandPlaylist() {
    Intent expand = new Intent(
        "com.mivorio.dev665279.app946753.Radio255336.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio255336_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio255336/radio_playlist_3";
    builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
    builder.shuffleMode = getPlaybackMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.activityClassName = this.getClass().getName();
    Radio255336_PlaylistManager.setCurrentPlaylist(builder.build());
    expand.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.FILES_RES_ID", R.array.Radio255336_track_files);
    expand.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio255336_track_titles);
    expand.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio255336_track_descriptions);
    expand.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio255336_track_types);
    expand.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.FILENAME", "Radio255336_playlist.json");
    expand.putExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expand);
    showRefreshButton();
  }

  /**
   * A saved mode wins; valueOf throws if the stored name is not a ShuffleMode constant. With
   * nothing saved the mode comes from this list, then from the service, and finally defaults to
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaybackMode() {
    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (mode == null) {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (this.audioService != null)
        mode = this.audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Creates the adapter once and afterwards only swaps its list, then scrolls to the saved row.
   * Autoplay runs here as well as in onServiceConnected, because either the list or the service
   * may arrive last.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null) {
      AudioListAdapter adapter = new AudioListAdapter(this,
          this, this, playlist, R.layout.audio_list_row_radio255336);
      recyclerView.setAdapter(adapter);
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    restoreListScroll();
    // Should we start now?
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
        boolean autoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying);
        if (autoPlay)
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
        boolean autoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying);
        if (autoPlay)
          playTrack(0);
        autoPlayPending = false;
      }
    }
  }

  /**
   * True whenever this list matches the service's list, whatever the playback state, so it is also
   * true while paused or stopped.
   */
  private boolean isCurrentPlaylistPlaying() {
    return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
  }

  /**
   * With no cache service or an empty uri, the file counts as missing.
   */
  private boolean cacheFileExists(String uri) {
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getItemPath(uri)).exists();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Before API 23 there is no runtime check for writing system settings, so it counts as allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  private boolean isPhoneCapable() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A device with no phone service returns PHONE_TYPE_NONE.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Updates the seek bar, when present, and the time text from the service position, showing
   * "0:00" for -1. It reposts itself one second later on the seek bar or the time view while
   * playback continues, and stops once the service is not playing.
   */
  private final Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          String timeText;
          if (position != -1) {
            seekBar.setProgress(position);
            timeText = TimeFormatter.format(position);
            setCurrentTimeText(timeText);
          } else {
            seekBar.setProgress(position);
            timeText = "0:00";
            setCurrentTimeText(timeText);
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000);
        } else {
          int position = audioService.getCurrentPosition();
          String timeText;
          if (position != -1) {
            timeText = TimeFormatter.format(position);
            setCurrentTimeText(timeText);
          } else {
            timeText = "0:00";
            setCurrentTimeText(timeText);
          }
          if (audioService.isPlaying())
            currentTimeView.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case TRACK_INFO_DIALOG:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface di, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface di) {
                showingTrackInfo = false;
              }
            })
            .create();
        return dialog;
      case LOADING_METADATA:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface di) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(LOADING_METADATA);
            }
          }
        });
        return progressDialog;
    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case TRACK_INFO_DIALOG:
        if (!showingTrackInfo || trackInfoView == null)
          break;
        updateTrackInfoViews();
        break;
      case LOADING_METADATA:
        final AudioItem item = pendingTrackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // A stream whose uri equals the last one that reported status -3 or -1 skips the
            // network and shows the empty info at once.
            if (isDifferentFromLastBad(item.uri)) {
              pendingTrackInfoItem = item;
              StreamInfoTask stationTask = new StreamInfoTask(new StationInfoCallback(this, item));
              infoTask = stationTask;
              stationTask.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, StreamInfo.empty());
            }
          } else {
            pendingTrackInfoItem = item;
            TagReadTask.TagItem listener = new TagInfoCallback(this, item);
            if (item.isAsset()) {
              AssetTagReadTask task = new AssetTagReadTask(listener);
              infoTask = task;
              try {
                String fileName = item.uri;
                String dir = playlist.folder;
                // Assets are opened from the playlist folder when one is set, for example folder
                // "music" and uri "a.mp3" give "music/a.mp3".
                String path = (dir != null && !"".equals(dir)) ? dir + "/" + fileName : fileName;
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              } catch (IOException e) {
                e.printStackTrace();
                infoTask = null;
                pendingTrackInfoItem = null;
                // The failure is posted to the handler rather than handled inline, so the dialog
                // it removes has finished its prepare step first.
                if (handler != null) {
                  handler.post(new AssetOpenFailedRunnable(this, item));
                }
              }
            } else {
              UrlTagReadTask task = new UrlTagReadTask(listener);
              infoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        } else {
          // Nothing to load, for example after a cancel, so the progress dialog is removed with a
          // toast.
          if (handler != null) {
            handler.post(new NoPendingItemRunnable(this));
          }
        }
        break;
    }
  }

  /**
   * The pending task and item are cleared before the dialog is filled, so onSaveInstanceState no
   * longer stores the item.
   */
  private void clearTrackInfo() {
    infoTask = null;
    pendingTrackInfoItem = null;
  }

  /**
   * Resets the scroll offset so a new info dialog starts at the top.
   */
  private void prepareTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  /**
   * Copies the track info strings into the dialog's view once it has been created, whether or not
   * showingTrackInfo is set yet.
   */
  private void updateTrackInfoViews() {
    if (trackInfoView == null)
      return;
    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
    if (title != null) {
      // An empty or missing title shows the "no title" text instead.
      title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
    }
    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    View artistLine = trackInfoView.findViewById(R.id.artist_line);
    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
    // For each field the heading, the divider line and the text are shown or hidden together, so
    // empty fields leave no gap.
    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
      if (artistHeading != null)
        artistHeading.setVisibility(View.VISIBLE);
      if (artistLine != null)
        artistLine.setVisibility(View.VISIBLE);
      if (artistView != null) {
        artistView.setText(trackInfoArtist);
        artistView.setVisibility(View.VISIBLE);
      }
    } else {
      if (artistHeading != null)
        artistHeading.setVisibility(View.GONE);
      if (artistLine != null)
        artistLine.setVisibility(View.GONE);
      if (artistView != null)
        artistView.setVisibility(View.GONE);
    }
    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    View albumLine = trackInfoView.findViewById(R.id.album_line);
    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
      if (albumHeading != null)
        albumHeading.setVisibility(View.VISIBLE);
      if (albumLine != null)
        albumLine.setVisibility(View.VISIBLE);
      if (albumView != null) {
        albumView.setText(trackInfoAlbum);
        albumView.setVisibility(View.VISIBLE);
      }
    } else {
      if (albumHeading != null)
        albumHeading.setVisibility(View.GONE);
      if (albumLine != null)
        albumLine.setVisibility(View.GONE);
      if (albumView != null)
        albumView.setVisibility(View.GONE);
    }
    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    View yearLine = trackInfoView.findViewById(R.id.year_line);
    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
    if (trackInfoYear != null && trackInfoYear.length() > 0) {
      if (yearHeading != null)
        yearHeading.setVisibility(View.VISIBLE);
      if (yearLine != null)
        yearLine.setVisibility(View.VISIBLE);
      if (yearView != null) {
        yearView.setText(trackInfoYear);
        yearView.setVisibility(View.VISIBLE);
      }
    } else {
      if (yearHeading != null)
        yearHeading.setVisibility(View.GONE);
      if (yearLine != null)
        yearLine.setVisibility(View.GONE);
      if (yearView != null)
        yearView.setVisibility(View.GONE);
    }
    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
      if (shoutcastHeading != null)
        shoutcastHeading.setVisibility(View.VISIBLE);
      if (shoutcastLine != null)
        shoutcastLine.setVisibility(View.VISIBLE);
      if (shoutcastView != null) {
        shoutcastView.setText(trackInfoShoutcast);
        shoutcastView.setVisibility(View.VISIBLE);
      }
    } else {
      if (shoutcastHeading != null)
        shoutcastHeading.setVisibility(View.GONE);
      if (shoutcastLine != null)
        shoutcastLine.setVisibility(View.GONE);
      if (shoutcastView != null)
        shoutcastView.setVisibility(View.GONE);
    }
    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
      if (descriptionHeading != null)
        descriptionHeading.setVisibility(View.VISIBLE);
      if (descriptionLine != null)
        descriptionLine.setVisibility(View.VISIBLE);
      if (descriptionView != null) {
        descriptionView.setText(trackInfoDescription);
        descriptionView.setVisibility(View.VISIBLE);
        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          // The scroll is posted so it runs after the new text has been laid out.
          scrollView.post(new Runnable() {
            public void run() {
              scrollView.scrollTo(0, trackInfoScrollY);
            }
          });
        }
      }
    } else {
      if (descriptionHeading != null)
        descriptionHeading.setVisibility(View.GONE);
      if (descriptionLine != null)
        descriptionLine.setVisibility(View.GONE);
      if (descriptionView != null)
        descriptionView.setVisibility(View.GONE);
    }
  }

  /**
   * A null link counts as not different, so a live stream without a uri shows empty info without a
   * lookup.
   */
  private boolean isDifferentFromLastBad(String link) {
    String lastBad = lastBadHtml;
    return (link != null && !link.equals(lastBad));
  }

  /**
   * Clears the task state at once, then posts the dialog switch. An empty result is tested by
   * reference against StreamInfo.empty() and gives just the item title. Otherwise the song title
   * goes under the station name, and five lines list status, listeners, peak, maximum and bitrate,
   * with a streamStatus of 0 shown as offline.
   */
  private void showTrackInfo(final AudioItem item,
                             final StreamInfo result) {
    infoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(LOADING_METADATA);
          String metadataText = "";
          if (result == null || result == StreamInfo.empty()) {
            trackInfoTitle = item.title;
          } else {
            String endl = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + endl + endl + result.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            String status = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                result.currentListeners, result.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
            metadataText = status + endl;
            metadataText += currentListeners + endl;
            metadataText += peakListeners + endl;
            metadataText += maxListeners + endl;
            metadataText += bitrate;
          }
          // Live streams have no artist, album or year; blank strings make updateTrackInfoViews
          // hide those sections.
          trackInfoShoutcast = metadataText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          isDifferentFromLastBad(item.uri);
        }
      });
    }
  }

  /**
   * Forwards station info results for one item to its Radio255336.
   */
  private static final class StationInfoCallback implements StreamInfoTask.Callback {
    final Radio255336 radio;
    final AudioItem item;

    StationInfoCallback(Radio255336 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public void onStreamInfoLoaded(StreamInfo info) {
      radio.showTrackInfo(item, info);
    }

    @Override
    public void onStatus(String streamUrl, int statusCode) {
      // Only codes -3 and -1 keep the stream url in lastBadHtml; other codes are ignored.
      if (statusCode == -3 || statusCode == -1)
        radio.lastBadHtml = streamUrl;
    }
  }

  /**
   * Tag reader callback for one item. A failed read is treated like a read with no tags, so the
   * dialog still shows the item title and description.
   */
  private static final class TagInfoCallback implements TagReadTask.TagItem {
    final Radio255336 radio;
    final AudioItem item;

    TagInfoCallback(Radio255336 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public void onTaskCompleted(AudioItem trackinfo) {
      // The loading dialog is removed and the task state cleared before the info dialog is filled
      // and shown.
      radio.removeDialog(LOADING_METADATA);
      radio.clearTrackInfo();
      radio.trackInfoTitle = item.title;
      if (trackinfo != null) {
        radio.trackInfoArtist = trackinfo.artist;
        radio.trackInfoAlbum = trackinfo.album;
        radio.trackInfoYear = trackinfo.year;
      } else {
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.updateTrackInfoViews();
      radio.showingTrackInfo = true;
      radio.prepareTrackInfoDialog();
      radio.showDialog(TRACK_INFO_DIALOG);
    }

    @Override
    public void onTagReadFailed(AudioItem track, Exception e) {
      onTaskCompleted(null);
    }
  }

  /**
   * Gives the same result as a failed tag read when the asset cannot be opened: title and
   * description only.
   */
  private static final class AssetOpenFailedRunnable
      implements Runnable {
    final Radio255336 radio;

    final AudioItem item;

    AssetOpenFailedRunnable(Radio255336 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public void run() {
      radio.removeDialog(LOADING_METADATA);
      radio.clearTrackInfo();
      radio.prepareTrackInfoDialog();
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.updateTrackInfoViews();
      radio.showingTrackInfo = true;
      radio.showDialog(TRACK_INFO_DIALOG);
    }
  }

  /**
   * Used when the loading dialog is shown with no pending item; it removes the dialog and tells
   * the user with a toast.
   */
  private static final class NoPendingItemRunnable implements Runnable {
    final Radio255336 radio;

    NoPendingItemRunnable(Radio255336 radio) {
      this.radio = radio;
    }

    @Override
    public void run() {
      radio.removeDialog(LOADING_METADATA);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reacts to the playlist manager. A load or expansion replaces the shown list, resets repeat to
   * OFF, reapplies the saved shuffle mode, hands the list to the service and refreshes the rows. A
   * missing saved list triggers an expansion, and an expansion error hides the refresh indicator.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean playlistIsPlaying;
      if ("com.mivorio.dev665279.app946753.Radio255336.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // playlistIsPlaying is computed before playlist is replaced, so it compares the service's
        // list with the list the activity showed until now. It is true when the service has no
        // list or its list is the same as that old list, and false without a service.
        playlistIsPlaying = !(audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playbackMode = Radio255336.this.getPlaybackMode();

        // Load the playlist in the playlist manager.
        Playlist loadedPlaylist = Radio255336_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // Show the list.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playbackMode;
          applyPlaylistToService(playlist);
          refreshPlaylistAdapter();

          // The loaded list is written back at once through the manager.
          savePlaylist();

          // A true value also means audioService is not null, since the test above is false
          // without a service.
          if (playlistIsPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updateNowPlayingUi();

          if (audioService != null && isCurrentPlaylistPlaying()
              && audioService.getState() == AudioService.State.Paused) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev665279.app946753.Radio255336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev665279.app946753.Radio255336.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        playlistIsPlaying = !(audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playbackMode = Radio255336.this.getPlaybackMode();

        // Load the playlist in the playlist manager.
        Playlist loadedPlaylist = Radio255336_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // Show the list.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playbackMode;
          applyPlaylistToService(playlist);
          refreshPlaylistAdapter();

          if (playlistIsPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshButton();
      } else if ("com.mivorio.dev665279.app946753.Radio255336.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev665279.app946753.Radio255336.PlaylistManager.broadcast.ERROR".equals(action)) {
        String errorStringValue = intent.getStringExtra("com.mivorio.dev665279.app946753.PlaylistManager.extra.STATUS");
        if (errorStringValue != null) {
          // valueOf throws if the STATUS extra is not a PlaylistStatus name; only ERROR_EXPANDING
          // changes anything here.
          PlaylistStatus status = PlaylistStatus.valueOf(errorStringValue);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshButton();
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev665279.app946753.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev665279.app946753.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Mirrors AudioService broadcasts into the controls, but only while this list is the service's
   * list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        // Status changed due to a playlist not owned by this activity. Ignore.
        return;
      }
      if ("com.mivorio.dev665279.app946753.broadcast.STATE_CHANGED".equals(action)) {
        String stateValue = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.STATE");
        intent.getIntExtra("com.mivorio.dev665279.app946753.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a State name, because valueOf throws on null or on any
        // other string.
        AudioService.State state = AudioService.State.valueOf(stateValue);
        switch (state) {
          // Preparing shows the pause button at once, resets the progress and stops blinking, so
          // the controls react before audio starts.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          case Playing:
            updateNowPlayingUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          // Stopped resets the progress and clears the title unless it already shows "no track".
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            String timeText = "0:00";
            setCurrentTimeText(timeText);
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track)))
                setTrackTitle("");
            }
            break;
        }

        // The rows are redrawn after every state change, so each row's playing state follows the
        // service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev665279.app946753.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra counts as 0.
          int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app946753.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          String timeText = TimeFormatter.format(seekPosition);
          setCurrentTimeText(timeText);
        } else {
          int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app946753.extra.SEEK_POSITION", 0);
          String timeText = TimeFormatter.format(seekPosition);
          setCurrentTimeText(timeText);
        }
      } else if ("com.mivorio.dev665279.app946753.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.NOW_PLAYING_TEXT");
        // Empty text becomes "no track". While stopped, any other text keeps what is shown, such
        // as an error, unless "no track" is already shown.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          // Keep the shown text when playback is stopped and no "no track" status is shown.
          boolean isStopped = (audioService != null && audioService.getState() == AudioService.State.Stopped);
          if (isStopped && statusText != null) {
            if (!statusText.equals(getString(R.string.no_track)))
              nowPlayingText = statusText;
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.mivorio.dev665279.app946753.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev665279.app946753.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.ERROR_MESSAGE");
        if (error != null)
          setTrackTitle(error);
      }
    }
  }

  /**
   * Exactly one of play and pause is visible: pause only while playing a list that matches this
   * one, play otherwise.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean isCurrentPlaylistPlaying = isPlaying && isCurrentPlaylistPlaying();
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (isCurrentPlaylistPlaying)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (isCurrentPlaylistPlaying)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Background check that brings each cache entry of this list in line with storage and playback.
   * The activity field must be set before execute, because doInBackground reads the list and both
   * services through it. It returns whether any entry changed, and onPostExecute redraws the rows
   * on the UI thread unless the task was cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio255336 activity;

    @Override
    protected Object doInBackground(Object[] parameters) {
      Playlist activityPlaylist = this.activity.playlist;
      boolean changed = false;
      if (activityPlaylist != null && this.activity.audioCacheService != null) {
        boolean storageAvailable = NetworkState.isStorageAvailable();
        boolean networkAvailable = NetworkState.isAvailable();
        if (this.activity.audioService != null) {
          // When another list is playing, the empty item stands in for the current track, so no
          // row of this list is treated as the one playing.
          boolean playingListIsCurrent = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
          AudioItem currentItem = playingListIsCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          for (int i = 0; i < count && !this.isCancelled(); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String checkItemUri = item.uri;
              boolean checkItemIsCurrent = item.isSameTrack(currentItem);
              if (this.activity.audioCacheService.hasItem(checkItemUri)) {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(checkItemUri);
                // A cache file stays in use only while storage is available and the file still exists.
                // A DOWNLOADED entry switches to its file under the same condition and otherwise
                // drops back to NONE.
                if (cacheItem.cached) {
                  if (!(storageAvailable && this.activity.cacheFileExists(checkItemUri))) {
                    this.activity.audioCacheService.setItemFlag(checkItemUri, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  if (storageAvailable && this.activity.cacheFileExists(checkItemUri)) {
                    this.activity.audioCacheService.setItemFlag(checkItemUri, true);
                  } else {
                    this.activity.audioCacheService.setItemState(checkItemUri, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                CacheItem.Status cacheItemState = cacheItem.status;
                // While the network is up, queued entries are enqueued again. The downloadable and
                // live-stream check matches the one used when items are first enqueued from the
                // menu.
                if (networkAvailable && cacheItemState == CacheItem.Status.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                    this.activity.audioCacheService.download(item.uri);
                } else if ((cacheItemState == CacheItem.Status.PLAYING || cacheItemState == CacheItem.Status.STREAMING)
                    && (!playingListIsCurrent || !checkItemIsCurrent)) {
                  this.activity.audioCacheService.setItemState(checkItemUri, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // The current track's entry takes the service state: STREAMING or PLAYING while
              // playing, PAUSED while paused, and unchanged when stopped.
              if (playingListIsCurrent && checkItemIsCurrent) {
                CacheItem.Status state;
                if (this.activity.audioService.isPlaying()) {
                  state = this.activity.audioService.isStreaming()
                      ? CacheItem.Status.STREAMING
                      : CacheItem.Status.PLAYING;
                } else {
                  if (!this.activity.audioService.isPaused())
                    continue;
                  state = CacheItem.Status.PAUSED;
                }
                this.activity.audioCacheService.setItemState(checkItemUri, state);
                changed = true;
              }
            }
          }
        } else {
          // Without a player service only the file checks run: a cached entry whose file is gone
          // loses its flag, and a downloaded entry becomes cached or drops back to NONE.
          int count = this.activity.playlist.size();
          for (int i = 0; i < count && !this.isCancelled(); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String checkItemUri = item.uri;
              if (this.activity.audioCacheService.hasItem(checkItemUri)) {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(checkItemUri);
                if (cacheItem.cached) {
                  if (storageAvailable && this.activity.cacheFileExists(checkItemUri))
                    continue;
                  this.activity.audioCacheService.setItemFlag(checkItemUri, false);
                } else {
                  if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                    continue;
                  if (storageAvailable && this.activity.cacheFileExists(checkItemUri)) {
                    this.activity.audioCacheService.setItemFlag(checkItemUri, true);
                  } else {
                    this.activity.audioCacheService.setItemState(checkItemUri, CacheItem.Status.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // A cancelled task, or a run with nothing changed, leaves the rows as they are.
      if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
