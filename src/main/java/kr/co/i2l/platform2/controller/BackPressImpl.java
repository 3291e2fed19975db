package kr.co.i2l.platform2.controller;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import kr.co.i2l.platform2.listener.OnBackPressListener;

/**
 * Hands the back key down nested child back stacks: the deepest page takes it first, and a page
 * that doesn't is popped.
 */
public class BackPressImpl implements OnBackPressListener {

    private Fragment parentFragment;

    public BackPressImpl(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public boolean onBackPressed() {

        if (parentFragment == null) {
            return false;
        }

        FragmentManager childFragmentManager = parentFragment.getChildFragmentManager();
        if (childFragmentManager.getBackStackEntryCount() == 0) {
            return false;
        }

        // The first child fragment is asked first and must implement OnBackPressListener, or the
        // cast throws.
        OnBackPressListener child = (OnBackPressListener) childFragmentManager.getFragments().get(0);
        if (!child.onBackPressed()) {
            // The page is popped only when the child did not take the key itself.
            childFragmentManager.popBackStackImmediate();
        }

        // True whenever the child stack had an entry, so the host does not also handle the key.
        return true;
    }
}
