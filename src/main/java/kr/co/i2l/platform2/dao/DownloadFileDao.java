/*
 * Stores and looks up DownloadFileBean rows in DOWNLOAD_FILE_INFO.db through ORMLite. Callers can
 * insert or update a row with createDao, list all rows newest first, fetch one by its MD5 index,
 * or delete a row together with its file on disk. A static counter tracks instances constructed
 * but not yet closed, so each constructor call should be paired with close, and CheckValidation
 * reports any left open. Most database errors are printed and swallowed, leaving null or no change
 * as the result.
 */
package kr.co.i2l.platform2.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import common.lib.utility.FileManager;
import common.lib.utility.Util;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadFileDao extends OrmLiteSqliteOpenHelper {
	private final String TAG = DownloadFileDao.class.getSimpleName();
	private final static String DB_NAME    = "DOWNLOAD_FILE_INFO.db";
	private final static int DATABASE_VERSION = 1;
	/**
	 * Shared by all instances; incremented in the constructor and decremented in close.
	 */
	private static AtomicInteger OpenCounter = new AtomicInteger();
	private Dao<DownloadFileBean, String> mDownloadDao = null;
	private DownloadHelper downloadHelper;
	private Context mContext;
	
	/**
	 * Only logs a stack trace with the open count; it does not close anything.
	 */
	public static void CheckValidation(){
		if( OpenCounter.get() > 0 ){
			String sMsg = "DownloadContentsDao is still alive. this object still using = " + OpenCounter.get();
			Util.showStackTrace(sMsg, true);
		}
	}
	
	public DownloadFileDao(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
		// A second helper over the same database name; close closes it together with this one.
		downloadHelper = new DownloadHelper(context);
		mContext = context;
		Util.log("DownloadFileDao open = " + OpenCounter.incrementAndGet());
	}
	
	// 새로 만들었을 때 동작
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			// 테이블 생성
			TableUtils.createTable(connectionSource, DownloadFileBean.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 업그레이드 되었을 때 동작
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// 테이블 삭제 후 재생성
			TableUtils.dropTable(connectionSource, DownloadFileBean.class, true);
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void close() {
		Util.log("DownloadFileDao close = " + OpenCounter.decrementAndGet());
		if(downloadHelper != null){
			downloadHelper.close();
		}
		super.close();
	}
	
	/**
	 * Separate helper that opens the same database file with the same create and upgrade logic.
	 */
	public class DownloadHelper extends OrmLiteSqliteOpenHelper {
		private Dao<DownloadFileBean, String> mBoardDao = null;
		
		public DownloadHelper(Context context) {
			super(context, DB_NAME, null, DATABASE_VERSION);
		}
		
		// 새로 만들었을 때 동작
		@Override
		public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
			try {
				// 테이블 생성
				TableUtils.createTable(connectionSource, DownloadFileBean.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// 업그레이드 되었을 때 동작
		@Override
		public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
			try {
				// 테이블 삭제 후 재생성
				TableUtils.dropTable(connectionSource, DownloadFileBean.class, true);
				onCreate(db, connectionSource);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void close() {
			super.close();
		}
		
		/**
		 * Creates the DAO lazily and caches it; returns null if creation failed.
		 */
		public Dao<DownloadFileBean, String> getDao() {
			try {
				if(mBoardDao == null) mBoardDao = getDao(DownloadFileBean.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return mBoardDao;
		}
	}
	
	/////////////////////////////////////
	// 핸들러 얻어내기
	/////////////////////////////////////
	private Dao<DownloadFileBean, String> getDownloadDao() {
		try {
			if(mDownloadDao == null) mDownloadDao = getDao(DownloadFileBean.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return mDownloadDao;
	}
	
	/////////////////////////////////////
	// 데이터 입력 또는 갱신
	/////////////////////////////////////
	public void createDao(DownloadFileBean data) throws SQLException {
		Dao<DownloadFileBean, String> dao = getDownloadDao();
		try {
			if(selectContents(data.getIndex()) == null) {
				dao.create(data);
				Util.logTest("download file createDao\n" + data.toString());
			} else {
				dao.update(data);
				Util.logTest("download file updateDao\n" + data.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/////////////////////////////////////
	// 컨텐츠 리스트 돌려받기
	/////////////////////////////////////
	public List<DownloadFileBean> selectContentsList() {
		List<DownloadFileBean> results = null;

		Dao<DownloadFileBean, String> dao = getDownloadDao();
		try {
			QueryBuilder<DownloadFileBean, String> queryBuilder = dao.queryBuilder();
			queryBuilder.orderBy(DownloadFileBean.DATE,  false);
			PreparedQuery<DownloadFileBean> preparedQuery = queryBuilder.prepare();
			results = dao.query(preparedQuery);
			if(results != null && results.size() > 0) {
				Util.logTest("return selectContentsList size = " + results.size());
			} else {
				Util.log("selectContentsList is null");
				return null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return results;
	}
	
	/////////////////////////////////////
	// 컨텐츠 인덱스로 검색
	/////////////////////////////////////
	public DownloadFileBean selectContents(String idx) {
		List<DownloadFileBean> results = null;

		Dao<DownloadFileBean, String> dao = getDownloadDao();
		try {
			QueryBuilder<DownloadFileBean, String> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq(DownloadFileBean.INDEX, idx);
			queryBuilder.orderBy(DownloadFileBean.DATE,  false);
			PreparedQuery<DownloadFileBean> preparedQuery = queryBuilder.prepare();
			results = dao.query(preparedQuery);
			if(results != null && results.size() > 0) {
				Util.logTest("return selectContents size = " + results.size());
				return results.get(0);
			} else {
				Util.logTest("selectContents is null");
				return null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/////////////////////////////////////
	// 컨텐츠 삭제
	/////////////////////////////////////
	public void deleteDownloadContents(String idx) {
		Dao<DownloadFileBean, String> dao = getDownloadDao();
		try {
			DownloadFileBean item = selectContents(idx);
			if(item == null) {
				Util.logTest("empty downloadItem = " + idx);
				return;
			}
			
			FileManager.getInstance(mContext).deleteFile(item.getPath());
			DeleteBuilder<DownloadFileBean, String> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().eq(DownloadFileBean.INDEX, idx);
			// Number of rows removed.
			int deleted = deleteBuilder.delete();
			Util.logTest("deleted count = " + deleted + ", " + idx);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
