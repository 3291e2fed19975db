/*
 * Renders push history entries as list rows, reusing inflated rows through a holder kept in each
 * view's tag. For the listed push types, the title comes from a fixed string resource and the
 * entry's title becomes the description. Any other type shows the entry's own title and
 * description. Read entries get a fixed background color, unread ones white, and the time text
 * comes from CalendarUtil.getTimeAgo applied to the formatted date.
 */
package kr.co.i2l.platform2.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.lib.utility.CalendarUtil;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.domain.PushHistory;

public class AdapterNewsHistoryList extends ArrayAdapter<PushHistory> {
    /**
     * Caches the row's child views so that findViewById runs once per inflated row, not on every
     * bind.
     */
    private class ViewHolder {
        RelativeLayout layoutContainer;
        ImageView imgNewsType;
        TextView txtTitle;
        TextView txtDesc;
        TextView txtTime;
    }
    private LayoutInflater inflater = null;

    public AdapterNewsHistoryList(Context context, int resource, List<PushHistory> objects) {
        super(context, resource, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder = null;

        if (view == null) {
            viewHolder = new ViewHolder();
            // Inflated against the parent for layout params but not attached, since the list
            // attaches the returned view itself.
            view = inflater.inflate(R.layout.news_history_item, parent, false);
            viewHolder.layoutContainer = view.findViewById(R.id.layoutContainer);
            viewHolder.imgNewsType = view.findViewById(R.id.imgNewsType);
            viewHolder.txtTitle = view.findViewById(R.id.txtTitle);
            viewHolder.txtDesc = view.findViewById(R.id.txtDesc);
            viewHolder.txtTime = view.findViewById(R.id.txtTime);
            view.setTag(viewHolder);
        } else {
            // A recycled row carries the holder set when it was first inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The type icon is hidden on every bind, and nothing in this method shows it again.
        viewHolder.imgNewsType.setVisibility(View.GONE);

        PushHistory pushHistory = getItem(position);
        Util.logTest("getView pushHistory = " + pushHistory.toString());

        // Example: a MESSAGE entry shows the news_new_message string as its title with the entry's
        // title beneath. An entry of any unlisted type shows its own title and description
        // instead.
        switch (pushHistory.getPushType())
        {
            case NOTICE: /** 서비스 공지사항 **/
                viewHolder.txtTitle.setText(getContext().getResources().getString(R.string.news_new_notice));
                viewHolder.txtDesc.setText(pushHistory.getTitle());
                break;

            case BOARD_NOTICE: /** 게시판 공지사항 **/
                viewHolder.txtTitle.setText(getContext().getResources().getString(R.string.news_new_board_notice));
                viewHolder.txtDesc.setText(pushHistory.getTitle());
                break;

            case NEWCONTENTS: /** 신규 컨텐츠 **/
                viewHolder.txtTitle.setText(getContext().getResources().getString(R.string.news_new_contents));
                viewHolder.txtDesc.setText(pushHistory.getTitle());
                break;

            case NEWPRODUCT: /** 신규 제품 **/
                viewHolder.txtTitle.setText(getContext().getResources().getString(R.string.news_new_product));
                viewHolder.txtDesc.setText(pushHistory.getTitle());
                break;

            case SYSTEM: /** 시스템 공지 **/
                viewHolder.txtTitle.setText(getContext().getResources().getString(R.string.news_new_system_notice));
                viewHolder.txtDesc.setText(pushHistory.getTitle());
                break;

            case MESSAGE: /** 메시지 큐 **/
                viewHolder.txtTitle.setText(getContext().getResources().getString(R.string.news_new_message));
                viewHolder.txtDesc.setText(pushHistory.getTitle());
                break;

            default:
                viewHolder.txtTitle.setText(pushHistory.getTitle());
                viewHolder.txtDesc.setText(pushHistory.getDesc());
                break;
        }

        // Both branches set a background, so a recycled row never keeps the read state of the
        // entry it showed before.
        if (pushHistory.isRead())
            viewHolder.layoutContainer.setBackgroundColor(Color.parseColor("#EFF0F1"));
        else
            SystemUtil.setBackground(viewHolder.layoutContainer, SystemUtil.getDrawable(getContext(), android.R.color.white));

        // The date is first turned into a "yyyy-MM-dd HH:mm:ss Z" string in the default locale,
        // which is the form passed to getTimeAgo.
        viewHolder.txtTime.setText(
                CalendarUtil.getTimeAgo(getContext(),
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault()).format(pushHistory.getDate())
                )
        );
        return  view;
    }
}
