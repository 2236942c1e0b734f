/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome as a local broadcast and keeps a status enum in private shared preferences, which
 * readStatus and the is* helpers read back. Loading reads a file through PlaylistLoader, checks
 * its age, passes the result to AudioService and keeps it in the static currentPlaylist. Expanding
 * builds a larger playlist from four string-array resources on top of that current playlist and
 * can save it, while saving writes currentPlaylist to a file, so both depend on an earlier load. A
 * cancel arrives through onStartCommand, which sets a flag and flags the live loader and expander;
 * the worker checks these after each step.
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

public class Radio255335_PlaylistManager extends IntentService {
    // Variables
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value written to preferences; broadcastError and the not-loaded broadcast copy
     * this field's name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so a playlist loaded by one service instance is still available when a later expand
     * or save intent starts a new instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel intent; checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;

    // Constants
    public static String getActionPrefix() { return "com.mivorio.dev665279.app946753.Radio255335.PlaylistManager." ; }
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev665279.app946753.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app946753.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev665279.app946753.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app946753.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app946753.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app946753.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app946753.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app946753.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app946753.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS = "STATUS";

	public Radio255335_PlaylistManager() {
		super("Radio255335_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylistFile accept the file however old it is, unlike the one-day
	 * default used when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio255335_PlaylistManager.class);
		intent.putExtra(Radio255335_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio255335_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws if the stored string is
	 * not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev665279.app946753.Radio255335.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return result ;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading here, and as saving in isSaving, because an expansion can
	 * end with a save.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
        super.onCreate();

        // Cache often used stuff
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while SAVING, so a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isStarted()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isStarted()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 × 60 × 60 × 1000.
                long maxAge = intent.getLongExtra(Radio255335_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				if (filename != null && !"".equals(filename))
				{
                    Playlist playlist = loadPlaylistFile(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel that arrives during
                    // the load is reported as CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent returnIntent = new Intent();
							returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            returnIntent.putExtra(EXTRA_FILENAME, filename);
							returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(returnIntent);
						}
					}
					else
					{
						Intent returnIntent = new Intent();
						returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status comes from loadPlaylistFile: NOT_FOUND, STALE or
						// ERROR_LOADING, or still LOADING if the loader stopped without an
						// exception.
						returnIntent.putExtra(EXTRA_STATUS, status.name());
						returnIntent.putExtra(EXTRA_FILENAME, filename);
				    	broadcastManager.sendBroadcast(returnIntent);
					}
				}
				else
				{
					// A missing or empty filename skips loading altogether.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String id = playlist.id;
		            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so savePlaylist later rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;

                    // Checked before any resources are read, so a cancel that came in while
                    // earlier intents ran skips the expansion entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
					else if (playlist != null)
					{
		                Resources  res = getResources();
		                if (res != null)
		                {
			                // Kept in the field so that onStartCommand and onDestroy can cancel it
			                // while it builds.
			                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			    			if (expander != null)
			    			{
				    			String[] resFilenames = res.getStringArray(filesResId);
				    	    	String[] resTitles = res.getStringArray(titlesResId);
				    	    	String[] resDescriptions = res.getStringArray(descriptionsResId);
				    	    	String[] resTrackTypes = res.getStringArray(trackTypesResId);
				        		// The expanded playlist inherits screen, style, options, source
				        		// and extras from the current one.
				        		expander.activityClassName = playlist.activityClassName;
				        		expander.style = playlist.style;
				        		expander.options = playlist.options;
				        		expander.source = playlist.source;
				        		expander.extras = playlist.extras;

				        		// The four arrays are passed as parallel lists of file, title,
				        		// description and track type per track.
				        		expandedPlaylist = expander.addTracks(resFilenames, resTitles, resDescriptions, resTrackTypes).build();
			    			}
		                }
                    }

                    // Checked after build(), so a cancel that arrives during expansion discards
                    // the result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (expandedPlaylist != null)
					{
						// Status becomes EXPANDED before AudioService is told, so a readStatus
						// call from that callback no longer sees EXPANDING.
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, which currentPlaylist is switched to
						// afterwards.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent returnIntent = new Intent();
							returnIntent.setAction(BROADCAST_EXPANDED);
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replacing currentPlaylist here makes a later ACTION_SAVE write the
							// expanded playlist.
							currentPlaylist = expandedPlaylist;
							returnIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					    	broadcastManager.sendBroadcast(returnIntent);
						}

						// The save runs after the expanded broadcast, so receivers get
						// BROADCAST_EXPANDED before BROADCAST_SAVED or BROADCAST_ERROR, and the
						// status moves on from EXPANDED through SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					// No playlist has been loaded, so the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set first so onDestroy leaves the loader alone during the save.
				setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current; if nothing has been loaded, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

    /**
     * Runs on the main thread when the intent is delivered, before it is queued, so a cancel
     * reaches work already running on the worker thread. The cancel intent is still passed to
     * super and later reaches the empty branch in onHandleIntent. stopSelf leads to onDestroy,
     * which cancels again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The time is taken before load, and age is now minus the file's timestamp. For example, with
     * maxAge 86400000 and a timestamp two hours earlier, age is 7200000 and the playlist is FRESH.
     * A timestamp in the future gives a negative age and STALE unless maxAge is 0 or less.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
        if (loader != null) {
		    try {
			    long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or stopped loader leaves the playlist null without changing the
				// status.
				if (!loader.isCancelled() && !loader.isStopped()) {
					long age = now - loader.timestamp;
					if (maxAge <= 0L || age >= 0L && age <= maxAge) {
						playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
			    }
		    }
		    catch (FileNotFoundException ex) {
			    // Caught before IOException, of which it is a subclass, so a missing file is told
			    // apart from a read failure.
			    setStatus(PlaylistStatus.NOT_FOUND);
		    }
		    catch (IOException e) {
			    setStatus(PlaylistStatus.ERROR_LOADING);
			    e.printStackTrace();
		    }
        }
		return playlist;
	}
	
	/**
	 * commit writes synchronously, so readStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
	}

 	private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev665279.app946753.Radio255335.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

	/**
	 * Replaces the loader field with a saving loader, which onDestroy leaves alone while the
	 * status is SAVING. Only a successful save returns early; a null playlist, an empty filename
	 * or an IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
			    loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		Intent returnIntent = new Intent();
		returnIntent.setAction(BROADCAST_SAVED);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra(Radio255335_PlaylistManager.EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(returnIntent);
	}

	/**
	 * EXTRA_STATUS is taken from the field, so callers set the error status first to have it
	 * included.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent returnIntent = new Intent();
		returnIntent.setAction(BROADCAST_ERROR);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra(Radio255335_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			returnIntent.putExtra(Radio255335_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			returnIntent.putExtra(Radio255335_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(returnIntent);
	}
}
