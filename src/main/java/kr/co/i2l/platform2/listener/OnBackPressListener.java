/*
 * Back-key callback whose boolean result tells the caller how to go on with the press.
 */
package kr.co.i2l.platform2.listener;

public interface OnBackPressListener {
    public boolean onBackPressed();
}
