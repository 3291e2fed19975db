package kr.co.i2l.platform2.controller;

import androidx.fragment.app.Fragment;

import kr.co.i2l.platform2.listener.OnTitleListener;

/**
 * Finds the title of the deepest titled fragment in nested child stacks.
 */
public class LastStackTitleImpl implements OnTitleListener{

    private Fragment parentFragment;

    public LastStackTitleImpl(Fragment parentFragment){
        this.parentFragment = parentFragment;
    }

    @Override
    public String getTitle() {

        if(parentFragment == null || !(parentFragment instanceof OnTitleListener)){
            return null;
        }

        if(parentFragment.getChildFragmentManager().getBackStackEntryCount() == 0){
            return ((OnTitleListener)parentFragment).getTitle();
        }

        Fragment frag = parentFragment.getChildFragmentManager().getFragments().get(0);
        // Recurses into the first child; if it yields no title, the child's own title is used, or
        // this parent's when the child has no title of its own.
        LastStackTitleImpl rl = new LastStackTitleImpl(frag);

        String title = rl.getTitle();

        if(title != null){
            return title;
        }

        return ((OnTitleListener)(frag instanceof OnTitleListener ? frag : parentFragment)).getTitle();
    }

}
