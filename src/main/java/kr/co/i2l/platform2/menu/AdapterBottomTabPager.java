/*
 * Supplies the three fixed bottom tabs (home, search and my menu), each a FragBottomTabMainPage
 * built for the app id, and tracks which fragment is live at each position. instantiateItem and
 * destroyItem keep registeredFragments in step with the pager, so callers can reach the current
 * page through getRegisteredFragment.
 */
package kr.co.i2l.platform2.menu;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import common.lib.utility.Util;

import kr.co.i2l.platform2.contents.FragBottomTabMainPage;

public class AdapterBottomTabPager extends FragmentPagerAdapter
{
	private final int TAB_COUNT = 3;
	private Context context;
	SparseArray<Fragment> registeredFragments = new SparseArray<>();

	private String appId;

	public AdapterBottomTabPager(Context context, FragmentManager fm, String appId)
	{
		super(fm);
		this.context = context;
		this.appId = appId;
	}

	public enum BottomTabType
	{
		HOME(0),
		SEARCH(1),
		MY_MENU(2),
		NONE(-1);

		private final int value;

		BottomTabType(final int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return this.value;
		}


		/**
		 * Maps a position back to its tab type; any value outside 0 to 2, such as 5 or -1, gives
		 * NONE.
		 */
		public static BottomTabType fromInteger(int type)
		{
			switch (type)
			{
				case 0:
					return HOME;
				case 1:
					return SEARCH;
				case 2:
					return MY_MENU;
			}

			return NONE;
		}
	}

	@Override
	public Fragment getItem(int position)
	{
		Fragment fragment = null;

		Util.logTest("getItem = " + position);
		// Positions match the BottomTabType values; if newInstance throws, null is returned for
		// that position.
		switch (position)
		{
			case 0:
				try
				{
					fragment = FragBottomTabMainPage.newInstance(this.appId, BottomTabType.HOME);
				}
				catch (Exception e)
				{
				}
				break;
			case 1:
				try
				{
					fragment = FragBottomTabMainPage.newInstance(this.appId, BottomTabType.SEARCH);
				}
				catch (Exception e)
				{
				}
				break;
			case 2:
				try
				{
					fragment = FragBottomTabMainPage.newInstance(this.appId, BottomTabType.MY_MENU);
				}
				catch (Exception e)
				{
				}
				break;
		}

		return fragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// The parent may return a fragment the manager already holds rather than a new getItem
		// result, so the map records the one actually shown.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		registeredFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	public Fragment getRegisteredFragment(int position)
	{
		// Returns null for a position the pager has not created yet or has already destroyed.
		return registeredFragments.get(position);
	}

	@Override
	public int getCount()
	{
		return TAB_COUNT;
	}
}
