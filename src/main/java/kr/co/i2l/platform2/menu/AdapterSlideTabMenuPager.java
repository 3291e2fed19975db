/*
 * Supplies the slide-tab pages: position 0 is the app's home web page and each later position n
 * shows menus[n - 1]. getItem chooses the fragment for a position and records it in fragList,
 * which destroyItem trims, so getFragment can return the live page for a tab.
 */
package kr.co.i2l.platform2.menu;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import common.lib.utility.Util;

import java.util.List;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.contents.FragEmpty;
import kr.co.i2l.platform2.contents.FragSubSlideTabMenu;
import kr.co.i2l.platform2.domain.app.Menu;

public class AdapterSlideTabMenuPager extends FragmentStatePagerAdapter
{
	private Context context;
	private SparseArray<Fragment> fragList;
	private List<Menu> menus;
	private String appId;

	public AdapterSlideTabMenuPager(Context context, FragmentManager fm, List<Menu> menus, String appId)
	{
		super(fm);
		this.context = context;
		this.fragList = new SparseArray<>();
		this.menus = menus;
		this.appId = appId;
	}

	@Override
	public Fragment getItem(int position)
	{
		Fragment fragment = null;

		if (position == 0)
		{
			try
			{
				// A failure building the home page is printed, and the code falls through to the
				// empty page below.
				fragment = BuilderDao.getInstance().getHomeWebFragment(this.context, BuilderDao.getInstance().getAppInfo(this.appId).getMainpage(), true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// The position is shifted by one because tab 0 is home; for example, position 3 reads
			// menus[2].
			Menu menu = this.menus.get(position - 1);
			// A menu with one item opens that item directly, a menu with several items gets a
			// nested tab menu, and a menu with none ends as FragEmpty.
			if (menu.getItems().size() == 1)
			{
				fragment = BuilderDao.getInstance().getMenuItemFragment(this.context, menu.getItems().get(0), true);
			}
			else if (menu.getItems().size() > 1)
			{
				fragment = FragSubSlideTabMenu.newInstance(this.menus.get(position - 1), this.appId);
			}
		}

		// Guarantees that getItem always returns a non-null page to the pager.
		if(fragment == null)
		{
			fragment = FragEmpty.newInstance();
		}

		this.fragList.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		if (fragList != null && fragList.size() > 0)
		{
			Fragment f = fragList.get(position);
			if (f != null)
			{
				this.fragList.remove(position);
			}
		}

		super.destroyItem(container, position, object);
	}

	/**
	 * After destroy the cache is null, so any later destroyItem skips it but getItem or
	 * getFragment would fail.
	 */
	public void destroy()
	{
		fragList.clear();
		fragList = null;
	}

	@Override
	public void notifyDataSetChanged()
	{
		// The cache is kept: the pager keeps the fragments it shows, without calling getItem for
		// them again, and destroyItem drops the ones it removes.
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		// One more than the number of menus, for the home tab; for example, 4 menus give 5 tabs.
		return this.menus.size() + 1;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		if (position == 0)
		{
			try
			{
				// An empty home title, or any exception while reading it, falls back to the
				// R.string.home label.
				if(!Util.IsEmpty(BuilderDao.getInstance().getAppInfo(this.appId).getApp().getHomeTitle()).equals(""))
				{
					return BuilderDao.getInstance().getAppInfo(this.appId).getApp().getHomeTitle();
				}
				else
				{
					return this.context.getResources().getString(R.string.home);
				}
			}
			catch (Exception e)
			{
				return this.context.getResources().getString(R.string.home);
			}
		}
		else
		{
			return this.menus.get(position - 1).getName();
		}
	}

	public Fragment getFragment(int position)
	{
		// Returns null for a tab whose fragment is not cached, such as one destroyed after leaving
		// the offscreen range.
		return fragList.get(position);
	}
}
