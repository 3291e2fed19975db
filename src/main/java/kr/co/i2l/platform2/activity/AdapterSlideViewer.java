/*
 * Supplies pager pages for a list of album items, building an image viewer fragment for IMAGE
 * items and a video player fragment for VIDEO items. FragmentStatePagerAdapter calls getItem when
 * a page is needed and destroyItem when it leaves, and it keeps the saved state of pages that were
 * removed. The SparseArray is checked in getItem and pruned by position in destroyItem.
 */
package kr.co.i2l.platform2.activity;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import common.lib.utility.Util;

import java.util.ArrayList;

import kr.co.i2l.platform2.contents.FragImageViewer;
import kr.co.i2l.platform2.contents.FragVideoPlayer;
import kr.co.i2l.platform2.domain.common.AlbumItem;
import kr.co.i2l.platform2.domain.common.AlbumVideoItem;

public class AdapterSlideViewer extends FragmentStatePagerAdapter{
    //Member variable
    private ArrayList<AlbumItem> dataList;
    private SparseArray<Fragment> fragments = new SparseArray<>();

    public AdapterSlideViewer(FragmentManager fragmentManager, ArrayList<AlbumItem> dataList) {
        // By default, only the visible page's fragment is resumed and the others stop at started.
        // This matters for video pages that sit off screen.
        this(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, dataList);
    }

    public AdapterSlideViewer(FragmentManager fragmentManager, int behavior, ArrayList<AlbumItem> dataList){
        super(fragmentManager, behavior);
        // The list is kept as given; getCount reads its size on each call, so changes to the list
        // must be followed by notifyDataSetChanged.
        this.dataList = dataList;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Nothing adds fragments to this cache, so every call builds a new fragment.
        if (fragments != null && fragments.get(position) != null) {
            Util.logTest("instantiateItem reuse view position = " + position);
            fragment = fragments.get(position);
        }
        else {
            Util.logTest("instantiateItem make new view position = " + position);
            fragment = getPagerView(position);
        }

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Util.logTest("destroyItem = " + position);
        // Entries are removed only when present, and the base class still destroys the page and
        // saves its state.
        if (fragments != null && fragments.size() > 0)
            if (fragments.get(position) != null)
                fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Defers to the base class, which reports pages as unchanged, so existing pages are not
        // rebuilt after notifyDataSetChanged.
        return super.getItemPosition(object);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    private Fragment getPagerView(final int position) {
        //Set Pager datas
        AlbumItem item = dataList.get(position);
        Fragment fragment = null;

        // The page type comes from the item. IMAGE passes the URL and download URL, and VIDEO adds
        // the thumbnail.
        switch (item.getType()){
            case IMAGE:
                //Attach imageView fragment
                fragment = FragImageViewer.newInstance(item.getUrl(), item.getDownloadUrl());
                break;
            case VIDEO:
                //Attach Video fragment
                AlbumVideoItem videoItem = (AlbumVideoItem) item;
                fragment = FragVideoPlayer.newInstance(videoItem.getUrl(), videoItem.getDownloadUrl(), videoItem.getThumb());
                break;
        }

        return fragment;
    }
}
