/*
 * Callback for recycler item clicks that passes only the clicked view.
 */
package kr.co.i2l.platform2.listener;

import android.view.View;

public interface IRecyclerItemClickListener {
    void onItemClick(View view);
}
