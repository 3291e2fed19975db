/*
 * Startup splash fragment that shows a cached still image for a set number of seconds and then
 * notifies the scheduler. onCreate restores the App.Startup from saved state or arguments.
 * onActivityCreated starts a Timer task that runs setImage, calls the listener and then shows the
 * progress bar through a post to the UI thread. The bitmap is decoded and the display time is
 * waited out on the Timer thread; only setting the bitmap and showing the progress bar happen on
 * the UI thread.
 */
package kr.co.i2l.platform2.contents;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.common.ProjectUtil;
import kr.co.i2l.platform2.controller.StartupScheduler;
import kr.co.i2l.platform2.dao.StartupImageDao;
import kr.co.i2l.platform2.domain.app.App;
import kr.co.i2l.platform2.domain.common.Url;

public class FragStartupImage extends Fragment {

    private RelativeLayout layoutMain;
    private ImageView webImg;
    private ProgressBar progressbar;
    private TimerTask timerTask;
    private StartupScheduler.CallbackStartup closeListener;
    private App.Startup startup;

    public static FragStartupImage getInstance(App.Startup startup, StartupScheduler.CallbackStartup closeListener) {
        FragStartupImage fragment = new FragStartupImage();
        // The listener is not saved in state, so it can be null after recreation; run() checks for
        // null.
        fragment.closeListener = closeListener;

        Bundle args = new Bundle();
        args.putParcelable("STARTUP", startup);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Util.log("onCreate");
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            startup = savedInstanceState.getParcelable("STARTUP");
        }
        else {
            Bundle bundle = getArguments();
            startup = bundle.getParcelable("STARTUP");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Util.log("onCreateView");

        View view = inflater.inflate(R.layout.startup_image, container, false);
        layoutMain = view.findViewById(R.id.layoutMain);
        webImg = view.findViewById(R.id.webImg);
        progressbar = view.findViewById(R.id.progressLoading);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Util.log("onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Built on each onActivityCreated, so a recreated fragment runs its own display period and
        // its own listener call.
        timerTask = new TimerTask() {
            @Override
            public void run() {

                setImage();
                // The one call to the listener, also when setImage returned early.
                if (closeListener != null) {
                    closeListener.onSchedulerDone();
                }

                // The TimerTask is used only as a Runnable for post. The progress bar shows after
                // the listener has been told the startup is done.
                progressbar.post(new TimerTask() {
                    @Override
                    public void run() {
                        progressbar.setVisibility(View.VISIBLE);
                    }
                });
            }
        };

        // Runs the task on the Timer's background thread, so the sleep in setImage never holds up
        // the UI.
        Timer timer = new Timer();
        timer.schedule(timerTask, 0);   //Immediately
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("STARTUP", startup);
    }

    @Override
    public void onDestroyView() {
        Util.log("onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Util.log("onDestroy");
        super.onDestroy();
    }

    private void setImage() {
        // When startup, its resource or the URL list is missing, nothing is shown and there is no
        // wait, so the listener runs right away.
        if (startup == null || startup.getResource() == null || startup.getResource().getUrls() == null) {
            return;
        }

        // The URL is picked by ProjectUtil.getSimilarSizeWithView from the list and the screen
        // width in pixels, and its cache file is looked up.
        Url url = ProjectUtil.getSimilarSizeWithView(startup.getResource().getUrls(), SystemUtil.getScreenSize(getContext()).x);
        try {
            File file = StartupImageDao.getInstance(getContext()).getStartupCacheFileFromUrl(url.getUrl());
            // Decoding happens on the Timer thread. A null file makes getAbsolutePath throw, which
            // the outer catch turns into no image and no wait. A file that fails to decode gives
            // null, with the same effect.
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());

            if (bmp != null) {
                // Only the finished bitmap crosses to the UI thread to be set on the view.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webImg.setImageBitmap(bmp);
                    }
                });

                try{
                    // getDuration is in seconds; 5 becomes 5000 ms, computed as a long because of
                    // the 1000L literal.
                    Thread.sleep(startup.getDuration() * 1000L);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
