/*
 * Shows one image from a URL in a zoomable view, with a placeholder until loading ends, and can
 * start a background download of the image. Both URLs travel in the arguments and are saved again
 * in the instance state, so a rebuilt fragment finds them under the same keys. Picasso delivers
 * the bitmap to a Target, which moves the view updates onto the main thread through mHandler. The
 * download button appears only when a download URL is set, and it hands the work to the
 * FileDownloader service.
 */
package kr.co.i2l.platform2.contents;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import common.lib.utility.Util;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.controller.FileDownloader;

public class FragImageViewer extends Fragment {
    private String url;
    private String downloadUrl;

    private TouchImageView zoomImageView;
    private Handler mHandler;
    private ImageView imgDefault;
    private ImageView btnDownload;
    /**
     * On success the bitmap replaces the zoom view's image; on failure the zoom view keeps
     * whatever it had. In both cases the imgDefault placeholder is hidden, so it never stays on
     * screen after loading ends.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Util.logTest("onBitmapLoaded");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (bitmap != null) {
                        zoomImageView.setImageBitmap(bitmap);
                    }
                    imgDefault.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            Util.logTest("onBitmapFailed");
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    imgDefault.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    public static FragImageViewer newInstance(String url, String downloadUrl) {
        FragImageViewer fragment = new FragImageViewer();
        Bundle args = new Bundle();
        args.putString("URL", url);
        args.putString("DOWNLOAD_URL", downloadUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state is read before the arguments. mHandler is created here on the main looper,
        // before onCreateView starts any load, so the Target callbacks always find it set.
        if (savedInstanceState != null) {
            this.url = savedInstanceState.getString("URL");
            this.downloadUrl = savedInstanceState.getString("DOWNLOAD_URL");
        } else {
            this.url = getArguments().getString("URL");
            this.downloadUrl = getArguments().getString("DOWNLOAD_URL");
        }

        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mView = inflater.inflate(R.layout.zoom_image_viewer, container, false);

        imgDefault = mView.findViewById(R.id.imgDefault);
        zoomImageView = mView.findViewById(R.id.zoomImageView);
        btnDownload = mView.findViewById(R.id.btnDownload);

        // Storing the target as the view's tag keeps a strong reference to it alongside the view
        // for as long as the image load runs.
        zoomImageView.setTag(target);
        Picasso.with(getContext()).load(url).into(target);

        // Hides the button when Util.IsEmpty maps downloadUrl to an empty string; any other value
        // shows it.
        if (Util.IsEmpty(downloadUrl).equals("")) {
            btnDownload.setVisibility(View.GONE);
        } else {
            btnDownload.setVisibility(View.VISIBLE);
            btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getContext(), R.string.start_download, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getContext(), FileDownloader.class);
                    intent.putExtra("URL", downloadUrl);
                    intent.putExtra("ACTION_TYPE", FileDownloader.FILE_TYPE.IMAGE.value());
                    // From Android 8.0, the service is started with startForegroundService because
                    // of the limits on starting services in the background; older versions use
                    // startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        getActivity().startForegroundService(intent);
                    } else {
                        getActivity().startService(intent);
                    }
                }
            });
        }
        return mView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same keys that newInstance uses, so onCreate reads either bundle the
        // same way.
        outState.putString("URL", this.url);
        outState.putString("DOWNLOAD_URL", this.downloadUrl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


}
