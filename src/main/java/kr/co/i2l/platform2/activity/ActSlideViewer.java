package kr.co.i2l.platform2.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import common.lib.utility.Util;
import kr.co.i2l.platform2.domain.common.AlbumItem;
import kr.co.i2l.platform2.domain.common.AlbumVideoItem;

/**
 * The album a page hands over (ALBUM_LIST, a JSON list of items) shown page by page from
 * START_POSITION: images in the zoom viewer, videos in the player.
 */
public class ActSlideViewer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewPager viewPager = new ViewPager(this);
        // A view made in code has no id; the pager gets a generated one, which the fragment pages
        // need to be placed in it.
        viewPager.setId(View.generateViewId());
        setContentView(viewPager);

        viewPager.setAdapter(new AdapterSlideViewer(getSupportFragmentManager(), parseAlbum(getIntent().getStringExtra("ALBUM_LIST"))));
        // START_POSITION indexes the filtered album, so skipped items shift the positions after
        // them. ViewPager clamps an index out of range.
        viewPager.setCurrentItem(getIntent().getIntExtra("START_POSITION", 0));
    }

    /**
     * Videos become AlbumVideoItems; items that are neither image nor video are left out, as the
     * pager has no page for them.
     */
    private ArrayList<AlbumItem> parseAlbum(String json) {
        ArrayList<AlbumItem> album = new ArrayList<>();
        try {
            // A missing extra ends in the catch, leaving an empty album.
            JSONArray list = new JSONArray(Util.IsEmpty(json));
            for (int i = 0; i < list.length(); i++) {
                JSONObject object = list.getJSONObject(i);
                // Parsed as a plain AlbumItem first to learn the type; a video is parsed again as
                // AlbumVideoItem.
                AlbumItem item = new AlbumItem(object);
                if (item.getType() == AlbumItem.Type.VIDEO)
                    album.add(new AlbumVideoItem(object));
                else if (item.getType() == AlbumItem.Type.IMAGE)
                    album.add(item);
            }
        } catch (Exception e) {
            // A bad item ends the loop; the items parsed before it are kept.
            Util.showStackTrace(e.getMessage(), true);
        }
        return album;
    }
}
