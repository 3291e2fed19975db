/*
 * Builds the app's slide-out navigation menu as an expandable list of menus and their items,
 * coloured from the design that BuilderDao holds for the activity's appId. The constructor first
 * resolves the colours, then reuses or inflates the list (adding header rows only on first
 * inflation), attaches the adapter and the click and expand listeners, and finally registers a
 * local broadcast receiver. The adapter's groupPosition and childPosition mark the highlighted
 * group and item. The expand listener, the receiver and backToMenu update those markers and
 * collapse or expand groups so that rows redraw in pressed colours. Clicks are reported through
 * SlideMenuListener.
 */
package kr.co.i2l.platform2.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.lib.CommonConstant;
import common.lib.utility.ImageUtil;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;
import common.lib.widget.HttpImageView;

import java.util.List;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.common.ProjectUtil;
import kr.co.i2l.platform2.domain.app.App;
import kr.co.i2l.platform2.domain.app.Menu;
import kr.co.i2l.platform2.domain.common.Url;
import kr.co.i2l.platform2.inherite.ActNaviCommon;

public class SlideMenuBuilder {
	private ActNaviCommon act;
	private ExpandableListView listMenu;
	private ExpandableAdapter adapter;
	private LayoutInflater inflater;
	private BroadcastReceiver reciver;
    private App.Design design;
    private List<Menu> menus;
    private int bgColor;
    private int sideNormalTextColor;
    private int sidePressedTextColor;
    private int sideBgPressedColor;
    /**
     * Flat, unrounded drawable in bgColor, used as the default background of every icon view in
     * group and child rows.
     */
    private Drawable defaultDraw;
    private String appId;

	public SlideMenuBuilder(final ActNaviCommon act, RelativeLayout slideMenu, final SlideMenuListener listener){
        // Each early return below comes before registerMainReceiver, so a builder that bails out
        // never listens for broadcasts.
        if(act == null) {
			Util.showStackTrace("SlideMenuBuilder contstructor : act is null", true);
			return;
		}

		this.act = act;
        this.appId = act.getAppId();

        // If the app info or design is missing, the resulting exception lands in the outer catch
        // and all four colours stay 0. Only a failure while converting the colours uses the fixed
        // fallback colours.
        try {
            this.design = BuilderDao.getInstance().getAppInfo(appId).getApp().getDesign();
            try{
                bgColor = ProjectUtil.getNaviBgColorInt(act, design.getSideBgColor());
                sideNormalTextColor = ProjectUtil.getNaviTxtColorInt(act, design.getSideNormalTextColor());
                sidePressedTextColor = ProjectUtil.getNaviTxtColorInt(act, design.getSidePressedTextColor());
                sideBgPressedColor = ProjectUtil.getNaviBgColorInt(act, design.getSidePressedTextBgColor());
            } catch(Exception e) {
                bgColor = Color.parseColor("#F05B3D");
                sideNormalTextColor = Color.parseColor("#FFFFFF");
                sidePressedTextColor = Color.parseColor("#FFFFFF");
                sideBgPressedColor = Color.parseColor("#F05B3D");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

		if(slideMenu == null) {
			Util.showStackTrace("SlideMenuBuilder contstructor : parent view is null", true);
			return ;
		}

		if(BuilderDao.getInstance().getAppInfo(appId) == null) {
			Util.showStackTrace("SlideMenuBuilder contstructor : cafeInfo is null", true);
			return ;
		}

        slideMenu.setBackgroundColor(bgColor);

        defaultDraw= ImageUtil.makeRoundDrawable(bgColor, 0, ImageUtil.ROUND_TYPE.NONE);

        menus = BuilderDao.getInstance().getAppInfo(appId).getMenus();

		inflater = LayoutInflater.from(act);

        // When slideMenu already holds children, the existing list is reused without restyling or
        // calling setHeaderView, so the header rows are added only once per layout.
        if(slideMenu.getChildCount() > 0) {
            listMenu = (ExpandableListView)slideMenu.findViewById(R.id.expandableListView);
        } else {
            // Inflating into slideMenu attaches the merge layout and returns slideMenu itself, so
            // the search below looks inside it.
            View mergeView = RelativeLayout.inflate(act, R.layout.merge_expandable_list_view, slideMenu);
            listMenu = (ExpandableListView)mergeView.findViewById(R.id.expandableListView);
            listMenu.setCacheColorHint(Color.TRANSPARENT);
            listMenu.setBackgroundColor(Color.TRANSPARENT);
            listMenu.setDividerHeight(0);
            listMenu.setDivider(null);
            listMenu.setChildDivider(null);
            listMenu.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // Headers are added before the adapter is set below, which is the order ListView has
            // long required for header views.
            setHeaderView();
        }
		
		adapter = new ExpandableAdapter();
		listMenu.setAdapter(adapter);
		listMenu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView listView, View v,
					int groupPosition, int childPosition, long id) {
				// Group and child are packed, then mapped to a flat row index that counts the
				// header rows. Checking that row in single-choice mode sets its activated state,
				// which MenuStateListDrawable paints.
				listView.setItemChecked(listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)), true);
                // With items present, the listener gets the clicked Menu.Item; otherwise it gets
                // only the group index.
                if(adapter.getChildrenCount(groupPosition)>0) {
                    listener.onSubMenuClick(adapter.getChild(groupPosition, childPosition), groupPosition);
                }else{
                    listener.onSubMenuClick(groupPosition);
                }
				// Returning true consumes the click, so the list does nothing further with it.
				return true;
			}
		});
		listMenu.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView listView, View v, int groupPosition,
					long id) {
				listView.setItemChecked(listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition)), true);

                if(listener != null) {
                    listener.onMenuClick(groupPosition);
                }

				// Returning false lets the list run its default expand/collapse, which in turn
				// fires the expand listener below.
				return false;
			}
		});
		listMenu.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				// Only one group stays open. For example, with group 2 tracked and group 4
				// expanding, group 2 is collapsed, the child highlight is cleared and
				// groupPosition becomes 4. A user collapse never resets groupPosition.
				if(adapter.groupPosition != -1 && groupPosition != adapter.groupPosition){
					listMenu.collapseGroup(adapter.groupPosition);
					adapter.setChildPosition(-1);
				}
				adapter.setGroupPosition(groupPosition);
			}
		});
		
		registerMainReceiver();
	}

    /**
     * Adds an optional banner image, then a home row, as list headers.
     */
    private void setHeaderView() {
        try {
            this.design = BuilderDao.getInstance().getAppInfo(appId).getApp().getDesign();

            if(design.getSideBanner() != null) {
                HttpImageView img = new HttpImageView(act);
                // Picks the banner URL whose size is closest to the screen width. Any exception
                // skips the banner, but the home row is still added.
                Url url = ProjectUtil.getSimilarSizeWithView(design.getSideBanner().getUrls(), SystemUtil.getScreenSize(act).x);
                img.setAdjustViewBounds(true);
                img.load(url.getUrl(), CommonConstant.CACHE_TYPE.TTL_DISK_CACHE);
                listMenu.addHeaderView(img);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Inflated with no parent, and given 12dp of top padding.
        View view = inflater.inflate(R.layout.menu_slide_group_item, null);
        view.setPadding(0, (int) SystemUtil.convertDipToPixel(act.getApplicationContext(), 12), 0, 0);
        HttpImageView imgView = (HttpImageView)view.findViewById(R.id.imgIcon);
        TextView txtMenu = (TextView)view.findViewById(R.id.txtMenu);
        imgView.setVisibility(View.GONE);
        txtMenu.setVisibility(View.VISIBLE);
        txtMenu.setTextColor(sideNormalTextColor);

        try{
            // Uses the app's home title when it is non-empty. An empty title or any exception,
            // including missing app info, falls back to R.string.home.
            String title = Util.IsEmpty(BuilderDao.getInstance().getAppInfo(appId).getApp().getHomeTitle());
            if(!title.equals("")){
                txtMenu.setText(BuilderDao.getInstance().getAppInfo(appId).getApp().getHomeTitle());
            }else{
                txtMenu.setText(R.string.home);
            }
        }catch(Exception e){
            txtMenu.setText(R.string.home);
        }

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The home row has its own click handler, so header clicks never reach
                // SlideMenuListener.
                act.onClickHome(true);
            }
        });
        listMenu.addHeaderView(view);
    }
	
	private void registerMainReceiver(){
		// Repeated calls register nothing new while a receiver exists.
		if(reciver != null) return;
		IntentFilter filter = new IntentFilter();
		filter.addAction("i2l.app.MENU_POSITION_CHANGED");
		filter.addAction("i2l.app.BROADCAST_SUB_MENU_POSITION_CHANGED");
		filter.addAction("i2l.app.BROADCAST_MENU_RESET");
		reciver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(Util.IsEmpty(intent.getAction()).equals("i2l.app.MENU_POSITION_CHANGED")){
				    // 다른 앱에서 전달받는 알림이 있을 경우 제외합니다.
                    if(!intent.getStringExtra("appId").equals(appId)) return;

					if(adapter != null){
						// A missing MENU_POSITION means group 0. Collapsing first ensures
						// expandGroup actually expands and fires the expand listener. For example,
						// with group 1 tracked and position 3, expanding 3 makes the listener
						// collapse 1 and set groupPosition to 3.
						int position = intent.getIntExtra("MENU_POSITION", 0);
						adapter.setChildPosition(-1);
						if(adapter.groupPosition != position){
							listMenu.collapseGroup(position);
							listMenu.expandGroup(position);
						}
					}
				}else if(Util.IsEmpty(intent.getAction()).equals("i2l.app.BROADCAST_SUB_MENU_POSITION_CHANGED")) {
					if(adapter != null) {
                        // 다른 앱에서 전달받는 알림이 있을 경우 제외합니다.
                        if(!intent.getStringExtra("appId").equals(appId)) return;

                        long idx = intent.getLongExtra("ITEM_IDX", 0);
						// An index of 0 or less, including a missing extra, is ignored, and so is a
						// position with no open group (-1) or a group without items.
						if(idx<=0 || adapter.groupPosition < 0 || adapter.getChildrenCount(adapter.groupPosition) == 0) return;
						// current group list via index
						List<Menu.Item> items = adapter.getGroup(adapter.groupPosition).getItems();
						for(int i=0; i<items.size(); i++){
							if(items.get(i).getIdx() == idx){
								// expand current group list
								adapter.setChildPosition(i);
			                	listMenu.collapseGroup(adapter.groupPosition);
								listMenu.expandGroup(adapter.groupPosition);
								return;
							}
						}
					}
				}else if(Util.IsEmpty(intent.getAction()).equals("i2l.app.BROADCAST_MENU_RESET")){
                    // 다른 앱에서 전달받는 알림이 있을 경우 제외합니다.
                    if(!intent.getStringExtra("appId").equals(appId)) return;

					if(adapter != null){
						if(adapter.groupPosition > -1){
							listMenu.collapseGroup(adapter.groupPosition);
						}
						// Clears both markers so no row is drawn in pressed colours.
						adapter.setGroupPosition(-1);
						adapter.setChildPosition(-1);
						// Redraws the group rows, returning their text to the normal colour.
						adapter.notifyDataSetChanged();
					}
				}
			}
		};		
		LocalBroadcastManager.getInstance(act).registerReceiver(reciver, filter);
	}
	
	public void unRegisterReciver(){
		if(reciver != null){
			// Nulling the field lets a second call do nothing.
			LocalBroadcastManager.getInstance(act).unregisterReceiver(reciver);
			reciver = null;
		}
	}
	
	/**
	 * Clears the child selection and redraws the current group by collapsing and re-expanding it;
	 * with no group open (-1) there is nothing to redraw.
	 */
	public void backToMenu(){
		if(adapter != null && adapter.groupPosition > -1){
			adapter.setChildPosition(-1);
			listMenu.collapseGroup(adapter.groupPosition);
			listMenu.expandGroup(adapter.groupPosition);
		}
	}
	
	/**
	 * Callbacks for menu clicks. onSubMenuClick comes in two forms: with the clicked item, or with
	 * only the group index when the group has no items.
	 */
	public interface SlideMenuListener{
		public void onMenuClick(int parentIndex);
		public void onSubMenuClick(int parentIndex);
        public void onSubMenuClick(Menu.Item item, int parentIndex);
	}
	
	public class ExpandableAdapter extends BaseExpandableListAdapter{
		/**
		 * -1 means no group or child is highlighted. These markers are set only through the
		 * setters and by the outer class, never by the adapter's own callbacks.
		 */
		private int groupPosition=-1;
		private int childPosition=-1;
		
		public void setGroupPosition(int groupPosition){
			this.groupPosition = groupPosition;
		}
		
		public void setChildPosition(int childPosition){
			this.childPosition = childPosition;
		}
		
		@Override
        public int getGroupCount() {
			return menus.size();
		}

		@Override
        public int getChildrenCount(int groupPosition) {
			// A null or empty item list counts as 0 children.
			if(menus.get(groupPosition).getItems() == null || menus.get(groupPosition).getItems().size() == 0) return 0;
			return menus.get(groupPosition).getItems().size();
		}

		@Override
        public Menu getGroup(int groupPosition) {
			return menus.get(groupPosition);
		}

		@Override
        public Menu.Item getChild(int groupPosition, int childPosition) {
			return menus.get(groupPosition).getItems().get(childPosition);
		}

		@Override
        public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
        public long getChildId(int groupPosition, int childPosition) {
			// Child ids are item idx values while group ids are positions; hasStableIds reports
			// both as stable.
			return menus.get(groupPosition).getItems().get(childPosition).getIdx();
		}

		@Override
        public boolean hasStableIds() {
			return true;
		}

		@Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupViewHolder holder = null;
			if(convertView == null) {
				holder = new GroupViewHolder();
				convertView = inflater.inflate(R.layout.menu_slide_group_item, parent, false);
				holder.imgIcon = (HttpImageView)convertView.findViewById(R.id.imgIcon);
				holder.txtMenu = (TextView)convertView.findViewById(R.id.txtMenu);
                holder.imgIcon.setDefBackground(defaultDraw);
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();				
			}
            // Each bind creates a fresh drawable, so every row has its own state that follows that
            // row's pressed, focused or activated state.
            convertView.setBackground(new MenuStateListDrawable(act.getApplicationContext()));

			holder.txtMenu.setVisibility(View.VISIBLE);
            holder.imgIcon.setVisibility(View.GONE);

            holder.txtMenu.setText(getGroup(groupPosition).getName());

            // Only the tracked group's title uses the pressed text colour, whether or not that
            // group is expanded.
            if(this.groupPosition == groupPosition) {
                holder.txtMenu.setTextColor(sidePressedTextColor);
			} else {
                holder.txtMenu.setTextColor(sideNormalTextColor);
			}
			return convertView;
		}
		
		@Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder holder = null;
			if(convertView == null) {
				holder = new ChildViewHolder();
				convertView = inflater.inflate(R.layout.menu_slide_child_item, parent, false);
				holder.imgIcon = (HttpImageView)convertView.findViewById(R.id.imgIcon);
				holder.txtBoard = (TextView)convertView.findViewById(R.id.txtBoard);
                holder.imgIcon.setDefBackground(defaultDraw);
				convertView.setTag(holder);				
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}
            convertView.setBackground(new MenuStateListDrawable(act.getApplicationContext()));

			holder.txtBoard.setVisibility(View.VISIBLE);
            holder.imgIcon.setVisibility(View.GONE);
            holder.txtBoard.setText(getChild(groupPosition, childPosition).getName());

            // A child is highlighted only when both its group and its index match the markers.
            if(this.groupPosition == groupPosition && this.childPosition == childPosition) {
                holder.txtBoard.setTextColor(sidePressedTextColor);
			} else {
                holder.txtBoard.setTextColor(sideNormalTextColor);
			}
			return convertView;
		}
		
		@Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		private class GroupViewHolder {
			HttpImageView imgIcon;
			TextView txtMenu;
		}
		
		private class ChildViewHolder {
			HttpImageView imgIcon;
			TextView txtBoard;
		}
	}

    /**
     * 앱의 slide 메뉴가 선택되었을 때 효과 적용하기 위한 클래스
     */
    public class MenuStateListDrawable extends StateListDrawable {
        /**
         * Focused, pressed and activated all paint sideBgPressedColor. No default state is added,
         * so in any other state the row draws no background of its own.
         */
        public MenuStateListDrawable(Context context){
            this.addState(new int[]{android.R.attr.state_focused},new ColorDrawable(sideBgPressedColor));
            this.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(sideBgPressedColor));
            this.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(sideBgPressedColor));
        }
    }
}
