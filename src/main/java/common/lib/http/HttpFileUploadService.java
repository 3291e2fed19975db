/*
 * Runs multipart/form-data POST uploads in the background: each ACTION_UPLOAD intent carries a URL
 * and a list of HttpFileUploadItem, which onStartCommand queues as an UploadRunnable on a fixed
 * thread pool. On a worker thread, upload first works out the exact body size, opens a
 * fixed-length streaming connection, then writes every parameter and file part in list order, with
 * uploadFile streaming the file bytes and reporting percentages. Clients that bind through
 * HttpFileUploadServiceBinder and register with setClient receive onStart, onProgress, onCompleted
 * and onError on that worker thread, so the client list is shared across threads.
 */
package common.lib.http;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import common.lib.CommonConstant;
import common.lib.utility.JSONParser;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class HttpFileUploadService extends Service {

	public static final String ACTION_UPLOAD = "ACTION_UPLOAD";
	public static final String URL = "URL";
	public static final String UPLOAD_ITEM_LIST = "UPLOAD_ITEM_LIST";
	public static final String N_THREAD_POOL = "N_THREAD_POOL";


	/**
	 * Largest chunk, in bytes, read from a file and written to the request in one step.
	 */
	private final int maxBufferSize = 8192;
	/**
	 * Copy-on-write so pool threads can loop over listeners while clients add or remove themselves
	 * from another thread; each loop works on a snapshot.
	 */
	private CopyOnWriteArrayList<HttpFileUploadServiceInterface> mClients = new CopyOnWriteArrayList<HttpFileUploadServiceInterface>();
	/**
	 * Built on the first upload and rebuilt only once terminated; its size comes from the intent
	 * that builds it.
	 */
	private ExecutorService mUploadQueue;
	private final HttpFileUploadServiceBinder mBinder = new HttpFileUploadServiceBinder();


	/**
	 * Class for clients to access.  Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with
	 * IPC.
	 */
	public class HttpFileUploadServiceBinder extends Binder {
		public HttpFileUploadService getService() {
			return HttpFileUploadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Util.log("onBind");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Util.log("onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		Util.log("onCreate");
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel("com.example.upload.UPLOAD", "UPLOAD Service", NotificationManager.IMPORTANCE_DEFAULT);
			manager.createNotificationChannel(channel);
			Notification notification = new NotificationCompat.Builder(getApplicationContext(), channel.getId())
					.setSmallIcon(android.R.drawable.stat_sys_upload).build();
			startForeground(CommonConstant.NOTIFICATION_UPLOAD_ID, notification);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Util.log("onStartCommand");
		String sAction = Util.IsEmpty(intent.getAction());
		if (sAction.equals(ACTION_UPLOAD)) {
			String sURL = intent.getStringExtra(URL);
			ArrayList<HttpFileUploadItem> mList = intent.getParcelableArrayListExtra(UPLOAD_ITEM_LIST);
			// The pool size extra, default 3, matters only when a new pool is built; while one is
			// alive, later intents join its queue whatever size they ask for.
			if (mUploadQueue == null || mUploadQueue.isTerminated()) {
				mUploadQueue = Executors.newFixedThreadPool(intent.getIntExtra(N_THREAD_POOL, 3));
			}
			mUploadQueue.submit(new UploadRunnable(sURL, mList));
		} else {
			Util.showStackTrace("onStartCommand action is not upload", true);
		}
		// Not sticky: if the system kills the service, it is not recreated just to resume these
		// uploads.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Util.log("onDestroy");
		super.onDestroy();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Removes the foreground notification started in onCreate.
			stopForeground(true);
		}
	}

	/**
	 * A listener only hears events raised after it registers; adding the same listener twice makes
	 * it called twice per event.
	 */
	public void setClient(HttpFileUploadServiceInterface pListener) {
		mClients.add(pListener);
	}

	public void removeClient(HttpFileUploadServiceInterface pListener) {
		mClients.remove(pListener);
	}


	/**
	 * Wraps one upload request so that a failure reaches every client as an onError message.
	 */
	private class UploadRunnable implements Callable<Void> {

		private final int MAX_RETRY = 3;
		private String mUrl;
		private ArrayList<HttpFileUploadItem> mItemList;
		private int retryCount = 0;


		public UploadRunnable(String url, ArrayList<HttpFileUploadItem> itemList) {
			mUrl = url;
			mItemList = itemList;
		}

		@Override
		public Void call() throws Exception {
			try {
				upload(mUrl, mItemList);
			} catch (Exception p) {
				p.printStackTrace();
				for (HttpFileUploadServiceInterface client : mClients) {
					client.onError("Upload Exception = " + p.getMessage());
				}
			}
			// With no client registered to report to, the service stops itself once this upload
			// ends.
			if (mClients.size() <= 0) {
				stopSelf();
			}
			return null;
		}

	}

	/**
	 * Performs one multipart POST: counts FILE items for onStart, sets headers including the
	 * cookies CookieManager holds for the URL, computes the exact body length, streams every part,
	 * then turns the response into onCompleted or onError. Exceptions are passed up to the caller
	 * after the stream and connection are closed.
	 */
	private void upload(String mUrl, ArrayList<HttpFileUploadItem> mList) throws Exception {
		DataOutputStream dos = null;
		HttpURLConnection connection = null;
		int file_cnt = 0;
		try {
			// Only FILE items count; for two parameters and three files clients get onStart(3),
			// and the files are later numbered 1 to 3 in list order.
			for (int i = 0; i < mList.size(); i++) {
				if (mList.get(i).getType() == HttpFileUploadItem.UPLOAD_ITEM_TYPE.FILE) {
					file_cnt += 1;
				}
			}

			for (HttpFileUploadServiceInterface client : mClients) {
				client.onStart(file_cnt);
			}

			URL url = new URL(mUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary=" + BOUNDARY);
			connection.setRequestProperty("User-Agent", "UploadClient/2.0");
			connection.setRequestProperty("Accept-Language", SystemUtil.getLanguage(getApplicationContext()));
			connection.setRequestProperty("Cookie", CookieHelper.getCookieString(mUrl));

			// total multipart body size, required for fixed-length streaming
			int contentLength = 0;
			String parameter = "";
			File file;

			// This loop must reach the same byte count as the write loop below: for a file, its
			// part header in UTF-8 plus the file length plus the CRLF after its data; for a
			// parameter, the whole part in UTF-8. Example: a file part with an 80-byte header and
			// a 1000-byte file adds 1082.
			for (int i = 0; i < mList.size(); i++) {
				switch (mList.get(i).getType()) {
					case FILE:
						file = new File(mList.get(i).getPath());
						contentLength += getFileHeader(mList.get(i).getName(), mList.get(i).getValue()).getBytes("UTF-8").length + file.length() + LINE_END.getBytes().length;
						break;
					case PARAMETER:
						parameter = getParameter(mList.get(i).getName(), mList.get(i).getValue());
						contentLength += parameter.getBytes("UTF-8").length;
						break;
				}
			}
			// The closing delimiter --formdata-- plus CRLF adds 14 bytes.
			contentLength += (TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END).getBytes().length;

			// In fixed-length mode the connection expects exactly contentLength bytes and streams
			// the body instead of buffering it all in memory.
			connection.setFixedLengthStreamingMode(contentLength);

			dos = new DataOutputStream(connection.getOutputStream());

			int fileCnt = 1;
			for (int i = 0; i < mList.size(); i++) {
				switch (mList.get(i).getType()) {
					case FILE:
						// The part's filename attribute comes from the item's value, while the
						// bytes sent come from the file at its path.
						dos.write(getFileHeader(mList.get(i).getName(), mList.get(i).getValue()).getBytes("UTF-8"));
						uploadFile(mList.get(i).getPath(), dos, fileCnt++);
						dos.writeBytes(LINE_END);
						break;
					case PARAMETER:
						dos.write(getParameter(mList.get(i).getName(), mList.get(i).getValue()).getBytes("UTF-8"));
						break;
				}
			}
			dos.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);

			// Reading the status code completes the request and waits for the server's reply.
			int statusCode = connection.getResponseCode();

			// Success needs both HTTP 200 and a JSON body whose result.code is 200; a 200 reply
			// with an empty body, a different result code, or any other status each become onError
			// for every client.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				String sReturn = HttpRequest.s2s(connection.getInputStream());
				if (!Util.IsEmpty(sReturn).equals("")) {
					JSONObject json = JSONParser.getJSONObject(sReturn);
					JSONObject result = JSONParser.getJSONObject(json, "result");
					int code = JSONParser.getJSONInteger(result, "code");
					if (code == HttpURLConnection.HTTP_OK) {
						for (HttpFileUploadServiceInterface client : mClients) {
							client.onCompleted(sReturn);
						}
					} else {
						for (HttpFileUploadServiceInterface client : mClients) {
							client.onError("Upload error = " + JSONParser.getJSONString(result, "message"));
						}
					}
				} else {
					for (HttpFileUploadServiceInterface client : mClients) {
						client.onError("Upload error response is null");
					}
				}
			} else {
				for (HttpFileUploadServiceInterface client : mClients) {
					client.onError("Upload error code = " + statusCode);
				}
			}
		} catch (Exception p) {
			throw p;
		} finally {
			// Runs on success and failure alike; a close error is swallowed so it does not replace
			// an exception already on its way up.
			if (dos != null) {
				try {
					dos.flush();
					dos.close();
				} catch (IOException p) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Copies the file into the request in chunks of at most maxBufferSize bytes, sized by what the
	 * stream reports as available, and sends each client the file number, percent and bytes
	 * written whenever the whole percent changes. Example: a 20000-byte file goes as 8192, 8192
	 * and 3616 bytes, reporting 40, 81 and 100; the loop ends when available reaches 0 and the
	 * zero-length read returns 0. An empty file writes nothing and reports no progress.
	 */
	private void uploadFile(String path, DataOutputStream dos, int fileno) throws Exception {
		File file = new File(path);
		long fileSize = file.length();
		long writeSize = 0;
		byte[] buffer;
		int bufferSize = 0;
		int bytesRead = 0;
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
			buffer = new byte[bufferSize];
			bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			int prePer = 0;
			while (bytesRead > 0) {
				writeSize += bufferSize;
				dos.write(buffer, 0, bufferSize);
				bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				// Floor of the written share as a whole percent, so 100 is reached only when
				// writeSize equals the file size.
				int nowPer = (int) Math.floor((float) writeSize / (float) fileSize * 100);
				if (prePer != nowPer) {
					for (HttpFileUploadServiceInterface client : mClients) {
						client.onProgress(fileno, nowPer, writeSize);
					}
					prePer = nowPer;
				}
			}
		} catch (Exception p) {
			throw p;
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException p) {
					p.printStackTrace();
				}
			}
		}
	}

	/**
	 * Multipart framing: each part opens with --formdata and CRLF, and the body ends with
	 * --formdata--; this boundary must match the one named in the Content-Type header.
	 */
	private final String LINE_END = "\r\n";
	private final String TWO_HYPHENS = "--";
	private final String BOUNDARY = "formdata";

	/**
	 * Builds one text part: boundary line, Content-Disposition naming the field, a blank line,
	 * then the value. Example: key id and value 7 give the boundary line, the header with
	 * name="id", an empty line and 7, each ending in CRLF.
	 */
	private String getParameter(String key, String value) {
		StringBuilder sb = new StringBuilder();
		sb.append(TWO_HYPHENS + BOUNDARY + LINE_END);
		sb.append("Content-Disposition: form-data; name=\"" + key + "\"" + LINE_END);
		sb.append(LINE_END);
		sb.append(value + LINE_END);
		return new String(sb);
	}

	/**
	 * Builds only the header of a file part, ending in the blank line, so the caller writes the
	 * file bytes and the trailing CRLF after it; the path argument fills the filename attribute.
	 */
	private String getFileHeader(String key, String path) {
		StringBuilder sb = new StringBuilder();
		sb.append(TWO_HYPHENS + BOUNDARY + LINE_END);
		sb.append("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + path + "\"" + LINE_END);
		sb.append(LINE_END);

		return sb.toString();
	}
}
