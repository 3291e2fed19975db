/*
 * Tracks cached startup images with two preference files keyed by image URL. STARTUP_TODAY_DB
 * records the date an image was marked for today, and removeTodayPastDate clears any entry not
 * dated today. STARTUP_DATA_DB records the last date each cached file was used. Each successful
 * getStartupCacheFileFromUrl lookup refreshes that date, and removeStartupCacheFileLru, on a
 * background thread, deletes the files last used before today. Files are named after the URL's
 * last path segment and sit in a Startup folder under external downloads, with internal storage
 * used when the external lookup throws.
 */
package kr.co.i2l.platform2.dao;

import android.content.Context;
import android.os.Environment;

import common.lib.CommonConstant;
import common.lib.db.LocalSharedPreferences;
import common.lib.utility.CalendarUtil;
import common.lib.utility.FileManager;
import common.lib.utility.Util;

import java.io.File;
import java.util.Map;

public class StartupImageDao {

	private Context mContext;
	public static StartupImageDao instance;
	public static final String STARTUP_TODAY_DB = "STARTUP_TODAY_DB";
	public static final String STARTUP_DATA_DB = "STARTUP_DATA_DB";

	private final String STARTUP_FOLDER = "Startup";

    private LocalSharedPreferences startupTodayDB = null;
    private LocalSharedPreferences startupDataDB = null;
    
    public StartupImageDao(Context context) {
    	mContext = context;
    	startupTodayDB = new LocalSharedPreferences(mContext, STARTUP_TODAY_DB );
    	startupDataDB = new LocalSharedPreferences(mContext, STARTUP_DATA_DB );
    }    
    
    /**
     * Lazily created singleton that keeps the first caller's Context.
     */
    public static StartupImageDao getInstance(Context context) {
        if ( instance == null ) {
            instance = new StartupImageDao(context);
        }
        return instance;
    }
    
    public void setTodayDate(String url)
    {
    	// Maps the URL to today's date from CalendarUtil.getDate, which is the same format
    	// removeTodayPastDate compares against.
    	startupTodayDB.addValueEditor(url, CalendarUtil.getDate());
    	startupTodayDB.commit();
    }
    public String getTodayDate(String url)
    {
    	return startupTodayDB.getValue(url, "");
    }
    
    /**
     * Removes every entry whose stored date is not exactly today's string and commits only if
     * something was removed.
     */
    public void removeTodayPastDate()
    {
    	Map<String, ?> list = startupTodayDB.getAllEntries();
    	boolean isUsed = false;
    	
    	String today = CalendarUtil.getDate();
    	for(Map.Entry<String, ?> entry : list.entrySet()) 
    	{
    		if(entry.getValue().equals(today) == false)
    		{
    			// 과거 날짜를 제거함
    			isUsed = true;
    			startupTodayDB.removeValue(entry.getKey());
    		}
    	}
    	
    	if(isUsed)
    	{
    		startupTodayDB.commit();
    	}
    }
    
    public void updateStartupCacheFileUsedDate(String url) {
    	startupDataDB.addValueEditor(url, CalendarUtil.getDate());
    	startupDataDB.commit();
    }
    
    /**
     * Runs on a new thread and returns at once. Dates are compared as integers, which relies on
     * CalendarUtil.getDate giving a digits-only string whose numeric order follows date order. An
     * entry dated before today loses its file and its preference entry. Failures are printed per
     * entry and the loop goes on.
     */
    public void removeStartupCacheFileLru() {
		new Thread(new Runnable() 
		{
			public void run()
			{
		    	Map<String, ?> list = startupDataDB.getAllEntries();
		    	boolean isUsed = false;
		    	
		    	int today = Integer.parseInt(CalendarUtil.getDate());
		    	
		    	for(Map.Entry<String, ?> entry : list.entrySet()) 
		    	{
		    		if(Integer.parseInt((String)entry.getValue()) < today)
		    		{
		    			// 일정기간 지난 캐시 파일을 삭제 함
		    			isUsed = true;
		    			try {
							File file = getStartupCacheFileFromUrl(entry.getKey());
							if(file != null && file.exists()) {
								file.delete();
							}
							
				    		startupDataDB.removeValue(entry.getKey());
				    		
				    		Util.logTest("removeLruCache removed = " + entry.getKey() + ", " + entry.getValue());
						} catch (Exception e) {
							e.printStackTrace();
						}
		    		}
		    	}
		    	
		    	if(isUsed)
		    	{
		    		startupDataDB.commit();
		    	}

			}
		}).start();
    }
    
    
	/**
	 * Resolves the file in the external Startup folder under downloads. If that lookup throws, it
	 * uses the internal files area. It throws when the name is empty.
	 */
	private File makeStartupCacheFile(String filename) throws Exception {
		File file = null;
		
		if (Util.IsEmpty(filename).equals(""))
			throw new Exception("parameter fileName is empty");

		try {
			file = FileManager.getInstance(mContext).getExternalFile(STARTUP_FOLDER, filename, Environment.DIRECTORY_DOWNLOADS);
		}
		catch(Exception e) {
			file = FileManager.getInstance(mContext).getInternalFile(CommonConstant.INTERNAL_STORAGE_TYPE.FILE, STARTUP_FOLDER, filename);
		}
		
		return file;
	}
	
	public File makeStartupCacheFileFromUrl(String url) throws Exception {
		if (Util.IsEmpty(url).equals(""))
			throw new Exception("parameter url is empty");

		// The cache file name is the URL's last path segment, so two URLs ending in the same
		// segment share one file.
		String lastPath = FileManager.getInstance(mContext).getLastPathFromUrl(url, true);
		File file = makeStartupCacheFile(lastPath);
		
		return file;
	}

	private File getStartupCacheFile(String filename) throws Exception {
		File file = null;

		if (Util.IsEmpty(filename).equals(""))
			throw new Exception("parameter fileName is empty");

		try {
			file = FileManager.getInstance(mContext).getExternalFile(STARTUP_FOLDER, filename, Environment.DIRECTORY_DOWNLOADS);
		}
		catch(Exception e) {
			file = FileManager.getInstance(mContext).getInternalFile(CommonConstant.INTERNAL_STORAGE_TYPE.FILE, STARTUP_FOLDER, filename);
		}

		if (file == null)
			return null;

		return file;
	}
	
	/**
	 * Resolves the cache file the same way as makeStartupCacheFileFromUrl. The returned file may
	 * not exist yet. The last-used date is refreshed only when the file exists. It throws when the
	 * URL is empty.
	 */
	public File getStartupCacheFileFromUrl(String url) throws Exception {
		if (Util.IsEmpty(url).equals(""))
			throw new Exception("parameter url is empty");
		
		String lastPath = FileManager.getInstance(mContext).getLastPathFromUrl(url, true);
		File file = getStartupCacheFile(lastPath);
		
		if (file == null)
			return null;
		
		if(file != null && file.exists()) {
			updateStartupCacheFileUsedDate(url);
		}
		
		return file;
	}
	
}
