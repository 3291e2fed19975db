/*
 * Supplies a title string through one getter.
 */
package kr.co.i2l.platform2.listener;

public interface OnTitleListener {
    public String getTitle();
}
