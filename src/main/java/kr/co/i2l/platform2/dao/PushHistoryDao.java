/*
 * Stores push notification history in a local SQLite table through ORMLite and offers
 * insert-or-update, lookup, delete, read marking, counting and trimming to a fixed size. Every
 * public method goes through the lazily cached Dao from getDao. Most methods print and swallow SQL
 * errors and return 0, null or do nothing. createDao is the only method that throws. A static
 * counter shared by all instances tracks helpers that were opened but not yet closed, so each
 * instance should be closed when its work is done.
 */
package kr.co.i2l.platform2.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import common.lib.utility.Util;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.i2l.platform2.domain.PushHistory;

public class PushHistoryDao extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "PUSH_HISTORY.db";
	private static final int DATABASE_VERSION = 1; // 추가될때마다 +1 해주면 됨

	/**
	 * Cap on stored rows: getAllItemDao returns at most this many, and deleteMaxOverColumn deletes
	 * everything older than the newest this many by date.
	 */
	public static final long MAX_COLUMN = 100;

	/**
	 * Prints a stack trace when the shared counter is above zero, meaning some instance was
	 * constructed and never closed. It only reports and closes nothing.
	 */
	public static void CheckValidation() {
		if( OpenCounter.get() > 0 ) {
			Util.showStackTrace("PushHistoryDao is still alive. this object still using = " + OpenCounter.get(), true );
		}
	}
	
	/**
	 * Shared by all instances: the constructor increments it and close decrements it, so its value
	 * is the number of helpers still open.
	 */
	private static AtomicInteger OpenCounter = new AtomicInteger();

	// the DAO object we use to access the PushHistory table
	private Dao<PushHistory, String> mPushHistoryDao = null;
	private Context context;
	
	public PushHistoryDao(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		this.context = context;
		
		Util.log("PushHistoryDao open = " + OpenCounter.incrementAndGet());
	}

	
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		Util.log("onCreate");
		try {
			// Runs only when the database file is first created. A failure is printed and
			// swallowed, which leaves the table missing for every later call.
			TableUtils.createTable(connectionSource, PushHistory.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,int oldVersion, int newVersion) {

		Util.log("onUpgrade " + oldVersion + " to " + newVersion);
		if (oldVersion < 1) {
			Util.logTest("onUpdate alter table");
		}
	}

	@Override
	public void close() {
		Util.log("PushHistoryDao close = " + OpenCounter.decrementAndGet());
		super.close();
		// Clearing the cached Dao after super.close() makes the next getDao call fetch a fresh one
		// from the helper.
		mPushHistoryDao = null;
	}
	
	/**
	 * Fetches the Dao on first use and caches it. If that fetch throws SQLException, it returns
	 * the field, which is still null.
	 */
	private Dao<PushHistory, String> getDao() {
		try {
			if (mPushHistoryDao == null) {
				mPushHistoryDao = getDao(PushHistory.class);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return mPushHistoryDao;
	}
	
	/**
	 * Works as an upsert: update matches the row by the entity's id field, and only when no row
	 * changed is a new row inserted. SQL errors reach the caller here, unlike in the other
	 * methods.
	 */
	public void createDao(PushHistory result) throws SQLException 
	{
		Dao<PushHistory, String> subDao = getDao();
		int rows = subDao.update(result);
		if (rows == 0) {
			subDao.create(result);
			
			setBadgeCount();
		}
	}	
	
	private void setBadgeCount() {
	}
	
	public long getNotReadPushHistoryCount()
	{
		long rowsCount = 0;
		QueryBuilder<PushHistory, String> queryBuilder = getDao().queryBuilder();
		try {
			queryBuilder.where().eq("read", false);
			// Counts rows whose read column is false. It returns 0 if the query fails.
			rowsCount = queryBuilder.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return rowsCount;
	}

	public void deleteDao(String messageId) {
		DeleteBuilder<PushHistory, String> deleteBuilder = getDao().deleteBuilder();
		try {
			deleteBuilder.where().eq("messageId", messageId);
			if(deleteBuilder.delete() > 0) {
				setBadgeCount();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}	

	/**
	 * Returns the first row whose messageId matches, or null when none matches or the query fails.
	 */
	public PushHistory selectDao(String messageId) 
	{
		PushHistory resultItem = null;
		Dao<PushHistory, String> dao = getDao();
		
		try {
			QueryBuilder<PushHistory, String> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("messageId", messageId);
			List<PushHistory> searchInfoList = dao.query(queryBuilder.prepare());
			 
			if (searchInfoList != null && searchInfoList.size() > 0) {
				resultItem = searchInfoList.get(0);
			}
	
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return resultItem;
	}
	
	public void updateItemRead(String messageId) {
		Dao<PushHistory, String> dao = getDao();

		try {
			UpdateBuilder<PushHistory, String> updateBuilder = dao.updateBuilder();
			
			// Only rows that are still unread with this messageId are changed, so calling it again
			// for the same id updates no rows.
			updateBuilder.updateColumnValue("read", true);
			Where<PushHistory, String> where = updateBuilder.where();
			where.eq("read", false);
			where.and();
			where.eq("messageId", messageId);
			updateBuilder.update();
			setBadgeCount();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public long getPushHistoryCount() {
		long returnCount = 0;
    	QueryBuilder<PushHistory, String> dao = getDao().queryBuilder();
    	
		try {
			returnCount = dao.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return returnCount; 
	}
	
	public List<PushHistory> getAllItemDao() {
		Dao<PushHistory, String> dao = getDao();
		try {
			QueryBuilder<PushHistory, String> queryBuilder = dao.queryBuilder();
			// Sorts newest first by date and returns at most MAX_COLUMN rows. It returns null, not
			// an empty list, when there are no rows or the query fails, so callers must check for
			// null.
			queryBuilder.orderBy("date", false);
			queryBuilder.offset(Long.valueOf(0)).limit(Long.valueOf(MAX_COLUMN));
			
			List<PushHistory> searchInfoList = dao.query(queryBuilder.prepare());
			
			if (searchInfoList != null && searchInfoList.size() > 0) {
				return searchInfoList;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void deleteAllItem() {
		Dao<PushHistory, String> dao = getDao();
		try {
			DeleteBuilder<PushHistory, String> deleteBuilder = dao.deleteBuilder();

			try {
				if(deleteBuilder.delete() > 0) {
					setBadgeCount();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void deleteReadItem() {
		Dao<PushHistory, String> dao = getDao();
		try {
			DeleteBuilder<PushHistory, String> deleteBuilder = dao.deleteBuilder();
			try {
				deleteBuilder.where().eq("read", true);
				deleteBuilder.delete();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void updateWholeItemRead() {
		Dao<PushHistory, String> dao = getDao();
		try {
			UpdateBuilder<PushHistory, String> updateBuilder = dao.updateBuilder();
			
			updateBuilder.updateColumnValue("read", true);
			
			// Marks every unread row as read with a single UPDATE.
			updateBuilder.where().eq("read", false);
			updateBuilder.update();
			setBadgeCount();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void deleteMaxOverColumn() {
		Dao<PushHistory, String> dao = getDao();
		try
		{
			// getPushHistoryCount returns 0 on error, so a failed count skips trimming altogether.
			long rowsCount = getPushHistoryCount();
			
			if(rowsCount > MAX_COLUMN)
			{
				QueryBuilder<PushHistory, String> queryBuilder = dao.queryBuilder();
				queryBuilder.orderBy("date", false);
				// Sorting newest first and skipping the first MAX_COLUMN rows leaves only the
				// older surplus. With 130 rows, the query returns the 30 oldest, and those are
				// deleted. The Long.MAX_VALUE limit lets the offset apply with no practical upper
				// bound.
				queryBuilder.offset(Long.valueOf(MAX_COLUMN)).limit(Long.MAX_VALUE);
				List<PushHistory> searchInfoList = dao.query(queryBuilder.prepare());
				int result = dao.delete(searchInfoList);
				
				if(result > 0) {
					setBadgeCount();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		} 
	}

}
