/*
 * Lists downloaded files recorded in a local database and lets the user open, share or delete each
 * one. onCreate binds the views and the DAO, reads the app id from saved state or the launching
 * intent, colors the navigation bar, and starts GetContentsInfoTask, which reads rows off the UI
 * thread and copies them into ctInfoList, the list shared with the adapter. While the activity
 * lives, a local refresh broadcast restarts that load. A long press can start DeleteContentsTask,
 * which removes the row and the file and then reloads. Both tasks lock on the DAO so that
 * onDestroy can close it without racing them.
 */
package kr.co.i2l.platform2.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import common.lib.http.HttpRequest;
import common.lib.utility.CommonDialog;
import common.lib.utility.ImageUtil;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;
import common.lib.utility.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.api.APIConnector;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.common.ProjectUtil;
import kr.co.i2l.platform2.dao.DownloadFileBean;
import kr.co.i2l.platform2.dao.DownloadFileDao;
import kr.co.i2l.platform2.domain.app.App;
import kr.co.i2l.platform2.domain.app.AppInfo;
import kr.co.i2l.platform2.listener.IRecyclerItemClickListener;

public class ActStorage extends FragmentActivity{
    //The member variables
    private RelativeLayout layoutNavi;
    private TextView txtTitle;
    private ImageView btnBack;
    private SwipeRefreshLayout swipeRefreshWidget;
    private RecyclerView recyclerView;
    private TextView txtEmpty;
    private AdapterStorage adapter;
    /**
     * The same list object is handed to AdapterStorage, so it is only cleared and refilled on the
     * UI thread, never reassigned, and each change is followed by notifyDataSetChanged.
     */
    private List<DownloadFileBean> ctInfoList;
    /**
     * Besides reading and deleting rows, this object is the lock shared by both tasks and
     * onDestroy.
     */
    private DownloadFileDao downloadCtDao;
    /**
     * Points at the current load; it is set to null when the load finishes or is cancelled, so a
     * refresh knows whether there is a running task to cancel.
     */
    private GetContentsInfoTask getCtTask;
    private DeleteContentsTask delCtTask;
    /**
     * Key for the app design lookup; it survives recreation through onSaveInstanceState.
     */
    private String appId;
    /**
     * Non-null only while registered, which is how registerReceiver avoids registering twice.
     */
    private BroadcastReceiver reciver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.log("onCreate");
        setContentView(R.layout.download_storage);
        useVariables();
        // Must follow useVariables, because it needs the views, ctInfoList and the DAO to exist
        // before the adapter is built and the first load starts.
        useDefault(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Registered after onCreate has already started the first load, and paired with the
        // unregistration in onDestroy.
        registerReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored so that useDefault reads it back on recreation instead of taking it from the
        // intent.
        outState.putString("appId", appId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Util.log("onDestroy");
        // Unregistering comes before the tasks are cancelled, so a refresh broadcast cannot start
        // a new load once teardown has begun.
        unRegisterReciver();
        // Cancelling only flags the task, so the DAO is closed under its lock: a task already in
        // doInBackground finishes its database work first, and one that gets the lock later sees
        // that it was cancelled and leaves the closed DAO alone.
        if (getCtTask != null) {
            getCtTask.cancel(true);
            getCtTask = null;
        }
        if (delCtTask != null) {
            delCtTask.cancel(true);
            delCtTask = null;
        }
        if (downloadCtDao != null)
            synchronized (downloadCtDao) {
                downloadCtDao.close();
            }
    }

    private void useVariables(){
        layoutNavi = findViewById(R.id.layoutNavi);
        txtTitle = findViewById(R.id.txtTitle);
        btnBack = findViewById(R.id.btnBack);
        swipeRefreshWidget = findViewById(R.id.swipe_refresh_widget);
        recyclerView = findViewById(R.id.recyclerView);
        txtEmpty = findViewById(android.R.id.empty);
        // Pull-to-refresh is switched off; GetContentsInfoTask uses the widget only for its
        // spinner.
        swipeRefreshWidget.setOnRefreshListener(null);
        swipeRefreshWidget.setEnabled(false);
        ctInfoList = new ArrayList<>();
        // Created here and closed in onDestroy, so it is open for the whole life of the activity.
        downloadCtDao = new DownloadFileDao(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new ViewUtil.DividerItemDecorationWithDraw(ImageUtil.getDrawableFromString("#D5D6D7"), 1));
    }

    private void useDefault(Bundle savedInstanceState){
        // After recreation, the saved value takes precedence over the intent extra.
        if (savedInstanceState != null){
            appId = savedInstanceState.getString("appId");
        }else {
            appId = getIntent().getStringExtra("appId");
        }

        //set handling click
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Apply the app's navigation design
        setDefaultDesign();

        //set to recycle view adapter
        adapter = new AdapterStorage(this, ctInfoList, itemClickListener, itemLongClickListener, shareClickListener);
        recyclerView.setAdapter(adapter);

        //start background task
        getCtTask = new GetContentsInfoTask();
        // The adapter must already be set at this point, because the task's onPreExecute notifies
        // it.
        getCtTask.execute();
    }

    /** Colors the navigation bar from the app design, requesting app info when not cached; falls back to default colors **/
    private void setDefaultDesign() {
        App.Design design = null;
        // Cached app info is used when present. Otherwise it is requested, parsed with Gson and
        // stored in BuilderDao, so the next lookup for this appId finds it.
        if (BuilderDao.getInstance().getAppInfo(appId) != null)
        {
            design = BuilderDao.getInstance().getAppInfo(appId).getApp().getDesign();
        }else{
            HttpRequest.ResponseParser responseParser =
                    APIConnector.getInstance(getApplicationContext()).requestAppInfo(appId, true);
            Util.logTest("\nget appInfo cache \n" + responseParser.toString() + "\n\n");
            try {
                AppInfo appInfo = new Gson().fromJson(responseParser.getJsonBody(), AppInfo.class);
                BuilderDao.getInstance().setAppInfo(appId, appInfo);
                if (BuilderDao.getInstance().getAppInfo(appId) != null)
                    design = BuilderDao.getInstance().getAppInfo(appId).getApp().getDesign();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        int bgColor;
        int titleColor;

        // If design is still null, design.getTitleBgColor() throws and the catch applies the two
        // fixed colors. The same happens if either ProjectUtil call fails.
        try {
            //Set navigation area color
            bgColor = ProjectUtil.getNaviBgColorInt(getApplicationContext(), design.getTitleBgColor());
            titleColor = ProjectUtil.getNaviTxtColorInt(getApplicationContext(), design.getTitleColor());
        }catch (Exception e){
            bgColor = Color.parseColor("#F05B3D");
            titleColor = Color.parseColor("#FFFFFF");
        }

        //Reset resources color
        ImageUtil.setTint(btnBack.getDrawable(), titleColor);
        SystemUtil.setBackground(layoutNavi, new ColorDrawable(bgColor));
        txtTitle.setTextColor(titleColor);
    }

    /** Start to receive broadcast for displaying refresh download list **/
    /** When downloaded **/
    private void registerReceiver() {
        // Each call builds a new receiver, so a second registration would reload twice per
        // broadcast.
        if (reciver != null) {
            return;
        }
        final IntentFilter filter = new IntentFilter();
        filter.addAction("i2l.app.BROADCAST_REFRESH_DOWNLOAD");
        reciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Util.IsEmpty(intent.getAction()).equals("i2l.app.BROADCAST_REFRESH_DOWNLOAD")) {
                    Util.logTest("onReceive BROADCAST_REFRESH_DOWNLOAD");
                    // Any running load is cancelled and dropped before a fresh one starts, so only
                    // the newest task fills the list.
                    if (getCtTask != null) {
                        getCtTask.cancel(true);
                        getCtTask = null;
                    }
                    getCtTask = new GetContentsInfoTask();
                    getCtTask.execute();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(reciver, filter);
    }

    /** Stop receiving broadcast for displaying refresh download list **/
    private void unRegisterReciver() {
        if (reciver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(reciver);
            reciver = null;
        }
    }

    /** click interface **/
    private IRecyclerItemClickListener itemClickListener = new IRecyclerItemClickListener() {
        @Override
        public void onItemClick(View view) {
            // The adapter shows ctInfoList, so the view's adapter position indexes straight into
            // it.
            int position = recyclerView.getChildAdapterPosition(view);
            DownloadFileBean downloadFileBean = ctInfoList.get(position);

            File file = new File(downloadFileBean.getPath());
            // A row can outlive its file. In that case a toast is shown and nothing is opened.
            if (!file.exists())
            {
                Toast.makeText(getApplicationContext(), R.string.no_file, Toast.LENGTH_LONG).show();
                return;
            }

            SystemUtil.actionFileOpen(ActStorage.this, downloadFileBean.getPath());
        }
    };

    /** long click interface **/
    private IRecyclerItemClickListener itemLongClickListener = new IRecyclerItemClickListener() {
        @Override
        public void onItemClick(View view) {
            int position = recyclerView.getChildAdapterPosition(view);
            // Made final so that the dialog callback deletes the row that was pressed, even if
            // ctInfoList is refilled before the user picks an option.
            final DownloadFileBean ctInfo = ctInfoList.get(position);

            Util.logTest("delClick = " + ctInfo.toString());
            AlertDialog.Builder builder = new AlertDialog.Builder(ActStorage.this,
                    R.style.AppCompatAlertDialogStyle);
            builder.setItems(R.array.storageOption, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the first option (which == 0) acts, and it deletes; other choices just
                    // close the dialog.
                    if (which == 0) {
                        delCtTask = new DeleteContentsTask();
                        delCtTask.execute(ctInfo);
                    }
                }
            });
            builder.show();
        }
    };

    /** share interface **/
    private IRecyclerItemClickListener shareClickListener = new IRecyclerItemClickListener() {
        @Override
        public void onItemClick(View view) {
            int position = recyclerView.getChildAdapterPosition(view);
            DownloadFileBean downloadFileBean = ctInfoList.get(position);

            File file = new File(downloadFileBean.getPath());
            // Same check as for opening: a missing file shows a toast instead of being shared.
            if (!file.exists())
            {
                Toast.makeText(getApplicationContext(), R.string.no_file, Toast.LENGTH_LONG).show();
                return;
            }

            SystemUtil.shareFile(ActStorage.this, downloadFileBean.getPath());
        }
    };

    /** background thread for loading download list **/
    private class GetContentsInfoTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written on the worker thread and read in onPostExecute; it stays null if the task was
         * cancelled before the query.
         */
        List<DownloadFileBean> tmpList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Util.logTest("GetContentsInfoTask onPreExecute");
            swipeRefreshWidget.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshWidget.setRefreshing(true);
                }
            });
            // The visible list is emptied while loading, and the empty text stays hidden until the
            // result is known.
            ctInfoList.clear();
            adapter.notifyDataSetChanged();

            txtEmpty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            /** Loading contents info from DB **/
            // The rows are only read here; the list the adapter shows is filled on the UI thread in
            // onPostExecute, which a cancelled task never reaches.
            synchronized (downloadCtDao) {
                if (!isCancelled())
                    tmpList = downloadCtDao.selectContentsList();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Cleared first, so the field no longer points at a finished task.
            getCtTask = null;
            if (isCancelled()) {
                return;
            }
            // Emptied again, as another task may have filled the list since onPreExecute.
            ctInfoList.clear();
            if (tmpList != null)
                for (DownloadFileBean ctInfo : tmpList)
                    ctInfoList.add(ctInfo);

            Util.logTest("onPostExecute \n" + ctInfoList.size());
            // Example: zero rows shows the empty text and hides the list. With rows, the
            // visibility set in onPreExecute stays.
            if (ctInfoList.size() == 0) {
                txtEmpty.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
            swipeRefreshWidget.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshWidget.setRefreshing(false);
                }
            });
        }
    }

    /** background thread for delete one content **/
    private class DeleteContentsTask extends AsyncTask<Object, Void, Void> {
        /**
         * The row to delete, taken from the execute argument.
         */
        DownloadFileBean ctInfo;
        List<DownloadFileBean> tmpList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dim dialog covers the screen during the delete and is dismissed in
            // onPostExecute.
            CommonDialog.showDimTransparentDialog(ActStorage.this, true);
            // The adapter is told at once, as in GetContentsInfoTask, so it never points past the
            // cleared list.
            ctInfoList.clear();
            adapter.notifyDataSetChanged();
            txtEmpty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Object... params) {
            // Example: execute() with no argument deletes nothing and leaves tmpList null, so
            // onPostExecute shows the empty state.
            if (params.length <= 0) {
                return null;
            }
            // The long-press handler passes a DownloadFileBean, so this cast matches the one
            // caller.
            ctInfo = (DownloadFileBean) params[0];
            synchronized (downloadCtDao) {
                if (isCancelled())
                    return null;
                // The row is removed by its index and then the file by its path. The list is read
                // back under the same lock, so the result reflects the deletion.
                downloadCtDao.deleteDownloadContents(ctInfo.getIndex());
                new File(ctInfo.getPath()).delete();

                tmpList = downloadCtDao.selectContentsList();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonDialog.showDimTransparentDialog(ActStorage.this, false);
            ctInfoList.clear();
            if (tmpList != null)
                for (DownloadFileBean ctInfo : tmpList)
                    ctInfoList.add(ctInfo);
            // As in the load task, an empty result swaps the list for the empty text.
            if (ctInfoList.size() == 0) {
                txtEmpty.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
        }
    }

}
