/*
 * Startup splash fragment that shows a cached animated GIF for a set number of seconds and then
 * tells the scheduler it is done. The App.Startup is restored in onCreate from saved state or
 * arguments. onActivityCreated starts a Timer whose background task runs setImage, calls the
 * listener and finally shows the progress bar on the UI thread. setImage blocks that background
 * thread for the display time, which delays the listener call, while every view change is posted
 * to the UI thread.
 */
package kr.co.i2l.platform2.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.common.ProjectUtil;
import kr.co.i2l.platform2.controller.StartupScheduler;
import kr.co.i2l.platform2.dao.StartupImageDao;
import kr.co.i2l.platform2.domain.app.App;
import kr.co.i2l.platform2.domain.common.Url;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class FragStartupGif extends Fragment {

    private GifImageView gifImageView;
    private ProgressBar progressbar;
    private TimerTask timerTask;
    private StartupScheduler.CallbackStartup closeListener;
    private App.Startup startup;

    public static FragStartupGif getInstance(App.Startup startup, StartupScheduler.CallbackStartup closeListener) {
        FragStartupGif fragment = new FragStartupGif();
        // The listener is held in a field only, so it is null after the fragment is recreated from
        // saved state; run() checks for null.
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

        View view = inflater.inflate(R.layout.startup_gif, container, false);
        progressbar = view.findViewById(R.id.progressLoading);
        gifImageView = view.findViewById(R.id.gifImageView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Util.log("onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // A new task is built on each onActivityCreated, so a recreated fragment starts its own
        // display period.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                setImage();
                // The one call to the listener, also when setImage returned early.
                if (closeListener != null) {
                    closeListener.onSchedulerDone();
                }

                // The TimerTask serves here only as a Runnable. The progress bar appears after the
                // listener has been notified.
                progressbar.post(new TimerTask() {
                    @Override
                    public void run() {
                        progressbar.setVisibility(View.VISIBLE);
                    }
                });
            }
        };

        // The task runs on the Timer's own thread, so setImage can sleep without blocking the UI.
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
        // With no resource or URL list, nothing is shown and there is no wait, so the listener is
        // called at once.
        if (startup.getResource() == null || startup.getResource().getUrls() == null) {
            return;
        }

        // One URL is chosen by ProjectUtil.getSimilarSizeWithView from the resource's list and the
        // screen width in pixels. Only the cache file for that URL is used.
        Url url = ProjectUtil.getSimilarSizeWithView(startup.getResource().getUrls(), SystemUtil.getScreenSize(getContext()).x);
        try {
            File file = StartupImageDao.getInstance(getContext()).getStartupCacheFileFromUrl(url.getUrl());
            // Without a cache file there is no image and no wait.
            if (file != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The GIF is decoded on the UI thread. A failed decode is only logged,
                            // and the wait below still takes place.
                            GifDrawable drawable = new GifDrawable(file);
                            gifImageView.setImageDrawable(drawable);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                });

                try{
                    // getDuration is in seconds, so 3 becomes 3000 ms. The long literal makes the
                    // product a long.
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
