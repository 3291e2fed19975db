/*
 * ORMLite row for one downloaded file in the DownloadItemInfo table, keyed by the MD5 of its URL
 * so that a given URL always maps to the same row. Only index, url, path and date are persisted.
 * The notification builder and the file type exist only in memory and are absent from rows read
 * back.
 */
package kr.co.i2l.platform2.dao;

import android.annotation.SuppressLint;

import androidx.core.app.NotificationCompat;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import common.lib.utility.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.i2l.platform2.controller.FileDownloader;

@DatabaseTable(tableName = "DownloadItemInfo")
public class DownloadFileBean {
	public final static String INDEX = "index";
	public final static String PATH = "path";
	public final static String DATE = "date";
	/**
	 * Primary key; the second constructor sets it to Util.stringToMD5(url).
	 */
	@DatabaseField(id = true, canBeNull = false) private String index;
	@DatabaseField(canBeNull = false) private String url;
	@DatabaseField(canBeNull = false) private String path;
	private NotificationCompat.Builder builder;
	@DatabaseField(dataType = DataType.DATE) private Date date;
	private FileDownloader.FILE_TYPE type;
	
	/**
	 * No-argument constructor that ORMLite uses to build instances when reading rows.
	 */
	public DownloadFileBean() {}
	
	public DownloadFileBean(String url, String path, FileDownloader.FILE_TYPE type) {
		this.url = url;
		this.index = Util.stringToMD5(url);
		this.path = path;
		// Set at construction; DownloadFileDao sorts by this column, newest first.
		this.date = new Date();
		this.type = type;
	}
	
	/**
	 * @return url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return index
	 */
	public String getIndex() {
		return index;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}

	public void setBuilder(NotificationCompat.Builder builder) {
		this.builder = builder;
	}

	public NotificationCompat.Builder getBuilder() {
		return builder;
	}

	public FileDownloader.FILE_TYPE getType() {
		return type;
	}

	@SuppressLint("SimpleDateFormat")
	public String getDate() {
		// Formats year, month and day separated by dots.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
		return formatter.format(this.date);
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public String toString() {
		String strIdx       = "\n idx = " + getIndex();
		String strUdid      = "\n udid = " + getIndex();
		String path      = "\n path = " + getPath();

		// Month abbreviations follow the device's default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        String regDate = ", Date = " + sdf.format(this.date) + "\n";

        return "--- DownloadFileBean ---"    +
        		strIdx		 +
        		strUdid		 +
        		path	 +
        		regDate;
	}
}
