/*
 * Keeps a disk cache keyed by a URL or path string. Each entry's bytes live in a file under the
 * internal "TTLCache" directory, and a SQLite row maps the key to that file name plus a ttl
 * counter. makeUrlDB and addStream write the file and insert the row; getUrlDBData and getStream
 * read it back and record the key in a static list of keys used this session. Lookups that find a
 * missing row or file delete the entry. endCacheContentsManagement, run at session end, lowers the
 * ttl of each unused entry and removes those below zero. Every database method opens the helper
 * and closes it in its finally block, so no connection is kept between calls.
 */
package common.lib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import common.lib.CommonConstant;
import common.lib.utility.FileManager;
import common.lib.utility.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * URL별 캐시 데이터를 내부 저장소 파일로 저장하고, 파일 경로와 ttl을 SQLite DB로 관리하는 툴.<br>
 * make할땐 byte 배열로, add할땐 stream으로.
 */
public class UrlDBManager {

    private static final String DB_NAME = "CACHE_URL_DB";
    private static final String DB_TABLE = "URL_DB";
    private static final int DB_VERSION = 1;
    private static final String DIRECTORY_NAME = "TTLCache";
    private static final String DB_DELETE = "delete from " + DB_TABLE;
    private static final String DB_UPDATE = "update URL_DB set";
    /**
     * The id column is the primary key, so a key has at most one row; inserts leave ttl at its
     * default of 3, and nothing in this class raises it again.
     */
    private static final String DB_CREATE = "create table " + DB_TABLE + "(id char(1024) primary key, path char(512) not null, ttl short default 3);";
    private static final String DB_INSERT = "insert into " + DB_TABLE;
    private static final String DB_SELECT_ID = "select id from " + DB_TABLE;
    private static final String DB_SELECT_PATH = "select path from " + DB_TABLE;
    private static final String DB_SELECT_TTL = "select ttl from " + DB_TABLE;
    private static final String DB_SELECT_ID_AND_PATH = "select id, path from " + DB_TABLE;
    private static final String DB_LAST_SEMICOLON = ";";
    private static final String DB_COLUNM_ID = "id";
    private static final String DB_COLUNM_PATH = "path";
    private static final String DB_COLUNM_TTL = "ttl";
    public static final String DB_DROP = "DROP TABLE IF EXISTS " + DB_TABLE;

    /**
     * Keys read through getUrlDBData or getStream since the last endCacheContentsManagement; it is
     * static, so all instances share it, and it stays null until the first successful read.
     */
    private static ArrayList<String> ListUsedContents;

    private Context mContext = null;
    private DBHelper mDBHelper = null;
    protected SQLiteDatabase mDB = null;

    /**
     * Absolute directory for cache files; it is refreshed on every open, so it is only valid after
     * open has run in the same call.
     */
    private File mFilePath = null;

    public UrlDBManager(Context context) {
        mContext = context;
        mDBHelper = new DBHelper(mContext, DB_NAME, null, DB_VERSION);
    }

    /**
     * true opens for writing and false for reading; a SQLiteException is rethrown unchanged and
     * printed by the caller's own catch block.
     */
    private void open(boolean flag) throws SQLException {
        try {
            if (flag) {
                mDB = mDBHelper.getWritableDatabase();
            } else {
                mDB = mDBHelper.getReadableDatabase();
            }

            mFilePath = FileManager.getInstance(mContext).getInternalFile(CommonConstant.INTERNAL_STORAGE_TYPE.FILE, DIRECTORY_NAME, null);
        } catch (SQLiteException e) {
            throw e;
        }
    }

    private void close() {
        mDBHelper.close();
    }

    /**
     * Records a key once per session: the list is scanned through a clone, and a key already
     * present ends the call without adding it again.
     */
    private static void addCacheContents(String content) {

        if (ListUsedContents == null)
            ListUsedContents = new ArrayList<String>();

        for (String str : (ArrayList<String>) ListUsedContents.clone()) {
            try {
                if (str.equals(content))
                    return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

        }

        ListUsedContents.add(content);
    }

    /**
     * Runs updateTTL before deleteLRU so that entries reaching -1 in this pass are removed in the
     * same pass; if no entry was read since the last run, nothing is decremented. For example, an
     * entry inserted with ttl 3 and never read over four such calls goes 2, 1, 0, -1 and is
     * deleted at the fourth. On success the list is cleared and set to null; exceptions are
     * swallowed.
     */
    public static void endCacheContentsManagement(Context context) {
        try {
            if (ListUsedContents != null && ListUsedContents.size() > 0) {
                UrlDBManager db = new UrlDBManager(context);
                db.updateTTL();
                db = new UrlDBManager(context);
                db.deleteLRU();
                ListUsedContents.clear();
                ListUsedContents = null;
            }
        } catch (Exception exception) {
        }

    }

    /**
     * Returns true only when a row exists and its file is present. It does not mark the key as
     * used, so checking alone does not spare an entry from ttl decrements.
     */
    public boolean exists(String path) {
        Cursor mCursor = null;

        try {
            open(false);

            String query = DB_SELECT_PATH + " where " + DB_COLUNM_ID + "=?;";
            mCursor = mDB.rawQuery(query, new String[] { path });

            if (mCursor.getCount() > 0) {
                if (mCursor.moveToFirst()) {
                    File file = new File(mFilePath, mCursor.getString(0));

                    if (file.exists()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null)
                mCursor.close();

            close();
        }

        // Reached on no row, a missing file or any exception, so the row and any file are removed
        // before false is returned.
        deleteDB(path);

        return false;
    }

    // ttl이 0보다 작아진 항목의 캐시 파일과 DB 레코드를 삭제
    public void deleteLRU() {
        Cursor mCursor = null;

        try {
            open(true);

            String query = String.format(DB_SELECT_ID_AND_PATH + " where " + DB_COLUNM_TTL + "<0;");

            mCursor = mDB.rawQuery(query, null);

            // The count check guards the do-while, which reads the first row before testing
            // isAfterLast.
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                do {
                    String id = mCursor.getString(0);
                    String path = mCursor.getString(1);

                    // The file is removed first, then the row by its id, once per selected row.
                    FileManager.getInstance(mContext).deleteFile(mFilePath.getAbsolutePath(), path);

                    String deleteQuery = DB_DELETE + " where " + DB_COLUNM_ID + "=?;";
                    mDB.execSQL(deleteQuery, new Object[] { id });

                    mCursor.moveToNext();

                } while (!mCursor.isAfterLast());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null)
                mCursor.close();
            close();
        }
    }

    /**
     * For an existing key the data overwrites the current file, keeping its name and ttl;
     * otherwise a new file named from the key's MD5 and the current milliseconds is written and a
     * row inserted. Returns true once writeFile returns in the first case, or once the insert
     * succeeds in the second.
     */
    synchronized public boolean makeUrlDB(String path, byte[] data) {
        boolean result = false;
        Cursor mCursor = null;

        try {
            open(true);

            String query = DB_SELECT_ID_AND_PATH + " where " + DB_COLUNM_ID + "=?;";
            mCursor = mDB.rawQuery(query, new String[] { path });
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();

                FileManager fileManager = FileManager.getInstance(mContext);
                String cacheFileName = mCursor.getString(1);
                File cacheFilePath = new File(mFilePath, cacheFileName);
                fileManager.writeFile(cacheFilePath.getAbsolutePath(), data);

                result = true;
            }
            else {
                // The millisecond suffix separates this file from files made for the same key at
                // other times.
                String cacheFileName = String.format("%s-%d.dat", Util.stringToMD5(path), System.currentTimeMillis());

                FileManager fileManager = FileManager.getInstance(mContext);
                File cacheFilePath = new File(mFilePath, cacheFileName);
                // The file is written before the row is inserted. If the insert fails, the
                // exception is printed, the file removed and false returned.
                fileManager.writeFile(cacheFilePath.getAbsolutePath(), data);
                
                // The transaction covers only the insert; the file write above happens outside it.
                mDB.beginTransaction();
                try {
                    String insertQuery = DB_INSERT + "(" + DB_COLUNM_ID + "," + DB_COLUNM_PATH + ")" + " values(?,?);";
                    mDB.execSQL(insertQuery, new Object[] { path, cacheFileName });
                    mDB.setTransactionSuccessful();
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // No row names the file, so it is removed rather than left behind.
                    fileManager.deleteFile(cacheFilePath.getAbsolutePath());
                } finally {
                    mDB.endTransaction();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null)
                mCursor.close();
            close();
        }
        return result;
    }

    /**
     * Same lookup and naming as makeUrlDB, but the file content is copied from the stream; for an
     * existing key the file is overwritten in place.
     */
    synchronized public boolean addStream(String path,
            InputStream inputStream) {
        boolean result = false;
        Cursor mCursor = null;

        try {
            open(true);

            String query = DB_SELECT_ID_AND_PATH + " where " + DB_COLUNM_ID + "=?;";
            mCursor = mDB.rawQuery(query, new String[] { path });
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();

                FileManager fileManager = FileManager.getInstance(mContext);
                String cacheFileName = mCursor.getString(1);
                File cacheFilePath = new File(mFilePath, cacheFileName);
                fileManager.writeFile(cacheFilePath.getAbsolutePath(), inputStream);

                result = true;
            }
            else {
                String cacheFileName = String.format("%s-%d.dat", Util.stringToMD5(path), System.currentTimeMillis());

                FileManager fileManager = FileManager.getInstance(mContext);
                File cacheFilePath = new File(mFilePath, cacheFileName);
                fileManager.writeFile(cacheFilePath.getAbsolutePath(), inputStream);
                
                mDB.beginTransaction();
                try {
                    String insertQuery = DB_INSERT + "(" + DB_COLUNM_ID + "," + DB_COLUNM_PATH + ")" + " values(?,?);";
                    mDB.execSQL(insertQuery, new Object[] { path, cacheFileName });
                    mDB.setTransactionSuccessful();
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // No row names the file, so it is removed rather than left behind.
                    fileManager.deleteFile(cacheFilePath.getAbsolutePath());
                } finally {
                    mDB.endTransaction();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null)
                mCursor.close();
            close();
        }
        return result;
    }

    /**
     * Looks the path up twice, each lookup opening and closing the database. A successful read
     * marks the key as used; a missing row or a null read deletes the entry and returns null.
     */
    public byte[] getUrlDBData(String path) {
        byte[] result = null;
        if (getCacheFilePath(path) != null) {

            FileManager fileManager = FileManager.getInstance(mContext);

            result = fileManager
                    .readFileToByteArray(getCacheFilePath(path));

            if (result != null) {
                addCacheContents(path);
            } else
                deleteDB(path);
        } else {
            deleteDB(path);
        }

        return result;
    }

    /**
     * Returns an open stream on the cache file, which the caller must close, or null when the key
     * has no row or the file cannot be opened; in both null cases the entry is deleted.
     */
    public InputStream getStream(String path) {
        FileInputStream fileInputStream = null;

        try {
            if (getCacheFilePath(path) != null) {
                // The key is marked used only after the stream opens, since a
                // FileNotFoundException skips the next line.
                fileInputStream = new FileInputStream(getCacheFilePath(path));

                addCacheContents(path);
            } else {
                deleteDB(path);
            }
        } catch (FileNotFoundException e) {

            deleteDB(path);
        }

        return fileInputStream;
    }

    /**
     * Removes the cache file and then the row for the key; with no row it does nothing.
     */
    synchronized private void deleteDB(String path) {
        Cursor mCursor = null;
        try {
            open(true);

            String query = DB_SELECT_ID_AND_PATH + " where " + DB_COLUNM_ID + "=?;";
            mCursor = mDB.rawQuery(query, new String[] { path });
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                String cacheFileName = mCursor.getString(1);
                FileManager.getInstance(mContext).deleteFile(mFilePath.getAbsolutePath(), cacheFileName);

                String deleteQuery = DB_DELETE + " where " + DB_COLUNM_ID + "=?;";
                mDB.execSQL(deleteQuery, new Object[] { path });
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null)
                mCursor.close();
            close();
        }
    }

    // 이번에 사용되지 않은 항목의 ttl을 1씩 감소
    private void updateTTL() {
        // An entry counts as unused when its id is not in ListUsedContents; used entries keep
        // their current ttl rather than being reset.
        Cursor mCursor = null;
        try {
            open(true);

            String query = String.format(DB_SELECT_ID + ";");
            mCursor = mDB.rawQuery(query, null);
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                do {
                    String id = mCursor.getString(0);

                    // With a null or empty list the loop stops at the first row, so nothing is
                    // decremented; endCacheContentsManagement only calls this with a non-empty
                    // list.
                    if (ListUsedContents != null && ListUsedContents.size() > 0) {
                        boolean flag = true;
                        for(String contents : ListUsedContents) {
                            if (id.equals(contents)) {
                                flag = false;
                                break;
                            }
                        }

                        if (flag) {
                            query = DB_SELECT_TTL + " where " + DB_COLUNM_ID + "=?;";
                            // The ttl is read through a second cursor and written back as ttl - 1,
                            // formatted with Locale.ENGLISH so the number is in ASCII digits; a
                            // ttl of 0 becomes -1, which deleteLRU then selects.
                            Cursor ttlCursor = mDB.rawQuery(query, new String[] { id });
                            if (ttlCursor.getCount() > 0) {
                                if (ttlCursor.moveToFirst()) {
                                    short ttl = ttlCursor.getShort(0);
                                    String updateQuery =  String.format(Locale.ENGLISH, DB_UPDATE + " " + DB_COLUNM_TTL + "='%d' where "
                                            + DB_COLUNM_ID + "=?;", ttl - 1);

                                    mDB.execSQL(updateQuery, new Object[] { id });
                                }
                            }
                            ttlCursor.close();
                        }

                        mCursor.moveToNext();

                    } else {
                        break;
                    }

                } while (!mCursor.isAfterLast());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null)
                mCursor.close();
            close();
        }
    }

    /**
     * Returns the absolute path the row names, or null when there is no row or the query fails; it
     * does not check that the file exists, so callers still handle a failed read.
     */
    private String getCacheFilePath(String path) {
        Cursor mCursor = null;
        try {
            open(false);

            String query = DB_SELECT_PATH + " where " + DB_COLUNM_ID + "=?;";
            mCursor = mDB.rawQuery(query, new String[] { path });

            if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {
                return new File(mFilePath, mCursor.getString(0)).getAbsolutePath();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
            close();
        }

        return null;
    }

    /**
     * Creates the table on first use; an upgrade drops and recreates it empty, which removes every
     * row but leaves the cache files in the directory.
     */
    private class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DB_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(DB_DROP);
            onCreate(db);
        }
    }
}
