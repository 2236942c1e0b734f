package com.mivorio.dev665279.app946753;

import android.content.ContentProvider;

/**
 * A ContentProvider base class for SQLite databases.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    // Per-thread flag for whether a transaction is in progress.
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
