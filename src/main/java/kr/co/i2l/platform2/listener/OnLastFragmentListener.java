/*
 * Hands one fragment to callers through a single getter.
 */
package kr.co.i2l.platform2.listener;

import androidx.fragment.app.Fragment;

public interface OnLastFragmentListener {
    Fragment getLastFragment();
}
