/*
 * Bridges a page shown in a WebView to native Android features: JavaScript calls on
 * PageViewInterface open pickers, cameras, downloads, NFC dialogs, players and navigation, and the
 * page gets results back as script calls on its own nativeInterface object. For uploads, a Native
 * pick or take call stores paramJson, the result then arrives in onActivityResult, which binds
 * HttpFileUploadService and starts one upload per chosen file. The service calls back through
 * onProgress, onCompleted and onError, and those turn the shared size and count fields into
 * progress and completion scripts. Subclasses must assign webView before onActivityCreated runs.
 */
package kr.co.i2l.platform2.inherite;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.lib.CommonConstant;
import common.lib.http.HttpFileUploadItem;
import common.lib.http.HttpFileUploadService;
import common.lib.http.HttpFileUploadServiceInterface;
import common.lib.utility.FileManager;
import common.lib.utility.ImageUtil;
import common.lib.utility.JSONParser;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import kr.co.i2l.platform2.activity.ActSlideViewer;
import kr.co.i2l.platform2.activity.ActVideoPlayerFullScreen;
import kr.co.i2l.platform2.api.APIConnector;
import kr.co.i2l.platform2.controller.FileDownloader;
import kr.co.i2l.platform2.listener.OnNFCListener;
import kr.co.i2l.platform2.menu.ActSlideTabMenuType;

import org.json.JSONObject;

/**
 * Implements HttpFileUploadServiceInterface so that it can register itself as the client of the
 * bound upload service and receive its per-file callbacks.
 */
public abstract class FragPageCommon extends Fragment implements HttpFileUploadServiceInterface {

	// nativeInterface class, method name
	private static final String CALLBACK_DISPATCH_FILE = "nativeInterface.dispatchUploadFile";
	/**
	 * Each of the three upload callback names gets its arguments and the trailing "();" or
	 * "(...);" appended where it is used.
	 */
	private static final String CALLBACK_DISPATCH_PROGRESS = "nativeInterface.dispatchProgress";
	private static final String CALLBACK_FINISHED_UPLOAD = "nativeInterface.callbackFinishedUpload";
	/**
	 * The %s is filled with the value as given, without quotes, so 42 becomes
	 * nativeInterface.callbackReadNFC(42).
	 */
	private static final String CALLBACK_NFC_READ = "nativeInterface.callbackReadNFC(%s)";
	private static final String CALLBACK_NFC_WRITE = "nativeInterface.callbackWriteNFC()";
	
	/**
	 * Set by NativePickPic, NativeTakePic, NativePickVideo and NativeTakeVideo, then read in
	 * onActivityResult; every key in it is sent as a form parameter with each uploaded file.
	 */
	private JSONObject paramJson;
	/**
	 * Filled just before the camera intent starts, because the REQ_TAKE_PHOTO result reads the
	 * photo from this path rather than from the returned Intent.
	 */
	private String currentPhotoPath;

	private int uploadedFileCount = 0;
	private int totalUploadFile = 0;
	private int previousPercent = 0;

	/**
	 * Byte counts for the whole batch: totalSize is the sum of all file lengths, uploadedSize is
	 * the bytes of files already finished, and currentSize is the bytes written so far for the
	 * file in flight.
	 */
	private long totalSize = 0;
	private long uploadedSize = 0;
	private long currentSize = 0;

	protected WebView webView;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
        Util.log( "onCreate" );
    }

	/**
	 * add javascript interface
	 */
	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		Util.log( "onActivityCreated" );
		// The page reaches the methods of PageViewInterface under the global name I2LInterface.
		webView.addJavascriptInterface( new PageViewInterface(), "I2LInterface" );
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes from REQ_PHOTO to REQ_FILE inclusive are handled here and are not passed
		// on to the superclass.
		if (requestCode < CommonConstant.REQ_PHOTO || requestCode > CommonConstant.REQ_FILE) {
			super.onActivityResult(requestCode, resultCode, data);
		}

		if (resultCode == Activity.RESULT_OK) {
			Intent intent = new Intent(getContext(), HttpFileUploadService.class);
			// Binding starts before the uploads so that mConnection can register this fragment as
			// the service client and receive progress, completion and error callbacks.
			getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			ArrayList<File> uploadList = new ArrayList<>();

			switch (requestCode) {
				case CommonConstant.REQ_PHOTO:
				case CommonConstant.REQ_VIDEO_CAPTURE:
				case CommonConstant.REQ_VIDEO:
					// A single picked item comes back in getData(); a multi-select from the
					// gallery comes back in getClipData() instead.
					if( data.getData() != null ) {
						/**
						 * single photo select
						 */
						if (requestCode == CommonConstant.REQ_PHOTO) {
							String filePath = FileManager.getInstance( getContext() ).getPath( data.getData() );
							// Only photos are rotated and resized before upload; the path of the
							// adjusted file replaces the original one.
							filePath = ImageUtil.rotationAndResizeFile(getContext(), filePath);
							uploadList.add(new File(filePath));
						}
						/**
						 * single video select
						 */
						else {
							uploadList.add(new File(FileManager.getInstance( getContext() ).getPath( data.getData() )));
						}
					} else if( data.getClipData() != null ) {
						/**
						 * pick multiple media from gallery
						 */
						Util.logTest("multiple response file path = " + data.getClipData().getItemCount());
						ClipData mClipData = data.getClipData();
						for (int i = 0; i < mClipData.getItemCount(); i++) {
							//get list of selected path uri and resize
							Uri filePath = mClipData.getItemAt(i).getUri();

							Util.logTest("multiple media select = " + FileManager.getInstance( getContext() ).getPath( filePath ));

							if (requestCode == CommonConstant.REQ_PHOTO) {
								String rotateUri = ImageUtil.rotationAndResizeFile(getContext(), FileManager.getInstance( getContext() ).getPath( filePath ));
								uploadList.add(new File( rotateUri ));
							} else {
								uploadList.add(new File( FileManager.getInstance( getContext() ).getPath( filePath )  ));
							}
						}
					}
					break;
				case CommonConstant.REQ_TAKE_PHOTO:
					//resize and upload
					String rotateImagePath = ImageUtil.rotationAndResizeFile(getContext(), currentPhotoPath);
					uploadList.add(new File(rotateImagePath));
					break;
			}

			if (uploadList.size() > 0 ) {
				// Every counter is reset for each new batch, so progress from an earlier batch
				// cannot carry over.
				totalSize = 0;
				uploadedSize = 0;
				currentSize = 0;
				totalUploadFile = 0;
				uploadedFileCount = 0;
				previousPercent = 0;

				for (File uploadFile : uploadList) {
					totalSize += uploadFile.length();
				}

				// onCompleted compares the number of finished files with this count to find out
				// when the batch is done.
				totalUploadFile = uploadList.size();
				for (File uploadFile : uploadList) {
					// A fresh item list is built for each file, so each service request carries
					// all paramJson parameters plus exactly one "file" item.
					ArrayList<HttpFileUploadItem> uploadFileList = new ArrayList<>();
					Iterator<String> param = paramJson.keys();

					while ( param.hasNext() ) {
						String key = param.next();
						String value = JSONParser.getJSONString(paramJson, key);
						uploadFileList.add(new HttpFileUploadItem(HttpFileUploadItem.UPLOAD_ITEM_TYPE.PARAMETER, key, value, null));
					}

					uploadFileList.add( new HttpFileUploadItem(HttpFileUploadItem.UPLOAD_ITEM_TYPE.FILE, "file", uploadFile.getName(), uploadFile.getPath()));

					Intent uploadIntent = new Intent(getContext(), HttpFileUploadService.class);
					uploadIntent.setAction("ACTION_UPLOAD");
					uploadIntent.putExtra("URL", APIConnector.getInstance(getContext()).getUploadResourceUrl());
					uploadIntent.putExtra("UPLOAD_ITEM_LIST", uploadFileList);
					// Each request asks for a pool of one thread.
					uploadIntent.putExtra("N_THREAD_POOL", 1);

					// From Android O on, a background app must start the service as a foreground
					// service; older versions use startService.
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						getContext().startForegroundService(uploadIntent);
					} else {
						getContext().startService( uploadIntent );
					}

				}

			}
		} else {
			// A cancelled or failed picker still calls the finish callback, so the page can leave
			// its waiting state.
			callbackFinishUpload();
		}

	}

    /** Called when the fragment is resumed. */
    @Override
	public void onResume() {
        Util.log( "onResume" );
        super.onResume();
    }

    /** Called when the fragment is paused. */
    @Override
    public void onPause() {
        Util.log("onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
		// The service is unbound while the fragment still has a context, before the WebView is
		// torn down.
		unbindUploadService();
		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}

        super.onDestroy();
        Util.log("onDestroy(" + this.getId() +  ")");
    }

	private void unbindUploadService() {
		// Only acts when a connection has been made, so calling it twice, or before the service
		// connects, does nothing.
		if (uploadService != null) {
			getContext().unbindService(mConnection);
			// Removing the client stops service callbacks from reaching this fragment after it is
			// unbound.
			uploadService.removeClient(this);
			uploadService = null;
		}
	}

    @Override
    public void onStart(int uploadIndex) {
    }

    @Override
    public void onProgress(int uploadIndex, int uploadResult, long totalWritten) {
		// With no batch started, totalSize is 0 and the division below is skipped.
		if (totalSize <= 0) return;

		currentSize = totalWritten;
		// Overall batch progress. For example, with totalSize 1000, 400 bytes in finished files
		// and 150 written for the current one, floor(550 / 1000 * 100) gives 55.
		int percent = (int)Math.floor(( uploadedSize + currentSize ) / (float)totalSize * 100);
		// Sends a script only when the whole percent changes, which limits how often the page is
		// called during large uploads.
		if (previousPercent == percent) return;
		previousPercent = percent;

		final String callScript = CALLBACK_DISPATCH_PROGRESS + "(" + percent + ");";
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// In KitKat+ you should use the evaluateJavascript method
					webView.evaluateJavascript(callScript, null);
				} else {
					//For below KitKat
					webView.loadUrl("javascript:" + callScript);
				}

			}
		});
    }

    @Override
    public void onError(final String message) {
		Util.logTest("file upload error = " + message);

		// The toast and the WebView calls need the UI thread; the service callback may arrive on
		// another thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
				// An error on any file ends the whole batch for the page and drops the service
				// connection.
				callbackFinishUpload();
				unbindUploadService();
			}
		});
    }


	@Override
	public void onCompleted(String s) {
		Util.logTest("file upload completed = " + s);
		// Every completed file is reported to the page before the counters are updated.
		callbackDispatchFile(s);
		uploadedFileCount++;

		if (uploadedFileCount == totalUploadFile) {
			callbackFinishUpload();
			unbindUploadService();
		} else {
			// Adds the finished file's bytes to the base for the next file's percentage. For
			// example, with files of 600 and 400 bytes, uploadedSize becomes 600, and 200 bytes
			// into the second file onProgress shows 80.
			uploadedSize += currentSize;
		}
	}

	private void callbackDispatchFile(String uploadedResult) {
		if( webView == null  ) return;

		// The upload response is expected to hold a "body" object; if it is missing, the page gets
		// no callback for this file.
		JSONObject result = JSONParser.getJSONObject( JSONParser.getJSONObject(uploadedResult), "body" );
		if (result == null) return;

		// The url, id and resourceCode values are passed as three single-quoted JavaScript string
		// arguments.
		final String callScript = CALLBACK_DISPATCH_FILE + "('"
				+ JSONParser.getJSONString( result, "url" ) + "','"
				+ JSONParser.getJSONString( result, "id" ) + "','"
				+ JSONParser.getJSONString( result, "resourceCode" ) + "');";

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// In KitKat+ you should use the evaluateJavascript method
					webView.evaluateJavascript(callScript, null);
				} else {
					//For below KitKat
					webView.loadUrl("javascript:" + callScript);
				}

				Util.logTest(callScript);
			}
		});

	}

	private void callbackFinishUpload() {
		if( webView == null  ) return;

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// In KitKat+ you should use the evaluateJavascript method
					webView.evaluateJavascript(CALLBACK_FINISHED_UPLOAD+"();", null);
				} else {
					//For below KitKat
					webView.loadUrl("javascript:" + CALLBACK_FINISHED_UPLOAD+"();");
				}

				Util.logTest(CALLBACK_FINISHED_UPLOAD+"();");
			}
		});

	}

	public void callbackNFCRead(final String userIdx) {
		if( webView == null  ) return;

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final String callScript = String.format(CALLBACK_NFC_READ, userIdx);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// In KitKat+ you should use the evaluateJavascript method
					webView.evaluateJavascript(callScript, null);
				} else {
					//For below KitKat
					webView.loadUrl("javascript:" + callScript);
				}

				Util.logTest(callScript);
			}
		});
	}

	public void callbackNFCWrite() {
		if( webView == null  ) return;

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// In KitKat+ you should use the evaluateJavascript method
					webView.evaluateJavascript(CALLBACK_NFC_WRITE, null);
				} else {
					//For below KitKat
					webView.loadUrl("javascript:" + CALLBACK_NFC_WRITE);
				}

				Util.logTest(CALLBACK_NFC_WRITE);
			}
		});
	}

	/**
	 * JavascriptInterface methods are called on a WebView background thread, so most of these
	 * methods move their work onto the UI thread with runOnUiThread.
	 */
	public class PageViewInterface {

		@JavascriptInterface
		public void NativeLaunchApp(final String appId, final String domain) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The app id and domain are not handled here; they go out as a local broadcast
					// to whichever receiver is registered for this action.
					Intent broadCastIntent = new Intent("i2l.app.BROADCAST_OPEN_APP");
					broadCastIntent.putExtra("appId", appId);
					broadCastIntent.putExtra("domain", domain);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadCastIntent);
				}
			});
		}

		@JavascriptInterface
		public void NativePopNavigatipon( final boolean isRefresh ) {
			Util.logTest("NativePopNavigatipon call = " + isRefresh);
			getActivity().runOnUiThread( new Runnable() {
				@Override
				public void run() {
					// Refreshes at most one earlier page, tried in this order: the parent
					// fragment, the previous back stack entry, then the slide tab activity's own
					// previous WebView.
					if (isRefresh) {

						if (getParentFragment() != null) {
							Fragment parent = getParentFragment();
							if (parent instanceof FragPageCommon) {
								((FragPageCommon)parent).refreshWebView();
							}
						} else if (getFragmentManager().getBackStackEntryCount() > 1) {
							FragmentManager fragmentManager = getFragmentManager();
							int backStackCount = fragmentManager.getBackStackEntryCount();
							// The entry at count minus 2 is the one below the current page; it is
							// found by using its back stack name as the fragment tag, so pages
							// must be added with matching tag and name for the lookup to work.
							Fragment previous = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(backStackCount - 2).getName());
							if (previous instanceof FragPageCommon) {
								((FragPageCommon)previous).refreshWebView();
							}
						} else if (getActivity() instanceof ActSlideTabMenuType) {
							ActSlideTabMenuType activity = ((ActSlideTabMenuType)getActivity());
							activity.refreshPreviousWebView();
						}

                    }
					// Because this code is already on the UI thread, runOnUiThread runs the back
					// press immediately, after any refresh has been requested.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getActivity().onBackPressed();
						}
					});
				}
			});
		}

		@JavascriptInterface
		public void NativePickPic( final String jsonParam) {
			Util.logTest("NativePickPic call = " + jsonParam);

			// The JSON is stored before the picker opens, because onActivityResult later reads
			// paramJson to build the upload parameters; invalid JSON means no picker is opened.
			paramJson = JSONParser.getJSONObject(jsonParam);
			if (paramJson == null) {
				Util.logTest("invalid paramJson");
				return;
			}

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SystemUtil.pickPictureIntent(FragPageCommon.this);
				}
			});
		}

		@JavascriptInterface
		public void NativeTakePic(final String jsonParam) {
			Util.logTest("NativeTakePic call = " + jsonParam);
			paramJson = JSONParser.getJSONObject(jsonParam);
			if (paramJson == null) {
				Util.logTest("invalid paramJson");
				return;
			}

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The target file is created first so the camera writes into a known path
						// that onActivityResult can read.
						File photoFile = FileManager.getInstance( getContext() ).createImageFile();
						//save path for takePhoto result
						currentPhotoPath = photoFile.getAbsolutePath();
						SystemUtil.dispatchTakePictureIntent(FragPageCommon.this, photoFile);
					} catch ( Exception e ) {
						e.printStackTrace();
					}
				}
			});
		}

		@JavascriptInterface
		public void NativePickVideo(final String jsonParam) {
			Util.logTest("NativePickVideo call = " + jsonParam);
			paramJson = JSONParser.getJSONObject(jsonParam);
			if (paramJson == null) {
				Util.logTest("invalid paramJson");
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SystemUtil.pickVideoIntent(FragPageCommon.this);
				}
			});
		}

		@JavascriptInterface
		public void NativeTakeVideo(final String jsonParam) {
			Util.logTest("NativeTakeVideo call = " + jsonParam);
			paramJson = JSONParser.getJSONObject(jsonParam);
			if (paramJson == null) {
				Util.logTest("invalid paramJson");
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SystemUtil.dispatchTakeVideoIntent(FragPageCommon.this);
				}
			});
		}

		@JavascriptInterface
		public void NativeOpenLogin(final String nonUse) {
			Util.logTest("NativeOpenLogin call = " + nonUse);
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent broadCastIntent = new Intent( "i2l.app.BROADCAST_OPEN_LOGIN" );
					LocalBroadcastManager.getInstance( getActivity() ).sendBroadcast( broadCastIntent );
				}
			});
		}

		@JavascriptInterface
		public void NativeDownloadPicture( final String url ) {
			// Unlike the other bridge methods, the three download methods start FileDownloader
			// directly from the bridge thread; only the ACTION_TYPE extra differs between them.
			Intent downloadIntent = new Intent(getContext(), FileDownloader.class);
			downloadIntent.putExtra("URL", url);
			downloadIntent.putExtra("ACTION_TYPE", FileDownloader.FILE_TYPE.IMAGE.value());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				getContext().startForegroundService(downloadIntent);
			} else {
				getContext().startService(downloadIntent);
			}
		}

		@JavascriptInterface
		public void NativeDownloadVideo( final String url ) {
			Intent downloadIntent = new Intent(getContext(), FileDownloader.class);
			downloadIntent.putExtra("URL", url);
			downloadIntent.putExtra("ACTION_TYPE", FileDownloader.FILE_TYPE.VIDEO.value());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				getContext().startForegroundService(downloadIntent);
			} else {
				getContext().startService(downloadIntent);
			}
		}

		@JavascriptInterface
		public void NativeDownloadFile( final String url ) {
			Intent downloadIntent = new Intent(getContext(), FileDownloader.class);
			downloadIntent.putExtra( "URL", url );
			downloadIntent.putExtra( "ACTION_TYPE", FileDownloader.FILE_TYPE.FILE.value() );

			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				getContext().startForegroundService(downloadIntent);
			} else {
				getContext().startService(downloadIntent);
			}
		}

		@JavascriptInterface
		public void NativeWriteNFC( final String userIdx ) {

			Util.logTest("NativeWriteNFC = " + userIdx);

			getActivity().runOnUiThread( new Runnable() {
				@Override
				public void run() {
					// The write request is forwarded only when the hosting activity implements
					// OnNFCListener; otherwise the call does nothing.
					if (getActivity() instanceof OnNFCListener) {
						((OnNFCListener)getActivity()).onDialogWrite(userIdx);
					}
				}
			} );
		}

		@JavascriptInterface
		public void NativeVideoPlay( final String url, final String downloadUrl, final String thumb ) {

		    getActivity().runOnUiThread( new Runnable() {
		        @Override
		        public void run() {
		            Intent playIntent = new Intent( getActivity(), ActVideoPlayerFullScreen.class );
		            playIntent.putExtra( "URL", url );
		            playIntent.putExtra( "DOWNLOAD_URL", downloadUrl );
		            playIntent.putExtra( "THUMB", thumb );
		            getActivity().startActivity( playIntent );

                }
            } );
        }

		@JavascriptInterface
		public void NativeAlbumView( final String list, final String index ) {
			getActivity().runOnUiThread( new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent( getActivity(), ActSlideViewer.class );
					intent.putExtra( "ALBUM_LIST", list );
					// index must be a decimal integer string, because parseInt throws on any other
					// text, null included.
					intent.putExtra( "START_POSITION", Integer.parseInt( index ) );
					getActivity().startActivity( intent );

				}
			} );
		}

	}

	public void refreshWebView() {
		// Reloads through a javascript: URL, so the page reloads its current location with the
		// forced-reload flag set.
		webView.loadUrl("javascript:window.location.reload( true )");
	}

	/**
	 * Non-null only between onServiceConnected and unbindUploadService, and used as the sign that
	 * a binding is active.
	 */
	private HttpFileUploadService uploadService;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Util.log( "ServiceConnection connected" );
			HttpFileUploadService.HttpFileUploadServiceBinder binder = (HttpFileUploadService.HttpFileUploadServiceBinder) service;
			uploadService = binder.getService();
			// Registers this fragment so that the service delivers onStart, onProgress,
			// onCompleted and onError to it.
			uploadService.setClient( FragPageCommon.this );
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The uploadService field is left as it is here; it is cleared only in
			// unbindUploadService.
			Util.log( "ServiceConnection disconnected" );
		}
	};

}
