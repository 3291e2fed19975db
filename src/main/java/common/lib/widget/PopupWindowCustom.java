/*
 * Shows a content view in a PopupWindow anchored to a trigger view, placed either above or below
 * it and stretching left or right from its horizontal centre. The constructor configures the
 * window and measures the content once, so show() can place it from the measured size; a touch
 * outside dismisses it.
 */
package common.lib.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

import common.lib.utility.Util;

public class PopupWindowCustom implements View.OnTouchListener {

    private PopupWindow window;
    private View triggerView;

    private boolean alignTop, alignLeft;

    private float paddingPercent;

    protected final WindowManager windowManager;

    public PopupWindowCustom(View parent, View popupView, boolean alignTop, boolean alignLeft) {

        this.triggerView = parent;
        this.alignTop = alignTop;
        this.alignLeft = alignLeft;

        window = new PopupWindow(parent.getContext());

        // A transparent background, so only the content view is visible.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setTouchable(true);
        window.setTouchInterceptor(this);

        windowManager = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);

        window.setContentView(popupView);
        window.setWidth(LayoutParams.WRAP_CONTENT);
        window.setHeight(LayoutParams.WRAP_CONTENT);

        // Measured once here without limits; show() reads these sizes, so content changed after
        // construction is not remeasured.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);

    }

    public void setPaddingSide(float ratio) {
        this.paddingPercent = ratio;
    }

    @Override
    public boolean onTouch(View v, MotionEvent evt) {
        if (MotionEvent.ACTION_OUTSIDE == evt.getAction()) {
            window.dismiss();
            return true;
        }
        return false;
    }

    public void dismiss() {
        window.dismiss();
    }

    public void show() {

        int padding;
        if (paddingPercent > 0) {
            // Example: ratio 0.1 and a content width of 200 give 20 pixels.
            padding = (int) (paddingPercent * window.getContentView().getMeasuredWidth());
            Util.log(padding);
        } else {
            padding = 0;
        }

        int[] location = new int[2];
        triggerView.getLocationOnScreen(location);

        // Above means the popup's bottom meets the trigger's top; below means its top meets the
        // trigger's bottom.
        int heightOffset = (alignTop) ? -window.getContentView().getMeasuredHeight() : triggerView.getHeight();
        // Example: popup 200 wide, trigger 100 wide, padding 20. Left alignment gives -(200 - 50 -
        // 20) = -130, so the popup ends 20 pixels past the trigger's centre; right alignment gives
        // 50 - 20 = 30, so it starts 20 pixels before the centre.
        int widthOffset = (alignLeft) ? -(window.getContentView().getMeasuredWidth() - (triggerView.getWidth() / 2) - padding) : triggerView.getWidth() / 2 - padding;

        location[1] += heightOffset;
        location[0] += widthOffset;
        // With NO_GRAVITY the x and y are taken as screen coordinates, matching
        // getLocationOnScreen.
        window.showAtLocation(triggerView, Gravity.NO_GRAVITY, location[0], location[1]);

    }

}
