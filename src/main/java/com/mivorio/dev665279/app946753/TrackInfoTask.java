package com.mivorio.dev665279.app946753;

import android.os.AsyncTask;

/**
 * A lookup for the track info dialog, run off the UI thread; the activity keeps the running one
 * so it can cancel it. P is what the lookup reads from and R what it delivers.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
