/*
 * A FrameLayout that hosts a lite-mode SupportMapFragment inside itself and shows one titled
 * marker at a given coordinate. setInitialize stores the coordinate and title, then either reuses
 * the existing fragment or adds a new one into this view by its id, so the view needs an id. Once
 * the map is ready, setMap applies an optional fixed size, turns off the compass, location and
 * zoom controls, centres the camera at zoom 13 and adds the marker. Touch down and up are reported
 * to an optional listener before normal dispatch.
 */
package common.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import common.lib.utility.Util;

/**
 * 구글맵에 위치 마커를 표시하는 뷰
 * 
 */
public class MapViewCustom extends FrameLayout implements OnMapReadyCallback {

    public interface OnMapDispatchListener {
        void onMapTouchDown();

        void onMapTouchUp();
    }

    /**
     * Added under the class name as its tag; both this field and that tag in the fragment manager
     * are checked before the fragment is reused.
     */
    private SupportMapFragment fragMap;
    private OnMapDispatchListener listener;
    private double latitude;
    private double longitude;
    private String title;
    private int mapWidth;
    /**
     * Zero leaves the fragment view's layout size as it is. setViewSize must be called before the
     * map is ready for the size to apply.
     */
    private int mapHegit;

    public MapViewCustom(Context context) {
        super(context);
    }

    public MapViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapViewCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MapViewCustom(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setInitialize(FragmentManager fm, double latitude, double longitude, String title) {

        this.latitude = latitude;
        this.longitude = longitude;
        this.title = title;

        // Reuse only happens when the manager still holds a fragment under the tag and this view
        // kept its reference; otherwise a new fragment is created and added.
        if (fm.findFragmentByTag(getClass().getName()) != null && fragMap != null) {
            Util.log("setInitialize reuse map");
            setMap();
        } else {
            Util.log("setInitialize new map");
            GoogleMapOptions mapOptions = new GoogleMapOptions();
            mapOptions.liteMode(true);

            fragMap = SupportMapFragment.newInstance(mapOptions);
            // This registers the view itself; its onMapReady calls setMap, which asks the fragment
            // for the map again with its own callback.
            fragMap.getMapAsync(this);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(getId(), fragMap, getClass().getName());
            // Allows the commit even after the host's state has been saved, at the cost of the
            // transaction being lost if that state is later restored.
            ft.commitAllowingStateLoss();
        }
    }

    public void setViewSize(int width, int height) {
        
        Util.log("setMapSize " + width + ", " + height);
        mapHegit = height;
        mapWidth = width;
    }

    public void setMapDispatchTouchListener(OnMapDispatchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The action is not masked, so only plain DOWN and UP are reported; move, cancel and
        // multi-touch actions only go to normal dispatch.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onMapTouchDown();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    listener.onMapTouchUp();
                }
                break;
        }
        // The event always continues to the children, so the listener can observe touches but not
        // consume them.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Util.log("onMapReady");
        setMap();
    }

    private void setMap() {

        Util.log("setMap = " + latitude + ", " + longitude);
        if (fragMap == null) {
            return;
        }

        // Fields are read when this callback runs, so the latest coordinate and title given to
        // setInitialize are used on a reused fragment.
        fragMap.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                
                // Both sizes must be positive; otherwise the fragment keeps its own layout size.
                if (mapWidth > 0 && mapHegit > 0) {
                    fragMap.getView().getLayoutParams().width = mapWidth;
                    fragMap.getView().getLayoutParams().height = mapHegit;

                    fragMap.getView().invalidate();
                    fragMap.getView().requestLayout();
                }
                
                LatLng latLng = new LatLng(latitude, longitude);

                UiSettings uiSettings = googleMap.getUiSettings();
                uiSettings.setCompassEnabled(false);
                uiSettings.setMyLocationButtonEnabled(false);
                uiSettings.setZoomControlsEnabled(false);

                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));

                googleMap.addMarker(new MarkerOptions().title(title).position(latLng));
            }
        });

        Util.log("setMap 1");
    }

}
