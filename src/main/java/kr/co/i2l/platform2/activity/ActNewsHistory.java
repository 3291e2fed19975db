/*
 * Shows the stored push and notice history for one app as a list, and colors the top bar from that
 * app's design settings. onCreate takes appId from saved state or the intent and finishes if
 * BuilderDao has no app info for it. Otherwise it styles the bar, registers a local broadcast
 * receiver, shows the unread count and starts a NewsListTask that loads the list from
 * PushHistoryDao off the main thread. The two bar buttons run DAO work on plain threads and post
 * view updates back through the shared Handler. Marking everything read broadcasts the update
 * action, and the receiver answers by recounting unread entries and starting a fresh load.
 */
package kr.co.i2l.platform2.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import common.lib.http.HttpRequest;
import common.lib.utility.ImageUtil;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import java.util.ArrayList;
import java.util.List;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.api.APIConnector;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.common.ProjectUtil;
import kr.co.i2l.platform2.dao.PushHistoryDao;
import kr.co.i2l.platform2.domain.PushHistory;
import kr.co.i2l.platform2.domain.app.App;
import kr.co.i2l.platform2.domain.app.AppInfo;

/**
 * comment : 서버에서 전달해준 DESIGN 값으로 디자인 처리 
 */
@Deprecated
public class ActNewsHistory extends FragmentActivity {

	private RelativeLayout layoutNavi;
	private RelativeLayout layoutMoreInfo;
	private ImageView btnBack;	
	private TextView txtTitle;
	private TextView txtPushCount;
	private TextView btnWholeRead;
	private TextView btnDeleteReadItem;
	
	// List 
	private ListView listView;
	private AdapterNewsHistoryList adapter;
	private List<PushHistory> itemList;
	
	// for progress
	private ProgressBar progressLoading;	
	private TextView empty;	
	
	private NewsListTask task;
	private Handler handler;
	private PushHistoryDao dao; 
	private String appId;
	
	/**
	 * A null receiver means nothing is registered: registering returns early when one is set, and
	 * unregistering resets it to null.
	 */
	private BroadcastReceiver receiver = null;
	
	/**
	 * Deletes the entries already read, then reloads the whole list on the worker thread and
	 * rebuilds the adapter on the main thread, with the progress bar shown before the work and
	 * hidden after it.
	 */
	private View.OnClickListener deleteReadItemListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressLoading.setVisibility(View.VISIBLE);
						}
					});
					
					// Both DAO calls run on the worker thread, so itemList is replaced here and
					// only read afterwards inside the runnable posted back to the main thread.
					dao.deleteReadItem();
					itemList = dao.getAllItemDao();
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							
							if(itemList != null && itemList.size() > 0) {
								empty.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
				    	    	
				    	        // A new adapter is built because itemList now refers to a new list
				    	        // object that the old adapter does not hold.
				    	        adapter = new AdapterNewsHistoryList(getApplicationContext(), -1, itemList);
				    	        listView.setAdapter(adapter);
				    	        adapter.notifyDataSetChanged();
				    	        
							} else {							
								empty.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							}
							
							progressLoading.setVisibility(View.GONE);
						}
					});

				}
			}).start();
			
		}
	};
	
	/**
	 * Marks every entry read on a worker thread without touching itemList; the broadcast makes
	 * this activity's receiver recount and reload.
	 */
	private View.OnClickListener wholeItemReadListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressLoading.setVisibility(View.VISIBLE);							
						}
					});
					
					dao.updateWholeItemRead();
					
					// 전체 읽음처리 후 새로고침을 요청한다.
					Intent intent = new Intent("i2l.app.UPDATE_NEWS_COUNT");
					// LocalBroadcastManager hands this to every receiver registered in-process for
					// the same action and runs them on the main thread, so the receiver here may
					// update views directly.
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressLoading.setVisibility(View.GONE);							
						}
					});

				}
			}).start();
			
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.log("onCreate");
        setContentView(R.layout.news_history);
        
        layoutNavi = (RelativeLayout) findViewById(R.id.layoutNavi);
        layoutMoreInfo = (RelativeLayout) findViewById(R.id.layoutMoreInfo);
        btnBack = (ImageView) findViewById(R.id.btnBack);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        btnWholeRead = (TextView) findViewById(R.id.btnWholeRead);
        btnDeleteReadItem = (TextView) findViewById(R.id.btnDeleteReadItem);
        txtPushCount = (TextView) findViewById(R.id.txtPushCount);
        listView = (ListView) findViewById(android.R.id.list);
        progressLoading = (ProgressBar) findViewById(R.id.progressLoading);
        empty = (TextView) findViewById(android.R.id.empty);

        // get appId 
        appId = savedInstanceState != null ? savedInstanceState.getString("appId") : getIntent().getStringExtra("appId");
        // Finishing and returning skips the rest of setup, so handler, dao, task and receiver stay
        // null; onDestroy's null checks cover that case.
        if(BuilderDao.getInstance().getAppInfo(appId) == null) {
        	Util.showStackTrace("AppInfo is null", true);
        	finish();
            return;
        } 
        
        // Created on the main thread, this Handler posts to the main looper, which lets the worker
        // threads in the click listeners change views safely.
        handler = new Handler();
        setDefaultDesign();
        registerChangedUIReceiver();
        
        // itemList starts as an empty, non-null list so that onPreExecute and item clicks have a
        // list before the first load ends.
        itemList = new ArrayList<PushHistory>();	        
        dao = new PushHistoryDao(getApplicationContext());

        btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        btnWholeRead.setOnClickListener(wholeItemReadListener);
        btnDeleteReadItem.setOnClickListener(deleteReadItemListener);

        // 미확인 푸시 갯수 표시한다.
        long count = dao.getNotReadPushHistoryCount();
        if(count >= 100) {
        	txtPushCount.setText(getResources().getString(R.string.not_read_news_max, "99+"));
        } else {
        	txtPushCount.setText(getResources().getString(R.string.not_read_news, count));
        }
        
        // Set ListView
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// position indexes itemList directly, which matches because every adapter is built
				// over the same list object.
				PushHistory item = itemList.get(position);

				// 푸시 타입과 관계없이 푸시 페이지로 이동
				if(item != null) {
				    // The switch has only a default branch, so every push type opens the same
				    // page.
				    switch (item.getPushType()) {
				    default:
				    	Intent intent = new Intent(ActNewsHistory.this, ActNewPage.class);
				    	// The page URL is built from the entry's message id, and appId is passed
				    	// on so the next screen can find the same app info.
				    	intent.putExtra("URL", APIConnector.getInstance(getApplicationContext()).getPushPageUrl(item.getMessageId()));
				    	intent.putExtra("appId", appId);
				    	
						startActivity(intent);
						
						// DUMMY Activity Effect cancel 
						overridePendingTransition(0, 0);
				    }
				}
			}
		});

        // 내역 목록 로드
        task = new NewsListTask();
        task.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
  
    @Override  
    protected void onSaveInstanceState(Bundle outState) {
    	// appId is stored so onCreate can read it back when the activity is recreated.
    	outState.putString("appId", appId);
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        Util.log("onDestroy");
        
        // The receiver is removed first so that no broadcast starts a new task after the current
        // one is cancelled; the DAO is closed last.
        unRegisterChangedUIReceiver();
        
    	if(task != null) {
    		task.cancel(true);
    		task = null;
    	}  	  
    	  	    	
    	if(dao != null) {
    		dao.close();
    		dao = null;
    	}
    }
    
    /**
     * 설명 : Implement Receiver
     */
    private void registerChangedUIReceiver() {
    	if(receiver != null) {
    		return;
    	}

        IntentFilter filter = new IntentFilter();
    	filter.addAction("i2l.app.UPDATE_NEWS_COUNT");
    	receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {

				// Only the update action starts the recount and the reload.
				if(Util.IsEmpty(intent.getAction()).equals("i2l.app.UPDATE_NEWS_COUNT")) {
					
					// 1. Push, 공지 내역 읽음 처리 후 갯수 표시 갱신
					// 2. 리스트 재갱신
					if(txtPushCount != null) {
						long count = dao.getNotReadPushHistoryCount();
						if(count >= 100) {
							txtPushCount.setText(getResources().getString(R.string.not_read_news_max, "99+"));
						} else {
							txtPushCount.setText(getResources().getString(R.string.not_read_news, count));
						}
					}
					
					// Replacing the field does not cancel an earlier task; that task's
					// onPostExecute leaves the field alone because it no longer equals this.
					task = new NewsListTask();
			        task.execute();
				}
			}
		};
		
    	LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);
    }
    
    private void unRegisterChangedUIReceiver() {
    	if(receiver != null) {
        	LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver); 
        	receiver = null;
    	}
    }
    
    /**
     * 설명 : 기본 Design 설정 
     */
    private void setDefaultDesign() {
    	// design stays null if the fetch or the parse fails, and the color lookup below then falls
    	// back to the fixed colors.
    	App.Design design = null;
    	// 명시적으로 값을 가져와야 함
    	if(BuilderDao.getInstance().getAppInfo(appId) == null) {
        	// Fetches the app info, parses the JSON body into AppInfo and caches it in BuilderDao
        	// under appId.
        	HttpRequest.ResponseParser parser = APIConnector.getInstance(getApplicationContext()).requestAppInfo(appId, true);
	        Util.logTest("\nget appInfo cache \n" + parser.toString() + "\n\n");
	        try{
	        	BuilderDao.getInstance().setAppInfo(appId, new Gson().fromJson(parser.getJsonBody(), AppInfo.class));
	        	design = BuilderDao.getInstance().getAppInfo(appId).getApp().getDesign();
	        } catch(Exception e) {
	        	e.printStackTrace();
	        }
    	} else {
        	design = BuilderDao.getInstance().getAppInfo(appId).getApp().getDesign();
    	}

    	// Any exception in the lookup, whether from a null design or from the conversion, gives
    	// white text on the fixed background color.
    	int naviBgColorInt = 0;
    	int naviTxtColorInt = 0;
    	try {
    		// 네비바
    		naviBgColorInt = ProjectUtil.getNaviBgColorInt(getApplicationContext(), design.getTitleBgColor());
			naviTxtColorInt = ProjectUtil.getNaviTxtColorInt(getApplicationContext(), design.getTitleColor());
		} catch (Exception e) {
			// 디자인 설정이 적용되지 않았다.
			naviTxtColorInt = Color.parseColor("#FFFFFF");
			naviBgColorInt = Color.parseColor("#F05B3D");					
		}
    	
    	// 네비바
		SystemUtil.setBackground(layoutNavi, new ColorDrawable(naviBgColorInt));	
		SystemUtil.setBackground(layoutMoreInfo, new ColorDrawable(naviBgColorInt));	
		
		// 네비바 이미지
		ImageUtil.setTint(btnBack.getDrawable(), naviTxtColorInt);
		
		// 네비바 상단 텍스트
		txtTitle.setTextColor(naviTxtColorInt);
		btnWholeRead.setTextColor(naviTxtColorInt);
		btnDeleteReadItem.setTextColor(naviTxtColorInt);
		txtPushCount.setTextColor(naviTxtColorInt);
		
		// 전체 읽음 처리, 읽은 항목 삭제 버튼
		GradientDrawable stateWholeReadDrawable = ImageUtil.makeRoundDrawable(
				Color.TRANSPARENT, 
				Util.convertDipToPixel(getApplicationContext(), 15.0F), 
				naviTxtColorInt, Util.convertDipToPixel(getApplicationContext(), 1.0F),
				ImageUtil.ROUND_TYPE.ALL); 
		
		// Same settings as the drawable above: transparent fill, 15dp corner radius and a 1dp
		// stroke in the text color. Each button gets its own instance so the two backgrounds do
		// not share drawable state.
		GradientDrawable stateDeleteReadDrawable = ImageUtil.makeRoundDrawable(
				Color.TRANSPARENT, 
				Util.convertDipToPixel(getApplicationContext(), 15.0F), 
				naviTxtColorInt, Util.convertDipToPixel(getApplicationContext(), 1.0F),
				ImageUtil.ROUND_TYPE.ALL); 
		
		SystemUtil.setBackground(btnWholeRead, stateWholeReadDrawable);
		SystemUtil.setBackground(btnDeleteReadItem, stateDeleteReadDrawable);
    }
	
    /**
     * 설명 : push, notice list 
     * 
     */
	public class NewsListTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Runs on the main thread before doInBackground, so changing views here is allowed.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressLoading.setVisibility(View.VISIBLE);
			empty.setVisibility(View.GONE);
			
	        // Clearing also empties the list the current adapter holds, so stale rows are gone
	        // before the new list is assigned in doInBackground; the adapter is told so that the
	        // list view does not lay out rows that are gone.
	        if(itemList != null) {
	        	itemList.clear();
	        	if(adapter != null) {
	        		adapter.notifyDataSetChanged();
	        	}
	        }
		}

		@Override
		protected Boolean doInBackground(Void... param) {

			// Runs on a background thread and replaces itemList with a new list from the DAO; a
			// null or empty result returns false.
			itemList = dao.getAllItemDao();

			if(itemList != null && itemList.size() > 0) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressLoading.setVisibility(View.GONE);
	        
			// true means itemList holds at least one entry, and it is shown through a new adapter;
			// false shows the empty text instead.
			if(result) {
				empty.setVisibility(View.GONE);
	            listView.setVisibility(View.VISIBLE);
	            
	        	// DAO 에서 읽어온 DATA 로 LIST 화면 전환 	            
		        adapter = new AdapterNewsHistoryList(getApplicationContext(), -1, itemList);
		        listView.setAdapter(adapter);
		        adapter.notifyDataSetChanged();
	            
			} else {
				empty.setVisibility(View.VISIBLE);
	            listView.setVisibility(View.GONE);	            
			}
			
			// Clearing the field marks that no load is running, so onDestroy has nothing to
			// cancel; a newer task in the field is left for onDestroy to cancel.
			if(task == this) {
				task = null;
			}
		}
		
	}
	
}
