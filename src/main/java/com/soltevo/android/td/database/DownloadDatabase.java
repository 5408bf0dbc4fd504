/*
 * Keeps download records, their byte-range chunks and a browsing history in one SQLite database.
 * The static db handle is opened by the constructor and released by close(), and every query and
 * update runs against that one connection. A download enters as a queued row from insertDownload
 * and moves through states via the update methods, which all find the row by FILE_SEQ. It comes
 * back as a Download object from getCompletedDownloads or getUnfinishedDownloads, and its chunk
 * rows are written by insertChunks and read by getChunks. Status is stored as the ordinal of
 * RequestCodes.DownloadState and turned back into the enum by index.
 */
package com.soltevo.android.td.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.base.RequestCodes;
import com.soltevo.android.td.base.SettingsActivity;
import com.soltevo.android.td.lib.BookmarkItem;
import com.soltevo.android.td.lib.ChunkRange;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.ui.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Puts schema creation, schema upgrades and every read and write of the download, chunk and
 * history tables in one place. The file name and schema version are the constants below. The data
 * methods are synchronized on the instance, while the connection they use is static and shared.
 */
public class DownloadDatabase extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 8; // for next version add listener to onUpgrade();
    /**
     * Name of the database file. Changing it makes the helper create a new, empty database instead
     * of opening the existing one.
     */
    private static final String DATABASE_NAME = "TURBODOWNLOADER";
    // database table names;
    private static final String table_downloads = "downloads";
    /**
     * One row per chunk of a download, keyed by the pair (FILE_SEQ, CHUNK).
     */
    private static final String table_chunks = "download_chunks";
    /**
     * Visited pages. Every insert adds a row, and getHistory later keeps only the newest row for
     * each URL.
     */
    private static final String  table_history ="history";
    // table: downloads fields
    private static final String col_file_seq = "FILE_SEQ";
    private static final String col_url_path = "URL_PATH";
    private static final String col_local_dir = "LOCAL_DIR";
    private static final String col_base_file_name = "BASEFILENAME";
    private static final String col_priority = "PRIORITY";
    private static final String col_max_downloaders = "MAX_DOWNLOADERS";
    /**
     * Holds the ordinal of RequestCodes.DownloadState. Reordering that enum changes the meaning of
     * rows already stored.
     */
    private static final String col_status = "STATUS";
    private static final String col_time_elapsed = "TIME_ELAPSED";
    /**
     * Written as "yyyy-MM-dd HH:mm:ss" text. In that format string order matches time order, so
     * the ORDER BY and the "<" comparison in getCompletedDownloads work as plain text comparisons.
     */
    private static final String col_last_updated = "LAST_UPDATED";
    private static final String col_size = "SIZE";
    private static final String col_progress = "PROGRESS";
    private static final String col_account = "ACCOUNT";
    private static final String col_file_seq_str = "FILESEQSTR";
    private static final String col_remote_file_name = "REMOTE_FILENAME";
    private static final String col_remote_folder_name = "REMOTE_FOLDERNAME";
    private static final String col_remote_folder_id = "REMOTE_FOLDERID";
    /**
     * insertDownload never sets this column, so new rows keep NULL until something writes it.
     * hasFailedDownloads counts NULL as being under the retry limit.
     */
    private static final String col_trials ="TRIALS";
    private static final String col_upload_id ="UPLOADID";
    private static final String col_referer ="REFERER";

    // table: download_chunk fields
    private static final String col_chunk = "CHUNK";
    private static final String col_start = "START";
    private static final String col_end = "END";
    private static final String col_read = "READ";
    /**
     * insertChunks writes the chunk's start into both START and ORIGSTART, so the two are equal
     * when the row is created.
     */
    private static final String col_orig_start = "ORIGSTART";

    // table: History (LAST_UPDATED, URL_PATH and FILE_SEQ are shared with the downloads table)
    private static final String  col_title ="TITLE";


    private final Context context;
    private String logTag = "DownloadOpenHelper";
    /**
     * Static, so every instance uses the same connection. Calling close() on any instance closes
     * it for all of them, and a later constructor opens it again.
     */
    public static SQLiteDatabase db;

    public DownloadDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // The connection is opened here, so the data methods can use db without checking it first.
        openDatabase();
    }


    /**
     * Opens only when no connection exists. A second instance therefore reuses the first one's
     * connection instead of opening another.
     */
    private synchronized void openDatabase() {
        if (db == null) {
            db = this.getWritableDatabase();
        }

    }

    @Override
    public synchronized void close() {
        if (db != null) {
            db.close();
            // Setting db back to null lets the next openDatabase call reopen it. It also makes a
            // second close() call do nothing.
            db = null;
            super.close();
        }
    }

    /**
     * Called only when the database file does not exist yet. It builds the full current schema
     * directly, so a fresh install never runs the onUpgrade steps. Any column added later must go
     * both here and into a new onUpgrade block.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // FILE_SEQ is INTEGER PRIMARY KEY AUTOINCREMENT, so the value insertOrThrow returns is
        // this key. That key becomes the seqId that the update and delete methods look rows up by.
        String sql = "CREATE TABLE IF NOT EXISTS " + table_downloads + " (" +
                col_file_seq + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                col_url_path + " TEXT, " +
                col_local_dir + " TEXT, " +
                col_base_file_name + " TEXT, " +
                col_max_downloaders + " INTEGER, " +
                col_priority + " INTEGER, " +
                col_size + " INTEGER, " +
                col_status + " TEXT, " +
                col_last_updated + " DATE, " +
                col_time_elapsed + " INTEGER, " +
                col_progress + " INTEGER, " +
                col_account + " TEXT ," +
                col_file_seq_str + " TEXT ," +
                col_remote_file_name + " TEXT ," +
                col_remote_folder_id + " TEXT ," +
                col_remote_folder_name + " TEXT ," +
                col_trials + " INTEGER ," +
                col_upload_id + " TEXT ," +
                col_referer + " TEXT " +
                ");";

        db.execSQL(sql);

        // The composite key lets each download have many chunks while stopping the same chunk
        // number from being stored twice for one download.
        sql = "CREATE TABLE IF NOT EXISTS " + table_chunks + " (" +
                col_file_seq + " INTEGER, " +
                col_chunk + " INTEGER, " +
                col_start + " INTEGER, " +
                col_end + " INTEGER, " +
                col_read + " INTEGER, " +
                col_orig_start + " INTEGER, " +
                " PRIMARY KEY ( " + col_file_seq + " , " + col_chunk + " ) " +
                ");";
        db.execSQL(sql);

        // Same definition as the version 8 step in onUpgrade. Because FILE_SEQ autoincrements,
        // newer visits always get higher numbers, and getHistory relies on that both to pick the
        // newest row per URL and to page.
        sql = "CREATE TABLE IF NOT EXISTS " + table_history + " (" +
                col_file_seq + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                col_title + " TEXT, " +
                col_last_updated + " DATE, " +
                col_url_path + " TEXT " +
                ");";
        db.execSQL(sql);

    }

    // when upgrading(increasing version number, listeners need to be added
    // to alter table into
    // the upgraded version.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Each block runs when the stored version is at or below the step's starting version and
        // the target is at or above its result. The blocks run in order, so an old database
        // receives every missing step. For example, going from 5 to 8 runs the last three blocks:
        // UPLOADID is added, then REFERER, then the history table is created. Existing rows get
        // NULL in each added column.
        String sql = "";

        if ((oldVersion <= 2) && (newVersion >= 3)) // upgrade to version 3
        {
            sql = "ALTER TABLE " + table_downloads + " ADD COLUMN " + col_account + " TEXT";
            db.execSQL(sql);
            sql = "ALTER TABLE " + table_downloads + " ADD COLUMN " + col_file_seq_str + " TEXT";
            db.execSQL(sql);
        }
        if ((oldVersion <= 3) && (newVersion >= 4)) {
            sql = "ALTER TABLE " + table_downloads + " ADD COLUMN " + col_remote_file_name + " TEXT";
            db.execSQL(sql);
            sql = "ALTER TABLE " + table_downloads + " ADD COLUMN " + col_remote_folder_id + " TEXT";
            db.execSQL(sql);
            sql = "ALTER TABLE " + table_downloads + " ADD COLUMN " + col_remote_folder_name + " TEXT";
            db.execSQL(sql);
        }
        if ((oldVersion <= 4) && (newVersion >= 5)) {
            sql = "ALTER TABLE " + table_downloads + " ADD COLUMN " + col_trials + " INTEGER";
            db.execSQL(sql);
        }
        if ((oldVersion <= 5) && (newVersion >= 6)) {
            sql = "ALTER TABLE " + table_downloads + " ADD COLUMN " + col_upload_id + " TEXT";
            db.execSQL(sql);
        }
        if ((oldVersion <= 6) && (newVersion >= 7)) {
            sql = "ALTER TABLE " + table_downloads + " ADD COLUMN " + col_referer + " TEXT";
            db.execSQL(sql);
        }
        // IF NOT EXISTS matches onCreate, so running this step against a database that already has
        // the table does not fail.
        if ((oldVersion <= 7) && (newVersion >= 8)) {
            sql = "CREATE TABLE IF NOT EXISTS " + table_history + " (" +
                    col_file_seq + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    col_title + " TEXT, " +
                    col_last_updated + " DATE, " +
                    col_url_path + " TEXT " +
                    ");";
            db.execSQL(sql);
        }

    }

    /**
     * Stores a new download as QUEUED with its size, progress, referrer and remote location. It
     * returns the new FILE_SEQ, or -1 if the insert fails.
     */
    public synchronized int insertDownload(Download download) {
        int ret_val = -1;

        ContentValues cv = new ContentValues();
        cv.put(col_url_path, download.urlPath);
        cv.put(col_local_dir, download.localDir);
        cv.put(col_base_file_name, download.fileName);
        cv.put(col_remote_folder_name, download.folderName);
        cv.put(col_remote_file_name, download.remoteFileName);
        cv.put(col_remote_folder_id, download.folderId);
        cv.put(col_max_downloaders, download.maxDownloaders); // default when starting
        cv.put(col_status, RequestCodes.DownloadState.DOWNLOAD_QUEUED.ordinal());
        // The forced priority is written back into the Download object as well as the row, so the
        // caller sees "U" afterwards.
        if (download.forcePriorityU)
            download.priority = "U";
        cv.put(col_priority, download.priority); // default when starting
        cv.put(col_size, download.contentLength); // at start
        cv.put(col_progress, download.progressPercent); // at start
        cv.put(col_referer, download.referrerUrl); // at start


        // insertOrThrow throws on a failed insert instead of returning -1. Catching the exception
        // keeps ret_val at -1. The row id, a long, is cast to int.
        try {
            // internally return rowId
            ret_val = (int) db.insertOrThrow(table_downloads, null, cv);
        } catch (Exception ex) {
            // returned -1 as default ret_val
        }

        return ret_val;
    }

    /**
     * Every call adds a new row, even for a URL already in the table, stamped with the current
     * local time. It returns the row id or -1 and logs either way.
     */
    public synchronized int insertHistory(BookmarkItem itm) {
        int ret_val = -1;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        java.util.Date nowDate = new java.util.Date();
        String now_str = sdf.format(nowDate);

        ContentValues cv = new ContentValues();
        cv.put(col_url_path, itm.url);
        cv.put(col_title, itm.title);
        cv.put(col_last_updated, now_str); // at start

        try {
            // internally return rowId
            ret_val = (int) db.insertOrThrow(table_history, null, cv);
        } catch (Exception ex) {
            // returned -1 as default ret_val
            UiUtils.logError(logTag, "Error while Insert History item: " + itm.title + " : " + itm.url + " : " + ex.getMessage());
        }


        UiUtils.logDebug(logTag, "Inserting History Item: " + itm.title + " : " + itm.url + " : " + ret_val);

        return ret_val;
    }


    /**
     * Returns completed downloads, newest LAST_UPDATED first. A null account matches every
     * account, and an empty account returns null. A non-null downloadBeforeThisDate keeps only
     * rows strictly older than that timestamp text. recordsToget above zero caps the number of
     * rows. query_condition is added to the WHERE clause exactly as given.
     */
    public synchronized ArrayList<Download> getCompletedDownloads(Activity activity, String account, String downloadBeforeThisDate, int recordsToget, String query_condition) {

        String sql = "select "
                + col_url_path + " , "
                + col_local_dir + " , "
                + col_base_file_name + " , "
                + col_max_downloaders + ", "
                + col_status + ", "
                + col_last_updated + ", "
                + col_file_seq + ", "
                + col_size + ", "
                + col_progress + " , "
                + col_file_seq_str + ", "
                + col_priority + " , "
                + col_remote_file_name + " , "
                + col_remote_folder_id + " , "
                + col_remote_folder_name + " , "
                + col_referer +
                " from " + table_downloads
                + " where "
                + col_status + " in ( "
                + RequestCodes.DownloadState.DOWNLOAD_COMPLETED.ordinal()
                + " ) ";
        // The "?" placeholders are filled in the order this list is built. The date is added first
        // and the account last, which matches the order the two clauses are appended to the SQL.
        ArrayList<String> selectionArgs = new ArrayList<String>();


        // add query conditions:
        if (query_condition != null)
            sql = sql + " and " + query_condition;

        // add query keyword
        if (downloadBeforeThisDate != null) {
            sql = sql + " and " + col_last_updated + " < ?";
            selectionArgs.add(downloadBeforeThisDate);
        }

        // ordering and limit follow all where conditions
        String orderAndLimit = " order by " + col_last_updated + " DESC ";

        // Zero or a negative count adds no LIMIT, so every matching row is returned.
        if (recordsToget > 0)
            orderAndLimit = orderAndLimit + " LIMIT " + recordsToget;

        Cursor cr;
        ArrayList<Download> mArrayDownloads = null;

        // Returns null rather than an empty list, so callers must check for null.
        if ((account != null) && (account.equals(""))) // if a specific account is used avoid sending downloads with empty account;
            return mArrayDownloads;

        // The account clause and its argument come after the date clause and its argument. ORDER
        // BY and LIMIT are appended last, since SQL needs them after all WHERE conditions.
        if (account != null) {
            String mServiceWhereStatement = sql + " and account = ? " + orderAndLimit;
            selectionArgs.add(account);
            cr = db.rawQuery(mServiceWhereStatement, selectionArgs.toArray(new String[0]));

        } else {
            // rawQuery receives null when no date was given, because the query then has no
            // placeholders.
            cr = db.rawQuery(sql + orderAndLimit, selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[0]));

        }

        mArrayDownloads = new ArrayList<Download>();

        // On an empty result moveToFirst leaves isAfterLast true, so the loop is skipped and an
        // empty list is returned.
        cr.moveToFirst();
        while (!cr.isAfterLast()) {
            // These indexes must follow the column order of the select above.
            String urlPath = cr.getString(0);
            String dir = cr.getString(1);
            String baseFileName = cr.getString(2);
            int maxDownloaders = cr.getInt(3);
            int status = cr.getInt(4);
            String date = cr.getString(5);
            int fileSeq = cr.getInt(6);
            long fileSize = cr.getLong(7);
            int fileprogress = cr.getInt(8);
            String fileSeqStr = cr.getString(9);
            String priority = cr.getString(10);
            String remoteName = cr.getString(11);
            String remoteId = cr.getString(12);
            String remoteFolderName = cr.getString(13);
            String referer = cr.getString(14);

            cr.moveToNext();

            Download download;
            // The stored ordinal is used as an index into values(). A number outside the enum's
            // range throws instead of producing a state.
            RequestCodes.DownloadState downloadStatus = RequestCodes.DownloadState.values()[status];
            download = new Download(activity, dir, baseFileName, maxDownloaders, urlPath, downloadStatus, date, fileSeq, fileSize, fileprogress, false, DownloadConfig.persistentStateEnabled, fileSeqStr,priority);
            // The account copied in is the parameter, not the stored column. When all accounts
            // were requested it is null.
            download.accountName = account;
            download.remoteFileName = remoteName;
            download.folderId = remoteId;
            download.folderName = remoteFolderName;
            download.referrerUrl = referer;

            mArrayDownloads.add(download);
        }
        if (cr != null)
            cr.close();

        return mArrayDownloads;
    }

    /**
     * Lists history, newest first, with one entry per URL. downloadBeforeThisSeq above zero
     * returns only entries older than that id, for paging. recordsToget above zero caps the count.
     */
    public synchronized ArrayList<BookmarkItem> getHistory(Activity activity, int downloadBeforeThisSeq, int recordsToget) {

        // The correlated subquery keeps a row only if it has the highest FILE_SEQ for its URL. For
        // example, rows 1(A), 2(B) and 3(A) give 3(A) then 2(B). With downloadBeforeThisSeq 3 only
        // 2(B) is returned, because A's only remaining row, 1, is not A's maximum.
        String sql = "select "
                + col_url_path + " , "
                + col_title + " , "
                + col_file_seq +
                " from " + table_history
                + " d where d." + col_file_seq + "= (select max(" + col_file_seq + ") from " + table_history + " e where e." + col_url_path + " = d." + col_url_path + " ) ";


        // add query keyword
        if (downloadBeforeThisSeq > 0)
            sql = sql + " and " + col_file_seq + " < " + downloadBeforeThisSeq + " ";

        sql = sql + " order by " + col_file_seq + " DESC ";

        if (recordsToget > 0)
            sql = sql + " LIMIT " + recordsToget;

        // No arguments are bound, because the only values in the SQL are the ints added above.
        Cursor cr = db.rawQuery(sql, null);


        ArrayList<BookmarkItem> mArrayDownloads = new ArrayList<>();

        cr.moveToFirst();
        while (!cr.isAfterLast()) {
            String urlPath = cr.getString(0);
            String title = cr.getString(1);
            int fileSeq = cr.getInt(2);


            cr.moveToNext();

            // The id is the row's FILE_SEQ, so deleteHistory can remove this entry. Since results
            // are ordered by descending FILE_SEQ, the last item's id can be passed back as
            // downloadBeforeThisSeq to get the next page.
            BookmarkItem itm = new BookmarkItem(urlPath, title);
            itm.id = fileSeq;


            mArrayDownloads.add(itm);
        }
        if (cr != null)
            cr.close();

        return mArrayDownloads;
    }

    /**
     * Loads every download that is not completed, for one account or for all of them when account
     * is null. Transient states are rewritten as settled ones, and bytesDone is filled from each
     * download's stored chunks. An empty account returns null.
     */
    public synchronized ArrayList<Download> getUnfinishedDownloads(Context context, String account) {


        String sql = "select "
                + col_url_path + " , "
                + col_local_dir + " , "
                + col_base_file_name + " , "
                + col_max_downloaders + ", "
                + col_status + ", "
                + col_file_seq + ", "
                + col_size + ", "
                + col_progress + ", "
                + col_file_seq_str + ", "
                + col_priority + ", "
                + col_remote_file_name + " , "
                + col_remote_folder_id + " , "
                + col_remote_folder_name + " , "
                + col_trials + " , "
                + col_upload_id + " , "
                + col_referer +
                " from " + table_downloads
                + " where "
                + col_status + " in ( "
                + RequestCodes.DownloadState.DOWNLOAD_PAUSED.ordinal() + " , "
                + RequestCodes.DownloadState.DOWNLOAD_RUNNING.ordinal() + " , "
                + RequestCodes.DownloadState.DOWNLOAD_CANCELING.ordinal() + " , "
                + RequestCodes.DownloadState.DOWNLOAD_PAUSING.ordinal() + " , "
                + RequestCodes.DownloadState.DOWNLOAD_FAILED.ordinal() + " , "
                + RequestCodes.DownloadState.DOWNLOAD_QUEUED.ordinal()
                + " )";

        Cursor cr;
        ArrayList<Download> mArrayDownloads = null;

        // Returns null, not an empty list, matching getCompletedDownloads.
        if ((account != null) && (account.equals(""))) // if a specific account is used avoid sending downloads with empty account;
            return mArrayDownloads;

        if (account != null) {
            String mServiceWhereStatement = sql + " and account = ? ";
            cr = db.rawQuery(mServiceWhereStatement, new String[]{account});
        } else {
            cr = db.rawQuery(sql, null);
        }

        mArrayDownloads = new ArrayList<Download>();

        cr.moveToFirst();
        while (!cr.isAfterLast()) {
            String urlPath = cr.getString(0);
            String dir = cr.getString(1);
            String baseFileName = cr.getString(2);
            int maxDownloaders = cr.getInt(3);


            int status = cr.getInt(4);

            // Only the loaded object is changed, not the row. RUNNING comes back as PAUSED, while
            // CANCELING and PAUSING come back as FAILED. No download is therefore returned in a
            // running or in-between state.
            if ((status == RequestCodes.DownloadState.DOWNLOAD_RUNNING.ordinal()))
                status = RequestCodes.DownloadState.DOWNLOAD_PAUSED.ordinal();  // running downloads are loaded as paused
            else if (status == RequestCodes.DownloadState.DOWNLOAD_CANCELING.ordinal())
                status = RequestCodes.DownloadState.DOWNLOAD_FAILED.ordinal();
            else if (status == RequestCodes.DownloadState.DOWNLOAD_PAUSING.ordinal())
                status = RequestCodes.DownloadState.DOWNLOAD_FAILED.ordinal();

            // This select has no LAST_UPDATED column. From FILE_SEQ onward, each index is one
            // lower than in getCompletedDownloads, and the indexes must match this select's own
            // column order.
            int fileSeq = cr.getInt(5);

            long fileSize = cr.getLong(6);
            int fileprogress = cr.getInt(7);
            String fileSeqStr = cr.getString(8);
            String priority = cr.getString(9);
            String remoteName = cr.getString(10);
            String remoteId = cr.getString(11);
            String remoteFolderName = cr.getString(12);
            int trials = cr.getInt(13);
            String uploadid = cr.getString(14);
            String referer = cr.getString(15);
            cr.moveToNext();

            Download download;
            RequestCodes.DownloadState downloadStatus = RequestCodes.DownloadState.values()[status];
            // No date is passed, because this query does not read LAST_UPDATED.
            download = new Download(context, dir, baseFileName, maxDownloaders, urlPath, downloadStatus, null, fileSeq, fileSize, fileprogress, false, DownloadConfig.persistentStateEnabled, fileSeqStr,priority);
            download.accountName = account;
            download.remoteFileName = remoteName;
            download.folderId = remoteId;
            download.folderName = remoteFolderName;
            download.autoRetryTrials = trials;
            download.uploadId = uploadid;
            download.referrerUrl = referer;


            mArrayDownloads.add(download);
        }
        if (cr != null)
            cr.close();

        // Chunks are loaded only after the cursor is closed. bytesDone adds up the read count of
        // every stored chunk. For example, chunks that have read 100 and 250 bytes give a
        // bytesDone of 350.
        for (Download download : mArrayDownloads) {
            download.loadState();
            if (download.chunkRanges != null) {
                for (int j = 0; j < download.chunkRanges.size(); j++) {
                    ChunkRange chunk = download.chunkRanges.get(j);
                    if (chunk != null)
                        download.bytesDone += chunk.read;
                }
            }
        }

        return mArrayDownloads;
    }

    // calling method: context (to comply with autoretry limit)
    //                 account; for limiting search for only one account.
    //                 includeUnComplete; if true it will check also PAUSED AND QUEUED:
    //                                          note this is useful to know if there are items to download.
    //                 applyTrialsLimit; if true it will only gen downloads with trials less than maximum trials;
    //                                          note: this is used to get list of automatically downloadable files.
    public synchronized boolean hasFailedDownloads(Context context, String account, boolean includeUnComplete, boolean applyTrialsLimit) {
        // Reports whether at least one matching row exists; only the row count is used. FAILED is
        // always included. includeUnComplete adds PAUSED and QUEUED, and applyTrialsLimit keeps
        // only rows under the configured retry count. An empty account returns false, and a null
        // account checks every account.
        String sql = "select 1 from "
                + table_downloads + " where " +
                col_status + " in ( "
                + RequestCodes.DownloadState.DOWNLOAD_FAILED.ordinal();
        if (includeUnComplete)
            sql = sql + " , "
                    + RequestCodes.DownloadState.DOWNLOAD_PAUSED.ordinal() + " , "
                    + RequestCodes.DownloadState.DOWNLOAD_QUEUED.ordinal();
        sql = sql + " ) ";
        // The limit is read from settings each time. For example, with a limit of 3, rows with 2
        // trials or NULL trials match, and rows with 3 or more do not.
        if (applyTrialsLimit)
            sql = sql + " and " + "(" + col_trials + " < " + SettingsActivity.getAutoRetryTrials(context) + " OR " + col_trials + " is NULL) ";


        Cursor cr;
        if ((account != null) && (account.equals(""))) // if a specific account is used avoid sending downloads with empty account;
            return false;

        if (account != null) {
            String mServiceWhereStatement = sql + " and account = ? ";
            cr = db.rawQuery(mServiceWhereStatement, new String[]{account});
        } else {
            cr = db.rawQuery(sql, null);
        }

        // getCount runs the query to the end, so every matching row is counted even though only
        // whether the count is above zero matters.
        int rows = cr.getCount();

        if (cr != null)
            cr.close();

        if (rows > 0)
            return true;
        else
            return false;
    }


    // delete downloads regardless of account, no need to set account
    public synchronized int clearDownloads() {

        // Deletes every download row, for all accounts, except those that are RUNNING or PAUSED.
        // Errors are logged, and 0 is returned in every case.
        try {
            db.delete(table_downloads, col_status + "!=\"" + RequestCodes.DownloadState.DOWNLOAD_RUNNING.ordinal() + "\"" + "and " + col_status + "!=\"" + RequestCodes.DownloadState.DOWNLOAD_PAUSED.ordinal() + "\"", null);

        } catch (Exception ex) {
            UiUtils.logError(logTag, "Could not delete from table: " + table_downloads + " : " + ex);

        }
        return 0;
    }

    public synchronized int clearHistory() {

        try {
            // A null where clause deletes every history row. Errors are logged, and 0 is returned
            // in every case.
            db.delete(table_history, null, null);

        } catch (Exception ex) {
            UiUtils.logError(logTag, "Could not delete from table: " + table_history + " : " + ex);

        }
        return 0;
    }


    /**
     * Sets progress back to 0, rewrites MAX_DOWNLOADERS from the object and stamps LAST_UPDATED,
     * leaving status as it is. It returns the number of rows changed, which is 0 when seqId
     * matches nothing, or -1 on an exception.
     */
    public synchronized int resetDownload(Download download) {
        int ret_val = -1;

        ContentValues cv = new ContentValues();

        // values related to download sent explicitly only may be modified

        cv.put(col_progress, 0);
        cv.put(col_max_downloaders, download.maxDownloaders);


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        java.util.Date nowDate = new java.util.Date();
        String now_str = sdf.format(nowDate);
        cv.put(col_last_updated, now_str);

        try {
            ret_val = db.update(table_downloads, cv, col_file_seq + "=\"" + download.seqId + "\"", null);

        } catch (Exception ex) {
            UiUtils.logDebug(logTag, "Error while Reseting Download: " + ex.getMessage());
        }

        return ret_val;
    }


    /**
     * status is expected to be a DownloadState ordinal. Size and MAX_DOWNLOADERS are refreshed at
     * the same time. Stamping LAST_UPDATED here sets the time that getCompletedDownloads orders by
     * and filters on.
     */
    public synchronized int updateDownloadStatus(Download download, int status) {
        int ret_val = -1;

        ContentValues cv = new ContentValues();

        // values related to download sent explicitly only may be modified
        cv.put(col_status, status);
        cv.put(col_max_downloaders, download.maxDownloaders);
        cv.put(col_size, download.contentLength);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        java.util.Date nowDate = new java.util.Date();
        String now_str = sdf.format(nowDate);
        cv.put(col_last_updated, now_str);

        try {
            ret_val = db.update(table_downloads, cv, col_file_seq + "=\"" + download.seqId + "\"", null);

        } catch (Exception ex) {
            UiUtils.logDebug(logTag, "Error while Insert file...............: " + ex.getMessage());
        }

        return ret_val;
    }

    /**
     * fieldName is used as the column name exactly as given, and fieldValue is stored as text.
     * LAST_UPDATED is stamped as well, which moves the row in getCompletedDownloads ordering.
     */
    public synchronized int updateDownloadField(Download download, String fieldName, String fieldValue) {
        int ret_val = -1;

        ContentValues cv = new ContentValues();

        // values related to download sent explicitly only may be modified
        cv.put(fieldName, fieldValue);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        java.util.Date nowDate = new java.util.Date();
        String now_str = sdf.format(nowDate);
        cv.put(col_last_updated, now_str);

        try {
            ret_val = db.update(table_downloads, cv, col_file_seq + "=\"" + download.seqId + "\"", null);

        } catch (Exception ex) {
            UiUtils.logDebug(logTag, "Error while Updating: " + fieldName + " = " + fieldValue + " : " + ex.getMessage());
        }

        return ret_val;
    }


    /**
     * Changes only BASEFILENAME and leaves LAST_UPDATED alone. It returns the number of rows
     * changed, or -1 on an exception.
     */
    public synchronized int updateBaseFileName(Download download) {
        int ret_val = -1;

        ContentValues cv = new ContentValues();

        // values related to download sent explicitly only may be modified

        cv.put(col_base_file_name, download.fileName);
        try {
            ret_val = db.update(table_downloads, cv, col_file_seq + "=\"" + download.seqId + "\"", null);

        } catch (Exception ex) {
            UiUtils.logError(logTag, "Error while Insert file: " + ex.getMessage());
        }

        return ret_val;
    }

    /**
     * Writes elapsed time, percent and size without stamping LAST_UPDATED. Progress writes
     * therefore do not change where a download sorts in getCompletedDownloads.
     */
    public synchronized int updateProgress(Download download) {
        int ret_val = -1;

        ContentValues cv = new ContentValues();

        // values related to download sent explicitly only may be modified

        cv.put(col_time_elapsed, download.elapsedMillis);
        cv.put(col_progress, download.progressPercent);
        cv.put(col_size, download.contentLength);

        try {
            ret_val = db.update(table_downloads, cv, col_file_seq + "=\"" + download.seqId + "\"", null);


        } catch (Exception ex) {
            UiUtils.logDebug(logTag, "Error while Insert file: " + ex.getMessage());
        }

        return ret_val;
    }


    /**
     * Replaces only URL_PATH for the row found by seqId. It returns the number of rows changed, or
     * -1 on an exception.
     */
    public synchronized int updateUrlPath(Download download) {
        int ret_val = -1;

        UiUtils.logDebug("DB", "update urlPath: " + download.urlPath);

        ContentValues cv = new ContentValues();

        // values related to download sent explicitly only may be modified

        cv.put(col_url_path, download.urlPath);

        try {
            ret_val = db.update(table_downloads, cv, col_file_seq + "=\"" + download.seqId + "\"", null);

        } catch (Exception ex) {
            UiUtils.logDebug(logTag, "Error while Updating URL: " + ex.getMessage());
        }

        return ret_val;
    }

    /**
     * Removes only the downloads row. Chunk rows are removed separately with deleteChunks. Errors
     * are ignored, and 0 is returned in every case.
     */
    public synchronized int deleteDownload(Download download) {

        try {
            db.delete(table_downloads, col_file_seq + "=\"" + download.seqId + "\"", null);

        } catch (Exception ex) {
        }

        return 0;
    }

    /**
     * Removes one history row by id. Older rows for the same URL stay, so getHistory shows the
     * next newest one instead. For example, with rows 1(A) and 3(A), deleting 3 makes 1(A) appear.
     */
    public synchronized int deleteHistory(int fileSeq) {

        try {
            db.delete(table_history, col_file_seq + " = " + fileSeq + " ", null);

        } catch (Exception ex) {
        }

        return 0;
    }

    /**
     * Stores a download's chunks numbered by their list position. It returns the row id of the
     * last insert attempted, which is -1 if that insert failed or if the list is empty.
     */
    public synchronized int insertChunks(int fileSeq, ArrayList<ChunkRange> chunks) {
        int ret_val = -1;

        for (int i = 0; i < chunks.size(); i++) {
            ContentValues cv = new ContentValues();

            ChunkRange chunk = chunks.get(i);
            // The chunk number is the position in the list, and (FILE_SEQ, CHUNK) is the primary
            // key. Inserting again for the same fileSeq without deleteChunks makes the insert fail;
            // SQLiteDatabase.insert reports this by returning -1, not by throwing.
            cv.put(col_file_seq, fileSeq);
            cv.put(col_chunk, i);
            cv.put(col_start, chunk.start);
            cv.put(col_end, chunk.end);
            cv.put(col_read, chunk.read);
            cv.put(col_orig_start, chunk.start);

            try {
                ret_val = (int) db.insert(table_chunks, null, cv);

            } catch (Exception ex) {
                UiUtils.logDebug(logTag, "Error while Insert file: " + ex.getMessage());
            }

        }
        return ret_val;
    }

    /**
     * Counts the rows that are COMPLETED, RUNNING or QUEUED, across all accounts. It returns 0 if
     * no row comes back.
     */
    public synchronized int countActiveDownloads() {
        int ret_val = 0;

        String sql = "select count() from " + table_downloads + " where " + col_status + " in ( " + RequestCodes.DownloadState.DOWNLOAD_COMPLETED.ordinal() + ", " + RequestCodes.DownloadState.DOWNLOAD_RUNNING.ordinal() + ", " + RequestCodes.DownloadState.DOWNLOAD_QUEUED.ordinal() + " ) ;";
        Cursor csr = db.rawQuery(sql, null);

        csr.moveToFirst();
        // The break means only the first row is read. An aggregate without GROUP BY returns
        // exactly one row.
        while (!csr.isAfterLast()) {
            ret_val = csr.getInt(0);
            break;
        }

        if (csr != null)
            csr.close();

        return ret_val;
    }

    /**
     * Rebuilds the stored chunks of one download, each with its start, end, bytes read and
     * original start. The chunk number is read, but the list follows cursor order.
     */
    public synchronized ArrayList<ChunkRange> getChunks(int fileSeq) {

        String sql = "select "
                + col_chunk + " , "
                + col_start + " , "
                + col_end + " , "
                + col_read + " , "
                + col_orig_start +
                "  from " + table_chunks
                + " Where "
                + col_file_seq + " = " +
                fileSeq + " ;";


        Cursor selectorCursor = db.rawQuery(sql, null);

        ArrayList<ChunkRange> chunks = new ArrayList<ChunkRange>();

        selectorCursor.moveToFirst();
        while (!selectorCursor.isAfterLast()) {
            int chunkno = selectorCursor.getInt(0);
            long start = selectorCursor.getLong(1);
            long end = selectorCursor.getLong(2);
            long read = selectorCursor.getLong(3);
            long origstart = selectorCursor.getLong(4);

            selectorCursor.moveToNext();

            ChunkRange chunk = new ChunkRange(start, end, read, origstart);
            chunk.init();
            chunks.add(chunk);
        }
        if (selectorCursor != null)
            selectorCursor.close();

        // Returns null instead of an empty list when no chunks are stored, so callers must check
        // for null.
        if (chunks.size() == 0)
            chunks = null;


        return chunks;
    }

    public synchronized int deleteChunks(int fileSeq) {

        int ret_val = 0;
        try {
            // Returns how many chunk rows were removed, or 0 on an exception. This clears the
            // (FILE_SEQ, CHUNK) keys so that insertChunks can write the same numbers again.
            ret_val = db.delete(table_chunks, col_file_seq + "=\"" + fileSeq + "\"", null);
        } catch (Exception ex) {
        }
        return ret_val;

    }

    /**
     * Returns the stored elapsed milliseconds, or -1 when no row matches fileSeq. FILE_SEQ is
     * unique, so the loop reads at most one row.
     */
    public synchronized long getTimeElapsed(int fileSeq) {

        long ret_val = -1;


        String sql = "select "
                + col_time_elapsed +
                " from " + table_downloads
                + " Where "
                + col_file_seq + "=\"" +
                fileSeq + "\";";


        Cursor cr = db.rawQuery(sql, null);

        cr.moveToFirst();
        while (!cr.isAfterLast()) {
            ret_val = cr.getInt(0);

            cr.moveToNext();
        }
        if (cr != null)
            cr.close();

        return ret_val;
    }


}
