/*
 * Shows three bottom tabs in a ViewPager, using AdapterBottomTabPager on the child fragment
 * manager and replacing each tab with a tinted custom icon. The app id comes from the arguments
 * or, after recreation, from the saved state, and it selects both the design colors and the pages.
 * Back presses and local stack-change broadcasts go to the page in the current tab, found through
 * the adapter's registered fragments.
 */
package kr.co.i2l.platform2.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import common.lib.utility.ImageUtil;
import common.lib.utility.Util;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.contents.FragBottomTabMainPage;
import kr.co.i2l.platform2.domain.app.App;
import kr.co.i2l.platform2.listener.OnBackPressListener;

public class FragBottomTabLayout extends Fragment
{
	AdapterBottomTabPager tabAdapter;
	ViewPager viewPager;
	TabLayout tabs;
	private String appId;

	public static FragBottomTabLayout newInstance(String appId)
	{
		// The app id travels in the arguments so it is still there when the system recreates the
		// fragment.
		FragBottomTabLayout f = new FragBottomTabLayout();
		Bundle args = new Bundle();

		args.putString("appId", appId);

		f.setArguments(args);

		return f;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Saved state takes priority over the arguments; onSaveInstanceState writes the same key.
		if(savedInstanceState != null)
		{
			this.appId = savedInstanceState.getString("appId");
		}
		else
		{
			this.appId = getArguments().getString("appId");
		}

		View rootView = inflater.inflate(R.layout.frag_tablayout, container, false);

		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		tabs = (TabLayout) rootView.findViewById(R.id.tabs);

		// Uses the child fragment manager so the tab pages belong to this fragment rather than to
		// the activity.
		tabAdapter = new AdapterBottomTabPager(getContext(), getChildFragmentManager(), this.appId);
		viewPager.setAdapter(tabAdapter);
		// A limit of 2 with three tabs keeps every page alive from any current tab, so
		// getRegisteredFragment finds each tab once it is built.
		viewPager.setOffscreenPageLimit(2);
		// Must run before the getTabAt calls below, because it creates the tab entries from the
		// adapter's count.
		tabs.setupWithViewPager(viewPager);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});

		// tab icon 변경
		View tabHomeLayout = getActivity().getLayoutInflater().inflate(R.layout.custom_tab_item, null);
		ImageView tabHomeIcon = (ImageView) tabHomeLayout.findViewById(R.id.icon);
		tabHomeIcon.setImageResource(R.drawable.menu_icon_home);
		// Indexes 0, 1 and 2 must follow the adapter order HOME, SEARCH, MY_MENU.
		tabs.getTabAt(0).setCustomView(tabHomeLayout);

		View tabSearchLayout = getActivity().getLayoutInflater().inflate(R.layout.custom_tab_item, null);
		ImageView tabSearchIcon = (ImageView) tabSearchLayout.findViewById(R.id.icon);
		tabSearchIcon.setImageResource(R.drawable.menu_icon_search);
		tabs.getTabAt(1).setCustomView(tabSearchLayout);

		View tabMyLayout = getActivity().getLayoutInflater().inflate(R.layout.custom_tab_item, null);
		ImageView tabMyIcon = (ImageView) tabMyLayout.findViewById(R.id.icon);
		tabMyIcon.setImageResource(R.drawable.menu_icon_my);
		tabs.getTabAt(2).setCustomView(tabMyLayout);

		int background, tint;
		try
		{
			App.Design design = BuilderDao.getInstance().getAppInfo(this.appId).getApp().getDesign();
			// Color.parseColor throws on a missing or malformed value. Both parses happen before
			// anything is applied, so if either fails, the empty catch leaves the default
			// background and untinted icons.
			background = Color.parseColor(design.getTitleBgColor());
			tint = Color.parseColor(design.getTitleColor());
			// tab color 변경
			tabs.setBackgroundColor(background);

			ImageUtil.setTint(tabHomeIcon.getDrawable(), tint);
			ImageUtil.setTint(tabSearchIcon.getDrawable(), tint);
			ImageUtil.setTint(tabMyIcon.getDrawable(), tint);

		}
		catch (Exception e){}

		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Registered once the activity exists and removed in onDestroy; the null check in
		// registerMainReceiver prevents a second registration if this runs again.
		registerMainReceiver();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("appId", this.appId);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		unRegisterReciver();
	}

	/**
	 * back-key 처리는 현재 페이지에 전달한다.
	 */
	public boolean onBackPressed()
	{
		// Returns the page's answer, where true means it handled the key; returns false when the
		// current page is not registered, leaving back handling to the caller.
		OnBackPressListener currentFragment = (OnBackPressListener) tabAdapter.getRegisteredFragment(viewPager.getCurrentItem());

		if (currentFragment != null)
		{
			return currentFragment.onBackPressed();
		}

		return false;
	}

	private BroadcastReceiver reciver;

	private void registerMainReceiver()
	{
		if (reciver != null)
		{
			return;
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("i2l.app.BROADCAST_CHANGE_FRAGMENT_STACK");

		reciver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (Util.IsEmpty(intent.getAction()).equals("i2l.app.BROADCAST_CHANGE_FRAGMENT_STACK"))
				{
					// Only the page in the visible tab is told that the main stack changed.
					FragBottomTabMainPage page = (FragBottomTabMainPage)tabAdapter.getRegisteredFragment(viewPager.getCurrentItem());

					page.onMainStackChanged();
				}
			}
		};

		LocalBroadcastManager.getInstance(getContext()).registerReceiver(reciver, filter);
	}

	public void unRegisterReciver()
	{
		if (reciver != null)
		{
			// Cleared after unregistering so that a later register call can add the receiver
			// again.
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reciver);
			reciver = null;
		}
	}
}
