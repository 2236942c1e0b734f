/*
 * Runs as an Android IntentService that loads, expands and saves playlists on its worker thread,
 * reports each outcome through local broadcasts, and persists a status value in private
 * SharedPreferences so other components can query it through readStatus and the is* helpers.
 * onHandleIntent dispatches on the intent action: LOAD runs loadPlaylist and keeps the result in
 * the static currentPlaylist, EXPAND builds a new playlist from the current one plus tracks from
 * string-array resources and may save it, and SAVE writes the current playlist to a file. Cancel
 * requests arrive in onStartCommand on the main thread, so the volatile cancelled flag and the
 * loader and expander fields are the state shared between the two threads. Status must be set
 * before broadcastError runs, because error broadcasts carry the in-memory status.
 */
package com.mivorio.dev665279.app946753;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio255334_PlaylistManager extends IntentService {

    /**
     * Actions that onHandleIntent dispatches on; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts, sent only through the LocalBroadcastManager, so only receivers
     * registered with that manager in this process get them.
     */
    private static final String BROADCAST_INTENT_PLAYLIST_LOADED = "com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_INTENT_PLAYLIST_NOT_LOADED = "com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_INTENT_PLAYLIST_EXPANDED = "com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_INTENT_PLAYLIST_SAVED = "com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_INTENT_ERROR = "com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the action strings and do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev665279.app946753.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app946753.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev665279.app946753.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app946753.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app946753.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app946753.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app946753.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app946753.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app946753.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * readStatus and putStatus must use the same file name and key, or the static queries would
     * never see what the service writes.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev665279.app946753.Radio255334.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    // Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Current loader/saver and expander
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread by onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Current playlist
    private static Playlist currentPlaylist;

    // Cancelled flag
    private volatile boolean cancelled;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio255334_PlaylistManager() {
        super(Radio255334_PlaylistManager.class.getSimpleName());
    }

    /**
     * Matches the start of every action and broadcast string above, but not the extra keys.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev665279.app946753.Radio255334.PlaylistManager.";
    }

    /**
     * Creates intent to load a playlist
     *
     * @param context       The context to create the intent with
     * @param fileName      The file name of the playlist
     * @return The intent
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        // An explicit component plus the action, so onHandleIntent routes it to the LOAD branch.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio255334_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check, since loadPlaylist only applies it when
        // maxAgeMillis > 0; the 24-hour default in onHandleIntent applies only to intents without
        // this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist
     * @param fileName The file name of the playlist
     * @param maxAgeMillis Maximum file age
     * @return Playlist if successful, null otherwise and sets manager status
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        // Stays null on cancel, stale file, missing file or read error; only the fresh path
        // assigns it.
        Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark this
        // loader cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // playlist's age.
                final long loadAttemptTimestamp = System.currentTimeMillis();
                // Load the playlist
                loader.load(this, fileName);
                // Stop if loading was cancelled or stopped
                if (loader.isCancelled() || loader.isStopped()) {
                    // Returns without setting a status; the caller detects the cancellation itself
                    // through the cancelled flag or loader.isCancelled.
                    return playlist;
                }
                // If max age is specified and playlist is stale, don't load it
                final long age = loadAttemptTimestamp - loader.timestamp;
                // Example: with maxAgeMillis 86400000 and a loader timestamp 90000000 ms before
                // the attempt, age is 90000000, which exceeds the limit, so the result is STALE
                // and null; a timestamp later than the attempt gives a negative age and is treated
                // as stale too.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist as current
                    // and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sets the current playlist
     * @param playlist The playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Static, so the playlist outlives this service instance and stays visible to
        // getCurrentPlaylist for the life of the process.
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist
     * @param playlist The playlist to save
     * @param fileName The filename to save it as
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist, or a null or empty name, skips straight to ERROR_SAVING below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later cancel or onDestroy acts on this saver rather
            // than on an earlier loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here keeps the success path from falling through to the error status
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or when save throws; the error broadcast reports
        // ERROR_SAVING because the status is set first.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sets the status of the manager and persists its new state
     * @param status The new status
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is updated first so broadcasts read the new value; putStatus then writes it
        // with commit, which is synchronous, so a readStatus right after sees it.
        this.status = status;
        putStatus(PREFERENCE_STATUS, status);
    }

    /**
     * Broadcasts that a playlist has been saved
     * @param fileName The file name of the saved playlist
     */
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_INTENT_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true if the manager is currently expanding
     * @param contextWrapper A ContextWrapper (Activity, etc)
     * @return True if the manager is currently expanding
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // Reads the persisted value, so it reports the last status any instance wrote, even after
        // the service has stopped.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the manager is currently loading
     * @param contextWrapper A ContextWrapper (Activity, etc)
     * @return True if the manager is currently loading
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the manager is currently saving
     * @param contextWrapper A ContextWrapper (Activity, etc)
     * @return True if the manager is currently saving
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving as well, since an expansion can end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the manager status
     * @param contextWrapper A ContextWrapper (Activity, etc)
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Returned when no status has ever been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREFERENCE_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Persists manager status
     * @param name The status parameter name
     * @param status The status parameter value
     */
    private void putStatus(final String name, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stores the enum name, which readStatus turns back into a constant with valueOf.
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the currently loaded playlist if any
     * @return currently loaded playlist if any
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and the framework runs onCreate before any
        // intent reaches the service.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
        // thread, so a cancel takes effect at once instead of waiting behind queued intents.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel current load or expansion
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels anything still started or
            // running.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass; onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Only interrupt if not saving
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is started or running is marked cancelled; one that has finished
            // keeps its state.
            if (loader != null && (loader.isStarted() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // Cancel the expander if it is still working
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default to 24 hour max age
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                Playlist playlist = null;
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Any of the three sources counts: the flag set in onStartCommand, a cancelled
                    // loader, or a cancelled expander.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_INTENT_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_INTENT_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty file name never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    // Captured up front so every later error broadcast on this path can name the
                    // playlist.
                    final String playlistId = currentPlaylist.id;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                // A missing resource extra yields 0, and getStringArray(0) throws
                                // Resources.NotFoundException, so the caller must supply all four
                                // IDs.
                                final String[] files = getResources().getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
                                final String[] titles = getResources().getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
                                final String[] descriptions = getResources().getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
                                final String[] types = getResources().getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
                                // The expanded playlist takes the same style, options, source,
                                // extras references and screen as the current one.
                                expander.activityClassName = currentPlaylist.activityClassName;
                                expander.style = currentPlaylist.style;
                                expander.options = currentPlaylist.options;
                                expander.source = currentPlaylist.source;
                                expander.extras = currentPlaylist.extras;
                                // The four arrays go to addTracks in the order files, titles,
                                // descriptions, types.
                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checks for a cancel that arrived while the expander was building.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, which setCurrentPlaylist
                            // below also stores.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_INTENT_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers that call
                                // getCurrentPlaylist get the expanded playlist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs on the same worker thread right after expansion, so
                            // the status moves from EXPANDED on to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                                // A null file name passes this check; savePlaylist then records
                                // ERROR_SAVING.
                                if (!"".equals(fileName)) {
                                    savePlaylist(playlist, fileName);
                                }
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist has been loaded or set in this process, so there is nothing to
                    // expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING
                // when they are not.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Broadcasts an error with the current status and optional filename and/or playlist ID
     * @param fileName The filename, if any
     * @param playlistId The playlist ID, if any
     */
    private void broadcastError(final String fileName, final String playlistId) {
        // Filename and playlist ID extras are left out when null, so receivers can use hasExtra to
        // tell which one applies.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_INTENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
