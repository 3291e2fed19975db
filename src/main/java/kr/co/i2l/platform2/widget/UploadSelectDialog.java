/*
 * Shows a frameless chooser that lets the user take or pick an image, record or pick a video, pick
 * audio, or pick a file, and returns the chosen Uris through a WebView ValueCallback. getInstance
 * stores the upload type as an int argument. onCreate turns it back into an UPLOAD_TYPE, and
 * onCreateView hides the rows that don't apply and passes this fragment to a SystemUtil launcher
 * for each button. onActivityResult collects the returned Uris, hands them to whichever callback
 * the caller set, clears that callback and dismisses. onDestroy answers any callback still set
 * with null.
 */
package kr.co.i2l.platform2.widget;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import common.lib.CommonConstant;
import common.lib.utility.FileManager;
import common.lib.utility.ImageUtil;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import java.io.File;
import java.util.ArrayList;

import kr.co.i2l.platform2.R;

/**
 * The caller sets one of the two callbacks through the setters below before a result arrives. Each
 * callback field is cleared right after it is answered, so the same callback is never answered
 * twice by this class.
 */
public class UploadSelectDialog<I> extends DialogFragment {
    public ValueCallback<Uri> filePathCallbackNormal;
    private ValueCallback<Uri[]> filePathCallbackLollipop;
    private UPLOAD_TYPE type;
    /**
     * Written only by the take-photo click and read only by the REQ_TAKE_PHOTO result branch.
     */
    private String currentPhotoPath;

    /**
     * The type is stored as its int value under "ACTION_TYPE", so IMAGE is stored as 3, and
     * onCreate maps it back with fromInteger.
     */
    public static UploadSelectDialog getInstance(UPLOAD_TYPE type) {
        UploadSelectDialog returnFragment = new UploadSelectDialog();

        Bundle argument = new Bundle();
        argument.putInt("ACTION_TYPE", type.getValue());

        returnFragment.setArguments(argument);

        return returnFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Util.log("onCreate");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The fallback 3 maps back to IMAGE, so a missing key behaves like an image upload.
            this.type = UPLOAD_TYPE.fromInteger(getArguments().getInt("ACTION_TYPE", UPLOAD_TYPE.IMAGE.getValue()));
        } else {
            this.type = UPLOAD_TYPE.fromInteger(savedInstanceState.getInt("ACTION_TYPE", UPLOAD_TYPE.IMAGE.getValue()));
        }

        // Combined with the transparent window background set in onCreateView, only the inflated
        // layout is visible.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Util.log("onCreateView");
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The switch below trims this layout. IMAGE hides the video and audio rows. AUDIO hides
        // the video and image rows and the file button. FILE hides the video and image rows and
        // the audio button, then falls through to default. ALL matches no case, so everything
        // stays visible.
        View view = inflater.inflate(R.layout.upload_selector, container, true);

        LinearLayout layoutImage = view.findViewById(R.id.layoutImage);
        LinearLayout layoutVideo = view.findViewById(R.id.layoutVideo);
        LinearLayout layoutAudio = view.findViewById(R.id.layoutAudio);

        ImageView imageTake = view.findViewById(R.id.imageTake);
        ImageView imagePick = view.findViewById(R.id.imagePick);
        ImageView videoTake = view.findViewById(R.id.videoTake);
        ImageView videoPick = view.findViewById(R.id.videoPick);
        ImageView audioPick = view.findViewById(R.id.audioPick);
        ImageView filePick = view.findViewById(R.id.filePick);

        switch (this.type) {
            case VIDEO:
                layoutImage.setVisibility(View.GONE);
                layoutAudio.setVisibility(View.GONE);
                break;
            case IMAGE:
                layoutVideo.setVisibility(View.GONE);
                layoutAudio.setVisibility(View.GONE);
                break;
            case AUDIO:
                layoutVideo.setVisibility(View.GONE);
                layoutImage.setVisibility(View.GONE);
                filePick.setVisibility(View.GONE);
                break;
            case FILE:
                layoutVideo.setVisibility(View.GONE);
                layoutImage.setVisibility(View.GONE);
                audioPick.setVisibility(View.GONE);
            default:
                break;
        }

        imageTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // If creating the file throws, the error is only printed and no camera is
                    // started, so the callback stays pending until a later result or onDestroy.
                    File photoFile = FileManager.getInstance(getContext()).createImageFile();

                    // Remember the path to read the captured image when the result comes back
                    currentPhotoPath = photoFile.getAbsolutePath();

                    SystemUtil.dispatchTakePictureIntent(UploadSelectDialog.this, photoFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        imagePick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SystemUtil.pickPictureIntent(UploadSelectDialog.this);
            }
        });

        videoTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SystemUtil.dispatchTakeVideoIntent(UploadSelectDialog.this);
            }
        });

        videoPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SystemUtil.pickVideoIntent(UploadSelectDialog.this);
            }
        });

        audioPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SystemUtil.pickAudioIntent(UploadSelectDialog.this);
            }
        });

        filePick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SystemUtil.pickFileIntent(UploadSelectDialog.this);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No int can be both below REQ_PHOTO and above REQ_FILE, so this branch never runs;
        // results are routed only by the callback check below.
        if (requestCode < CommonConstant.REQ_PHOTO && requestCode > CommonConstant.REQ_FILE) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        // A cancelled result leaves the dialog open and the callback set, so the user can choose
        // another option.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // With no callback set, the result goes to the superclass unchanged and the dialog stays
        // open.
        if (this.filePathCallbackNormal != null || this.filePathCallbackLollipop != null) {
            ArrayList<Uri> returnUris = new ArrayList<>();

            switch (requestCode) {
                // The picker codes are treated as pick results: a single choice arrives in
                // getData(), and several choices arrive as ClipData items, read in order.
                case CommonConstant.REQ_PHOTO:
                case CommonConstant.REQ_VIDEO_CAPTURE:
                case CommonConstant.REQ_VIDEO:
                case CommonConstant.REQ_AUDIO:
                case CommonConstant.REQ_FILE:
                    // multiple selection is delivered as ClipData
                    if (data.getData() != null) {
                        returnUris.add(data.getData());
                    } else if (data.getClipData() != null) {
                        ClipData clipData = data.getClipData();
                        // Items are read in index order, so three selected files give a
                        // three-element list in selection order.
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            returnUris.add(item.getUri());
                        }
                    }
                    break;
                // REQ_TAKE_PHOTO reads currentPhotoPath, which the take-photo click set before
                // launching the camera. The rotated and resized copy is returned as a file: Uri.
                case CommonConstant.REQ_TAKE_PHOTO:
                    // photo taken into currentPhotoPath
                    String rotationFileName = ImageUtil.rotationAndResizeFile(getContext(), currentPhotoPath);
                    // The "file:" prefix is joined directly to the returned name. A name /a/b.jpg
                    // becomes file:/a/b.jpg, which has no double slash.
                    returnUris.add(Uri.parse("file:" + rotationFileName));
                // REQ_TAKE_PHOTO falls through into default, which only breaks.
                default:
                    break;
            }

            // The array callback wins when both are set. It may receive an empty array when
            // nothing was read, for example a REQ_CROP_IMAGE result or empty intent data.
            if (filePathCallbackLollipop != null) {
                // Passing a zero-length array makes toArray allocate an array of exactly the
                // list's size.
                Uri[] uris = returnUris.toArray(new Uri[0]);
                filePathCallbackLollipop.onReceiveValue(uris);
                // Clearing the field here stops onDestroy, which runs after the dismiss below,
                // from sending null to the same callback.
                filePathCallbackLollipop = null;
            } else {
                // The single-Uri path takes only the first Uri, or null when nothing was read, as
                // for a REQ_CROP_IMAGE result or empty intent data.
                Uri uri = returnUris.isEmpty() ? null : returnUris.get(0);
                filePathCallbackNormal.onReceiveValue(uri);
                filePathCallbackNormal = null;
            }

            // The state-loss variant avoids the exception a plain dismiss throws when the activity
            // state has already been saved, which can happen while another app was in front. If
            // both callbacks were set, the single-Uri one is still pending at this point, and
            // onDestroy answers it with null.
            dismissAllowingStateLoss();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // A WebView file chooser waits until its callback receives a value. Sending null here
        // reports that nothing was chosen when the dialog closes without a delivered result.
        super.onDestroy();
        Util.logTest("onDestory");
        if (this.filePathCallbackLollipop != null) {
            this.filePathCallbackLollipop.onReceiveValue(null);
            this.filePathCallbackLollipop = null;
        }
        if (this.filePathCallbackNormal != null) {
            this.filePathCallbackNormal.onReceiveValue(null);
            this.filePathCallbackNormal = null;
        }
    }

    /**
     * The int values are what travel in the fragment arguments, so they must stay distinct and
     * match fromInteger.
     */
    public enum UPLOAD_TYPE {
        VIDEO(1),
        AUDIO(2),
        IMAGE(3),
        FILE(4),
        ALL(5);

        private final int value;

        UPLOAD_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Only 1 to 4 map to their own constants. Any other int, including 5, 0 or 7, returns ALL.
         */
        public static UPLOAD_TYPE fromInteger(int x) {
            switch (x) {
                case 1:
                    return VIDEO;
                case 2:
                    return AUDIO;
                case 3:
                    return IMAGE;
                case 4:
                    return FILE;
            }
            return ALL;
        }
    }

    /**
     * The array form, used by onShowFileChooser-style callers. When both callbacks are set, it
     * takes priority in onActivityResult.
     */
    public void setValueCallbackLollipop(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallbackLollipop = filePathCallback;
    }

    /**
     * The single-Uri form. It receives only the first Uri of a multiple selection.
     */
    public void setValueCallback(ValueCallback<Uri> filePathCallback) {
        this.filePathCallbackNormal = filePathCallback;
    }
}
