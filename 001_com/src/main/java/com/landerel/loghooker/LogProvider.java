/*
 * Exposes cached app logs as a read-only content provider table named "logs". init(auth) has to
 * run before any query, since it registers the authority with the UriMatcher and builds the MIME
 * type. Until then no URI matches, so query returns an empty cursor and getType returns an empty
 * string. A matched query copies every row LogCache returns into a MatrixCursor. Insert, delete
 * and update accept nothing and change nothing.
 */
package com.landerel.loghooker;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

public final class LogProvider extends ContentProvider {

    private static final String TAG = "LogHooker.Provider";

    /**
     * Null until init() assigns the authority.
     */
    private static String AUTH = null;
    private static final Uri URI = Uri.parse("content://" + AUTH + "/logs");
    private static final String TABLE = "logs";
    private static String MINE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTH + "." + TABLE;
    private static final int LOG_TABLE = 1;
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final LogCache sCacher = LogCache.instance();

    /**
     * Each call adds another authority mapping to the shared matcher, and MINE is rebuilt from the
     * new authority.
     */
    public static void init(String auth) {
        AUTH = auth;
        MINE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTH + "." + TABLE;
        sMatcher.addURI(AUTH, TABLE, LOG_TABLE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        final String[] COLUMNS = {"time", "pid", "tid", "logid", "prio", "tag", "msg"};
        // 500 is only the initial row capacity; MatrixCursor grows past it.
        MatrixCursor cursor = new MatrixCursor(COLUMNS, 500);
        List<LogRow> list;
        switch (sMatcher.match(uri)) {
            case LOG_TABLE:
                // Integer.MAX_VALUE asks LogCache for all the rows it holds.
                list = sCacher.fetchAppLogs(Integer.MAX_VALUE);
                for (LogRow r : list) {
                    // Values must stay in the same order as COLUMNS above.
                    cursor.addRow(new Object[] {r.time, r.pid, r.tid, r.logId, r.priority, r.tag, r.text});
                }
                break;
            default:
                break;
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // URIs that don't match yield an empty string rather than null.
        String t = "";
        switch (sMatcher.match(uri)) {
            default:
                break;
            case LOG_TABLE:
                t = MINE;
                break;
        }
        return t;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Inserts are ignored and Uri.EMPTY is returned.
        return Uri.EMPTY;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
