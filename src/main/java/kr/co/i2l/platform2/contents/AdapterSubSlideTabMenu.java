package kr.co.i2l.platform2.contents;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.domain.app.Menu;

/**
 * Pager over one menu's items; each page is built by BuilderDao, with FragEmpty as a fallback when
 * it returns null.
 */
public class AdapterSubSlideTabMenu extends FragmentStatePagerAdapter {

    private Context context;
    private SparseArray<Fragment> fragList;
    private Menu menu;

    public AdapterSubSlideTabMenu(Context context, FragmentManager fm, Menu menu) {
        super(fm);
        this.context = context;
        this.fragList = new SparseArray<Fragment>();
        this.menu = menu;
    }

    @Override
    public Fragment getItem(int position) {
        // Position indexes menu.getItems() directly, so it must stay within 0..getCount()-1.
        Fragment fragment = BuilderDao.getInstance().getMenuItemFragment(context, menu.getItems().get(position), true);
        if (fragment == null) {
            fragment = FragEmpty.newInstance();
        }
        // Keeps a reference per position so getFragment can reach the live page; the entry is
        // dropped again in destroyItem.
        fragList.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (fragList != null && fragList.size() > 0) {
            Fragment fragment = fragList.get(position);
            if (fragment != null) {
                fragList.remove(position);
            }
        }
        super.destroyItem(container, position, object);
    }

    /**
     * After this, fragList is null, so getItem and getFragment would throw; destroyItem alone
     * guards against it.
     */
    public void destroy() {
        fragList.clear();
        fragList = null;
    }

    @Override
    public void notifyDataSetChanged() {
        // Cached pages stay: the pager keeps the pages it shows (getItemPosition leaves them
        // unchanged), so getItem does not run for them again; destroyItem drops the ones it
        // removes.
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return menu.getItems().size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return menu.getItems().get(position).getName();
    }

    /**
     * Returns null for positions not currently created by the pager.
     */
    public Fragment getFragment(int position) {
        return fragList.get(position);
    }
}
