/*
 * Runs HTTP file downloads inside an Android service that can be both started and bound, keeping
 * one entry per URL. Requests come in as start or stop intents through onStartCommand, or as
 * direct calls through the binder. Both routes build a DownloadItem and submit a DownloadRunnable
 * to an executor. The runnable's constructor puts the item into a synchronized map keyed by URL,
 * and that map is how duplicate requests are rejected and how stops find their task. On a pool
 * thread the runnable picks the target file, resumes a partial file with a Range header, streams
 * into a "_TEMP" file and renames it on success, reporting to every registered client and to the
 * item's own callback.
 */
package common.lib.http;

import android.app.Service;
import android.common.lib.R;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.webkit.URLUtil;

import common.lib.utility.FileManager;
import common.lib.utility.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 다운로드와 관련한 함수를 제공하는 Service
 * 다운로드의 컨트롤을 담당한다.
 *
 * startService를 이용한 사용방법
 * startService(Intent(getApplicationContext(), DownloadExecutorService.class).setAction(DownloadExecutorService.ACTION_STOP_DOWNLOAD).putExtra(DownloadExecutorService.PARAMETER_DOWNLOAD_URL, content_url));
 */
public class DownloadExecutorService extends Service
{

  private final String TAG = DownloadExecutorService.class.getSimpleName();
  /**
   * Intent action and extra keys read by onStartCommand: a start needs both the URL and file path
   * extras, a stop needs only the URL.
   */
  public static final String ACTION_START_DOWNLOAD = "ACTION_START_DOWNLOAD";  // action for start download
  public static final String PARAMETER_DOWNLOAD_URL = "PARAMETER_DOWNLOAD_URL";  // parameter for download item information
  public static final String PARAMETER_FILE_PATH = "PARAMETER_FILE_PATH";  // parameter for download item information
  public static final String ACTION_STOP_DOWNLOAD = "ACTION_STOP_DOWNLOAD";  // action for stop download
  /**
   * The same binder goes to every binding, so each bound client reaches this one service instance
   * through getService.
   */
  private final DownloadExecutorBinder mBinder = new DownloadExecutorBinder();
  /**
   * Listeners told about every item's events. Copy-on-write lets pool threads iterate while the
   * main thread adds or removes clients. onCreate replaces this list.
   */
  private CopyOnWriteArrayList<DownloadInterface> mClients = new CopyOnWriteArrayList<>();  // callback for activity.
  /**
   * Keyed by URL. An entry exists from the runnable's construction until its call finishes or a
   * stop removes it, so its presence marks a URL as queued or running. It is only created in
   * onCreate.
   */
  private Map<String, DownloadItem> mDownloadItemInfo;  // 다운로드 큐 상태 정보
  /**
   * Created lazily on the first request, and created again once it has terminated. onDestroy shuts
   * it down and clears it.
   */
  private ExecutorService mDownloadQueue;  // Executor service for download queue

  @Override
  public IBinder onBind(Intent intent)
  {
    Util.log("onBind");
    return this.mBinder;
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    Util.log("onUnbind");
    return super.onUnbind(intent);
  }

  /**
   * Activity에서 현재 다운로드정보를 받고 싶어서 Activity의 Interface를 저장한다.
   */
  public void setClient(DownloadInterface interfaceForDownloadItem)
  {
    // Duplicates are not filtered, so a listener added twice is called twice for each event.
    this.mClients.add(interfaceForDownloadItem);
  }

  public void removeClient(DownloadInterface interfaceForDownloadItem)
  {
    this.mClients.remove(interfaceForDownloadItem);
  }

  /**
   * 백그라운드에서 요청한 컨텐츠의 콜백을 바꿔야 할 때 처리한다.
   * 해당 url의 다운로드 항목이 있으면 콜백을 설정한다.
   */
  public void setDownloadCallback(DownloadInterface item, String url)
  {
    // Only a URL already in the map gets the callback, and it replaces any earlier one. For an
    // unknown URL the call does nothing.
    if(this.mDownloadItemInfo.get(url) != null)
    {
      this.mDownloadItemInfo.get(url).setCallBack(item);
    }
  }

  @Override
  public void onCreate()
  {
    Util.log("onCreate");
    super.onCreate();
    // Synchronized because pool threads remove entries in their finally blocks while the main
    // thread reads and adds.
    this.mDownloadItemInfo = Collections.synchronizedMap(new HashMap<String, DownloadItem>());
    this.mClients = new CopyOnWriteArrayList<>();
  }

  @Override
  public void onDestroy()
  {
    Util.log("onDestroy");
    super.onDestroy();
    // The list is cleared first, so errors raised by the tasks interrupted below reach only
    // per-item callbacks, not listeners.
    this.mClients.clear();
    if(this.mDownloadQueue != null)
    {
      // shutdownNow interrupts running downloads and drops queued ones. Setting the field to null
      // lets a later request build a new pool.
      this.mDownloadQueue.shutdownNow();
      this.mDownloadQueue = null;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Only the start and stop actions are handled; any other action is logged and not redelivered.
    if(Util.IsEmpty(intent.getAction()).equals(ACTION_START_DOWNLOAD))
    {
      // A missing URL or path returns START_NOT_STICKY, so the bad intent is not redelivered.
      if(Util.IsEmpty(intent.getStringExtra(PARAMETER_DOWNLOAD_URL)).equals("")
          || Util.IsEmpty(intent.getStringExtra(PARAMETER_FILE_PATH)).equals(""))
      {
        Util.showStackTrace("Invalid parameter! check PARAMETER_DOWNLOAD_URL or PARAMETER_FILE_PATH", true);
        return START_NOT_STICKY;
      }
      String url = intent.getStringExtra(PARAMETER_DOWNLOAD_URL);
      String filePath = intent.getStringExtra(PARAMETER_FILE_PATH);

      // A URL already in the map is not queued again, and the new file path is ignored.
      if(this.mDownloadItemInfo.get(url) == null)  //download action
      {
        //queue가 없으면 생성해 준다.
        if(this.mDownloadQueue == null || this.mDownloadQueue.isTerminated())
        {
          // A pool created here has one thread, so downloads started by intent run one at a time
          // in submit order. A pool already created by excuteDownload is reused at its own size.
          this.mDownloadQueue = Executors.newFixedThreadPool(1);
        }

        //다운로드 큐에 담는다.
        try
        {
          // The runnable's constructor registers the item and sends onDownloadWatting before
          // submit returns, so the map entry exists before the future is set.
          DownloadItem item = new DownloadItem(url, filePath);
          item.setFuture(this.mDownloadQueue.submit(new DownloadRunnable(item)));
        }
        catch(Exception e)
        {
          e.printStackTrace();
          // Failures return START_NOT_STICKY, so only an accepted start reaches the redelivery
          // flag below.
          return START_NOT_STICKY;
        }
      }
      else
      {
        Util.logTest("content url(" + url + ") thread already started!!");
        return START_NOT_STICKY;
      }
    }
    else if(Util.IsEmpty(intent.getAction()).equals(ACTION_STOP_DOWNLOAD))
    {
      if(Util.IsEmpty(intent.getStringExtra(PARAMETER_DOWNLOAD_URL)).equals(""))
      {
        Util.showStackTrace("Invalid parameter! check PARAMETER_DOWNLOAD_INFO_PARCEL", true);
        return START_NOT_STICKY;
      }

      String url = Util.IsEmpty(intent.getStringExtra(PARAMETER_DOWNLOAD_URL));
      if(this.mDownloadItemInfo.get(url) != null)
      {
        // Only an unfinished task is cancelled. cancel(true) interrupts its thread, clients
        // receive onDownloadStop, and removing the entry at once lets the same URL be queued
        // again. The old runnable's finally block will not remove the newer item.
        Future<DownloadItem> task = this.mDownloadItemInfo.get(url).getFuture();
        if(!task.isDone() && !task.isCancelled())
        {
          task.cancel(true);
          for(DownloadInterface client : mClients)
          {
            client.onDownloadStop(url);
          }
          this.mDownloadItemInfo.remove(url);
        }
      }
    }
    else
    {
      Util.showStackTrace("Invalid action! check intent action", true);
      return START_NOT_STICKY;
    }

    // Returned for an accepted start, and for every stop that carries a URL, even one that matched
    // no entry.
    return START_REDELIVER_INTENT;
  }

  /**
   * Binder-side start with the same duplicate check as the start action, plus a per-item callback.
   * A pool created here has one thread per available processor, so on 8 cores up to 8 downloads
   * run together. Failures are only printed and are not reported to the caller.
   */
  public void excuteDownload(String url, String filePath, DownloadInterface item)
  {
    if(this.mDownloadItemInfo.get(url) == null)  //download action
    {
      //queue가 없으면 생성해 준다.
      if(this.mDownloadQueue == null || this.mDownloadQueue.isTerminated())
      {
        int processCount = Runtime.getRuntime().availableProcessors();
        this.mDownloadQueue = Executors.newFixedThreadPool(processCount);
      }

      //다운로드 큐에 담는다.
      try
      {
        DownloadItem temp = new DownloadItem(url, filePath, item);
        temp.setFuture(this.mDownloadQueue.submit(new DownloadRunnable(temp)));
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      Util.logTest("content url(" + url + ") thread already started!!");
    }
  }

  /**
   * Works like the stop action but is guarded by isDownloading, so an entry already in ERROR or
   * COMPLETE is left alone.
   */
  public void cancelPreDownload(String url)
  {
    if(isDownloading(url))
    {
      Future<DownloadItem> task = this.mDownloadItemInfo.get(url).getFuture();
      if(!task.isDone() && !task.isCancelled())
      {
        task.cancel(true);
        for(DownloadInterface client : mClients)
        {
          client.onDownloadStop(url);
        }
        this.mDownloadItemInfo.remove(url);
      }
    }
  }

  /**
   * An item that has reached ERROR or COMPLETE, but has not yet been removed by its finally block,
   * counts as not downloading.
   */
  public boolean isDownloading(String url)
  {
    return this.mDownloadItemInfo.get(url) != null
        && (this.mDownloadItemInfo.get(url).getState() == DOWNLOAD_STATE.WAITTING || this.mDownloadItemInfo.get(url).getState() == DOWNLOAD_STATE.DOWNLOADING);
  }

  /**
   * HttpURLConnection 기본 정보 셋팅
   *
   * @throws Exception
   */
  private void setDefaultConnect(HttpURLConnection http, String meghod, String cookies) throws Exception
  {
    http.setRequestMethod(meghod);
    http.setConnectTimeout(5 * 1000);
    http.setReadTimeout(5 * 1000);  //5초가 넘으면 서버에러로 판단한다.
    http.setRequestProperty("Accept",
        "application/json;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3");
    http.setRequestProperty("Cookie", cookies);
  }

  /**
   * url의 파일명을 얻는다.
   */
  private String getFileName(URL url, String cookies) throws Exception
  {
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection)url.openConnection();
      setDefaultConnect(connection, "HEAD", cookies);
      connection.connect();
      if(connection.getResponseCode() == HttpURLConnection.HTTP_OK || connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) //200 or 206
      {
        String disposition = connection.getHeaderField("Content-Disposition");
        Util.logTest(disposition);
        if(disposition == null)
        {
          return null;
        }
        Matcher m = Pattern.compile("filename\\*?=['\"]?(?:UTF-\\d['\"]*)?([^;\\r\\n\"']*)['\"]?;?").matcher(disposition);
        if(m.find() && m.groupCount() > 0)
        {
          String fileName = new File(URLDecoder.decode(m.group(1), "UTF-8")).getName();
          // A bare "." or ".." would point at the directory itself or its parent, so it is treated
          // as no name.
          if(fileName.equals(".") || fileName.equals(".."))
          {
            return null;
          }
          return fileName;
        }
        else
        {
          return null;
        }
      }
      else if(connection.getResponseCode() == 416)
      {
        throw new Exception("Invalid file range");
      }
      else if(connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)  //404
      {
        throw new Exception("Invalid file path");
      }
      else
      {
        throw new Exception("HTTP error(" + connection.getResponseCode() + ")");
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // Rethrown after logging, so call() lands in its catch block before any GET is made.
      throw e;
    }
    finally
    {
      if(connection != null)
      {
        connection.disconnect();
      }
    }
  }

  /**
   * 다운로드 시작하기
   */
  private class DownloadRunnable implements Callable<DownloadItem>
  {
    private final DownloadItem mItem;

    public DownloadRunnable(DownloadItem item)
    {
      this.mItem = item;

      for(DownloadInterface client : mClients)
      {
        client.onDownloadWatting(this.mItem.getUrl());
      }

      if(this.mItem.getCallBack() != null)
      {
        this.mItem.getCallBack().onDownloadWatting(this.mItem.getUrl());
      }

      //최신 정보를 유지하기 위해서 아래 코드를 실행한다.
      DownloadExecutorService.this.mDownloadItemInfo.put(this.mItem.getUrl(), item);
    }

    @Override
    public DownloadItem call()
    {
      InputStream downloadStream = null;
      FileOutputStream output = null;
      HttpURLConnection connect = null;
      Boolean resumeAble = false;
      //파일명으로 사용할 임시 변수를 선언한다.
      File tempFilename = null;
      File tempResumeFilename = null;
      try
      {
        //debug
        boolean isDir = new File(this.mItem.getFilePath()).isDirectory();
        Util.logTest("downloadItem isDirectory = " + isDir);

        URL url = new URL(this.mItem.getUrl());
        if(isDir == false)
        {
          // For example, a path of /sdcard/a.zip downloads into /sdcard/a.zip_TEMP, which is
          // renamed to /sdcard/a.zip at the end.
          tempFilename = new File(this.mItem.getFilePath() + "_TEMP");
          tempResumeFilename = new File(this.mItem.getFilePath());
        }
        else
        {
          String fileNameFromServer = getFileName(url, CookieHelper.getCookieString(this.mItem.getUrl()));
          if(Util.IsEmpty(fileNameFromServer).equals(""))
          {
            // No usable server name, so the name is guessed from the URL and passed through
            // FileManager.getUniqueFilename along with the directory.
            tempResumeFilename = FileManager.getInstance(getApplicationContext())
                .getUniqueFilename(new File(this.mItem.getFilePath() + "/" + URLUtil.guessFileName(this.mItem.getUrl(), null, null)));
            tempFilename = new File(tempResumeFilename.getAbsoluteFile() + "_TEMP");
          }
          else
          {
            tempResumeFilename = FileManager.getInstance(getApplicationContext())
                .getUniqueFilename(new File(this.mItem.getFilePath() + "/" + fileNameFromServer));
            tempFilename = new File(tempResumeFilename.getAbsoluteFile() + "_TEMP");
          }
        }

        //파일 이어받기 셋팅
        byte data[] = new byte[2048];
        long total;
        long tempFileSize = 0;
        int count;
        int percent = 0;
        if(tempResumeFilename == null)
        {
          throw new Exception("Cann't make file");
        }
        connect = (HttpURLConnection)url.openConnection();
        // A non-empty final file is moved to the temp name, and its length becomes the Range
        // start. For example, 1000 bytes on disk send "bytes=1000-". resumeAble then selects
        // append mode and restoring the file on error.
        if(!tempResumeFilename.isDirectory() && tempResumeFilename.length() > 0)  //이어받기용 파일이 존재할 경우 이어받는다.
        {
          tempResumeFilename.renameTo(tempFilename);  //이어받기용 파일을 이어받기 임시 파일로 만든다
          tempFileSize = tempFilename.length();
          String last = String.format("bytes=%s-", Long.toString(tempFileSize));
          connect.setRequestProperty("Range", last);
          resumeAble = true;
        }

        setDefaultConnect(connect, "GET", CookieHelper.getCookieString(this.mItem.getUrl()));
        connect.connect();

        /*
          redirection 된 경우 이동할 http url을 알려주므로 다시 셋팅해 준다.
          301 : Moved Permanently(영구적 이동)
          302 : Move temporarily(일시적 이동)
         */
        if(connect.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || connect.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
        {
          String header = connect.getHeaderField("Location");
          connect = (HttpURLConnection)new URL(header).openConnection();
          //파일 이어받기가 가능하면 셋팅해 준다.
          if(resumeAble)  //이어받기용 파일이 존재할 경우 이어받는다.
          {
            tempResumeFilename.renameTo(tempFilename);  //실패하면 되니깐 무시한다.
            tempFileSize = tempFilename.length();
            String last = String.format("bytes=%s-", Long.toString(tempFileSize));
            connect.setRequestProperty("Range", last);
            resumeAble = true;
          }
          setDefaultConnect(connect, "GET", CookieHelper.getCookieString(this.mItem.getUrl()));
          connect.connect();
        }

        if(connect.getResponseCode() == HttpURLConnection.HTTP_OK || connect.getResponseCode() == HttpURLConnection.HTTP_PARTIAL)
        {
          // A 200 reply to a Range request is the whole file, so it is written from the start.
          if(connect.getResponseCode() == HttpURLConnection.HTTP_OK)
          {
            resumeAble = false;
            tempFileSize = 0;
          }

          for(DownloadInterface client : mClients)
          {
            client.onDownloadStart(this.mItem.getUrl(), tempResumeFilename.getAbsolutePath());
          }

          if(this.mItem.getCallBack() != null)
          {
            this.mItem.getCallBack().onDownloadStart(this.mItem.getUrl(), tempResumeFilename.getAbsolutePath());
          }

          this.mItem.setState(DOWNLOAD_STATE.DOWNLOADING);
          // getContentLength returns an int and gives -1 when the length is unknown or too large,
          // so the header is then parsed as a long. For a 206 reply this is the remaining length
          // only.
          total = connect.getContentLength();
          //2GB 이상의 파일을 전송 혹은 수신할 때 서버에서 지원해 주지 않으면 -1로 나온다.
          if(total == -1)
          {
            String ContentLength = connect.getHeaderField("Content-Length");
            if(!Util.IsEmpty(ContentLength).equals(""))
            {
              total = Long.parseLong(ContentLength);
            }
          }

          long fullSize;  //이어받은 크기를 포함한 전체 크기
          // Example: 1000 bytes on disk and a 206 reply with a length of 3000 give fullSize 4000.
          if(resumeAble)
          {
            // Resuming with no remaining length is reported as complete: the temp file is renamed
            // back and the call returns null instead of the item.
            if(total > 0)
            {
              fullSize = total + tempFileSize;
            }
            else if(total == -1)
            {
              // An unknown remaining length is read to its end, without a percent.
              fullSize = -1;
            }
            else
            {
              //이어받을 내용이 없으면 완료로 알린다.
              FileManager.getInstance(getApplicationContext()).renameToFile(tempFilename, tempResumeFilename);
              this.mItem.setState(DOWNLOAD_STATE.COMPLETE);
              for(DownloadInterface client : mClients)
              {
                client.onDownloadComplete(this.mItem.getUrl(), tempResumeFilename.getAbsolutePath());
              }

              if(this.mItem.getCallBack() != null)
              {
                this.mItem.getCallBack().onDownloadComplete(this.mItem.getUrl(), tempResumeFilename.getAbsolutePath());
              }
              return null;
            }

          }
          else
          {
            fullSize = total;
          }

          // A fresh download or an unknown size starts at 0 percent.
          if(tempFileSize == 0 || fullSize <= 0)
          {
            percent = 0;
          }
          else
          {
            // Float division, then truncation: 1000 / 4000 * 100 gives 25.
            percent = (int)(((float)tempFileSize / (float)fullSize) * 100.0f);
          }
          this.mItem.setPercent(percent);

          for(DownloadInterface client : mClients)
          {
            client.onDownloadPercent(this.mItem.getUrl(), percent);
          }

          if(this.mItem.getCallBack() != null)
          {
            this.mItem.getCallBack().onDownloadPercent(this.mItem.getUrl(), percent);
          }

          // With an unknown length (-1) only the free-space check is skipped: the body is still read
          // to its end.
          if(total != -1)  //ContentLength(total)를 알 수 없으면 -1로 나온다.
          {
            // Only the remaining length is compared with free space in the temp file's directory,
            // and an exact match already counts as too little. The resource string becomes the
            // error message.
            if(total >= FileManager.getInstance(getApplicationContext()).getAvailableMemorySize(tempFilename.getParentFile()))
            {
              throw new Exception(getResources().getString(R.string.not_enough_storage));
            }
          }

          //전송받기 처리
          downloadStream = connect.getInputStream();
          // The file is appended to only when resuming, so resumed bytes land after the existing
          // ones and a new download replaces what an earlier attempt left in the temp file.
          output = new FileOutputStream(tempFilename, resumeAble);  //파일 이어받기가 가능하면 아래 파일에 이어쓴다.
          while((count = downloadStream.read(data)) != -1)
          {
            // The sleep is a point where an interrupt is seen: cancel(true) or shutdownNow throws
            // InterruptedException here, so a stopped download also passes through the catch block
            // and reports onDownloadError.
            Thread.sleep(1);
            tempFileSize += count;
            output.write(data, 0, count);
            // With an unknown size the percent stays where it started. Listeners are called only
            // when the whole-number percent changes, so at most once per percent step.
            percent = fullSize > 0 ? (int)(((float)tempFileSize / (float)fullSize) * 100.0f) : percent;
            if(percent != this.mItem.getPercent())
            {
              this.mItem.setPercent(percent);
              for(DownloadInterface client : mClients)
              {
                client.onDownloadPercent(this.mItem.getUrl(), percent);
              }

              if(this.mItem.getCallBack() != null)
              {
                this.mItem.getCallBack().onDownloadPercent(this.mItem.getUrl(), percent);
              }
            }
          }

          //임시 파일을 최종 파일명으로 바꾼다.
          FileManager.getInstance(getApplicationContext()).renameToFile(tempFilename, tempResumeFilename);
          // COMPLETE is set before the notifications, so a listener that checks isDownloading
          // already sees the item as finished.
          this.mItem.setState(DOWNLOAD_STATE.COMPLETE);
          for(DownloadInterface client : mClients)
          {
            client.onDownloadComplete(this.mItem.getUrl(), tempResumeFilename.getAbsolutePath());
          }

          if(this.mItem.getCallBack() != null)
          {
            this.mItem.getCallBack().onDownloadComplete(this.mItem.getUrl(), tempResumeFilename.getAbsolutePath());
          }
        }
        //오류가 난 경우
        else
        {
          if(connect.getResponseCode() == 416)
          {
            throw new Exception("Invalid file range");
          }
          else if(connect.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)  //404
          {
            throw new Exception("Invalid file path");
          }
          else
          {
            throw new Exception("HTTP error(" + connect.getResponseCode() + ")");
          }
        }
      }
      catch(Exception exception)
      {
        // Every failure lands here, including cancellation interrupts, HTTP status errors and the
        // storage check. Listeners get the exception's message as the error text.
        this.mItem.setState(DOWNLOAD_STATE.ERROR);
        // A file moved to the temp name to be resumed goes back to its own path, with the bytes
        // received so far.
        if(resumeAble)
        {
          FileManager.getInstance(getApplicationContext()).renameToFile(tempFilename, tempResumeFilename);
        }
        for(DownloadInterface client : mClients)
        {
          client.onDownloadError(this.mItem.getUrl(), exception.getMessage());
        }

        if(this.mItem.getCallBack() != null)
        {
          this.mItem.getCallBack().onDownloadError(this.mItem.getUrl(), exception.getMessage());
        }
        Util.showStackTrace(exception.getMessage(), true);
      }
      finally
      {
        //다운로드 쓰레드 목록에서 삭제한다. Only this item's own entry is removed: a stopped URL may
        // already be queued again under a new item.
        if(DownloadExecutorService.this.mDownloadItemInfo.get(this.mItem.getUrl()) == this.mItem)
        {
          DownloadExecutorService.this.mDownloadItemInfo.remove(this.mItem.getUrl());
        }

        // Closed in order: output, then input, then the connection. A close failure is only
        // logged, so the cleanup after it still runs.
        if(output != null)
        {
          try
          {
            output.flush();
            output.close();
            output = null;
          }
          catch(Exception exception)
          {
            Util.showStackTrace(exception.getMessage(), false);
          }
        }
        if(downloadStream != null)
        {
          try
          {
            downloadStream.close();
            downloadStream = null;
          }
          catch(Exception exception)
          {
            Util.showStackTrace(exception.getMessage(), false);
          }
        }
        if(connect != null)
        {
          connect.disconnect();
          connect = null;
        }

        //액티비티가 모두 종료되고 동시에 다운로드 쓰레드가 종료되면 서비스도 종료한다.
        if(DownloadExecutorService.this.mClients.size() <= 0 && DownloadExecutorService.this.mDownloadItemInfo.size() <= 0)
        {
          DownloadExecutorService.this.stopSelf();
        }
      }
      return this.mItem;
    }
  }


  /**
   * 다운로드의 정보를 정의하고, 각각의 다운로드 아이템의 상태들을 관리한다.
   */
  public class DownloadItem
  {

    private String url; //접근하는 url
    private String filePath;
    private DOWNLOAD_STATE state;
    private int percent;
    private Future<DownloadItem> future;
    private DownloadInterface callBack;

    /**
     * Rejects an empty URL by throwing; the file path is not checked.
     */
    public DownloadItem(String url, String filePath) throws Exception
    {
      if(Util.IsEmpty(url).equals(""))
      {
        throw new Exception("DownloadItem constructor url is invalidate");
      }
      this.url = url;
      this.state = DOWNLOAD_STATE.WAITTING;
      this.percent = 0;
      this.filePath = filePath;
    }

    /**
     * Same check as the two-argument form. The callback may be null, and call() skips a null
     * callback at every notification.
     */
    public DownloadItem(String url, String filePath, DownloadInterface callBack) throws Exception
    {
      if(Util.IsEmpty(url).equals(""))
      {
        throw new Exception("DownloadItem constructor url is invalidate");
      }
      this.url = url;
      this.state = DOWNLOAD_STATE.WAITTING;
      this.percent = 0;
      this.filePath = filePath;
      this.callBack = callBack;
    }

    public String getUrl()
    {
      return url;
    }

    public void setUrl(String url)
    {
      this.url = url;
    }

    public DOWNLOAD_STATE getState()
    {
      return state;
    }

    public void setState(DOWNLOAD_STATE state)
    {
      this.state = state;
    }

    public String getFilePath()
    {
      return filePath;
    }

    public int getPercent()
    {
      return percent;
    }

    public void setPercent(int percent)
    {
      this.percent = percent;
    }

    public Future<DownloadItem> getFuture()
    {
      return future;
    }

    public void setFuture(Future<DownloadItem> future)
    {
      this.future = future;
    }

    public void setCallBack(DownloadInterface callBack)
    {
      this.callBack = callBack;
    }

    public DownloadInterface getCallBack()
    {
      return callBack;
    }
  }

  /**
   * Returned from onBind, so a bound client can call setClient, excuteDownload, cancelPreDownload
   * and the other public methods directly.
   */
  public class DownloadExecutorBinder extends Binder
  {
    public DownloadExecutorService getService()
    {
      // Return this instance so clients can call public methods
      return DownloadExecutorService.this;
    }
  }

  /**
   * WAITTING is set at construction, DOWNLOADING after a 200 or 206 reply, and ERROR or COMPLETE
   * when call() ends. isDownloading treats the first two as active.
   */
  public enum DOWNLOAD_STATE
  {
    WAITTING, // 대기열에서 대기중
    DOWNLOADING,  // 다운로드 중
    ERROR,  //다운로드 실패
    COMPLETE //다운로드 완료
  }
}
