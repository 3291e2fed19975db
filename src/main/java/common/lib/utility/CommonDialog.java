/*
 * Keeps a single non-cancelable, transparent, dimming overlay in the static dimDialog, and builds
 * alert dialogs, some of which answer a WebView page's JsResult. Showing runs on the activity's UI
 * thread, so it can be asked for from any thread. Hiding through showDimTransparentDialog also
 * goes through the UI thread, while dismissTransparentDialog acts on the calling thread. The JS
 * dialogs share one builder, so OK confirms the JsResult and cancelling the dialog cancels it.
 */
package common.lib.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

/**
 * The dimmed wait overlay (one at a time, callable from any thread) and the alert dialogs.
 */
public class CommonDialog {

    /**
     * The overlay currently shown, or null once it has been dismissed.
     */
    private static Dialog dimDialog;

    public static void showDimTransparentDialog(Activity act, boolean show) {
        // The two-argument form always puts a spinner on the overlay.
        showDimTransparentDialog(act, show, true);
    }

    /**
     * Shows or hides the dimmed overlay; showProgress puts a spinner on it.
     */
    public static void showDimTransparentDialog(final Activity act, final boolean show, final boolean showProgress) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!show) {
                    dismissTransparentDialog();
                    return;
                }
                // A show while an overlay is already showing is ignored, so repeated calls don't
                // stack dialogs.
                if (dimDialog != null && dimDialog.isShowing())
                    return;
                // The request is dropped when the activity is already going away.
                if (act.isFinishing())
                    return;
                Dialog dialog = new Dialog(act);
                FrameLayout layout = new FrameLayout(act);
                if (showProgress)
                    layout.addView(new ProgressBar(act), new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                dialog.setContentView(layout);
                // Not cancelable, so back can't remove it; only a show=false call or
                // dismissTransparentDialog does.
                dialog.setCancelable(false);
                // The transparent window background plus FLAG_DIM_BEHIND leaves only the dim and,
                // when asked for, the spinner visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.show();
                // Stored only after show() returns, so a show that throws leaves no dialog
                // recorded.
                dimDialog = dialog;
            }
        });
    }

    public static void dismissTransparentDialog() {
        try {
            // A failing dismiss is only logged, and the field is still cleared afterwards so the
            // next show can make a new overlay.
            if (dimDialog != null && dimDialog.isShowing())
                dimDialog.dismiss();
        } catch (Exception e) {
            Util.showStackTrace(e.getMessage(), false);
        }
        dimDialog = null;
    }

    public static void showAlert(Context context, String title, String msg) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * A dialog answering a page's JS dialog: OK confirms, closing it cancels.
     */
    private static AlertDialog.Builder jsDialog(Context context, String title, String msg, final JsResult result) {
        // OK calls confirm. The cancel listener runs when the dialog is cancelled, for instance by
        // back, and calls cancel.
        return new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
    }

    /**
     * A JS alert: its one button, or closing the dialog, answers the page.
     */
    public static void showAlert(Context context, String title, String msg, JsResult result) {
        jsDialog(context, title, msg, result).show();
    }

    /**
     * A JS confirm: OK confirms, Cancel or closing the dialog cancels.
     */
    public static void showConfirmAlert(Context context, String title, String msg, final JsResult result) {
        // The added Cancel button calls cancel itself, because a button click dismisses the dialog
        // rather than cancelling it and so doesn't run the cancel listener.
        jsDialog(context, title, msg, result)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).show();
    }
}
