/*
 * Plays one playlist at a time with a single MediaPlayer. Intents drive it through onStartCommand,
 * and bound screens use the public methods through ServiceBinder. Every state change goes through
 * setState, which mirrors it onto the playlist, broadcasts it and switches the foreground
 * notification. A PLAY for a playlist that is not loaded yet is held as pendingPlaylistId and
 * pendingIndex. The static onPlaylistLoaded hook then resumes it on the main thread through
 * instance. Stopped always ends with stopSelf.
 */
package com.mivorio.dev665279.app946753;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays a playlist with MediaPlayer. The radio screens bind to it through ServiceBinder, hand it
 * their playlist and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it reports
 * through local broadcasts. While a track plays it runs in the foreground with a notification
 * that reopens the playing screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time between prepareAsync and onPrepared; Paused keeps the prepared
     * player for resume.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev665279.app946753.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * Channel id for the playback notification; created on Android O and later before each
     * notification is built.
     */
    private static final String NOTIFICATION_CHANNEL = "audio";
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the static hooks the playlist managers call from their workers
    private static volatile AudioService instance;
    // Screen class names by playlist id, from the playlists that carry one (expanded lists do not)
    private static final Map<String, String> screens = new ConcurrentHashMap<String, String>();

    /**
     * Set by the latest bind or start intent and echoed in every STATE_CHANGED broadcast, so
     * listeners can tell which player reports.
     */
    public int playerType;
    /**
     * Created on the first prepare, reused through reset, and released only in onDestroy or
     * clearCurrentTrack.
     */
    MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private String nowPlayingText = "";
    /**
     * prepared guards getCurrentPosition, which must not query a player that has no prepared
     * source; resumeRequested marks a PLAY waiting for its playlist.
     */
    private boolean prepared, resumeRequested;
    // A PLAY that waits for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * Index from the waiting PLAY, applied by playAt once onPlaylistLoaded sees the matching
     * playlist.
     */
    private int pendingIndex;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the previous type when the bind intent has none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                // PAUSE is ignored unless already playing; while preparing, onPrepared would start
                // the track anyway.
                if (state == State.Playing) {
                    player.pause();
                    setState(State.Paused);
                    // Sends the frozen position so screens can show where playback paused.
                    broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
                }
            } else if (ACTION_STOP.equals(action)) {
                if (player != null) {
                    // The player is null if nothing was ever prepared; reset returns it to idle so
                    // a late onPrepared cannot start it.
                    player.reset();
                }
                prepared = false;
                setState(State.Stopped);
            } else if (ACTION_PREVIOUS.equals(action)) {
                // previous and next return false at the list's ends (per their repeat rules), and
                // then nothing changes.
                if (playlist != null && playlist.previous()) {
                    prepare(playlist.getCurrentItem());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                    prepare(playlist.getCurrentItem());
                }
            }
        }
        // After the system kills the service it is not restarted; playback must be started again
        // by a new intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a load posted by onPlaylistLoaded after this finds no service and does
        // nothing.
        instance = null;
        if (player != null) {
            player.release();
            player = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX of the playlist (-1 or an invalid index: the first track). With a
     * PLAYLIST_ID that is not the current playlist, it sends PLAYLIST_LOAD_INTENT and waits for
     * onPlaylistLoaded, showing TITLE meanwhile.
     */
    private void play(Intent intent) {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // No PLAYLIST_ID, or the one already held, plays from the current playlist right away.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            // Set before sending the load intent so that onPlaylistLoaded, posted later, finds the
            // request waiting.
            setResumeRequested(true);
            final String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                // With no load intent the request still waits, and only a load from elsewhere
                // resumes it.
                if (loadIntent != null) {
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent ends the wait and reports the missing playlist.
                setResumeRequested(false);
                fail(getString(R.string.error_no_playlist));
            }
            return;
        }
        // A direct PLAY drops any earlier waiting request, so a late load cannot override it.
        setResumeRequested(false);
        playAt(index);
    }

    private void playAt(int index) {
        if (playlist == null || playlist.size() == 0) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        // Out-of-range falls back to the first track: for five tracks, -1 or 7 plays index 0, and
        // 3 plays index 3.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        final AudioItem item = playlist.getCurrentItem();
        // Tapping the same track does not restart it; only when stopped does the same uri get
        // prepared again.
        if (state != State.Stopped && item.isSameTrack(currentItem)) {
            // Already this track: a paused one resumes, a playing one goes on
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        prepare(item);
    }

    /**
     * Makes item the current track and prepares it; onPrepared starts it.
     */
    private void prepare(AudioItem item) {
        currentItem = item;
        prepared = false;
        // Titleless tracks show their uri until TITLE or metadata replaces it.
        nowPlayingText = item.title != null && !item.title.isEmpty() ? item.title : item.uri;
        setState(State.Preparing);
        // Sent before the player is touched, so screens move the highlight even if preparing
        // fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        setNowPlayingText(nowPlayingText);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset puts the reused player back into the idle state, the only state where
            // setDataSource is accepted.
            player.reset();
        }
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder, e.g. folder "radio" and uri
                // "a.mp3" open "radio/a.mp3".
                final AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                // The offset and length select this asset's bytes within the app package file the
                // descriptor points to.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Must be set before preparing; a later change has no effect on this source.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Returns at once; onPrepared or onError follows on the thread that created the
            // player.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Returns the player to idle after a half-set source, so the next prepare starts
            // clean.
            player.reset();
            fail(getString(R.string.audio_unable_to_play, nowPlayingText));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Starts only if nothing changed the state since prepare; once stopped, a prepared track
        // stays silent.
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    /**
     * The next track by the playlist's repeat mode; stops after the last one with repeat off.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat mode, unlike the MANUAL step used for NEXT.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            prepare(playlist.getCurrentItem());
        } else {
            mp.reset();
            prepared = false;
            setState(State.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        fail(getString(R.string.audio_unable_to_play, nowPlayingText));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and advance to the next track.
        return true;
    }

    /**
     * Stopped first, then ERROR: the screens blank the title on Stopped and then show the message.
     */
    private void fail(String message) {
        prepared = false;
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The mirrored state is what AudioListAdapter reads to bold the current row.
            playlist.state = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (newState == State.Preparing || newState == State.Playing) {
            // Each call rebuilds the notification, so the title and now-playing text stay current.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // Paused leaves the service out of the foreground but keeps the notification; Stopped
            // removes it.
            stopForeground(newState == State.Stopped);
        }
        if (newState == State.Stopped) {
            // A bound service lives on until its clients unbind, so stopSelf here ends only an
            // unbound one.
            stopSelf();
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Opens the screen of the playing list with fromNotification, so it does not start playing by
     * itself; the launcher screen when that screen is not known.
     */
    private android.app.Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The playlist's own screen first, then one remembered for its id, since expanded
        // playlists carry no class name.
        final String screen = playlist == null ? null
                : playlist.activityClassName != null ? playlist.activityClassName : screens.get(String.valueOf(playlist.id));
        Intent open = screen != null ? new Intent().setClassName(this, screen)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        // getLaunchIntentForPackage can give null, so an empty intent keeps the builder going.
        if (open == null) {
            open = new Intent();
        }
        open.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(playlist != null && playlist.name != null ? playlist.name : getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
    }

    private static void rememberScreen(Playlist p) {
        // Playlists missing either value are not remembered; an earlier entry for the id stays.
        if (p != null && p.id != null && p.activityClassName != null) {
            screens.put(p.id, p.activityClassName);
        }
    }

    /**
     * Called by a playlist manager's worker for every fresh load: a PLAY waiting for this
     * playlist starts now.
     */
    public static void onPlaylistLoaded(final Playlist p) {
        rememberScreen(p);
        // Posted to the main thread, where onStartCommand and the player callbacks also run, so
        // the service's fields are used from one thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                // Loads with no waiting PLAY, or for another playlist id, are ignored and leave
                // playback untouched.
                if (service != null && service.resumeRequested && p != null && p.id != null
                        && p.id.equals(service.pendingPlaylistId)) {
                    service.setPlaylist(p);
                    service.setResumeRequested(false);
                    service.playAt(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker with the expanded playlist: as after a fresh load, a
     * PLAY waiting for it starts now.
     */
    public static void onPlaylistExpanded(Playlist p) {
        onPlaylistLoaded(p);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only replaces the reference; playback goes on.
     */
    public void setPlaylist(Playlist p) {
        rememberScreen(p);
        playlist = p;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Milliseconds, or -1 when nothing is prepared.
     */
    public int getCurrentPosition() {
        // Before onPrepared, and after a stop or a failure, this stays -1 rather than querying the
        // player.
        return prepared && player != null ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        // Preparing counts as playing, so controls show pause while a stream is still buffering.
        return state == State.Playing || state == State.Preparing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && state != State.Stopped;
    }

    public void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    /**
     * Releases the player and forgets the current track, so the next PLAY starts from the
     * beginning.
     */
    public void clearCurrentTrack() {
        // Released rather than reset; the next prepare creates a fresh player with its listeners.
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
        prepared = false;
        // Going to Stopped also calls stopSelf and drops the foreground notification.
        setState(State.Stopped);
        setNowPlayingText("");
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored while there is no playlist; the mode is not kept for a later one.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the answer is SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action getters let bound screens build start intents without copying the private
     * strings.
     */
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
}
