/*
 * Starting from a parent fragment, follows the first child of each nested child back stack down to
 * the deepest fragment, which is the one currently on top.
 */
package kr.co.i2l.platform2.controller;

import androidx.fragment.app.Fragment;

import kr.co.i2l.platform2.listener.OnLastFragmentListener;

public class LastStackFragImpl implements OnLastFragmentListener{

    private Fragment parentFragment;

    public LastStackFragImpl(Fragment parentFragment){
        this.parentFragment = parentFragment;
    }

    @Override
    public Fragment getLastFragment(){

        if(parentFragment == null){
            return null;
        }

        if(parentFragment.getChildFragmentManager().getBackStackEntryCount() == 0){
            return parentFragment;
        }

        // The first child fragment must implement OnLastFragmentListener, or this cast throws
        // ClassCastException.
        OnLastFragmentListener listener = (OnLastFragmentListener) parentFragment.getChildFragmentManager().getFragments().get(0);
        if(listener.getLastFragment() != null){
            return listener.getLastFragment();
        }

        return null;
    }
}
