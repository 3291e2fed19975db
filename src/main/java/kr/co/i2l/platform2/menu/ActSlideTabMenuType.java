/*
 * Hosts a drawer activity whose main screen is a ViewPager of menu tabs with a SlidingTabLayout
 * strip, and lays pushed pages over it as back-stack fragments. onCreate builds the layout and
 * custom action bar, then the settings drawer, the local broadcast receiver and the tab pager, and
 * finally listens to the fragment back stack. Broadcasts push new pages or change the title. Every
 * back-stack change calls initNavigation, which switches the action bar between the root look
 * (logo or app name, no back button) and the pushed look (back button, last page's title). Back
 * and home actions unwind the drawer first, then the back stack.
 */
package kr.co.i2l.platform2.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;

import common.lib.utility.Util;
import common.lib.widget.SlidingTabLayout;

import java.util.List;

import kr.co.i2l.platform2.ConfigOption;
import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.common.ProjectUtil;
import kr.co.i2l.platform2.contents.FragPage;
import kr.co.i2l.platform2.contents.FragSlideTabPage;
import kr.co.i2l.platform2.contents.FragSubSlideTabMenu;
import kr.co.i2l.platform2.controller.LastStackTitleImpl;
import kr.co.i2l.platform2.domain.app.App;
import kr.co.i2l.platform2.domain.app.Menu;
import kr.co.i2l.platform2.domain.common.Image;
import kr.co.i2l.platform2.inherite.ActNaviCommon;
import kr.co.i2l.platform2.inherite.FragPageCommon;

public class ActSlideTabMenuType extends ActNaviCommon
{
	private DrawerLayout layoutDrawer;
	private Toolbar toolbar;
	private AppBarLayout appbar;
	private RelativeLayout drawerMenu, drawerSetting;
	private ActionBarDrawerToggle drawerToggle;

	private RelativeLayout layoutSettingMain;
	private ViewPager viewPager;
	private SlidingTabLayout tabLayout;

	private AdapterSlideTabMenuPager adapterSlideTabMenuPager;
	private SlideSettingBuilder slideSettingBuilder;

	private BroadcastReceiver reciver;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_slidetab_menu);

		layoutDrawer = (DrawerLayout) findViewById(R.id.layoutDrawer);
		appbar = (AppBarLayout) findViewById(R.id.appbar);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		drawerMenu = (RelativeLayout) findViewById(R.id.drawerMenu);
		drawerSetting = (RelativeLayout) findViewById(R.id.drawerSetting);
		layoutSettingMain = (RelativeLayout) findViewById(R.id.layoutSettingMain);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// Keeps one page on each side of the current tab alive; pages further away are torn down
		// and rebuilt by the state adapter when the user returns.
		viewPager.setOffscreenPageLimit(1);
		tabLayout = (SlidingTabLayout) findViewById(R.id.slidingTabs);


		// 툴바를 액션바로 설정한다.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);

			actionBar.setElevation(0);
			View v = View.inflate(getApplicationContext(), R.layout.custom_action_bar, null);
			// MATCH_PARENT in both directions makes the custom view fill the whole bar rather than
			// wrapping its content.
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(v, layoutParams);
		}

		// The parent's onCreate runs only after the layout and support action bar exist, so the
		// inherited setup works against them.
		super.onCreate(savedInstanceState);

		try
		{
			// A failure building the settings drawer is only printed; onDestroy checks for null,
			// so the activity still runs without it.
			slideSettingBuilder = new SlideSettingBuilder(this, layoutSettingMain, layoutDrawer, getAppId());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		registerMainReceiver();
		initMainFrag();

		// Added last, after the first build; from then on every push or pop reruns initNavigation.
		getSupportFragmentManager().addOnBackStackChangedListener(mainFragmentBackStackListener);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// The two zeros are the open and close description string resources; calling syncState
		// after the parent's onPostCreate matches the toggle to the drawer state already restored.
		drawerToggle = new ActionBarDrawerToggle(this, layoutDrawer, 0, 0);
		drawerToggle.syncState();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Util.logTest("onActivityResult = " + requestCode + ", " + resultCode);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Two receivers are removed here: this activity's own and the one owned by the settings
		// builder.
		unRegisterReciver();

		if (slideSettingBuilder != null)
		{
			slideSettingBuilder.unRegisterReciver();
			slideSettingBuilder = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back handling order: an open settings drawer closes first, then the top pushed page
		// pops, and the inherited handling runs only when the stack is empty.
		if (closeAllDrawer())
		{
			return;
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.getBackStackEntryCount() > 0)
		{
			// The pop runs immediately, so the back-stack listener has already refreshed the
			// action bar when this call returns.
			fragmentManager.popBackStackImmediate();
		}
		else
		{
			super.onBackPressed();
		}
	}

	private void registerMainReceiver()
	{
		// Guard so that a second call does not register a duplicate receiver.
		if (reciver != null)
		{
			return;
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("i2l.app.BROADCAST_ADD_FRAGMENT");
		filter.addAction("i2l.app.NAVI_TITLE_CHANGE");

		reciver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (Util.IsEmpty(intent.getAction()).equals("i2l.app.BROADCAST_ADD_FRAGMENT"))
				{
					String url = intent.getStringExtra("URL");
					// An empty URL pushes nothing.
					if (Util.IsEmpty(url).equals("") == true)
					{
						return;
					}

					FragmentManager fragmentManager = getSupportFragmentManager();
					// Pending transactions run first, so the back-stack count used in the tag
					// below includes pages committed just before.
					fragmentManager.executePendingTransactions();
					FragPageCommon fragPageCommon;
					// URLs outside the configured API domain open as a plain FragPage; URLs on
					// that domain open as a FragSlideTabPage.
					if(!Util.IsEmpty(url).contains(ConfigOption.getInstance(getApplicationContext()).ApiDomain))
					{
						fragPageCommon = FragPage.newInstance(url);
					}
					else
					{
						fragPageCommon = FragSlideTabPage.newInstance(url);
					}

					FragmentTransaction transaction = fragmentManager.beginTransaction();

					// Tag and back-stack name are the class name plus the next depth. For example,
					// with two entries already stacked, a FragPage gets its class name followed by
					// 3. Both calls see the same count because the transaction is not committed
					// yet.
					transaction.add(R.id.fragmentContainer, fragPageCommon, fragPageCommon.getClass().getName() + (fragmentManager.getBackStackEntryCount() + 1));

					transaction.addToBackStack(fragPageCommon.getClass().getName() + (fragmentManager.getBackStackEntryCount() + 1));
					// Allows the commit even after the activity state is saved, because a
					// broadcast can arrive at any time.
					transaction.commitAllowingStateLoss();

				}
				else if (Util.IsEmpty(intent.getAction()).equals("i2l.app.NAVI_TITLE_CHANGE"))
				{
					// At the root the title belongs to initNavigation (logo or app name), so title
					// broadcasts apply only while a page is pushed.
					if (getSupportFragmentManager().getBackStackEntryCount() > 0)
					{
						actionBarIconImg.setVisibility(View.INVISIBLE);
						actionBarTitle.setVisibility(View.VISIBLE);
						actionBarTitle.setText(intent.getStringExtra("TITLE"));
					}
				}
			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(reciver, filter);
	}

	private void unRegisterReciver()
	{
		if (reciver != null)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(reciver);
			reciver = null;
		}
	}

	/**
	 * 메인화면을 앱에 추가한다..
	 */
	private void initMainFrag()
	{
		// At the root the menu and back buttons are hidden; initNavigation shows back again only
		// while the stack is non-empty.
		actionBarMenu.setVisibility(View.INVISIBLE);
		actionBarBack.setVisibility(View.INVISIBLE);

		// Tab 0 is the home page and each Menu becomes one tab after it, as mapped in
		// AdapterSlideTabMenuPager.
		List<Menu> listMenu = BuilderDao.getInstance().getAppInfo(this.appId).getMenus();

		adapterSlideTabMenuPager = new AdapterSlideTabMenuPager(this, getSupportFragmentManager(), listMenu, this.appId);
		// A new adapter is built on each call, so onClickHome rebuilds every tab from the current
		// app data.
		viewPager.setAdapter(adapterSlideTabMenuPager);

		// 네비 색상을 변경한다..
		App.Design design = BuilderDao.getInstance().getAppInfo(this.appId).getApp().getDesign();

		int navibg, navitxt;
		// If either color conversion throws, both fall back together to white text on #F05B3D.
		try
		{
			navibg = ProjectUtil.getNaviBgColorInt(getApplicationContext(), design.getTitleBgColor());
			navitxt = ProjectUtil.getNaviTxtColorInt(getApplicationContext(), design.getTitleColor());
		}
		catch (Exception e)
		{
			navitxt = Color.parseColor("#FFFFFF");
			navibg = Color.parseColor("#F05B3D");
		}

		tabLayout.setSlideTabBackgroundColor(navibg);

		// Dividers take the background color, which makes them blend into the strip.
		tabLayout.setDividerColors(navibg);
		tabLayout.setTextColor(navitxt);
		tabLayout.setSelectedIndicatorColors(navitxt);
		// Linked last, after the adapter and colors are set, so the tabs are built with both.
		tabLayout.setViewPager(viewPager);
	}

	private boolean closeAllDrawer()
	{
		// Only the settings drawer is checked; true tells onBackPressed that the key was consumed.
		if (layoutDrawer.isDrawerOpen(drawerSetting))
		{
			if (layoutDrawer.isDrawerOpen(drawerSetting))
			{
				layoutDrawer.closeDrawer(drawerSetting);
			}

			return true;
		}

		return false;
	}

	@Override
	public void initializeActionBar()
	{
		actionBarSearch.setVisibility(View.INVISIBLE);
		actionBarSearch.setOnClickListener(null);

		// The back arrow reuses onBackPressed, so it closes the drawer or pops a page exactly as
		// the hardware key does.
		actionBarBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		initNavigation();
	}

	@Override
	public void onSettingClick()
	{
		if (layoutDrawer.isDrawerOpen(drawerSetting))
		{
			layoutDrawer.closeDrawer(drawerSetting);
		}
		else
		{
			layoutDrawer.openDrawer(drawerSetting);
		}
	}

	/**
	 * Keeps the action bar in step with the stack after every push, pop or clear.
	 */
	private FragmentManager.OnBackStackChangedListener mainFragmentBackStackListener = new FragmentManager.OnBackStackChangedListener()
	{
		public void onBackStackChanged()
		{
			initNavigation();
		}

	};

	private void initNavigation()
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.getBackStackEntryCount() > 0)
		{
			actionBarBack.setVisibility(View.VISIBLE);

			// The title comes from the topmost stacked fragment; if none is found, the previous
			// title stays.
			Fragment f = Util.getLastestFragmentFromBackstack(fragmentManager);
			if (f != null)
			{
				String title = (new LastStackTitleImpl(f)).getTitle();
				actionBarTitle.setText(title);
			}
		}
		else
		{
			actionBarBack.setVisibility(View.GONE);

			Image titleLogo = BuilderDao.getInstance().getAppInfo(this.appId).getApp().getDesign().getTitleLogo();
			// A logo without URLs counts as no logo, so the app name is shown as text instead.
			if (titleLogo == null || titleLogo.getUrls() == null)
			{
				actionBarIconImg.setVisibility(View.INVISIBLE);
				actionBarTitle.setVisibility(View.VISIBLE);
				actionBarTitle.setText(BuilderDao.getInstance().getAppInfo(this.appId).getApp().getName());
			}
			else
			{
				actionBarTitle.setVisibility(View.INVISIBLE);
				actionBarIconImg.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClickHome(boolean isStay)
	{
		// With isStay false the call does nothing while a page is pushed; with isStay true it
		// always resets to the main tabs.
		if (!isStay)
		{
			if (getSupportFragmentManager().getBackStackEntryCount() > 0)
			{
				return;
			}
		}

		closeAllDrawer();

		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.getBackStackEntryCount() > 0)
		{
			// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so three pushed pages
			// all go in one call.
			fragmentManager.popBackStackImmediate( null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		// Runs even when nothing was popped, so the tabs are always rebuilt with a new adapter.
		initMainFrag();
	}

	public void refreshPreviousWebView()
	{
		// Looks up the visible tab in the adapter's cache; a tab missing from the cache gives null
		// and nothing is refreshed, while a sub-tab menu passes the request on to its own pages.
		Fragment f = ((AdapterSlideTabMenuPager)viewPager.getAdapter()).getFragment(viewPager.getCurrentItem());

		if(f instanceof FragPageCommon)
		{
			((FragPageCommon)f).refreshWebView();
		}
		else if(f instanceof FragSubSlideTabMenu)
		{
			((FragSubSlideTabMenu)f).refreshPreviousWebView();
		}
	}
}
